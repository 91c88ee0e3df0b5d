package com.pelbelia.live;

import com.pelbelia.live.bean.LiveConfigBean;

/**
 * 默认推流参数
 */

public class LiveConfig {

    /** 540x960, 20 fps, a key frame every 3 s, 1200 kbps between 800 and 1500 */
    public static LiveConfigBean getDefaultTxConfig() {
        LiveConfigBean bean = new LiveConfigBean();
        bean.setTargetResolution(1);
        bean.setTargetFps(20);
        bean.setTargetGop(3);
        bean.setVideoKBitrate(1200);
        bean.setVideoKBitrateMax(1500);
        bean.setVideoKBitrateMin(800);
        return bean;
    }
}
