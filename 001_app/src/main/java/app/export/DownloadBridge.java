/*
 * Receives save requests from page script through methods exposed on the WebView, and writes the
 * content into a subfolder of the shared Downloads collection. Each method cleans the file name
 * and, on Android 10 and later, writes through MediaStore. It then reports the saved path with the
 * activity's toast and tries to open the new entry in a viewer. When that path is unavailable,
 * text falls back to a share chooser, while binary data goes to the app's own external downloads
 * folder.
 */
package app.export;

import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import com.dranedor.toolkit.MainActivity;
import com.dranedor.toolkit.direct.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public final class DownloadBridge {

    /**
     * Owning activity, used for the content resolver, strings and messages, and as the context
     * that starts viewer and chooser intents.
     */
    public final MainActivity activity;

    public DownloadBridge(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Called from page script on a WebView background thread, which is why user messages go
     * through showMessage rather than touching views directly.
     */
    @JavascriptInterface
    public void saveFile(String filename, String mimeType, String text) {
        if (filename == null) filename = "DRANEDOR.txt";
        // Every character outside letters, digits, dot, underscore and hyphen becomes an
        // underscore, so "my report/1.txt" becomes "my_report_1.txt" and no path separator reaches
        // the display name.
        filename = filename.replaceAll("[^A-Za-z0-9._-]", "_");
        if (mimeType == null) mimeType = "text/plain";
        // Null text saves as an empty file instead of failing.
        byte[] data = (text == null ? "" : text).getBytes(StandardCharsets.UTF_8);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Downloads.DISPLAY_NAME, filename);
                values.put(MediaStore.Downloads.MIME_TYPE, mimeType);
                values.put(MediaStore.Downloads.RELATIVE_PATH, "Download/DRANEDOR");
                Uri uriDownload = activity.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                if (uriDownload == null) throw new IOException("insert failed");
                OutputStream outStream = activity.getContentResolver().openOutputStream(uriDownload);
                // A null stream is rejected inside the block; try-with-resources skips close for a
                // null resource, so no second exception arises.
                try (outStream) {
                    if (outStream == null) throw new IOException("no stream");
                    outStream.write(data);
                }
                activity.showMessage(activity.getString(R.string.saved_to, "DRANEDOR/" + filename));
                Intent open = new Intent(Intent.ACTION_VIEW)
                        .setDataAndType(uriDownload, mimeType)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // A missing viewer app is ignored because the file has already been written.
                try { activity.startActivity(open); } catch (ActivityNotFoundException ignored) { }
                return;
            } catch (IOException | SecurityException ignored) {
            }
        }
        // Reached before Android 10, or when the MediaStore insert or write failed: nothing is
        // written to disk, and the text is instead offered to other apps with the cleaned name as
        // subject and chooser title.
        Intent share = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, filename)
                .putExtra(Intent.EXTRA_TEXT, new String(data, StandardCharsets.UTF_8));
        try {
            activity.startActivity(Intent.createChooser(share, filename));
        } catch (ActivityNotFoundException e) {
            activity.showMessage(activity.getString(R.string.no_app));
        }
    }

    /**
     * Only PDF, JPEG, PNG and WebP pass; any other type, including a null type that defaults to
     * octet-stream, returns without any message.
     */
    @JavascriptInterface
    public void saveBase64(String filename, String mimeType, String dataBase64) {
        if (mimeType == null) mimeType = "application/octet-stream";
        if (!mimeType.equals("application/pdf")
                && !mimeType.equals("image/jpeg")
                && !mimeType.equals("image/png")
                && !mimeType.equals("image/webp")) return;
        byte[] data;
        try {
            // Malformed Base64 throws IllegalArgumentException and is reported as a failed save;
            // null input decodes to zero bytes.
            data = Base64.decode(dataBase64 == null ? "" : dataBase64, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            activity.showMessage(activity.getString(R.string.save_failed));
            return;
        }
        try {
            // A null name becomes a .bin name; otherwise the same cleaning rule as saveFile
            // applies.
            String safe = (filename == null
                    ? "DRANEDOR.bin"
                    : filename.replaceAll("[^A-Za-z0-9._-]", "_"));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Downloads.DISPLAY_NAME, safe);
                values.put(MediaStore.Downloads.MIME_TYPE, mimeType);
                values.put(MediaStore.Downloads.RELATIVE_PATH, "Download/DRANEDOR");
                Uri uriDownload = activity.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                if (uriDownload == null) throw new IOException("insert failed");
                OutputStream outStream = activity.getContentResolver().openOutputStream(uriDownload);
                try (outStream) {
                    if (outStream == null) throw new IOException("no stream");
                    outStream.write(data);
                }
                activity.showMessage(activity.getString(R.string.saved_to, "DRANEDOR/" + safe));
                Intent open = new Intent(Intent.ACTION_VIEW)
                        .setDataAndType(uriDownload, mimeType)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try { activity.startActivity(open); } catch (ActivityNotFoundException ignored) { }
                return;
            }
            // Before Android 10 the file goes to the app-specific external downloads directory; a
            // null directory, as when external storage is unavailable, is reported as a failure.
            File dir = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (dir == null) throw new IOException("no folder");
            File out = new File(dir, safe);
            try (FileOutputStream s = new FileOutputStream(out)) {
                s.write(data);
            }
            // The full absolute path is shown because this location is outside the shared
            // Downloads folder.
            activity.showMessage(activity.getString(R.string.saved_to, out.getAbsolutePath()));
        } catch (IOException | SecurityException | IllegalArgumentException e) {
            activity.showMessage(activity.getString(R.string.save_failed));
        }
    }
}
