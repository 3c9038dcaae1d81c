/*
 * Builds two style sheets as static strings when the class loads, with AppData's light and dark
 * bar colours spliced into the top bar rule. CSS holds the full set of rules. DarkCSS resets only
 * the body text colour, the top bar background and the footer colour, and leaves every other CSS
 * rule in force.
 */
package org.fenrito.meditations;

/**
 * The style sheets of the message pages built by Data. DarkCSS comes after CSS in night mode.
 */
public class AppStyle {
    public static String CSS =
        "body { margin: 0; font-family: serif; font-size: 1.1em; line-height: 1.5; color: #222222; }\n" +
        "div.topcolor { position: fixed; top: 0; left: 0; right: 0; height: 8px; background: " + AppData.LightBarColor + "; }\n" +
        "p.bar { height: 8px; margin: 0; }\n" +
        "section.contain { padding: 0 1.2em; }\n" +
        "p.title { font-size: 1.4em; font-weight: bold; text-align: center; }\n" +
        "section.footer { padding: 1em 1.2em 2em; text-align: center; font-size: 0.9em; color: #555555; }\n" +
        "#bookTitle { font-style: italic; font-weight: bold; }\n" +
        "#book-link, #app-link { width: 96px; margin: 0.5em; }\n" +
        "#fenrito-link img { width: 120px; }\n";

    /**
     * These selectors match those in CSS, so they win only because they come later; a rule moved
     * before CSS, or with weaker specificity, would stop overriding.
     */
    public static String DarkCSS =
        "body { color: #e6e6e6; }\n" +
        "div.topcolor { background: " + AppData.DarkBarColor + "; }\n" +
        "section.footer { color: #b0b0b0; }\n";
}
