/*
 * Holds shared constants: the platform line separator and a half-down rounding mode.
 */
package it.mimedex.iriday;

import java.math.RoundingMode;

public abstract class Constants {
    public static final String lineSeparator = System.getProperty("line.separator");
    public static final RoundingMode roundingMode = RoundingMode.HALF_DOWN;
}
