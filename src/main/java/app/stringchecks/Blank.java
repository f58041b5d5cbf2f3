/*
 * Static test for strings with no visible content; trim() treats only characters up to U+0020 as
 * whitespace.
 */
package app.stringchecks;

public final class Blank {
    private Blank() {
    }

    /** True for null, "" and whitespace only. */
    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
