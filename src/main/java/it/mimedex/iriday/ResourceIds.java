/*
 * Holds Android resource ids as public static int fields, grouped by kind. Fields set from
 * R.color, R.id or R.drawable follow the generated ids on each build. The rest hold fixed literals
 * that stay as written, whatever the resources become.
 */
package it.mimedex.iriday;

/**
 * Color resource ids, with the view ids of the automatic clock dialog and the main menu item ids;
 * then drawable ids and more view ids.
 */
public abstract class ResourceIds {

    /**
     * The mask colour of CameraOverlayView, resolved there with ContextCompat.getColor; like the
     * rest of this block it is a literal, not an R reference.
     */
    public static int overlayColor = 2131035259;
    /**
     * These literals are not in value order, so a colour is found by its field name.
     */
    public static int color7f05047f = 2131035263;
    public static int color7f050483 = 2131035267;
    public static int color7f050484 = 2131035268;
    public static int color7f050492 = 2131035282;
    public static int color7f050493 = 2131035283;
    public static int color7f050494 = 2131035284;
    public static int color7f050495 = 2131035285;
    public static int color7f0504ae = 2131035310;
    public static int color7f05001d = 2131034141;
    public static int color7f05002f = 2131034159;
    public static int color7f050033 = 2131034163;
    public static int color7f050038 = 2131034168;
    public static int color7f050059 = 2131034201;
    public static int color7f05010e = 2131034382;
    public static int color7f050110 = 2131034384;
    public static int color7f050111 = 2131034385;
    public static int color7f050113 = 2131034387;
    public static int color7f050153 = 2131034451;
    public static int color7f050154 = 2131034452;
    public static int color7f05030f = 2131034895;
    public static int color7f050310 = 2131034896;
    public static int color7f050311 = 2131034897;
    public static int color7f050312 = 2131034898;
    public static int color7f050313 = 2131034899;
    public static int color7f050314 = 2131034900;
    public static int color7f050315 = 2131034901;
    public static int color7f050316 = 2131034902;
    public static int color7f050317 = 2131034903;
    public static int color7f050318 = 2131034904;
    public static int color7f050320 = 2131034912;
    public static int color7f0503fe = 2131035134;
    public static int color7f050414 = 2131035156;
    public static int color7f050418 = 2131035160;
    public static int color7f05046f = 2131035247;
    /**
     * Colours read by name: notification tints, login server choice, battery icon, raw query result.
     */
    public static int colorWarning = R.color.colorWarning;
    public static int colorSuccess = R.color.colorSuccess;
    public static int colorDanger = R.color.colorDanger;
    public static int colorInfo = R.color.colorInfo;
    public static int colorOrder = R.color.colorOrder;
    public static int colorAlert = R.color.colorAlert;
    public static int colorComplete = R.color.colorComplete;
    public static int colorSelected = R.color.colorSelected;
    public static int colorUnselected = R.color.colorUnselected;
    public static int syncIconColor = R.color.syncIconColor;
    public static int syncIconBackgroundColor = R.color.syncIconBackgroundColor;
    public static int text_error = R.color.text_error;
    public static int text_ok = R.color.text_ok;
    /**
     * Colour state lists of the user menu icons; a disabled row shows a grey icon.
     */
    public static int activitiesIconColors = R.color.activities_icon_colors;
    public static int reportsIconColors = R.color.reports_icon_colors;
    public static int machinesIconColors = R.color.machines_icon_colors;
    public static int labelsIconColors = R.color.labels_icon_colors;
    public static int storeIconColors = R.color.store_icon_colors;
    public static int maintenancesIconColors = R.color.maintenances_icon_colors;
    public static int ticketsIconColors = R.color.tickets_icon_colors;
    public static int logoutIconColors = R.color.logout_icon_colors;
    public static int sharedIconColors = R.color.shared_icon_colors;
    public static int homeIconColors = R.color.home_icon_colors;
    /**
     * View ids in the automatic clock dialog (PinAutomaticDialogFragment).
     */
    public static int autoFirstName = R.id.autoFirstName;
    public static int autoLastName = R.id.autoLastName;
    public static int autoPhoto = R.id.autoPhoto;
    public static int autoPhotoBadge = R.id.autoPhotoBadge;
    public static int autoMessage = R.id.autoMessage;
    public static int autoActionIcon = R.id.autoActionIcon;
    public static int autoTime = R.id.autoTime;
    /**
     * Item ids of the main options menu.
     */
    public static int actionNotifications = R.id.action_notifications;
    public static int actionCancelSyncs = R.id.action_cancel_syncs;
    public static int actionSettings = R.id.action_settings;
    public static int actionChangelog = R.id.action_changelog;
    public static int actionInfo = R.id.action_info;
    public static int actionDumpDb = R.id.action_dump_db;
    public static int actionLogRawQuery = R.id.action_log_raw_query;
    public static int actionLogNoInfo = R.id.action_log_no_info;
    public static int actionFlushDb = R.id.action_flush_db;
    public static int actionClearData = R.id.action_clear_data;
    public static int actionRawQuery = R.id.action_raw_query;
    /**
     * These fields are static but not final, so they are not compile-time constants. They cannot serve
     * as switch case labels, and every use reads the current value. The letter order does not follow
     * numeric order.
     *
     * Identificatori di risorse.
     */
    public static int resA = 2131165401;
    /**
     * The values have gaps within each series, so no field can be reached by adding an offset to
     * another.
     */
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
    public static int photoDownloadIcon = R.drawable.ic_photo_download;
    public static int photoErrorIcon = R.drawable.ic_photo_error;
    public static int photoUploadIcon = R.drawable.ic_photo_upload;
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
    /**
     * The hex-named fields hold fixed literals rather than R references, so these values do not follow
     * the generated resource ids and must be edited by hand if those ids change.
     *
     * The fields are public and non-final, so any code can reassign them, and they cannot be used
     * as switch case labels. Each name echoes its own hex value, so a changed value needs a
     * matching rename. Declaration order has no effect.
     */
    public static int id7f0900a0 = 0x7f0900a0;
    public static int id7f0901ab = 0x7f0901ab;
    public static int id7f0900a4 = 0x7f0900a4;
    public static int id7f0901b0 = 0x7f0901b0;
    public static int id7f0900a9 = 0x7f0900a9;
    public static int id7f0901c1 = 0x7f0901c1;
    public static int id7f0900b1 = 0x7f0900b1;
    public static int id7f0901c4 = 0x7f0901c4;
    public static int id7f0900b3 = 0x7f0900b3;
    public static int id7f0901cc = 0x7f0901cc;
    public static int id7f0900c1 = 0x7f0900c1;
    public static int id7f0901d4 = 0x7f0901d4;
    public static int id7f0900ca = 0x7f0900ca;
    public static int id7f0901d6 = 0x7f0901d6;
    public static int id7f0900cb = 0x7f0900cb;
    public static int id7f0901d7 = 0x7f0901d7;
    public static int id7f0900cc = 0x7f0900cc;
    public static int id7f0901df = 0x7f0901df;
    public static int id7f0900d6 = 0x7f0900d6;
    public static int id7f0901e1 = 0x7f0901e1;
    public static int id7f0900e0 = 0x7f0900e0;
    public static int id7f0901e4 = 0x7f0901e4;
    public static int id7f0900e6 = 0x7f0900e6;
    public static int id7f0901e5 = 0x7f0901e5;
    public static int id7f0900e8 = 0x7f0900e8;
    public static int id7f0901e6 = 0x7f0901e6;
    public static int id7f0900e9 = 0x7f0900e9;
    public static int id7f0901eb = 0x7f0901eb;
    public static int id7f0900ea = 0x7f0900ea;
    public static int id7f0901ed = 0x7f0901ed;
    public static int id7f0900f9 = 0x7f0900f9;
    public static int id7f0901ee = 0x7f0901ee;
    public static int id7f0900fe = 0x7f0900fe;
    public static int id7f0901f0 = 0x7f0901f0;
    public static int id7f090100 = 0x7f090100;
    public static int id7f0901f1 = 0x7f0901f1;
    public static int id7f090107 = 0x7f090107;
    public static int id7f0901f2 = 0x7f0901f2;
    public static int id7f09010b = 0x7f09010b;
    public static int id7f0901f9 = 0x7f0901f9;
    public static int id7f090116 = 0x7f090116;
    public static int id7f090201 = 0x7f090201;
    public static int id7f090118 = 0x7f090118;
    public static int id7f090216 = 0x7f090216;
    public static int id7f090126 = 0x7f090126;
    public static int id7f09021a = 0x7f09021a;
    public static int id7f090127 = 0x7f090127;
    public static int id7f09021b = 0x7f09021b;
    public static int id7f090129 = 0x7f090129;
    public static int id7f09021c = 0x7f09021c;
    public static int id7f09012d = 0x7f09012d;
    public static int id7f09021d = 0x7f09021d;
    public static int id7f09003b = 0x7f09003b;
    public static int id7f09012e = 0x7f09012e;
    public static int id7f09021e = 0x7f09021e;
    public static int id7f09003e = 0x7f09003e;
    public static int id7f090131 = 0x7f090131;
    public static int id7f09021f = 0x7f09021f;
    public static int id7f09003f = 0x7f09003f;
    public static int id7f090135 = 0x7f090135;
    public static int id7f090220 = 0x7f090220;
    public static int id7f090041 = 0x7f090041;
    public static int id7f090137 = 0x7f090137;
    public static int id7f090221 = 0x7f090221;
    public static int id7f090042 = 0x7f090042;
    public static int id7f090138 = 0x7f090138;
    public static int id7f09024a = 0x7f09024a;
    public static int id7f090044 = 0x7f090044;
    public static int id7f09013a = 0x7f09013a;
    public static int id7f09024c = 0x7f09024c;
    public static int id7f09004a = 0x7f09004a;
    public static int id7f090147 = 0x7f090147;
    public static int id7f09024d = 0x7f09024d;
    public static int id7f09004b = 0x7f09004b;
    public static int id7f090148 = 0x7f090148;
    public static int id7f09024e = 0x7f09024e;
    public static int id7f09004c = 0x7f09004c;
    public static int id7f090149 = 0x7f090149;
    public static int id7f09024f = 0x7f09024f;
    public static int id7f09004d = 0x7f09004d;
    public static int id7f09014a = 0x7f09014a;
    public static int id7f090270 = 0x7f090270;
    public static int id7f09004f = 0x7f09004f;
    public static int id7f09014b = 0x7f09014b;
    public static int id7f090273 = 0x7f090273;
    public static int id7f09005d = 0x7f09005d;
    public static int id7f09014c = 0x7f09014c;
    /**
     * Its value is a literal like those of its neighbours, but its name does not repeat that
     * value.
     */
    public static int dialogTitleView = 0x7f090275;
    public static int id7f09006a = 0x7f09006a;
    public static int id7f09014d = 0x7f09014d;
    public static int id7f090277 = 0x7f090277;
    public static int id7f09006b = 0x7f09006b;
    public static int id7f09014e = 0x7f09014e;
    public static int id7f090286 = 0x7f090286;
    public static int id7f09006c = 0x7f09006c;
    public static int id7f09014f = 0x7f09014f;
    public static int id7f09028a = 0x7f09028a;
    public static int id7f09006f = 0x7f09006f;
    public static int id7f090150 = 0x7f090150;
    public static int id7f09028e = 0x7f09028e;
    public static int id7f090070 = 0x7f090070;
    public static int id7f090151 = 0x7f090151;
    public static int id7f09028f = 0x7f09028f;
    public static int id7f090071 = 0x7f090071;
    public static int id7f090154 = 0x7f090154;
    public static int id7f090290 = 0x7f090290;
    public static int id7f09007e = 0x7f09007e;
    public static int id7f090155 = 0x7f090155;
    public static int id7f090291 = 0x7f090291;
    public static int id7f090081 = 0x7f090081;
    public static int id7f090171 = 0x7f090171;
    public static int id7f090292 = 0x7f090292;
    public static int id7f090085 = 0x7f090085;
    /**
     * With dialogTitleView, one of the two fields in this literal block whose names do not repeat
     * their values.
     */
    public static int dialogMessageView = 0x7f090172;
    public static int id7f090092 = 0x7f090092;
    public static int id7f090173 = 0x7f090173;
    public static int id7f090098 = 0x7f090098;
    public static int id7f090176 = 0x7f090176;
    public static int id7f090099 = 0x7f090099;
    public static int id7f0901a2 = 0x7f0901a2;
    public static int id7f09009b = 0x7f09009b;
    public static int id7f0901a5 = 0x7f0901a5;
    public static int id7f09009c = 0x7f09009c;
    public static int id7f0901a6 = 0x7f0901a6;
    /**
     * View ids read by name; unlike the fields above they follow the generated R.id values.
     */
    public static int allSyncedLayout = R.id.allSyncedLayout;
    public static int buttonsLayout = R.id.buttonsLayout;
    public static int cancelButton = R.id.cancelButton;
    public static int countTextView = R.id.countTextView;
    public static int dateTextView = R.id.dateTextView;
    public static int detailsButton = R.id.detailsButton;
    public static int emptyTextView = R.id.emptyTextView;
    public static int errorLayout = R.id.errorLayout;
    public static int errorTextView = R.id.errorTextView;
    public static int failTimestampLabel = R.id.failTimestampLabel;
    public static int failTimestampTextView = R.id.failTimestampTextView;
    public static int firstButton = R.id.firstButton;
    public static int firstButtonIcon = R.id.firstButtonIcon;
    public static int firstButtonLabel = R.id.firstButtonLabel;
    public static int firstButtonTime = R.id.firstButtonTime;
    public static int iconButton = R.id.iconButton;
    public static int iconImage = R.id.iconImage;
    public static int lastSyncTextView = R.id.lastSyncTextView;
    public static int mainSyncLayout = R.id.mainSyncLayout;
    public static int menuItemIcon = R.id.menuItemIcon;
    public static int menuItemLabel = R.id.menuItemLabel;
    public static int menuItemsContainer = R.id.menuItemsContainer;
    public static int messageTextView = R.id.messageTextView;
    public static int notificationName = R.id.notificationName;
    public static int notificationTag = R.id.notificationTag;
    public static int notificationTimestamp = R.id.notificationTimestamp;
    public static int notificationTypeIcon = R.id.notificationTypeIcon;
    public static int notificationTypeLabel = R.id.notificationTypeLabel;
    public static int photoButton = R.id.photoButton;
    public static int photoHeaderLayout = R.id.photoHeaderLayout;
    public static int photoHeaderPrimary = R.id.photoHeaderPrimary;
    public static int photoHeaderSecondary = R.id.photoHeaderSecondary;
    public static int photoIcon = R.id.photoIcon;
    public static int photoPreviewResId = R.id.photoPreviewResId;
    public static int progressBar = R.id.progressBar;
    public static int progressTextView = R.id.progressTextView;
    public static int recyclerView = R.id.recyclerView;
    public static int retryButton = R.id.retryButton;
    public static int rootLayout = R.id.rootLayout;
    public static int secondButton = R.id.secondButton;
    public static int secondButtonIcon = R.id.secondButtonIcon;
    public static int secondButtonLabel = R.id.secondButtonLabel;
    public static int secondButtonTime = R.id.secondButtonTime;
    public static int serverSyncLayout = R.id.serverSyncLayout;
    public static int statusIcon = R.id.statusIcon;
    public static int subtitleTextView = R.id.subtitleTextView;
    public static int syncBarLayout = R.id.syncBarLayout;
    public static int syncStatusTextView = R.id.syncStatusTextView;
    public static int syncTitleTextView = R.id.syncTitleTextView;
    public static int textHeaderLayout = R.id.textHeaderLayout;
    public static int textHeaderPrimary = R.id.textHeaderPrimary;
    public static int textHeaderSecondary = R.id.textHeaderSecondary;
    public static int titleTextView = R.id.titleTextView;
    /**
     * View ids in the camera picture dialog (CameraPictureDialog).
     */
    public static int picturePreview = R.id.picturePreview;
    public static int pictureDocuments = R.id.pictureDocuments;
    public static int pictureDescription = R.id.pictureDescription;
    public static int pictureDescriptionPanel = R.id.pictureDescriptionPanel;
    public static int pictureArticleCheck = R.id.pictureArticleCheck;
    public static int pictureModelCheck = R.id.pictureModelCheck;
}
