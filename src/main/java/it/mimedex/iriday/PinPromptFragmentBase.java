/*
 * Base for PIN-prompt fragments. It binds a header, either text only or with the user's photo
 * depending on usersPhotoMode, and two rows of buttons, and routes clicks to the PinActivity's
 * headless fragment, which holds the session and authentication state. A subclass inflates its
 * layout, assigns buttonsLayout and calls bindHeader and bindButtons. photoMode is read in
 * onCreate, which the framework runs before onCreateView, so it is ready when bindHeader runs.
 * headless is only set in onActivityCreated, and onResume uses it to schedule the timeout and
 * refresh the view. One ClockTextUpdater ticks in the time field of the enabled row and is stopped
 * in onPause. The photo button opens CameraActivity with request code 10.
 */
package it.mimedex.iriday;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Locale;

/** Base dei fragment di richiesta PIN: intestazione con o senza foto, pulsanti di scelta e foto utente */
public abstract class PinPromptFragmentBase extends Fragment implements View.OnClickListener {

    protected static final String logTag = DebugUtils.makeLogTag("PinPromptFrgm");

    /**
     * Null until onActivityCreated. Every method that reads session or auth state needs it.
     */
    protected PinActivity2.PinHeadlessFragment headless;

    /**
     * At most one updater is kept. attachTimer stops the previous one before replacing it.
     */
    private ClockTextUpdater timer;

    /** Pulsanti della prima riga */
    protected View firstButton;
    protected ImageView firstButtonIcon;
    protected TextView firstButtonLabel;
    protected TextView firstButtonTime;

    /** Pulsanti della seconda riga */
    protected View secondButton;
    protected ImageView secondButtonIcon;
    protected TextView secondButtonLabel;
    protected TextView secondButtonTime;

    protected TextView primaryText;
    protected TextView secondaryText;

    protected View cancelButton;
    protected ImageView photoIcon;
    protected ImageView photoPreviewIcon;

    /** Container dei pulsanti, visibile durante l'autenticazione */
    protected LinearLayout buttonsLayout;

    /** Valore di "usersPhotoMode" in settingPrefs: 0 senza foto, 2 anche con pulsante per scattare la foto se c'è una fotocamera */
    protected int photoMode;

    protected void updateView() {
        // buttonsLayout is assigned by the subclass, not here, so it must be set before this runs.
        // Texts are refreshed only when a user is present.
        buttonsLayout.setVisibility(!headless.authRunning ? View.GONE : View.VISIBLE);
        if(headless.session.currentUser != null)
            updateTexts();
    }

    protected void updateTexts() {
        primaryText.setText(headless.session.currentUser.title);
        secondaryText.setText(headless.session.currentUser.subtitle);

        // The photo views are bound only when photoMode is not 0, so the photo is skipped in
        // text-only mode.
        if(photoMode != 0) showPhoto(headless.session.currentUser.image, headless.session.currentUser.photoStateId);
    }

    private void setFirstButtonsEnabled(boolean isEnabled) {
        firstButton.setEnabled(isEnabled);
        firstButtonIcon.setEnabled(isEnabled);
        firstButtonLabel.setEnabled(isEnabled);
        firstButtonTime.setEnabled(isEnabled);

        // Once the user is clocked in, the first row shows the recorded date and time (medium
        // style, default locale). Otherwise it shows only the no-time label, and the time field is
        // left to the timer.
        if(headless.session.currentUser.clockedIn) {
            DateFormat timeFormatter = DateFormat.getTimeInstance(DateFormat.MEDIUM, Locale.getDefault());
            Calendar itemCalendar = Calendar.getInstance();
            itemCalendar.setTimeInMillis(headless.session.currentUser.timeMillis);
            firstButtonLabel.setText(TimeFormatter.formatDate(2, headless.session.currentUser.timeMillis));
            firstButtonTime.setText(timeFormatter.format(itemCalendar.getTime()));
        } else
            firstButtonLabel.setText(StringIds.noTimeLabel);
    }

