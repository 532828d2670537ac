package de.talroto.kreativcenter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ServiceWorkerClient;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.getcapacitor.MessageHandler;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: plays the Android host and the web layer. It creates MainActivity under Robolectric,
 * reads a file of steps (one JSON object a line, -Dsteps=FILE) and prints what comes back. A step
 * with a pluginId is a message sent as Capacitor's JavaScript sends it; a step with "device" plays
 * the user or the phone. It is no test: it runs under Robolectric's runner and asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /** Every script the WebView was asked to run, in order: the answers and events of the bridge. */
    static final List<String> web = new ArrayList<>();
    /** Every activity the app started, in order. */
    static final List<Intent> started = new ArrayList<>();
    static ActivityController<MainActivity> app;
    private static int printed;
    private static Activity shown;
    private static boolean finished;
    private static Dialog dialog;
    /** A dialog's buttons, in the order the start lists them. */
    private static final int[] BUTTONS =
            {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL};

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) failure.getException().printStackTrace();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        launch();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("steps")))) {
            if (line.trim().isEmpty()) continue;
            System.out.println("> " + line);
            // "$N.key" stands for the key of call N's answer, as the web layer would pass it on.
            Matcher earlier = Pattern.compile("\"\\$(\\d+)\\.(\\w+)\"").matcher(line);
            StringBuffer resolved = new StringBuffer();
            while (earlier.find()) {
                String payload = answer(earlier.group(1));
                JSONObject data = payload == null ? null : new JSONObject(payload).optJSONObject("data");
                earlier.appendReplacement(resolved, Matcher.quoteReplacement(
                        JSONObject.quote(data == null ? "" : data.optString(earlier.group(2)))));
            }
            JSONObject step = new JSONObject(earlier.appendTail(resolved).toString());
            if (step.has("pluginId")) {
                send(step);
            } else {
                device(step);
            }
            print();
        }
    }

    /** Creates MainActivity as Android does, with the phone's WebView provider in place. */
    static MainActivity launch() throws Exception {
        web.clear();
        started.clear();
        printed = 0;
        PackageInfo provider = new PackageInfo();
        provider.packageName = "com.google.android.webview";
        provider.versionName = "130.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(provider);
        // The installed app carries the certificate of the key that signs its updates here.
        KeyStore signer = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("target/stubs/signer.p12")) {
            signer.load(in, "changeit".toCharArray());
        }
        Certificate certificate = signer.getCertificate("app");
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signingInfo =
                new SigningInfo(3, Arrays.asList(new Signature(certificate.getEncoded())),
                        Arrays.asList(certificate.getPublicKey()), null);
        // The servers that can't be had here, once for this JVM.
        if (System.getProperty("stubs") == null) {
            System.setProperty("stubs", "started");
            UpdateServer.start();
            LicenseServer.start();
        }
        app = Robolectric.buildActivity(MainActivity.class).setup();
        shown = app.get();
        finished = false;
        dialog = null;
        print();
        return app.get();
    }

    /**
     * Posts a message to the bridge as the web layer does and returns the answer with its
     * callbackId, waiting up to 10 s; null for addListener (it answers with events) and for a step
     * marked "later" (its answer waits for a device step).
     */
    static String send(JSONObject message) throws Exception {
        boolean later = message.optBoolean("later") || "addListener".equals(message.getString("methodName"));
        message.remove("later");
        WebView webView = app.get().getBridge().getWebView();
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(message.toString());
        for (int i = 0; i < (later ? 5 : 1000); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String answer = later ? null : answer(message.getString("callbackId"));
            if (answer != null) return answer;
            Thread.sleep(10);
        }
        return null;
    }

    /** The payload of the last answer with this callbackId that the web layer received, or null. */
    static String answer(String callbackId) {
        synchronized (web) {
            for (int i = web.size() - 1; i >= 0; i--) {
                String script = web.get(i);
                if (script.contains("\"callbackId\":\"" + callbackId + "\"")) {
                    return script.substring(script.indexOf('(') + 1, script.lastIndexOf(')'));
                }
            }
        }
        return null;
    }

    /** Plays the user or the phone. */
    static void device(JSONObject step) throws Exception {
        MainActivity activity = app.get();
        switch (step.getString("device")) {
            case "back":
                // A dialog on screen takes the back key first, as on a phone.
                if (dialog != null && dialog.isShowing()) dialog.onBackPressed();
                else activity.getOnBackPressedDispatcher().onBackPressed();
                break;
            case "rendererGone":
                WebView webView = activity.getBridge().getWebView();
                shadowOf(webView).getWebViewClient().onRenderProcessGone(webView, new RenderProcessGoneDetail() {
                    @Override
                    public boolean didCrash() {
                        return true;
                    }

                    @Override
                    public int rendererPriorityAtExit() {
                        return WebView.RENDERER_PRIORITY_BOUND;
                    }
                });
                break;
            case "button":
                for (int which : BUTTONS) {
                    Button button = ((AlertDialog) dialog).getButton(which);
                    if (button != null && step.getString("text").contentEquals(button.getText())) button.performClick();
                }
                break;
            case "allowInstalls":
                shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
                break;
            case "ttsInit":
                // The engine settles its init, with the voices the step names.
                JSONArray voices = step.optJSONArray("voices");
                for (int i = 0; voices != null && i < voices.length(); i++) {
                    JSONObject voice = voices.getJSONObject(i);
                    Locale locale = Locale.forLanguageTag(voice.getString("locale"));
                    ShadowTextToSpeech.addLanguageAvailability(locale);
                    ShadowTextToSpeech.addVoice(new Voice(voice.getString("name"), locale, Voice.QUALITY_NORMAL,
                            Voice.LATENCY_NORMAL, voice.optBoolean("network"), new HashSet<>()));
                }
                tts().getOnInitListener().onInit(step.optInt("status", TextToSpeech.SUCCESS));
                break;
            case "utteranceDone":
            case "utteranceError":
                String utterance = tts().utterance;
                tts().utterance = null;
                if (step.getString("device").equals("utteranceDone")) tts().getUtteranceProgressListener().onDone(utterance);
                else tts().getUtteranceProgressListener().onError(utterance);
                break;
            case "wait":
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(step.getLong("seconds")));
                break;
            case "pause":
                app.pause();
                break;
            case "recognizer":
                // The recognizer app answers with the step's text, or is cancelled without one.
                result(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, step.has("text") ? new Intent().putStringArrayListExtra(
                        RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList(step.getString("text")))) : null);
                break;
            case "save":
                // The user picks a file in the save dialog, or cancels it when no file is given.
                result(Intent.ACTION_CREATE_DOCUMENT, step.has("file")
                        ? new Intent().setData(Uri.fromFile(new File(step.getString("file")))) : null);
                break;
            default:
                throw new IllegalArgumentException("Unknown device step: " + step);
        }
    }

    static HostTextToSpeech tts() {
        return Shadow.extract(ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    /** Answers the last activity started with this action: a result, or cancelled when null. */
    private static void result(String action, Intent data) {
        for (int i = started.size() - 1; i >= 0; i--) {
            if (action.equals(started.get(i).getAction())) {
                shadowOf(app.get()).receiveResult(started.get(i), data == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
                return;
            }
        }
        throw new IllegalStateException("No activity was started with " + action);
    }

    /** Prints what reached the web layer and what the phone shows. */
    static void print() throws InterruptedException {
        // Lets the plugins' threads settle: waits until nothing new arrives for 100 ms.
        for (int quiet = 0, seen = -1; quiet < 5; quiet = seen == web.size() ? quiet + 1 : 0) {
            seen = web.size();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        synchronized (web) {
            while (printed < web.size()) System.out.println("< " + web.get(printed++));
        }
        Intent intent;
        while ((intent = shadowOf(app.get()).getNextStartedActivity()) != null) {
            started.add(intent);
            System.out.println("# activity started: " + intent.getAction() + " " + intent.toUri(0));
        }
        Dialog latest = ShadowDialog.getLatestDialog();
        if (latest != dialog && latest instanceof AlertDialog && latest.isShowing()) {
            dialog = latest;
            StringBuilder buttons = new StringBuilder();
            for (int which : BUTTONS) {
                Button button = ((AlertDialog) dialog).getButton(which);
                if (button != null && button.getText().length() > 0) buttons.append(" [").append(button.getText()).append(']');
            }
            System.out.println("# dialog: " + text(androidx.appcompat.R.id.alertTitle) + " | "
                    + text(android.R.id.message) + buttons);
        }
        if (app.get() != shown) {
            shown = app.get();
            finished = false;
            System.out.println("# activity recreated");
        }
        if (shown.isFinishing() && !finished) {
            finished = true;
            System.out.println("# activity finished");
        }
    }

    private static CharSequence text(int id) {
        android.widget.TextView view = dialog.findViewById(id);
        return view == null ? "" : view.getText();
    }

    /** The WebView of the host records every script it is asked to run. */
    @Implements(WebView.class)
    public static class HostWebView extends ShadowWebView {
        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            super.evaluateJavascript(script, callback);
            synchronized (web) {
                web.add(script);
            }
        }
    }

    /**
     * The phone maps APK files into memory to check their signatures; a plain JVM may not build
     * Android's mapped buffers, so the host reads the same bytes from the file.
     */
    @Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
    public static class HostMappedFile {
        @RealObject private Object real;

        @Implementation
        protected void feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") Object digester,
                long offset, int size) throws Exception {
            ByteBuffer bytes = ByteBuffer.allocate(size);
            long position = ReflectionHelpers.<Long>getField(real, "mFilePosition") + offset;
            FileChannel file = new FileInputStream(ReflectionHelpers.<FileDescriptor>getField(real, "mFd")).getChannel();
            while (bytes.hasRemaining() && file.read(bytes, position + bytes.position()) > 0) {
                // reads on until the range is in
            }
            Method consume = digester.getClass().getMethod("consume", ByteBuffer.class);
            consume.setAccessible(true);
            consume.invoke(digester, bytes.flip());
        }
    }

    /**
     * Robolectric's text-to-speech engine, which here finishes an utterance only when a device
     * step says so, and prints what it speaks.
     */
    @Implements(TextToSpeech.class)
    public static class HostTextToSpeech extends ShadowTextToSpeech {
        /** The utterance being spoken, or null. */
        String utterance;
        float rate = 1.0f;

        @Implementation
        protected int setSpeechRate(float speechRate) {
            rate = speechRate;
            return TextToSpeech.SUCCESS;
        }

        /** A new language brings its own voice, as on a phone. */
        @Implementation
        @Override
        protected int setLanguage(Locale locale) {
            setVoice(null);
            return super.setLanguage(locale);
        }

        @Implementation
        @Override
        protected int speak(CharSequence text, int queueMode, Bundle params, String utteranceId) {
            utterance = utteranceId;
            System.out.println("# spoken: \"" + text + "\" lang=" + getCurrentLanguage().toLanguageTag() + " voice="
                    + (getCurrentVoice() == null ? "" : getCurrentVoice().getName()) + " rate=" + rate);
            return super.speak(text, queueMode, params, null);
        }

        @Implementation
        @Override
        protected int stop() {
            if (utterance != null) System.out.println("# speech stopped");
            utterance = null;
            return super.stop();
        }
    }

    /** Android's own SigningInfo, which keeps the signers that the package parser found. */
    @Implements(SigningInfo.class)
    public static class HostSigningInfo {}

    /** The phone's WebView provider supplies the service worker controller. */
    @Implements(ServiceWorkerController.class)
    public static class HostServiceWorkers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }
}
