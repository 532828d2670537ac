/*
 * Gives the web layer native helpers: a chunked file export, clipboard access, opening https and
 * mailto links, license POSTs to a fixed host, and a back and exit flow. The export stages Base64
 * blocks in a cache file and then copies them to a document the user picks. An export must go
 * beginExport, then appendExport with index 0, 1, 2 and so on, then finishExport; the returned id
 * ties these calls together, and only one export runs at a time. Export fields are changed only on
 * the single-thread io executor, so the steps never interleave.
 */
package de.talroto.kreativcenter;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.app.AlertDialog;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

@CapacitorPlugin(name = "RACNative")
public class RACNativePlugin extends Plugin {
    /**
     * One worker thread runs every export step in the order the steps were submitted.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * licenseRequest may forward only these paths; any other path is rejected before a connection
     * opens.
     */
    private static final Set<String> LICENSE_PATHS = new HashSet<>(Arrays.asList(
            "/api/licenses/validate",
            "/api/licenses/claim",
            "/api/licenses/test-request",
            "/api/licenses/operator-activate"
    ));
    /**
     * Staging file in cache/rac-export that holds the bytes received so far; null while no export
     * is active.
     */
    private File file;
    /**
     * Token handed out by beginExport; non-null means an export is in progress, and each later
     * call must echo it as "id".
     */
    private String exportId;
    /**
     * Declared total size; finishExport requires written to equal it exactly.
     */
    private long expected;
    private long written;
    /**
     * Index the next appendExport must carry, so blocks that are out of order or repeated are
     * rejected.
     */
    private int nextChunk;
    private String name;
    private String mime;
    /**
     * True while the save dialog is open or its result is being copied; append and finish are
     * refused then, and cancel does nothing.
     */
    private boolean choosing;

    @Override
    public void load() {
        // Clears staging files left over from an earlier run, so a killed export does not leave
        // its partial file behind.
        File root = new File(getContext().getCacheDir(), "rac-export");
        //noinspection ResultOfMethodCallIgnored
        root.mkdirs();
        File[] old = root.listFiles();
        if (old != null) for (File child : old) {
            //noinspection ResultOfMethodCallIgnored
            child.delete();
        }
    }

    /**
     * Returns the session to idle and deletes the staging file; expected, name and mime stay as
     * they are because beginExport overwrites them.
     */
    private void clearExport() {
        if (file != null) {
            //noinspection ResultOfMethodCallIgnored
            file.delete();
        }
        file = null;
        exportId = null;
        choosing = false;
        written = 0;
        nextChunk = 0;
    }

    /**
     * A call matches only if its id equals the current token; with no export active, nothing
     * matches.
     */
    private boolean matches(PluginCall call) {
        return exportId != null && exportId.equals(call.getString("id"));
    }

    @PluginMethod
    public void beginExport(PluginCall call) {
        io.execute(() -> {
            if (exportId != null) {
                call.reject("Eine Datei wird bereits gespeichert.");
                return;
            }
            // Size must be a whole number from 0 to 2^31 bytes, so values such as 1.5, -1, NaN or
            // 3e9 are rejected.
            Double rawSize = call.getDouble("size");
            if (rawSize == null
                    || !Double.isFinite(rawSize)
                    || rawSize < 0
                    || rawSize > 2147483648D
                    || rawSize != Math.floor(rawSize)) {
                call.reject("Die Dateigröße ist ungültig (maximal 2 GB).");
                return;
            }
            try {
                expected = rawSize.longValue();
                written = 0;
                nextChunk = 0;
                // Path separators, reserved characters and control characters become underscores,
                // so a/b:c becomes a_b_c; a blank name falls back to the default, and a long one
                // is cut to 160 characters.
                name = call
                        .getString("name", "rac-datei")
                        .replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
                if (name.trim().isEmpty()) name = "rac-datei";
                if (name.length() > 160) name = name.substring(0, 160);
                // Parameters after ';' are dropped, so "text/plain; charset=utf-8" becomes
                // text/plain; anything that is not a type/subtype made of token characters falls
                // back to octet-stream.
                mime = call.getString("mime", "application/octet-stream").split(";")[0];
                if (!mime.matches("[a-zA-Z0-9!#$&^_.+\\-]+/[a-zA-Z0-9!#$&^_.+\\-]+")) {
                    mime = "application/octet-stream";
                }
                File root = new File(getContext().getCacheDir(), "rac-export");
                //noinspection ResultOfMethodCallIgnored
                root.mkdirs();
                // Requires 16 MiB of headroom beyond the file itself; a 100 MiB export, for
                // example, needs 116 MiB free.
                if (root.getUsableSpace() < expected + 16777216) {
                    throw new IOException("Nicht genügend freier Speicher für diese Datei.");
                }
                file = File.createTempFile("rac-", ".part", root);
                // The token is assigned only after the file exists, so an earlier failure leaves
                // exportId null and a new beginExport can start.
                exportId = UUID.randomUUID().toString();
                JSObject out = new JSObject();
                out.put("id", exportId);
                call.resolve(out);
            } catch (Exception error) {
                clearExport();
                call.reject("Speichern konnte nicht vorbereitet werden: " + error.getMessage());
            }
        });
    }

