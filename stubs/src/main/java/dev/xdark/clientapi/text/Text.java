// Stand-in for the game client's chat component. Not the real client.
package dev.xdark.clientapi.text;

public class Text {
    private final String text;
    private Style style = Style.create();

    private Text(String text) { this.text = text; }

    public static Text of(String text) { return new Text(text); }

    public String getText() { return text; }

    public Style getStyle() { return style; }

    public void setStyle(Style style) { this.style = style; }
}
