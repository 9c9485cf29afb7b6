/*
 * Routes WebView traffic: pages on the app's asset host load inside the WebView and are served
 * from the APK's assets, while links elsewhere are handed to other apps or dropped. Both methods
 * key on the same host name.
 */
package app.export;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dranedor.toolkit.MainActivity;
import com.dranedor.toolkit.direct.R;

import java.io.IOException;
import java.io.InputStream;

public final class MainWebViewClient extends WebViewClient {
    public final MainActivity activity;

    public MainWebViewClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        // Returning false lets the WebView load in-app pages itself.
        if ("appassets.androidplatform.net".equals(uri.getHost())) return false;

        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();
        Intent intent;
        if ("mailto".equals(scheme)) intent = new Intent(Intent.ACTION_SENDTO, uri);
        else if ("https".equals(scheme) || "http".equals(scheme) || "tel".equals(scheme)) {
            intent = new Intent(Intent.ACTION_VIEW, uri);
        } else {
            // Any other scheme is swallowed: returning true stops the WebView loading it and
            // nothing is launched.
            return true;
        }
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            activity.showMessage(activity.getString(R.string.no_app));
        }
        return true;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(
            WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        // Returning null lets the WebView fetch anything off the asset host normally.
        if (!"appassets.androidplatform.net".equals(uri.getHost())) return null;

        String path = uri.getPath();
        // Paths outside /assets/ get a 404 rather than going to the network.
        if (path == null || !path.startsWith("/assets/")) return notFound();
        try {
            InputStream in =
                    activity.getAssets().open(path.substring("/assets/".length()));
            return new WebResourceResponse(MainActivity.mimeTypeOf(path), "utf-8", in);
        } catch (IOException e) {
            return notFound();
        }
    }

    private static WebResourceResponse notFound() {
        // A null body with status 404 gives the page a plain not-found reply.
        WebResourceResponse response = new WebResourceResponse("text/plain", "utf-8", null);
        response.setStatusCodeAndReasonPhrase(404, "Not Found");
        return response;
    }
}
