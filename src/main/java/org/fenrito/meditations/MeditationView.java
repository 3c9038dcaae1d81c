/*
 * Shows the meditation pages in a RecyclerView, one WebView per item, with the positions wrapping
 * around the page array. Each ViewHolder hides the shared date picker when its page is touched.
 * When AppData.Title matches the one title checked here, the holder also catches links ending in
 * book-link-N or app-link-N, logs them through state.dataTracking and opens the book's store link.
 * Binding builds each page's HTML for the current night mode and loads it, base64 encoded or raw
 * depending on the same title check.
 */
package org.fenrito.meditations;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

// Adapter that shows each meditation as a WebView page.
public class MeditationView extends RecyclerView.Adapter<MeditationView.ViewHolder> {

    /**
     * Used only to read the current configuration when binding pages.
     */
    AppCompatActivity activity;
    State state;
    /**
     * The date picker view that every holder hides on touch; it is shared, not owned by the
     * adapter.
     */
    LinearLayout picker;

    public MeditationView(AppCompatActivity activity, LinearLayout date_picker, State the_state) {
        this.activity = activity;
        picker = date_picker;
        state = the_state;
    }

    /**
     * Holds one page's WebView and wires its touch listener, and its link interception when the
     * title matches, once per created holder rather than on every bind.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public State state;
        private final WebView webView;
        public ViewHolder(View view, LinearLayout date_picker, State the_state) {
            super(view);
            state = the_state;

            webView = view.findViewById(R.id.meditationPage);
            webView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Hide the date picker when the page is touched.
                    date_picker.setVisibility(View.GONE);
                    // Returning false leaves the touch unconsumed, so the WebView still scrolls
                    // and follows links.
                    return false;
                }
            });

            if (AppData.Title.equals("Inspirations")) {
                // Install a custom web view client so we know when the user
                // clicks on the support links for each message.
                webView.setWebViewClient(new WebViewClient() {
                    // Overrides the String-URL form of the callback, which is why the deprecation
                    // warning is suppressed.
                    @SuppressWarnings("deprecation")
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // Links end in "book-link-<index>" or "app-link-<index>".
                        int found_fragment = url.lastIndexOf("/");
                        // A URL with no slash is not a product link and gets the default behavior.
                        if (found_fragment < 0) {
                            return super.shouldOverrideUrlLoading(view, url);
                        }

                        // Keeps the text after the last slash, e.g. ".../book-link-12" gives
                        // "book-link-12".
                        String fragment = url.substring(found_fragment + 1);
                        if (fragment.startsWith("book-link-")) {
                            // Skips the 10 characters of "book-link-", so "book-link-12" gives
                            // index 12, which is logged as "Message 13".
                            String idxStr = fragment.substring(10);
                            try {
                                int today_idx = Integer.parseInt(idxStr);
                                Data.Book book = Books.Books[Books.BookIndex[today_idx]];
                                state.dataTracking.LogStringData(DataTracking.ProductLinkKey,
                                        String.format("Message %d - %s, eBook, %s",
                                                (today_idx + 1),
                                                Meditations.Webpages[today_idx].title,
                                                book.title));
                                Intent queryIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(book.bookLink));
                                view.getContext().startActivity(queryIntent);
                            } catch (NumberFormatException e) {
                            }
                            // Returns true even when the index does not parse, so the WebView
                            // never loads a product link itself.
                            return true;
                        } else if (fragment.startsWith("app-link-")) {
                            // Skips the 9 characters of "app-link-"; the app link is looked up
                            // through the same BookIndex entry as the book link.
                            String idxStr = fragment.substring(9);
                            try {
                                int today_idx = Integer.parseInt(idxStr);

                                Data.Book book = Books.Books[Books.BookIndex[today_idx]];
                                state.dataTracking.LogStringData(DataTracking.ProductLinkKey,
                                        String.format("Message %d - %s, App, %s",
                                                (today_idx + 1),
                                                Meditations.Webpages[today_idx].title,
                                                book.title));
                                Intent queryIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(book.appLink));
                                view.getContext().startActivity(queryIntent);
                            } catch (NumberFormatException e) {
                            }
                            return true;
                        }

                        // Any other link is handled by the default WebViewClient.
                        return super.shouldOverrideUrlLoading(view, url);
                    }
                });
            }
        }
        public WebView getWebView() {
            return webView;
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Inflates without attaching; the RecyclerView adds the view to its parent itself.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.meditation_page, viewGroup, false);
        return new ViewHolder(view, picker, state);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int position) {
        // Masks out the night bits of uiMode, so night_mode is true only when the system reports
        // night explicitly.
        int uiModeFlags = activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        boolean night_mode = (uiModeFlags == Configuration.UI_MODE_NIGHT_YES);
        // Wraps the position into the page array: with 5 pages, position 7 shows slot 2.
        int webpage_slot = (position % Meditations.Webpages.length);
        String content = Meditations.Webpages[webpage_slot].html(true, webpage_slot, night_mode);
        String html_or_base64;
        // Only encode to base64 if the app is actually Meditations.  The
        // Inspirations app keeps the HTML unencoded.
        if (!AppData.Title.equals("Inspirations")) {
            // Encodes with the platform's default charset and without trailing padding, matching
            // the "base64" encoding passed to loadData below.
            html_or_base64 = Base64.encodeToString(content.getBytes(), Base64.NO_PADDING);
        } else {
            html_or_base64 = content;
        }

        WebView webView = viewHolder.getWebView();
        webView.setBackgroundColor(Color.TRANSPARENT);
        if (AppData.Title.equals("Inspirations")) {
            webView.loadDataWithBaseURL("file:///android_asset/", html_or_base64, "text/html", "base64", null);
        } else {
            webView.loadData(html_or_base64, "text/html", "base64");
        }
    }

    /**
     * With N pages this returns 3N items, and every position from 0 to 3N-1 maps back to a slot in
     * 0..N-1.
     */
    @Override
    public int getItemCount() {
        // The pages repeat three times; onBindViewHolder wraps the position.
        return Meditations.Webpages.length * 3;
    }
}
