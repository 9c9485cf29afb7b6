/*
 * Stand-in for ML Kit's recognized text, written for VxOcr and filled by the stand-in
 * TextRecognizer from tesseract's words. A line's text is its words joined by spaces, its box is
 * the union of theirs, its corner points are that box's corners clockwise from top left, its
 * confidence is their mean and its angle is 0. A block's text is its lines joined by newlines and
 * the whole text its blocks joined by newlines. tesseract gives no box per character, so a word's
 * symbols share its width in equal parts.
 */
package com.google.mlkit.vision.text;

import android.graphics.Point;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public class Text {
    private final List<TextBlock> blocks;

    Text(List<TextBlock> blocks) {
        this.blocks = blocks;
    }

    public String getText() {
        StringBuilder sb = new StringBuilder();
        for (TextBlock b : blocks) sb.append(sb.length() == 0 ? "" : "\n").append(b.getText());
        return sb.toString();
    }

    public List<TextBlock> getTextBlocks() {
        return blocks;
    }

    public static class TextBlock {
        private final List<Line> lines;

        TextBlock(List<Line> lines) {
            this.lines = lines;
        }

        String getText() {
            StringBuilder sb = new StringBuilder();
            for (Line ln : lines) sb.append(sb.length() == 0 ? "" : "\n").append(ln.getText());
            return sb.toString();
        }

        public List<Line> getLines() {
            return lines;
        }
    }

    public static class Line {
        private final List<Element> elements;

        Line(List<Element> elements) {
            this.elements = elements;
        }

        public String getText() {
            StringBuilder sb = new StringBuilder();
            for (Element e : elements) sb.append(sb.length() == 0 ? "" : " ").append(e.getText());
            return sb.toString();
        }

        public Rect getBoundingBox() {
            Rect r = new Rect(elements.get(0).getBoundingBox());
            for (Element e : elements) r.union(e.getBoundingBox());
            return r;
        }

        public Point[] getCornerPoints() {
            Rect r = getBoundingBox();
            return new Point[]{new Point(r.left, r.top), new Point(r.right, r.top),
                    new Point(r.right, r.bottom), new Point(r.left, r.bottom)};
        }

        public float getConfidence() {
            float sum = 0;
            for (Element e : elements) sum += e.getConfidence();
            return sum / elements.size();
        }

        public float getAngle() {
            return 0f;
        }

        public List<Element> getElements() {
            return elements;
        }
    }

    public static class Element {
        private final String text;
        private final Rect box;
        private final float confidence;

        Element(String text, Rect box, float confidence) {
            this.text = text;
            this.box = box;
            this.confidence = confidence;
        }

        public String getText() {
            return text;
        }

        public Rect getBoundingBox() {
            return box;
        }

        public float getConfidence() {
            return confidence;
        }

        public List<Symbol> getSymbols() {
            List<Symbol> symbols = new ArrayList<>();
            int n = text.codePointCount(0, text.length());
            for (int i = 0, at = 0; i < n; i++) {
                int cp = text.codePointAt(at);
                Rect r = new Rect(box.left + box.width() * i / n, box.top, box.left + box.width() * (i + 1) / n, box.bottom);
                symbols.add(new Symbol(new String(Character.toChars(cp)), r, confidence));
                at += Character.charCount(cp);
            }
            return symbols;
        }
    }

    public static class Symbol {
        private final String text;
        private final Rect box;
        private final float confidence;

        Symbol(String text, Rect box, float confidence) {
            this.text = text;
            this.box = box;
            this.confidence = confidence;
        }

        public String getText() {
            return text;
        }

        public Rect getBoundingBox() {
            return box;
        }

        public float getConfidence() {
            return confidence;
        }
    }
}
