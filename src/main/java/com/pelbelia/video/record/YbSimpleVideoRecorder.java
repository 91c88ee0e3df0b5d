/*
 * Runs live camera capture with CameraX: a Preview shown in a PreviewView and a VideoCapture
 * backed by a Recorder, both bound to a lifecycle owner. The expected call order is bind, then
 * startPreview (which gets the camera provider asynchronously and binds the use cases), then pairs
 * of startSegment and stopSegment, then release. Only one recording may be active at a time, and
 * each recording writes one file. Recording events arrive on a single-thread executor and are
 * passed to the main thread, where the segment listener and any pending after-stop callback run.
 * mActiveRecording and mAfterFinalizeMain are the state that links starting, stopping and
 * finalizing.
 */
package com.pelbelia.video.record;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.video.FileOutputOptions;
import androidx.camera.video.PendingRecording;
import androidx.camera.video.Quality;
import androidx.camera.video.Recorder;
import androidx.camera.video.Recording;
import androidx.camera.video.VideoCapture;
import androidx.camera.video.VideoRecordEvent;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/** 轻量实时拍摄（CameraX Preview + Recorder）。 */
public class YbSimpleVideoRecorder {

    /**
     * Called on the main thread after a recording finalizes. When startSegment refuses to start,
     * it is called synchronously on the caller's thread.
     */
    public interface FinalizeListener {
        void onSegmentSaved(boolean success, Throwable error);
    }

    private static final String TAG = "YbSimpleVideoRecorder";
    private final Context mAppContext;
    /**
     * Receives the recording events; each Finalize event is forwarded to the main thread.
     */
    private final Executor mCameraExecutor = Executors.newSingleThreadExecutor();

    private ProcessCameraProvider mProvider;
    private Preview mPreview;
    private VideoCapture<Recorder> mVideoCapture;
    private Recording mActiveRecording;
    /**
     * Becomes true only after a successful bind in startPreview, which lets setFrontCamera rebind
     * immediately.
     */
    private boolean mBound;
    private int mLensFacing = CameraSelector.LENS_FACING_FRONT;

    private androidx.lifecycle.LifecycleOwner mLifecycleOwner;
    private PreviewView mPreviewView;
    /**
     * Runs once after the next Finalize event and is then cleared.
     */
    private Runnable mAfterFinalizeMain;

    public YbSimpleVideoRecorder(Context context) {
        mAppContext = context.getApplicationContext();
    }

    public void bind(androidx.lifecycle.LifecycleOwner owner, PreviewView previewView) {
        mLifecycleOwner = owner;
        mPreviewView = previewView;
    }

    /**
     * onError runs synchronously if bind has not been called. Otherwise both callbacks are posted
     * to the main thread, and onReady runs after the use cases are bound.
     */
    public void startPreview(Runnable onReady, Runnable onError) {
        if (mLifecycleOwner == null || mPreviewView == null) {
            onError.run();
            return;
        }
        ListenableFuture<ProcessCameraProvider> future =
                ProcessCameraProvider.getInstance(mAppContext);
        // The listener runs once the future has completed, so get returns without waiting.
        future.addListener(() -> {
            try {
                mProvider = future.get();
                bindUseCases();
                mBound = true;
                ContextCompat.getMainExecutor(mAppContext).execute(onReady);
            } catch (Exception e) {
                Log.e(TAG, "startPreview", e);
                ContextCompat.getMainExecutor(mAppContext).execute(onError);
            }
        }, ContextCompat.getMainExecutor(mAppContext));
    }

    /**
     * Does nothing if any prerequisite is missing. unbindAll runs first so that a rebind replaces
     * the previous use cases.
     */
    private void bindUseCases() {
        if (mProvider == null || mLifecycleOwner == null || mPreviewView == null) {
            return;
        }
        mProvider.unbindAll();
        mPreview = new Preview.Builder().build();
        mPreview.setSurfaceProvider(mPreviewView.getSurfaceProvider());

        // Prefers HD, then SD; if neither is available, it falls back to a quality below SD, or
        // else one above it.
        Recorder recorder = new Recorder.Builder()
                .setQualitySelector(
                        androidx.camera.video.QualitySelector.fromOrderedList(
                                Arrays.asList(Quality.HD, Quality.SD),
                                androidx.camera.video.FallbackStrategy.lowerQualityOrHigherThan(Quality.SD)
                        )
                )
                .build();
        mVideoCapture = VideoCapture.withOutput(recorder);

        CameraSelector selector = new CameraSelector.Builder()
                .requireLensFacing(mLensFacing)
                .build();
        mProvider.bindToLifecycle(mLifecycleOwner, selector, mPreview, mVideoCapture);
    }

