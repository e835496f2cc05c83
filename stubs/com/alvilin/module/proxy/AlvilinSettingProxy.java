/*
 * Stand-in for the host app's settings and statistics proxy, which the plug-in center hands the
 * plug-in at run time. The statistics service is not rebuilt: an event is written to the log.
 */
package com.alvilin.module.proxy;

import android.util.Log;

import java.util.HashMap;
import java.util.UUID;

public class AlvilinSettingProxy {
    private static final String TAG = "AlvilinSettingProxy";

    private static AlvilinSettingProxy sInstance;

    private final String mUuid = UUID.randomUUID().toString();

    public synchronized static AlvilinSettingProxy getInstance() {
        if (sInstance == null) {
            sInstance = new AlvilinSettingProxy();
        }
        return sInstance;
    }

    public String getLocalUuid() {
        return mUuid;
    }

    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    public void onSessionEvent(HashMap<String, Object> event) {
        Log.i(TAG, "session event: " + event);
    }
}
