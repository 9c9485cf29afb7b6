/*
 * Calls the DownloadBridge that Pieces.open registers under the DRANEDORAndroid name and checks
 * what reaches the content resolver, the latest toast and the next started activity. nextDownload
 * registers a byte stream with Robolectric's content resolver under the Uri the first Downloads
 * insert is expected to get, so the bridge's writes land in that stream for the test to read.
 */
package com.dranedor.toolkit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import app.export.DownloadBridge;

import com.dranedor.toolkit.direct.R;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private static ByteArrayOutputStream nextDownload(MainActivity a) {
        ShadowContentResolver resolver = shadowOf(a.getContentResolver());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The same Uri as the VIEW intent's data below; one stream is registered per test, so each
        // test saves at most one file that reaches it.
        resolver.registerOutputStream(Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/1"), out);
        return out;
    }

    @Test
    public void saveFileWritesTheTextToDownloadsAndOpensIt() {
        MainActivity a = Pieces.open();
        ByteArrayOutputStream out = nextDownload(a);
        DownloadBridge d = Pieces.bridge(a, "DRANEDORAndroid");
        // The space and the slash in the name both become underscores in DISPLAY_NAME, the row
        // goes under Download/DRANEDOR, and the write is followed by the saved_to toast and a VIEW
        // intent for the new row.
        d.saveFile("my report/1.txt", "text/plain", "Hello");

        assertEquals("Hello", out.toString(StandardCharsets.UTF_8));
        ContentValues v = shadowOf(a.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("my_report_1.txt", v.getAsString(MediaStore.Downloads.DISPLAY_NAME));
        assertEquals("Download/DRANEDOR", v.getAsString(MediaStore.Downloads.RELATIVE_PATH));
        assertEquals(a.getString(R.string.saved_to, "DRANEDOR/my_report_1.txt"), ShadowToast.getTextOfLatestToast());
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/1", open.getDataString());
    }

    @Test
    public void saveBase64WritesTheBytesAndRefusesBadData() {
        MainActivity a = Pieces.open();
        ByteArrayOutputStream out = nextDownload(a);
        DownloadBridge d = Pieces.bridge(a, "DRANEDORAndroid");
        // Holds a zero byte and a byte above 0x7F, so the round trip checks raw bytes rather than
        // text.
        byte[] bytes = {(byte) 0x89, 'P', 'N', 'G', 0, 1};
        d.saveBase64("scan.png", "image/png", Base64.encodeToString(bytes, Base64.DEFAULT));
        assertArrayEquals(bytes, out.toByteArray());
        assertEquals(a.getString(R.string.saved_to, "DRANEDOR/scan.png"), ShadowToast.getTextOfLatestToast());

        // Malformed Base64 input is reported with the save_failed toast instead of a saved file.
        d.saveBase64("bad.png", "image/png", "QUJDR");
        assertEquals(a.getString(R.string.save_failed), ShadowToast.getTextOfLatestToast());

        // Types other than PDF and the three picture types are dropped without a word.
        ShadowToast.reset();
        // An unlisted type writes nothing: the insert count stays at the first file's one row and
        // the stream at the first file's length.
        d.saveBase64("run.sh", "text/x-sh", Base64.encodeToString(bytes, Base64.DEFAULT));
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(1, shadowOf(a.getContentResolver()).getInsertStatements().size());
        assertEquals(bytes.length, out.size());
    }
}
