/*
 * Builds the HTML and plain text for a meditation page: the page shown in the app, the HTML shared
 * from it, and a raw text version. Webpage methods fill the six slots of htmlFormat with title,
 * CSS, body, share link, footer and script. When AppData.Title equals the literal checked here,
 * they also add a title paragraph and a book footer. The footer looks up the day's Book in Books.
 */
package org.fenrito.meditations;

public class Data {

    /**
     * Slots in order: page title, CSS, body, share link, footer, and a script placed after the
     * body element.
     */
    public static String htmlFormat =
        "<!DOCTYPE html>\n" +
        "<html>\n" +
        "  <head>\n" +
        "    <meta charset=\"UTF-8\">\n" +
        "    <meta name='viewport' content='width=device-width, initial-scale=1.0, maximum-scale=1.0, minimum-scale=1.0, user-scalable=no'>\n" +
        "    <title>%s</title>\n" +
        "    <style>\n%s\n    </style>\n" +
        "  </head>\n" +
        "  <body>\n" +
        "    <div class=topcolor></div>\n" +
        "    <p class=bar></p>\n" +
        "    <section class=contain>\n" +
        "    %s\n" +
        "    %s\n" +
        "    </section>\n" +
        "    %s\n" +
        "  </body>\n" +
        "  %s\n" +
        "</html>";

    /**
     * Added only to shared HTML, in the share link slot.
     */
    public static String shareLink = "<p>Quoted from the app " + AppData.Link + ".</p>" +
        "<p>Find recovery resources at <a href='https://www.recovery-foundation.example/'>Recovery Foundation</a>.</p>";

    /**
     * Closes every text returned by shareRaw.
     */
    public static String rawFooter = "Quoted from the app " + AppData.Title + ".\n" +
        "Find recovery resources at www.recovery-foundation.example.";

    /**
     * Its two slots take the light and dark top colors. Past half the scroll height, the top bar
     * takes the bottom color, and it changes back when scrolled above half; hasColor keeps it from
     * being restyled on every scroll event.
     */
    public static String scrollScript =
        "<script>\n" +
        "    var hasColor = true;\n\n" +
        "    /* var lightTop = \"#dbddea\"; */\n" +
        "    var lightTop = \"%s\";\n" +
        "    var lightBottom = \"#f8f8f8\";\n" +
        "    /* var darkTop = \"#6466ea\"; */\n" +
        "    var darkTop = \"%s\";\n" +
        "    var darkBottom = \"rgb(38,38,41)\";\n\n" +
        "    window.addEventListener('scroll', function(e) {\n" +
        "        var h = document.documentElement,\n" +
        "            b = document.body,\n" +
        "            st = 'scrollTop',\n" +
        "            sh = 'scrollHeight';\n\n" +
        "        var topColor = lightTop;\n" +
        "        var bottomColor = lightBottom;\n" +
        "        if (window.matchMedia && window.matchMedia('(prefers-color-scheme: dark)').matches) {\n" +
        "            topColor = darkTop;\n" +
        "            bottomColor = darkBottom;\n" +
        "        }\n\n" +
        "        var scrollPercent = (h[st]||b[st]) / ((h[sh]||b[sh]) - h.clientHeight);\n" +
        "        if (scrollPercent > .5 && hasColor) {\n" +
        "            document.querySelector(\"div.topcolor\").style.background = bottomColor;\n" +
        "            hasColor = false;\n" +
        "        } else if (scrollPercent <= .5 && !hasColor) {\n" +
        "            document.querySelector(\"div.topcolor\").style.background = topColor;\n" +
        "            hasColor = true;\n" +
        "        }\n" +
        "    });\n" +
        "</script>";

    public static int MorePage = 0;

    /**
     * Empty bookLink or appLink means that link is left out of the footer.
     */
    public static class Book {
        public Book( String _title, String _copyright, String _bookLink, String _appLink ) {
            title = _title;
            copyright = _copyright;
            bookLink = _bookLink;
            appLink = _appLink;
        }

        String title;
        String copyright;
        String bookLink;
        String appLink;
    };

    public static class Webpage {

        public Webpage( String _title, String _body, String _url ) {
            title = _title;
            body = _body;
            url = _url;
        }

        /**
         * The title paragraph and footer are added only for the matching title and when
         * allowFooter is set. Night mode appends the dark CSS after the base CSS so its rules come
         * later. The share link and script slots stay empty.
         */
        public String html( boolean allowFooter, int dayOfYear, boolean isNightMode ) {
            String body = this.body;
            String footer = "";

            if ( AppData.Title.equals("Inspirations" ) && allowFooter ) {
                String title = String.format( "<p class=title>%s</p>", this.title );
                body = title + body;
                footer = InspirationsFooter( dayOfYear, false );
            }

            if ( isNightMode ) {
                return String.format( htmlFormat, this.title, AppStyle.CSS + AppStyle.DarkCSS, body, "", footer, "" );
            }

            return String.format( htmlFormat, this.title, AppStyle.CSS, body, "", footer, "" );
        }

