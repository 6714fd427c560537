/*
 * Exposes face liveness detection to the app's script layer in two stages. jsmethod_getBizToken
 * builds a signed multipart request from script options and reference photos and posts it through
 * HttpRequestManager. The biz_token from the response is kept in mBizToken. jsmethod_startDetect
 * then takes a token passed in, or that stored one, records its context and calls preDetect with
 * this module as the callback. onPreFinish starts detection when the preparation step reports
 * 1000, and onDetectFinish replies to the stored context. Unless a token is passed in, getBizToken
 * must succeed before startDetect. The successPublic and errorPulbic overloads wrap every reply in
 * a JSON object with a boolean status.
 */
package com.dorrobex.faceid.zhaofei;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.megvii.meglive_sdk.listener.DetectCallback;
import com.megvii.meglive_sdk.listener.PreCallback;
import com.megvii.meglive_sdk.manager.MegLiveManager;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.ModuleResult;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzkit.UZUtility;
import com.uzmap.pkg.uzkit.data.UZWidgetInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both SDK callback interfaces itself, so one instance serves one detection at a time:
 * each startDetect call overwrites startDetectContext and verticalDetectionType, and the callbacks
 * read them later.
 */
public class UIFaceIDPlusModule extends UZModule implements PreCallback, DetectCallback {

    private final String GET_BIZTOKEN_URL = "https://api.megvii.com/faceid/v3/sdk/get_biz_token";
    private final String SIGN_VERSION = "hmac_sha1";
    /**
     * Set by jsmethod_startDetect and read only in onPreFinish. It stays 0 until a detectionType
     * of 1, 2 or 3 arrives, and any other value keeps the previous setting.
     */
    private int verticalDetectionType = 0;
    private UZModuleContext startDetectContext;
    /**
     * Token from the last successful getBizToken response, used by startDetect as a fallback.
     * optString gives an empty string when the response has no biz_token field.
     */
    private String mBizToken;

    public UIFaceIDPlusModule(UZWebView webView) {
        super(webView);
    }

