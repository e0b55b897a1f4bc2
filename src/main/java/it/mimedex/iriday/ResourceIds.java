package it.mimedex.iriday;

/**
 * Color resource ids, with the view ids of the automatic clock dialog and the main menu item ids.
 */
public abstract class ResourceIds {

    /**
     * Plain int ids that must match the build's generated resource table. overlayColor is read by
     * CameraOverlayView through ContextCompat.getColor. The fields are not final, so any code can
     * reassign them.
     */
    public static int overlayColor = 2131035259;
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
    public static int resId124 = R.id.autoFirstName;
    public static int resId119 = R.id.autoLastName;
    public static int resId033 = R.id.autoPhoto;
    public static int resPhotoBadge = R.id.autoPhotoBadge;
    public static int resId036 = R.id.autoMessage;
    public static int resId034 = R.id.autoActionIcon;
    public static int resId082 = R.id.autoTime;
    /**
     * Item ids of the main options menu.
     */
    public static int resId071 = R.id.action_notifications;
    public static int resId080 = R.id.action_cancel_syncs;
    public static int resId077 = R.id.action_settings;
    public static int resId053 = R.id.action_changelog;
    public static int resId068 = R.id.action_info;
    public static int resId062 = R.id.action_dump_db;
    public static int resId056 = R.id.action_log_raw_query;
    public static int resId083 = R.id.action_log_no_info;
    public static int resId065 = R.id.action_flush_db;
    public static int resId059 = R.id.action_clear_data;
    public static int resId074 = R.id.action_raw_query;
}
