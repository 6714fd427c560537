/*
 * Exposes Umeng analytics calls (SDK setup, custom events, page timing, account sign-in and shared
 * event properties) to the page's JavaScript as jsmethod_ methods. Each method reads named values
 * from its UZModuleContext and rejects a missing or empty required value. Otherwise it calls
 * UMConfigure or MobclickAgent once and replies. Plain methods answer through success or error: a
 * {"status": bool} object, plus a separate {"msg": ...} object on error. Methods ending in _sync
 * instead return a ModuleResult, with status and msg in one object. Both kinds build their replies
 * through setJSONObject. The SDK is initialised either by the delegate from configuration at
 * startup or by jsmethod_initUMSdk.
 */
package com.dorrobex.umanlytics;

import android.text.TextUtils;

import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.ModuleResult;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no fields. The only state involved lives inside the SDK, reached through static
 * MobclickAgent and UMConfigure calls with the context() inherited from UZModule.
 */
public class UMAnalyticsModule extends UZModule {

    public UMAnalyticsModule(UZWebView webView) {
        super(webView);
    }


    /**
     *初始化统计SDK
     *@param appkey：参数为必填
     *@param channel：参数非必填
     *@param deviceType：参数非必填，默认为1
     *@param pushSecret：参数非必填
     */

    public void jsmethod_initUMSdk(UZModuleContext moduleContext) {
        String appkey = moduleContext.optString("appkey");
        String channel = moduleContext.optString("channel");
        // When deviceType is absent it defaults to 1, the same value the delegate passes at
        // startup.
        int deviceType = moduleContext.optInt("deviceType", 1);
        String pushSecret = moduleContext.optString("pushSecret");

        // The appkey is the only required value; channel and pushSecret go to init as read, even
        // when empty.
        if (TextUtils.isEmpty(appkey)) {
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret, "status", false);
            setJSONObject(err, "msg", "appkey is null");
            moduleContext.error(ret, err, true);
            return;
        }

        // Nothing here checks whether the SDK was already initialised, so a second call runs init
        // again with the new values.
        UMConfigure.init(context(), appkey, channel, deviceType, pushSecret);
        //统计进程信息
        UMConfigure.setProcessEvent(true);

        // Success is reported as soon as init returns. This method only reports a failure when the
        // appkey is missing.
        JSONObject ret = new JSONObject();
        setJSONObject(ret, "status", true);
        moduleContext.success(ret, true);
    }




