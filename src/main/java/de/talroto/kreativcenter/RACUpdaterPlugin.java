/*
 * Checks a remote release manifest, then downloads, verifies and opens a newer APK of this same
 * app for installation. Network and file work runs on a single worker thread. checkUpdate compares
 * the manifest's versionCode with the installed one. installUpdate fetches the manifest again,
 * requires the versionCode the caller passes, streams the file into the cache directory, verifies
 * it and launches the installer. The verified file and its manifest stay in ready and release, so
 * finishInstall can retry the launch after the user grants install permission through
 * allowInstall.
 */
package de.talroto.kreativcenter;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

@CapacitorPlugin(name = "RACUpdater")
public class RACUpdaterPlugin extends Plugin {
    /**
     * Both the manifest name and the file name from the manifest are appended to this base URL.
     */
    private static final String HOST = "https://updates.example/downloads/";
    /**
     * The largest update size the manifest may declare, 250 MiB.
     */
    private static final long MAX = 250L * 1024L * 1024L;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private File ready;
    private JSONObject release;
    /**
     * Guarded by the instance lock so that only one installUpdate runs at a time.
     */
    private boolean downloading;

    /**
     * Redirects are disabled, so any response other than 200, including a 3xx, fails. On success
     * the caller must disconnect.
     */
    private HttpsURLConnection connect(String path) throws Exception {
        HttpsURLConnection conn = (HttpsURLConnection) new URL(HOST + path).openConnection();
        conn.setInstanceFollowRedirects(false);
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        conn.setRequestProperty("Cache-Control", "no-cache");
        if (conn.getResponseCode() != HttpsURLConnection.HTTP_OK) {
            conn.disconnect();
            throw new IOException("Update-Server derzeit nicht erreichbar.");
        }
        return conn;
    }

