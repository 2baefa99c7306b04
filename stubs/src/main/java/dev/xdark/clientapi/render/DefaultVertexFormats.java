// Stand-in for the game client's vertex formats. Not the real client.
package dev.xdark.clientapi.render;

public final class DefaultVertexFormats {
    public static final VertexFormat POSITION = new VertexFormat(false, false);
    public static final VertexFormat POSITION_COLOR = new VertexFormat(false, true);
    public static final VertexFormat POSITION_TEX = new VertexFormat(true, false);
    public static final VertexFormat POSITION_TEX_COLOR = new VertexFormat(true, true);

    private DefaultVertexFormats() {}
}
