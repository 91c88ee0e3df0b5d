// Stand-in for the RTMP push library's camera + encoder + RTMP client, which no registry here
// serves. It keeps the preview, facing, lantern and streaming state and the prepared encoder
// settings; startStream opens a TCP connection to the URL's host and port and reports it. It
// opens no camera and sends no media.
package com.pedro.rtplibrary.rtmp;

import com.pedro.encoder.input.video.CameraHelper;
import com.pedro.encoder.input.video.CameraOpenException;
import com.pedro.rtmp.utils.ConnectCheckerRtmp;
import com.pedro.rtplibrary.view.OpenGlView;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;

public class RtmpCamera2 {

    private static final int DEFAULT_PORT = 1935;
    private static final int CONNECT_TIMEOUT_MS = 5000;

    private final ConnectCheckerRtmp mConnectChecker;
    private boolean mOnPreview;
    private boolean mFront;
    private boolean mLantern;
    private volatile boolean mStreaming;
    private volatile Socket mSocket;
    private int mWidth;
    private int mHeight;
    private int mFps;
    private int mBitrate;

    public RtmpCamera2(OpenGlView openGlView, ConnectCheckerRtmp connectChecker) {
        mConnectChecker = connectChecker;
    }

    /**
     * Only stores the sizes, rate and bitrate and always returns true in this stub; iFrameInterval
     * and rotation are ignored. The library configures a video encoder here and can return false.
     */
    public boolean prepareVideo(int width, int height, int fps, int bitrate, int iFrameInterval,
                                int rotation) {
        mWidth = width;
        mHeight = height;
        mFps = fps;
        mBitrate = bitrate;
        return true;
    }

    /**
     * Ignores every argument and always returns true in this stub. The library prepares an audio
     * encoder and returns false when it cannot.
     */
    public boolean prepareAudio(int bitrate, int sampleRate, boolean isStereo) {
        return true;
    }

    public void startPreview(CameraHelper.Facing facing) {
        mFront = facing == CameraHelper.Facing.FRONT;
        mOnPreview = true;
    }

    public void stopPreview() {
        mOnPreview = false;
        mLantern = false;
    }

    public boolean isOnPreview() {
        return mOnPreview;
    }

    public void switchCamera() throws CameraOpenException {
        if (!mOnPreview) {
            throw new CameraOpenException("camera is not open");
        }
        mFront = !mFront;
    }

    public void enableLantern() {
        mLantern = true;
    }

    public void disableLantern() {
        mLantern = false;
    }

    /** Connects on a worker thread and reports the result from there, as the real client does. */
    public void startStream(String url) {
        mStreaming = true;
        mConnectChecker.onConnectionStartedRtmp(url);
        Socket socket = new Socket();
        mSocket = socket;
        new Thread(() -> {
            try {
                URI uri = URI.create(url);
                int port = uri.getPort() < 0 ? DEFAULT_PORT : uri.getPort();
                socket.connect(new InetSocketAddress(uri.getHost(), port), CONNECT_TIMEOUT_MS);
                mConnectChecker.onConnectionSuccessRtmp();
            } catch (Exception e) {
                if (mSocket == socket) {
                    mStreaming = false;
                    mConnectChecker.onConnectionFailedRtmp(String.valueOf(e.getMessage()));
                }
            }
        }, "rtmp-connect").start();
    }

    public void stopStream() {
        mStreaming = false;
        Socket socket = mSocket;
        mSocket = null;
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (Exception ignored) {
        }
        mConnectChecker.onDisconnectRtmp();
    }

    public boolean isStreaming() {
        return mStreaming;
    }

    public boolean isFrontCamera() {
        return mFront;
    }

    public boolean isLanternEnabled() {
        return mLantern;
    }

    public int getStreamWidth() {
        return mWidth;
    }

    public int getStreamHeight() {
        return mHeight;
    }

    public int getFps() {
        return mFps;
    }

    public int getBitrate() {
        return mBitrate;
    }
}
