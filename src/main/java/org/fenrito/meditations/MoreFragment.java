package org.fenrito.meditations;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Fragment that builds the "more" screen: a vertical RecyclerView driven by MoreList, with a
 * custom divider drawn between rows.
 */
public class MoreFragment extends Fragment {
    @Override public View onCreateView(
                            LayoutInflater inflater, ViewGroup container,
                            Bundle savedInstanceState) {

        // Show the menu items from R.menu.topbar
        setHasOptionsMenu(true);

        View root = inflater.inflate(R.layout.fragment_more, container, false);
        RecyclerView listView = root.findViewById(R.id.moreList);
        listView.setLayoutManager(new LinearLayoutManager(requireActivity()));
        // The adapter gets the hosting activity so its click handler can start external view
        // intents.
        listView.setAdapter(new MoreList((AppCompatActivity) requireActivity()));

        // Add the lines between rows...
        DividerItemDecoration divider;
        divider = new DividerItemDecoration(listView.getContext(), DividerItemDecoration.VERTICAL);
        // Replaces the default divider look with the app's divider drawable.
        divider.setDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.divider));
        listView.addItemDecoration(divider);

        return root;
    }
}
