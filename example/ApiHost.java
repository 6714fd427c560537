/*
 * Plays the app engine's part for the modules under a Robolectric activity. It lists the modules
 * from module.json, builds every entry that names a delegate, and calls onApplicationCreate on all
 * of them before onActivityResume on any. It then starts the FaceID server on port 443 and replays
 * the call lines, reusing one module instance per name across lines. At the end it pauses the
 * delegates and stops the server.
 */
import android.app.Activity;

import com.umeng.commonsdk.UMConfigure;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.AppInfo;
import com.uzmap.pkg.uzcore.uzmodule.ApplicationDelegate;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import stubs.faceid.FaceIDServer;

/**
 * The start: does the engine's part for the three modules, with Robolectric as the Android host.
 * Reads the script calls from the file that -Dcalls names, one "Module.method {json}" a line, and
 * prints what each call answers.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiHost {

    static final String FACEID_API_KEY = "example-api-key";
    static final String FACEID_SECRET = "example-api-secret";

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        UMConfigure.setLogEnabled(true);
        JSONArray modules = new JSONArray(read("src/main/assets/uzmap/module.json"));
        AppInfo appInfo = new AppInfo(new FileInputStream("example/config.xml"));
        // setup() takes the activity through create, start and resume, so delegates and modules
        // get a live activity context.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        List<ApplicationDelegate> delegates = new ArrayList<ApplicationDelegate>();
        // optString gives an empty string when the entry has no delegate key, so only entries that
        // name one are built; each such class needs a public no-argument constructor.
        for (int i = 0; i < modules.length(); i++) {
            String delegate = modules.getJSONObject(i).optString("delegate");
            if (!delegate.isEmpty()) {
                delegates.add((ApplicationDelegate) Class.forName(delegate).getConstructor().newInstance());
            }
        }
        for (ApplicationDelegate delegate : delegates) {
            delegate.onApplicationCreate(RuntimeEnvironment.getApplication(), appInfo);
        }
        for (ApplicationDelegate delegate : delegates) {
            delegate.onActivityResume(activity, appInfo);
        }

        FaceIDServer server = new FaceIDServer(FACEID_API_KEY, FACEID_SECRET);
        server.start(443);
        UZWebView webView = new UZWebView(activity, "example");
        Map<String, Object> instances = new HashMap<String, Object>();
        // Blank lines and lines starting with # are skipped. A line splits at its first space, so
        // "UMAnalytics.onEvent {\"eventId\":\"buy\"}" gives module UMAnalytics, method onEvent and
        // those arguments. A line with no space gets {}. Every call must contain a dot.
        for (String line : read(System.getProperty("calls", "example/calls.txt")).split("\n")) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            int space = line.indexOf(' ');
            String call = space < 0 ? line : line.substring(0, space);
            JSONObject args = new JSONObject(space < 0 ? "{}" : line.substring(space + 1));
            String name = call.substring(0, call.indexOf('.'));
            String method = call.substring(call.indexOf('.') + 1);
            // Instances are cached by module name, so later lines see any state an earlier call
            // left in the same module.
            Object module = instances.get(name);
            if (module == null) {
                // The class comes from the module.json entry with this name and is built through
                // its one-argument UZWebView constructor, all sharing the single web view.
                module = Class.forName(moduleClass(modules, name)).getConstructor(UZWebView.class).newInstance(webView);
                instances.put(name, module);
            }
            System.out.println(call + " " + invoke(module, method, args));
        }

        for (ApplicationDelegate delegate : delegates) {
            delegate.onActivityPause(activity, appInfo);
        }
        server.stop();
    }

    /**
     * A public method named jsmethod_<method>_sync wins, and its return value is printed at once.
     * Otherwise jsmethod_<method> runs and this waits up to 30 s for the callback. answer[0] holds
     * whatever callback stored last when the wait ends.
     */
    private static String invoke(Object module, String method, JSONObject args) throws Exception {
        final String[] answer = new String[1];
        final CountDownLatch answered = new CountDownLatch(1);
        UZModuleContext context = new UZModuleContext(args, new UZModuleContext.Callback() {
            @Override
            public void onResult(JSONObject ret, JSONObject err) {
                answer[0] = "ret " + ret + " err " + err;
                answered.countDown();
            }
        });
        for (Method m : module.getClass().getMethods()) {
            if (m.getName().equals("jsmethod_" + method + "_sync")) {
                return "return " + m.invoke(module, context);
            }
        }
        module.getClass().getMethod("jsmethod_" + method, UZModuleContext.class).invoke(module, context);
        return answered.await(30, TimeUnit.SECONDS) ? answer[0] : "no answer within 30 s";
    }

    /**
     * Scans the entries in order and returns the first match; getString throws if a scanned entry
     * lacks name or class.
     */
    private static String moduleClass(JSONArray modules, String name) throws Exception {
        for (int i = 0; i < modules.length(); i++) {
            if (modules.getJSONObject(i).getString("name").equals(name)) {
                return modules.getJSONObject(i).getString("class");
            }
        }
        throw new IllegalArgumentException("no module named " + name + " in module.json");
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }
}
