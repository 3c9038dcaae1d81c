package org.fenrito.meditations;

/**
 * The rows of the More tab. MoreList opens Settings for entry 0, shows an entry whose url is
 * empty in the app, and opens any other url outside it.
 */
public class MorePages {
    public static Data.Webpage[] Webpages = new Data.Webpage[]{
        new Data.Webpage("Settings", "", ""),
        new Data.Webpage("About Inspirations",
            "<p class=title>About Inspirations</p>" +
            "<p>Inspirations brings you one message a day. Each day that you open the app, it " +
            "moves on to the next message, and after the last one it starts again.</p>" +
            "<p>Star a message to keep it in Favorites, search every message from the Search tab, " +
            "and choose the time of the daily notification in Settings.</p>",
            ""),
        new Data.Webpage("Find recovery resources", "", "https://www.recovery-foundation.example/"),
    };
}
