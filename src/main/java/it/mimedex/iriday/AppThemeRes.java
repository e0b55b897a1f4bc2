/*
 * Holds the dialog theme resource id that UserMenuDialog passes to AlertDialog.Builder.
 */
package it.mimedex.iriday;

public abstract class AppThemeRes {
	public static int dialogThemeId = 2131951917;
}
