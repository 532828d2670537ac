/*
 * Starts the Capacitor bridge with three custom plugins and sends the system back gesture to the
 * web layer through the RACNative plugin. It also recovers from a crashed WebView renderer by
 * tearing the view down and letting the user recreate or close the activity.
 */
package de.talroto.kreativcenter;

import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registration comes before super.onCreate, where the bridge is created, so the plugins
        // are part of it.
        registerPlugin(RACNativePlugin.class);
        registerPlugin(RACUpdaterPlugin.class);
        registerPlugin(RACSpeechPlugin.class);
        super.onCreate(savedInstanceState);
        // Without a bridge there is nothing to attach the back handler or the listener to.
        if (bridge == null) return;
        getOnBackPressedDispatcher().addCallback(this,
                new OnBackPressedCallback(true) {
                    @Override
                    public void handleOnBackPressed() {
                        // Back never finishes the activity here; the web code receives a "back"
                        // event and may then call confirmExit.
                        RACNativePlugin plugin = (RACNativePlugin) bridge
                                .getPlugin("RACNative")
                                .getInstance();
                        plugin.dispatchBack();
                    }
                });
        bridge.addWebViewListener(new WebViewListener() {
            @Override
            public boolean onRenderProcessGone(WebView webView, RenderProcessGoneDetail detail) {
                // The dead WebView is detached and destroyed before the dialog is shown; returning
                // true reports the crash as handled.
                if (webView.getParent() instanceof ViewGroup) {
                    ((ViewGroup) webView.getParent()).removeView(webView);
                }
                webView.destroy();
                runOnUiThread(() -> new AlertDialog.Builder(MainActivity.this)
                        .setTitle("Kreativcenter neu öffnen")
                        .setMessage("Die Ansicht wurde beendet. Bereits gespeicherte Projekte bleiben erhalten. Noch nicht gespeicherte Änderungen können fehlen.")
                        .setCancelable(false)
                        .setPositiveButton("Neu öffnen", (d, w) -> recreate())
                        .setNegativeButton("Schließen", (d, w) -> finish())
                        .show());
                return true;
            }
        });
    }
}
