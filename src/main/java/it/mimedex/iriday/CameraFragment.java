/*
 * Runs the camera screen: it opens a camera off the main thread, shows its live preview and takes
 * a JPEG picture that is handed to the activity's headless object. onResume starts a
 * CameraOpenTask. When the task finishes, the fragment takes the camera, records the slot's flash
 * modes, applies the flash mode and builds the preview, or shows the error dialog when no camera
 * opened. The capture button hides the controls and either runs a short countdown or goes straight
 * to autofocus and capture. onPause, onDestroy and the back button all call cleanup, which stops
 * the countdown and releases the camera, so each resume opens it anew.
 */
package it.mimedex.iriday;

import android.app.Fragment;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class CameraFragment extends Fragment implements View.OnClickListener, CameraPreview.PreviewReadyListener {

    private final static String TAG = DebugUtils.makeLogTag("CameraFragment");

    private View captureArea;
    private TextView countdownText;
    private ImageView captureButton;
    private ImageView cameraSwitchButton;
    private ImageView flashButton;
    private FrameLayout previewContainer;
    private FrameLayout overlayContainer;

    private CameraOpenTask openCameraTask;
    private Camera camera;
    private CameraPreview cameraPreview;

    /**
     * Taken from CameraActivity in onActivityCreated; it supplies the camera slots, rotation,
     * output type and photoPending flag that this fragment reads, and receives the captured bytes.
     */
    private CameraActivity.CameraHeadless headless;

    private int countdownSeconds;
    private Handler handler;
    private Runnable countdownRunnable;

    /**
     * Passed to CameraPreview and checked in createPreview, where false keeps the controls hidden
     * after the preview is built; switching camera resets it to true. It is separate from the
     * per-slot timerEnabled that decides whether a countdown runs.
     */
    private boolean timerEnabled = true;


    /**
     * Only the JPEG callback is passed to takePicture, so data holds the encoded picture bytes.
     */
    Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            headless.processImage(data);
        }
    };

    private void takePicture() {
        // The capture waits for the autofocus callback but ignores its success flag, so a picture
        // is taken even when focusing fails.
        camera.autoFocus(new Camera.AutoFocusCallback() {
            @Override
            public void onAutoFocus(boolean success, Camera camera) {
                // The preview is swapped for the capture area before takePicture, so the capture
                // area stays on screen while the picture is taken and processed.
                previewContainer.setVisibility(View.INVISIBLE);
                captureArea.setVisibility(View.VISIBLE);
                try {
                    camera.takePicture(null, null, pictureCallback);
                }
                catch (Exception e) {
                    // If takePicture throws, the countdown text is cleared and the controls come
                    // back so the user can try again.
                    ErrorsStatics.logCaughtException(e);
                    countdownText.setText("");
                    updateControls(true);
                }
            }
        });
    }

    private void startCountdown() {
        // With 3 and a 600 ms step the runnable shows 3 at once, then 2, 1 and 0 at about 600,
        // 1200 and 1800 ms. At 0 it clears the text and captures in the same run, so the picture
        // starts about 1.8 s after the click.
        countdownSeconds = 3;

        // A new Handler on the calling thread; cleanup removes all callbacks pending on it, which
        // stops a countdown in progress.
        handler = new Handler();
        countdownRunnable = new Runnable() { // kept in a field so that it can repost itself
            @Override
            public void run() {
                countdownText.setText(Integer.toString(countdownSeconds));
                countdownText.invalidate();

                if (countdownSeconds == 0) {
                    countdownText.setText("");
                    countdownText.invalidate();
                    takePicture();
                }
                else {
                    countdownSeconds--;
                    // The 600 ms step is measured on the uptime clock that Handler schedules by,
                    // which does not advance while the device is in deep sleep.
                    handler.postAtTime(countdownRunnable, SystemClock.uptimeMillis() + 600);
                }
            }
        };
        countdownRunnable.run();
    }

    /**
     * Hides or shows the camera-switch, flash and capture buttons together; with true, the switch
     * and flash buttons can still stay hidden, as their own methods decide.
     */
    private void updateControls(boolean enabled) {
        updateSwitchButton(enabled);
        updateFlashButton(enabled);
        setCaptureButtonVisible(enabled);
    }

    private void setCaptureButtonVisible(boolean visible) {
        captureButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * A failed preview is handled only while attached and with no photo pending. The capture
     * button is hidden and the camera is released before the activity shows its error dialog.
     */
    @Override
    public void onPreviewReady(boolean success) {
        if (!success) {
            if (getActivity() != null && !headless.photoPending) {
                setCaptureButtonVisible(false);
                releaseCamera();
                ((CameraActivity) getActivity()).showCameraErrorDialog();
            }
        }
    }


    void hideSystemUi() {
        // Lays content out behind the system bars and hides them in sticky immersive mode, where a
        // swipe shows the bars only briefly; it is applied again on each resume and each preview
        // restart.
        final int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        View decorView = getActivity().getWindow().getDecorView();
        decorView.setSystemUiVisibility(uiOptions);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The activity must have created headless by now; later methods dereference this field
        // without a null check.
        headless = ((CameraActivity)getActivity()).headless;

        try {
            // The display rotation for the current slot's camera is stored on headless for
            // createPreview to pass on; if the camera cannot be queried, the activity is closed.
            headless.rotation = CameraHelper.getCameraDisplayOrientation(headless.currentCameraSlot().cameraId);
        }
        catch (CameraHelper.CameraOpenException e) {
            ErrorsStatics.logCaughtException(e);
            getActivity().finish();
        }

        // For attachment output types the overlay container is dropped, so createPreview passes
        // null to CameraPreview.
        if (headless.cameraType.isAttachment)
            overlayContainer = null;
    }

    @Override
    public void onClick(View view) {
        final int id = view.getId();

        if (id == ViewIds.captureButton) { // capture button
            updateControls(false);
            headless.cancelTimeout();

            // The per-slot flag, not the fragment's timerEnabled field, decides between the
            // countdown and an immediate capture.
            if (headless.currentCameraSlot().timerEnabled)
                startCountdown();
            else
                takePicture();
        }
        else if (id == ViewIds.backButton) { // back button
            // A later cleanup from onPause and onDestroy finds camera null and releases nothing a
            // second time.
            cleanup();
            getActivity().finish();
        }
        else if (id == ViewIds.cameraSwitchButton) { // switch camera button
            // The open camera is released before headless.switchCamera is given this fragment.
            releaseCamera();
            timerEnabled = true; // switch camera resets the timer
            headless.switchCamera(this);
        }
        else if (id == ViewIds.flashButton) { // flash button
            // Advances the slot to its next flash mode, then redraws the icon and pushes the mode
            // to the open camera.
            headless.currentCameraSlot().nextFlashMode();
            updateFlashButton(true);
            applyFlashMode();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(LayoutIds.fragmentCamera, container, false);

        previewContainer = rootView.findViewById(ViewIds.previewContainer);
        overlayContainer = rootView.findViewById(ViewIds.overlayContainer);
        captureArea = rootView.findViewById(ViewIds.captureArea);
        countdownText = rootView.findViewById(ViewIds.countdownText);

        captureButton = rootView.findViewById(ViewIds.captureButton);
        captureButton.setOnClickListener(this);
        cameraSwitchButton = rootView.findViewById(ViewIds.cameraSwitchButton);
        cameraSwitchButton.setOnClickListener(this);
        flashButton = rootView.findViewById(ViewIds.flashButton);
        flashButton.setOnClickListener(this);

        rootView.findViewById(ViewIds.backButton).setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onDestroy() {
        cleanup();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        cleanup();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        hideSystemUi();

        // A new task is built on each resume because an AsyncTask instance can run only once; the
        // explicit Void array matches the cast in doInBackground.
        openCameraTask = new CameraOpenTask(headless.currentCameraSlot().cameraId);
        openCameraTask.execute(new Void[0]);
    }

    public void cleanup() {
        // handler stays null until the first countdown starts.
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
        countdownText.setText("");

        // The controls stay hidden until createPreview or restartPreview shows them again.
        updateControls(false);
        releaseCamera();
    }

    /**
     * cancel(false) does not interrupt Camera.open. If the open completes anyway, onCancelled
     * releases the camera that task opened. The field is nulled so later calls do nothing.
     */
    private void releaseCamera() {
        if (openCameraTask != null) {
            openCameraTask.cancel(false);
        }
        if (camera != null) {
            camera.stopPreview();
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
    }

    void restartPreview() {
        // Returns from the capture area to the live preview with the controls shown; camera is
        // dereferenced directly, so it must be open.
        hideSystemUi();
        camera.startPreview();
        // Clears the focus state left by the autofocus run that preceded the last capture.
        camera.cancelAutoFocus();
        previewContainer.setVisibility(View.VISIBLE);
        captureArea.setVisibility(View.GONE);
        this.updateControls(true);
    }

    public void setTimerEnabled(boolean enabled) {
        timerEnabled = enabled;
    }

    void updateFlashButton(boolean visible) {
        // -1 stands for no icon. It stays so for a null mode or for any mode other than auto, on
        // and off, such as torch, and the button is then hidden.
        int resId = -1;

        if (!visible) {
            flashButton.setVisibility(View.GONE);
            return;
        }

        String flashMode = headless.currentCameraSlot().getFlashMode();

        if (flashMode != null) {
            switch (flashMode) {
                case Camera.Parameters.FLASH_MODE_AUTO:
                    resId = DrawableIds.flashAutoIcon;
                    break;
                case Camera.Parameters.FLASH_MODE_ON:
                    resId = DrawableIds.flashOnIcon;
                    break;
                case Camera.Parameters.FLASH_MODE_OFF:
                    resId = DrawableIds.flashOffIcon;
                    break;
            }
        }
        if (resId == -1) {
            flashButton.setVisibility(View.GONE);
        }
        else {
            flashButton.setImageResource(resId);
            flashButton.setVisibility(View.VISIBLE);
        }
    }

    void applyFlashMode() {
        // Does nothing without an open camera or a slot flash mode; otherwise it reads the
        // camera's Parameters, sets the mode and writes them back.
        String flashMode = headless.currentCameraSlot().getFlashMode();

        if (camera != null && flashMode != null) {
            Camera.Parameters params = camera.getParameters();
            params.setFlashMode(flashMode);
            camera.setParameters(params);
        }
    }

    /**
     * Without an open camera the open failed, and the camera error is shown as for a failed
     * preview. The controls are re-enabled here only when timerEnabled is true; otherwise they stay
     * as cleanup left them.
     */
    void createPreview() {
        if (camera != null) {
            // The preview receives the camera, output type, rotation and overlay container (null
            // for attachments), with this fragment as its ready listener, which later gets
            // onPreviewReady.
            cameraPreview = new CameraPreview(getActivity(), camera, headless.cameraType, headless.rotation, overlayContainer, timerEnabled, this);

            // Any earlier preview view is removed so the container holds only the new one.
            previewContainer.removeAllViews();
            previewContainer.addView(cameraPreview);
            previewContainer.setVisibility(View.VISIBLE);
            if (timerEnabled) {
                previewContainer.setVisibility(View.VISIBLE);
                updateControls(true);
            }
            captureArea.setVisibility(View.GONE);
        }
        else
            onPreviewReady(false);
    }

    void updateSwitchButton(boolean enabled) {
        // The switch button appears only with more than one camera slot; its icon shows whether
        // the current slot uses the countdown.
        if (enabled && headless.cameraSlots.size() > 1) {
            int resId = (headless.currentCameraSlot().timerEnabled ? DrawableIds.cameraSwitchTimerIcon : DrawableIds.cameraSwitchIcon);
            cameraSwitchButton.setImageResource(resId);
            cameraSwitchButton.setVisibility(View.VISIBLE);
        }
        else {
            cameraSwitchButton.setVisibility(View.GONE);
        }
    }

    /**
     * Raw AsyncTask whose typed work sits in openCamera, releaseOpenedCamera and onCameraOpened;
     * the overrides below only cast. The result is the list of supported flash modes, null when
     * the camera did not open.
     */
    private class CameraOpenTask extends AsyncTask {

        int cameraId;
        Camera openedCamera;

        public CameraOpenTask(int cameraId) {
            super();
            this.cameraId = cameraId;
        }

        protected List openCamera(Void... args) {
            List<String> supportedFlashModes = null;

            try {
                // If open throws, openedCamera stays null and the result is null, so
                // onCameraOpened passes a null camera to createPreview, which shows the error
                // dialog.
                openedCamera = Camera.open(cameraId);
                if (openedCamera != null) {
                    Camera.Parameters params = openedCamera.getParameters();

                    params.setJpegQuality(80);

                    List<String> supportedFocusModes = params.getSupportedFocusModes();
                    supportedFlashModes = params.getSupportedFlashModes();

                    // Continuous picture focus is set only when the camera lists it.
                    if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                        params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                    }
                    int maxWidth = 0, maxHeight = 0;
                    // Picks the largest picture size by area, and the strict test keeps the first
                    // of equal areas; e.g. 4000x3000 (12,000,000) beats 3840x2160 (8,294,400).
                    for (Camera.Size pictureSize : params.getSupportedPictureSizes()) {
                        if (pictureSize.width * pictureSize.height > maxWidth * maxHeight) {
                            maxWidth = pictureSize.width;
                            maxHeight = pictureSize.height;
                        }
                    }
                    // With no sizes listed the maxima stay 0 and the camera keeps its own picture
                    // size.
                    if (maxWidth > 0 && maxHeight > 0)
                        params.setPictureSize(maxWidth, maxHeight);

                    openedCamera.setParameters(params);
                }
            }
            catch (Exception e) {
                // An exception after the camera opened, e.g. from setParameters, is only logged;
                // the camera stays open and is still handed over, with its parameters unchanged
                // and with any flash modes already read.
                ErrorsStatics.logCaughtException(e);
            }
            return supportedFlashModes;
        }

        protected void releaseOpenedCamera(List supportedFlashModes) {
            // Runs on cancellation, so a camera that opened after releaseCamera cancelled the task
            // is released rather than left open.
            if (openedCamera != null)
                openedCamera.release();
        }

        protected void onCameraOpened(List supportedFlashModes) {
            // A cancelled task hands nothing over, leaving camera as releaseCamera set it.
            if (isCancelled())
                return;

            camera = openedCamera;
            headless.currentCameraSlot().setSupportedFlashModes(supportedFlashModes);
            applyFlashMode();
            createPreview();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The cast holds because onResume passes an explicit Void array; a call to execute
            // with no arguments would pass an Object array and fail here.
            return openCamera((Void[]) params);
        }

        @Override
        protected void onCancelled(Object result) {
            releaseOpenedCamera((List) result);
        }

        @Override
        protected void onPostExecute(Object result) {
            onCameraOpened((List) result);
        }
    }
}
