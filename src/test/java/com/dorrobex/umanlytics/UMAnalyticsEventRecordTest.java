/*
 * Checks what the analytics SDK actually stores for the three parameter-taking event calls, in
 * async and sync form. After create and resume, six events go out with the same parameters, and
 * pausing makes the SDK write its event store. The test polls that SQLite store until six events
 * appear. The parameter and value calls keep count as the string "2", keep item and drop the
 * non-integer price. The object calls keep every value with its type, and value events carry du in
 * __ct__.
 */
package com.dorrobex.umanlytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorrobex.ScriptCall;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.AppInfo;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What the real SDK records for each event call, read from the event store that it writes when the
 * delegate pauses the session. The SDK keeps its store with the first app it is given, so this
 * class holds one test and runs in a JVM of its own (surefire's reuseForks is false).
 */
@RunWith(RobolectricTestRunner.class)
public class UMAnalyticsEventRecordTest {

    /**
     * An int, a string and a double, so the filtering of each type is visible.
     */
    private static final String PARAMETERS = "{\"count\":2,\"item\":\"book\",\"price\":9.5}";

    @Test
    public void parametersAreFilteredToStringsOrPassedAsGiven() throws Exception {
        UZWebView webView = ScriptCall.webView();
        AppInfo appInfo = new AppInfo(new FileInputStream("example/config.xml"));
        UMAnalyticsDelegate delegate = new UMAnalyticsDelegate();
        delegate.onApplicationCreate(RuntimeEnvironment.getApplication(), appInfo);
        // The session is resumed before any event is sent, and paused only after all six.
        delegate.onActivityResume(webView.getContext(), appInfo);
        UMAnalyticsModule module = new UMAnalyticsModule(webView);

        module.jsmethod_onEventWithParameters(call("{\"eventId\":\"with_parameters\",\"parameters\":" + PARAMETERS + "}"));
        module.jsmethod_onEventWithParametersSync_sync(call("{\"eventId\":\"with_parameters_sync\",\"parameters\":" + PARAMETERS + "}"));
        module.jsmethod_onEventValue(call("{\"eventId\":\"value\",\"du\":120,\"parameters\":" + PARAMETERS + "}"));
        module.jsmethod_onEventValueSync_sync(call("{\"eventId\":\"value_sync\",\"du\":30,\"parameters\":" + PARAMETERS + "}"));
        module.jsmethod_onEventObject(call("{\"eventId\":\"object\",\"parameters\":" + PARAMETERS + "}"));
        module.jsmethod_onEventObjectSync_sync(call("{\"eventId\":\"object_sync\",\"parameters\":" + PARAMETERS + "}"));
        // Pausing is what makes the SDK write the events into ua.db.
        delegate.onActivityPause(webView.getContext(), appInfo);
        // Six calls, six distinct event ids, so six records are expected.
        Map<String, JSONObject> recorded = recordedEvents(6);

        for (String id : new String[] {"with_parameters", "with_parameters_sync", "value", "value_sync"}) {
            JSONObject event = recorded.get(id);
            // The integer count comes back as the string "2", and the double price is absent.
            assertEquals(id, "2", event.get("count"));
            assertEquals(id, "book", event.get("item"));
            assertFalse(id, event.has("price"));
        }
        // du goes into __ct__: 120 for the async value call, 30 for the sync one.
        assertEquals(120, recorded.get("value").getInt("__ct__"));
        assertEquals(30, recorded.get("value_sync").getInt("__ct__"));
        for (String id : new String[] {"object", "object_sync"}) {
            JSONObject event = recorded.get(id);
            // The object calls keep count as the integer 2 and price as 9.5.
            assertEquals(id, 2, event.get("count"));
            assertEquals(id, "book", event.get("item"));
            assertEquals(id, 9.5, event.getDouble("price"), 0);
        }
    }

    /** The SDK stores events from its own thread: waits until the store holds the given number. */
    private static Map<String, JSONObject> recordedEvents(int count) throws Exception {
        // Polls up to 200 times 50 ms apart, about 10 s in all. Each pass reopens the store
        // read-only and reads column __s of table __et, where each row is event JSON with an id.
        // The map is keyed by id, so rows read again on later passes do not add to the count.
        File store = RuntimeEnvironment.getApplication().getDatabasePath("ua.db");
        Map<String, JSONObject> events = new HashMap<String, JSONObject>();
        for (int i = 0; i < 200 && events.size() < count; i++) {
            Thread.sleep(50);
            if (!store.exists()) {
                continue;
            }
            SQLiteDatabase db = SQLiteDatabase.openDatabase(store.getPath(), null, SQLiteDatabase.OPEN_READONLY);
            try (Cursor cursor = db.rawQuery("SELECT __s FROM __et", null)) {
                while (cursor.moveToNext()) {
                    JSONObject event = new JSONObject(cursor.getString(0));
                    events.put(event.getString("id"), event);
                }
            } catch (RuntimeException e) {
                // the SDK has not made its table yet
            } finally {
                db.close();
            }
        }
        // On failure the message lists the ids that were seen.
        assertEquals(events.keySet().toString(), count, events.size());
        return events;
    }

    private static com.uzmap.pkg.uzcore.uzmodule.UZModuleContext call(String args) throws Exception {
        return new ScriptCall(args).context;
    }
}
