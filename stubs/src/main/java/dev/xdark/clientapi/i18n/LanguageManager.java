// Stand-in for the game client's language manager. Not the real client.
package dev.xdark.clientapi.i18n;

public class LanguageManager {
    private final Locale locale = new Locale();

    public Locale getCurrentLocale() { return locale; }
}
