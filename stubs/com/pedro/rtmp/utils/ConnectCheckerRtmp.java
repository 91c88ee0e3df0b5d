// Stand-in for the RTMP push library's interface of that name, which no registry here serves.
package com.pedro.rtmp.utils;

/** What an RTMP connection reports; the calls may come from any thread. */
public interface ConnectCheckerRtmp {

    void onConnectionStartedRtmp(String rtmpUrl);

    void onConnectionSuccessRtmp();

    void onConnectionFailedRtmp(String reason);

    void onNewBitrateRtmp(long bitrate);

    void onDisconnectRtmp();

    void onAuthErrorRtmp();

    void onAuthSuccessRtmp();
}
