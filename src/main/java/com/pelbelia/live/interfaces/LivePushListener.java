/*
 * Three notifications with no return value, sent from a push holder to its screen;
 * LivePushActivity turns each one into a status text.
 */
package com.pelbelia.live.interfaces;

/**
 * 推流状态回调，在主线程调用
 */

public interface LivePushListener {

    void onPreviewStart();

    void onPushStart();

    void onPushFailed();
}
