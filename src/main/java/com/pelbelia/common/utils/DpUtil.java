/*
 * Converts dp to pixels using the screen density from CommonAppContext and rounds to the nearest
 * pixel: 3 dp at density 1.5 gives (int)(4.5 + 0.5) = 5.
 */
package com.pelbelia.common.utils;

import com.pelbelia.common.CommonAppContext;

public class DpUtil {

    public static int dp2px(int dpVal) {
        float scale = CommonAppContext.sInstance.getResources().getDisplayMetrics().density;
        return (int) (scale * dpVal + 0.5f);
    }
}
