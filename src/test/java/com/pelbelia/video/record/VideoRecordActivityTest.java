/*
 * Runs VideoRecordActivity against FakeCameras with permissions granted, and in setup waits for
 * the first status text. The screen's YbSimpleVideoRecorder, its camera executor and its
 * VideoCapture are read by reflection. Segments finalize with an error and joins fail here, so the
 * tests check control flow: which lens is bound, refusals reported through the callback, the
 * button text when finalize events arrive late, and joins after done.
 */
package com.pelbelia.video.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.widget.TextView;

import androidx.camera.core.CameraSelector;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.video.Recorder;
import androidx.camera.video.VideoCapture;

import com.pelbelia.live.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.concurrent.Executor;
import java.util.concurrent.locks.LockSupport;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class VideoRecordActivityTest {

    private ActivityController<VideoRecordActivity> mController;
    private VideoRecordActivity mActivity;
    private YbSimpleVideoRecorder mRecorder;
    /**
     * A one-slot array lets lambdas store what a callback reported; each test reads slot 0.
     */
    private final String[] mHeard = new String[1];

    @Before
    public void openScreen() throws Exception {
        // Permissions are granted before the activity is built, so onCreate starts the preview
        // directly instead of requesting them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        FakeCameras.add(RuntimeEnvironment.getApplication());
        mController = Robolectric.buildActivity(VideoRecordActivity.class).setup();
        mActivity = mController.get();
        mRecorder = ReflectionHelpers.getField(mActivity, "mRecorder");
        // The first non-empty status comes from the ready or error callback of startPreview.
        FakeCameras.idleUntil(() -> status().length() > 0);
    }

    @After
    public void shutDownCameraX() throws Exception {
        // CameraX is one per process: shut it down so that the next test starts it anew
        ProcessCameraProvider.shutdown().get();
    }

    private String status() {
        return ((TextView) mActivity.findViewById(R.id.status)).getText().toString();
    }

    private int boundLensFacing() {
        VideoCapture<Recorder> capture = ReflectionHelpers.getField(mRecorder, "mVideoCapture");
        // Returns the lens of the camera the VideoCapture is bound to; the switch click changes it
        // without any idling.
        return capture.getCamera().getCameraInfo().getLensFacing();
    }

    /** Asks the recorder itself for a segment, past the screen's own check of isRecording. */
    private void startSegmentDirectly() {
        // Used only where the recorder must refuse, so the callback reads the message of the error
        // it receives.
        mRecorder.startSegment(new File(mActivity.getFilesDir(), "b.mp4"), (success, error) -> mHeard[0] = error.getMessage());
    }

    @Test
    public void previewIsReadyAndSwitchesCamera() {
        assertEquals("Camera ready", status());
        assertEquals(CameraSelector.LENS_FACING_FRONT, boundLensFacing());
        mActivity.findViewById(R.id.btn_switch).performClick();
        assertEquals(CameraSelector.LENS_FACING_BACK, boundLensFacing());
    }

    @Test
    public void previewWithoutBindIsAnError() {
        // A recorder that was never bound calls the error runnable before startPreview returns,
        // since nothing is idled here.
        new YbSimpleVideoRecorder(mActivity).startPreview(() -> mHeard[0] = "ready", () -> mHeard[0] = "error");
        assertEquals("error", mHeard[0]);
    }

    @Test
    public void recordStopDoneAndLeave() throws Exception {
        TextView record = mActivity.findViewById(R.id.btn_record);
        // Recording starts synchronously: the status and the button both change before any idling.
        record.performClick();
        assertEquals("Recording Stop", status() + " " + record.getText());
        // The recorder refuses a second concurrent segment through the callback before
        // startSegment returns.
        startSegmentDirectly();
        assertEquals("stop current segment first", mHeard[0]);
        // stop and record again at once; the first segment's Finalize comes late
        ReflectionHelpers.<Executor>getField(mRecorder, "mCameraExecutor").execute(() -> LockSupport.parkNanos(500_000_000));
        record.performClick();
        record.performClick();
        FakeCameras.idleUntil(() -> status().startsWith("Segment"));
        // Robolectric's encoder gives no data, so the segment finalizes with an error
        assertTrue(status(), status().startsWith("Segment failed: "));
        // The late failure callback recomputes the button from isRecording, so it stays Stop while
        // the second segment runs.
        assertEquals("Stop", record.getText().toString());
        // done stops the second segment and joins once it has finalized
        View done = mActivity.findViewById(R.id.btn_done);
        done.performClick();
        FakeCameras.idleUntil(() -> status().startsWith("Join"));
        // Done waited for the second segment to finalize before joining; the join fails, and that
        // segment's callback has set the button back to Record.
        assertEquals("Join failed Record", status() + " " + record.getText());
        // with nothing recording, done still joins, later on the main thread
        ((TextView) mActivity.findViewById(R.id.status)).setText("");
        done.performClick();
        assertEquals("", status());
        FakeCameras.idleUntil(() -> status().startsWith("Join"));
        // mSegments is still empty because no segment succeeded, and merging an empty list fails.
        assertEquals("Join failed", status());
        mController.pause().stop().destroy();
        // After destroy the recorder has been released and refuses a new segment with camera not
        // ready, before the call returns.
        startSegmentDirectly();
        assertEquals("camera not ready", mHeard[0]);
    }
}
