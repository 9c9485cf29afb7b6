/*
 * Handles the page's requests to the Chrome client: file picking with an optional camera capture,
 * camera and location permission prompts, and fullscreen custom views. It keeps no state of its
 * own; pending callbacks, the capture URI, the pending permission request and the fullscreen view
 * live in fields of the activity. A newer file or permission request ends any earlier pending one
 * before taking its place. Media and location requests from origins other than the app's asset
 * host are denied.
 */
package app.export;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.dranedor.toolkit.MainActivity;
import com.dranedor.toolkit.direct.R;

public final class MainChromeClient extends WebChromeClient {
    public final MainActivity activity;

    public MainChromeClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onShowFileChooser(
            WebView webView, ValueCallback<Uri[]> callback, FileChooserParams params) {
        // An earlier unanswered chooser callback is ended with null, meaning cancelled, before
        // being replaced.
        if (activity.filePathCallback != null) activity.filePathCallback.onReceiveValue(null);
        activity.filePathCallback = callback;
        // Cleared so a capture URI from an earlier chooser is not taken as this one's output.
        activity.pendingImageUri = null;

        String[] accept = params.getAcceptTypes();
        StringBuilder joined = new StringBuilder();
        if (accept != null) {
            for (String a : accept) {
                if (a != null && !a.trim().isEmpty()) joined.append(a.trim()).append(',');
            }
        }
        String acceptStr = joined.toString();
        boolean wantsCamera = acceptStr.isEmpty() || acceptStr.contains("image");

        Intent content = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE);
        String[] mimeTypes =
                acceptStr.isEmpty() ? new String[] {"*/*"} : acceptStr.split(",");
        content.setType(mimeTypes.length == 1 ? mimeTypes[0] : "*/*");
        if (mimeTypes.length > 1) content.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        if (params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE) {
            content.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }

        Intent camera = null;
        if (wantsCamera) {
            if (activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                // Without camera permission this chooser opens with no camera option; the prompt
                // only helps later choosers.
                activity.requestPermissions(new String[] {Manifest.permission.CAMERA}, 7304);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                try {
                    ContentValues v = new ContentValues();
                    v.put(MediaStore.Images.Media.DISPLAY_NAME, "DRANEDOR-scan-" + System.currentTimeMillis() + ".jpg");
                    v.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                    // The photo goes straight into a new shared MediaStore entry in a Pictures
                    // subfolder; the camera app gets write and read grants on that URI.
                    v.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/DRANEDOR");
                    ContentResolver resolver = activity.getContentResolver();
                    activity.pendingImageUri =
                            resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
                    if (activity.pendingImageUri != null) {
                        camera =
                                new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                                        .putExtra(MediaStore.EXTRA_OUTPUT, activity.pendingImageUri)
                                        .addFlags(
                                                Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                                        | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                } catch (Exception e) {
                    activity.pendingImageUri = null;
                }
            }
        }

        // When the page asks for capture the camera opens directly; otherwise it is added as an
        // extra entry beside the content picker.
        Intent chooser = camera != null && params.isCaptureEnabled()
                ? camera
                : Intent.createChooser(content, null);
        if (camera != null && !params.isCaptureEnabled()) {
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] {camera});
        }
        try {
            // The result comes back to the activity's onActivityResult with FILE_CHOOSER_REQUEST.
            activity.startActivityForResult(chooser, MainActivity.FILE_CHOOSER_REQUEST);
            return true;
        } catch (RuntimeException e) {
            // If no app can handle the intent, the empty MediaStore entry made for the camera is
            // deleted and the callback dropped; returning false tells WebView no chooser was
            // shown.
            if (activity.pendingImageUri != null) {
                try {
                    activity.getContentResolver().delete(activity.pendingImageUri, null, null);
                } catch (Exception ignored) {
                }
                activity.pendingImageUri = null;
            }
            activity.filePathCallback = null;
            activity.showMessage(activity.getString(R.string.no_app));
            return false;
        }
    }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
        Uri origin = request.getOrigin();
        // Only pages served from the app's own asset host may get camera access.
        boolean internal = origin != null && "appassets.androidplatform.net".equals(origin.getHost());
        boolean includesVideo =
                java.util.Arrays.asList(request.getResources())
                        .contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        // The request must include video capture; only video capture is ever granted, even if
        // other resources were asked for too.
        if (!internal || !includesVideo) {
            request.deny();
            return;
        }
        if (activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Only one request waits on the OS prompt; an earlier one is denied before being
            // replaced.
            if (activity.pendingPermissionRequest != null) activity.pendingPermissionRequest.deny();
            activity.pendingPermissionRequest = request;
            activity.requestPermissions(new String[] {Manifest.permission.CAMERA}, MainActivity.CAMERA_PERM_REQUEST);
        } else {
            request.grant(new String[] {PermissionRequest.RESOURCE_VIDEO_CAPTURE});
        }
    }

    @Override
    public void onPermissionRequestCanceled(PermissionRequest request) {
        // Identity check, so cancelling an older request does not clear a newer pending one.
        if (activity.pendingPermissionRequest == request) activity.pendingPermissionRequest = null;
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(
            String origin, GeolocationPermissions.Callback callback) {
        // A null origin parses as empty and has no host, so it is denied below.
        String host = Uri.parse(origin == null ? "" : origin).getHost();
        boolean internal = "appassets.androidplatform.net".equals(host);
        if (!internal) {
            callback.invoke(origin, false, false);
            return;
        }
        // Either fine or coarse location is enough.
        boolean granted =
                activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                                == PackageManager.PERMISSION_GRANTED
                        || activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                                == PackageManager.PERMISSION_GRANTED;
        if (granted) {
            // Retain is false, so WebView asks again on later requests.
            callback.invoke(origin, true, false);
            return;
        }
        // An earlier pending prompt is denied before the new one takes its place, so no callback
        // is left unanswered.
        if (activity.pendingGeoCallback != null) activity.pendingGeoCallback.invoke(activity.pendingGeoOrigin, false, false);
        activity.pendingGeoCallback = callback;
        activity.pendingGeoOrigin = origin;
        activity.requestPermissions(
                new String[] {
                    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
                },
                MainActivity.GEO_PERM_REQUEST);
    }

    @Override
    public void onGeolocationPermissionsHidePrompt() {
        // WebView has withdrawn the prompt, so the stored callback is dropped without being
        // invoked.
        activity.pendingGeoCallback = null;
        activity.pendingGeoOrigin = null;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // Only one fullscreen view at a time; a second is closed at once through its own callback.
        if (activity.customView != null) {
            callback.onCustomViewHidden();
            return;
        }
        activity.customView = view;
        activity.customViewCallback = callback;
        activity.fullscreenContainer.addView(
                view,
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // The web view stays hidden while the fullscreen view fills the container.
        activity.webView.setVisibility(View.GONE);
    }

    @Override
    public void onHideCustomView() {
        // The same activity method is used by back handling, so both paths tear down alike.
        activity.hideCustomView();
    }
}