    /**
     * Checks the options, gathers comparison data, signs the request and sends it. Each failed
     * check replies through errorPulbic and returns before any network call.
     */
    public void jsmethod_getBizToken(final UZModuleContext moduleContext) {

        String apiKey = moduleContext.optString("apiKey");
        String secret = moduleContext.optString("secret");
        if (TextUtils.isEmpty(apiKey) || TextUtils.isEmpty(secret)) {
            errorPulbic(moduleContext, -1, "apiKey or secret is null");
            return;
        }
        int liveType = moduleContext.optInt("liveType", 0); //0-动作活体，1-静默活体
        int comType = moduleContext.optInt("comType", 0); //0-云端比对，1-人证比对
        String idcardName = moduleContext.optString("idcardName");
        String idcardNum = moduleContext.optString("idcardNum");
        // A uuid given by the caller is used as is; otherwise a random one is made on each call.
        // It is cleared for identity-card comparison and sent only for cloud comparison.
        String uuid = moduleContext.optString("uuid", UUID.randomUUID().toString());//人脸库TAG，选填项，比对类型为云端比对的时候使用
        String path1 = moduleContext.optString("path1");
        String path2 = moduleContext.optString("path2");
        String bizNo = moduleContext.optString("bizNo");
        int liveness_timeout = moduleContext.optInt("timeout", -1);
        int liveness_action_count = moduleContext.optInt("actionCount", 3);
        int verbose = moduleContext.optInt("verbose", 0);
        int security_level = moduleContext.optInt("level", 2);
        int force_compare = moduleContext.optInt("forceCompare", 0);

        // Any liveType other than 1 falls back to "meglive", and any comType other than 1 to "0".
        // For example, comType 2 behaves as 0.
        String livenessType = liveType == 1 ? "still" : "meglive";
        String comparisonType = comType == 1 ? "1" : "0";

        byte[] image_ref1 = null;//比对照片1的数据流，比对类型为云端比对的时候使用
        byte[] image_ref2 = null;//用于和图片1比对的照片的数据流，选填项，比对类型为云端比对的时候使用

        // Identity comparison needs both name and number. Cloud comparison needs a readable image
        // at path1, while path2 is dropped without error if it is empty or cannot be decoded.
        if ("1".equals(comparisonType)) {
            if (TextUtils.isEmpty(idcardName) || TextUtils.isEmpty(idcardNum)) {
                errorPulbic(moduleContext, -1, "idcardName or idcardNum is null");
                return;
            }
            uuid = "";
        } else {
            Bitmap bitmap1 = getBitmapFromLocal(path1, getWidgetInfo());
            if (bitmap1 == null) {
                errorPulbic(moduleContext, -1, "path1 is not find");
                return;
            }
            // Images are re-encoded as PNG bytes by bitmapToByte, whatever format the source file
            // had.
            image_ref1 = bitmapToByte(bitmap1);
            Bitmap bitmap2 = getBitmapFromLocal(path2, getWidgetInfo());
            if (bitmap2 != null) {
                image_ref2 = bitmapToByte(bitmap2);
            }
        }

        // The signature covers whole seconds from now to six minutes ahead. With the clock at
        // 10,000 ms, start is 10 and finish is (10,000 + 360,000) / 1000 = 370.
        long start_time = System.currentTimeMillis() / 1000;
        long finish_time = (System.currentTimeMillis() + 1000 * 60 * 6) / 1000;
        String sign = GenerateSign.appSign(apiKey, secret, start_time, finish_time);

        MultipartEntity params = new MultipartEntity();
        params.addStringPart("sign", sign);
        params.addStringPart("sign_version", SIGN_VERSION);
        params.addStringPart("liveness_type", livenessType);
        params.addStringPart("comparison_type", comparisonType);
        // comparisonType is only ever "1" or "0", so the else-if branch runs whenever the first
        // one does not.
        if ("1".equals(comparisonType)) {
            params.addStringPart("idcard_name", idcardName);
            params.addStringPart("idcard_number", idcardNum);
        } else if ("0".equals(comparisonType)) {
            params.addStringPart("uuid", uuid);
            params.addBinaryPart("image_ref1", image_ref1);
            if (image_ref2 != null) {
                params.addBinaryPart("image_ref2", image_ref2);
            }
        }
        if (!TextUtils.isEmpty(bizNo)) {
            params.addStringPart("biz_no", bizNo);
        }

        // Optional fields are sent only in range: timeout only if positive (the default -1 leaves
        // it out), action count only for "meglive", security_level only from 1 to 4, and
        // force_compare only for 0 or 1. verbose is always sent.
        if (liveness_timeout > 0) {
            params.addStringPart("liveness_timeout", String.valueOf(liveness_timeout));
        }
        if ("meglive".equals(livenessType)) {
            params.addStringPart("liveness_action_count", String.valueOf(liveness_action_count));
        }
        params.addStringPart("verbose", String.valueOf(verbose));
        if (security_level >= 1 && security_level <= 4) {
            params.addStringPart("security_level", String.valueOf(security_level));
        }
        if (force_compare == 0 || force_compare == 1) {
            params.addStringPart("force_compare", String.valueOf(force_compare));
        }
        // The reply comes through a callback. On success the whole parsed response goes back under
        // "data" and its biz_token is stored. A parse error, or an HTTP failure with its status
        // code and raw body text, goes to errorPulbic.
        HttpRequestManager.getInstance().getBizToken(context(), GET_BIZTOKEN_URL, params, new HttpRequestCallBack() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    mBizToken = jsonObject.optString("biz_token");
                    successPublic(moduleContext, "data", jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                    errorPulbic(moduleContext, -1, e.getMessage());
                }
            }

            @Override
            public void onFailure(int statusCode, byte[] responseBody) {
                errorPulbic(moduleContext, statusCode, new String(responseBody));
            }
        });
    }

    /**
     * The context is stored first so the asynchronous callbacks can reply to it. A token in the
     * options takes precedence over mBizToken.
     */
    public void jsmethod_startDetect(final UZModuleContext moduleContext) {
        this.startDetectContext = moduleContext;
        String bizToken = moduleContext.optString("bizToken");
        if (TextUtils.isEmpty(bizToken)) {
            if (TextUtils.isEmpty(mBizToken)) {
                errorPulbic(moduleContext, -1, "bizToken is not find");
                return;
            } else {
                bizToken = mBizToken;
            }
        }
        int language = moduleContext.optInt("language", 0); //0-中文，1-英文
        String host = moduleContext.optString("host", "https://api.megvii.com");
        // A language of 1 selects "en"; every other value, including the default 0, gives "zh".
        String language_ = language == 1 ? "en" : "zh";
        // detectionType 1/2/3 maps to the SDK's vertical detection type 0/1/2
        int detectionType = moduleContext.optInt("detectionType", 1);
        if (detectionType == 1) {
            verticalDetectionType = 0;
        } else if (detectionType == 2) {
            verticalDetectionType = 1;
        } else if (detectionType == 3) {
            verticalDetectionType = 2;
        }
        // This call only starts the preparation step; detection itself begins in onPreFinish.
        MegLiveManager.getInstance().preDetect(context(), bizToken, language_, host, this);
    }

    /**
     * Nothing is done when preparation begins, but the interface requires the method.
     */
    @Override
    public void onPreStart() {

    }

    /**
     * 1000 is the only code treated as success here and in onDetectFinish. The vertical type is
     * applied to the SDK just before detection starts, using the value saved by
     * jsmethod_startDetect.
     */
    @Override
    public void onPreFinish(String token, int errorCode, String errorMsg) {
        if (errorCode == 1000) {
            MegLiveManager.getInstance().setVerticalDetectionType(verticalDetectionType);
            //先做preDetect操作，然后在onPreFinish中做startDetect操作
            MegLiveManager.getInstance().startDetect(this);
        } else {
            errorPulbic(startDetectContext, errorCode, errorMsg);
        }
    }

    /**
     * On success the token and the SDK's result string go back as they are; the result is not
     * parsed into JSON.
     */
    @Override
    public void onDetectFinish(String token, int errorCode, String errorMsg, String resultString) {
        if (errorCode == 1000) {
            successPublic(startDetectContext, "token", token, "data", resultString);
        } else {
            errorPulbic(startDetectContext, errorCode, errorMsg);
        }
    }

    /**
     * Synchronous script methods return their value straight to the caller through ModuleResult
     * instead of a callback.
     */
    public ModuleResult jsmethod_getSdkVersion_sync(UZModuleContext moduleContext) {
        String version = MegLiveManager.getInstance().getVersion();
        return new ModuleResult(version);
    }

    public ModuleResult jsmethod_getSdkBuildInfo_sync(UZModuleContext moduleContext) {
        String buildInfo = MegLiveManager.getInstance().getBuildInfo();
        return new ModuleResult(buildInfo);
    }

    /**
     * Resolves a widget-relative path to a real one and decodes it. An empty path or a stream that
     * cannot be decoded yields null, which the caller treats as no image.
     */
    public Bitmap getBitmapFromLocal(String path, UZWidgetInfo widgetInfo) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        path = UZUtility.makeRealPath(path, widgetInfo);
        Bitmap bitmap = null;
        try {
            InputStream is = UZUtility.guessInputStream(path);
            bitmap = BitmapFactory.decodeStream(is);
            if (null != is) {
                is.close();
            }
        } catch (Exception e) {
        }
        return bitmap;
    }

    /**
     * PNG is lossless, so the quality value has no effect, and the output holds the full bitmap.
     */
    private byte[] bitmapToByte(Bitmap bitmap) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
        return bos.toByteArray();
    }

    /**
     * Every success overload sets status true (or the given flag), passes false to success, and
     * sends nothing when the context is null.
     */
    public void successPublic(UZModuleContext moduleContext) {
        successPublic(moduleContext, true);
    }

    public void successPublic(UZModuleContext moduleContext, boolean status) {
        JSONObject returnJson = new JSONObject();
        try {
            returnJson.put("status", status);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (null != moduleContext) {
            moduleContext.success(returnJson, false);
        }
    }

    public void successPublic(UZModuleContext moduleContext, int code, String msg) {
        JSONObject returnJson = new JSONObject();
        try {
            returnJson.put("status", true);
            returnJson.put("code", code);
            returnJson.put("msg", msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (null != moduleContext) {
            moduleContext.success(returnJson, false);
        }
    }

    public void successPublic(UZModuleContext moduleContext, String key, Object value) {
        JSONObject returnJson = new JSONObject();
        try {
            returnJson.put("status", true);
            if (!TextUtils.isEmpty(key)) {
                returnJson.put(key, value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (null != moduleContext) {
            moduleContext.success(returnJson, false);
        }
    }

    public void successPublic(UZModuleContext moduleContext, String eventType) {
        // Only status and eventType are sent; no other fields are added.
        successPublic(moduleContext, eventType, null, null, null, null);
    }

    public void successPublic(UZModuleContext moduleContext, String eventType, String key, Object value) {
        successPublic(moduleContext, eventType, key, value, null, null);
    }

    /**
     * onDetectFinish reaches this overload through its five arguments. Unlike the eventType
     * versions, it adds no eventType field.
     */
    public void successPublic(UZModuleContext moduleContext, String key, Object value, String key1, Object value1) {
        JSONObject returnJson = new JSONObject();
        try {
            returnJson.put("status", true);
            if (!TextUtils.isEmpty(key)) {
                returnJson.put(key, value);
            }
            if (!TextUtils.isEmpty(key1)) {
                returnJson.put(key1, value1);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (null != moduleContext) {
            moduleContext.success(returnJson, false);
        }
    }

    /**
     * Empty keys are skipped. eventType is always put, and org.json's put with a null value leaves
     * the key out, so a null eventType sends status alone.
     */
    public void successPublic(UZModuleContext moduleContext, String eventType, String key, Object value, String key1, Object value1) {
        JSONObject returnJson = new JSONObject();
        try {
            returnJson.put("status", true);
            returnJson.put("eventType", eventType);
            if (!TextUtils.isEmpty(key)) {
                returnJson.put(key, value);
            }
            if (!TextUtils.isEmpty(key1)) {
                returnJson.put(key1, value1);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (null != moduleContext) {
            moduleContext.success(returnJson, false);
        }
    }

    /**
     * Errors go out as two objects: status false in the first, and code plus message in the
     * second.
     */
    public void errorPulbic(UZModuleContext moduleContext, int code, String msg) {
        JSONObject returnJson = new JSONObject();
        JSONObject errorJson = new JSONObject();
        try {
            returnJson.put("status", false);
            errorJson.put("code", code);
            errorJson.put("msg", msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (null != moduleContext) {
            moduleContext.error(returnJson, errorJson, false);
        }
    }

    /**
     * Puts a value only for a non-empty key and prints any JSONException instead of throwing it.
     */
    public void setJSONObject(JSONObject mJSONObject, String key, Object value) {
        try {
            if (!TextUtils.isEmpty(key)) {
                mJSONObject.put(key, value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