    @PluginMethod
    public void appendExport(PluginCall call) {
        io.execute(() -> {
            if (!matches(call) || choosing) {
                call.reject("Die Speicherübertragung ist nicht aktiv.");
                return;
            }
            try {
                // A block may hold up to 262144 Base64 characters, which is at most 196608 decoded
                // bytes, and must carry the expected index.
                String encoded = call.getString("data", "");
                Integer index = call.getInt("index");
                if (index == null
                        || index != nextChunk
                        || encoded.length() > 262144
                        || !encoded.matches("[A-Za-z0-9+/]*={0,2}")) {
                    throw new IOException("Ungültiger Dateiblock.");
                }
                byte[] bytes = Base64.decode(encoded, Base64.NO_WRAP);
                // Checked before writing, so the staging file never grows past the declared size.
                if (written + bytes.length > expected) {
                    throw new IOException("Dateiblock überschreitet die erwartete Größe.");
                }
                // The file is opened in append mode for each block and closed right away, so every
                // accepted block is on disk before the call resolves.
                try (FileOutputStream output = new FileOutputStream(file, true)) {
                    output.write(bytes);
                }
                written += bytes.length;
                nextChunk += 1;
                call.resolve();
            } catch (Exception error) {
                // Any failure aborts the whole export and deletes the staged data; the web side
                // must start again with beginExport.
                clearExport();
                call.reject("Dateiübertragung fehlgeschlagen: " + error.getMessage());
            }
        });
    }

    @PluginMethod
    public void finishExport(PluginCall call) {
        io.execute(() -> {
            // Only a complete transfer can be saved. choosing is set on the io thread before the
            // dialog opens, so a second finish or an append queued in the meantime is refused.
            if (!matches(call) || choosing || written != expected) {
                call.reject("Die Datei wurde nicht vollständig übertragen.");
                return;
            }
            choosing = true;
            getActivity().runOnUiThread(() -> {
                try {
                    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType(mime);
                    intent.putExtra(Intent.EXTRA_TITLE, name);
                    // startActivityForResult passes the picker's result, together with this call,
                    // to documentSelected.
                    startActivityForResult(call, intent, "documentSelected");
                } catch (Exception error) {
                    // The reset goes back to the io thread, where all export state is changed.
                    io.execute(this::clearExport);
                    call.reject("Der Android-Speicherdialog konnte nicht geöffnet werden.");
                }
            });
        });
    }

    @ActivityCallback
    private void documentSelected(PluginCall call, ActivityResult result) {
        io.execute(() -> {
            try {
                // With no call to answer, the staged export is only discarded.
                if (call == null) {
                    clearExport();
                    return;
                }
                Uri uri = result.getData() == null ? null : result.getData().getData();
                // Leaving the picker, or choosing no document, counts as a cancel and is reported
                // with the code CANCELLED.
                if (result.getResultCode() != Activity.RESULT_OK || uri == null) {
                    clearExport();
                    call.reject("Speichern abgebrochen.", "CANCELLED");
                    return;
                }
                // Copies the staging file in 64 KiB pieces; mode "w" opens the chosen document for
                // writing.
                try (InputStream input = new FileInputStream(file);
                        OutputStream output = getContext()
                                .getContentResolver()
                                .openOutputStream(uri, "w")) {
                    if (output == null) throw new IOException("Datei kann nicht geöffnet werden.");
                    byte[] data = new byte[65536];
                    int count;
                    while ((count = input.read(data)) != -1) {
                        output.write(data, 0, count);
                    }
                    output.flush();
                } catch (Exception error) {
                    try {
                        // After a failed copy, the half-written document is removed so no
                        // truncated file is left where the user chose to save.
                        getContext().getContentResolver().delete(uri, null, null);
                    } catch (Exception ignored) {
                        // Best-effort removal of the incomplete document.
                    }
                    call.reject("Die Datei konnte nicht gespeichert werden: " + error.getMessage());
                    return;
                }
                // Resolved only once the document is closed, since closing can still fail.
                JSObject out = new JSObject();
                out.put("uri", uri.toString());
                call.resolve(out);
            } finally {
                // Runs on every path, including after resolve, reject or the null-call return, so
                // the staging file is deleted and the plugin goes back to idle.
                clearExport();
            }
        });
    }

    @PluginMethod
    public void cancelExport(PluginCall call) {
        io.execute(() -> {
            // Resolves even when the id does not match or the dialog is open; in those cases the
            // export is left untouched.
            if (matches(call) && !choosing) clearExport();
            call.resolve();
        });
    }

