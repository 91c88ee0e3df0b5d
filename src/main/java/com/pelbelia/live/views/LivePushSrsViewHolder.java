/*
 * Runs the camera preview and RTMP publishing for a live broadcast through RtmpCamera2, drawing
 * into an OpenGlView. init defers camera creation by posting to the view; initRtmpAfterAttach then
 * builds the camera with a connection callback, configures the encoders, opens the front camera
 * and starts streaming if a push was already requested. startPush stores the URL, so the stream
 * starts either at once or when the camera is built later. Connection results are handed to the
 * main looper before reaching the listener, and the mReleased flag stops deferred work after
 * release. Pause and resume stop and reopen the preview only while no stream is running.
 */
package com.pelbelia.live.views;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.pedro.encoder.input.video.CameraHelper;
import com.pedro.encoder.input.video.CameraOpenException;
import com.pedro.rtmp.utils.ConnectCheckerRtmp;
import com.pedro.rtplibrary.rtmp.RtmpCamera2;
import com.pedro.rtplibrary.view.OpenGlView;
import com.pelbelia.beauty.interfaces.IBeautyEffectListener;
import com.pelbelia.common.utils.DpUtil;
import com.pelbelia.common.utils.L;
import com.pelbelia.common.utils.ToastUtil;
import com.pelbelia.live.LiveConfig;
import com.pelbelia.live.R;
import com.pelbelia.live.bean.LiveConfigBean;

/**
 * SRS 推流
 */

public class LivePushSrsViewHolder extends AbsLivePushViewHolder {

    /**
     * Null until the posted init step runs, and again after releaseCamera, so every user checks it
     * first.
     */
    private RtmpCamera2 mRtmpCamera;
    private boolean mMirror = true;
    /**
     * Kept so that a push requested before the camera exists can be started at the end of
     * initRtmpAfterAttach.
     */
    private String mPendingPushUrl;
    private LiveConfigBean mLiveConfigBean;
    /**
     * Reset by startPush, so onPushStart fires at most once per push even if the library reports
     * success more than once.
     */
    private boolean mPushSucceed;
    /**
     * Volatile because posted runnables read it; release sets it first so any runnable still
     * pending returns early.
     */
    private volatile boolean mReleased;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public LivePushSrsViewHolder(Context context, ViewGroup parentView, LiveConfigBean liveConfigBean) {
        super(context, parentView, liveConfigBean);
    }

