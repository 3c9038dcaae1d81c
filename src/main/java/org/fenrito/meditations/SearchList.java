package org.fenrito.meditations;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Lists the samples of the last search, State.searchSamples, with the match in bold. A tap opens
 * that message the way a favorite does.
 */
public class SearchList extends RecyclerView.Adapter<FavoritesList.ViewHolder> {

    RecyclerView recyclerView;
    View.OnClickListener listener = new Listener();
    State state;
    AppCompatActivity activity;

    public SearchList(AppCompatActivity activity, State state) {
        super();
        this.activity = activity;
        this.state = state;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView rv) {
        super.onAttachedToRecyclerView(rv);
        recyclerView = rv;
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
    public FavoritesList.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.list_item, viewGroup, false);
        view.setOnClickListener(listener);
        return new FavoritesList.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(FavoritesList.ViewHolder viewHolder, final int position) {
        viewHolder.getTextView().setText(state.searchSamples.get(position));
    }

    @Override
    public int getItemCount() {
        return state.searchResults.size();
    }
}
