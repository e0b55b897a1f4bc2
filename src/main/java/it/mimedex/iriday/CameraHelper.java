/*
 * Static camera helpers that read the application context from MyApplication. One turns a camera's
 * mounting orientation and the current screen rotation into the rotation a preview display needs.
 * The other scans the cameras and saves the first front-facing and first back-facing ids under
 * "cameraPrefs", where -1 means none was found.
 */
package it.mimedex.iriday;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.Surface;
import android.view.WindowManager;

public abstract class CameraHelper {
    private static final String LOG_TAG = DebugUtils.makeLogTag("CameraStatics");

    /**
     * Example for a back camera mounted at 90 with the screen at ROTATION_90: (90 - 90 + 360) %
     * 360 = 0. For a front camera at 270 with the screen at ROTATION_0: 270, then (360 - 270) %
     * 360 = 90.
     */
    public static int getCameraDisplayOrientation(int cameraId) throws CameraOpenException {
        int result;
        Camera.CameraInfo info = new Camera.CameraInfo();
        try {
            Camera.getCameraInfo(cameraId, info);
        } catch (Exception e) {
            // An invalid id or a failed lookup is reported as CameraOpenException, without the
            // original cause.
            throw new CameraOpenException();
        }
        Context context = MyApplication.getAppContext();
        int rotation = ((WindowManager) (context.getSystemService(Context.WINDOW_SERVICE))).getDefaultDisplay().getRotation();
        // A rotation matching no case leaves degrees at 0.
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360;  // compensate the mirror
        } else {  // back-facing
            // Adding 360 keeps the result non-negative, because Java's % keeps the sign of the
            // dividend.
            result = (info.orientation - degrees + 360) % 360;
        }
        return result;
    }

    /**
     * Both ids stay -1 when the device lacks the camera feature, when the camera count cannot be
     * read, or when no camera faces that way. The ids are written in every case.
     */
    public static void storeCameraIds() {
        Context context = MyApplication.getAppContext();
        int frontCameraId = -1;
        int backCameraId = -1;
        boolean frontSet = false;
        boolean backSet = false;
        int numCameras = 0;
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            // Nessuna fotocamera disponibile
        } else {
            try {
                numCameras = Camera.getNumberOfCameras();
            } catch (Exception ignored) {
            }
            // Stops as soon as both facings are found. A camera whose info lookup throws is
            // skipped.
            for (int camId = 0; (!frontSet || !backSet) && camId < numCameras; ++camId) {
                try {
                    Camera.CameraInfo info = new Camera.CameraInfo();
                    Camera.getCameraInfo(camId, info);
                    boolean isFront = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
                    if (!frontSet && isFront) {
                        frontCameraId = camId;
                        frontSet = true;
                    }
                    if (!backSet && !isFront) {
                        backCameraId = camId;
                        backSet = true;
                    }
                } catch (Exception ignored) {
                }
            }
        }
        SharedPreferences cameraPrefs = context.getSharedPreferences("cameraPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = cameraPrefs.edit();
        editor.putInt("frontCameraId", frontCameraId);
        editor.putInt("backCameraId", backCameraId);
        // commit() writes synchronously, so the ids are stored when this method returns.
        editor.commit();
    }

    public static class CameraOpenException extends Exception {
    }
}