/*---------------------------------事件统计部分--------------------------------*/

    /**
     *自定义事件: 一个简单的计数事件
     *@param eventId：参数为必填
     */

    public void jsmethod_onEvent(UZModuleContext moduleContext) {
        String eventId = moduleContext.optString("eventId");

        // Rejects both a missing key and an empty string, since TextUtils.isEmpty is true for null
        // and for "".
        if (TextUtils.isEmpty(eventId)) {
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret, "status", false);
            setJSONObject(err, "msg", "eventId is null");
            moduleContext.error(ret, err, true);
            return;
        }

        // Records a plain count for eventId with no attributes.
        MobclickAgent.onEvent(context(), eventId);

        JSONObject ret = new JSONObject();
        setJSONObject(ret, "status", true);
        moduleContext.success(ret, true);

    }


    /**
     *自定义事件: 为事件指定label
     *@param eventId：参数为必填
     *@param label：参数为必填
     */

    public void jsmethod_onEventWithLabel(UZModuleContext moduleContext) {
        String eventId = moduleContext.optString("eventId");
        String label = moduleContext.optString("label");

        // Both values are required; a failure in either gives the same combined message.
        if (TextUtils.isEmpty(eventId) || TextUtils.isEmpty(label)) {
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret, "status", false);
            setJSONObject(err, "msg", "eventId or label is null");
            moduleContext.error(ret, err, true);
            return;
        }

        // The label is passed as the third argument of onEvent, the form that attaches a label to
        // the count.
        MobclickAgent.onEvent(context(), eventId, label);

        JSONObject ret = new JSONObject();
        setJSONObject(ret, "status", true);
        moduleContext.success(ret, true);

    }




    /**
     *自定义事件: 带自定义事件属性
     *@param eventId：参数为必填
     *@param parameters：参数非必填，为josn格式，如：{"key1":"val1","key2":"val2"...},只保留字符串和整数类型的value，整数转为字符串
     */

    public void jsmethod_onEventWithParameters(UZModuleContext moduleContext) {
        String eventId = moduleContext.optString("eventId");
        // The parameters object is optional: a missing or non-object value yields null here.
        JSONObject parameters = moduleContext.optJSONObject("parameters");

        if (TextUtils.isEmpty(eventId)) {
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret, "status", false);
            setJSONObject(err, "msg", "eventId is null");
            moduleContext.error(ret, err, true);
            return;
        }

        Map<String, Object> map = new HashMap<String, Object>();

        // Without parameters the event is still sent, with an empty map.
        if (parameters != null) {
            Iterator it = parameters.keys();
            String key;
            Object val;
            while (it.hasNext()) {
                key = String.valueOf(it.next());
                val = parameters.opt(key);
                // A JSON null arrives as JSONObject.NULL rather than Java null. It fails both type
                // checks below and is dropped as well.
                if (val == null) {
                    continue;
                }
                // Keeps Integer and String values only, turning integers into text. For example
                // {"a":1,"b":"x","c":true,"d":2.5} becomes {"a":"1","b":"x"}, while a Long,
                // Double, Boolean, array or nested object is silently dropped.
                if (val instanceof Integer) {
                    map.put(key, String.valueOf(val));
                }else if (val instanceof String) {
                    map.put(key, val);
                }
            }
        }

        // Goes through onEventObject, the same SDK call jsmethod_onEventObject uses; only the
        // filtering before it differs.
        MobclickAgent.onEventObject(context(), eventId, map);

        JSONObject ret = new JSONObject();
        setJSONObject(ret, "status", true);
        moduleContext.success(ret, true);

    }

    /**
     *自定义事件: 带自定义事件属性
     *@param eventId：参数为必填
     *@param parameters：参数非必填，为josn格式，如：{"key1":"val1","key2":"val2"...},里面的value可以是任意类型
     */

    public void jsmethod_onEventObject(UZModuleContext moduleContext) {
        String eventId = moduleContext.optString("eventId");
        JSONObject parameters = moduleContext.optJSONObject("parameters");

        if (TextUtils.isEmpty(eventId)) {
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret, "status", false);
            setJSONObject(err, "msg", "eventId is null");
            moduleContext.error(ret, err, true);
            return;
        }

        Map<String, Object> map = new HashMap<String, Object>();

        if (parameters != null) {
            Iterator it = parameters.keys();
            String key;
            while (it.hasNext()) {
                key = String.valueOf(it.next());
                // Every value is copied unfiltered, including JSONObject.NULL, nested JSONObject
                // or JSONArray values and any number type. What the SDK keeps is up to
                // onEventObject.
                map.put(key, parameters.opt(key));
            }
        }

        MobclickAgent.onEventObject(context(), eventId, map);

        JSONObject ret = new JSONObject();
        setJSONObject(ret, "status", true);
        moduleContext.success(ret, true);

    }



    /**
     *按duration统计事件: 开发者自行计算事件, 按计算的结果传值给sdk
     *@param eventId：参数为必填
     *@param parameters：参数非必填，为josn格式，如：{"key1":"val1","key2":"val2"...},只保留字符串和整数类型的value，整数转为字符串
     *@param du：参数默认为0
     */

    public void jsmethod_onEventValue(UZModuleContext moduleContext) {
        String eventId = moduleContext.optString("eventId");
        JSONObject parameters = moduleContext.optJSONObject("parameters");
        // du defaults to 0 when absent and is passed unchanged as the event's computed value.
        int du = moduleContext.optInt("du", 0);

        if (TextUtils.isEmpty(eventId)) {
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret, "status", false);
            setJSONObject(err, "msg", "eventId is null");
            moduleContext.error(ret, err, true);
            return;
        }

        // The map is String-to-String because of how it is passed to onEventValue, so kept Strings
        // are cast and Integers converted. Other types are dropped as in
        // jsmethod_onEventWithParameters.
        Map<String, String> map = new HashMap<String, String>();

        if (parameters != null) {
            Iterator it = parameters.keys();
            String key;
            Object val;
            while (it.hasNext()) {
                key = String.valueOf(it.next());
                val = parameters.opt(key);
                if (val == null) {
                    continue;
                }
                if (val instanceof Integer) {
                    map.put(key, String.valueOf(val));
                }else if (val instanceof String) {
                    map.put(key, (String)val);
                }
            }
        }

        // The attribute map and du go in the same call, so one event carries both.
        MobclickAgent.onEventValue(context(), eventId, map, du);

        JSONObject ret = new JSONObject();
        setJSONObject(ret, "status", true);
        moduleContext.success(ret, true);

    }

    /**
     *自定义事件: 第一次启动事件
     *@param eventIdList：参数为必填，为josn格式，如：["key1","key2"....]
     */

    public void jsmethod_setFirstLaunchEvent(UZModuleContext moduleContext) {
        JSONArray eventIdList = moduleContext.optJSONArray("eventIdList");

        // Rejects a missing array and an empty one alike. An empty list never reaches
        // setFirstLaunchEvent.
        if (eventIdList == null || eventIdList.length() == 0) {
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret, "status", false);
            setJSONObject(err, "msg", "eventIdList is null");
            moduleContext.error(ret, err, true);
            return;
        }

        List<String> list = new ArrayList<String>();
        // Each element is read with optString, so non-strings become their text form; for example
        // [7,"launch"] gives ["7","launch"].
        for (int i = 0; i < eventIdList.length(); i++) {
            list.add(eventIdList.optString(i));
        }

        MobclickAgent.setFirstLaunchEvent(context(), list);

        JSONObject ret = new JSONObject();
        setJSONObject(ret, "status", true);
        moduleContext.success(ret, true);

    }



