package it.mimedex.iriday;

/**
 * Color resource ids.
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
}
