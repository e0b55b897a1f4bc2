/*
 * Collects view resource ids for the login, splash, toolbar, sync header, info dialog, PIN keypad
 * and capture screens in non-final static fields. The fields are read once when the class is
 * initialised. Both the app and tests such as AppFlow and AppMenuTest look views up through these
 * fields.
 */
package it.mimedex.iriday;

/**
 * View ids, each copied from its R.id when the class is initialised, in the manner of LayoutIds.
 */
public abstract class ViewIds {

    /**
     * fragmentContainer is the one container id of the activity layouts, the same that PinActivity
     * and LoginActivity use as R.id.fragment_container.
     */
    public static int fragmentContainer = R.id.fragment_container;
    /**
     * Login form views. AppFlow.typeLogin clicks loginCustomOption, fills in the URL, company
     * code, username and password fields, then presses loginButton.
     */
    public static int loginForm = R.id.loginForm;
    public static int loginCloudOption = R.id.loginCloudOption;
    public static int loginCloudRadio = R.id.loginCloudRadio;
    public static int loginCloudLabel = R.id.loginCloudLabel;
    public static int loginCustomOption = R.id.loginCustomOption;
    public static int loginCustomRadio = R.id.loginCustomRadio;
    public static int loginCustomUrl = R.id.loginCustomUrl;
    public static int loginProgressLayout = R.id.loginProgressLayout;
    public static int loginCompanyCode = R.id.loginCompanyCode;
    public static int loginUsername = R.id.loginUsername;
    public static int loginPassword = R.id.loginPassword;
    public static int loginButton = R.id.loginButton;
    /**
     * Splash views: progress with status text, and an error block with a retry button.
     */
    public static int splashToolbar = R.id.splashToolbar;
    public static int splashProgressLayout = R.id.splashProgressLayout;
    public static int splashStatusText = R.id.splashStatusText;
    public static int splashErrorLayout = R.id.splashErrorLayout;
    public static int splashErrorText = R.id.splashErrorText;
    public static int splashRetryButton = R.id.splashRetryButton;
    /**
     * AppMenuTest reads the screen's menu items from the toolbar found by this id.
     */
    public static int toolbar = R.id.toolbar;
    public static int infoButton = R.id.infoButton;
    /**
     * AppMenuTest clicks syncMainIcon to open SyncDialogFragment.
     */
    public static int syncMainIcon = R.id.syncMainIcon;
    public static int syncMainPanel = R.id.syncMainPanel;
    public static int syncTimeText = R.id.syncTimeText;
    public static int syncDateText = R.id.syncDateText;
    public static int syncStatusContainer = R.id.syncStatusContainer;
    public static int syncStatusIcon = R.id.syncStatusIcon;
    public static int headerCloudIcon = R.id.headerCloudIcon;
    /**
     * Info dialog fields. With a custom server, infoApiUrl shows the custom-server label rather
     * than a URL, as AppMenuTest checks.
     */
    public static int infoCompanyName = R.id.infoCompanyName;
    public static int infoDeviceName = R.id.infoDeviceName;
    public static int infoVersionHeader = R.id.infoVersionHeader;
    public static int infoApiUrl = R.id.infoApiUrl;
    /**
     * PIN entry views: the typed text, its error line and a clear button.
     */
    public static int pinText = R.id.pinText;
    public static int pinError = R.id.pinError;
    public static int clearButton = R.id.clearButton;
    /**
     * The exit-PIN keypad. AppFlow.typeLockPin presses its children by position, so the order of
     * the keys in the layout matters.
     */
    public static int keypadGrid = R.id.keypadGrid;
    public static int keyImage = R.id.keyImage;
    public static int keyText = R.id.keyText;
    /**
     * Capture screen views: preview, overlay, capture area, countdown, and the capture, camera
     * switch, flash and back buttons.
     */
    public static int previewContainer = R.id.previewContainer;
    public static int overlayContainer = R.id.overlayContainer;
    public static int captureArea = R.id.captureArea;
    public static int countdownText = R.id.countdownText;
    public static int captureButton = R.id.captureButton;
    public static int cameraSwitchButton = R.id.cameraSwitchButton;
    public static int flashButton = R.id.flashButton;
    public static int backButton = R.id.backButton;

}
