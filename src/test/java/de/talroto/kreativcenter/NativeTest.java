package de.talroto.kreativcenter;

import static de.talroto.kreativcenter.AppTest.answer;
import static de.talroto.kreativcenter.AppTest.device;
import static de.talroto.kreativcenter.AppTest.lastStarted;
import static de.talroto.kreativcenter.AppTest.later;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 2, 3, 4, 5, 7 and 9 of RACNative, and the export rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class NativeTest {
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        activity = Start.launch();
    }

    private static JSONObject call(String method, JSONObject options) throws Exception {
        return AppTest.call("RACNative", method, options);
    }

    private static JSONObject ok(String method, JSONObject options) throws Exception {
        JSONObject answer = call(method, options);
        assertTrue(answer.toString(), answer.getBoolean("success"));
        return answer.optJSONObject("data");
    }

    private static void refused(String method, JSONObject options) throws Exception {
        assertFalse(method + " " + options, call(method, options).getBoolean("success"));
    }

    private static String begin(Object name, Object mime, Object size) throws Exception {
        return ok("beginExport", new JSONObject().put("name", name).put("mime", mime).put("size", size)).getString("id");
    }

    private static JSONObject chunk(String id, int index, String data) throws Exception {
        return new JSONObject().put("id", id).put("index", index).put("data", data);
    }

    private static JSONObject id(String id) throws Exception {
        return new JSONObject().put("id", id);
    }

    /** Finishes an export and returns its callbackId; the save dialog waits for an answer. */
    private static String finish(String id) throws Exception {
        int before = Start.started.size();
        String callbackId = later("RACNative", "finishExport", id(id));
        for (int i = 0; i < 100 && Start.started.size() == before; i++) Start.print();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, lastStarted().getAction());
        return callbackId;
    }

    private boolean noTempFiles() {
        return new File(activity.getCacheDir(), "rac-export").list().length == 0;
    }

    @Test
    public void backGoesToTheWebLayerAndTheActivityStays() throws Exception {
        String listener = later("RACNative", "addListener", new JSONObject().put("eventName", "back"));
        device("{\"device\":\"back\"}");
        assertTrue(answer(listener).getBoolean("success"));
        assertFalse(Start.app.get().isFinishing());
    }

    @Test
    public void rendererGoneOffersToReopenOrClose() throws Exception {
        device("{\"device\":\"rendererGone\"}");
        device("{\"device\":\"button\",\"text\":\"Neu öffnen\"}");
        assertNotSame(activity, Start.app.get());
        device("{\"device\":\"rendererGone\"}");
        device("{\"device\":\"button\",\"text\":\"Schließen\"}");
        assertTrue(Start.app.get().isFinishing());
    }

    @Test
    public void savedDocumentGetsExactlyTheBytesSentAndCancellingRejects() throws Exception {
        File target = File.createTempFile("saved", ".txt");
        String id = begin("Bild/1:a.txt", "text/plain; charset=utf-8", 10);
        ok("appendExport", chunk(id, 0, "SGFsbG8g"));
        ok("appendExport", chunk(id, 1, "V2VsdA=="));
        String saved = finish(id);
        assertEquals("Bild_1_a.txt", lastStarted().getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("text/plain", lastStarted().getType());
        device("{\"device\":\"save\",\"file\":\"" + target + "\"}");
        assertEquals(Uri.fromFile(target).toString(), answer(saved).getJSONObject("data").getString("uri"));
        assertArrayEquals("Hallo Welt".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(target.toPath()));
        assertTrue(noTempFiles());

        String cancelled = finish(begin("leer", "text/plain", 0));
        device("{\"device\":\"save\"}");
        assertEquals("CANCELLED", answer(cancelled).getJSONObject("error").getString("code"));
        assertTrue(noTempFiles());
    }

    @Test
    public void aDocumentThatFailsToCloseIsNeverReportedAsSaved() throws Exception {
        Uri document = Uri.parse("content://documents/voll");
        shadowOf(activity.getContentResolver()).registerOutputStream(document, new ByteArrayOutputStream() {
            @Override
            public void close() throws IOException {
                throw new IOException("Kein Platz");
            }
        });
        String saved = finish(begin("a", "text/plain", 0));
        shadowOf(activity).receiveResult(lastStarted(), Activity.RESULT_OK, new Intent().setData(document));
        assertFalse(answer(saved).getBoolean("success"));
        for (String script : Start.web) {
            assertFalse(script, script.contains("\"callbackId\":\"" + saved + "\"") && script.contains("\"success\":true"));
        }
    }

    @Test
    public void cancelExportEndsItSoANewOneIsAccepted() throws Exception {
        String id = begin("a", "text/plain", 3);
        refused("beginExport", new JSONObject().put("size", 1));
        ok("cancelExport", id("stale"));
        refused("beginExport", new JSONObject().put("size", 1));
        ok("cancelExport", id(id));
        assertTrue(noTempFiles());
        begin("b", "text/plain", 1);
    }

    @Test
    public void openExternalHandsOnlyHttpsAndMailtoToOtherApps() throws Exception {
        for (String url : new String[] {"https://example.org/a", "mailto:info@example.org"}) {
            ok("openExternal", new JSONObject().put("url", url));
            assertEquals(Intent.ACTION_VIEW, lastStarted().getAction());
            assertEquals(url, lastStarted().getDataString());
        }
        int started = Start.started.size();
        for (String url : new String[] {"http://example.org", "javascript:alert(1)", "example.org", ""}) {
            refused("openExternal", new JSONObject().put("url", url));
        }
        assertEquals(started, Start.started.size());
    }

    @Test
    public void confirmExitIsRefusedWhileBusyElseTheDialogDecides() throws Exception {
        refused("confirmExit", new JSONObject().put("busy", true));
        String stay = later("RACNative", "confirmExit", new JSONObject().put("busy", false));
        device("{\"device\":\"button\",\"text\":\"Weiterarbeiten\"}");
        assertTrue(answer(stay).getBoolean("success"));
        String dismissed = later("RACNative", "confirmExit", new JSONObject());
        device("{\"device\":\"back\"}");
        assertTrue(answer(dismissed).getBoolean("success"));
        assertFalse(activity.isFinishing());
        String leave = later("RACNative", "confirmExit", new JSONObject());
        device("{\"device\":\"button\",\"text\":\"Schließen\"}");
        assertTrue(answer(leave).getBoolean("success"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void exportSizeMustBeAWholeNumberFromZeroTo2GB() throws Exception {
        for (Object size : new Object[] {-1, 1.5, 2147483649D, "zehn", JSONObject.NULL}) {
            refused("beginExport", new JSONObject().put("name", "a").put("size", size));
        }
        assertTrue(noTempFiles());
    }

    @Test
    public void namesAndMimeTypesAreCleaned() throws Exception {
        String[][] cases = {
            {"a\\b*c?d\"e<f>g|h\u0001", "text/html;charset=utf-8", "a_b_c_d_e_f_g_h_", "text/html"},
            {"   ", "kein typ", "rac-datei", "application/octet-stream"},
            {"x".repeat(200), "image/svg+xml", "x".repeat(160), "image/svg+xml"},
        };
        for (String[] c : cases) {
            String id = begin(c[0], c[1], 0);
            finish(id);
            assertEquals(c[2], lastStarted().getStringExtra(Intent.EXTRA_TITLE));
            assertEquals(c[3], lastStarted().getType());
            device("{\"device\":\"save\"}");
        }
    }

    @Test
    public void badChunksAbortTheExport() throws Exception {
        String[][] bad = {
            {"1", "YWJj"},                      // out of order
            {"0", "YW*j"},                      // not Base64
            {"0", "YWJjZA=="},                  // past the announced 3 bytes
            {"0", "A".repeat(262148)},          // over 262144 characters
        };
        for (String[] chunk : bad) {
            String id = begin("a", "text/plain", 3);
            refused("appendExport", chunk(id, Integer.parseInt(chunk[0]), chunk[1]));
            // The export is gone: its id is stale and a new one may begin.
            refused("appendExport", chunk(id, 0, "YWJj"));
            assertTrue(noTempFiles());
        }
        String id = begin("a", "text/plain", 3);
        ok("appendExport", chunk(id, 0, Base64.encodeToString(new byte[] {1, 2}, Base64.NO_WRAP)));
        refused("finishExport", id(id));
        refused("appendExport", chunk(id + "x", 1, "AQ=="));
        ok("appendExport", chunk(id, 1, "AQ=="));
        finish(id);
        // While the save dialog is open, neither appends nor cancels touch the export.
        refused("appendExport", chunk(id, 2, ""));
        ok("cancelExport", id(id));
        assertFalse(noTempFiles());
    }
}
