/*
 * Lets a page in a WebView ask for text recognition on a picture it sends as base64, tagging each
 * request with its own call id. recognize decodes the picture, runs the shared recognizer, and
 * toJson turns the result into nested lines, words and symbols with their boxes. reply then hands
 * that JSON, or an {"err":...} object, back to the page under the same id. ready and error let the
 * page check first whether setup worked.
 */
package com.dranedor.toolkit;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.firebase.components.ComponentRegistrar;
import com.google.mlkit.common.internal.CommonComponentRegistrar;
import com.google.mlkit.common.sdkinternal.MlKitContext;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.common.internal.VisionCommonRegistrar;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.internal.TextRegistrar;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * OCR for a WebView through ML Kit text recognition, exposed as a
 * {@link android.webkit.JavascriptInterface}. {@code recognize} runs asynchronously and the
 * result comes back via {@code window.__vxMlk(callId, json)}, called on the UI thread through
 * {@code evaluateJavascript}.
 *
 * <p>The {@link TextRecognizer} is created lazily and shared for the whole process. Creating it
 * loads the native {@code mlkit_google_ocr_pipeline} library and initialises
 * {@link MlKitContext} with the common, vision-common and text component registrars.</p>
 */
public class VxOcr {

    /**
     * Shared by every instance and only touched inside the synchronized get; once initErr is set,
     * get returns null for the rest of the process and setup is never tried again.
     */
    private static TextRecognizer rec;
    private static String initErr;

    private final Activity act;
    private final WebView web;
    /**
     * volatile because bridge calls and task listeners can run on threads other than the one that
     * set the flag.
     */
    private volatile boolean debug = false;

    public VxOcr(Activity a, WebView w) { act = a; web = w; }

    @JavascriptInterface
    public void setDebug(boolean on) { debug = on; }

    /** Page-side trace -> {@code VXMLKITL} in 3000-char chunks (debug only). */
    @JavascriptInterface
    public void log(String msg) {
        if (!debug) return;
        // Splits long text so each log call stays small, e.g. 7000 chars become pieces 0-3000,
        // 3000-6000 and 6000-7000.
        for (int i = 0; i < msg.length(); i += 3000)
            Log.i("VXMLKITL", msg.substring(i, Math.min(msg.length(), i + 3000)));
    }

    /** Lazy, per-process single recognizer (loads the image pipeline + initialises the runtime once). Null on init failure. */
    private static synchronized TextRecognizer get(Activity a) {
        if (rec != null) return rec;
        // A failure is remembered, so later calls skip the native load and registrar setup instead
        // of repeating them.
        if (initErr != null) return null;
        try {
            System.loadLibrary("mlkit_google_ocr_pipeline");
            List<ComponentRegistrar> regs = new ArrayList<>();
            regs.add(new CommonComponentRegistrar());
            regs.add(new VisionCommonRegistrar());
            regs.add(new TextRegistrar());
            // The Ctx wrapper supplies this class's class loader and reports itself as the
            // application context.
            MlKitContext.initializeIfNeeded(new Ctx(a.getApplicationContext()), regs);
            rec = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
        } catch (Throwable t) {
            // Kept as text for error() and for the message recognize sends back.
            initErr = String.valueOf(t);
            rec = null;
            Log.w("VXMLKIT", "init: " + t);
        }
        return rec;
    }

    @JavascriptInterface public String version() { return "mlkit-latin-16.0.1"; }

    /** Synchronous gate: true once the pipeline + recognizer initialised (lazy-inits it). */
    @JavascriptInterface public boolean ready() { return get(act) != null; }
    /**
     * Empty string means no setup failure has been recorded, including when setup has not been
     * tried yet.
     */
    @JavascriptInterface public String error() { return initErr == null ? "" : initErr; }

    /** OCR one base64-encoded image; the result or an error is sent back through {@code reply}. */
    @JavascriptInterface
    public void recognize(final String callId, final String b64) {
        // Taken before the lazy setup and the decoding, so on a first call "ms" also includes
        // setup time.
        final long t0 = System.currentTimeMillis();
        try {
            final TextRecognizer r = get(act);
            if (r == null) { reply(callId, err("reader not available: " + initErr)); return; }
            // Malformed base64 throws here and is reported by the outer catch; undecodable image
            // bytes instead give a null bitmap below.
            byte[] data = Base64.decode(b64, Base64.DEFAULT);
            final Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (bm == null) { reply(callId, err("picture could not be opened")); return; }
            // Size is read now because the bitmap is recycled once the task completes.
            final int w = bm.getWidth(), h = bm.getHeight();
            // Rotation 0 means the pixels are used as they are; the complete listener recycles the
            // bitmap after either success or failure.
            r.process(InputImage.fromBitmap(bm, 0))
                .addOnSuccessListener(t -> {
                    // An exception while building the JSON still produces an error reply rather
                    // than no reply.
                    try { reply(callId, toJson(t, w, h, System.currentTimeMillis() - t0)); }
                    catch (Throwable e) { reply(callId, err(String.valueOf(e))); }
                })
                .addOnFailureListener(e -> reply(callId, err(String.valueOf(e))))
                .addOnCompleteListener(task -> { try { bm.recycle(); } catch (Throwable ignored) {} });
        } catch (Throwable e) { reply(callId, err(String.valueOf(e))); }
    }

