/*
 * Shows a modal PIN-entry dialog with a numeric keypad and reports each tap and each submitted PIN
 * to the hosting activity, which must implement AccessLockListener. onAttach captures that
 * activity as the listener. onCreateDialog inflates the layout, wires the clear button and the
 * keypad grid to one shared click handler, and restores a pending PIN. The pin string is shared
 * state that the handler edits, updatePinText shows, and onSaveInstanceState persists.
 */
package it.mimedex.iriday;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

public class AccessLockFragment extends DialogFragment
{
    private static final String logTag = DebugUtils.makeLogTag("LockFragment");

    /**
     * Host activity, set in onAttach and cleared in onDetach; the click handler calls it on each
     * tap.
     */
    private AccessLockListener listener;
    /**
     * Digits typed so far; reset to empty after a successful verify and saved under "state_pin"
     * across recreation.
     */
    private String pin = "";
    /**
     * Bound in onCreateDialog together with errorView, so updatePinText can run only after that
     * binding.
     */
    private TextView pinText;
    private View errorView;

    /**
     * One instance serves every key view and the clear button; it tells keys apart by the
     * KeypadKey stored in each view's tag.
     */
    KeypadClickListener keypadListener = new KeypadClickListener();

    private class KeypadClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            // Reported before the key is decoded, so the host hears Enter presses that then fail
            // verification too.
            listener.onKeyPressed();

            // The cast holds because every view given this listener gets a KeypadKey tag, in
            // buildKeypad or onCreateDialog.
            KeypadKey key = (KeypadKey)view.getTag();

            switch (key.type)
            {
                case VALUE:
                    // No length limit is applied here: "12" plus key "3" gives "123".
                    pin = pin + key.value;
                    updatePinText();
                    break;

                case BACKSPACE:
                    // Guard keeps backspace on an empty PIN from calling substring(0, -1), which
                    // would throw.
                    if (pin.length() > 0)
                        pin = pin.substring(0, pin.length() - 1);
                    updatePinText();
                    break;

                case ENTER:
                    // On success the PIN is cleared and the refresh also hides the error; on
                    // failure the PIN is kept and the error stays visible until the next edit.
                    if (listener.verifyPin(pin))
                    {
                        pin = "";
                        updatePinText();
                    }
                    else
                        errorView.setVisibility(View.VISIBLE);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * VALUE appends its digit, BACKSPACE drops the last one, ENTER submits, and EMPTY is an inert
     * filler cell.
     */
    private enum KeyType { VALUE, EMPTY, BACKSPACE, ENTER };
    /**
     * Tag object for a key view; value is set only for VALUE keys.
     */
    private static class KeypadKey
    {
        KeyType type;
        String value;

        public KeypadKey(KeyType type)
        {
            this.type = type;
        }
    }

    /**
     * Positions fill a 3-column grid left to right: 1 to 9 give their digit, 10 a blank cell, 11
     * the digit "0", 12 Enter, so the bottom row reads blank, 0, Enter. Positions above 12 throw.
     */
    private KeypadKey createKey(int pos)
    {
        if (pos <= 9)
        {
            KeypadKey result = new KeypadKey(KeyType.VALUE);
            result.value = Integer.toString(pos);
            return result;
        }

        switch (pos)
        {
            case 10:
                return new KeypadKey(KeyType.EMPTY);

            case 11:
                KeypadKey result = new KeypadKey(KeyType.VALUE);
                result.value = "0";
                return result;

            case 12:
                return new KeypadKey(KeyType.ENTER);

            default:
                throw new RuntimeException("pos " + pos + " non prevista");
        }
    }

    private void buildKeypad(View view)
    {
        Context context = view.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        GridLayout gridLayout = view.findViewById(ViewIds.keypadGrid);

        // With three columns and undefined row and column specs, GridLayout places the twelve
        // views in order as four rows of three.
        gridLayout.setColumnCount(3);

        for (int pos = 1; pos <= 12; ++pos)
        {
            KeypadKey key = createKey(pos);
            View currentView;

            switch (key.type)
            {
                // Enter uses the image key layout tinted with the keypad icon colour; every other
                // type uses the text key layout.
                case ENTER:
                    currentView = inflater.inflate(LayoutIds.keypadImageKey, gridLayout, false);
                    ImageView keyImage = currentView.findViewById(ViewIds.keyImage);
                    keyImage.setImageResource(DrawableIds.iconEnter);
                    keyImage.setColorFilter(ContextCompat.getColor(view.getContext(), ColorIds.keypadIcon));
                    break;

                case BACKSPACE:
                case VALUE:
                default:
                    currentView = inflater.inflate(LayoutIds.keypadTextKey, gridLayout, false);
                    if (key.type == KeyType.VALUE)
                        ((TextView)currentView.findViewById(ViewIds.keyText)).setText(key.value);
                    if (key.type == KeyType.BACKSPACE)
                        ((TextView)currentView.findViewById(ViewIds.keyText)).setText("C");
                    break;
            }

            currentView.setTag(key);

            // The blank cell gets no listener, so tapping it does nothing, not even onKeyPressed.
            if (key.type != KeyType.EMPTY)
            {
                currentView.setOnClickListener(keypadListener);
            }

            // Inflating with gridLayout as root but not attaching gives the view
            // GridLayout.LayoutParams, which is why this cast holds.
            GridLayout.LayoutParams params = (GridLayout.LayoutParams)currentView.getLayoutParams();
            params.rowSpec = GridLayout.spec(GridLayout.UNDEFINED, 1);
            params.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1);
            params.setGravity(-1);

            gridLayout.addView(currentView, params);
        }
    }

