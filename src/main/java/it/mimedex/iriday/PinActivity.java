/*
 * PinActivity2 variant that answers every login prompt with the standard PIN prompt, and on any
 * auth change forgets the PIN user and closes the dialog.
 */
package it.mimedex.iriday;

import android.app.FragmentTransaction;

public class PinActivity extends PinActivity2 {
    @Override
    protected void showLoginPrompt() {
        showPinPrompt();
    }

    @Override
    protected void onAuthStateChanged(boolean loggedIn) {
        pinHeadless.clearUser();
        closePinDialog();
    }

    /**
     * Replaces the container's content and pushes it on the back stack so back removes the prompt,
     * then refreshes the keypad and the menu.
     */
    protected void showPinPrompt() {
        PinPromptStandardFragment pinPrompt = new PinPromptStandardFragment();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, pinPrompt, "PinPromptFragment");
        transaction.addToBackStack(null);
        transaction.commit();
        updateKeypadVisibility();
        refreshMenu();
    }
}
