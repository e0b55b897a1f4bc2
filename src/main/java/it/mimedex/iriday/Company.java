/*
 * Maps the company code stored in "authPrefs" to one constant and exposes per-company feature
 * switches as static predicates. The static initializer runs refresh() when the enum first loads,
 * so MyApplication's context must already be set. A refresh that finds no matching code leaves the
 * current company unchanged, and that company starts as NOT_ENUMERATED.
 */
package it.mimedex.iriday;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public enum Company {
    NOT_ENUMERATED(-1, ""),
    BASEL(99, "basel"),
    BOAT_BUILDER(219, "boatbuilder"),
    DANESE(204, "danese"),
    DEBBY_LINE(207, "debbyline"),
    DEMO2(31, "demo2"),
    ELEBAS(223, "elebas"),
    EUROSTAMPI(29, "eurostampi"),
    FACON(246, "facon"),
    GHINI(79, "ghini"),
    GIESSE(2, "giesse"),
    HYMACH(225, "hymach"),
    HYMACH_PROJECT(249, "hymachproject"),
    LCM(46, "lcm"),
    MORELLO_FORNI(128, "morelloforni"),
    MONTANELLI3(107, "montanelli3"),
    TEKNO(84, "tekno"),
    TREESSE(129, "treesse");

    final static String TAG = DebugUtils.makeLogTag("CompanyEnum");
    private static Company thisCompanyEnum = NOT_ENUMERATED;

    static {
        refresh();
    }

    private int id;
    private String code;

    Company(int id, String code) {
        this.id = id;
        this.code = code;
    }

    public static boolean filterByOrderCodeInOrderGroup() {
        return thisCompanyEnum == DANESE;
    }

    private static String getRegisteredCompanyCode() {
        Context context = MyApplication.getAppContext();
        SharedPreferences sharedPrefs = context.getSharedPreferences("authPrefs", Context.MODE_PRIVATE);
        return sharedPrefs.getString("companyCode", null);
    }

    public static Company getThisCompanyEnum() {
        return thisCompanyEnum;
    }

    /**
     * Hides the time only for MONTANELLI3, and even then not for activities 8816, 8817 and 11300.
     * A null id hides it.
     */
    public static boolean hideHistoryTime(Integer activityId) {
        return thisCompanyEnum == MONTANELLI3 &&
                (activityId == null || (activityId != 8816 && activityId != 8817 && activityId != 11300));
    }

    public static boolean isBaselDatamatrixCheckEnabled() {
        return ((thisCompanyEnum == BASEL) || (thisCompanyEnum == ELEBAS) || (thisCompanyEnum == DEMO2));
    }

    public static boolean isLabelsPrintOnMainMenuEnabled() {
        return (thisCompanyEnum == LCM);
    }

    public static boolean isSearchDisabledForLimitedMachineDetailArticleStages() {
        return ((thisCompanyEnum == MONTANELLI3) || (thisCompanyEnum == DEMO2));
    }

    public static void refresh() {
        String registeredCompanyCode = getRegisteredCompanyCode();
        if (!TextUtils.isEmpty(registeredCompanyCode)) {
            // Lowercasing makes the match case-insensitive because every constant's code is
            // lowercase. NOT_ENUMERATED's empty code can never match, since empty codes are
            // rejected above.
            String lcCompanyCode = registeredCompanyCode.toLowerCase();
            for (Company company : values()) {
                if (lcCompanyCode.equals(company.code)) {
                    thisCompanyEnum = company;
                    break;
                }
            }
        }
    }

    /**
     * Unlike hideHistoryTime, this also accepts 9541. For MONTANELLI3 with activity 9541, the
     * planned end is shown and the history time is hidden.
     */
    public static boolean showPlannedEnd(Integer activityId) {
        return (thisCompanyEnum != MONTANELLI3) ||
                (activityId != null && (activityId == 8816 || activityId == 8817 || activityId == 11300 || activityId == 9541));
    }

    public static boolean showQualityControlRecordNote2() {
        return ((thisCompanyEnum == HYMACH) || (thisCompanyEnum == HYMACH_PROJECT));
    }

    public boolean isThisCompany() {
        return this == thisCompanyEnum;
    }
}
