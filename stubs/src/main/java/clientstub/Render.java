// Stand-in renderer of the game client: no drawing, it keeps the matrix stack (2D affine), colour, bound texture
// and scissor, and records each frame's draws in GUI coordinates.
package clientstub;

import dev.xdark.clientapi.resource.ResourceLocation;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

public final class Render {
    private final Session session;
    // x' = a x + c y + e, y' = b x + d y + f
    private double[] m = {1, 0, 0, 1, 0, 0};
    private final Deque<double[]> stack = new ArrayDeque<>();
    public float[] color = {1, 1, 1, 1};
    public ResourceLocation bound;
    public boolean scissorOn;
    /** Window pixels, y from the bottom. */
    public int[] scissor = {0, 0, 0, 0};
    private List<Frame.Draw> draws = new ArrayList<>();

    Render(Session session) { this.session = session; }

    void begin() {
        m = new double[]{1, 0, 0, 1, 0, 0};
        stack.clear();
        color = new float[]{1, 1, 1, 1};
        scissorOn = false;
        draws = new ArrayList<>();
    }

    Frame end() { return new Frame(draws); }

    public void push() { stack.push(m.clone()); }

    public void pop() {
        if (!stack.isEmpty()) m = stack.pop();
    }

    public void translate(double x, double y) {
        m[4] += m[0] * x + m[2] * y;
        m[5] += m[1] * x + m[3] * y;
    }

    public void scale(double x, double y) {
        m[0] *= x;
        m[1] *= x;
        m[2] *= y;
        m[3] *= y;
    }

    public void rotate(double degrees) {
        double cos = Math.cos(Math.toRadians(degrees)), sin = Math.sin(Math.toRadians(degrees));
        double a = m[0], b = m[1], c = m[2], d = m[3];
        m[0] = a * cos + c * sin;
        m[1] = b * cos + d * sin;
        m[2] = c * cos - a * sin;
        m[3] = d * cos - b * sin;
    }

    public int color() {
        return Math.round(color[3] * 255) << 24 | Math.round(color[0] * 255) << 16
                | Math.round(color[1] * 255) << 8 | Math.round(color[2] * 255);
    }

    /** Records the bounding box of the transformed points (x, y pairs), clipped to the scissor; dropped when outside. */
    public void record(Frame.Kind kind, double[] points, String text, int argb) {
        double x0 = Double.MAX_VALUE, y0 = Double.MAX_VALUE, x1 = -Double.MAX_VALUE, y1 = -Double.MAX_VALUE;
        for (int i = 0; i + 1 < points.length; i += 2) {
            double x = m[0] * points[i] + m[2] * points[i + 1] + m[4], y = m[1] * points[i] + m[3] * points[i + 1] + m[5];
            x0 = Math.min(x0, x);
            y0 = Math.min(y0, y);
            x1 = Math.max(x1, x);
            y1 = Math.max(y1, y);
        }
        if (scissorOn) {
            double f = session.scaleFactor();
            x0 = Math.max(x0, scissor[0] / f);
            x1 = Math.min(x1, (scissor[0] + scissor[2]) / f);
            y0 = Math.max(y0, (session.height - scissor[1] - scissor[3]) / f);
            y1 = Math.min(y1, (session.height - scissor[1]) / f);
            if (x1 <= x0 || y1 <= y0) return;
        }
        if (kind == Frame.Kind.TEXT && (argb & 0xFC000000) == 0) argb |= 0xFF000000; // as the game's font does
        draws.add(new Frame.Draw(kind, x0, y0, x1 - x0, y1 - y0, text, argb));
    }
}
