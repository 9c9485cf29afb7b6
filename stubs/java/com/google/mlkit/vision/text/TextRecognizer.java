/*
 * Stand-in for ML Kit's text recognizer, written for VxOcr. process writes the picture to a
 * temporary PNG file, runs Debian's tesseract on it (`tesseract <png> stdout -l <lang> tsv`) and
 * builds the Text result from the TSV rows: level 2 starts a block, level 4 a line and level 5 is
 * a word with its box, confidence (0-100) and text. The returned task is already complete; a
 * failed run gives a task holding the exception.
 */
package com.google.mlkit.vision.text;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class TextRecognizer {
    private final String language;

    TextRecognizer(String language) {
        this.language = language;
    }

    public Task<Text> process(InputImage image) {
        File png = null;
        try {
            png = File.createTempFile("vxocr", ".png");
            try (OutputStream os = new FileOutputStream(png)) {
                if (!image.bitmap.compress(Bitmap.CompressFormat.PNG, 100, os)) throw new IOException("picture could not be written");
            }
            Process p = new ProcessBuilder("tesseract", png.getPath(), "stdout", "-l", language, "tsv")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            List<String> rows = new ArrayList<>();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                for (String row; (row = in.readLine()) != null; ) rows.add(row);
            }
            int code = p.waitFor();
            if (code != 0) throw new IOException("tesseract exited with " + code);
            return Task.forResult(parse(rows));
        } catch (Exception e) {
            return Task.forException(e);
        } finally {
            if (png != null) png.delete();
        }
    }

    /** Rows after the header: level, page, block, paragraph, line, word, left, top, width, height, conf, text. */
    private static Text parse(List<String> rows) {
        List<Text.TextBlock> blocks = new ArrayList<>();
        List<Text.Line> lines = null;
        List<Text.Element> words = null;
        for (int i = 1; i < rows.size(); i++) {
            String[] c = rows.get(i).split("\t", -1);
            if (c.length < 12) continue;
            int level = Integer.parseInt(c[0]);
            if (level == 2) {
                lines = new ArrayList<>();
                blocks.add(new Text.TextBlock(lines));
            } else if (level == 4 && lines != null) {
                words = new ArrayList<>();
                lines.add(new Text.Line(words));
            } else if (level == 5 && words != null && !c[11].trim().isEmpty()) {
                int left = Integer.parseInt(c[6]), top = Integer.parseInt(c[7]);
                Rect box = new Rect(left, top, left + Integer.parseInt(c[8]), top + Integer.parseInt(c[9]));
                words.add(new Text.Element(c[11].trim(), box, Float.parseFloat(c[10]) / 100f));
            }
        }
        // Lines without words and blocks without lines are left out, as tesseract also lists
        // empty regions.
        List<Text.TextBlock> kept = new ArrayList<>();
        for (Text.TextBlock b : blocks) {
            b.getLines().removeIf(ln -> ln.getElements().isEmpty());
            if (!b.getLines().isEmpty()) kept.add(b);
        }
        return new Text(kept);
    }
}
