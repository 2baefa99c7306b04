// Stand-in for the game client's chat component style (hover and click only). Not the real client.
package dev.xdark.clientapi.text;

public class Style {
    private HoverEvent hoverEvent;
    private ClickEvent clickEvent;

    public static Style create() { return new Style(); }

    public HoverEvent getHoverEvent() { return hoverEvent; }

    public void setHoverEvent(HoverEvent hoverEvent) { this.hoverEvent = hoverEvent; }

    public ClickEvent getClickEvent() { return clickEvent; }

    public void setClickEvent(ClickEvent clickEvent) { this.clickEvent = clickEvent; }
}
