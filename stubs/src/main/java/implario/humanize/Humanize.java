// Stand-in replacement for the humanize library's Russian plurals (not served by a registry).
package implario.humanize;

public final class Humanize {
    private Humanize() {}

    /** The Russian plural form for n: 1, 21, 101 → one; 2–4, 22–24 → few; 0, 5–20, 25–30, 111–114 → many. */
    public static String plurals(String one, String few, String many, int n) {
        int tens = Math.abs(n) % 100, units = tens % 10;
        if (tens >= 11 && tens <= 14) return many;
        if (units == 1) return one;
        return units >= 2 && units <= 4 ? few : many;
    }
}
