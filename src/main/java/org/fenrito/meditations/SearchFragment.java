/*
 * Sets up the Search tab's list. It turns on the options menu so the toolbar's search field
 * appears, gets the activity-scoped State, and stores a new SearchList adapter on it. It then
 * attaches that adapter to the RecyclerView with a vertical layout and a divider. State.searchList
 * is replaced each time the view is created, so code that updates it reaches the list of the
 * latest view.
 */
package org.fenrito.meditations;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * The Search tab. The query is typed in the toolbar's SearchView, and State.PerformSearch fills
 * the list set up here.
 */
public class SearchFragment extends Fragment {

    public State state;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The toolbar shows the search field on this tab.
        setHasOptionsMenu(true);

        View view = inflater.inflate(R.layout.fragment_search, container, false);
        final AppCompatActivity activity = (AppCompatActivity) requireActivity();
        // Scoping to the activity rather than this fragment gives every tab the same State, which
        // outlives this view.
        state = new ViewModelProvider(activity).get(State.class);
        state.searchList = new SearchList(activity, state);

        RecyclerView list = view.findViewById(R.id.searchList);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(state.searchList);
        DividerItemDecoration divider = new DividerItemDecoration(list.getContext(), DividerItemDecoration.VERTICAL);
        // Replaces the default divider drawable with R.drawable.divider.
        divider.setDrawable(ContextCompat.getDrawable(activity, R.drawable.divider));
        list.addItemDecoration(divider);

        return view;
    }
}
