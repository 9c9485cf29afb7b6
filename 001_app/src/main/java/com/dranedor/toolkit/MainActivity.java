/*
 * Hosts one full-screen WebView that loads the bundled page from the asset URL. Before that, it
 * checks that the package is not debuggable, that a signing certificate's SHA-256 matches a fixed
 * value and that index.html hashes to a fixed value. If any check fails or throws, a plain text
 * notice replaces the UI and nothing else is set up. Otherwise it installs the chrome and page
 * clients, exposes the download, optional module and license objects to script, and keeps WebView
 * state across recreation. Other classes park file-chooser, camera and location callbacks in the
 * public fields; they are completed here when the system result arrives.
 */
package com.dranedor.toolkit;

import app.export.LicenseBridge;
import app.export.LicenseManager;
import app.export.BackCallbackRegistrar;
import app.export.WindowInsetsListener;
import app.export.BackPressHandler;
import app.export.ToastRunnable;
import app.export.MainChromeClient;
import app.export.MainWebViewClient;
import app.export.DownloadBridge;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dranedor.toolkit.direct.R;

import java.util.ArrayList;

public class MainActivity extends Activity {

    /**
     * These request codes let the result methods recognise their own results; any other code is
     * passed to the superclass.
     */
    public static final int FILE_CHOOSER_REQUEST = 7301;
    public static final int CAMERA_PERM_REQUEST = 7302;
    public static final int GEO_PERM_REQUEST = 7303;

    /**
     * Used for the container, the WebView and the block notice alike.
     */
    public static final int backgroundColor = Color.rgb(12, 31, 51);

    public WebView webView;
    public FrameLayout fullscreenContainer;
    public View customView;
    /**
     * Fullscreen state: customView is the view currently shown over the page, and
     * customViewCallback must be told when it is dismissed; hideCustomView clears both.
     */
    public WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * Set while a file chooser is open; it has to be answered once, with null on cancel, which
     * onActivityResult does.
     */
    public ValueCallback<Uri[]> filePathCallback;
    /**
     * Target URI for a camera photo; it is deleted if the chooser returns without using it.
     */
    public Uri pendingImageUri;
    public BackPressHandler backCallback;
    /**
     * Requests held while the system permission dialog is up, then completed and cleared in
     * onRequestPermissionsResult.
     */
    public PermissionRequest pendingPermissionRequest;
    public GeolocationPermissions.Callback pendingGeoCallback;
    public String pendingGeoOrigin;

