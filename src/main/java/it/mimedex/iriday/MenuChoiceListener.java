package it.mimedex.iriday;

/**
 * Receives the entry picked in the menu and whether the user is enabled.
 */
public interface MenuChoiceListener {
	void onMenuChoice(MenuChoice choice, boolean userEnabled);
}
