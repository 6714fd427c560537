// Stand-in for the MegLive SDK (a camera SDK not served by any registry): preDetect's callback.
package com.megvii.meglive_sdk.listener;

public interface PreCallback {

    void onPreStart();

    void onPreFinish(String token, int errorCode, String errorMsg);
}
