/*
 * Lists the MorePages titles in a RecyclerView and routes taps by row position. One shared click
 * listener looks up the tapped row through the RecyclerView stored in onAttachedToRecyclerView, so
 * clicks depend on that call having run first. Row 0 always opens settings; any other row writes
 * its index to Data.MorePage and then either navigates to the in-app page screen when its URL is
 * empty, or opens the URL in an outside activity.
 */
package org.fenrito.meditations;

import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.RecyclerView;

public class MoreList extends RecyclerView.Adapter<MoreList.ViewHolder> {
    AppCompatActivity activity;
    /**
     * Set only when the adapter is attached; the click listener relies on it to turn a clicked
     * view into a position.
     */
    RecyclerView recyclerView;
    /**
     * A single listener instance is shared by every row view the adapter creates.
     */
    View.OnClickListener listener;

    public MoreList(AppCompatActivity parent_activity) {
        listener = new Listener();
        activity = parent_activity;
    }

    public class Listener implements View.OnClickListener {
        @Override public void onClick(View view) {

            // Uses the layout position of the clicked row view, which matches the index into
            // MorePages.Webpages.
            int index = recyclerView.getChildLayoutPosition(view);

            // Put up the settings fragment.
            if (index == 0) {
                Navigation.findNavController(view).navigate(R.id.navigation_settings);
                return;
            }

            // Stored in the shared static Data.MorePage before either branch, so it reflects the
            // last row tapped even when an external link is opened.
            Data.MorePage = index;
            String url = MorePages.Webpages[index].url;
            // An empty URL marks a page shown inside the app; any other value is handed to an
            // ACTION_VIEW intent.
            if (url.isEmpty()) {
                Navigation.findNavController(view).navigate(R.id.navigation_more_page);
            } else {
                Intent openUrlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                activity.startActivity(openUrlIntent);
            }
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView textView;

        public ViewHolder(View view) {
            super(view);
            textView = view.findViewById(R.id.listItem);
        }

        public TextView getTextView() {
            return textView;
        }
    }

    // Keep the RecyclerView so clicks can be mapped to their positions.
    @Override public void onAttachedToRecyclerView(RecyclerView the_view) {
        super.onAttachedToRecyclerView(the_view);
        recyclerView = the_view;
    }

    @Override public MoreList.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item, viewGroup, false);
        // The listener is set once per created view and not rebound, since it finds the row from
        // the view itself.
        view.setOnClickListener(listener);
        return new MoreList.ViewHolder(view);
    }

    @Override public void onBindViewHolder(ViewHolder viewHolder, final int position) {
        // Row 0 still shows the title of MorePages entry 0, even though tapping it opens settings.
        String title = MorePages.Webpages[position].title;
        viewHolder.getTextView().setText(title);
    }

    @Override
    public int getItemCount() {
        return MorePages.Webpages.length;
    }
}
