/*
 * Gathers drawable resource ids for sync states, toolbar and login actions, camera controls and
 * file types. They sit in non-final static fields that are read when the class is first used.
 */
package it.mimedex.iriday;

/**
 * Drawable ids, each copied from its R.drawable when the class is initialised.
 */
public abstract class DrawableIds {

    /**
     * One icon per sync outcome, including no connection and an unregistered device.
     */
    public static int syncSuccessIcon = R.drawable.ic_sync_success;
    public static int syncPartialIcon = R.drawable.ic_sync_partial;
    public static int syncErrorIcon = R.drawable.ic_sync_error;
    public static int syncNoConnectionIcon = R.drawable.ic_sync_no_connection;
    public static int syncNotRegisteredIcon = R.drawable.ic_sync_not_registered;
    public static int toolbarNavigationIcon = R.drawable.ic_toolbar_navigation;
    public static int loginIcon = R.drawable.ic_login;
    public static int logoutIcon = R.drawable.ic_logout;
    public static int noActionIcon = R.drawable.ic_no_action;
    public static int iconEnter = R.drawable.ic_enter;
    /**
     * Camera control icons: three flash modes, plus a switch button with a timed variant.
     */
    public static int flashAutoIcon = R.drawable.ic_flash_auto;
    public static int flashOnIcon = R.drawable.ic_flash_on;
    public static int flashOffIcon = R.drawable.ic_flash_off;
    public static int cameraSwitchIcon = R.drawable.ic_camera_switch;
    public static int cameraSwitchTimerIcon = R.drawable.ic_camera_switch_timer;
    /**
     * File-type icons; iconFile is the generic one beside image and PDF.
     */
    public static int iconImage = R.drawable.ic_file_image;
    public static int iconPdf = R.drawable.ic_file_pdf;
    public static int iconFile = R.drawable.ic_file_generic;

}
