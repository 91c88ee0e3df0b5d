/*
 * Stores the Application in a static field during onCreate so that static helpers can use it
 * without being given a Context; the field is null until onCreate has run.
 */
package com.pelbelia.common;

import android.app.Application;

/**
 * 应用的 Application，供工具类取 Context
 */

public class CommonAppContext extends Application {

    public static CommonAppContext sInstance;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
    }
}
