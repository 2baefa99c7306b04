// Stand-in for the game client's vertex buffer: keeps the vertices until Tessellator.draw records them. Not the real client.
package dev.xdark.clientapi.render;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps x, y and the first vertex's colour only; the client's buffer stores z, texture and colour
 * per vertex.
 */
public class BufferBuilder {
    VertexFormat format = DefaultVertexFormats.POSITION;
    final List<Double> points = new ArrayList<>();
    Integer firstColor;
    private double x, y;
    private int argb = -1;

    public void begin(int glMode, VertexFormat format) {
        this.format = format;
        points.clear();
        firstColor = null;
    }

    public BufferBuilder pos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        return this;
    }

    public BufferBuilder tex(double u, double v) { return this; }

    public BufferBuilder color(int r, int g, int b, int a) {
        argb = (a & 255) << 24 | (r & 255) << 16 | (g & 255) << 8 | b & 255;
        return this;
    }

    public BufferBuilder color(float r, float g, float b, float a) {
        return color(Math.round(r * 255), Math.round(g * 255), Math.round(b * 255), Math.round(a * 255));
    }

    public void endVertex() {
        points.add(x);
        points.add(y);
        if (firstColor == null) firstColor = argb;
    }
}
