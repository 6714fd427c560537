/*
 * Tests the FaceID module against a FaceIDServer started per test with key test-key and secret
 * test-secret, using a fresh module each time. call invokes jsmethod_<name> by reflection and
 * returns the first answer queued in a ScriptCall. The tests cover token fetching, argument
 * checks, a server refusal, startDetect's data, token caching, a pre-detect failure and the
 * signature layout.
 */
package com.dorrobex.faceid.zhaofei;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.dorrobex.ScriptCall;
import com.megvii.meglive_sdk.manager.MegLiveManager;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.faceid.FaceIDServer;

@RunWith(RobolectricTestRunner.class)
public class UIFaceIDPlusModuleTest {

    /**
     * Fragments without braces, spliced into argument objects such as "{" + KEY + "," + ID_CARD +
     * "}".
     */
    private static final String KEY = "\"apiKey\":\"test-key\",\"secret\":\"test-secret\"";
    private static final String ID_CARD = "\"comType\":1,\"idcardName\":\"Zhang San\",\"idcardNum\":\"110101199001011234\"";

    private FaceIDServer server;
    private UIFaceIDPlusModule module;

    @Before
    public void setUp() throws Exception {
        server = new FaceIDServer("test-key", "test-secret");
        // Stopped in tearDown so the next test can bind port 443 again.
        server.start(443);
        module = new UIFaceIDPlusModule(ScriptCall.webView());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void getBizTokenFromTheServer() throws Exception {
        JSONObject[] answer = call("getBizToken", "{" + KEY + "," + ID_CARD + "}");
        assertTrue(answer[0].getBoolean("status"));
        assertFalse(answer[0].getJSONObject("data").getString("biz_token").isEmpty());
        assertNull(answer[1]);
    }

    @Test
    public void startDetectWithAGivenToken() throws Exception {
        // As asserted, language 1 comes out as "en" and detectionType 3 as vertical_detection_type
        // 2. data arrives as a JSON string, so it is parsed again.
        JSONObject[] answer = call("startDetect", "{\"bizToken\":\"given\",\"language\":1,\"detectionType\":3}");
        assertEquals("given", answer[0].getString("token"));
        JSONObject data = new JSONObject(answer[0].getString("data"));
        assertEquals("given", data.getString("biz_token"));
        assertEquals("en", data.getString("language"));
        assertEquals("https://api.megvii.com", data.getString("host"));
        assertEquals(2, data.getInt("vertical_detection_type"));
    }

    @Test
    public void sdkVersionAndBuildInfo() {
        assertEquals(MegLiveManager.getInstance().getVersion(), module.jsmethod_getSdkVersion_sync(null).toString());
        assertEquals(MegLiveManager.getInstance().getBuildInfo(), module.jsmethod_getSdkBuildInfo_sync(null).toString());
    }

    @Test
    public void startDetectUsesTheCachedTokenAndNeedsOne() throws Exception {
        // With no bizToken and none cached, startDetect fails with -1. After a successful
        // getBizToken, the module reuses that token, and the language defaults to "zh".
        assertError(call("startDetect", "{}"), -1, "bizToken is not find");
        String token = call("getBizToken", "{" + KEY + "," + ID_CARD + "}")[0]
                .getJSONObject("data").getString("biz_token");
        JSONObject[] answer = call("startDetect", "{}");
        assertEquals(token, answer[0].getString("token"));
        assertEquals("zh", new JSONObject(answer[0].getString("data")).getString("language"));
    }

    @Test
    public void getBizTokenChecksItsArguments() throws Exception {
        assertError(call("getBizToken", "{\"apiKey\":\"test-key\"," + ID_CARD + "}"), -1, "apiKey or secret is null");
        assertError(call("getBizToken", "{" + KEY + ",\"comType\":1,\"idcardName\":\"Zhang San\"}"),
                -1, "idcardName or idcardNum is null");
        assertError(call("getBizToken", "{" + KEY + ",\"comType\":0,\"path1\":\"widget://missing.png\"}"),
                -1, "path1 is not find");
        JSONObject[] answer = call("getBizToken", "{" + KEY + ",\"comType\":0,\"path1\":\"widget://face.png\"}");
        assertTrue(answer[0].getBoolean("status"));
    }

    @Test
    public void aServerRefusalReachesTheScriptWithItsStatusAndBody() throws Exception {
        // A wrong secret gets 403 from the server; the module passes the code on in err and the
        // server's JSON body as msg.
        JSONObject[] answer = call("getBizToken", "{\"apiKey\":\"test-key\",\"secret\":\"wrong\"," + ID_CARD + "}");
        assertFalse(answer[0].getBoolean("status"));
        assertEquals(403, answer[1].getInt("code"));
        assertTrue(new JSONObject(answer[1].getString("msg")).getString("error_message").startsWith("AUTHENTICATION_ERROR"));
    }

    @Test
    public void aPreDetectFailureReachesTheScript() throws Exception {
        ScriptCall call = new ScriptCall("{\"bizToken\":\"given\"}");
        module.jsmethod_startDetect(call.context);
        // The first answer is startDetect's own; onPreFinish for the same token then sends a
        // second answer as an error with its code and message.
        call.answer();
        module.onPreFinish("given", 3100, "NETWORK_ERROR");
        assertError(call.answer(), 3100, "NETWORK_ERROR");
    }

    @Test
    public void signIsTheHmacOfRawFollowedByRaw() throws Exception {
        byte[] sign = Base64.decode(GenerateSign.appSign("key-1", "secret-1", 1700000000, 1700000360), Base64.NO_WRAP);
        // Bytes 0 to 19 are the HMAC-SHA1, since that digest is 20 bytes long; the rest is raw,
        // whose HMAC is recomputed and compared.
        byte[] raw = Arrays.copyOfRange(sign, 20, sign.length);
        assertTrue(new String(raw, StandardCharsets.UTF_8).matches("a=key-1&b=1700000360&c=1700000000&d=\\d+"));
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec("secret-1".getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        assertArrayEquals(mac.doFinal(raw), Arrays.copyOf(sign, 20));
    }

    /**
     * Only the first answer is returned; later ones stay queued in the ScriptCall, which is then
     * dropped.
     */
    private JSONObject[] call(String method, String args) throws Exception {
        ScriptCall call = new ScriptCall(args);
        module.getClass().getMethod("jsmethod_" + method, UZModuleContext.class)
                .invoke(module, call.context);
        return call.answer();
    }

    /**
     * An error answer is exactly {"status":false} in ret, with code and msg in err.
     */
    private static void assertError(JSONObject[] answer, int code, String msg) throws Exception {
        assertEquals("{\"status\":false}", answer[0].toString());
        assertEquals(code, answer[1].getInt("code"));
        assertEquals(msg, answer[1].getString("msg"));
    }
}
