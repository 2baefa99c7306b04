// Stand-in for the game client's vertex format: only which attributes it has. Not the real client.
package dev.xdark.clientapi.render;

public class VertexFormat {
    final boolean tex, color;

    VertexFormat(boolean tex, boolean color) {
        this.tex = tex;
        this.color = color;
    }
}
