package it.mimedex.iriday;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.util.List;

/**
 * Surface for the camera preview. On each surface change it picks a preview size, adds the overlay
 * and reports the result to a listener.
 */
@SuppressWarnings("deprecation")
public class CameraPreview extends SurfaceView implements
    SurfaceHolder.Callback {
    /** 
     * Il tag utilizzato per la classe nei messaggi di log.
     */
    private static final String TAG = DebugUtils.makeLogTag("CameraPreview");
    /**
     * La fotocamera di cui mostrare l'anteprima.
     */
    private Camera camera;
    /**
     * A cosa servirà il risultato della presa fotografica.
     */
    private CameraActivity.CameraOutputType outputType;
    /**
     * L'orientamento di visualizzazione dell'anteprima, in gradi.
     */
    private int orientation;
    /** Il riferimento al relativo FrameLayout. Serve per aggiungere la vista
     * {@link CameraOverlayView}.
     */
    private FrameLayout container;
    /** Il listener del chiamante, a cui viene comunicato l'esito dell'avvio dell'anteprima.
     */
    private PreviewReadyListener listener;
    /**
     * Se {@code true}, l'anteprima viene (ri)avviata.
     */
    private boolean shouldStartPreview;
    /**
     * Il supporto della superficie di questa vista.
     */
    private SurfaceHolder holder;
    public CameraPreview(Context context, Camera camera, CameraActivity.CameraOutputType outputType,
                         int orientation, FrameLayout container, boolean shouldStartPreview, PreviewReadyListener listener) {
        super(context);

        this.camera = camera;
        this.outputType = outputType;
        this.orientation = orientation;
        this.container = container;
        this.listener = listener;
        this.shouldStartPreview = shouldStartPreview;
        holder = getHolder();
        holder.addCallback(this);
    }

    private void addOverlay(int width, int height){
        FrameLayout.LayoutParams lpOverly = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);

        CameraOverlayView overlay = new CameraOverlayView(getContext(), outputType,
                width, height, orientation);
        container.removeAllViews();
        container.addView(overlay, lpOverly);
    }
    /** Sceglie la dimensione di anteprima col rapporto più vicino a quello della superficie, aggiunge
     * l'overlay, configura la fotocamera ed avvia l'anteprima; comunica l'esito al listener.
     *
     * @param holder
     * @param format
     * @param w
     * @param h
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        boolean isPreviewShown = false;
        try {
            // do nothing if preview surface doesn't exist
            if (this.holder.getSurface() == null) {
                return;
            }
            // stop preview before making changes
            if (shouldStartPreview)
                try {
                    camera.stopPreview();
                }catch(Exception ignore){
                }
            Camera.Parameters parameters;
            Camera.Size previewSize = null;
            // At 90° or 270° the surface sides are swapped to compare with the camera's landscape
            // sizes. For example, 1080×1920 at 90° gives 1920/1080 ≈ 1.78, which 1280×720 matches
            // exactly.
            double surfaceRatio = ((orientation % 180) == 0) ?
                    (double) w / (double) h : (double) h / (double) w;
            double sizeRatio;
            List<Camera.Size> camSizes = camera
                    .getParameters().getSupportedPreviewSizes();
            double ratioDiff, bestRatioDiff = Double.MAX_VALUE;
            for (int i = 0; i < camSizes.size(); i++) {
                sizeRatio = (double) camSizes.get(i).width
                        / (double) camSizes.get(i).height;
                ratioDiff = Math.abs(sizeRatio - surfaceRatio);
                // The comparison is strict, so among equally close ratios the first size in the
                // list wins.
                if (ratioDiff < bestRatioDiff) {
                    previewSize = camSizes.get(i);
                    bestRatioDiff = ratioDiff;
                }
            }
            // previewSize stays null only if no size gave a finite difference. With an empty list,
            // get(0) throws, and the exception is caught below.
            if (previewSize == null) {
                previewSize = camSizes.get(0);
            }

            if(container != null){
                // The overlay is sized to the chosen preview size, not to the surface.
                addOverlay(previewSize.width, previewSize.height);
            }
            parameters = camera.getParameters();
            // set preview size and make any resize, rotate or
            // reformatting changes here
            parameters.setPreviewSize(previewSize.width,
                    previewSize.height);

            camera.setParameters(parameters);
            camera.setDisplayOrientation(orientation);
            camera.setPreviewDisplay(this.holder);
            // start preview with new settings
            if (shouldStartPreview){
                camera.startPreview();
                // Reported as shown only if startPreview returned normally. Any exception above
                // leaves it false.
                isPreviewShown = true;
            }
        } catch (Exception e) {
            ErrorsStatics.logCaughtException(e);
        }
        // Called once per surface change, including after caught failures.
        listener.onPreviewReady(isPreviewShown);
    }
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The Surface has been created, now tell the camera where to draw
        // the preview.
        try {
            camera.setPreviewDisplay(holder);
            if (shouldStartPreview)
                camera.startPreview();
        } catch (Exception e) {
            ErrorsStatics.logCaughtException(e);
            // After a failure here, surfaceChanged no longer tries to stop or start the preview.
            shouldStartPreview = false;
        }
    }
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Drops the callback and the references to container and listener, so they cannot be used
        // after destruction.
        this.holder.removeCallback(this);
        container = null; listener = null;
    }
    /**
     * Riceve l'esito dell'avvio dell'anteprima.
     */
    public interface PreviewReadyListener{
        void onPreviewReady(boolean isPreviewShown);
    }
}
