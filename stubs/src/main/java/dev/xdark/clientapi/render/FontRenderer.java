// Stand-in for the game client's font renderer: a fixed 6 px per character font; drawing records TEXT draws. Not the real client.
package dev.xdark.clientapi.render;

import clientstub.Frame;
import clientstub.Session;
import java.util.ArrayList;
import java.util.List;

public class FontRenderer {
    public int getFontHeight() { return 9; }

    public int getStringWidth(String text) {
        return text == null ? 0 : 6 * Frame.stripCodes(text).length();
    }

    /** Wraps on spaces and '\n'; a word longer than the width is cut; colour codes carry over to the next line. */
    public List<String> listFormattedStringToWidth(String text, int width) {
        List<String> lines = new ArrayList<>();
        String codes = "";
        for (String paragraph : text.split("\n", -1)) {
            StringBuilder line = new StringBuilder(codes);
            for (String word : paragraph.split(" ", -1)) {
                String sep = getStringWidth(line.toString()) > 0 ? " " : "";
                if (getStringWidth(line + sep + word) > width && getStringWidth(line.toString()) > 0) {
                    lines.add(line.toString());
                    codes = codes(codes, line.toString());
                    line = new StringBuilder(codes);
                    sep = "";
                }
                line.append(sep);
                for (char c : word.toCharArray()) {
                    if (getStringWidth(line.toString() + c) > width && getStringWidth(line.toString()) > 0) {
                        lines.add(line.toString());
                        codes = codes(codes, line.toString());
                        line = new StringBuilder(codes);
                    }
                    line.append(c);
                }
            }
            lines.add(line.toString());
            codes = codes(codes, line.toString());
        }
        return lines;
    }

    // The formatting codes active at the end of a line: a colour code or §r restarts them, others add.
    private static String codes(String codes, String line) {
        for (int i = line.indexOf('§'); i >= 0 && i + 1 < line.length(); i = line.indexOf('§', i + 2)) {
            char c = Character.toLowerCase(line.charAt(i + 1));
            codes = ("0123456789abcdefr".indexOf(c) >= 0 ? "" : codes) + (c == 'r' ? "" : "§" + c);
        }
        return codes;
    }

    public int drawString(String text, float x, float y, int argb) {
        int width = getStringWidth(text);
        if (width > 0) Session.current().render.record(Frame.Kind.TEXT,
                new double[]{x, y, x + width, y, x, y + 9, x + width, y + 9}, Frame.stripCodes(text), argb);
        return (int) x + width;
    }

    public int drawStringWithShadow(String text, float x, float y, int argb) {
        return drawString(text, x, y, argb);
    }
}