    /**
     * Shows the dialog through the activity's framework fragment manager under the tag
     * "AccessLockFragment"; onAttach throws if the activity lacks AccessLockListener.
     */
    public static AccessLockFragment show(Activity activity)
    {
        AccessLockFragment accessLockFragment = new AccessLockFragment();
        accessLockFragment.show(activity.getFragmentManager(), "AccessLockFragment");
        return accessLockFragment;
    }

    /**
     * Any edit goes through here, so it also hides an earlier failure message.
     */
    private void updatePinText()
    {
        pinText.setSelected(true);
        pinText.setText(pin);
        errorView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        try
        {
            // A host without the interface fails here, and the exception is rethrown naming the
            // activity.
            listener = (AccessLockListener) activity;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString() + " must implement AccessLockListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View layoutView = getActivity().getLayoutInflater().inflate(LayoutIds.accessLockDialog, null);

        pinText = layoutView.findViewById(ViewIds.pinText);
        errorView = layoutView.findViewById(ViewIds.pinError);

        // The clear button works as backspace through the same handler, removing one digit per
        // tap.
        View clearButton = layoutView.findViewById(ViewIds.clearButton);
        clearButton.setTag(new KeypadKey(KeyType.BACKSPACE));
        clearButton.setOnClickListener(keypadListener);

        buildKeypad(layoutView);

        // Restore follows the view binding above, because updatePinText writes to pinText and
        // errorView.
        if (savedInstanceState != null)
        {
            String restoredPin = savedInstanceState.getString("state_pin");
            if (restoredPin != null)
            {
                pin = restoredPin;
                updatePinText();
            }
        }

        // The negative button has no listener, so it only dismisses the dialog.
        builder
                .setView(layoutView)
                .setNegativeButton(StringIds.dismissButton, null)
        ;

        return builder.create();
    }

    @Override
    public void onDetach()
    {
        listener = null;
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Read back in onCreateDialog when the dialog is rebuilt.
        outState.putString("state_pin", pin);
        super.onSaveInstanceState(outState);
    }

    /**
     * Host contract: verifyPin returns true to accept the PIN, which then clears the entry.
     */
    public interface AccessLockListener {
        void onKeyPressed();
        boolean verifyPin(String pin);
    }
}