    /**
     * Before startPreview this only stores the lens choice, which the first bind then uses.
     */
    public void setFrontCamera(boolean front) {
        mLensFacing = front ? CameraSelector.LENS_FACING_FRONT : CameraSelector.LENS_FACING_BACK;
        if (mBound && mProvider != null) {
            bindUseCases();
        }
    }

    /**
     * Refuses, through the listener, when the camera is not bound yet or another recording is
     * still active.
     */
    public void startSegment(File outputFile, FinalizeListener listener) {
        if (mVideoCapture == null) {
            if (listener != null) {
                listener.onSegmentSaved(false, new IllegalStateException("camera not ready"));
            }
            return;
        }
        if (mActiveRecording != null) {
            if (listener != null) {
                listener.onSegmentSaved(false, new IllegalStateException("stop current segment first"));
            }
            return;
        }
        // Drops any after-stop callback left over from an earlier segment.
        mAfterFinalizeMain = null;
        //noinspection ResultOfMethodCallIgnored
        outputFile.getParentFile().mkdirs();
        FileOutputOptions options = new FileOutputOptions.Builder(outputFile).build();
        PendingRecording pending = mVideoCapture.getOutput().prepareRecording(mAppContext, options);
        // Audio is recorded only when RECORD_AUDIO is granted. If enabling it throws, the error is
        // logged and the recording continues without audio.
        boolean hasAudio = ContextCompat.checkSelfPermission(
                mAppContext,
                Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        if (hasAudio) {
            try {
                pending = pending.withAudioEnabled();
            } catch (Throwable e) {
                Log.w(TAG, "withAudioEnabled", e);
            }
        }
        // The array lets the callback refer to the Recording returned by start, which does not
        // exist yet when the lambda is created.
        final Recording[] recording = new Recording[1];
        mActiveRecording = recording[0] = pending.start(mCameraExecutor, event -> {
                    // Every event other than Finalize is ignored.
                    if (event instanceof VideoRecordEvent.Finalize) {
                        VideoRecordEvent.Finalize finalize = (VideoRecordEvent.Finalize) event;
                        final boolean ok = !finalize.hasError();
                        final Throwable cause = finalize.getCause();
                        ContextCompat.getMainExecutor(mAppContext).execute(() -> {
                            // Also cleared here because a recording can finalize without
                            // stopSegment being called, unless a newer segment has started.
                            if (mActiveRecording == recording[0]) {
                                mActiveRecording = null;
                            }
                            if (listener != null) {
                                listener.onSegmentSaved(ok, cause);
                            }
                            // The callback is read and cleared before it runs, so it runs only
                            // once.
                            Runnable after = mAfterFinalizeMain;
                            mAfterFinalizeMain = null;
                            if (after != null) {
                                after.run();
                            }
                        });
                    }
                });
    }

    /** 停止当前分段录制。 */
    public void stopSegment() {
        stopSegmentThen(null);
    }

    /** 停止当前分段；afterMain 在 Finalize 回调之后于主线程执行，没有进行中的录制时直接投递到主线程。 */
    public void stopSegmentThen(Runnable afterMain) {
        // Stored before stop so that the Finalize callback can pick it up.
        mAfterFinalizeMain = afterMain;
        if (mActiveRecording != null) {
            mActiveRecording.stop();
            // Cleared immediately, so isRecording turns false and a new segment can start before
            // the Finalize event arrives; this is why the callback checks identity.
            mActiveRecording = null;
        } else {
            // With no recording active, afterMain is still posted to the main thread rather than
            // run inline.
            mAfterFinalizeMain = null;
            if (afterMain != null) {
                ContextCompat.getMainExecutor(mAppContext).execute(afterMain);
            }
        }
    }

    /**
     * True from a successful start until stopSegment, or until the recording's own Finalize event
     * arrives.
     */
    public boolean isRecording() {
        return mActiveRecording != null;
    }

    public void release() {
        mAfterFinalizeMain = null;
        stopSegment();
        // Unbinding releases the camera. Because the owner and view are also cleared, bind must be
        // called again before startPreview works.
        if (mProvider != null) {
            mProvider.unbindAll();
            mProvider = null;
        }
        mBound = false;
        mPreview = null;
        mVideoCapture = null;
        mLifecycleOwner = null;
        mPreviewView = null;
    }
}
