package it.mimedex.iriday.serverquery;

/**
 * One synced user: id, names, two badge codes and a disabled flag.
 */
public class Models$User {
    public int _id;
    public String firstName;
    public String lastName;
    public String badge;
    public String badgeHw;
    public boolean isDisabled;
}
