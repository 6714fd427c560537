// Stand-in for the hybrid-app engine's script call (a host program, not served by any registry):
// the call's JSON arguments, and the page's callback, which here is whoever made the context.
package com.uzmap.pkg.uzcore.uzmodule;

import org.json.JSONArray;
import org.json.JSONObject;

public class UZModuleContext {

    /** What the page's callback receives: ret and err, one of them null. */
    public interface Callback {
        void onResult(JSONObject ret, JSONObject err);
    }

    private final JSONObject args;
    private final Callback callback;

    public UZModuleContext(JSONObject args, Callback callback) {
        this.args = args;
        this.callback = callback;
    }

    public String optString(String name) {
        return args.optString(name);
    }

    public String optString(String name, String fallback) {
        return args.optString(name, fallback);
    }

    public int optInt(String name, int fallback) {
        return args.optInt(name, fallback);
    }

    public boolean optBoolean(String name, boolean fallback) {
        return args.optBoolean(name, fallback);
    }

    public JSONObject optJSONObject(String name) {
        return args.optJSONObject(name);
    }

    public JSONArray optJSONArray(String name) {
        return args.optJSONArray(name);
    }

    public void success(JSONObject ret) {
        success(ret, true);
    }

    public void success(JSONObject ret, boolean delete) {
        callback.onResult(ret, null);
    }

    public void error(JSONObject ret, JSONObject err, boolean delete) {
        callback.onResult(ret, err);
    }
}
