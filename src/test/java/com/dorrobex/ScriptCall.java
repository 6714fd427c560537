package com.dorrobex;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;

/** One script call as the engine makes it: its JSON arguments, and each answer {ret, err} in turn. */
public class ScriptCall implements UZModuleContext.Callback {

    public final UZModuleContext context;
    private final BlockingQueue<JSONObject[]> answers = new LinkedBlockingQueue<JSONObject[]>();

    public ScriptCall(String args) throws JSONException {
        context = new UZModuleContext(new JSONObject(args), this);
    }

    @Override
    public void onResult(JSONObject ret, JSONObject err) {
        answers.add(new JSONObject[] {ret, err});
    }

    /** The next answer; some come from other threads, so it waits for them. */
    public JSONObject[] answer() throws InterruptedException {
        JSONObject[] answer = answers.poll(30, TimeUnit.SECONDS);
        assertNotNull("the call sent no answer", answer);
        return answer;
    }

    public boolean hasAnswer() {
        return !answers.isEmpty();
    }

    /** The page a module lives in; widget:// is example/. */
    public static UZWebView webView() {
        return new UZWebView(Robolectric.buildActivity(Activity.class).setup().get(), "example");
    }
}
