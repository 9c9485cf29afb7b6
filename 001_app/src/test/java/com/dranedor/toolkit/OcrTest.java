/*
 * Hands pictures to the VXMLKIT bridge as Base64 and reads the answer from the last JavaScript the
 * WebView evaluated, a call to window.__vxMlk with the call id and a JSON object. recognize reads
 * that script as soon as the bridge call returns, so the answer has to be evaluated by then.
 */
package com.dranedor.toolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.util.Base64;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Native graphics, so that bytes which are no picture fail to decode as they do on a phone. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OcrTest {
    private static JSONObject recognize(MainActivity a, String callId, byte[] data) throws Exception {
        VxOcr ocr = Pieces.bridge(a, "VXMLKIT");
        // NO_WRAP keeps the Base64 on a single line with no line breaks.
        ocr.recognize(callId, Base64.encodeToString(data, Base64.NO_WRAP));
        String js = shadowOf(a.webView).getLastEvaluatedJavascript();
        String head = "window.__vxMlk&&window.__vxMlk(\"" + callId + "\",";
        assertTrue(js, js.startsWith(head));
        // Cuts off the head and the closing parenthesis, leaving the JSON object passed as the
        // second argument.
        return new JSONObject(js.substring(head.length(), js.length() - 1));
    }

    @Test
    public void pictureWithWordsComesBackAsLinesAndWords() throws Exception {
        MainActivity a = Pieces.open();
        byte[] png;
        try (InputStream in = getClass().getResourceAsStream("/ocr/words.png")) {
            png = in.readAllBytes();
        }
        JSONObject o = recognize(a, "c1", png);
        // words.png holds one line of two words; w is 360 for this picture, and the second word's
        // s array has one entry per letter, five for WORLD.
        assertEquals("HELLO WORLD", o.getString("text"));
        assertEquals(360, o.getInt("w"));
        JSONArray words = o.getJSONArray("lines").getJSONObject(0).getJSONArray("w");
        assertEquals("WORLD", words.getJSONObject(1).getString("t"));
        assertEquals(5, words.getJSONObject(1).getJSONArray("s").length());
    }

    @Test
    public void dataThatIsNotAPictureGivesTheErrorAnswer() throws Exception {
        MainActivity a = Pieces.open();
        JSONObject o = recognize(a, "c2", "not a picture".getBytes(StandardCharsets.UTF_8));
        // Bytes that fail to decode come back as an err text in place of recognized lines.
        assertEquals("picture could not be opened", o.getString("err"));
    }
}
