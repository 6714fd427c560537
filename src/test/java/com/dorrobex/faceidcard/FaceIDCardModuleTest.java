/*
 * Tests the ID card module. cardinfo writes side and orientation into Configuration and answers at
 * once with a licence refusal. A later onActivityResult with request code 100 and RESULT_OK sends
 * a further answer on the same call. That answer carries the images as cache files when imgtype is
 * 0 and as Base64 when it is 1.
 */
package com.dorrobex.faceidcard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import com.dorrobex.ScriptCall;
import com.megvii.demo.utils.Configuration;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FaceIDCardModuleTest {

    /**
     * Small byte arrays put into the result intent as image extras, so the output can be compared
     * byte for byte.
     */
    private static final byte[] CARD = {1, 2, 3, 4};
    private static final byte[] PORTRAIT = {9, 8, 7};

    private FaceIDCardModule module;
    private Context context;

    @Before
    public void setUp() {
        module = new FaceIDCardModule(ScriptCall.webView());
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void cardinfoIsRefusedItsLicence() throws Exception {
        // The licence refusal has code 0 and a fixed message. Side 0 becomes card type 1, and a
        // missing orientation leaves the layout vertical.
        JSONObject[] answer = cardinfo("{\"side\":0}").answer();
        assertEquals("{\"status\":false}", answer[0].toString());
        assertEquals(0, answer[1].getLong("code"));
        assertEquals("联网授权失败！", answer[1].getString("msg"));
        assertEquals(1, Configuration.getCardType(context));
        assertTrue(Configuration.getIsVertical(context));
    }

    @Test
    public void cardinfoMapsSideAndOrientationIntoTheConfiguration() throws Exception {
        // As asserted, side 1 gives card type 2, and orientation 1 gives not vertical. Side 3
        // gives 0 with orientation 0 vertical, and an unlisted side 5 also gives 0.
        cardinfo("{\"side\":1,\"orientation\":1}").answer();
        assertEquals(2, Configuration.getCardType(context));
        assertFalse(Configuration.getIsVertical(context));
        cardinfo("{\"side\":3,\"orientation\":0}").answer();
        assertEquals(0, Configuration.getCardType(context));
        assertTrue(Configuration.getIsVertical(context));
        cardinfo("{\"side\":5}").answer();
        assertEquals(0, Configuration.getCardType(context));
    }

    @Test
    public void aScanResultComesBackAsCacheFiles() throws Exception {
        ScriptCall call = cardinfo("{\"side\":0,\"imgtype\":0}");
        // The licence answer is taken off the queue first so the next answer() returns the scan
        // result.
        call.answer();
        module.onActivityResult(100, Activity.RESULT_OK, scan(0));
        JSONObject[] answer = call.answer();
        assertTrue(answer[0].getBoolean("status"));
        JSONObject file = answer[0].getJSONObject("data").getJSONObject("file");
        File card = new File(file.getString("idcardImg"));
        File portrait = new File(file.getString("portraitImg"));
        // Files are written straight into the application's cache directory.
        assertEquals(context.getCacheDir(), card.getParentFile());
        assertArrayEquals(CARD, Files.readAllBytes(card.toPath()));
        assertArrayEquals(PORTRAIT, Files.readAllBytes(portrait.toPath()));

        // Even with a portrait extra present, a side 1 result answers with side 1 and no
        // portraitImg.
        module.onActivityResult(100, Activity.RESULT_OK, scan(1));
        JSONObject back = call.answer()[0].getJSONObject("data");
        assertEquals(1, back.getInt("side"));
        assertFalse(back.getJSONObject("file").has("portraitImg"));

        // An intent with no card image extra yields no idcardImg entry.
        module.onActivityResult(100, Activity.RESULT_OK, new Intent().putExtra("side", 1));
        assertFalse(call.answer()[0].getJSONObject("data").getJSONObject("file").has("idcardImg"));
    }

    @Test
    public void aScanResultComesBackAsBase64() throws Exception {
        ScriptCall call = cardinfo("{\"side\":0,\"imgtype\":1}");
        call.answer();
        module.onActivityResult(100, Activity.RESULT_OK, scan(0));
        JSONObject base64 = call.answer()[0].getJSONObject("data").getJSONObject("base64");
        // Decoding with Base64.DEFAULT must give back the original bytes exactly.
        assertArrayEquals(CARD, Base64.decode(base64.getString("idcardImg"), Base64.DEFAULT));
        assertArrayEquals(PORTRAIT, Base64.decode(base64.getString("portraitImg"), Base64.DEFAULT));
    }

    @Test
    public void aCancelledScanSendsNothing() throws Exception {
        ScriptCall call = cardinfo("{\"side\":0}");
        call.answer();
        // Neither a cancelled result nor a different request code (7) produces an answer.
        module.onActivityResult(100, Activity.RESULT_CANCELED, null);
        module.onActivityResult(7, Activity.RESULT_OK, scan(0));
        assertFalse(call.hasAnswer());
    }

    private ScriptCall cardinfo(String args) throws Exception {
        ScriptCall call = new ScriptCall(args);
        module.jsmethod_cardinfo(call.context);
        return call;
    }

    /** What the scan screen hands back. */
    private static Intent scan(int side) {
        // Extra keys as the scan screen sets them; the same arrays serve both sides.
        return new Intent().putExtra("side", side).putExtra("idcardimg_bitmap", CARD)
                .putExtra("portraitimg_bitmap", PORTRAIT);
    }
}
