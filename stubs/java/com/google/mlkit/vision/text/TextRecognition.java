/*
 * Stand-in for ML Kit's text recognition entry point, written for VxOcr: getClient returns a
 * recognizer for the given options.
 */
package com.google.mlkit.vision.text;

import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

public class TextRecognition {
    private TextRecognition() {}

    public static TextRecognizer getClient(TextRecognizerOptions options) {
        return new TextRecognizer(options.language);
    }
}
