package org.fenrito.meditations;

/**
 * What sets this edition apart from the others built from the same sources: its title, its link,
 * the colours of its shared pages and how its favorites list trims a message.
 */
public class AppData {
    public static String Title = "Inspirations";
    public static String Link = "<a href='https://apps.recovery-foundation.example/inspirations'>Inspirations</a>";

    // Top colours of a shared page, light and dark.
    public static String LightBarColor = "#dbddea";
    public static String DarkBarColor = "#6466ea";

    /**
     * A favorite's row starts after the message's opening quotation: everything up to and
     * including the first line that starts with an em dash (the quotation's attribution), as long
     * as more text follows it.
     */
    public static String FavoriteTextRegex = "^[\\s\\S]*?\\n\u2014[^\\n]*\\n(?=\\s*\\S)";
    // White space at the start of a row is dropped.
    public static String FavoriteTextPrefix = "^\\s+";
}
