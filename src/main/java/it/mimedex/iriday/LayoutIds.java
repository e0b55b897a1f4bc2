/*
 * Gathers layout resource ids as static ints that can be reassigned, so screens such as
 * ConfirmDialogFragment inflate layouts through this holder. Each field is read when a layout is
 * inflated, so reassigning one before a screen is built changes the layout that screen uses. The
 * other fields follow the same pattern for the login, PIN, notification, sync, user menu, keypad
 * and camera screens.
 */
package it.mimedex.iriday;

public abstract class LayoutIds {

    public static int dialogMessage = R.layout.dialog_message;
    /**
     * ConfirmDialogFragment inflates this layout and expects TextViews with
     * ResourceIds.dialogTitleView and ResourceIds.dialogMessageView inside it.
     */
    public static int confirmDialogLayout = R.layout.dialog_confirm;
    public static int splashscreen = R.layout.splashscreen;
    public static int fragmentLogin = R.layout.fragment_login;
    public static int pinPromptActivity = R.layout.activity_pin;
    public static int pinPromptStandard = R.layout.fragment_pin_prompt_standard;
    public static int dialogPinAutomatic = R.layout.dialog_pin_automatic;
    public static int activityServerNotifications = R.layout.activity_server_notifications;
    public static int notificationListFragment = R.layout.fragment_notification_list;
    public static int notificationListItem = R.layout.notification_list_item;
    public static int notificationListFooter = R.layout.notification_list_footer;
    public static int notificationReadDialog = R.layout.dialog_notification_read;
    public static int syncDialog = R.layout.dialog_sync;
    public static int userMenuDialog = R.layout.dialog_user_menu;
    public static int userMenuItem = R.layout.user_menu_item;
    public static int dialogInfo = R.layout.dialog_info;
    public static int accessLockDialog = R.layout.dialog_access_lock;
    public static int keypadImageKey = R.layout.keypad_image_key;
    public static int keypadTextKey = R.layout.keypad_text_key;
    public static int fragmentCamera = R.layout.fragment_camera;
    public static int dialogCameraPicture = R.layout.dialog_camera_picture;
    public static int dialogCameraError = R.layout.dialog_camera_error;

}