    @Override
    protected void processArguments(Object... args) {
        // Only a LiveConfigBean in the first argument is taken; otherwise the field stays null and
        // init falls back to the default config.
        if (args.length > 0 && args[0] instanceof LiveConfigBean) {
            mLiveConfigBean = (LiveConfigBean) args[0];
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.view_live_push_srs;
    }

    @Override
    public void init() {
        super.init();
        if (mLiveConfigBean == null) {
            mLiveConfigBean = LiveConfig.getDefaultTxConfig();
        }
        final OpenGlView view = (OpenGlView) findViewById(R.id.camera_preview);
        // Assigned before the null check, so a missing view leaves mPreView null and the layout
        // and resume methods then do nothing.
        mPreView = view;
        if (view == null) {
            L.e(TAG, "camera_preview(OpenGlView) is null");
            return;
        }
        view.setKeepAspectRatio(true);
        // Posting to the view delays camera creation until the view is attached; any throwable is
        // logged and shown as a push-failed toast instead of crashing.
        view.post(() -> {
            if (mReleased) {
                return;
            }
            try {
                initRtmpAfterAttach(view);
            } catch (Throwable t) {
                L.e(TAG, "SRS camera init failed: " + t.getMessage());
                ToastUtil.show(R.string.live_push_failed);
            }
        });
    }

    private void initRtmpAfterAttach(OpenGlView view) {
        mRtmpCamera = new RtmpCamera2(view, new ConnectCheckerRtmp() {
            @Override
            public void onConnectionStartedRtmp(String rtmpUrl) {
                L.e(TAG, "SRS RTMP onConnectionStartedRtmp");
            }

            @Override
            public void onConnectionSuccessRtmp() {
                // Library callbacks can arrive off the main thread, so the flag and listener are
                // handled on the main looper.
                mMainHandler.post(() -> {
                    if (!mPushSucceed) {
                        mPushSucceed = true;
                        if (mLivePushListener != null) {
                            mLivePushListener.onPushStart();
                        }
                    }
                });
            }

            @Override
            public void onConnectionFailedRtmp(String reason) {
                L.e(TAG, "SRS RTMP onConnectionFailedRtmp: " + reason);
                // Both connection failure and auth error report onPushFailed; a disconnect is only
                // logged.
                mMainHandler.post(() -> {
                    if (mLivePushListener != null) {
                        mLivePushListener.onPushFailed();
                    }
                });
            }

            @Override
            public void onDisconnectRtmp() {
                L.e(TAG, "SRS RTMP onDisconnectRtmp");
            }

            @Override
            public void onAuthErrorRtmp() {
                mMainHandler.post(() -> {
                    if (mLivePushListener != null) {
                        mLivePushListener.onPushFailed();
                    }
                });
            }

            @Override
            public void onAuthSuccessRtmp() {
            }

            @Override
            public void onNewBitrateRtmp(long bitrate) {
            }
        });
        // Encoders are configured before the preview starts.
        applyEncodeParams();
        try {
            // If startPreview throws, mCameraFront is not set to true and the error is only
            // logged.
            mRtmpCamera.startPreview(CameraHelper.Facing.FRONT);
            mCameraFront = true;
        } catch (Exception e) {
            L.e(TAG, "startPreview: " + e.getMessage());
        }
        // onPreviewStart fires after a fixed 400 ms whether or not startPreview succeeded; release
        // cancels it through removeCallbacksAndMessages, and mReleased is checked as well.
        mMainHandler.postDelayed(() -> {
            if (!mReleased && mLivePushListener != null) {
                mLivePushListener.onPreviewStart();
            }
        }, 400);
        // Covers a startPush call that arrived before the camera existed.
        if (mStartPush && !TextUtils.isEmpty(mPendingPushUrl) && !mRtmpCamera.isStreaming()) {
            mRtmpCamera.startStream(mPendingPushUrl);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // While streaming, the preview keeps running across pause so the broadcast does not stop.
        if (!mReleased && mRtmpCamera != null && !mRtmpCamera.isStreaming()
            && mRtmpCamera.isOnPreview()) {
            try {
                mRtmpCamera.stopPreview();
            } catch (Exception e) {
                L.e(TAG, "onPause stopPreview: " + e.getMessage());
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!mReleased && mPreView != null) {
            // Posted so the preview reopens after the view has been laid out again.
            mPreView.post(this::resumePreviewIfNeeded);
        }
    }

    private void resumePreviewIfNeeded() {
        // Skips when released, not built, streaming or already previewing; otherwise reopens the
        // side recorded in mCameraFront.
        if (mReleased || mRtmpCamera == null || mRtmpCamera.isStreaming()
            || mRtmpCamera.isOnPreview()) {
            return;
        }
        try {
            mRtmpCamera.startPreview(
                mCameraFront ? CameraHelper.Facing.FRONT : CameraHelper.Facing.BACK);
        } catch (Exception e) {
            L.e(TAG, "onResume startPreview: " + e.getMessage());
        }
    }

    private void applyEncodeParams() {
        if (mRtmpCamera == null || mLiveConfigBean == null) {
            return;
        }
        int w;
        int h;
        // Level 0 gives 360x640, 2 gives 720x1280, 3 gives 1080x1920, and 1 or any other value
        // gives 540x960.
        switch (mLiveConfigBean.getTargetResolution()) {
            case 3:
                w = 1080;
                h = 1920;
                break;
            case 2:
                w = 720;
                h = 1280;
                break;
            case 0:
                w = 360;
                h = 640;
                break;
            case 1:
            default:
                w = 540;
                h = 960;
                break;
        }
        // Clamped to 10..30, so 60 becomes 30 and 5 becomes 10; GOP is at least 1.
        int fps = Math.max(10, Math.min(mLiveConfigBean.getTargetFps(), 30));
        int gop = Math.max(1, mLiveConfigBean.getTargetGop());
        int videoKb = mLiveConfigBean.getVideoKBitrate();
        // A non-positive bitrate becomes 1200 kb; it is then capped by max and raised by min, so
        // min wins when min > max. Example: 2000 with max 1500 and min 800 gives 1500, which is
        // 1,536,000 bps.
        if (videoKb <= 0) {
            videoKb = 1200;
        }
        int vmax = mLiveConfigBean.getVideoKBitrateMax();
        int vmin = mLiveConfigBean.getVideoKBitrateMin();
        if (vmax > 0) {
            videoKb = Math.min(videoKb, vmax);
        }
        if (vmin > 0) {
            videoKb = Math.max(videoKb, vmin);
        }
        int videoBps = videoKb * 1024;
        int rotation = CameraHelper.getCameraOrientation(mContext);
        int outW;
        int outH;
        // In portrait the pair is swapped, so level 1 is passed as 960 wide and 540 high, with the
        // camera orientation passed separately as rotation.
        if (CameraHelper.isPortrait(mContext)) {
            outW = h;
            outH = w;
        } else {
            outW = w;
            outH = h;
        }
        boolean vOk = mRtmpCamera.prepareVideo(
            outW, outH, fps, videoBps, gop, rotation);
        // Audio is 128*1024 = 131072 bps at 44100 Hz with the stereo flag set.
        boolean aOk = mRtmpCamera.prepareAudio(128 * 1024, 44100, true);
        // A failed prepare is only logged; the preview still starts afterwards.
        if (!vOk || !aOk) {
            L.e(TAG, "prepare encoders video=" + vOk + " audio=" + aOk);
        }
    }

    @Override
    public void changeToLeft() {
        if (mPreView != null) {
            // Requires the preview's parent to use FrameLayout params, or the cast throws; the
            // view shrinks to half its current width, 250 dp high, 130 dp from the top.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mPreView.getLayoutParams();
            params.width = mPreView.getWidth() / 2;
            params.height = DpUtil.dp2px(250);
            params.topMargin = DpUtil.dp2px(130);
            mPreView.setLayoutParams(params);
        }
    }

    @Override
    public void changeToBig() {
        if (mPreView != null) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mPreView.getLayoutParams();
            params.width = FrameLayout.LayoutParams.MATCH_PARENT;
            params.height = FrameLayout.LayoutParams.MATCH_PARENT;
            params.topMargin = 0;
            mPreView.setLayoutParams(params);
        }
    }

    @Override
    public void togglePushMirror() {
        // Flips the flag and shows a toast for the new state.
        mMirror = !mMirror;
        ToastUtil.show(mMirror ? R.string.live_mirror_0 : R.string.live_mirror_1);
    }

    @Override
    public void toggleCamera() {
        if (mRtmpCamera == null) {
            return;
        }
        try {
            // The flash is turned off before switching so its state does not carry over;
            // mCameraFront flips only if switchCamera does not throw.
            if (mFlashOpen) {
                mRtmpCamera.disableLantern();
                mFlashOpen = false;
            }
            mRtmpCamera.switchCamera();
            mCameraFront = !mCameraFront;
        } catch (CameraOpenException e) {
            L.e(TAG, "switchCamera: " + e.getMessage());
        } catch (Exception e) {
            L.e(TAG, "switchCamera: " + e.getMessage());
        }
    }

    @Override
    public void toggleFlash() {
        // On the front camera it only shows a toast and leaves the flash untouched.
        if (mCameraFront) {
            ToastUtil.show(R.string.live_open_flash);
            return;
        }
        if (mRtmpCamera == null) {
            return;
        }
        boolean next = !mFlashOpen;
        try {
            if (next) {
                mRtmpCamera.enableLantern();
            } else {
                mRtmpCamera.disableLantern();
            }
            // Updated only after the lantern call succeeds, so a failure keeps the old state.
            mFlashOpen = next;
        } catch (Exception e) {
            L.e(TAG, "toggleFlash: " + e.getMessage());
        }
    }

    @Override
    public void startPush(String pushUrl) {
        mStartPush = true;
        mPushSucceed = false;
        mPendingPushUrl = pushUrl;
        // If the camera is not built yet, the stored URL is used later by initRtmpAfterAttach.
        if (mRtmpCamera != null && !TextUtils.isEmpty(pushUrl) && !mRtmpCamera.isStreaming()) {
            mRtmpCamera.startStream(pushUrl);
        }
        // The countdown starts even when the stream is deferred.
        startCountDown();
    }

    @Override
    public void startBgm(String path) {

    }

    @Override
    public void stopBgm() {

    }

    @Override
    public void pauseBgm() {

    }

    @Override
    public void resumeBgm() {

    }

    @Override
    protected void onCameraRestart() {
        // Reopens the last-used side only when the preview is not already running; errors are
        // logged.
        if (mRtmpCamera != null && !mRtmpCamera.isOnPreview()) {
            try {
                mRtmpCamera.startPreview(mCameraFront
                    ? CameraHelper.Facing.FRONT
                    : CameraHelper.Facing.BACK);
            } catch (Exception e) {
                L.e(TAG, "onCameraRestart: " + e.getMessage());
            }
        }
    }

    @Override
    public IBeautyEffectListener getMeiYanChangedListener() {
        return new IBeautyEffectListener() {
            @Override
            public void onMeiYanChanged(int progress, boolean key, int progress2, boolean key2, int progress3, boolean key3) {
            }

            @Override
            public void onFilterChanged(int progress) {
            }

            @Override
            public boolean isTieZhiEnable() {
                // Stickers are allowed only while no gift sticker is playing; the other callbacks
                // do nothing.
                return !mIsPlayGiftSticker;
            }

            @Override
            public boolean isUseMhFilter() {
                return true;
            }
        };
    }

    @Override
    public void release() {
        // Set before anything else so pending runnables see it and stop.
        mReleased = true;
        super.release();
        mMainHandler.removeCallbacksAndMessages(null);
        releaseCamera();
    }

    private void releaseCamera() {
        if (mRtmpCamera != null) {
            // The stream is stopped before the preview.
            if (mRtmpCamera.isStreaming()) {
                mRtmpCamera.stopStream();
            }
            if (mRtmpCamera.isOnPreview()) {
                mRtmpCamera.stopPreview();
            }
            // Cleared so later calls, including from onDestroy after release, do nothing.
            mRtmpCamera = null;
        }
    }

    @Override
    public void onDestroy() {
        // The camera is released before the superclass teardown.
        releaseCamera();
        super.onDestroy();
    }
}
