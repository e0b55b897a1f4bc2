package it.mimedex.iriday;

/**
 * The hex-named fields hold fixed literals rather than R references, so these values do not follow
 * the generated resource ids and must be edited by hand if those ids change.
 */
public abstract class ResourceIds3 {
    /**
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
     * ConfirmDialogFragment looks up this view in the confirm dialog layout to set the title. The
     * layout must contain a TextView with this id, or the cast there fails.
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
     * ConfirmDialogFragment sets the message text on this view. It is read on every dialog, so the
     * confirm layout must always contain a TextView with this id.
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
    public static int resId012 = R.id.picturePreview;
    public static int resId013 = R.id.pictureDocuments;
    public static int resId015 = R.id.pictureDescription;
    public static int resId017 = R.id.pictureDescriptionPanel;
    public static int resId018 = R.id.pictureArticleCheck;
    public static int resId118 = R.id.pictureModelCheck;
}
