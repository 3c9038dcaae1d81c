/*
 * Renders the More tab's in-app page. It reads night mode from the current configuration, asks
 * MorePages.Webpages[Data.MorePage] for its HTML, and loads that HTML into a WebView with a
 * transparent background. Data.MorePage must hold a valid index into Webpages before this view is
 * created.
 */
package org.fenrito.meditations;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

/**
 * Shows the More tab's entry Data.MorePage, one whose url is empty, in the app.
 */
public class MorePageFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_more_page, container, false);
        // Masking keeps only the night-mode bits, so UI_MODE_NIGHT_UNDEFINED and UI_MODE_NIGHT_NO
        // both count as day.
        int uiModeFlags = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        boolean night_mode = (uiModeFlags == Configuration.UI_MODE_NIGHT_YES);
        String content = MorePages.Webpages[Data.MorePage].html(false, Data.MorePage, night_mode);

        WebView webView = view.findViewById(R.id.morePage);
        webView.setBackgroundColor(Color.TRANSPARENT);
        // The asset base URL lets relative references in the page resolve to files under the app's
        // assets folder.
        webView.loadDataWithBaseURL("file:///android_asset/", content, "text/html", "UTF-8", null);
        return view;
    }
}