    private void setSecondButtonsEnabled(boolean isEnabled) {
        secondButton.setEnabled(isEnabled);
        secondButtonIcon.setEnabled(isEnabled);
        secondButtonLabel.setEnabled(isEnabled);
        secondButtonTime.setEnabled(isEnabled);
        // Only the second row hides its time field when disabled. INVISIBLE keeps the field's
        // space, so the row does not shift.
        secondButtonTime.setVisibility(isEnabled ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * The timer follows the enabled row: the first time field before clocking in, the second after.
     */
    void refreshButtons() {
        // Exactly one row is enabled. Example: with clockedIn true, the first row is disabled and
        // shows the recorded date and time, while the second row is enabled and its time field
        // runs the clock.
        setFirstButtonsEnabled(!headless.session.currentUser.clockedIn);
        setSecondButtonsEnabled(headless.session.currentUser.clockedIn);
        attachTimer(headless.session.currentUser.clockedIn ? secondButtonTime : firstButtonTime);
    }

    private void attachTimer(TextView textView) {
        // A null field leaves the current timer running untouched.
        if(textView != null) {
            if(timer != null)
                timer.stop();

            timer = new ClockTextUpdater(textView, null);
            timer.start();
        }
    }

    public void bindHeader(View layoutView) {

        // In mode 0 the photo views are never bound, and photoIcon stays null.
        if(photoMode == 0) {
            layoutView.findViewById(ResourceIds.photoHeaderLayout).setVisibility(View.GONE);
            layoutView.findViewById(ResourceIds.textHeaderLayout).setVisibility(View.VISIBLE);
            primaryText = layoutView.findViewById(ResourceIds.textHeaderPrimary);
            secondaryText = layoutView.findViewById(ResourceIds.textHeaderSecondary);

        } else {
            layoutView.findViewById(ResourceIds.photoHeaderLayout).setVisibility(View.VISIBLE);
            layoutView.findViewById(ResourceIds.textHeaderLayout).setVisibility(View.GONE);
            primaryText = layoutView.findViewById(ResourceIds.photoHeaderPrimary);
            secondaryText = layoutView.findViewById(ResourceIds.photoHeaderSecondary);
            photoIcon = layoutView.findViewById(ResourceIds.photoIcon);
            photoPreviewIcon = layoutView.findViewById(ResourceIds.photoPreviewResId);

            // il pulsante foto è visibile solo in modalità 2 e se c'è almeno una fotocamera
            boolean showPhotoButton = false;
            if(photoMode == 2) {
                SharedPreferences preferences = MyApplication.getAppContext().getSharedPreferences("cameraPrefs", Context.MODE_PRIVATE);
                // -1 is the default when no camera id was saved, so the button appears if either
                // the front or the back id was stored.
                if(preferences.getInt("frontCameraId", -1) != -1 || preferences.getInt("backCameraId", -1) != -1)
                    showPhotoButton = true;
            }

            View photoButton = layoutView.findViewById(ResourceIds.photoButton);
            if(showPhotoButton) {
                photoButton.setVisibility(View.VISIBLE);
                // The fragment is the listener, and onClick tells the buttons apart by view id.
                photoButton.setOnClickListener(this);
            } else {
                photoButton.setVisibility(View.GONE);
            }
        }
    }

    public void bindButtons(View layoutView) {
        // Both row buttons share onClick. All eight views must exist in the layout, otherwise the
        // setOnClickListener calls and later uses fail with null.
        firstButton = layoutView.findViewById(ResourceIds.firstButton);
        firstButton.setOnClickListener(this);
        firstButtonIcon = layoutView.findViewById(ResourceIds.firstButtonIcon);
        firstButtonLabel = layoutView.findViewById(ResourceIds.firstButtonLabel);
        firstButtonTime = layoutView.findViewById(ResourceIds.firstButtonTime);
        secondButton = layoutView.findViewById(ResourceIds.secondButton);
        secondButton.setOnClickListener(this);
        secondButtonIcon = layoutView.findViewById(ResourceIds.secondButtonIcon);
        secondButtonLabel = layoutView.findViewById(ResourceIds.secondButtonLabel);
        secondButtonTime = layoutView.findViewById(ResourceIds.secondButtonTime);
    }

    void showPhoto(Bitmap photo, int photoStateId) {
        PinStatics.setPhotoImage(photoIcon, photoPreviewIcon, photo, photoStateId);
    }

    // == View Creation Chain ==

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The host activity must be a PinActivity.
        headless = ((PinActivity)getActivity()).pinHeadless;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read in onCreate, before onCreateView, so that bindHeader sees the value.
        photoMode = MyApplication.getAppContext().getSharedPreferences("settingPrefs", Context.MODE_PRIVATE).getInt("usersPhotoMode", 0);
        getActivity().setTitle(StringIds.pinScreenTitle);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Without a current user, neither the timeout nor the view refresh happens.
        if(headless.session.currentUser == null)
            return;

        // false is passed here, while the return from the camera below passes true.
        headless.scheduleTimeout(false);

        updateView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 10 is the request code used for the camera in onClick.
        if(requestCode == 10) {
            if(resultCode == Activity.RESULT_OK) {
                // data is read without a null check on RESULT_OK.
                byte[] thumbnailBytes = data.getByteArrayExtra("photoThumbnail");
                if(thumbnailBytes != null) {
                    Bitmap thumbnail = BitmapFactory.decodeByteArray(thumbnailBytes, 0, thumbnailBytes.length);
                    headless.session.currentUser.image = thumbnail;
                    // The same state id 5 is stored on the user and passed to showPhoto, so a
                    // later updateTexts shows the photo the same way.
                    headless.session.currentUser.photoStateId = 5;
                    showPhoto(thumbnail, 5);
                }
                headless.scheduleTimeout(true);

            } else {
                // A cancelled result carrying this action clears the user and skips rescheduling.
                // Any other cancellation reschedules the timeout.
                if(data != null && "it.mimedex.iriday.PinPromptFragment.action.TEMPO_SCADUTO".equals(data.getAction())) {
                    headless.clearUser();
                    return;
                }
                headless.scheduleTimeout(true);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        // Stopping here halts the clock while the fragment is paused. A new updater is attached
        // only when refreshButtons runs again.
        if(timer != null)
            timer.stop();
        super.onPause();
    }

    @Override
    public void onClick(final View buttonClicked) {

        // Clicks are ignored while authentication is running, so a second tap cannot start a
        // second run.
        if(headless.authRunning)
            return;

        // Any pending task and the timeout are cancelled before the click is handled, including
        // for the cancel button.
        headless.cancelTask();
        headless.cancelTimeout();
        int idPulsante = buttonClicked.getId();
        if(idPulsante == ResourceIds.firstButton || idPulsante == ResourceIds.secondButton) {

            // The buttons layout is shown right away. startAuth gets true for the first row and
            // false for the second.
            buttonsLayout.setVisibility(View.VISIBLE);
            headless.startAuth(idPulsante == ResourceIds.firstButton);

        } else if(idPulsante == ResourceIds.photoButton) {

            // From API 23 camera permission is granted at runtime. Here it is only checked, and
            // when it is missing the user sees a toast and the camera is not opened.
            if(Build.VERSION.SDK_INT >= 23 && androidx.core.content.ContextCompat.checkSelfPermission(MyApplication.getAppContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(getActivity(), StringIds.cameraPermissionMessage, Toast.LENGTH_LONG).show();
            } else {
                Intent intent = new Intent(getActivity(), CameraActivity.class);
                intent.putExtra("CAMERA_TYPE", CameraActivity.CameraOutputType.USER_PHOTO);
                intent.putExtra("USER_ID", headless.session.currentUser.itemId);

                intent.putExtra("resizedBitmapWidth", ExtraResourceIds.resizedWidth);
                intent.putExtra("resizedBitmapHeight", ExtraResourceIds.resizedHeight);
                // The result comes back to onActivityResult in this fragment with request code 10.
                startActivityForResult(intent, 10);
            }

        } else if(idPulsante == ResourceIds.cancelButton)
            ((PinActivity)getActivity()).cancelPin();
    }
}
