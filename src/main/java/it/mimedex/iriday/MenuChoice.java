/*
 * Defines the main and logout menu entries, each with a settings key, icon, icon tint list and
 * label resource. Entry lists come from three sources. One filters every entry by a blacklist and
 * feature flags. One returns the fixed logout menu. One parses a settings string by matching its
 * keys through a lookup map built once when the class loads.
 */
package it.mimedex.iriday;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public enum MenuChoice {
    ACTIVITIES("activities", ResourceIds.activitiesIcon, ResourceIds.activitiesIconColors, StringIds.activitiesLabel),
    REPORTS("reports", ResourceIds.reportsIcon, ResourceIds.reportsIconColors, StringIds.reportsLabel),
    MACHINES("machines", ResourceIds.machinesIcon, ResourceIds.machinesIconColors, StringIds.machinesLabel),
    LABELS("labels", ResourceIds.labelsIcon, ResourceIds.labelsIconColors, StringIds.labelsLabel),
    STORE("store", ResourceIds.storeIcon, ResourceIds.storeIconColors, StringIds.storeLabel),
    MAINTENANCES("maintenances", ResourceIds.maintenancesIcon, ResourceIds.maintenancesIconColors, StringIds.maintenancesLabel),
    TICKETS("tickets", ResourceIds.ticketsIcon, ResourceIds.ticketsIconColors, StringIds.ticketsLabel),
    LOGOUT("logout", ResourceIds.logoutIcon, ResourceIds.logoutIconColors, StringIds.logoutLabel),
    ANNULLA("cancel", ResourceIds.cancelIcon, ResourceIds.sharedIconColors, StringIds.cancelLabel),
    MORE("more", ResourceIds.moreIcon, ResourceIds.sharedIconColors, StringIds.moreLabel),
    HOME("home", ResourceIds.homeIcon, ResourceIds.homeIconColors, StringIds.homeLabel);

    public static final int MAIN_MENU_PINNED_CHOICES_NUM = 4;
    /**
     * UserMenuDialog reads this flag to keep REPORTS clickable even when the user is not enabled.
     */
    public static boolean IS_REPORTS_ENABLED_WHEN_ATTENDANCE_NOT_RECORDED = true;

    /**
     * Lowercase key that settings strings use; getListFromSettingString matches tokens against it.
     */
    private String ref;
    private int iconResId;
    private int iconColorStateListResId;
    private int labelResId;

    /**
     * Filled in the static block from each entry's ref; lookups need an exact lowercase key.
     */
    private static final Map<String, MenuChoice> enumMap = new HashMap<>();

    static {
        for (MenuChoice choice : MenuChoice.values()) {
            enumMap.put(choice.ref, choice);
        }
    }

    private MenuChoice(String ref, int iconResId, int iconColorStateListResId, int labelResId) {
        this.ref = ref;
        this.iconResId = iconResId;
        this.iconColorStateListResId = iconColorStateListResId;
        this.labelResId = labelResId;
    }

    /**
     * Walks the entries in declaration order, so the result keeps that order. A blacklisted entry
     * is dropped first. REPORTS, MACHINES, STORE, MAINTENANCES and TICKETS are each kept only when
     * their own flag is true. A null blacklist filters nothing.
     */
    public static ArrayList<MenuChoice> getAllowedChoicesList(
            HashSet<MenuChoice> blackList,
            boolean reportsAllowed,
            boolean machinesAllowed,
            boolean storeAllowed,
            boolean maintenancesAllowed,
            boolean ticketsAllowed) {
        ArrayList<MenuChoice> choices = new ArrayList<>();
        for (MenuChoice choice :
                MenuChoice.values()) {
            if (blackList != null && blackList.contains(choice))
                continue;
            switch (choice) {
                case REPORTS:
                    if (!reportsAllowed) continue;
                    break;
                case MACHINES:
                    if (!machinesAllowed) continue;
                    break;
                case STORE:
                    if (!storeAllowed) continue;
                    break;
                case MAINTENANCES:
                    if (!maintenancesAllowed) continue;
                    break;
                case TICKETS:
                    if (!ticketsAllowed) continue;
                    break;
                case LABELS:
                    // There is no break after this check, so an enabled LABELS falls through to
                    // the shared break and is kept.
                    if (!Company.isLabelsPrintOnMainMenuEnabled()) continue;
                case ANNULLA:
                case LOGOUT:
                case ACTIVITIES:
                    break;
                // MORE and HOME reach this branch and are never part of this list.
                default:
                    continue;
            }
            choices.add(choice);
        }
        return choices;
    }

    /**
     * Returns a new list each call, so callers may change it without touching other menus.
     */
    public static ArrayList<MenuChoice> getChoicesForlogoutMenu() {
        ArrayList<MenuChoice> choices = new ArrayList<>();
        choices.add(HOME);
        choices.add(LOGOUT);
        choices.add(ANNULLA);
        return choices;
    }

    /**
     * Example: "[\"Reports\", \"home\", \"x\"]" loses brackets and quotes, is lowercased and split
     * on commas, and each token is trimmed, giving REPORTS and HOME. Unknown tokens such as "x"
     * are skipped and duplicates are kept. Null input gives null, while an empty string gives an
     * empty list.
     */
    public static ArrayList<MenuChoice> getListFromSettingString(String setting) {
        if (setting == null) {
            return null;
        }
        ArrayList<MenuChoice> menu = new ArrayList<>();
        setting = setting.trim();
        // Strips JSON-style braces, brackets and quotes, so a JSON array of keys and a plain comma
        // list both parse.
        setting = setting.replaceAll("[{}\\[\\]\"]", "");
        setting = setting.toLowerCase();
        String[] normalChoices = setting.split(",");
        if (normalChoices.length > 0) {
            for (String s : normalChoices) {
                s = s.trim();
                MenuChoice menuChoice = enumMap.get(s);
                if (menuChoice != null) {
                    menu.add(menuChoice);
                }
            }
        }
        return menu;
    }

    public int getIconColorStateListResId() {
        return iconColorStateListResId;
    }

    public int getIconResId() {
        return iconResId;
    }

    public int getLabelResId() {
        return labelResId;
    }
}
