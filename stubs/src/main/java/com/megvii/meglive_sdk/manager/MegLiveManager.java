// Stand-in for the MegLive SDK (a camera SDK not served by any registry). There is no camera here:
// preDetect accepts the biz token, and startDetect finishes at once with code 1000 and, as data, a
// JSON text of what the module gave it, so a run shows what was passed on.
package com.megvii.meglive_sdk.manager;

import android.content.Context;

import com.megvii.meglive_sdk.listener.DetectCallback;
import com.megvii.meglive_sdk.listener.PreCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class MegLiveManager {

    private static final MegLiveManager INSTANCE = new MegLiveManager();

    private String bizToken;
    private String language;
    private String host;
    private int verticalDetectionType;

    public static MegLiveManager getInstance() {
        return INSTANCE;
    }

    public void preDetect(Context context, String bizToken, String language, String host,
                          PreCallback callback) {
        this.bizToken = bizToken;
        this.language = language;
        this.host = host;
        callback.onPreStart();
        callback.onPreFinish(bizToken, 1000, "");
    }

    public void setVerticalDetectionType(int verticalDetectionType) {
        this.verticalDetectionType = verticalDetectionType;
    }

    public void startDetect(DetectCallback callback) {
        JSONObject data = new JSONObject();
        try {
            data.put("biz_token", bizToken);
            data.put("language", language);
            data.put("host", host);
            data.put("vertical_detection_type", verticalDetectionType);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        callback.onDetectFinish(bizToken, 1000, "", data.toString());
    }

    public String getVersion() {
        return "MegLive stand-in 1.0";
    }

    public String getBuildInfo() {
        return "MegLive stand-in: no camera, detection answers at once";
    }
}
