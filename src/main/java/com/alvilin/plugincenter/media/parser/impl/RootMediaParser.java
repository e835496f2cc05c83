/*
 * Handles cloud playback operations for a media parser by catching two operation names in
 * executeTaskSync and passing every other call to the base class. A play URL is looked up through
 * the shared CloudVideoService instance from the params' source and video URL. The constructor
 * starts that service's delayed sharing as soon as the parser is created.
 */
package com.alvilin.plugincenter.media.parser.impl;

import android.content.Context;
import android.text.TextUtils;

import com.alvilin.plugincenter.cloudservice.CloudVideoService;
import com.alvilin.plugincenter.media.parser.BasicMediaParser;

import org.json.JSONObject;

public class RootMediaParser extends BasicMediaParser {

    /**
     * Timeout given with each play URL lookup; CloudVideoService decides its unit.
     */
    private static final int CLOUD_TIMEOUT = 5;

    private Context mContext;

    private OnParseEventListener mEventListener;

    public RootMediaParser(Context context) {
        super(context);
        // Keeping the application context avoids holding on to a short-lived context passed in.
        mContext = context.getApplicationContext();
        CloudVideoService.getInstance(mContext).startShareDelay();
    }

    public void parseMediaAsync(JSONObject params) {
    }

    public void setOnParseEventListener(OnParseEventListener listener) {
        mEventListener = listener;
    }

    public JSONObject parseMediaSync(JSONObject params) {
        return null;
    }

    @Override
    public JSONObject executeTaskSync(String op, JSONObject params) {
        try {
            // On success the same params object comes back with cloud_play_url added; an empty
            // result falls through to the base class.
            if ("get_cloud_play_url".equals(op)) {
                String playUrl = getCloudPlayUrl(params);
                if (!TextUtils.isEmpty(playUrl)) {
                    params.put("cloud_play_url", playUrl);
                    return params;
                }
            } else if ("stop_cloud_task".equals(op)) {
                String cloudSource = params.optString("cloud_source");
                CloudVideoService.stopCloudUrl(cloudSource);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return super.executeTaskSync(op, params);
    }

    private String getCloudPlayUrl(JSONObject params) {
        String playUrl = "";
        String cloudSource = params.optString("cloud_source");
        String videoUrl = params.optString("play_url");
        // Both fields are required; if either is missing or empty, the lookup is skipped and the
        // empty result is returned.
        if (!TextUtils.isEmpty(videoUrl) && !TextUtils.isEmpty(cloudSource)) {
            playUrl = CloudVideoService.getInstance(mContext).getPlayingUrl(cloudSource,
                    videoUrl, CLOUD_TIMEOUT);
        }
        return playUrl;
    }

    public void stopAsyncTasks() {
    }

    public void release() {
    }
}
