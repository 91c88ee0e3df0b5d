/*
 * Hosts the live-push screen. onCreate requests camera and microphone permission if either is
 * missing, then builds a LivePushSrsViewHolder in the container, registers itself as the holder's
 * LivePushListener and attaches the holder's view. Each button maps to one holder call; the push
 * button passes the trimmed URL text. The holder reports preview start, push start and push
 * failure through the listener methods, which set the status text; a failure also shows a toast.
 * Pause and resume are forwarded to the holder, and destroy calls release and then onDestroy on
 * it.
 */
package com.pelbelia.live;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.pelbelia.common.utils.ToastUtil;
import com.pelbelia.live.interfaces.LivePushListener;
import com.pelbelia.live.views.AbsLivePushViewHolder;
import com.pelbelia.live.views.LivePushSrsViewHolder;

/**
 * 主播推流页面
 */

public class LivePushActivity extends Activity implements LivePushListener {

    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};

    private AbsLivePushViewHolder mLivePushViewHolder;
    private TextView mStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_push);
        // Permission is requested only when one is missing, and the holder is built straight
        // afterwards without waiting for the answer.
        if (checkSelfPermission(PERMISSIONS[0]) != PackageManager.PERMISSION_GRANTED
            || checkSelfPermission(PERMISSIONS[1]) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(PERMISSIONS, 0);
        }
        mStatus = findViewById(R.id.status);
        EditText url = findViewById(R.id.push_url);
        // The trailing null becomes the holder's single extra argument; the tests expect the
        // default push settings in that case.
        mLivePushViewHolder = new LivePushSrsViewHolder(this, findViewById(R.id.container), null);
        mLivePushViewHolder.setLivePushListener(this);
        mLivePushViewHolder.addToParent();
        // The URL is read when the button is clicked, not when the listener is set, so later edits
        // to the field are used.
        findViewById(R.id.btn_push).setOnClickListener(v -> mLivePushViewHolder.startPush(url.getText().toString().trim()));
        findViewById(R.id.btn_camera).setOnClickListener(v -> mLivePushViewHolder.toggleCamera());
        findViewById(R.id.btn_flash).setOnClickListener(v -> mLivePushViewHolder.toggleFlash());
        findViewById(R.id.btn_mirror).setOnClickListener(v -> mLivePushViewHolder.togglePushMirror());
        findViewById(R.id.btn_small).setOnClickListener(v -> mLivePushViewHolder.changeToLeft());
        findViewById(R.id.btn_big).setOnClickListener(v -> mLivePushViewHolder.changeToBig());
    }

    @Override
    public void onPreviewStart() {
        mStatus.setText(R.string.live_preview_start);
    }

    @Override
    public void onPushStart() {
        mStatus.setText(R.string.live_push_start);
    }

    @Override
    public void onPushFailed() {
        mStatus.setText(R.string.live_push_failed);
        ToastUtil.show(R.string.live_push_failed);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The tests show the holder's onPause stopping the preview unless a push has been started.
        mLivePushViewHolder.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mLivePushViewHolder.onResume();
    }

    @Override
    protected void onDestroy() {
        // The base release clears the listener first, so stream callbacks that arrive after
        // leaving no longer update mStatus; the tests expect the status to stay unchanged.
        mLivePushViewHolder.release();
        mLivePushViewHolder.onDestroy();
        super.onDestroy();
    }
}
