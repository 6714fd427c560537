/*
 * Tests each analytics module method in its async and sync forms through method references.
 * assertOk requires {"status":true} from the callback with a null err, and the same text from the
 * sync result. assertMissing requires status false and the same msg from both forms. SDK logging
 * is on, so log lines under the UMConfigure and MobclickAgent tags, read through ShadowLog, serve
 * as evidence of initialisation and of a session.
 */
package com.dorrobex.umanlytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorrobex.ScriptCall;
import com.umeng.commonsdk.UMConfigure;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.AppInfo;
import com.uzmap.pkg.uzcore.uzmodule.ModuleResult;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UMAnalyticsModuleTest {

    /**
     * Fits a jsmethod_x method, which answers through the context's callback.
     */
    interface Async {
        void call(UZModuleContext context);
    }

    /**
     * Fits a jsmethod_x_sync method, whose ModuleResult is compared by its toString.
     */
    interface Sync {
        ModuleResult call(UZModuleContext context);
    }

    private UZWebView webView;
    private UMAnalyticsModule module;

    @Before
    public void setUp() {
        // Turns SDK logging on so logged() has lines to search.
        UMConfigure.setLogEnabled(true);
        webView = ScriptCall.webView();
        module = new UMAnalyticsModule(webView);
    }

    @Test
    public void initUMSdkInitialisesTheSdkWithTheGivenKey() throws Exception {
        // initUMSdk has no sync form, so null is passed; the SDK logs the key and channel it was
        // given.
        assertOk(module::jsmethod_initUMSdk, null, "{\"appkey\":\"6407f92d05ce2b79efa5fc13\",\"channel\":\"web\"}");
        assertTrue(logged("UMConfigure", "current appkey is 6407f92d05ce2b79efa5fc13"));
        assertTrue(logged("UMConfigure", "channel is web"));
    }

    @Test
    public void onEvent() throws Exception {
        assertOk(module::jsmethod_onEvent, module::jsmethod_onEventSync_sync, "{\"eventId\":\"buy\"}");
    }

    @Test
    public void onEventWithLabel() throws Exception {
        assertOk(module::jsmethod_onEventWithLabel, module::jsmethod_onEventWithLabelSync_sync,
                "{\"eventId\":\"share\",\"label\":\"wechat\"}");
    }

    @Test
    public void onEventWithParameters() throws Exception {
        assertOk(module::jsmethod_onEventWithParameters, module::jsmethod_onEventWithParametersSync_sync,
                "{\"eventId\":\"pay\",\"parameters\":{\"count\":2}}");
    }

    @Test
    public void onEventObject() throws Exception {
        assertOk(module::jsmethod_onEventObject, module::jsmethod_onEventObjectSync_sync,
                "{\"eventId\":\"pay\",\"parameters\":{\"price\":9.5}}");
    }

    @Test
    public void onEventValue() throws Exception {
        assertOk(module::jsmethod_onEventValue, module::jsmethod_onEventValueSync_sync,
                "{\"eventId\":\"read\",\"parameters\":{\"chapter\":3},\"du\":120}");
    }

    @Test
    public void setFirstLaunchEvent() throws Exception {
        assertOk(module::jsmethod_setFirstLaunchEvent, module::jsmethod_setFirstLaunchEventSync_sync,
                "{\"eventIdList\":[\"first_open\",\"first_buy\"]}");
    }

    @Test
    public void onPageStartAndEnd() throws Exception {
        assertOk(module::jsmethod_onPageStart, module::jsmethod_onPageStartSync_sync, "{\"pageName\":\"home\"}");
        assertOk(module::jsmethod_onPageEnd, module::jsmethod_onPageEndSync_sync, "{\"pageName\":\"home\"}");
    }

    @Test
    public void profileSignInAndOff() throws Exception {
        assertOk(module::jsmethod_onProfileSignIn, module::jsmethod_onProfileSignInSync_sync, "{\"puid\":\"u1\"}");
        assertOk(module::jsmethod_onProfileSignInWithProvider,
                module::jsmethod_onProfileSignInWithProviderSync_sync, "{\"puid\":\"u1\",\"provider\":\"WB\"}");
        // The sync sign-off returns the bare text "true" rather than a status object, so it is
        // checked on its own.
        assertOk(module::jsmethod_onProfileSignOff, null, "{}");
        assertEquals("true", module.jsmethod_onProfileSignOffSync_sync(new ScriptCall("{}").context).toString());
    }

    @Test
    public void prePropertiesRoundTripThroughTheSdk() throws Exception {
        // Initialises first so the properties go through the SDK, and clears any left over from
        // earlier tests.
        assertOk(module::jsmethod_initUMSdk, null, "{\"appkey\":\"6407f92d05ce2b79efa5fc13\"}");
        assertOk(module::jsmethod_clearPreProperties, null, "{}");
        // The async and sync registrations merge, so vip, level and city are all present
        // afterwards.
        assertOk(module::jsmethod_registerPreProperties, null, "{\"properties\":{\"vip\":\"gold\",\"level\":3}}");
        assertEquals("{\"status\":true}", module.jsmethod_registerPrePropertiesSync_sync(
                new ScriptCall("{\"properties\":{\"city\":\"Hangzhou\"}}").context).toString());
        ScriptCall get = new ScriptCall("{}");
        module.jsmethod_getPreProperties(get.context);
        // The async getter wraps the properties in a properties field; the sync getter returns the
        // bare object.
        JSONObject properties = get.answer()[0].getJSONObject("properties");
        assertEquals("gold", properties.getString("vip"));
        assertEquals(3, properties.getInt("level"));
        assertEquals("Hangzhou", properties.getString("city"));

        assertOk(module::jsmethod_unregisterPreProperty, module::jsmethod_unregisterPrePropertySync_sync,
                "{\"propertyName\":\"level\"}");
        // The expected text is built through JSONObject so its formatting matches what the module
        // returns; level is gone after unregistering.
        assertEquals(new JSONObject("{\"vip\":\"gold\",\"city\":\"Hangzhou\"}").toString(),
                module.jsmethod_getPrePropertiesSync_sync(new ScriptCall("{}").context).toString());

        assertEquals("true", module.jsmethod_clearPrePropertiesSync_sync(new ScriptCall("{}").context).toString());
        // After the sync clear, which returns "true", the store reads back as {}.
        assertEquals("{}", module.jsmethod_getPrePropertiesSync_sync(new ScriptCall("{}").context).toString());
    }

    @Test
    public void aMissingRequiredFieldIsAnErrorAndRecordsNothing() throws Exception {
        // A missing appkey is refused before the SDK starts, so its "common version is" log line
        // never appears.
        assertMissing(module::jsmethod_initUMSdk, null, "{\"channel\":\"web\"}", "appkey is null");
        assertFalse(logged("UMConfigure", "common version is"));
        assertMissing(module::jsmethod_onEvent, module::jsmethod_onEventSync_sync, "{}", "eventId is null");
        assertMissing(module::jsmethod_onEventWithLabel, module::jsmethod_onEventWithLabelSync_sync,
                "{\"eventId\":\"share\"}", "eventId or label is null");
        // An empty eventIdList counts as missing, and so does a properties value that is a string
        // rather than an object.
        assertMissing(module::jsmethod_setFirstLaunchEvent, module::jsmethod_setFirstLaunchEventSync_sync,
                "{\"eventIdList\":[]}", "eventIdList is null");
        assertMissing(module::jsmethod_onProfileSignInWithProvider,
                module::jsmethod_onProfileSignInWithProviderSync_sync, "{\"provider\":\"WB\"}", "puid or provider is null");
        assertMissing(module::jsmethod_registerPreProperties, module::jsmethod_registerPrePropertiesSync_sync,
                "{\"properties\":\"vip\"}", "properties is null");
    }

    @Test
    public void delegateInitialisesOnlyWithAppKeyAndStartsTheSessionOnResume() throws Exception {
        UMAnalyticsDelegate delegate = new UMAnalyticsDelegate();
        // Without an AppKey_Android param the delegate does not initialise the SDK, even when a
        // channel is given.
        delegate.onApplicationCreate(RuntimeEnvironment.getApplication(),
                appInfo("<param name=\"Channel_Android\" value=\"store\"/>"));
        assertFalse(logged("UMConfigure", "common version is"));

        AppInfo appInfo = appInfo("<param name=\"AppKey_Android\" value=\"5f0c3a9b8e7d6c5b4a392817\"/>"
                + "<param name=\"Channel_Android\" value=\"store\"/>");
        // With both params the SDK logs the configured key and the channel store.
        delegate.onApplicationCreate(RuntimeEnvironment.getApplication(), appInfo);
        assertTrue(logged("UMConfigure", "current appkey is 5f0c3a9b8e7d6c5b4a392817"));
        assertTrue(logged("UMConfigure", "channel is store"));

        // The session line is logged from another thread, so this waits up to 10 s for it in 50 ms
        // steps.
        delegate.onActivityResume(webView.getContext(), appInfo);
        long deadline = System.currentTimeMillis() + 10000;
        while (!logged("MobclickAgent", " session: ") && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertTrue(logged("MobclickAgent", " session: "));
        delegate.onActivityPause(webView.getContext(), appInfo);
    }

    /**
     * Wraps the params in a widget/feature element named UMAnalytics, in the form config.xml uses.
     */
    private static AppInfo appInfo(String params) throws Exception {
        String xml = "<widget><feature name=\"UMAnalytics\">" + params + "</feature></widget>";
        return new AppInfo(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * True if any message logged under the tag contains the text.
     */
    private static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    private static void assertOk(Async async, Sync sync, String args) throws Exception {
        ScriptCall call = new ScriptCall(args);
        async.call(call.context);
        JSONObject[] answer = call.answer();
        assertEquals("{\"status\":true}", answer[0].toString());
        assertNull(answer[1]);
        // null skips the sync check for methods with no sync form, or whose sync form returns
        // something other than a status object.
        if (sync != null) {
            assertEquals("{\"status\":true}", sync.call(new ScriptCall(args).context).toString());
        }
    }

    private static void assertMissing(Async async, Sync sync, String args, String msg) throws Exception {
        ScriptCall call = new ScriptCall(args);
        async.call(call.context);
        JSONObject[] answer = call.answer();
        assertEquals("{\"status\":false}", answer[0].toString());
        assertEquals(msg, answer[1].getString("msg"));
        // The sync error result is parsed so its status and msg fields can be checked on their
        // own.
        if (sync != null) {
            JSONObject ret = new JSONObject(sync.call(new ScriptCall(args).context).toString());
            assertFalse(ret.getBoolean("status"));
            assertEquals(msg, ret.getString("msg"));
        }
    }
}
