/*
 * Maps severity levels to ids; get returns INFO both for id 1 and for any unrecognized id, such as
 * 4 or -1.
 */
package it.mimedex.iriday;

/** è un {@link Enum} che indica la gravità
 */
public enum Severity {
    SUCCESS(0),
    INFO(1),
    WARNING(2),
    DANGER(3);

    public int id;

    Severity(int id) {
        this.id = id;
    }

    public static Severity get(int id) {
        switch (id) {
            case 0:
                return SUCCESS;
            case 2:
                return WARNING;
            case 3:
                return DANGER;
        }
        return INFO;
    }
}
