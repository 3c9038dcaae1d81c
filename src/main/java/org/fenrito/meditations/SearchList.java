package org.fenrito.meditations;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.navigation.Navigation;

/**
 * Lists the samples of the last search, State.searchSamples, with the match in bold. Its rows are
 * made as FavoritesList makes them, and a tap opens that message the way a favorite does.
 */
public class SearchList extends FavoritesList {

    public SearchList(AppCompatActivity activity, State state) {
        super(activity, state);
        listener = new Listener();
    }

    public class Listener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            int position = recyclerView.getChildLayoutPosition(v);
            // searchResults holds 0-based indexes, and days are 1-based.
            state.SetDayOfYear(state.searchResults.get(position) + 1);
            Navigation.findNavController(v).navigate(R.id.navigation_calendar);
            state.hideCalendar = true;
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int position) {
        viewHolder.getTextView().setText(state.searchSamples.get(position));
    }

    @Override
    public int getItemCount() {
        return state.searchResults.size();
    }
}
