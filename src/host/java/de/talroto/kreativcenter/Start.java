package de.talroto.kreativcenter;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ServiceWorkerClient;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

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
    static ActivityController<MainActivity> app;
    private static int printed;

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
            JSONObject step = new JSONObject(line);
            if (step.has("pluginId")) {
                send(step);
            } else {
                device(step);
            }
            print();
        }
    }

    /** Creates MainActivity as Android does, with the phone's WebView provider in place. */
    static MainActivity launch() {
        web.clear();
        printed = 0;
        PackageInfo provider = new PackageInfo();
        provider.packageName = "com.google.android.webview";
        provider.versionName = "130.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(provider);
        app = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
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
        String id = "\"callbackId\":\"" + message.getString("callbackId") + "\"";
        for (int i = 0; i < (later ? 5 : 1000); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String script : new ArrayList<>(web)) if (script.contains(id) && !later) return script;
            Thread.sleep(10);
        }
        return null;
    }

    /** Plays the user or the phone. */
    static void device(JSONObject step) throws Exception {
        switch (step.getString("device")) {
            default:
                throw new IllegalArgumentException("Unknown device step: " + step);
        }
    }

    private static void print() {
        shadowOf(Looper.getMainLooper()).idle();
        while (printed < web.size()) System.out.println("< " + web.get(printed++));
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
