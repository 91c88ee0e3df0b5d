/*
 * Shows a short toast of a string resource through the application, so the caller needs no
 * Activity, only a created CommonAppContext.
 */
package com.pelbelia.common.utils;

import android.widget.Toast;

import com.pelbelia.common.CommonAppContext;

public class ToastUtil {

    public static void show(int res) {
        Toast.makeText(CommonAppContext.sInstance, res, Toast.LENGTH_SHORT).show();
    }
}
