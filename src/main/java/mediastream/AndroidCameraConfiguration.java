package mediastream;

import android.hardware.Camera;

/**
 * Lists the device's cameras for the icam library.
 */
@SuppressWarnings("deprecation")
public class AndroidCameraConfiguration {

    private AndroidCameraConfiguration() {
    }

    /**
     * Fills, for each camera up to the arrays' length, its id, 1 when it faces the front (else 0)
     * and its orientation. Returns the number of cameras filled in.
     */
    public static int detectCameras(int[] indexes, int[] frontFacing, int[] orientation) {
        int count = Math.min(Camera.getNumberOfCameras(), indexes.length);
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < count; i++) {
            Camera.getCameraInfo(i, info);
            indexes[i] = i;
            frontFacing[i] = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? 1 : 0;
            orientation[i] = info.orientation;
        }
        return count;
    }
}
