/*
 * Two methods report progress values outward, and two boolean queries let the caller read the
 * implementer's settings.
 */
package com.pelbelia.beauty.interfaces;

/**
 * 美颜面板的变化回调
 */

public interface IBeautyEffectListener {

    void onMeiYanChanged(int progress, boolean key, int progress2, boolean key2, int progress3, boolean key3);

    void onFilterChanged(int progress);

    boolean isTieZhiEnable();

    boolean isUseMhFilter();
}