        /**
         * Unlike html, this always uses only the base CSS, fills the share link slot, builds the
         * footer without cover or icon links, and adds the scroll script with the app's bar
         * colors.
         */
        public String shareHTML( int dayOfYear ) {
            String body = this.body;
            String footer = "";

            if ( AppData.Title.equals("Inspirations" )) {
                String title = String.format( "<p class=title>%s</p>", this.title );
                body = title + body;
                footer = InspirationsFooter( dayOfYear, true );
            }

            String scroll = String.format( scrollScript, AppData.LightBarColor, AppData.DarkBarColor );

            return String.format( htmlFormat, this.title, AppStyle.CSS, body, shareLink, footer, scroll );
        }

        /**
         * For the matching title, the body is placed between the title and the book's raw footer.
         * Otherwise, single newlines become blank lines, so each line becomes its own paragraph.
         * Both cases trim, then append rawFooter after a blank line.
         */
        public String shareRaw( int dayOfYear ) {
            String all = this.body;

            if ( AppData.Title.equals("Inspirations" ) ) {
                all = this.title + all + "\n" + InspirationsRawFooter(dayOfYear);
                all = all.trim() + "\n\n" + rawFooter;
            } else {
                all = all.trim().replace("\n", "\n\n");
                all = all + "\n\n" + rawFooter;
            }

            return all;
        }

        String title;
        String body;
        String url;
    };

    /**
     * Cuts at the first colon, then at the first question mark, and drops right single quotes. For
     * example, "Days: A Year" becomes "Days". The result names the cover and icon image files.
     */
    static public String InspirationsCleanImageName( String image ) {
        int index = image.indexOf( ":" );
        if ( index >= 0 ) {
            image = image.substring( 0, index );
        }

        index = image.indexOf( "?" );
        if ( index >= 0 ) {
            image = image.substring( 0, index );
        }

        image = image.replace( "\u2019", "" );

        return image;
    }

    static public String InspirationsFooter( int dayOfYear, boolean forShare ) {
        Book book = Books.Books[ Books.BookIndex[ dayOfYear ] ];

        if ( forShare ) {
            return String.format( inspirationShareFooterFormat, book.title, book.copyright );
        }

        String bookLink = book.bookLink;
        String appLink = book.appLink;
        if ( !bookLink.equals( "" ) || !appLink.equals( "" )) {
            String image = InspirationsCleanImageName( book.title );

            if ( !bookLink.equals( "" ) ) {
                // This generated id, such as "book-link-42", fills the anchor's href slot; the
                // cleaned title names the cover image.
                String id =  String.format( "book-link-%d", dayOfYear );
                bookLink = String.format( inspirationBookLinkFormat, id, image );
            }

            if ( !appLink.equals( "" ) ) {
                String id = String.format( "app-link-%d", dayOfYear );
                appLink = String.format( inspirationAppLinkFormat, id, image );
            }
        }

        return String.format( inspirationFooterFormat, book.title, bookLink, appLink, book.copyright );
    }

    static public String InspirationsRawFooter( int dayOfYear ) {
        Book book = Books.Books[ Books.BookIndex[ dayOfYear ] ];
        return String.format( inspirationRawFooterFormat, book.title, book.copyright );
    }

    public static String inspirationShareFooterFormat = "" +
        "    <section class=footer>\n" +
        "      <p>This inspiration is from</p>\n" +
        "      <p id=bookTitle>%s</p>\n" +
        "      <p id=copyright>%s</p>\n" +
        "    </section>";

    public static String inspirationFooterFormat = "" +
        "    <section class=footer>\n" +
        "      <p>This inspiration is from</p>\n" +
        "      <p id=bookTitle>%s</p>\n" +
        "      <p id=book-links>\n" +
        "%s\n" +
        "%s\n" +
        "      </p>\n" +
        "      <p id=fenrito-link>\n" +
        "        <a href=https://books.recovery-foundation.example/bookstore>\n" +
        "          <img src=fenrito.png>\n" +
        "        </a>\n" +
        "      </p>\n" +
        "      <p id=copyright>%s</p>\n" +
        "    </section>";

    public static String inspirationRawFooterFormat = "" +
            "This inspiration is from\n" +
            "%s.\n" +
            "%s";

    /**
     * Slots: href value, then the image file stem under covers with a .jpg extension.
     */
    public static String inspirationBookLinkFormat = "" +
        "        <a href=\"%s\">\n" +
        "          <img id=book-link src=\"covers/%s.jpg\">\n" +
        "        </a>";

    /**
     * Slots: href value, then the image file stem under icons with a .png extension.
     */
    public static String inspirationAppLinkFormat = "" +
        "        <a href=\"%s\">\n" +
        "          <img id=app-link src=\"icons/%s.png\">\n" +
        "        </a>";
}