/*-------------------------------页面统计部分----------------------------------*/


    /**
     *页面统计: 页面开始
     *@param pageName：参数为必填
     */

    public void jsmethod_onPageStart(UZModuleContext moduleContext) {
        String pageName = moduleContext.optString("pageName");

        // Neither page method keeps any record of open pages. Each forwards only its own pageName.
        if (TextUtils.isEmpty(pageName)) {
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret, "status", false);
            setJSONObject(err, "msg", "pageName is null");
            moduleContext.error(ret, err, true);
            return;
        }

        // Marks the start of the named page. jsmethod_onPageEnd marks its end with the same name.
        MobclickAgent.onPageStart(pageName);

        JSONObject ret = new JSONObject();
        setJSONObject(ret, "status", true);
        moduleContext.success(ret, true);

    }



    /**
     *页面统计: 页面结束
     *@param pageName：参数为必填
     */

    public void jsmethod_onPageEnd(UZModuleContext moduleContext) {
        String pageName = moduleContext.optString("pageName");

        if (TextUtils.isEmpty(pageName)) {
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret, "status", false);
            setJSONObject(err, "msg", "pageName is null");
            moduleContext.error(ret, err, true);
            return;
        }

        MobclickAgent.onPageEnd(pageName);

        JSONObject ret = new JSONObject();
        setJSONObject(ret, "status", true);
        moduleContext.success(ret, true);

    }



/*----------------------------帐号统计部分--------------------------------*/



    /**
     * 帐号登录
     *@param puid：参数为必填
     */

    public void jsmethod_onProfileSignIn(UZModuleContext moduleContext) {
        String puid = moduleContext.optString("puid");

        // Only an empty or missing puid is rejected; its content is passed on unchecked.
        if (TextUtils.isEmpty(puid)) {
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret, "status", false);
            setJSONObject(err, "msg", "puid is null");
            moduleContext.error(ret, err, true);
            return;
        }

        MobclickAgent.onProfileSignIn(puid);

        JSONObject ret = new JSONObject();
        setJSONObject(ret, "status", true);
        moduleContext.success(ret, true);

    }


    /**
     * 带有帐号来源的登录统计调用
     *@param puid：参数为必填
     *@param provider：参数为必填
     */

    public void jsmethod_onProfileSignInWithProvider(UZModuleContext moduleContext) {
        String puid = moduleContext.optString("puid");
        String provider = moduleContext.optString("provider");

        // Both the account id and its source are required.
        if (TextUtils.isEmpty(puid) || TextUtils.isEmpty(provider)) {
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret, "status", false);
            setJSONObject(err, "msg", "puid or provider is null");
            moduleContext.error(ret, err, true);
            return;
        }

        // The argument order is provider first, then puid, unlike the order in which they are
        // read.
        MobclickAgent.onProfileSignIn(provider, puid);

        JSONObject ret = new JSONObject();
        setJSONObject(ret, "status", true);
        moduleContext.success(ret, true);

    }




    /**
     * Takes no parameters and always reports success.
     */
    public void jsmethod_onProfileSignOff(UZModuleContext moduleContext) {
        MobclickAgent.onProfileSignOff();

        JSONObject ret = new JSONObject();
        setJSONObject(ret, "status", true);
        moduleContext.success(ret, true);

    }



