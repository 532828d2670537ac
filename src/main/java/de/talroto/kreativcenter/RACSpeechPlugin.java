/*
 * Exposes Android text-to-speech and speech dictation to a Capacitor web app. The engine, the
 * waiting list, the flags and the pending speak call are only touched inside tasks posted to the
 * main-thread handler, so each plugin method posts its work there. Requests that arrive before the
 * engine finishes starting are queued in waiting. flush runs them once startup succeeds, fails or
 * times out, and each task rejects unless the engine is usable. At most one speak call is pending
 * at a time: a new speak, a stop, a dictation, a pause or a destroy resolves the previous call
 * with stopped true.
 */
package de.talroto.kreativcenter;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.Locale;

@CapacitorPlugin(name = "RACSpeech")
public class RACSpeechPlugin extends Plugin {
    /**
     * Created in load. It is null before that and again after destroy, which is why ready and
     * stopCurrent check it.
     */
    private TextToSpeech engine;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Tasks deferred until startup ends either way; flush drains the list once each time startup
     * ends.
     */
    private final ArrayList<Runnable> waiting = new ArrayList<>();
    /**
     * initialized means startup has ended, whether or not it worked; failed says whether the
     * engine is unusable.
     */
    private boolean initialized = false;
    private boolean failed = false;
    private boolean destroyed = false;
    /**
     * The call awaiting the end of its utterance; utterance holds that utterance's id, and
     * clearing the id makes late callbacks for it be ignored.
     */
    private PluginCall speaking;
    private String utterance = "";
    // Incremented on every stop so queued speak requests can detect they were cancelled
    private volatile int serial = 0;