    @PluginMethod
    public void writeClipboard(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            try {
                ClipboardManager clipboard =
                        (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                // Clipboard access runs on the UI thread.
                clipboard.setPrimaryClip(
                        ClipData.newPlainText("RAC Kreativcenter", call.getString("text", "")));
                call.resolve();
            } catch (Exception error) {
                call.reject("Kopieren konnte nicht abgeschlossen werden.");
            }
        });
    }

    @PluginMethod
    public void readClipboard(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            try {
                ClipboardManager clipboard =
                        (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = clipboard.getPrimaryClip();
                JSObject out = new JSObject();
                // A missing or empty clip yields an empty string; otherwise the first item is
                // turned into text with coerceToText, even if it is not plain text.
                out.put(
                        "text",
                        clip == null || clip.getItemCount() == 0
                                ? ""
                                : clip.getItemAt(0).coerceToText(getContext()).toString());
                call.resolve(out);
            } catch (Exception error) {
                call.reject("Die Zwischenablage konnte nicht gelesen werden.");
            }
        });
    }

    @PluginMethod
    public void openExternal(PluginCall call) {
        // Only https and mailto links go to other apps; a missing or different scheme, such as
        // http or file, is rejected before the UI thread is used.
        Uri uri = Uri.parse(call.getString("url", ""));
        String scheme = uri.getScheme();
        if (!"https".equals(scheme) && !"mailto".equals(scheme)) {
            call.reject("Diese Adresse kann nicht geöffnet werden.");
            return;
        }
        getActivity().runOnUiThread(() -> {
            try {
                getActivity().startActivity(new Intent(Intent.ACTION_VIEW, uri));
                call.resolve();
            } catch (Exception error) {
                call.reject("Keine passende App zum Öffnen gefunden.");
            }
        });
    }

    @PluginMethod
    public void licenseRequest(PluginCall call) {
        String path = call.getString("path", "");
        String body = call.getString("body", "{}");
        // Bodies longer than 65536 characters are refused up front.
        if (!LICENSE_PATHS.contains(path) || body.length() > 65536) {
            call.reject("Ungültiger Freischaltungsauftrag.");
            return;
        }
        // Each request runs on its own thread rather than the export executor, so a slow license
        // call never delays file saving.
        new Thread(() -> {
            HttpsURLConnection connection = null;
            try {
                URL url = new URL("https://www.license-service.example" + path);
                connection = (HttpsURLConnection) url.openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                // Redirects are not followed, so the request reaches only the fixed host; a 3xx
                // comes back to the caller as the status.
                connection.setInstanceFollowRedirects(false);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setDoOutput(true);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body.getBytes(StandardCharsets.UTF_8));
                }
                int status = connection.getResponseCode();
                // Error statuses are read from the error stream so their body reaches the caller;
                // 2xx and 4xx/5xx replies both resolve with status and body.
                InputStream stream =
                        status >= 400 ? connection.getErrorStream() : connection.getInputStream();
                ByteArrayOutputStream response = new ByteArrayOutputStream();
                if (stream != null) {
                    try (InputStream input = stream) {
                        byte[] data = new byte[8192];
                        int count;
                        while ((count = input.read(data)) != -1) {
                            // Caps the buffered response at 2 MiB; a larger reply rejects the call
                            // the same way a network failure does.
                            if (response.size() + count > 2097152) {
                                throw new IOException("Antwort zu groß.");
                            }
                            response.write(data, 0, count);
                        }
                    }
                }
                JSObject out = new JSObject();
                out.put("status", status);
                out.put("body", response.toString(StandardCharsets.UTF_8.name()));
                out.put("contentType", connection.getContentType());
                call.resolve(out);
            } catch (Exception error) {
                call.reject("Der Freischaltungsdienst ist gerade nicht erreichbar.");
            } finally {
                if (connection != null) connection.disconnect();
            }
        }, "RAC-license").start();
    }

    /**
     * MainActivity calls this on each back press; the web layer listening for "back" decides what
     * happens next.
     */
    public void dispatchBack() {
        notifyListeners("back", new JSObject());
    }

    @PluginMethod
    public void confirmExit(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            // While busy is true, no dialog is shown and the call is rejected so the web side can
            // ask the user to finish saving first.
            if (Boolean.TRUE.equals(call.getBoolean("busy", false))) {
                call.reject("Bitte den Speichervorgang erst abschließen.");
                return;
            }
            new AlertDialog.Builder(getActivity())
                    .setTitle("Kreativcenter schließen?")
                    .setMessage("Speichere deine Änderungen vor dem Schließen.")
                    .setNegativeButton("Weiterarbeiten", (d, w) -> call.resolve())
                    // Back or a tap outside keeps working, as "Weiterarbeiten" does.
                    .setOnCancelListener(d -> call.resolve())
                    .setPositiveButton("Schließen", (d, w) -> {
                        // The call is answered before finish, so the result is sent before the
                        // activity goes away.
                        call.resolve();
                        getActivity().finish();
                    })
                    .show();
        });
    }

    @Override
    protected void handleOnDestroy() {
        // Cleanup is queued behind any pending export steps; after shutdown the executor takes no
        // new tasks but still runs the ones already queued.
        io.execute(this::clearExport);
        io.shutdown();
    }
}
