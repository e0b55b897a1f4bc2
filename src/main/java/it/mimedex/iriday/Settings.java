/*
 * Holds the app's setting enums with their defaults, plus helpers that turn a stored value into a
 * choice. The mode enums answer yes/no questions through their own methods, and parseBoolean reads
 * text flags. Static sets list the accepted attendance and sync interval values; static blocks
 * fill them when the class loads.
 */
package it.mimedex.iriday;

import androidx.annotation.Keep;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

@SuppressWarnings("SpellCheckingInspection")
public abstract class Settings {

    private static final String TAG = DebugUtils.makeLogTag("Settings");

    //region *** Mandatory Mode

    enum MandatoryMode {
        /** Non usare mai il flag */
        DISABLED,
        /** Forza sempre il flag a mandatory */
        ALWAYS_MANDATORY,
        /** Forza sempre il flag a optional */
        ALWAYS_OPTIONAL,
        /** Rendi mandatory il flag solo se non ancora completato */
        IF_NOT_DONE_MANDATORY,
        /** Rendi optional il flag solo se non ancora completato */
        IF_NOT_DONE_OPTIONAL,
        ;

        /**
         * True only for ALWAYS_MANDATORY and IF_NOT_DONE_MANDATORY; DISABLED counts as not
         * mandatory.
         */
        public boolean isMandatory() {
            return (this == ALWAYS_MANDATORY || this == IF_NOT_DONE_MANDATORY);
        }

        /**
         * Tells the ALWAYS_ modes from the IF_NOT_DONE_ ones; DISABLED and both IF_NOT_DONE_ modes
         * return false.
         */
        public boolean always() {
            return (this == ALWAYS_MANDATORY || this == ALWAYS_OPTIONAL);
        }
    }

    /**
     * Stored as the ordinal, 0 for DISABLED, so reordering the constants changes which mode a
     * stored number means.
     */
    final static int DEFAULT_MANDATORY_MODE = MandatoryMode.DISABLED.ordinal();

    //endregion

    //region *** Detail Level

    enum DetailLevel {
        FULL,
        MINIMUM,
        ;
    }
    final static DetailLevel DEFAULT_DETAIL_LEVEL = DetailLevel.MINIMUM;

    //endregion

    //region *** Print Mode

    enum PrintMode {
        NONE,
        ALL,
        PRODUCTIVE,
        NOT_PRODUCTIVE,
        ;

        /**
         * Example: PRODUCTIVE with hasProduction false gives false, while NOT_PRODUCTIVE with
         * false gives true; NONE is false whatever the argument.
         */
        public boolean isPrintEnabled(boolean hasProduction) {
            return (this == ALL
                    || (this == PRODUCTIVE && hasProduction)
                    || (this == NOT_PRODUCTIVE && !hasProduction));
        }
    }
    final static PrintMode DEFAULT_PRINT_MODE = PrintMode.NONE;

    //endregion

    //region *** Completion Mode

    enum CompletionMode {
        DISABLED,
        ARTICLE_STAGE_COMPLETION,
        ARTICLE_COMPLETION,
        ;
    }
    final static CompletionMode DEFAULT_COMPLETION_MODE = CompletionMode.DISABLED;

    //endregion

    //region *** Attendance Mode

    static Set ADMITTED_ATTENDANCE_VALUES;
    enum AttendanceMode {
        WITH_ATTENDANCE,
        WITHOUT_ATTENDANCE_WITH_PROMPT,
        WITHOUT_ATTENDANCE_WITHOUT_PROMPT,
        WITH_EXTERNAL_ATTENDANCE,
        ;

        /**
         * True for WITH_ATTENDANCE and WITH_EXTERNAL_ATTENDANCE, while only WITH_ATTENDANCE also
         * registers attendance.
         */
        public boolean isWithAttendanceConstraint() {
            return (this == WITH_ATTENDANCE
                    || this == WITH_EXTERNAL_ATTENDANCE);
        }

        public boolean isWithAttendanceRegistration() {
            return (this == WITH_ATTENDANCE);
        }

        /**
         * Only WITHOUT_ATTENDANCE_WITHOUT_PROMPT returns false.
         */
        public boolean isWithPrompt() {
            return (this != WITHOUT_ATTENDANCE_WITHOUT_PROMPT);
        }

        public static AttendanceMode getDefault() {
            return WITH_ATTENDANCE;
        }

        /**
         * Checks the value as an ordinal: with four constants, 0 to 3 pass and -1 or 4 fail.
         */
        public static boolean isAdmittedValue(int value) {
            return (value >= 0 && value < values().length);
        }
    }
    static {
        final Integer[] attedanceValues = {0, 1, 2};
        ADMITTED_ATTENDANCE_VALUES = new HashSet<>(Arrays.asList(attedanceValues));
    }

    //endregion

    //region *** enableArticleStageCompletion

    @Keep
    public static class ViewParamsDeferred {
        boolean showContactName = true;
        boolean showArticleImage = true;
        boolean skipNotes = false;
        boolean enableArticleStageCompletion = true;
    }

    /**
     * Case-insensitive: "TRUE" gives TRUE and "False" gives FALSE; null, "yes" or any other text
     * gives null, so callers can fall back to a default.
     */
    static Boolean parseBoolean(String s) {
        if (s == null) {
            return null;
        }
        switch (s.toLowerCase(Locale.getDefault())) {
            case "true":
                return Boolean.TRUE;
            case "false":
                return Boolean.FALSE;
        }
        return null;
    }

    //endregion

    //region *** Sync Interval

    private static Set SYNC_INTERVAL_VALUES;
    static {
        final Integer[] values = {1, 5, 10, 15, 20, 30, 60};
        SYNC_INTERVAL_VALUES = new HashSet<>(Arrays.asList(values));
    }

    /**
     * Runs after the static block above because static initializers run in text order, so both
     * fields hold that same set object rather than null.
     */
    static Set intervalOptions = SYNC_INTERVAL_VALUES;
    static Set intervalChoices = SYNC_INTERVAL_VALUES;

    //endregion
}
