package org.fenrito.meditations;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.RecyclerView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each row shows the meditation title followed by its body, trimmed by the app-specific patterns
 * and collapsed to a single line.
 */
public class FavoritesList extends RecyclerView.Adapter<FavoritesList.ViewHolder> {

    RecyclerView recyclerView;
    View.OnClickListener listener = new Listener();
    State state;
    AppCompatActivity activity;

    public FavoritesList(AppCompatActivity activity, State state) {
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
            // A row's layout position matches its index in state.favorites because the adapter
            // maps positions one-to-one.
            int day = state.favorites.get(position);
            state.SetDayOfYear(day);
            Navigation.findNavController(v).navigate(R.id.navigation_calendar);
            state.hideCalendar = true;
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

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.list_item, viewGroup, false);
        view.setOnClickListener(listener);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int position) {
        // Webpages is zero-based, so favorite day 1 reads index 0.
        int index = state.favorites.get(position) - 1; // state favorites start at 1
        String rawText = RawMeditations.Webpages[index].body;
        if (!AppData.FavoriteTextRegex.isEmpty()) {
            // regex: expression to remove from the beginning of the favorite body text
            if (AppData.Title.equals("The Language of Letting Go")) {
                // special case for Letting Go: replace the first two matches with newlines
                Pattern pattern = Pattern.compile(AppData.FavoriteTextRegex);
                Matcher matcher = pattern.matcher(rawText);
                rawText = matcher.replaceFirst("\n");
                matcher = pattern.matcher(rawText);
                rawText = matcher.replaceFirst("\n");
            } else if (AppData.Title.equals("Inspirations")) {
                // lots of special cases for inspiration that don't include this part inline
                if (index == 15 || index == 32 || index == 6 || index == 19
                        || index == 40 || index == 62 || index == 83 || index == 81) {
                    // passthrough, passage does not contain regex text block as-is
                } else {
                    // do the standard replacement
                    Pattern pattern = Pattern.compile(AppData.FavoriteTextRegex);
                    Matcher matcher = pattern.matcher(rawText);
                    if (matcher.find()) {
                        // slice the raw text, just start at the end of the match
                        rawText = rawText.substring(matcher.end());
                    }
                }
            } else {
                // do the standard replacement
                Pattern pattern = Pattern.compile(AppData.FavoriteTextRegex);
                Matcher matcher = pattern.matcher(rawText);
                if (matcher.find()) {
                    // slice the raw text, just start at the end of the match
                    rawText = rawText.substring(matcher.end());
                }
            }
        }
        // The prefix strip runs for every title, after the regex strip, on the already-trimmed
        // text.
        if (!AppData.FavoriteTextPrefix.isEmpty()) {
            Pattern pattern = Pattern.compile(AppData.FavoriteTextPrefix);
            Matcher matcher = pattern.matcher(rawText);
            if (matcher.find()) {
                // slice the raw text, just start at the end of the match
                rawText = rawText.substring(matcher.end());
            }
        }
        String text = RawMeditations.Webpages[index].title;
        // Any run of whitespace becomes one space, so "a\n\n  b" shows as "a b". The title is
        // separated from the body by a colon and two spaces.
        text = text + ":  " + rawText.replaceAll("\\s+", " ");
        viewHolder.getTextView().setText(text);
    }

    @Override
    public int getItemCount() {
        return state.favorites.size();
    }
}
