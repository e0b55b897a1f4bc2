/*
 * Exposes colour resource ids for status display as non-final static fields; despite its name the
 * class holds no methods.
 */
package it.mimedex.iriday;

/**
 * Colour ids of the sync dialog and the notification list, each copied from its R.color when the
 * class is initialised. Same-named fields in ResourceIds and ColorIds name the same colour.
 */
public abstract class ColorUtils {

    public static int colorNeutral = R.color.colorNeutral;
    /**
     * colorAccent and colorWarning are separate fields from those in ColorIds, so reassigning one
     * leaves the other unchanged.
     */
    public static int colorAccent = R.color.colorAccent;
    public static int colorSuccess = R.color.colorSuccess;
    public static int colorInfo = R.color.colorInfo;
    public static int colorError = R.color.colorError;
    public static int colorActive = R.color.colorActive;
    public static int colorInactive = R.color.colorInactive;
    public static int colorWarning = R.color.colorWarning;
    public static int colorRead = R.color.colorRead;

}
