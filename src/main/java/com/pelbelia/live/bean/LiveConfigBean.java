/*
 * Plain holder for push settings with private fields, getters and setters, and no checks of its
 * own. LiveConfig fills one with defaults, and the tests build others. Out-of-range values reach
 * the consumer unchanged; the tests show the consumer clamping fps to 10..30 and falling back to
 * 1200 kbps.
 */
package com.pelbelia.live.bean;

/**
 * 推流参数：分辨率档位 0~3 (360p/540p/720p/1080p)，帧率，关键帧间隔(秒)，视频码率(kbps)
 */

public class LiveConfigBean {

    private int mTargetResolution;
    private int mTargetFps;
    private int mTargetGop;
    /**
     * These are the bitrate and its max and min bounds in kbps; nothing in this class keeps min <=
     * bitrate <= max, and the tests show the min applied after the max.
     */
    private int mVideoKBitrate;
    private int mVideoKBitrateMax;
    private int mVideoKBitrateMin;

    public int getTargetResolution() {
        return mTargetResolution;
    }

    public void setTargetResolution(int targetResolution) {
        mTargetResolution = targetResolution;
    }

    public int getTargetFps() {
        return mTargetFps;
    }

    public void setTargetFps(int targetFps) {
        mTargetFps = targetFps;
    }

    public int getTargetGop() {
        return mTargetGop;
    }

    public void setTargetGop(int targetGop) {
        mTargetGop = targetGop;
    }

    public int getVideoKBitrate() {
        return mVideoKBitrate;
    }

    public void setVideoKBitrate(int videoKBitrate) {
        mVideoKBitrate = videoKBitrate;
    }

    public int getVideoKBitrateMax() {
        return mVideoKBitrateMax;
    }

    public void setVideoKBitrateMax(int videoKBitrateMax) {
        mVideoKBitrateMax = videoKBitrateMax;
    }

    public int getVideoKBitrateMin() {
        return mVideoKBitrateMin;
    }

    public void setVideoKBitrateMin(int videoKBitrateMin) {
        mVideoKBitrateMin = videoKBitrateMin;
    }
}
