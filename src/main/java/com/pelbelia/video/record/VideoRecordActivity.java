/*
 * Records video in segments. The recorder is bound to this activity and the preview view, and the
 * preview starts immediately if camera and microphone are granted, otherwise after the permission
 * answer. The record button either stops the running segment or starts a new file, segment_N.mp4,
 * in the app files directory. A finished segment's path is kept in mSegments only when the
 * recorder reports success. Done stops any running segment and then merges the kept paths into
 * joined.mp4 with YbMp4Concat, showing the result in the status text. The front camera is used
 * first, and the switch button flips mFront.
 */
package com.pelbelia.video.record;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.app.ComponentActivity;

import com.pelbelia.live.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** 分段录制页面：录制、切换镜头，完成时把录好的分段拼成一个 MP4。 */
public class VideoRecordActivity extends ComponentActivity {

    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};

    private final List<String> mSegments = new ArrayList<>();
    private YbSimpleVideoRecorder mRecorder;
    private TextView mStatus;
    private Button mRecordButton;
    private boolean mFront = true;
    /**
     * This counter increases on every start attempt, even one that fails, so file names are not
     * reused within one activity instance: segment_0, segment_1, and so on.
     */
    private int mSegmentCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_record);
        mStatus = findViewById(R.id.status);
        mRecordButton = findViewById(R.id.btn_record);
        mRecorder = new YbSimpleVideoRecorder(this);
        mRecorder.bind(this, findViewById(R.id.preview_view));
        if (checkSelfPermission(PERMISSIONS[0]) == PackageManager.PERMISSION_GRANTED
            && checkSelfPermission(PERMISSIONS[1]) == PackageManager.PERMISSION_GRANTED) {
            startPreview();
        } else {
            requestPermissions(PERMISSIONS, 0);
        }
        findViewById(R.id.btn_switch).setOnClickListener(v -> {
            mFront = !mFront;
            mRecorder.setFrontCamera(mFront);
        });
        mRecordButton.setOnClickListener(v -> toggleRecord());
        findViewById(R.id.btn_done).setOnClickListener(v -> mRecorder.stopSegmentThen(this::join));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The preview is started whatever grantResults holds.
        startPreview();
    }

    private void startPreview() {
        mRecorder.startPreview(() -> mStatus.setText(R.string.record_ready),
            () -> mStatus.setText(R.string.record_camera_unavailable));
    }

    private void toggleRecord() {
        if (mRecorder.isRecording()) {
            mRecorder.stopSegment();
            mRecordButton.setText(R.string.record_start);
            return;
        }
        File file = new File(getFilesDir(), "segment_" + mSegmentCount++ + ".mp4");
        // The callback fires when the segment finalizes, which may be after a newer segment has
        // started, so the button text is recomputed from isRecording instead of being set to
        // Record.
        mRecorder.startSegment(file, (success, error) -> {
            if (success) {
                mSegments.add(file.getPath());
                mStatus.setText(getString(R.string.record_saved, mSegments.size()));
            } else {
                mStatus.setText(getString(R.string.record_failed, String.valueOf(error)));
            }
            mRecordButton.setText(mRecorder.isRecording() ? R.string.record_stop : R.string.record_start);
        });
        // startSegment can refuse before it returns, so the status and button change only if
        // recording actually began.
        if (mRecorder.isRecording()) {
            mStatus.setText(R.string.record_recording);
            mRecordButton.setText(R.string.record_stop);
        }
    }

    private void join() {
        File out = new File(getFilesDir(), "joined.mp4");
        // Paths are merged in the order their success callbacks arrived; the tests show an empty
        // list giving Join failed.
        if (YbMp4Concat.merge(mSegments, out.getPath())) {
            mStatus.setText(getString(R.string.record_joined, out.getPath()));
        } else {
            mStatus.setText(R.string.record_join_failed);
        }
    }

    @Override
    protected void onDestroy() {
        mRecorder.release();
        super.onDestroy();
    }
}
