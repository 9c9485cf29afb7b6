/*
 * Checks full-screen video, the back callback and the container padding on a MainActivity from
 * Pieces.open. Back hides a video that is showing; with no video it goes back in the WebView
 * history if it can, and otherwise finishes the activity.
 */
package com.dranedor.toolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.WebChromeClient;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    @Test
    public void fullScreenVideoIsShownOverThePageAndHiddenAgain() {
        MainActivity a = Pieces.open();
        WebChromeClient chrome = shadowOf(a.webView).getWebChromeClient();
        List<String> hidden = new ArrayList<>();
        View video = new View(a);

        // The video is added to the container as the second child, over the WebView, which is set
        // to GONE.
        chrome.onShowCustomView(video, () -> hidden.add("video"));
        assertSame(video, a.fullscreenContainer.getChildAt(1));
        assertEquals(View.GONE, a.webView.getVisibility());
        // A second show while one is showing is refused by calling its own hide callback at once;
        // the first video's callback does not run.
        chrome.onShowCustomView(new View(a), () -> hidden.add("second"));
        assertEquals(List.of("second"), hidden);

        // Back while a video shows hides it: its callback runs, customView is cleared, the
        // container is back to one child and the WebView is visible again.
        a.backCallback.onBackInvoked();
        assertEquals(List.of("second", "video"), hidden);
        assertNull(a.customView);
        assertEquals(1, a.fullscreenContainer.getChildCount());
        assertEquals(View.VISIBLE, a.webView.getVisibility());
        // A later onHideCustomView with nothing showing runs no callback, so the count stays at
        // two.
        chrome.onHideCustomView();
        assertEquals(2, hidden.size());
    }

    @Test
    public void backGoesBackInThePageElseCloses() {
        MainActivity a = Pieces.open();
        // Two history entries make canGoBack true, so back calls goBack once and the activity
        // keeps running.
        shadowOf(a.webView).pushEntryToHistory("https://appassets.androidplatform.net/assets/index.html");
        shadowOf(a.webView).pushEntryToHistory("https://appassets.androidplatform.net/assets/index.html#text");
        assertTrue(a.webView.canGoBack());
        a.backCallback.onBackInvoked();
        assertEquals(1, shadowOf(a.webView).getGoBackInvocations());
        assertFalse(a.isFinishing());

        // With no history to go back to, back finishes the activity.
        shadowOf(a.webView).setCanGoBack(false);
        a.backCallback.onBackInvoked();
        assertTrue(a.isFinishing());
    }

    @Test
    public void containerIsPaddedByTheSystemBars() {
        MainActivity a = Pieces.open();
        // Status bar 63 at the top and navigation bar 21 on the right and 126 at the bottom;
        // combined as system-window insets they give padding 0, 63, 21 and 126.
        WindowInsets insets = new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.statusBars(), Insets.of(0, 63, 0, 0))
                .setInsets(WindowInsets.Type.navigationBars(), Insets.of(0, 0, 21, 126))
                .build();
        a.fullscreenContainer.dispatchApplyWindowInsets(insets);
        assertEquals(0, a.fullscreenContainer.getPaddingLeft());
        assertEquals(63, a.fullscreenContainer.getPaddingTop());
        assertEquals(21, a.fullscreenContainer.getPaddingRight());
        assertEquals(126, a.fullscreenContainer.getPaddingBottom());
    }
}
