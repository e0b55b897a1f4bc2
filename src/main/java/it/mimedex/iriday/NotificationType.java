/*
 * Lists the notification kinds, each with a numeric id. get maps ids 0 to 11 back to their
 * constants through an explicit switch. Any other number, including -1, gives UNKNOWN.
 */
package it.mimedex.iriday;

/** è un {@link Enum} che indica il tipo di notifica
 */
public enum NotificationType {
    UNKNOWN(-1),
    DEADLINE(0),
    REMINDER(1),
    RECURRENCE(2),
    TICKET(3),
    MAILLOG(4),
    ORDER(5),
    SYSTEMNOTIFICATION(6),
    INFO(7),
    UNDERSTOCK(8),
    UNDERSTOCK_NOMATERIAL(9),
    COMPLETE(10),
    STOP(11);

    /**
     * get does not read this field, so a new constant also needs its own case in the switch.
     */
    public int id;

    NotificationType(int id) {
        this.id = id;
    }

    public static NotificationType get(int id) {
        switch (id) {
            case 0:
                return DEADLINE;
            case 1:
                return REMINDER;
            case 2:
                return RECURRENCE;
            case 3:
                return TICKET;
            case 4:
                return MAILLOG;
            case 5:
                return ORDER;
            case 6:
                return SYSTEMNOTIFICATION;
            case 7:
                return INFO;
            case 8:
                return UNDERSTOCK;
            case 9:
                return UNDERSTOCK_NOMATERIAL;
            case 10:
                return COMPLETE;
            case 11:
                return STOP;
        }

        return UNKNOWN;
    }

}
