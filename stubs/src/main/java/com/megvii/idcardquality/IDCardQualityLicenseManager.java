// Stand-in for Megvii's ID-card SDK licence manager (not served by any registry): the licence
// server always refuses, so nothing is cached and checkCachedLicense answers 0.
package com.megvii.idcardquality;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class IDCardQualityLicenseManager {

    private final Context context;

    public IDCardQualityLicenseManager(Context context) {
        this.context = context;
    }

    /** The request that the licence client sends for this device and app. */
    public String getContext(String uuid) {
        try {
            return new JSONObject().put("uuid", uuid).put("package", context.getPackageName()).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Seconds until the cached licence expires; 0: no licence is cached. */
    public long checkCachedLicense() {
        return 0;
    }
}