/*------------------------------设置公共的属性------------------------------*/


    public void jsmethod_registerPreProperties(UZModuleContext moduleContext) {
        JSONObject properties = moduleContext.optJSONObject("properties");

        // Only a missing or non-object value is rejected. An empty {} passes and is forwarded.
        if (properties == null) {
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret, "status", false);
            setJSONObject(err, "msg", "properties is null");
            moduleContext.error(ret, err, true);
            return;
        }

        // The JSONObject is handed to the SDK as received, with no filtering of value types.
        MobclickAgent.registerPreProperties(context(), properties);

        JSONObject ret = new JSONObject();
        setJSONObject(ret, "status", true);
        moduleContext.success(ret, true);

    }


    public void jsmethod_unregisterPreProperty(UZModuleContext moduleContext) {
        String propertyName = moduleContext.optString("propertyName");

        // Removal works on one property name at a time; use jsmethod_clearPreProperties to drop
        // all of them.
        if (TextUtils.isEmpty(propertyName)) {
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret, "status", false);
            setJSONObject(err, "msg", "propertyName is null");
            moduleContext.error(ret, err, true);
            return;
        }

        MobclickAgent.unregisterPreProperty(context(), propertyName);

        JSONObject ret = new JSONObject();
        setJSONObject(ret, "status", true);
        moduleContext.success(ret, true);

    }


    public void jsmethod_getPreProperties(UZModuleContext moduleContext) {
        // The returned object is placed under "properties" in the reply. If it is null,
        // JSONObject.put removes the key, so the reply carries only status.
        JSONObject preProperties = MobclickAgent.getPreProperties(context());

        JSONObject ret = new JSONObject();
        setJSONObject(ret, "status", true);
        setJSONObject(ret, "properties", preProperties);
        moduleContext.success(ret, true);

    }


    public void jsmethod_clearPreProperties(UZModuleContext moduleContext) {
        // Clears every property registered with jsmethod_registerPreProperties, and always reports
        // success.
        MobclickAgent.clearPreProperties(context());

        JSONObject ret = new JSONObject();
        setJSONObject(ret, "status", true);
        moduleContext.success(ret, true);

    }



