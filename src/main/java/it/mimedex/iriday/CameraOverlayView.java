/*
 * Paints two bands over a camera preview so that only a centred area of a chosen aspect ratio is
 * left clear. Every output type maps to 1:1, so the clear area is the largest centred square. The
 * bands use the overlayColor resource and are recomputed from the view's size on each draw.
 */
package it.mimedex.iriday;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import androidx.core.content.ContextCompat;

public class CameraOverlayView extends View {

    private static final String TAG = DebugUtils.makeLogTag("CameraOverlay");

    private Paint maskPaint;
    private int ratioWidth, ratioHeight, previewWidth, previewHeight;
    private int rotation;

    public CameraOverlayView(Context context, CameraActivity.CameraOutputType outputType, int previewWidth, int previewHeight, int rotation) {
        super(context);

        this.previewWidth = previewWidth;
        this.previewHeight = previewHeight;
        this.rotation = rotation;

        switch(outputType) {
            case USER_PHOTO:
                ratioWidth = 1;
                ratioHeight = 1;
                break;
            case ARTICLE_IMAGE:
                ratioWidth = 1;
                ratioHeight = 1;
                break;
            default:
                ratioWidth = 1;
                ratioHeight = 1;
                break;
        }

        maskPaint = new Paint();
        maskPaint.setStyle(Paint.Style.FILL);
        maskPaint.setColor(ContextCompat.getColor(getContext(), ResourceIds.overlayColor));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The view's width-to-height ratio is compared with the target ratio to decide whether the
        // sides or the top and bottom are masked.
        float cameraProportion = (float)ratioWidth / ratioHeight;
        float controlWidth = getWidth();
        float controlHeight = getHeight();
        float canvasProportion = controlWidth/controlHeight;

        // swap the preview dimensions when the image is rotated by 90 or 270 degrees
        if (rotation % 180 != 0) {
            int swap = previewWidth;
            previewWidth = previewHeight;
            previewHeight = swap;
        }

        // Each side band is (width - height × ratio) / 2 wide; e.g. a 1920x1080 view at 1:1 keeps
        // a 1080-wide square clear, with bands from 0 to 420 and from 1500 to 1920.
        if (canvasProportion > cameraProportion) { // control is wider than image: mask left and right
            float elementWidth = controlHeight * ((float)ratioWidth / ratioHeight);
            float elementRight = ((controlWidth - elementWidth) / 2);
            canvas.drawRect(0, 0, elementRight, controlHeight, maskPaint); // left
            canvas.drawRect(controlWidth-elementRight, 0, controlWidth, controlHeight, maskPaint); // right
        }
        else {
            // E.g. a 1080x1920 view gives bands from 0 to 420 and from 1500 to 1920 around a
            // 1080-high square. Equal ratios also take this branch and draw zero-height bands.
            float elementheight = controlWidth * ((float)ratioHeight / ratioWidth);
            float elementBottom = ((controlHeight - elementheight) / 2);
            canvas.drawRect(0, 0, controlWidth, elementBottom, maskPaint); // top
            canvas.drawRect(0, controlHeight-elementBottom, controlWidth, controlHeight, maskPaint); // bottom
        }
    }
}
