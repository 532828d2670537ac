/*
 * Drives the app's RACUpdater and RACNative plugins through the bridge helpers from AppTest,
 * against a local HTTPS server that serves whichever folder the latest serve call named in the
 * "updates" system property. Before each test the app is launched. Each test then builds a signed
 * update with make-update.sh, may patch its android-release.json, and checks the plugin's answers,
 * the intents it starts and whether the downloaded APK is left in the cache. A serve call replaces
 * the served release for every later call in the same test.
 */
package de.talroto.kreativcenter;

import static de.talroto.kreativcenter.AppTest.call;
import static de.talroto.kreativcenter.AppTest.device;
import static de.talroto.kreativcenter.AppTest.lastStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import com.getcapacitor.MessageHandler;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 8, 10, 11 and 12 against the stand-ins in stubs/, and the update rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {
    /**
     * Cache file the plugin downloads into. Refused downloads must leave it absent, and its
     * content URI is what the installer intent must carry.
     */
    private File apk;

    @Before
    public void start() throws Exception {
        // Must run before apk is set, because the cache folder comes from the launched app.
        Start.launch();
        apk = new File(Start.app.get().getCacheDir(), "rac-update.apk");
    }

    /** Serves a new update folder, made as the README says; edits patch its android-release.json. */
    private static JSONObject serve(int versionCode, String packageName, String keystore, Object... edits) throws Exception {
        // Each call gets a fresh temporary folder, so files from an earlier release never sit
        // beside the new one.
        File folder = Files.createTempDirectory("updates").toFile();
        // The version name is "1." plus the code, so serve(2) yields "1.2", the value checkUpdate
        // reports back.
        Process make = new ProcessBuilder("bash", "stubs/make-update.sh", folder.getPath(), String.valueOf(versionCode),
                "1." + versionCode, packageName, keystore).inheritIO().start();
        assertEquals(0, make.waitFor());
        File release = new File(folder, "android-release.json");
        JSONObject info = new JSONObject(Files.readString(release.toPath()));
        // Edits come as name/value pairs at even/odd indices. Putting a null value removes the key
        // in org.json, which is how a field is dropped from the manifest.
        for (int i = 0; i < edits.length; i += 2) info.put((String) edits[i], edits[i + 1]);
        Files.writeString(release.toPath(), info.toString());
        // The server reads this property on each request, so the new release is served at once.
        System.setProperty("updates", folder.getPath());
        return info;
    }

    private static JSONObject serve(int versionCode, Object... edits) throws Exception {
        // Defaults to this app's package and the signer.p12 key, so the APK matches the installed
        // app. Tests pass another package or keystore to build mismatches.
        return serve(versionCode, "de.talroto.kreativcenter", "target/stubs/signer.p12", edits);
    }

    private static JSONObject updater(String method, JSONObject options) throws Exception {
        return call("RACUpdater", method, options);
    }

    private static JSONObject install(int versionCode) throws Exception {
        return updater("installUpdate", new JSONObject().put("versionCode", versionCode));
    }

    private static void assertInstallerOpened() {
        Intent installer = lastStarted();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("content://de.talroto.kreativcenter.fileprovider/cache/rac-update.apk", installer.getDataString());
        assertEquals("application/vnd.android.package-archive", installer.getType());
    }

    @Test
    public void licenceRequestsGoOnlyToAllowedPathsAndTheServiceRefuses() throws Exception {
        // The claim path is let through to the licence server, which answers every POST with 403
        // and ok false. The plugin hands back status, content type and body as data.
        JSONObject answer = call("RACNative", "licenseRequest",
                new JSONObject().put("path", "/api/licenses/claim").put("body", "{\"key\":\"X\"}")).getJSONObject("data");
        assertEquals(403, answer.getInt("status"));
        assertTrue(answer.getString("contentType").startsWith("application/json"));
        assertFalse(new JSONObject(answer.getString("body")).getBoolean("ok"));
        // One path is not on the allowed list, and the other carries a body one byte over 64 KiB;
        // the plugin must refuse both itself.
        for (JSONObject refused : new JSONObject[] {
                new JSONObject().put("path", "/api/licenses/grant"),
                new JSONObject().put("path", "/api/licenses/validate").put("body", "x".repeat(65537))}) {
            assertFalse(call("RACNative", "licenseRequest", refused).getBoolean("success"));
        }
    }

    @Test
    public void checkUpdateReadsTheServedReleaseAgainstTheInstalledVersion() throws Exception {
        serve(2);
        // The installed app is 1.0, so code 2 is newer and available. With serve(1), the served
        // code is not newer and available turns false.
        assertEquals(new JSONObject("{\"current\":\"1.0\",\"version\":\"1.2\",\"versionCode\":2,\"available\":true}").toString(),
                updater("checkUpdate", new JSONObject()).getJSONObject("data").toString());
        serve(1);
        assertFalse(updater("checkUpdate", new JSONObject()).getJSONObject("data").getBoolean("available"));
    }

    @Test
    public void installUpdateDownloadsVerifiesAndOpensTheInstallerOnceAllowed() throws Exception {
        serve(2);
        String progress = AppTest.later("RACUpdater", "addListener", new JSONObject().put("eventName", "progress"));
        // Without permission to install unknown apps, the APK is downloaded, progress events with
        // a percent arrive, and permissionRequired is reported.
        assertTrue(install(2).getJSONObject("data").getBoolean("permissionRequired"));
        assertTrue(AppTest.answer(progress).getJSONObject("data").has("percent"));
        updater("allowInstall", new JSONObject());
        Intent settings = lastStarted();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:de.talroto.kreativcenter", settings.getDataString());
        // Grants the install permission, so finishInstall can open the installer for the APK
        // already downloaded.
        device("{\"device\":\"allowInstalls\"}");
        assertFalse(updater("finishInstall", new JSONObject()).getJSONObject("data").getBoolean("permissionRequired"));
        assertInstallerOpened();
        // Forgets the earlier intents, so the next check sees a fresh installer intent from a
        // second install that needs no prompt.
        Start.started.clear();
        assertFalse(install(2).getJSONObject("data").getBoolean("permissionRequired"));
        assertInstallerOpened();
    }

    @Test
    public void finishInstallWithNothingDownloadedAsksForANewDownload() throws Exception {
        assertEquals("Bitte das Update erneut herunterladen.",
                updater("finishInstall", new JSONObject()).getJSONObject("error").getString("message"));
    }

    @Test
    public void manifestsThatDoNotFitThisAppAreRefused() throws Exception {
        // Each pair breaks one manifest rule that checkUpdate must reject. For size, 262144001 is
        // one byte over 250 × 1048576.
        Object[][] edits = {
            {"packageName", "de.talroto.anders"}, {"file", "../RAC-Kreativcenter-Android-1.2.apk"},
            {"file", "update.apk"}, {"sha256", "A".repeat(64)}, {"bytes", 0}, {"bytes", 262144001L},
            {"versionCode", 0}, {"version", null},
        };
        for (Object[] edit : edits) {
            serve(2, edit);
            assertFalse(edit[0] + "=" + edit[1], updater("checkUpdate", new JSONObject()).getBoolean("success"));
        }
    }

    @Test
    public void downloadsThatDoNotMatchAreRefusedAndRemoved() throws Exception {
        JSONObject info = serve(2);
        long bytes = info.getLong("bytes");
        // A size one byte off either way, or a hash that cannot match. Each must fail the install
        // and leave no APK behind.
        Object[][] edits = {
            {"bytes", bytes - 1}, {"bytes", bytes + 1}, {"sha256", "0".repeat(64)},
        };
        for (Object[] edit : edits) {
            serve(2, edit);
            assertFalse(edit[0] + "=" + edit[1], install(2).getBoolean("success"));
            assertFalse(apk.exists());
        }
        serve(2);
        // Asking for a code other than the served 2, asking with no code, or installing a release
        // that is not newer than 1.0 must all fail.
        assertFalse(install(3).getBoolean("success"));
        assertFalse(updater("installUpdate", new JSONObject()).getBoolean("success"));
        serve(1);
        assertFalse(install(1).getBoolean("success"));
        // The APK itself must be this app's, at the manifest's version, signed like the installed app.
        serve(2, "de.talroto.anders", "target/stubs/signer.p12", "packageName", "de.talroto.kreativcenter");
        assertFalse(install(2).getBoolean("success"));
        // The APK is built at code 3 while the manifest claims 2.
        serve(3, "versionCode", 2);
        assertFalse(install(2).getBoolean("success"));
        // Same package, but signed with a different key than the installed app.
        serve(2, "de.talroto.kreativcenter", "target/stubs/server.p12");
        assertFalse(install(2).getBoolean("success"));
        assertFalse(apk.exists());
    }

    @Test
    public void onlyOneDownloadRunsAtATime() throws Exception {
        serve(2);
        // Posting raw messages on the web view's bridge starts both calls back to back, so the
        // second arrives while the first download is still running.
        MessageHandler bridge = (MessageHandler) shadowOf(Start.app.get().getBridge().getWebView())
                .getJavascriptInterface("androidBridge");
        for (String id : new String[] {"first", "second"}) {
            bridge.postMessage("{\"callbackId\":\"" + id
                    + "\",\"pluginId\":\"RACUpdater\",\"methodName\":\"installUpdate\",\"options\":{\"versionCode\":2}}");
        }
        assertEquals("Der Download läuft bereits.", AppTest.answer("second").getJSONObject("error").getString("message"));
        assertTrue(AppTest.answer("first").getBoolean("success"));
    }
}