    private static String err(String m) {
        // Fixed literal used if even the small error object cannot be built.
        try { JSONObject o = new JSONObject(); o.put("err", m); return o.toString(); }
        catch (Throwable e) { return "{\"err\":\"error\"}"; }
    }

    private static JSONArray box(Rect r) throws Exception {
        JSONArray a = new JSONArray();
        // A missing box still yields four numbers, so the page can always read indexes 0 to 3.
        if (r == null) { a.put(0); a.put(0); a.put(0); a.put(0); return a; }
        a.put(r.left); a.put(r.top); a.put(r.right); a.put(r.bottom);
        return a;
    }

    private static JSONArray corners(Point[] p) throws Exception {
        JSONArray a = new JSONArray();
        // Flattened as x,y pairs, so four corners give eight numbers; null gives an empty array.
        if (p != null) for (Point pt : p) { a.put(pt.x); a.put(pt.y); }
        return a;
    }

    /**
     * Blocks are flattened: every line of every block goes into one "lines" array in block order.
     */
    private static String toJson(Text t, int w, int h, long ms) throws Exception {
        JSONObject o = new JSONObject();
        o.put("w", w); o.put("h", h); o.put("ms", ms);
        o.put("text", t.getText());
        JSONArray lines = new JSONArray();
        for (Text.TextBlock b : t.getTextBlocks()) {
            for (Text.Line ln : b.getLines()) {
                JSONObject lo = new JSONObject();
                lo.put("t", ln.getText());
                lo.put("b", box(ln.getBoundingBox()));
                lo.put("q", corners(ln.getCornerPoints()));
                // If getConfidence throws, neither "c" nor "a" is written; if only getAngle
                // throws, "c" is kept.
                try { lo.put("c", ln.getConfidence()); lo.put("a", ln.getAngle()); } catch (Throwable ignored) {}
                JSONArray words = new JSONArray();
                for (Text.Element el : ln.getElements()) {
                    JSONObject wo = new JSONObject();
                    wo.put("t", el.getText());
                    wo.put("b", box(el.getBoundingBox()));
                    try { wo.put("c", el.getConfidence()); } catch (Throwable ignored) {}
                    // per-symbol boxes; any failure here leaves the word without "s"
                    try {
                        JSONArray sy = new JSONArray();
                        for (Text.Symbol s : el.getSymbols()) {
                            JSONObject so = new JSONObject();
                            so.put("t", s.getText());
                            so.put("b", box(s.getBoundingBox()));
                            try { so.put("c", s.getConfidence()); } catch (Throwable ignored) {}
                            sy.put(so);
                        }
                        wo.put("s", sy);
                    } catch (Throwable ignored) {}
                    words.put(wo);
                }
                lo.put("w", words);
                lines.put(lo);
            }
        }
        o.put("lines", lines);
        return o.toString();
    }

    private void reply(final String callId, final String json) {
        // Each chunk is tagged with the call id and a running chunk number so a long reply can be
        // put back together from the log.
        if (debug) for (int i = 0, n = 0; i < json.length(); i += 3000, n++)
            Log.i("VXMLKITD", callId + " " + n + " " + json.substring(i, Math.min(json.length(), i + 3000)));
        act.runOnUiThread(() -> {
            try {
                // callId is quoted as a JS string while json is inserted raw as an object literal;
                // the && test skips the call when the page has not defined __vxMlk.
                web.evaluateJavascript("window.__vxMlk&&window.__vxMlk(" + JSONObject.quote(callId) + "," + json + ")", null);
            } catch (Throwable ignored) {}
        });
    }

    /** ContextWrapper whose class loader is this class's and which serves as its own
     *  application context; handed to {@code MlKitContext.initializeIfNeeded}. */
    static final class Ctx extends ContextWrapper {
        Ctx(Context base) { super(base); }
        /**
         * Classes are loaded through the loader that loaded VxOcr, not through the base context's
         * loader.
         */
        @Override public ClassLoader getClassLoader() { return VxOcr.class.getClassLoader(); }
        /**
         * Returning itself keeps the override above in effect even when the code asks for an
         * application context.
         */
        @Override public Context getApplicationContext() { return this; }
    }
}
