/*
 * Stand-in for ML Kit's Latin-script recognizer options, written for VxOcr, which only passes
 * DEFAULT_OPTIONS to TextRecognition.getClient. The stand-in recognizer reads English with
 * tesseract's "eng" data.
 */
package com.google.mlkit.vision.text.latin;

public class TextRecognizerOptions {
    public static final TextRecognizerOptions DEFAULT_OPTIONS = new TextRecognizerOptions("eng");

    public final String language;

    private TextRecognizerOptions(String language) {
        this.language = language;
    }
}
