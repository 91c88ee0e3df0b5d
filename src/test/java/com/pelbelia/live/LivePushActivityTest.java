/*
 * Drives LivePushActivity under Robolectric and reads the RtmpCamera2 held by its
 * LivePushSrsViewHolder through reflection. Before each test the screen is created, started,
 * resumed and made visible, then given 500 ms of looper time. Pushes go to a ServerSocket on a
 * free local port, so a test can stage an accepted connection or a refused one without a real
 * server. Status strings are compared with the English texts the screen shows.
 */
package com.pelbelia.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pedro.rtmp.utils.ConnectCheckerRtmp;
import com.pedro.rtplibrary.rtmp.RtmpCamera2;
import com.pelbelia.live.bean.LiveConfigBean;
import com.pelbelia.live.views.LivePushSrsViewHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LivePushActivityTest {

    private ActivityController<LivePushActivity> mController;
    private LivePushActivity mActivity;

    @Before
    public void openScreen() {
        create();
        mController.start().resume().visible();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private void create() {
        // This only creates the activity, so a test can call it again to get a screen that has not
        // yet been started or resumed.
        mController = Robolectric.buildActivity(LivePushActivity.class).create();
        mActivity = mController.get();
    }

    private RtmpCamera2 camera() {
        // Reads the holder's private mRtmpCamera, which is null until the holder creates the
        // camera; the push test checks that it is null before start.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(mActivity, "mLivePushViewHolder"), "mRtmpCamera");
    }

    private void click(int id) {
        mActivity.findViewById(id).performClick();
    }

    private void push(int port) {
        ((EditText) mActivity.findViewById(R.id.push_url)).setText("rtmp://127.0.0.1:" + port + "/live/test");
        click(R.id.btn_push);
    }

    private String status() {
        return ((TextView) mActivity.findViewById(R.id.status)).getText().toString();
    }

    /** Idles the main looper until the status is no longer the given one, or 5 s. */
    private String statusAfter(String before) throws InterruptedException {
        // Sleeping gives background work time to finish, and idle runs whatever that work posted
        // to the main looper; if the loop times out, the unchanged status is returned and the
        // caller's assertion shows it.
        for (int i = 0; i < 250 && status().equals(before); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return status();
    }

    /**
     * Builds a second holder with the given config in the same container and returns its camera,
     * leaving the activity's own holder alone; gop stays at 0.
     */
    private RtmpCamera2 openedWith(int resolution, int fps, int kb, int max, int min) {
        LiveConfigBean bean = new LiveConfigBean();
        bean.setTargetResolution(resolution);
        bean.setTargetFps(fps);
        bean.setVideoKBitrate(kb);
        bean.setVideoKBitrateMax(max);
        bean.setVideoKBitrateMin(min);
        LivePushSrsViewHolder holder = new LivePushSrsViewHolder(mActivity, mActivity.findViewById(R.id.container), bean);
        holder.addToParent();
        shadowOf(Looper.getMainLooper()).idle();
        return ReflectionHelpers.getField(holder, "mRtmpCamera");
    }

    private static String prepared(RtmpCamera2 camera) {
        // The bitrate is divided by 1024 to compare it with the config's kb values, so 1228800
        // reads as 1200.
        return camera.getStreamWidth() + "x" + camera.getStreamHeight() + " " + camera.getFps() + "fps " + camera.getBitrate() / 1024 + "kb";
    }

    @Test
    public void openingStartsThePreviewOnTheFrontCameraWithTheDefaultConfig() {
        assertEquals("Preview started", status());
        assertTrue(camera().isOnPreview() && camera().isFrontCamera());
        // LiveConfig's resolution level 1 appears here as 960x540.
        assertEquals("960x540 20fps 1200kb", prepared(camera()));
    }

    @Test
    public void encoderSettingsFollowTheConfig() {
        // portrait swaps the pair; fps is clamped to 10..30; no bitrate gives 1200
        assertEquals("640x360 30fps 1200kb", prepared(openedWith(0, 60, 0, 0, 0)));
        // the max is applied before the min, so the min wins
        assertEquals("1920x1080 10fps 1200kb", prepared(openedWith(3, 0, 1500, 1000, 1200)));
        // From this point the qualifiers are landscape and the pair is not swapped; level 7 is
        // outside 0..3, and the expected 540x960 shows it falling back to the 540 level.
        RuntimeEnvironment.setQualifiers("+land");
        assertEquals("540x960 20fps 1200kb", prepared(openedWith(7, 20, 1200, 0, 0)));
    }

    @Test
    public void pushCountsDownStartsOnceTheCameraExistsAndIsHeardOncePerPush() throws Exception {
        // Replaces the already started screen with one that is only created, so the push is
        // requested before any camera exists.
        create();
        try (ServerSocket server = new ServerSocket(0)) {
            push(server.getLocalPort());
            // There is no camera yet, but the countdown has already shown its first number
            // synchronously.
            assertNull(camera());
            assertEquals("3", ((TextView) mActivity.findViewById(R.id.count_down)).getText().toString());
            // Starting the screen creates the camera, and the test name expects the push to begin
            // once it exists; the socket waits up to 5 s for the connection.
            mController.start().resume().visible();
            server.setSoTimeout(5000);
            server.accept().close();
            assertEquals("Pushing", statusAfter(""));
            ConnectCheckerRtmp checker = ReflectionHelpers.getField(camera(), "mConnectChecker");
            ((TextView) mActivity.findViewById(R.id.status)).setText("");
            checker.onConnectionSuccessRtmp();
            shadowOf(Looper.getMainLooper()).idle();
            // A second success for the same push leaves the status blank, so each push is reported
            // at most once.
            assertEquals("", status());
            // Pressing push again allows the next success to be reported as Pushing.
            click(R.id.btn_push);
            checker.onConnectionSuccessRtmp();
            assertEquals("Pushing", statusAfter(""));
        }
    }

    @Test
    public void aRefusedPushIsReportedAndToasted() throws Exception {
        // Opening and then closing the server socket gives a local port with nothing listening, so
        // the connect is refused.
        int port;
        try (ServerSocket server = new ServerSocket(0)) {
            port = server.getLocalPort();
        }
        push(port);
        assertEquals("Push failed", statusAfter("Preview started"));
        assertEquals("Push failed", ShadowToast.getTextOfLatestToast());
        assertFalse(camera().isStreaming());
    }

    @Test
    public void flashNeedsTheBackCameraAndGoesOffOnSwitching() {
        // The screen opens on the front camera, where the flash is refused with a toast and the
        // lantern stays off.
        click(R.id.btn_flash);
        assertEquals("The flash needs the back camera", ShadowToast.getTextOfLatestToast());
        assertFalse(camera().isLanternEnabled());
        click(R.id.btn_camera);
        assertFalse(camera().isFrontCamera());
        click(R.id.btn_flash);
        assertTrue(camera().isLanternEnabled());
        // Switching back to the front camera turns the lantern off without a separate flash press.
        click(R.id.btn_camera);
        assertTrue(camera().isFrontCamera());
        assertFalse(camera().isLanternEnabled());
    }

    @Test
    public void mirrorTogglesWithAToast() {
        // Mirroring starts on, so the first press turns it off.
        click(R.id.btn_mirror);
        assertEquals("Mirror off", ShadowToast.getTextOfLatestToast());
        click(R.id.btn_mirror);
        assertEquals("Mirror on", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void smallWindowHalvesThePreviewAndBigFillsAgain() {
        View preview = mActivity.findViewById(R.id.camera_preview);
        // Under the default test screen the preview is 320 px wide; the small window sets it to
        // 160x250 with a top margin of 130, and big restores MATCH_PARENT (-1) for both sides with
        // no margin.
        assertEquals(320, preview.getWidth());
        click(R.id.btn_small);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) preview.getLayoutParams();
        assertEquals("160x250 top 130", params.width + "x" + params.height + " top " + params.topMargin);
        click(R.id.btn_big);
        // params is not fetched again, so this check passes only if the holder edits that same
        // LayoutParams object.
        assertEquals("-1x-1 top 0", params.width + "x" + params.height + " top " + params.topMargin);
    }

    @Test
    public void pauseStopsThePreviewUnlessPushing() throws Exception {
        // While only previewing, pause stops the camera preview, and resume followed by a looper
        // idle starts it again.
        mController.pause();
        assertFalse(camera().isOnPreview());
        mController.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(camera().isOnPreview());
        try (ServerSocket server = new ServerSocket(0)) {
            push(server.getLocalPort());
            // Once a push has been requested, pausing leaves the preview running.
            mController.pause();
            assertTrue(camera().isOnPreview());
        }
    }

    @Test
    public void leavingClosesTheStreamAndTheCameraAndNothingIsHeardAfter() throws Exception {
        try (ServerSocket server = new ServerSocket(0)) {
            push(server.getLocalPort());
            server.setSoTimeout(5000);
            // peer is the server's end of the connection; reading -1 from it after destroy shows
            // that the holder closed the stream.
            Socket peer = server.accept();
            assertEquals("Pushing", statusAfter("Preview started"));
            RtmpCamera2 camera = camera();
            mController.pause().stop().destroy();
            peer.setSoTimeout(5000);
            assertEquals(-1, peer.getInputStream().read());
            assertFalse(camera.isOnPreview());
            // A failure reported after destroy no longer reaches the screen, so the status stays
            // Pushing.
            ReflectionHelpers.<ConnectCheckerRtmp>getField(camera, "mConnectChecker").onConnectionFailedRtmp("late");
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Pushing", status());
        }
    }
}
