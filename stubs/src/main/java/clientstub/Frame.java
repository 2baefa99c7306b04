// Part of the stand-in renderer: what one frame drew, in GUI coordinates (window px / scale factor, y from the top).
package clientstub;

import java.util.List;

public final class Frame {
    public enum Kind { TEXT, TEXTURE, HEAD, SHAPE }

    /** One draw, its box already clipped to the scissor; text is the text, texture location or head name. */
    public static final class Draw {
        public final Kind kind;
        public final double x, y, w, h;
        public final String text;
        public final int argb;

        Draw(Kind kind, double x, double y, double w, double h, String text, int argb) {
            this.kind = kind;
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            this.text = text;
            this.argb = argb;
        }

        /** The runner's `screen` line, e.g. `TEXT 10 20 30 9 Friends`. */
        @Override public String toString() {
            return kind + " " + num(x) + " " + num(y) + " " + num(w) + " " + num(h)
                    + (kind == Kind.SHAPE ? String.format(" #%08X", argb) : " " + text);
        }
    }

    public final List<Draw> draws;

    Frame(List<Draw> draws) { this.draws = List.copyOf(draws); }

    public static String stripCodes(String text) { return text.replaceAll("§.?", ""); }

    static String num(double v) {
        double r = Math.round(v * 100) / 100.0;
        return r == Math.rint(r) ? Long.toString((long) r) : Double.toString(r);
    }
}
