// Stand-in for the RTMP push library's preview view, which no registry here serves: a plain
// SurfaceView that draws no camera frames.
package com.pedro.rtplibrary.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class OpenGlView extends SurfaceView {

    public OpenGlView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Nothing to do: no frames are drawn, so there is no picture to keep the aspect of. */
    public void setKeepAspectRatio(boolean keepAspectRatio) {
    }
}
