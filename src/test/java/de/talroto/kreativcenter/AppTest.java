package de.talroto.kreativcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.getcapacitor.Bridge;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Job 1 (app start) and job 6 (clipboard), through MainActivity as the start joins it. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private static int callbackId;

    /** Sends a plugin call as the web layer does and returns what fromNative receives. */
    static JSONObject call(String plugin, String method, JSONObject options) throws Exception {
        String script = Start.send(message(plugin, method, options));
        Start.print();
        assertNotNull(method + " gave no answer", script);
        return new JSONObject(script);
    }

    /** Sends a call whose answer waits for a device step; answer(id) reads it afterwards. */
    static String later(String plugin, String method, JSONObject options) throws Exception {
        JSONObject message = message(plugin, method, options).put("later", true);
        Start.send(message);
        Start.print();
        return message.getString("callbackId");
    }

    /** The answer to an earlier call, waiting up to about 10 s for the plugins' threads. */
    static JSONObject answer(String callbackId) throws Exception {
        String payload = Start.answer(callbackId);
        for (int i = 0; i < 100 && payload == null; i++) {
            Start.print();
            payload = Start.answer(callbackId);
        }
        assertNotNull("no answer to " + callbackId, payload);
        return new JSONObject(payload);
    }

    /** Plays a device step of the start, then lets what it set off settle. */
    static void device(String step) throws Exception {
        Start.device(new JSONObject(step));
        Start.print();
    }

    static Intent lastStarted() {
        return Start.started.get(Start.started.size() - 1);
    }

    private static JSONObject message(String plugin, String method, JSONObject options) throws Exception {
        return new JSONObject().put("callbackId", String.valueOf(++callbackId))
                .put("pluginId", plugin).put("methodName", method).put("options", options);
    }

    @Test
    public void startOpensTheBridgeWithThePluginsAndClearsLeftoverExports() throws Exception {
        File leftover = new File(RuntimeEnvironment.getApplication().getCacheDir(), "rac-export/old.part");
        assertTrue(leftover.getParentFile().mkdirs() && leftover.createNewFile());
        Bridge bridge = Start.launch().getBridge();
        assertNotNull(bridge);
        for (String plugin : new String[] {"RACNative", "RACUpdater", "RACSpeech"}) {
            assertNotNull(plugin, bridge.getPlugin(plugin));
        }
        assertFalse(leftover.exists());
        assertNotNull(ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    @Test
    public void clipboardGivesBackWhatWasWrittenAndEmptyWhenNothingWas() throws Exception {
        Start.launch();
        assertEquals("", readClipboard());
        assertTrue(call("RACNative", "writeClipboard", new JSONObject().put("text", "Grüße")).getBoolean("success"));
        assertEquals("Grüße", readClipboard());
    }

    private static String readClipboard() throws Exception {
        return call("RACNative", "readClipboard", new JSONObject()).getJSONObject("data").getString("text");
    }
}
