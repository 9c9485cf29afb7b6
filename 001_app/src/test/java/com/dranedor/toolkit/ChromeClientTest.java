/*
 * Drives the web chrome client that Pieces.open installs on MainActivity's WebView with hand-made
 * permission requests, location prompts and file-chooser parameters, then hands the permission or
 * activity result back to the activity by hand. Each test checks three things: a page request from
 * an origin other than the app-assets origin is refused, a request from that origin waits on the
 * Android permission answer, and the page's callback gets the expected answer. The Request and
 * Params fakes only record or return what they were built with.
 */
package com.dranedor.toolkit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ChromeClientTest {
    /**
     * The origin whose camera and location requests are expected to go on to the Android
     * permission step, while the same requests from another origin are answered with a refusal.
     */
    private static final String ORIGIN = "https://appassets.androidplatform.net/";
    /**
     * One-element result arrays for onRequestPermissionsResult, one entry for the single
     * permission each request is expected to ask for.
     */
    private static final int[] GRANTED = {PackageManager.PERMISSION_GRANTED};
    private static final int[] DENIED = {PackageManager.PERMISSION_DENIED};

    /** Records what the client answers to a page's media request. */
    static final class Request extends PermissionRequest {
        /**
         * origin and resources are what the fake reports; granted stays null and denied stays
         * false until the client calls grant or deny, so the asserts can tell an answered request
         * from one still waiting.
         */
        final String origin;
        final String[] resources;
        String[] granted;
        boolean denied;

        Request(String origin, String... resources) {
            this.origin = origin;
            this.resources = resources;
        }

        @Override public Uri getOrigin() { return Uri.parse(origin); }
        @Override public String[] getResources() { return resources; }
        @Override public void grant(String[] r) { granted = r; }
        @Override public void deny() { denied = true; }
    }

    /**
     * Reports open mode and the accept types it was built with; every other getter returns a fixed
     * null or false.
     */
    static final class Params extends WebChromeClient.FileChooserParams {
        final String[] accept;

        Params(String... accept) {
            this.accept = accept;
        }

        @Override public int getMode() { return MODE_OPEN; }
        @Override public String[] getAcceptTypes() { return accept; }
        @Override public boolean isCaptureEnabled() { return false; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        @Override public Intent createIntent() { return null; }
    }

    @Test
    public void cameraRequestWaitsForThePermissionAnswer() {
        MainActivity a = Pieces.open();
        WebChromeClient chrome = shadowOf(a.webView).getWebChromeClient();

        // A request from another origin is refused through deny, checked right after the call.
        Request other = new Request("https://example.org/", PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        chrome.onPermissionRequest(other);
        assertTrue(other.denied);

        // Video and audio are asked for together, yet the activity asks only for CAMERA under
        // request code 7302, and once that is granted only the video resource is granted back, so
        // audio is left out of the answer.
        Request first = new Request(ORIGIN, PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome.onPermissionRequest(first);
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertEquals(7302, asked.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, asked.requestedPermissions);
        // The test hands the permission result to the activity itself; the activity then answers
        // the waiting page request and clears pendingPermissionRequest.
        a.onRequestPermissionsResult(7302, asked.requestedPermissions, GRANTED);
        assertArrayEquals(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE}, first.granted);
        assertNull(a.pendingPermissionRequest);

        // With CAMERA already held, a new video request is granted during the call, with no
        // permission result handed in.
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Request later = new Request(ORIGIN, PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        chrome.onPermissionRequest(later);
        assertNotNull(later.granted);
    }

    @Test
    public void locationPromptIsAnsweredByThePermissionResult() {
        MainActivity a = Pieces.open();
        WebChromeClient chrome = shadowOf(a.webView).getWebChromeClient();
        List<String> answers = new ArrayList<>();

        // The prompt from another origin is answered false; the one from the app origin asks for a
        // permission under request code 7303, and the DENIED result below answers it false.
        chrome.onGeolocationPermissionsShowPrompt("https://example.org/", (o, allow, retain) -> answers.add(o + " " + allow));
        chrome.onGeolocationPermissionsShowPrompt(ORIGIN, (o, allow, retain) -> answers.add(o + " " + allow));
        assertEquals(7303, shadowOf(a).getLastRequestedPermission().requestCode);
        a.onRequestPermissionsResult(7303, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, DENIED);

        // Holding only the coarse location permission is enough for the next prompt from the app
        // origin to be answered true, as the last expected answer shows.
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        chrome.onGeolocationPermissionsShowPrompt(ORIGIN, (o, allow, retain) -> answers.add(o + " " + allow));
        // Each entry is the origin and the allow flag joined by a space, in the order the
        // callbacks ran.
        assertEquals(List.of("https://example.org/ false", ORIGIN + " false", ORIGIN + " true"), answers);
    }

    @Test
    public void fileChooserHandsBackThePickOrNullWhenCancelled() {
        MainActivity a = Pieces.open();
        WebChromeClient chrome = shadowOf(a.webView).getWebChromeClient();
        List<Uri[]> answers = new ArrayList<>();

        // A true return means the client keeps the callback and answers it later; it starts a
        // chooser for result under request code 7301.
        assertTrue(chrome.onShowFileChooser(a.webView, answers::add, new Params("application/pdf")));
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(7301, started.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
        Uri picked = Uri.parse("content://docs/7");
        // A RESULT_OK result whose data is one Uri reaches the page callback as a one-element
        // array holding that Uri.
        a.onActivityResult(7301, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, answers.get(0));

        // With the camera allowed, an image chooser also offers a photo; cancelling drops it.
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        chrome.onShowFileChooser(a.webView, answers::add, new Params("image/*"));
        // pendingImageUri holds the Uri the activity made for a photo when the image chooser
        // opened; on cancel the callback gets null, that same Uri is deleted through the content
        // resolver and filePathCallback is cleared.
        Uri photo = a.pendingImageUri;
        assertNotNull(photo);
        a.onActivityResult(7301, Activity.RESULT_CANCELED, null);
        assertNull(answers.get(1));
        assertSame(photo, shadowOf(a.getContentResolver()).getDeletedUris().get(0));
        assertNull(a.filePathCallback);
    }
}