    // ── Lifecycle ──────────────────────────────────────────────────────────

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Refuse to run when debuggable, signed with another key, or when index.html was changed.
        String blockReason = null;
        // Any exception in these checks, such as a missing package entry, digest algorithm or
        // asset, ends up as the "check" block reason.
        try {
            if ((getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                blockReason = "debuggable";
            } else {
                android.content.pm.PackageManager pm = getPackageManager();
                android.content.pm.Signature[] sigs;
                if (Build.VERSION.SDK_INT >= 28) {
                    android.content.pm.PackageInfo pi = pm.getPackageInfo(getPackageName(),
                            android.content.pm.PackageManager.GET_SIGNING_CERTIFICATES);
                    // On API 28 and later, missing signing info or more than one signer blocks;
                    // otherwise the whole certificate history is checked, so a rotated key still
                    // passes if any past certificate matches.
                    if (pi.signingInfo == null || pi.signingInfo.hasMultipleSigners()) {
                        blockReason = "signature";
                        sigs = null;
                    } else {
                        sigs = pi.signingInfo.getSigningCertificateHistory();
                    }
                } else {
                    android.content.pm.PackageInfo pi = pm.getPackageInfo(getPackageName(),
                            android.content.pm.PackageManager.GET_SIGNATURES);
                    sigs = pi.signatures;
                }
                if (blockReason == null) {
                    boolean ok = false;
                    if (sigs != null) {
                        // ok becomes true if any certificate's SHA-256 hex equals the fixed value;
                        // the comparison ignores case.
                        java.security.MessageDigest sigDigest = java.security.MessageDigest.getInstance("SHA-256");
                        for (android.content.pm.Signature s : sigs) {
                            byte[] h = sigDigest.digest(s.toByteArray());
                            String hex = LicenseManager.toHex(h);
                            if ("dcd2680b65adc951ba8ca3c78d3523c515e725842cdc81873e57db0fedaa3b7e".equalsIgnoreCase(hex)) ok = true;
                        }
                    }
                    if (!ok) {
                        blockReason = "signature";
                    } else {
                        java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-256");
                        // The asset is hashed in 64 KB chunks, and the loop ends when read returns
                        // 0 or -1.
                        try (java.io.InputStream is = getAssets().open("index.html")) {
                            byte[] buf = new byte[65536];
                            int rd;
                            while ((rd = is.read(buf)) > 0) md.update(buf, 0, rd);
                        }
                        String digest = LicenseManager.toHex(md.digest());
                        if (!"a9877b9e4e8f653758b554a00bbe7f861ae5064bebbc44edca2d182d1f9a3e94".equalsIgnoreCase(digest)) blockReason = "content";
                    }
                }
            }
        } catch (Exception e) {
            blockReason = "check";
        }
        // The block screen returns before the WebView exists, so webView stays null and the
        // null-checked lifecycle methods leave it alone.
        if (blockReason != null) {
            TextView blocked = new TextView(this);
            blocked.setBackgroundColor(backgroundColor);
            blocked.setTextColor(Color.WHITE);
            blocked.setTextSize(18f);
            blocked.setGravity(android.view.Gravity.CENTER);
            // 28 dp converted to pixels; at density 2.0 this gives 56 pixels of padding on each
            // side.
            int pad = (int) (28 * getResources().getDisplayMetrics().density);
            blocked.setPadding(pad, pad, pad, pad);
            blocked.setText(getString(R.string.blocked));
            setContentView(blocked);
            return;
        }

        fullscreenContainer = new FrameLayout(this);
        fullscreenContainer.setBackgroundColor(backgroundColor);
        webView = new WebView(this);
        webView.setBackgroundColor(backgroundColor);
        fullscreenContainer.addView(
                webView,
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(fullscreenContainer);

        fullscreenContainer.setOnApplyWindowInsetsListener(new WindowInsetsListener());

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // File URLs are off; the page comes from an https asset URL instead, while content URIs
        // such as chooser results stay readable.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(true);
        settings.setTextZoom(100);
        settings.setSupportMultipleWindows(false);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setGeolocationEnabled(true);

        webView.setWebChromeClient(new MainChromeClient(this));
        webView.setWebViewClient(new MainWebViewClient(this));
        // Page script calls these objects by the given names, and onDestroy removes the same two
        // names. VxBoot may add one more object if its module loads.
        webView.addJavascriptInterface(new DownloadBridge(this), "DRANEDORAndroid");
        VxBoot.attach(this, webView);
        webView.addJavascriptInterface(new LicenseBridge(new LicenseManager(this)), "DRANEDORLic");

        // Restored history gives the WebView a URL, so the initial load below runs only on a fresh
        // start.
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        }

        if (webView.getUrl() == null) {
            webView.loadUrl("https://appassets.androidplatform.net/assets/index.html");
        }

        // On Android 13 and later, back is handled through a registered callback, and onDestroy
        // unregisters the same object.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            backCallback = new BackPressHandler(this);
            BackCallbackRegistrar.registerCallback(getOnBackInvokedDispatcher(), backCallback);
        }
    }

    @Override
    public final void onDestroy() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && backCallback != null) {
            getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(backCallback);
        }
        if (webView != null) {
            // The bridges are removed and the field is nulled after destroy, so later lifecycle
            // calls skip the WebView.
            webView.removeJavascriptInterface("DRANEDORAndroid");
            webView.removeJavascriptInterface("DRANEDORLic");
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    public final void onPause() {
        super.onPause();
        if (webView != null) {
            webView.onPause();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (webView != null) {
            webView.onResume();
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            webView.saveState(outState);
        }
    }

    // ── Back navigation ────────────────────────────────────────────────────

    @Override
    public final void onBackPressed() {
        // The order matters: leaving fullscreen comes first, then page history, and only then the
        // default back behaviour.
        if (customView != null) {
            hideCustomView();
            return;
        }
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return;
        }
        super.onBackPressed();
    }

    // ── Fullscreen custom view ─────────────────────────────────────────────

    public final void hideCustomView() {
        // Returns early when not in fullscreen, so repeated calls do nothing.
        if (customView == null) {
            return;
        }
        fullscreenContainer.removeView(customView);
        customView = null;
        if (webView != null) {
            webView.setVisibility(View.VISIBLE);
        }
        // The callback is cleared before it is invoked, so a nested call into hideCustomView finds
        // nothing left to notify.
        WebChromeClient.CustomViewCallback cb = customViewCallback;
        customViewCallback = null;
        if (cb != null) {
            cb.onCustomViewHidden();
        }
    }

    // ── File chooser result ────────────────────────────────────────────────

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == FILE_CHOOSER_REQUEST) {
            // The callback is taken and cleared first, so it is answered exactly once even when
            // the result is not OK.
            ValueCallback<Uri[]> cb = filePathCallback;
            filePathCallback = null;
            ArrayList<Uri> uris = new ArrayList<>();
            if (resultCode == RESULT_OK) {
                // A multiple selection arrives as ClipData and a single pick as getData. If
                // neither is present, the camera wrote to pendingImageUri and that URI is returned
                // instead.
                if (data != null && data.getClipData() != null) {
                    android.content.ClipData clip = data.getClipData();
                    for (int i = 0; i < clip.getItemCount(); i++) {
                        uris.add(clip.getItemAt(i).getUri());
                    }
                } else if (data != null && data.getData() != null) {
                    uris.add(data.getData());
                }
                if (uris.isEmpty() && pendingImageUri != null) {
                    uris.add(pendingImageUri);
                    pendingImageUri = null;
                }
            }
            // If pendingImageUri is still set here, the capture was not used (cancelled, or files
            // were picked instead), so its entry is deleted.
            if (pendingImageUri != null) {
                try { getContentResolver().delete(pendingImageUri, null, null); } catch (Exception ignored) { }
                pendingImageUri = null;
            }
            if (cb != null) {
                // An empty list is passed as null, which the WebView treats as a cancelled choice.
                cb.onReceiveValue(uris.isEmpty() ? null : uris.toArray(new Uri[0]));
            }
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // ── Runtime permission results ─────────────────────────────────────────

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // granted is true if any entry was granted; an empty result array, as when the dialog is
        // interrupted, counts as denied.
        boolean granted = false;
        for (int r : grantResults) {
            if (r == PackageManager.PERMISSION_GRANTED) granted = true;
        }
        if (requestCode == CAMERA_PERM_REQUEST) {
            PermissionRequest req = pendingPermissionRequest;
            pendingPermissionRequest = null;
            if (req != null) {
                // Only video capture is granted, whatever resources the page asked for.
                if (granted) req.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
                else req.deny();
            }
        } else if (requestCode == GEO_PERM_REQUEST) {
            GeolocationPermissions.Callback cb = pendingGeoCallback;
            String origin = pendingGeoOrigin;
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
            // Passing false for retain means the choice is not remembered, so the next request
            // asks again.
            if (cb != null) cb.invoke(origin, granted, false);
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    // ── Messages ───────────────────────────────────────────────────────────

    public final void showMessage(String message) {
        // Posting to the UI thread lets bridge methods running on other threads call this.
        runOnUiThread(new ToastRunnable(this, message));
    }

    // ── MIME type helper ───────────────────────────────────────────────────

    public static String mimeTypeOf(String path) {
        // Matching is by extension after lowercasing, so "APP.JS" gives text/javascript; unknown
        // endings fall back to octet-stream, and a null path throws.
        String p = path.toLowerCase();
        if (p.endsWith(".html")) return "text/html";
        if (p.endsWith(".js")) return "text/javascript";
        if (p.endsWith(".css")) return "text/css";
        if (p.endsWith(".svg")) return "image/svg+xml";
        if (p.endsWith(".png")) return "image/png";
        if (p.endsWith(".json")) return "application/json";
        return "application/octet-stream";
    }
}
