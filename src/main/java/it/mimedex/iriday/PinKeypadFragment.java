/*
 * Runs a numeric PIN keypad that also takes codes typed into a text field by badge hardware, and
 * hands each complete entry to the host activity through OnPinEnteredListener. Key taps fill
 * pinDigits and the dot row until pinLength digits are in; badge text is sent on a trailing
 * newline or after badgeReadDelay ms without typing. onResume restores the cached cover, starts
 * the clock title, reads the PIN length, rebuilds the dots and then calls updateLayout. With PIN
 * entry off, LoadCoverTask reads the first PinCover document row in the background and CoverCache
 * keeps what was shown for later resumes.
 */
package it.mimedex.iriday;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

/**
 * Handles PIN and badge input.
 */
public class PinKeypadFragment extends DialogFragment implements View.OnClickListener, View
    .OnTouchListener {

    private static final String TAG = DebugUtils.makeLogTag("PinKeypadFrgm");
    // Host activity should implement this interface to receive the entered PIN
    interface OnPinEnteredListener {
        /**
         * fromKeypad is true for a PIN completed on the keys and false for text taken from the
         * badge field.
         */
        void onPinEntered(boolean fromKeypad, String pin);
    }

    /**
     * Set in onAttach only when the activity implements the interface and cleared in onDetach;
     * every caller checks for null, so entries made while detached are dropped.
     */
    private OnPinEnteredListener listener;
    private View keypadContainer;
    private ImageView stateIcon;
    private ImageView coverImage;
    private TextView titleView;
    private TextView subtitleView;
    /**
     * One dot per PIN digit, rebuilt by rebuildDots; onClick indexes it by pinNumPressed, so it
     * must hold pinLength views before any key is tapped.
     */
    private TextView[] dotViews;
    private EditText badgeField;
    private LinearLayout dotsLayout;
    /**
     * Key order on the three-column grid: indices 0 to 8 are digits 1 to 9, index 9 is the
     * backspace marker '|' and index 10 is digit 0.
     */
    private String keys = "123456789|0";
    /**
     * Sized from keys, so there is one slot per key; setupViews fills it and setKeypadEnabled
     * walks it.
     */
    private View[] keyViews = new View[keys.length()];
    /**
     * Volatile because the background LoadCoverTask reads its timestamp while the UI thread stores
     * and clears it.
     */
    private volatile CoverCache coverCache = new CoverCache();
    /**
     * Becomes true after the first cover delivery; from then on a load that finds nothing new
     * cancels itself so the shown image stays.
     */
    private boolean loadFinished;
    private LoadCoverTask loadTask;
    /**
     * Colors for filled dots, alternating by position and read from resources in setupViews.
     */
    int colorOdd;
    int colorEven;
    private ClockTextUpdater titleAnimation;
    private AbstractTask attentionDialog;
    private boolean viewsCreated = false;
    /**
     * Zero until loadPinLength reads the preference, which never leaves it at zero or below;
     * onCreate may restore it earlier from saved state.
     */
    private int pinLength = 0;
    private char[] pinDigits = new char[0];
    /**
     * Count of digits entered so far, from 0 to pinLength; also the index of the next free slot in
     * pinDigits and dotViews.
     */
    private int pinNumPressed = 0;
    /**
     * Read from the isDialog argument in onCreate; selects the dialog key layouts and borders,
     * hides the badge field and skips the cover logic in updateLayout.
     */
    private boolean isDialog;
    /**
     * Carries the delayed badge submit; scheduling always clears it first, so at most one submit
     * waits at a time.
     */
    private Handler handler = new Handler();
    /**
     * Measured cover area in pixels; volatile because the UI thread sets it in a posted runnable
     * and LoadCoverTask may patch its zero sides from a worker thread.
     */
    private volatile ImageSize imageSize;
    private boolean badgeFieldVisible;
    /**
     * Quiet time in milliseconds before badge text is sent without a newline; refreshed from
     * PreferenceAccess whenever updateLayout sets up the badge field.
     */
    private long badgeReadDelay;

    /**
     * A null bitmap falls back to the lock image; a real one is shown and cached with its document
     * timestamp so later loads can skip covers that are not newer.
     */
    private void showCover(Bitmap bitmap, long timestamp) {
        if (bitmap != null) {
            coverImage.setImageBitmap(bitmap);
            coverCache.store(bitmap, timestamp);
        }
        else {
            showDefaultCover();
        }
    }

    /**
     * Passing null removes every callback and message on the handler, which here means the pending
     * badge submit.
     */
    private void cancelPending() {
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
    }

    /**
     * cancel(false) lets a running doInBackground finish, but AsyncTask then skips onPostExecute,
     * so a paused fragment gets no cover update.
     */
    private void cancelLoad() {
        if (loadTask != null) {
            loadTask.cancel(false);
        }
    }

    /**
     * Binds views and builds the keypad; viewsCreated is set only at the end, and setKeypadEnabled
     * and updateLayout do nothing until then.
     */
    private void setupViews(LayoutInflater inflater, View view) {
        titleView = view.findViewById(R.id.pinTitleTxtV);
        subtitleView = view.findViewById(R.id.pinSubtitleTxtV);
        stateIcon = view.findViewById(R.id.stateIcon);
        keypadContainer = view.findViewById(R.id.KeypadContainer);
        colorOdd = ContextCompat.getColor(MyApplication.getAppContext(), R.color.colorOddKey);
        colorEven = ContextCompat.getColor(MyApplication.getAppContext(), R.color.colorEvenKey);
        final GridLayout gridLayout = view.findViewById(R.id.keypad);
        gridLayout.setColumnCount(3);

        for (int i = 0, l = keys.length(); i < l; i++) {
            TextView v = (TextView)inflater.inflate(isDialog ? R.layout.pin_keypad_key_dialog : R.layout
                .pin_keypad_key, gridLayout, false);
            keyViews[i] = v;
            // The view id is the key index, so ids run from 0 to 10 inside this grid.
            v.setId(i);
            v.setOnClickListener(this);
            v.setOnTouchListener(this);
            GridLayout.LayoutParams params = (GridLayout.LayoutParams)v.getLayoutParams();
            // UNDEFINED starts let the grid place keys in the order they are added, three per row.
            params.rowSpec = GridLayout.spec(GridLayout.UNDEFINED, 1);
            // The last key spans two columns
            params.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, i == 10 ? 2 : 1);
            params.setGravity(-1);

            String digit;

            // The tag holds the key's char boxed as a Character; onClick compares its string form
            // with "|" and casts it back for digits.
            v.setTag(keys.charAt(i));
            digit = keys.substring(i, i + 1);

            if (!"|".equals(digit)) {
                v.setText(digit);
            }
            else {
                // Backspace gets an icon sized to half the key padding and a quarter of the
                // padding on its left, e.g. 48 px padding gives a 24 px icon and a 12 px inset.
                int keyPadding = (int)(getResources().getDimension(R.dimen.key_padding));
                Drawable icon = getResources().getDrawable(R.drawable.ic_backspace_white_24dp);
                int iconSize = (int)(keyPadding * 0.5);
                icon.setBounds(0, 0, iconSize, iconSize);
                v.setCompoundDrawables(icon, null, null, null);
                v.setPadding(keyPadding / 4, 0, 0, 0);
            }
            // Odd indices 1, 3, 5, 7 and 9, that is keys 2, 4, 6, 8 and backspace, get a bordered
            // background.
            if (i % 2 > 0) {
                v.setBackgroundResource(isDialog ? R.drawable.rounded_white_border : R.drawable.rounded_black_border);
            }

            gridLayout.addView(v, params);
        }

        dotsLayout = view.findViewById(R.id.pinDotsLayout);
        coverImage = view.findViewById(R.id.imgBack);
        badgeField = view.findViewById(R.id.etxt);
        // The badge field is used only outside dialog mode and only when PinStatics reports badge
        // hardware; updateLayout checks this again later.
        badgeFieldVisible = !isDialog && PinStatics.isBadgeHardwareEnabled();
        badgeField.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Whenever the field loses focus it asks for it back 300 ms later, so badge input
                // keeps landing in it.
                if (!hasFocus) {
                    badgeField.postDelayed(new Runnable() {
                        public void run() {
                            badgeField.requestFocus();
                        }
                    }, 300);
                }
            }
        });
        badgeField.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit restarts the submit timer, so a submit happens only after
                // badgeReadDelay ms with no more input.
                cancelPending();

                String input = s.toString();
                // Empty text, such as after the field is cleared, ends here with nothing
                // scheduled, so the clear calls in this class never trigger a second submit.
                if (input.isEmpty())
                    return;

                if (listener != null) {
                    // A trailing newline submits at once, with the newline removed and without
                    // waiting for badgeReadDelay.
                    if (input.endsWith("\n")) {
                        // Clearing first re-enters this watcher with empty text, which just
                        // returns; the value sent comes from the earlier copy in input.
                        s.clear();
                        listener.onPinEntered(false, input.substring(0, input.length() - 1));
                    }
                    else {
                        // Without a newline the text is sent only once badgeReadDelay passes with
                        // no further edit, e.g. with a 200 ms delay, 200 ms after the last
                        // character.
                        scheduleEditTextSubmit();
                    }
                }
            }
        });

        viewsCreated = true;
    }

    /**
     * Sets the lock image once and marks the cache locked; further calls do nothing while
     * lockShown is true, until clear or store resets it.
     */
    private void showDefaultCover() {
        if (!coverCache.lockShown) {
            showLockImage();
            coverCache.markLocked();
        }
    }

    /**
     * Starts a fresh array of pinLength chars, so a String already built from the old one keeps
     * its value, and turns every dot back to the empty color.
     */
    private void resetPin() {
        pinNumPressed = 0;
        int colorEmpty = ContextCompat.getColor(MyApplication.getAppContext(), R.color.colorEmptyKey);
        pinDigits = new char[pinLength];
        if (dotViews != null) {
            for (TextView dotView : dotViews) {
                dotView.setBackgroundColor(colorEmpty);
            }
        }
    }

    /**
     * The runnable reads the field when the timer fires, not when it is scheduled, so it sends
     * whatever text has collected by then.
     */
    private void scheduleEditTextSubmit() {
        if (handler != null) {
            cancelPending();
            Runnable r = new Runnable() {

                @Override
                public void run() {
                    String pin = badgeField.getText().toString();
                    // Clearing re-enters afterTextChanged with empty text, which returns without
                    // scheduling another submit.
                    badgeField.setText("");
                    if (!pin.isEmpty()) {
                        if (listener != null) {
                            listener.onPinEntered(false, pin);
                        }
                    }
                }
            };
            handler.postDelayed(r, badgeReadDelay);
        }
    }

    private void showLockImage() {
        coverImage.setImageResource(R.drawable.ic_ipad_lock);
    }

    /**
     * FLAG_ALT_FOCUSABLE_IM on a focusable window keeps it from using the soft input method, so
     * the badge field can hold focus without raising the keyboard; clearing the flag restores
     * normal input.
     */
    private void setSoftKeyboardAllowed(boolean allowed) {
        Activity activity = getActivity();
        if (activity != null) {
            if (allowed) {
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            }
            else {
                activity.getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
                    WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            }
        }
    }

    /**
     * Stops any running ClockTextUpdater before starting a new one, so repeated resumes never
     * leave two updating the title.
     */
    private void startTitleAnimation() {
        if (titleView != null) {
            if (titleAnimation != null) {
                titleAnimation.stop();
            }
            titleAnimation = new ClockTextUpdater(titleView, subtitleView);
            titleAnimation.start();
        }
    }

    /**
     * Keys are enabled only when the caller allows it and ServerTimeClock reports an OK status,
     * and the state icon shows whenever the status is not OK; keypadContainer is made INVISIBLE
     * when enabled and VISIBLE when disabled.
     */
    public void setKeypadEnabled(boolean enabled) {
        if (viewsCreated) {
            keypadContainer.setVisibility(enabled ? View.INVISIBLE : View.VISIBLE);
            for (View keyView: keyViews) {
                keyView.setEnabled(enabled && ServerTimeClock.isStatusOk());
            }
            if (stateIcon != null) {
                stateIcon.setVisibility(ServerTimeClock.isStatusOk()
                    ? View.GONE : View.VISIBLE);
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (activity instanceof OnPinEnteredListener) {
            listener = (OnPinEnteredListener)activity;
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {

        super.onCancel(dialog);
    }

    /**
     * Handles a key tap: backspace removes the last digit, any other key appends one, and the last
     * needed digit locks the keypad and reports the PIN. Example with pinLength 4: tapping 7, 3,
     * backspace, 5, 1, 9 ends with pinNumPressed 4 and reports "7519".
     */
    @Override
    public void onClick(View v) {
        // Only keypad keys carry a tag; taps on anything else are ignored.
        if (v.getTag() == null)
            return;
        int colorEmpty = ContextCompat.getColor(MyApplication.getAppContext(), R.color.colorEmptyKey);
        if (v.getTag().toString().equals("|")) {
            // Backspace on an empty entry does nothing; otherwise the last dot is emptied and its
            // stored char is left for the next digit to overwrite.
            if (pinNumPressed > 0) {
                dotViews[pinNumPressed - 1].setBackgroundColor(colorEmpty);
                pinNumPressed--;
            }
            return;
        }
        else {
            pinNumPressed++;
            // Dot colors alternate by position: the 1st, 3rd and 5th dots get colorOdd, the 2nd
            // and 4th colorEven, the same rule rebuildDots uses.
            dotViews[pinNumPressed - 1].setBackgroundColor(pinNumPressed % 2 > 0 ? colorOdd : colorEven);
            pinDigits[pinNumPressed - 1] = (Character)v.getTag();
            if (pinNumPressed == pinLength) {
                // The keypad is disabled before the listener runs and stays so until
                // setKeypadEnabled(true) is called.
                setKeypadEnabled(false);
                // The String is built before resetPin swaps in a new array, so the reported PIN
                // keeps the typed digits.
                String pin = new String(pinDigits);
                resetPin();
                if (listener != null) {
                    listener.onPinEntered(true, pin);
                }
            }
        }
    }

    /**
     * Restores the mode and any partial entry; the keys read here must match those written in
     * onSaveInstanceState.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            isDialog = getArguments().getBoolean("isDialog", false);
        }
        if (savedInstanceState != null) {
            pinLength = savedInstanceState.getInt("pinLenght");
            pinDigits = savedInstanceState.getCharArray("pin");
            pinNumPressed = savedInstanceState.getInt("pinNumPressed");
        }
    }

    /**
     * Builds the dialog-mode UI by running setupViews on a freshly inflated view with no parent.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View view = inflater.inflate(R.layout.pin_keypad, null);
        setupViews(inflater, view);
        builder.setView(view);

        // Create the AlertDialog object and return it
        return builder.create();
    }

    /**
     * Outside dialog mode the keypad is inflated into the container and the activity title is set;
     * in dialog mode the view comes from onCreateDialog and the superclass answers here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (isDialog) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }
        getActivity().setTitle(R.string.action_pin_keypad);
        View view = inflater.inflate(R.layout.pin_keypad_fragment, container, false);
        setupViews(inflater, view);
        return view;
    }

    @Override
    public void onDetach() {
        listener = null;
        super.onDetach();
    }

    /**
     * Undoes what onResume and updateLayout started: lets the soft keyboard back, stops the clock,
     * drops a pending badge submit and cancels a cover load.
     */
    @Override
    public void onPause() {
        setSoftKeyboardAllowed(true);

        if (titleAnimation != null)
            titleAnimation.stop();

        cancelPending();
        cancelLoad();

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Shows the cached lock image or bitmap at once, so the last result reappears before any
        // new load finishes.
        if (coverCache.lockShown) {
            showLockImage();
        } else if (coverCache.bitmap != null) {
            coverImage.setImageBitmap(coverCache.bitmap);
        }

        // Clearing the size makes updateLayout measure the cover view again in this resume.
        imageSize = null;

        startTitleAnimation();
        // Must run before updateLayout and before any key tap, since it sizes pinDigits and builds
        // dotViews.
        loadPinLength();
        updateLayout(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("pinLenght", pinLength);
        outState.putCharArray("pin", pinDigits);
        outState.putInt("pinNumPressed", pinNumPressed);
        super.onSaveInstanceState(outState);
    }

    /**
     * Shows the pressed state from the first touch; returning false lets normal click handling
     * still reach onClick.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            view.setPressed(true);
        }
        return false;
    }


    /**
     * Reapplies the badge field and the cover state; force redoes the badge setup even when its
     * visibility has not changed, which onResume relies on.
     */
    public void updateLayout(boolean force) {
        if (!viewsCreated)
            return;
        boolean badgeFieldVisible = !isDialog && PinStatics.isBadgeHardwareEnabled();

        // Badge setup runs only when visibility flips or on force, so repeated calls don't re-read
        // the delay or grab focus again.
        if (this.badgeFieldVisible != badgeFieldVisible || force) {
            this.badgeFieldVisible = badgeFieldVisible;
            // With the badge field shown the soft keyboard is blocked; with it hidden the keyboard
            // is allowed again.
            setSoftKeyboardAllowed(!this.badgeFieldVisible);
            this.badgeField.setVisibility(this.badgeFieldVisible ? View.VISIBLE : View.GONE);
            if (this.badgeFieldVisible) {
                badgeReadDelay = PreferenceAccess.getBadgeReadDelay();
                this.badgeField.requestFocus();
            }
        }

        // Dialog mode has no cover handling, so it stops after the badge step.
        if (isDialog)
            return;

        if (PinStatics.isPinEnabled()) {
            coverImage.setVisibility(View.GONE);
            dotsLayout.setVisibility(View.VISIBLE);
            // PIN mode drops the cached cover, so after it the timestamp is 0 and any cover with a
            // positive timestamp counts as newer.
            coverCache.clear();
        }
        else {
            coverImage.setVisibility(View.VISIBLE);
            int orientation = getResources().getConfiguration().orientation;
            // Portrait keeps the dots' space with INVISIBLE; other orientations free it with GONE.
            dotsLayout.setVisibility(orientation == Configuration.ORIENTATION_PORTRAIT ?
                View.INVISIBLE : View.GONE);

            // The view has no size before layout, so the first measurement is posted to the view
            // rather than read now; later calls reuse imageSize until onResume clears it.
            if (imageSize == null) {
                // Image size is needed before loading cover
                coverImage.post(new Runnable() {
                    @Override
                    public void run() {
                        imageSize = new ImageSize(coverImage.getWidth(), coverImage.getHeight());
                        startLoadCover();
                    }
                });
            }
            else {
                startLoadCover();
            }
        }
    }

    /**
     * Reads the PIN length from settingPrefs, defaulting to 2 and replacing zero or negative
     * values with 2, and returns whether it changed. A change discards any partial entry; an equal
     * length keeps it, e.g. a restored entry of 2 of 4 digits survives a rotation if the setting
     * is still 4.
     */
    boolean loadPinLength() {
        int oldPinLength = pinLength;
        SharedPreferences preferences = MyApplication.getAppContext().getSharedPreferences("settingPrefs",
            Context.MODE_PRIVATE);
        pinLength = preferences.getInt("pinLenght", 2);
        if (pinLength <= 0) {
            pinLength = 2;
        }
        boolean changed = pinLength != oldPinLength;
        if (changed) {
            pinDigits = new char[pinLength];
            pinNumPressed = 0;
        }
        // Dots are rebuilt on every call, so a newly created dotsLayout gets its views and any
        // restored digits are colored again.
        rebuildDots();
        return changed;
    }

    /**
     * Recreates one dot per digit and colors the first pinNumPressed of them; before setupViews
     * has run dotsLayout is null and nothing happens.
     */
    void rebuildDots() {
        if (dotsLayout == null)
            return;
        LayoutInflater inflater = LayoutInflater.from(dotsLayout.getContext());

        dotsLayout.removeAllViews();
        dotViews = new TextView[pinLength];

        for (int i = 0; i < pinLength; i++) {
            TextView dotView = (TextView)inflater.inflate(R.layout.pin_dots, dotsLayout, false);
            if (i < pinNumPressed) {
                // Same position rule as onClick: dot i, counted from 0, gets colorOdd when i + 1
                // is odd.
                dotView.setBackgroundColor((i + 1) % 2 > 0 ? colorOdd : colorEven);
            }
            dotsLayout.addView(dotView);
            dotViews[i] = dotView;
        }
    }

    /**
     * Starts a cover load only while resumed, with PIN entry off and the cover size known;
     * otherwise the call does nothing.
     */
    public void startLoadCover() {
        if (!isResumed() || PinStatics.isPinEnabled() || imageSize == null)
            return;
        loadTask = new LoadCoverTask();
        // SERIAL_EXECUTOR runs queued loads one after another, so two loads never do their
        // background work at the same time.
        loadTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    private abstract static class AbstractTask extends AsyncTask {

    }

    /**
     * Load cover in background
     */
    private class LoadCoverTask extends AsyncTask<Void, Void, Void> {

        /**
         * Written in doInBackground and read in onPostExecute on the UI thread, hence volatile.
         */
        private volatile Bitmap cover;
        private volatile int stateId;
        private volatile long coverTimestamp;

        @Override
        protected Void doInBackground(Void... voids) {
            return loadCover(voids);
        }

        @Override
        protected void onPostExecute(Void o) {
            deliverCover(o);
        }

        /**
         * Fetch cover bitmap in background
         *
         * @param voids unused
         * @return null
         */
        protected Void loadCover(Void... voids) {
            // With no size there is nothing to load; stateId stays 0, so deliverCover falls back
            // to the default cover.
            if (imageSize == null)
                return null;

            // A zero side falls back to the display size, then to 800 px, e.g. a 0 x 600 view
            // becomes 1080 x 600 on a screen 1080 pixels wide.
            if (imageSize.width == 0 || imageSize.height == 0) {
                // For some reason size not ready. Get display metrics.
                DisplayMetrics dm = new DisplayMetrics();
                Display display = getActivity().getWindowManager().getDefaultDisplay();
                display.getMetrics(dm);
                if (imageSize.width == 0) {
                    imageSize.width = dm.widthPixels;
                }
                if (imageSize.height == 0) {
                    imageSize.height = dm.heightPixels;
                }
                if (imageSize.width == 0) {
                    imageSize.width = 800;
                }
                if (imageSize.height == 0) {
                    imageSize.height = 800;
                }
            }

            ContentResolver cr = MyApplication.getAppContext().getContentResolver();
            final String[] projection =
                new String[]{
                    "Path",
                    "FileMime",
                    "StateId",
                    "DocumentTimestamp"
                };
            // Only the first returned row is read; the limit=1 parameter is passed to
            // IridayProvider with the query.
            final Uri uri = IridayProvider.UriRoute.DOCUMENTS.getUri().buildUpon().appendQueryParameter
                ("limit", "1").build();
            final String selection = "TableName = 'PinCover'";
            Cursor c = null;
            String coverPath = null;
            try {
                c = cr.query(uri, projection, selection, null, null);
                if (c != null && c.moveToNext()) {
                    stateId = c.getInt(c.getColumnIndex("StateId"));
                    // Only states 1, 5 and 6 may provide a cover; 2 and 3 stop the load
                    switch (stateId) {
                        // For states 2 and 3, before any delivery the task returns and
                        // deliverCover shows the default cover; after one it cancels itself, so
                        // the current image is kept.
                        case 2:
                        case 3:
                            if (loadFinished)
                                cancel(false);
                            return null;
                        case 1:
                        case 5:
                        case 6:
                            String mime = c.getString(c.getColumnIndex("FileMime"));
                            // A non-image file ends the load, and deliverCover then shows the
                            // default cover.
                            if (!MimeType.isImage(mime)) {
                                return null;
                            }
                            coverTimestamp = c.getLong(c.getColumnIndex("DocumentTimestamp"));
                            // Skips covers that are not newer than the cached one, e.g. timestamp
                            // 500 against a cached 500; once a load has been delivered it also
                            // cancels so the shown image stays.
                            if (coverTimestamp <= coverCache.timestamp) {
                                if (loadFinished)
                                    cancel(false);
                                return null;
                            }
                            coverPath = c.getString(c.getColumnIndex("Path"));
                    }
                }
            }
            finally {
                if (c != null) {
                    c.close();
                }
            }

            // Any other state, or no row at all, leaves coverPath null and nothing is decoded.
            if (coverPath != null) {
                try {
                    cover = ImageUtils.decodeSampledFile(coverPath,
                        imageSize.width, imageSize.height);
                }
                catch (Exception e) {
                    // A failed decode is logged and leaves cover null, which ends in the default
                    // cover.
                    ErrorsStatics.logCaughtException(e);
                }
            }

            return null;
        }

        protected void deliverCover(Void o) {
            // Only state 1 with a decoded bitmap shows the cover; states 5 and 6 and every failed
            // path fall back to the default cover.
            if (stateId == 1 && cover != null) {
                showCover(cover, coverTimestamp);
            }
            else {
                showDefaultCover();
            }
            // Set after every delivery, so later loads with nothing new cancel instead of
            // replacing the image.
            loadFinished = true;
        }
    }

    /**
     * Pixel size of the cover view; loadCover may patch zero sides from display metrics.
     */
    private class ImageSize {
        int width;
        int height;

        public ImageSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Remembers what the cover view last showed: a bitmap with its document timestamp, the lock
     * image, or nothing after clear; store and markLocked each set one and drop the other.
     */
    private class CoverCache {
        Bitmap bitmap;
        long timestamp;
        boolean lockShown;

        public void clear() {
            bitmap = null;
            timestamp = 0;
            lockShown = false;
        }

        public void store(Bitmap bitmap, long timestamp) {
            this.bitmap = bitmap;
            this.timestamp = timestamp;
            lockShown = false;
        }

        public void markLocked() {
            bitmap = null;
            timestamp = 0;
            lockShown = true;
        }
    }
}
