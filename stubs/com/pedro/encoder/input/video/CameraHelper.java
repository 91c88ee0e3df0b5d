// Stand-in for the RTMP push library's class of that name, which no registry here serves.
package com.pedro.encoder.input.video;

import android.content.Context;
import android.content.res.Configuration;
import android.view.WindowManager;

/** Camera facing, and the orientation the stream takes from the context. */
public class CameraHelper {

    public enum Facing {
        FRONT, BACK
    }

    /** Degrees the camera picture is turned for the display's rotation: 90 when not rotated. */
    public static int getCameraOrientation(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int degrees = wm.getDefaultDisplay().getRotation() * 90;
        return (450 - degrees) % 360;
    }

    public static boolean isPortrait(Context context) {
        return context.getResources().getConfiguration().orientation
            == Configuration.ORIENTATION_PORTRAIT;
    }
}
