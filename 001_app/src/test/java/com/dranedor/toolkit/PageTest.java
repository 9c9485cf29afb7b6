/*
 * Checks the WebViewClient that Pieces.open installs. Requests under the assets path of the
 * app-assets origin are served from the APK's assets with a mime type, other paths on that origin
 * get a 404, and other hosts get null so the WebView handles them. Links away from the page are
 * handed to other apps as intents, or consumed without opening anything.
 */
package com.dranedor.toolkit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import com.dranedor.toolkit.direct.R;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PageTest {
    private static final String ASSETS = "https://appassets.androidplatform.net/assets/";

    @Test
    public void pageIsServedFromTheAssetsAndMissingFilesAreNotFound() throws Exception {
        MainActivity a = Pieces.open();
        // Pieces.open loads index.html through this assets URL, so the WebView's last loaded URL
        // is this one.
        assertEquals(ASSETS + "index.html", shadowOf(a.webView).getLastLoadedUrl());
        WebViewClient client = shadowOf(a.webView).getWebViewClient();

        WebResourceResponse page = client.shouldInterceptRequest(a.webView, Pieces.request(ASSETS + "index.html"));
        assertEquals("text/html", page.getMimeType());
        byte[] served;
        try (InputStream in = page.getData()) {
            served = in.readAllBytes();
        }
        try (InputStream in = a.getAssets().open("index.html")) {
            assertArrayEquals(in.readAllBytes(), served);
        }
        // The served page mentions each of the three interface names that Pieces.open registers.
        String html = new String(served, "UTF-8");
        assertTrue(html.contains("DRANEDORLic") && html.contains("VXMLKIT") && html.contains("DRANEDORAndroid"));

        assertEquals(404, client.shouldInterceptRequest(a.webView, Pieces.request(ASSETS + "missing.html")).getStatusCode());
        // The app-assets host outside the assets path also gets a 404 response rather than null.
        assertEquals(404, client.shouldInterceptRequest(a.webView, Pieces.request("https://appassets.androidplatform.net/index.html")).getStatusCode());
        assertNull(client.shouldInterceptRequest(a.webView, Pieces.request("https://example.org/")));
    }

    @Test
    public void outsideLinksGoToOtherAppsOrAreDropped() {
        MainActivity a = Pieces.open();
        WebViewClient client = shadowOf(a.webView).getWebViewClient();
        // false leaves the page's own URL for the WebView to load.
        assertFalse(client.shouldOverrideUrlLoading(a.webView, Pieces.request(ASSETS + "index.html")));

        // A mailto link is consumed and sent out as an ACTION_SENDTO intent carrying the same
        // data.
        assertTrue(client.shouldOverrideUrlLoading(a.webView, Pieces.request("mailto:help@example.org")));
        Intent mail = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:help@example.org", mail.getDataString());

        assertTrue(client.shouldOverrideUrlLoading(a.webView, Pieces.request("intent://scan")));
        assertNull(shadowOf(a).getNextStartedActivity());

        // checkActivities(true) makes starting an activity that no app resolves throw, so the
        // outside https link is still consumed and the no_app toast is shown instead.
        shadowOf(a.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(a.webView, Pieces.request("https://example.org/")));
        assertEquals(a.getString(R.string.no_app), ShadowToast.getTextOfLatestToast());
    }
}
