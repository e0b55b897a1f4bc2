package it.mimedex.iriday;

/**
 * These fields are static but not final, so they are not compile-time constants. They cannot serve
 * as switch case labels, and every use reads the current value. The letter order does not follow
 * numeric order.
 */
public abstract class ResourceIds2 {
	/*
	 * Identificatori di risorse.
	 */
	public static int resA = 2131165401;
	public static int resB = 2131165402;
	public static int resC = 2131165403;
	public static int resD = 2131165404;
	public static int resE = 2131165406;
	public static int resF = 2131165408;
	public static int resG = 2131165414;
	public static int resH = 2131165419;
	public static int resI = 2131165422;
	public static int resJ = 2131165430;
	public static int resK = 2131165431;
	public static int resL = 2131165433;
	public static int resM = 2131165434;
	public static int resN = 2131165436;
	public static int resO = 2131165437;
	public static int resP = 2131165438;
	public static int resQ = 2131165439;
	public static int resR = 2131165441;
	public static int resS = 2131165449;
	public static int resT = 2131165450;
	public static int resU = 2131165452;
	public static int resV = 2131165455;
	public static int resW = 2131165458;
	public static int resX = 2131165459;
	public static int resY = 2131165460;
	public static int resZ = 2131165461;
	public static int resLowerA = 2131165354;
	public static int resLowerB = 2131165355;
	public static int resLowerC = 2131165356;
	public static int resLowerD = 2131165357;
	public static int resLowerE = 2131165358;
	public static int resLowerF = 2131165359;
	public static int resLowerG = 2131165360;
	public static int resLowerH = 2131165361;
	public static int resLowerI = 2131165363;
	public static int resLowerJ = 2131165365;
	public static int resLowerK = 2131165366;
	public static int resLowerL = 2131165368;
	public static int resLowerM = 2131165369;
	public static int resLowerN = 2131165370;
	public static int resLowerO = 2131165371;
	public static int resLowerP = 2131165372;
	public static int resLowerQ = 2131165380;
	public static int resLowerR = 2131165381;
	public static int resLowerS = 2131165382;
	public static int resLowerT = 2131165383;
	public static int resLowerU = 2131165385;
	public static int resLowerV = 2131165389;
	public static int resLowerW = 2131165390;
	public static int resLowerX = 2131165393;
	public static int resLowerY = 2131165396;
	public static int resLowerZ = 2131165399;
	public static int resLowerA0 = 2131165545;
	public static int resLowerB0 = 2131165547;
	public static int resLowerC0 = 2131165548;
	/*
	 * Icons of the user menu choices (MenuChoice).
	 */
	public static int activitiesIcon = R.drawable.ic_menu_activities;
	public static int reportsIcon = R.drawable.ic_menu_reports;
	public static int machinesIcon = R.drawable.ic_menu_machines;
	public static int labelsIcon = R.drawable.ic_menu_labels;
	public static int storeIcon = R.drawable.ic_menu_store;
	public static int maintenancesIcon = R.drawable.ic_menu_maintenances;
	public static int ticketsIcon = R.drawable.ic_menu_tickets;
	public static int logoutIcon = R.drawable.ic_menu_logout;
	public static int cancelIcon = R.drawable.ic_menu_cancel;
	public static int moreIcon = R.drawable.ic_menu_more;
	public static int homeIcon = R.drawable.ic_menu_home;
	/*
	 * Battery level icons, from empty (0) to full (7).
	 */
	public static int batteryLevel0 = R.drawable.ic_battery_0;
	public static int batteryLevel1 = R.drawable.ic_battery_1;
	public static int batteryLevel2 = R.drawable.ic_battery_2;
	public static int batteryLevel3 = R.drawable.ic_battery_3;
	public static int batteryLevel4 = R.drawable.ic_battery_4;
	public static int batteryLevel5 = R.drawable.ic_battery_5;
	public static int batteryLevel6 = R.drawable.ic_battery_6;
	public static int batteryLevel7 = R.drawable.ic_battery_7;
	/*
	 * User photo: sync state badges and the placeholder shown without a photo.
	 */
	public static int clockTypeIcon2 = R.drawable.ic_photo_download;
	public static int clockTypeIcon4 = R.drawable.ic_photo_error;
	public static int clockTypeIcon5 = R.drawable.ic_photo_upload;
	public static int userPhotoPlaceholder = R.drawable.ic_user_placeholder;
	/*
	 * Notification type icons (NotificationStyles).
	 */
	public static int defaultNotificationIcon = R.drawable.ic_notification;
	public static int reminderIcon = R.drawable.ic_notif_reminder;
	public static int infoIcon = R.drawable.ic_notif_info;
	public static int successIcon = R.drawable.ic_notif_success;
	public static int warningIcon = R.drawable.ic_notif_warning;
	public static int ticketIcon = R.drawable.ic_notif_ticket;
	public static int recurrenceIcon = R.drawable.ic_notif_recurrence;
	public static int orderIcon = R.drawable.ic_notif_order;
	public static int mailLogIcon = R.drawable.ic_notif_mail;
	public static int deadlineIcon = R.drawable.ic_notif_deadline;
	public static int completeIcon = R.drawable.ic_notif_complete;
	public static int stopIcon = R.drawable.ic_notif_stop;
	public static int understockIcon = R.drawable.ic_notif_understock;
}
