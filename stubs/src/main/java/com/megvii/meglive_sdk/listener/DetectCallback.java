// Stand-in for the MegLive SDK (a camera SDK not served by any registry): startDetect's callback.
package com.megvii.meglive_sdk.listener;

public interface DetectCallback {

    void onDetectFinish(String token, int errorCode, String errorMsg, String data);
}
