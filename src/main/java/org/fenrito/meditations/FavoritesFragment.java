/*
 * Shows the saved favorites as a list. The fragment takes the State shared at activity level,
 * rescans its favorites, shows a hint dialog when there are none, and attaches a RecyclerView that
 * uses FavoritesList as its adapter, with divider lines between rows.
 */
package org.fenrito.meditations;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class FavoritesFragment extends Fragment {

    public State state;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this, the fragment's options menu callbacks are not called.
        setHasOptionsMenu(true); // having a menu in this fragment

        // init, inflate
        View view = inflater.inflate(R.layout.fragment_favorites, container, false);
        final AppCompatActivity activity = (AppCompatActivity) requireActivity();
        // Scoping to the activity gives every fragment and every rotation the same State instance.
        state = new ViewModelProvider(activity).get(State.class);
        // The rescan must come before the size check and the adapter, so both see the current
        // favorites.
        state.ScanFavorites();

        // The hint dialog appears every time the view is created with no favorites, unless one
        // restored after a rotation is showing already. The empty list is still attached beneath it.
        if (state.favorites.size() == 0
                && activity.getSupportFragmentManager().findFragmentByTag("no-favorites") == null) {
            DialogFragment f = new NoFavoritesDialogFragment();
            f.show(activity.getSupportFragmentManager(), "no-favorites");
        }

        // list display setup
        RecyclerView list = view.findViewById(R.id.favoriteList);
        list.setLayoutManager(new LinearLayoutManager(activity));
        // The adapter reads favorites straight from state, so the row count follows
        // state.favorites.
        list.setAdapter(new FavoritesList(activity, state));
        DividerItemDecoration divider = new DividerItemDecoration(list.getContext(), DividerItemDecoration.VERTICAL);
        divider.setDrawable(ContextCompat.getDrawable(activity, R.drawable.divider));
        list.addItemDecoration(divider);

        return view;
    }

    /**
     * The dialog only informs; its OK button does nothing beyond the default dismissal.
     */
    public static class NoFavoritesDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage("Looks like you haven't saved any favorites yet. " +
                        "Press the star in the upper right of any meditation to save it to this favorites list.")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // no-op
                        }
                    });
            return builder.create();
        }
    }
}
