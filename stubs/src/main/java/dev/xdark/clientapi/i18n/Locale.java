// Stand-in for the game client's locale: no translations, a key formats to itself. Not the real client.
package dev.xdark.clientapi.i18n;

public class Locale {
    public String formatMessage(String key, Object... args) { return key; }
}
