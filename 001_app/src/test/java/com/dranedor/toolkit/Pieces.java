/*
 * After setup the blocked start leaves webView null (StartTest), so open builds the container and
 * WebView itself and sets the activity fields the tests read. bridge fetches a registered
 * JavaScript interface by name, cast to the type the caller expects, and request makes a fixed
 * request for any URL.
 */
package com.dranedor.toolkit;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.FrameLayout;

import app.export.BackCallbackRegistrar;
import app.export.BackPressHandler;
import app.export.DownloadBridge;
import app.export.LicenseBridge;
import app.export.LicenseManager;
import app.export.MainChromeClient;
import app.export.MainWebViewClient;
import app.export.WindowInsetsListener;

import java.util.Map;

import org.robolectric.Robolectric;

/**
 * Starts MainActivity under Robolectric. Its integrity check blocks here (see StartTest), so the
 * pieces that onCreate joins past the check are joined the same way, in the same order.
 */
final class Pieces {
    private Pieces() {}

    static MainActivity open() {
        // setup runs the activity through onCreate and into the resumed state, where the integrity
        // check stops it before any WebView exists.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.fullscreenContainer = new FrameLayout(a);
        a.webView = new WebView(a);
        // The WebView is the container's first child; ScreenTest expects a full-screen view to be
        // added after it as the second.
        a.fullscreenContainer.addView(a.webView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        a.setContentView(a.fullscreenContainer);
        a.fullscreenContainer.setOnApplyWindowInsetsListener(new WindowInsetsListener());
        // JavaScript is switched on before the interfaces are added and the page is loaded.
        a.webView.getSettings().setJavaScriptEnabled(true);
        a.webView.setWebChromeClient(new MainChromeClient(a));
        a.webView.setWebViewClient(new MainWebViewClient(a));
        a.webView.addJavascriptInterface(new DownloadBridge(a), "DRANEDORAndroid");
        // OcrTest looks up the VXMLKIT interface through bridge, so attach is expected to register
        // it on this WebView.
        VxBoot.attach(a, a.webView);
        a.webView.addJavascriptInterface(new LicenseBridge(new LicenseManager(a)), "DRANEDORLic");
        a.webView.loadUrl("https://appassets.androidplatform.net/assets/index.html");
        a.backCallback = new BackPressHandler(a);
        // Kept in backCallback so tests can call onBackInvoked directly rather than simulating a
        // back gesture.
        BackCallbackRegistrar.registerCallback(a.getOnBackInvokedDispatcher(), a.backCallback);
        return a;
    }

    @SuppressWarnings("unchecked")
    static <T> T bridge(MainActivity a, String name) {
        return (T) shadowOf(a.webView).getJavascriptInterface(name);
    }

    /**
     * A main-frame GET with a gesture, no redirect and no headers; only the URL differs between
     * calls.
     */
    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
