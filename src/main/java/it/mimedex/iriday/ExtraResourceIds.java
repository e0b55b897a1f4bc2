/*
 * Holds dimension resource ids in public, non-final static ints that any code can reassign. The
 * res-prefixed fields hold fixed literals, while the named ones copy R.dimen values and so follow
 * the generated ids on each build.
 */
package it.mimedex.iriday;

public abstract class ExtraResourceIds {

    /**
     * These literals are not tied to R, so they stay as written if the resources change.
     */
    public static int res7f06005f = 2131099743;
    public static int res7f060060 = 2131099744;
    public static int res7f0600a3 = 2131099811;
    public static int res7f0600a4 = 2131099812;
    public static int res7f060357 = 2131100503;
    public static int res7f060381 = 2131100545;
    public static int res7f060384 = 2131100548;
    /**
     * Dimensions read by name, resolved with getDimensionPixelOffset by their users.
     */
    public static int screenWidth = R.dimen.screenWidth;
    public static int screenHeight = R.dimen.screenHeight;
    public static int resizedWidth = R.dimen.resizedWidth;
    public static int resizedHeight = R.dimen.resizedHeight;
    public static int imageWidth = R.dimen.imageWidth;
    public static int imageHeight = R.dimen.imageHeight;
    public static int photoWidth = R.dimen.photoWidth;
    public static int photoHeight = R.dimen.photoHeight;
}