    private JSONObject manifest() throws Exception {
        // Reads at most 32768 bytes. The manifest must name this app's package, an APK name
        // matching the pattern and 64 lowercase hex digits for sha256, with bytes between 1 and
        // MAX and versionCode at least 1. A missing key throws from the JSON getters and fails the
        // request in the same way.
        HttpsURLConnection conn = connect("android-release.json");
        try (InputStream in = conn.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                if (out.size() + count > 32768) throw new IOException("Ungültige Updateinformationen.");
                out.write(buffer, 0, count);
            }
            JSONObject info = new JSONObject(out.toString("UTF-8"));
            if (!getContext().getPackageName().equals(info.getString("packageName"))
                || !info.getString("file").matches("RAC-Kreativcenter-Android-[A-Za-z0-9.-]+\\.apk")
                || !info.getString("sha256").matches("[a-f0-9]{64}")
                || info.getLong("bytes") < 1L
                || info.getLong("bytes") > MAX
                || info.getInt("versionCode") < 1) {
                throw new IOException("Diese Aktualisierung passt nicht zu dieser App.");
            }
            return info;
        } finally {
            conn.disconnect();
        }
    }

    private PackageInfo installed() throws Exception {
        return getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), flags());
    }

    /**
     * Signing certificates are requested through GET_SIGNING_CERTIFICATES from API 28 onward and
     * through GET_SIGNATURES before that.
     */
    private int flags() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
    }

    /**
     * From API 28 the full long version code is used; earlier releases only have the int field.
     */
    private long code(PackageInfo packageInfo) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? packageInfo.getLongVersionCode() : packageInfo.versionCode;
    }

    private Signature[] signatures(PackageInfo packageInfo) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? packageInfo.signingInfo.getApkContentsSigners() : packageInfo.signatures;
    }

    @PluginMethod
    public void checkUpdate(PluginCall call) {
        // Any failure, including a failed manifest check, rejects with one generic message.
        // available is true only when the manifest's versionCode exceeds the installed one.
        worker.execute(() -> {
            try {
                JSONObject info = manifest();
                PackageInfo packageInfo = installed();
                JSObject result = new JSObject();
                result.put("current", packageInfo.versionName);
                result.put("version", info.getString("version"));
                result.put("versionCode", info.getInt("versionCode"));
                result.put("available", info.getInt("versionCode") > code(packageInfo));
                call.resolve(result);
            } catch (Exception error) {
                call.reject("Updates konnten nicht geprüft werden. Bitte Internetverbindung prüfen und erneut versuchen.");
            }
        });
    }

    // Checks size, SHA-256, package name, version and signing certificates of the downloaded APK
    private void verify(File file, JSONObject info) throws Exception {
        // Hashes the whole file in 64 KiB chunks before comparing its size and digest with the
        // manifest.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[65536];
            int count;
            while ((count = in.read(buffer)) != -1) digest.update(buffer, 0, count);
        }
        StringBuilder hex = new StringBuilder();
        // The byte is masked to 0–255 and formatted as two lowercase hex digits, so −1 becomes
        // "ff", matching the manifest's lowercase form.
        for (byte item : digest.digest()) hex.append(String.format("%02x", item & 0xff));
        if (file.length() != info.getLong("bytes") || !hex.toString().equals(info.getString("sha256"))) {
            throw new IOException("Die Updatedatei ist unvollständig oder beschädigt. Bitte erneut herunterladen.");
        }
        // Returns null when the file cannot be parsed as a package, and the check below turns that
        // into a failure.
        PackageInfo apk = getContext().getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), flags());
        PackageInfo old = installed();
        // The APK must have this app's package name, exactly the manifest's versionCode, a
        // versionCode above the installed one, and an identical signer array in the same order.
        if (apk == null || !old.packageName.equals(apk.packageName) || code(apk) != info.getInt("versionCode")
            || code(apk) <= code(old) || !Arrays.equals(signatures(old), signatures(apk))) {
            throw new IOException("Die Updatedatei passt nicht zur installierten App.");
        }
    }

    private boolean permission() {
        // Before API 26 there is no per-app install permission to check.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O || getContext().getPackageManager().canRequestPackageInstalls();
    }

    private void launch(PluginCall call) throws Exception {
        // Verifies the cached file again on every launch, because finishInstall may open it long
        // after the download. Without permission, it resolves with permissionRequired true and
        // starts nothing.
        verify(ready, release);
        JSObject result = new JSObject();
        result.put("permissionRequired", !permission());
        if (permission()) {
            // The authority is this package name plus ".fileprovider", and a FileProvider with
            // that authority must be declared for the URI to be built.
            Uri uri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", ready);
            Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The call resolves only after the installer activity has been started.
            getActivity().runOnUiThread(() -> {
                try {
                    getContext().startActivity(intent);
                    call.resolve(result);
                } catch (Exception error) {
                    call.reject("Android konnte die Installation nicht öffnen.");
                }
            });
        } else {
            call.resolve(result);
        }
    }

    @PluginMethod
    public void installUpdate(PluginCall call) {
        // The flag is checked and set under one lock, so a second request rejects while a download
        // is running.
        synchronized (this) {
            if (downloading) {
                call.reject("Der Download läuft bereits.");
                return;
            }
            downloading = true;
        }
        worker.execute(() -> {
            // A fixed name, so each download overwrites the previous file.
            File file = new File(getContext().getCacheDir(), "rac-update.apk");
            try {
                JSONObject info = manifest();
                // When the caller passes no versionCode it defaults to −1, which never matches,
                // because the manifest requires at least 1.
                if (info.getInt("versionCode") != call.getInt("versionCode", -1) || info.getInt("versionCode") <= code(installed())) {
                    throw new IOException("Die Updateinformationen haben sich geändert. Bitte erneut prüfen.");
                }
                HttpsURLConnection conn = connect(info.getString("file"));
                try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[65536];
                    long total = 0;
                    long last = 0;
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        total += count;
                        // Stops as soon as more bytes arrive than the manifest declared; a file
                        // that comes up short is caught by verify.
                        if (total > info.getLong("bytes")) throw new IOException("Ungültige Updatedatei.");
                        out.write(buffer, 0, count);
                        long now = System.currentTimeMillis();
                        // Report progress at most every 250 ms
                        if (now - last > 250) {
                            JSObject progress = new JSObject();
                            // Integer percent: 30 MiB of a 120 MiB file gives 3000 / 120 = 25.
                            progress.put("percent", total * 100L / info.getLong("bytes"));
                            notifyListeners("progress", progress);
                            last = now;
                        }
                    }
                } finally {
                    conn.disconnect();
                }
                verify(file, info);
                // These are only stored after verify succeeds, so finishInstall never sees an
                // unverified file.
                ready = file;
                release = info;
                launch(call);
            } catch (Exception error) {
                // Any failure, including a failed launch, deletes the file and clears the stored
                // release. The exception's own message is passed to the web side when it has one.
                file.delete();
                ready = null;
                release = null;
                call.reject(error.getMessage() == null ? "Update fehlgeschlagen. Bitte erneut versuchen." : error.getMessage());
            } finally {
                synchronized (this) {
                    // Reset in finally so that a later request can start after either success or
                    // failure.
                    downloading = false;
                }
            }
        });
    }

    @PluginMethod
    public void allowInstall(PluginCall call) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            call.resolve();
            return;
        }
        try {
            // Opens this app's unknown-sources settings page. The call resolves once the page
            // opens, not when the user grants permission.
            getActivity().startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getContext().getPackageName())));
            call.resolve();
        } catch (Exception error) {
            call.reject("Bitte in den Android-Einstellungen die Installation durch RAC Kreativcenter erlauben.");
        }
    }

    @PluginMethod
    public void finishInstall(PluginCall call) {
        // Runs on the worker so the repeated hash and package check stay off the calling thread.
        worker.execute(() -> {
            try {
                if (ready == null || release == null) throw new IOException("Bitte das Update erneut herunterladen.");
                launch(call);
            } catch (Exception error) {
                call.reject(error.getMessage());
            }
        });
    }

    @Override
    protected void handleOnDestroy() {
        // Discards queued tasks and attempts to interrupt the one that is running.
        worker.shutdownNow();
        super.handleOnDestroy();
    }
}
