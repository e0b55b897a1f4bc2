/*
 * Exposes four colour resource ids as non-final static fields, so a later assignment changes what
 * every reader sees.
 */
package it.mimedex.iriday;

/**
 * Colour ids, each copied from its R.color when the class is initialised.
 */
public abstract class ColorIds {

    public static int colorAccent = R.color.colorAccent;
    public static int colorWarning = R.color.colorWarning;
    public static int colorLogin = R.color.colorLogin;
    public static int keypadIcon = R.color.keypadIcon;

}
