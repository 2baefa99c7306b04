// Stand-in for the game client's tessellator: draw() records one TEXTURE or SHAPE draw (bounding box) per batch. Not the real client.
package dev.xdark.clientapi.render;

import clientstub.Frame;
import clientstub.Render;
import clientstub.Session;

public class Tessellator {
    private final BufferBuilder buffer = new BufferBuilder();

    public BufferBuilder getBufferBuilder() { return buffer; }

    public void draw() {
        if (buffer.points.isEmpty()) return;
        Render render = Session.current().render;
        double[] points = buffer.points.stream().mapToDouble(Double::doubleValue).toArray();
        int argb = buffer.format.color && buffer.firstColor != null ? buffer.firstColor : render.color();
        if (buffer.format.tex) render.record(Frame.Kind.TEXTURE, points, String.valueOf(render.bound), argb);
        else render.record(Frame.Kind.SHAPE, points, null, argb);
        buffer.points.clear();
    }
}
