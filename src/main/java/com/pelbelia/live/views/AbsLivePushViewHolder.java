/*
 * Base class for push view holders. The constructor stores the context and parent, passes any
 * extra arguments to processArguments, inflates getLayoutId() without attaching it, then calls
 * init, so subclasses receive their arguments before their views are looked up. addToParent
 * attaches the view later, at most once. The base also owns a 3-2-1 countdown on the count_down
 * text, driven by a Runnable that reposts itself, and holds the listener reference; release and
 * onDestroy both stop the countdown and drop the listener. Camera, streaming and music control are
 * left abstract.
 */
package com.pelbelia.live.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelbelia.beauty.interfaces.IBeautyEffectListener;
import com.pelbelia.live.R;
import com.pelbelia.live.interfaces.LivePushListener;

/**
 * 主播推流的基类：加载布局、推流倒计时和推流监听，具体推流由子类实现
 */

public abstract class AbsLivePushViewHolder {

    private static final int COUNT_DOWN = 3;

    protected final String TAG = getClass().getSimpleName();
    protected Context mContext;
    protected ViewGroup mParentView;
    protected View mContentView;
    protected View mPreView;
    protected LivePushListener mLivePushListener;
    protected boolean mCameraFront;
    protected boolean mFlashOpen;
    protected boolean mStartPush;
    protected boolean mIsPlayGiftSticker;
    private TextView mCountDownText;
    private int mCount;
    /**
     * Each run shows mCount, decrements it and reposts itself one second later; when mCount
     * reaches 0 it hides the text. With COUNT_DOWN at 3 the text shows 3, 2, 1 and is hidden about
     * three seconds after the start.
     */
    private final Runnable mCountDownTick = new Runnable() {
        @Override
        public void run() {
            if (mCount > 0) {
                mCountDownText.setText(String.valueOf(mCount--));
                mCountDownText.setVisibility(View.VISIBLE);
                mCountDownText.postDelayed(this, 1000);
            } else {
                mCountDownText.setVisibility(View.GONE);
            }
        }
    };

    public AbsLivePushViewHolder(Context context, ViewGroup parentView, Object... args) {
        mContext = context;
        mParentView = parentView;
        // This is called from the constructor, so subclass field initializers have not run yet;
        // they run after this returns and overwrite any field set here that has an initializer.
        processArguments(args);
        // The view is inflated with attachToRoot false, so the parent only supplies layout params;
        // addToParent performs the actual attach.
        mContentView = LayoutInflater.from(context).inflate(getLayoutId(), parentView, false);
        init();
    }

    protected void processArguments(Object... args) {
    }

    protected abstract int getLayoutId();

    /**
     * Overrides must call super.init so the countdown view is found; if it is not found,
     * mCountDownText stays null and startCountDown silently does nothing.
     */
    public void init() {
        mCountDownText = (TextView) findViewById(R.id.count_down);
    }

    protected View findViewById(int id) {
        return mContentView.findViewById(id);
    }

    public void addToParent() {
        // Because of the getParent check, repeated calls do nothing; with a null parent the view
        // stays detached.
        if (mParentView != null && mContentView.getParent() == null) {
            mParentView.addView(mContentView);
        }
    }

    public void setLivePushListener(LivePushListener livePushListener) {
        mLivePushListener = livePushListener;
    }

    /** 开播倒计时 3、2、1，然后隐藏 */
    protected void startCountDown() {
        if (mCountDownText != null) {
            // Pending ticks are removed first so that a second call does not run two countdowns at
            // once; the first tick runs synchronously, so 3 is on screen before this method
            // returns.
            mCountDownText.removeCallbacks(mCountDownTick);
            mCount = COUNT_DOWN;
            mCountDownTick.run();
        }
    }

    private void stopCountDown() {
        if (mCountDownText != null) {
            mCountDownText.removeCallbacks(mCountDownTick);
            mCountDownText.setVisibility(View.GONE);
        }
    }

    public abstract void changeToLeft();

    public abstract void changeToBig();

    public abstract void togglePushMirror();

    public abstract void toggleCamera();

    public abstract void toggleFlash();

    public abstract void startPush(String pushUrl);

    public abstract void startBgm(String path);

    public abstract void stopBgm();

    public abstract void pauseBgm();

    public abstract void resumeBgm();

    protected abstract void onCameraRestart();

    public abstract IBeautyEffectListener getMeiYanChangedListener();

    public void onPause() {
    }

    public void onResume() {
    }

    public void release() {
        stopCountDown();
        mLivePushListener = null;
    }

    public void onDestroy() {
        stopCountDown();
        mLivePushListener = null;
    }
}