/*--------------------------------Sync方法------------------------------------------*/

    public void setJSONObject(JSONObject jsonObject, String key, Object value) {
        // Shared by every reply builder. An empty or null key is skipped without error.
        if (!TextUtils.isEmpty(key)) {
            try {
                jsonObject.put(key, value);
            } catch (JSONException e) {
                // JSONException from put (for example a NaN or infinite double) is only printed,
                // so the reply is sent without that key.
                e.printStackTrace();
            }
        }
    }


    /**
     * The _sync methods run the same checks and SDK calls as their plain counterparts. They return
     * the reply directly and put status and msg together in one object instead of using error and
     * success.
     */
    public ModuleResult jsmethod_onEventSync_sync(UZModuleContext moduleContext) {
        String eventId = moduleContext.optString("eventId");

        if (TextUtils.isEmpty(eventId)) {
            JSONObject ret = new JSONObject();
            setJSONObject(ret, "status", false);
            setJSONObject(ret, "msg", "eventId is null");
            // On failure the SDK is not called, and the caller receives {"status": false, "msg":
            // ...}.
            return new ModuleResult(ret);
        }

        MobclickAgent.onEvent(context(), eventId);

        JSONObject ret = new JSONObject();
        setJSONObject(ret, "status", true);
        return new ModuleResult(ret);

    }


    public ModuleResult jsmethod_onEventWithLabelSync_sync(UZModuleContext moduleContext) {
        String eventId = moduleContext.optString("eventId");
        String label = moduleContext.optString("label");

        // Same combined message as the plain label method when either value is empty.
        if (TextUtils.isEmpty(eventId) || TextUtils.isEmpty(label)) {
            JSONObject ret = new JSONObject();
            setJSONObject(ret, "status", false);
            setJSONObject(ret, "msg", "eventId or label is null");
            return new ModuleResult(ret);
        }

        MobclickAgent.onEvent(context(), eventId, label);

        JSONObject ret = new JSONObject();
        setJSONObject(ret, "status", true);
        return new ModuleResult(ret);

    }




    /**
     * Applies the same Integer/String-only filter as jsmethod_onEventWithParameters before calling
     * onEventObject.
     */
    public ModuleResult jsmethod_onEventWithParametersSync_sync(UZModuleContext moduleContext) {
        String eventId = moduleContext.optString("eventId");
        JSONObject parameters = moduleContext.optJSONObject("parameters");

        if (TextUtils.isEmpty(eventId)) {
            JSONObject ret = new JSONObject();
            setJSONObject(ret, "status", false);
            setJSONObject(ret, "msg", "eventId is null");
            return new ModuleResult(ret);
        }

        Map<String, Object> map = new HashMap<String, Object>();

        if (parameters != null) {
            Iterator it = parameters.keys();
            String key;
            Object val;
            while (it.hasNext()) {
                key = String.valueOf(it.next());
                val = parameters.opt(key);
                if (val == null) {
                    continue;
                }
                if (val instanceof Integer) {
                    map.put(key, String.valueOf(val));
                }else if (val instanceof String) {
                    map.put(key, val);
                }
            }
        }

        MobclickAgent.onEventObject(context(), eventId, map);

        JSONObject ret = new JSONObject();
        setJSONObject(ret, "status", true);
        return new ModuleResult(ret);

    }



    /**
     * Copies every parameter value unfiltered, as jsmethod_onEventObject does.
     */
    public ModuleResult jsmethod_onEventObjectSync_sync(UZModuleContext moduleContext) {
        String eventId = moduleContext.optString("eventId");
        JSONObject parameters = moduleContext.optJSONObject("parameters");

        if (TextUtils.isEmpty(eventId)) {
            JSONObject ret = new JSONObject();
            setJSONObject(ret, "status", false);
            setJSONObject(ret, "msg", "eventId is null");
            return new ModuleResult(ret);
        }

        Map<String, Object> map = new HashMap<String, Object>();

        if (parameters != null) {
            Iterator it = parameters.keys();
            String key;
            while (it.hasNext()) {
                key = String.valueOf(it.next());
                map.put(key, parameters.opt(key));
            }
        }

        MobclickAgent.onEventObject(context(), eventId, map);

        JSONObject ret = new JSONObject();
        setJSONObject(ret, "status", true);
        return new ModuleResult(ret);

    }



    /**
     * du defaults to 0. Only Integer and String attributes reach the String-to-String map.
     */
    public ModuleResult jsmethod_onEventValueSync_sync(UZModuleContext moduleContext) {
        String eventId = moduleContext.optString("eventId");
        JSONObject parameters = moduleContext.optJSONObject("parameters");
        int du = moduleContext.optInt("du", 0);

        if (TextUtils.isEmpty(eventId)) {
            JSONObject ret = new JSONObject();
            setJSONObject(ret, "status", false);
            setJSONObject(ret, "msg", "eventId is null");
            return new ModuleResult(ret);
        }

        Map<String, String> map = new HashMap<String, String>();

        if (parameters != null) {
            Iterator it = parameters.keys();
            String key;
            Object val;
            while (it.hasNext()) {
                key = String.valueOf(it.next());
                val = parameters.opt(key);
                if (val == null) {
                    continue;
                }
                if (val instanceof Integer) {
                    map.put(key, String.valueOf(val));
                }else if (val instanceof String) {
                    map.put(key, (String)val);
                }
            }
        }

        MobclickAgent.onEventValue(context(), eventId, map, du);

        JSONObject ret = new JSONObject();
        setJSONObject(ret, "status", true);
        return new ModuleResult(ret);

    }



    /**
     * An empty or missing array is rejected before any list is built.
     */
    public ModuleResult jsmethod_setFirstLaunchEventSync_sync(UZModuleContext moduleContext) {
        JSONArray eventIdList = moduleContext.optJSONArray("eventIdList");

        if (eventIdList == null || eventIdList.length() == 0) {
            JSONObject ret = new JSONObject();
            setJSONObject(ret, "status", false);
            setJSONObject(ret, "msg", "eventIdList is null");
            return new ModuleResult(ret);
        }

        List<String> list = new ArrayList<String>();
        for (int i = 0; i < eventIdList.length(); i++) {
            // Each element is converted to text with optString, so numeric ids arrive as strings.
            list.add(eventIdList.optString(i));
        }

        MobclickAgent.setFirstLaunchEvent(context(), list);

        JSONObject ret = new JSONObject();
        setJSONObject(ret, "status", true);
        return new ModuleResult(ret);

    }




    /**
     * Page start and end carry no state between them here, as in the plain versions.
     */
    public ModuleResult jsmethod_onPageStartSync_sync(UZModuleContext moduleContext) {
        String pageName = moduleContext.optString("pageName");

        if (TextUtils.isEmpty(pageName)) {
            JSONObject ret = new JSONObject();
            setJSONObject(ret, "status", false);
            setJSONObject(ret, "msg", "pageName is null");
            return new ModuleResult(ret);
        }

        MobclickAgent.onPageStart(pageName);

        JSONObject ret = new JSONObject();
        setJSONObject(ret, "status", true);
        return new ModuleResult(ret);

    }




    public ModuleResult jsmethod_onPageEndSync_sync(UZModuleContext moduleContext) {
        String pageName = moduleContext.optString("pageName");

        if (TextUtils.isEmpty(pageName)) {
            JSONObject ret = new JSONObject();
            setJSONObject(ret, "status", false);
            setJSONObject(ret, "msg", "pageName is null");
            return new ModuleResult(ret);
        }

        MobclickAgent.onPageEnd(pageName);

        JSONObject ret = new JSONObject();
        setJSONObject(ret, "status", true);
        return new ModuleResult(ret);

    }



    public ModuleResult jsmethod_onProfileSignInSync_sync(UZModuleContext moduleContext) {
        String puid = moduleContext.optString("puid");

        if (TextUtils.isEmpty(puid)) {
            JSONObject ret = new JSONObject();
            setJSONObject(ret, "status", false);
            setJSONObject(ret, "msg", "puid is null");
            return new ModuleResult(ret);
        }

        MobclickAgent.onProfileSignIn(puid);

        JSONObject ret = new JSONObject();
        setJSONObject(ret, "status", true);
        return new ModuleResult(ret);

    }



    /**
     * Like the plain version, the provider is passed before the puid.
     */
    public ModuleResult jsmethod_onProfileSignInWithProviderSync_sync(UZModuleContext moduleContext) {
        String puid = moduleContext.optString("puid");
        String provider = moduleContext.optString("provider");

        if (TextUtils.isEmpty(puid) || TextUtils.isEmpty(provider)) {
            JSONObject ret = new JSONObject();
            setJSONObject(ret, "status", false);
            setJSONObject(ret, "msg", "puid or provider is null");
            return new ModuleResult(ret);
        }

        MobclickAgent.onProfileSignIn(provider, puid);

        JSONObject ret = new JSONObject();
        setJSONObject(ret, "status", true);
        return new ModuleResult(ret);

    }


    /**
     * Returns a bare boolean true rather than a status object, so callers see a different result
     * shape here.
     */
    public ModuleResult jsmethod_onProfileSignOffSync_sync(UZModuleContext moduleContext) {
        MobclickAgent.onProfileSignOff();

        return new ModuleResult(true);

    }



    public ModuleResult jsmethod_registerPrePropertiesSync_sync(UZModuleContext moduleContext) {
        JSONObject properties = moduleContext.optJSONObject("properties");

        // An empty {} passes this check; only a missing or non-object value fails.
        if (properties == null) {
            JSONObject ret = new JSONObject();
            setJSONObject(ret, "status", false);
            setJSONObject(ret, "msg", "properties is null");
            return new ModuleResult(ret);
        }

        MobclickAgent.registerPreProperties(context(), properties);

        JSONObject ret = new JSONObject();
        setJSONObject(ret, "status", true);
        return new ModuleResult(ret);

    }


    public ModuleResult jsmethod_unregisterPrePropertySync_sync(UZModuleContext moduleContext) {
        String propertyName = moduleContext.optString("propertyName");

        // The propertyName must be non-empty; it is forwarded unchanged.
        if (TextUtils.isEmpty(propertyName)) {
            JSONObject ret = new JSONObject();
            setJSONObject(ret, "status", false);
            setJSONObject(ret, "msg", "propertyName is null");
            return new ModuleResult(ret);
        }

        MobclickAgent.unregisterPreProperty(context(), propertyName);

        JSONObject ret = new JSONObject();
        setJSONObject(ret, "status", true);
        return new ModuleResult(ret);

    }


    /**
     * Unlike jsmethod_getPreProperties, returns the SDK's object itself with no status wrapper.
     */
    public ModuleResult jsmethod_getPrePropertiesSync_sync(UZModuleContext moduleContext) {
        JSONObject preProperties = MobclickAgent.getPreProperties(context());

        return new ModuleResult(preProperties);

    }


    /**
     * Returns a bare boolean true, like jsmethod_onProfileSignOffSync, instead of a status object.
     */
    public ModuleResult jsmethod_clearPrePropertiesSync_sync(UZModuleContext moduleContext) {
        MobclickAgent.clearPreProperties(context());

        return new ModuleResult(true);

    }





}
