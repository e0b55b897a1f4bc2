/*
 * Callback for when a permission dialog is dismissed.
 */
package it.mimedex.iriday;

public interface PermissionDialogListener {
    void onPermissionDialogDismissed();
}