    @Override
    public void load() {
        main.post(() -> {
            // The status is posted back to the main handler so the flags change on the same thread
            // that reads them.
            engine = new TextToSpeech(getContext(), status -> main.post(() -> {
                if (destroyed) return;
                initialized = true;
                failed = status != TextToSpeech.SUCCESS;
                if (!failed) {
                    // Progress callbacks are posted to the main handler before they touch
                    // speaking.
                    engine.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                        @Override public void onStart(String id) {}
                        @Override public void onDone(String id) { main.post(() -> finish(id, false)); }
                        @Override public void onError(String id) { main.post(() -> finish(id, true)); }
                    });
                }
                flush();
            }));
            // Give up waiting for the engine after 10 seconds
            main.postDelayed(() -> {
                if (!initialized && !destroyed) {
                    initialized = true;
                    failed = true;
                    flush();
                }
            }, 10000);
        });
    }

    private void flush() {
        // Copies the list and clears it before any task runs, so the list is already empty while
        // the tasks execute.
        ArrayList<Runnable> tasks = new ArrayList<>(waiting);
        waiting.clear();
        for (Runnable task : tasks) task.run();
    }

    /**
     * Runs the task on the main thread: at once if startup has ended, otherwise after flush. It
     * rejects if startup failed, the plugin was destroyed or there is no engine.
     */
    private void ready(PluginCall call, Runnable task) {
        main.post(() -> {
            Runnable run = () -> {
                if (failed || destroyed || engine == null) {
                    call.reject("Android-Sprachausgabe ist nicht eingerichtet. Prüfe die Text-in-Sprache-Einstellungen und die installierte Sprache auf deinem Gerät.");
                } else {
                    task.run();
                }
            };
            if (initialized) run.run();
            else waiting.add(run);
        });
    }

    /**
     * Ignores callbacks whose id no longer matches, for example an utterance that was stopped
     * before its onDone was delivered.
     */
    private void finish(String id, boolean error) {
        if (speaking == null || !id.equals(utterance)) return;
        PluginCall call = speaking;
        speaking = null;
        if (error) {
            call.reject("Android konnte den Text nicht vorlesen. Prüfe die installierte Stimme und deren Sprache.");
        } else {
            call.resolve(new JSObject().put("stopped", false));
        }
    }

    /**
     * Increments serial so speak requests captured earlier see a mismatch. The displaced call is
     * resolved with stopped true rather than rejected.
     */
    private void stopCurrent() {
        serial++;
        utterance = "";
        if (engine != null) engine.stop();
        if (speaking != null) {
            PluginCall old = speaking;
            speaking = null;
            old.resolve(new JSObject().put("stopped", true));
        }
    }

    /**
     * Lists only voices whose locale language is "de" or "en"; a voice with locale en-GB is
     * reported with lang "en-GB". localService is true when the voice needs no network.
     */
    @PluginMethod
    public void getVoices(PluginCall call) {
        ready(call, () -> {
            JSArray voices = new JSArray();
            if (engine.getVoices() != null) {
                for (Voice voice : engine.getVoices()) {
                    if (!voice.getLocale().getLanguage().matches("de|en")) continue;
                    voices.put(new JSObject()
                        .put("voiceURI", voice.getName())
                        .put("name", voice.getName())
                        .put("lang", voice.getLocale().toLanguageTag())
                        .put("localService", !voice.isNetworkConnectionRequired()));
                }
            }
            call.resolve(new JSObject().put("voices", voices));
        });
    }

    @PluginMethod
    public void speak(PluginCall call) {
        main.post(() -> {
            // serial is captured before the request waits for startup. If stop runs while startup
            // is still pending, serial goes from 0 to 1, and the queued task sees 0 ≠ 1 and
            // resolves as stopped.
            int requested = serial;
            ready(call, () -> {
                // If two speak requests are both captured before either runs, the first one
                // changes serial, so the later one resolves as stopped.
                if (requested != serial) {
                    call.resolve(new JSObject().put("stopped", true));
                    return;
                }
                String text = call.getString("text", "");
                // Blank text resolves with no data and leaves any current speech playing.
                if (text.trim().isEmpty()) {
                    call.resolve();
                    return;
                }
                if (text.length() > TextToSpeech.getMaxSpeechInputLength()) {
                    call.reject("Dieser Vorleseabschnitt ist zu lang.");
                    return;
                }
                // Ends the previous utterance and settles its call before the language and voice
                // are changed.
                stopCurrent();
                Locale locale = Locale.forLanguageTag(call.getString("lang", "de-DE"));
                int status = engine.setLanguage(locale);
                // Other setLanguage results, such as available or a country variant, are accepted.
                if (status == TextToSpeech.LANG_MISSING_DATA || status == TextToSpeech.LANG_NOT_SUPPORTED) {
                    call.reject("Für diese Sprache fehlt eine Android-Stimme. Installiere sie in den Text-in-Sprache-Einstellungen.");
                    return;
                }
                // An empty or unknown voiceURI matches no voice and leaves the engine's current
                // voice in place.
                String selected = call.getString("voiceURI", "");
                if (engine.getVoices() != null) {
                    for (Voice voice : engine.getVoices()) {
                        if (voice.getName().equals(selected)) engine.setVoice(voice);
                    }
                }
                // The rate is clamped to 0.5–2.0, so 3.0 becomes 2.0 and 0.2 becomes 0.5.
                engine.setSpeechRate(Math.max(0.5f, Math.min(2.0f, call.getFloat("rate", 1.0f))));
                speaking = call;
                // stopCurrent has already incremented serial, and it is incremented again here, so
                // ids stay unique: serial 4 becomes 5 and then 6, giving "rac-book-6".
                utterance = "rac-book-" + (++serial);
                // QUEUE_FLUSH drops anything still queued. On ERROR no progress callback will
                // arrive, so the call is settled here.
                if (engine.speak(text, TextToSpeech.QUEUE_FLUSH, null, utterance) == TextToSpeech.ERROR) {
                    speaking = null;
                    call.reject("Android konnte das Vorlesen nicht starten.");
                }
            });
        });
    }

    @PluginMethod
    public void stop(PluginCall call) {
        main.post(() -> {
            stopCurrent();
            call.resolve();
        });
    }

    @PluginMethod
    public void dictate(PluginCall call) {
        // Stops speech first, then asks the system recognizer for a single free-form result in the
        // requested language. If no recognizer activity can be started, the exception leads to a
        // rejection.
        main.post(() -> {
            stopCurrent();
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, call.getString("lang", "de-DE"));
            intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Text diktieren – anschließend im Kreativcenter prüfen");
            intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
            try {
                startActivityForResult(call, intent, "dictationResult");
            } catch (Exception error) {
                call.reject("Auf diesem Gerät ist keine Spracherkennung eingerichtet. Nutze das Mikrofon deiner Bildschirmtastatur im Diktatfeld.");
            }
        });
    }

    @ActivityCallback
    private void dictationResult(PluginCall call, ActivityResult result) {
        // cancelled is true for any result code other than OK. text is the first recognized
        // string, or empty when there is none.
        if (call == null) return;
        Intent data = result.getData();
        ArrayList<String> text = data == null ? null : data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
        call.resolve(new JSObject()
            .put("cancelled", result.getResultCode() != Activity.RESULT_OK)
            .put("text", result.getResultCode() == Activity.RESULT_OK && text != null && !text.isEmpty() ? text.get(0) : ""));
    }

    @Override
    protected void handleOnPause() {
        // Backgrounding the app ends speech and resolves the pending speak call as stopped.
        main.post(this::stopCurrent);
    }

    @Override
    protected void handleOnDestroy() {
        main.post(() -> {
            // destroyed is set before flush so that queued tasks reject instead of using the
            // engine. removeCallbacksAndMessages then drops pending posts, including the startup
            // timeout.
            destroyed = true;
            stopCurrent();
            flush();
            if (engine != null) {
                engine.shutdown();
                engine = null;
            }
            main.removeCallbacksAndMessages(null);
        });
    }
}
