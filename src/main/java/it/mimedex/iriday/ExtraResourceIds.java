package it.mimedex.iriday;

public abstract class ExtraResourceIds {

    /**
     * Like ResourceIds, these are non-final ints that must match the build's resource table.
     */
    public static int res7f06005f = 2131099743;
    public static int res7f060060 = 2131099744;
    public static int res7f0600a3 = 2131099811;
    public static int res7f0600a4 = 2131099812;
    public static int res7f060357 = 2131100503;
    public static int res7f060381 = 2131100545;
    public static int res7f060384 = 2131100548;
}
