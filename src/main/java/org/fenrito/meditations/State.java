package org.fenrito.meditations;

import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModel;
import androidx.preference.PreferenceManager;

import com.android.volley.RequestQueue;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shared app state kept in a ViewModel. Most methods read preferences through activity, so it must
 * be set before they are called.
 */
public class State extends ViewModel {
    // Properties
    public AppCompatActivity activity;  // Used for preferences and resources.
    public DataTracking dataTracking;
    public Network network;
    public Marketing marketing;
    public RequestQueue queue;
    public SearchList searchList;

    /**
     * True only when the installed build has the debuggable flag set in its application info.
     */
    public boolean isDebug() { return (activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0; }

    public boolean hideCalendar;

    public static final String log_tag = "Meditations";

    public Menu topMenu;      // Used below to change the appearance of the star when toggled.
    public boolean notificationChannelCreated = false;
    public boolean fromBackground = false;

    // For remembering specific days (by day of year) the user may be interested in.
    public int dayOfYear;  // NOTE: In a new Inspirations user instance this is a placeholder until calculated from DayOfYear().
    public int todayDayOfYear;
    public static final String favorite_format = "favorite-%d";
    public ArrayList<Integer> favorites = new ArrayList<>();

    // Used to cache data for efficient searching.
    public ArrayList<Integer> searchResults = new ArrayList<>();
    public ArrayList<SpannableStringBuilder> searchSamples = new ArrayList<>();
    
    // Inspirations
    public static String InspirationsLastDaySeenKey = "last-new-message-timestamp";
    public static String InspirationsCurrentDayKey = "latest-message";

    // Launches.
    public static String LaunchesKey = "launches";

    /**
     * Launch count at which a review prompt is first requested.
     */
    public int LaunchesUntilAppReview() {
        if (isDebug()) return 3;  // Easily triggered at testing time.
        return 14;  // Daily meditations and inspirations.
     }

    // Update how many times the app has been launched (for the purpose of triggering an app review request).
    public void IncrementLaunches() {
        // A missing key counts as zero, so the first launch stores 1.
        Log.i(log_tag, "Reading and updating launches from key value store.");
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor Editor = sharedPref.edit();
        int launches = sharedPref.getInt(LaunchesKey, 0) + 1;
        Editor.putInt(LaunchesKey, launches);
        Editor.apply();
        Log.i(log_tag, String.format("Launch number %d.", launches));
    }

    // Check to see if it's time to ask for an app review.
    public void CheckAppReview() {
        // The launch counter is not reset here, so every check at or past the threshold requests
        // the review flow again.
        Log.i(log_tag, "Checking key value store about app review.");
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
        int launches = sharedPref.getInt(LaunchesKey, 0);
        if (launches < LaunchesUntilAppReview()) return;

        ReviewManager reviewManager = ReviewManagerFactory.create(activity);
        Task<ReviewInfo> request = reviewManager.requestReviewFlow();
        // Runs asynchronously once the request completes. Failure is only logged, and nothing is
        // retried.
        request.addOnCompleteListener(t -> {
            if (t.isSuccessful()) {
                // Success, so launch the UI.
                ReviewInfo reviewInfo = t.getResult();
                Task<Void> flow = reviewManager.launchReviewFlow(activity, reviewInfo);
                flow.addOnCompleteListener(u -> Log.i(log_tag, "Rate-this-app is finished."));
            } else {
                // Record failure.
                Log.i(log_tag, "Unable to show rate-this-app prompt.");
            }
        });
    }

    // Set the favorites array contents based on what the user has previously marked as favorite.
    public void ScanFavorites() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
        favorites.clear();
        // Favorite keys use 1-based day numbers, from "favorite-1" up to the content length.
        // Favorites therefore end up in ascending order.
        for (int i = 1; i <= Meditations.Webpages.length; ++i) {
            if (sharedPref.getBoolean(String.format(favorite_format, i), false))
                favorites.add(i);
        }
    }

    // Update the appearance of the favorite button to indicate whether the currently displayed day has been selected as favorite.
    public void UpdateFavoriteButton() {
        // Get the current favoriting state associated with this day.
        int day = DayOfYear();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
        // For example, day 45 reads the key "favorite-45".
        boolean favorited = sharedPref.getBoolean(String.format(favorite_format, day), false);

        // Update the visuals.
        if (topMenu != null) {
            MenuItem item = topMenu.findItem(R.id.favorite_button);
            if (favorited) {
                item.setIcon(R.drawable.ic_baseline_star_24);
                Drawable icon = item.getIcon();
                if (icon != null) {
                    // Use darker yellow for "Night" version of Android UI style due to visibility.
                    int color;
                    int nightModeFlags = activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
                    if (nightModeFlags == Configuration.UI_MODE_NIGHT_YES)
                        color = activity.getResources().getColor(R.color.darkStar);
                    else {
                        color = activity.getResources().getColor(R.color.lightStar);
                    }
                    // Mutate first so that tinting this icon does not change other drawables
                    // loaded from the same resource.
                    icon.mutate();
                    icon.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                }
            } else
                item.setIcon(R.drawable.ic_baseline_star_border_24);
        }
    }

    // Search the entirety of the message content for a given string, populate Result Lists for future use.
    public void PerformSearch(String s) {
        // Print for troubleshooting, later use for analytics/logging.
        Log.d(log_tag, "Searching for string: " + s);
        if (AppData.Title.equals("Inspirations"))  // Ignoring enclosing (all) apps here.
            dataTracking.LogStringData(DataTracking.SearchMessageKey, s);

        // Perform search against our local copy of the message array, populate the result lists.
        searchResults.clear();
        searchSamples.clear();
        // Quoting makes characters such as "." or "*" match themselves. Only the first match in
        // each body is used.
        Pattern p = Pattern.compile(Pattern.quote(s), Pattern.CASE_INSENSITIVE);  // Search text is matched literally.
        Pattern whitespace = Pattern.compile("\\s+");  // So we don't butt up against the preceding word in the search result.
        StyleSpan spanBold = new StyleSpan(Typeface.BOLD);  // Used to highlight the pattern match in the body samples.
        // Each index in searchResults lines up with the sample at the same index in searchSamples.
        // Entries are 0-based indexes into RawMeditations.Webpages.
        for (int i = 0; i < RawMeditations.Webpages.length; ++i) {
            // Copy the relevant message data.
            String title = RawMeditations.Webpages[i].title;
            String body = RawMeditations.Webpages[i].body;

            // Perform the pattern matching and format the search sample if we have a match.
            Matcher m = p.matcher(body);
            if (m.find()) {
                SpannableStringBuilder spannable = new SpannableStringBuilder();
                spannable.append(title).append(":  ");
                if (m.start() > 0) {
                    // Shows up to 15 characters before the match. For a match at 40, front is 25
                    // and "..." is added. For a match at 10, front is 0 and no ellipsis is added.
                    int front = m.start() - 15;
                    if (front < 0)
                        front = 0;
                    if (front > 0)
                        spannable.append("...");
                    String prefix = body.substring(front, m.start());
                    Matcher prefixSpace = whitespace.matcher(prefix);  // To avoid a partial preceding word.
                    boolean hasSpace = prefixSpace.find();
                    // If the prefix has no whitespace, it is kept whole.
                    if (hasSpace)
                        prefix = prefix.substring(prefixSpace.end()); // Drop everything up to the first whitespace run.
                    spannable.append(prefix);
                }
                int start = spannable.length();  // This is where the bold style begins.
                String matched = body.substring(m.start(), m.end());  // Matching substring (to highlight).
                spannable.append(matched);
                // Exclusive bounds keep the text appended next from being bolded.
                spannable.setSpan(spanBold, start, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                String rest = body.substring(m.end());
                spannable.append(rest);
                searchResults.add(i);
                searchSamples.add(spannable);
            }
        }

        // Notify the adapter to include the new results.
        searchList.notifyDataSetChanged();
    }

    // Used to jump to a given app day; only Inspirations stores the day of year directly.
    public void SetDayOfYear(int d) {
        // d is a 1-based day number in the content.
        if (AppData.Title.equals("Inspirations"))
            dayOfYear = d;  // Has no connection with month/day, used only for Inspirations.

        // Determine the implied month/day for display.
        Calendar c = Calendar.getInstance();
        // A leap year is used for 366-entry content so that day 60 maps to February 29. In a
        // non-leap year, day 60 maps to March 1.
        if (Meditations.Webpages.length == 366)
            c.set(Calendar.YEAR, 2020);  // Leap year
        else
            c.set(Calendar.YEAR, 2019);  // Non-leap year
        c.set(Calendar.DAY_OF_YEAR, d);
        // Calendar.MONTH is zero-based, so February is stored as 1.
        month = c.get(Calendar.MONTH);
        day = c.get(Calendar.DAY_OF_MONTH);
    }

    // Determine the current appropriate message bucket for the app currently running.
    public int DayOfYear() {
        if (AppData.Title.equals("Inspirations"))
            return InspirationsDayOfYear();

        Calendar c = Calendar.getInstance();
        // A day of 0 means no day has been chosen yet, so today's date is used.
        if (day == 0) {
            month = c.get(Calendar.MONTH);
            day = c.get(Calendar.DAY_OF_MONTH);
        }
        // The fixed years keep the mapping aligned with the content length. For example, March 1
        // is day 61 in the leap year and day 60 otherwise.
        if (Meditations.Webpages.length == 366)
            c.set(2020, month, day);
        else
            c.set(2019, month, day);  // Do the same for the non-leap year.
        return c.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * month is zero-based. day runs from 1 to 31, and 0 means unset.
     */
    public int month;
    public int day;

    // Determine the current appropriate Inspirations message bucket, which advances by one for each new day the app is used.
    public int InspirationsDayOfYear() {
        // Use cache after initial calculation.
        if (dayOfYear != 0)
            return dayOfYear;

        // Calendar operations.
        final Calendar now = Calendar.getInstance();
        final int todayYear = now.get(Calendar.YEAR);
        final int todayDayOfYear = now.get(Calendar.DAY_OF_YEAR);
        long timestamp;

        // Persistent storage, which we'll update with today's info when done.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor Editor = sharedPref.edit();
        // The stored value is a 0-based index. It is absent, and so 0, until the first advance.
        int day = sharedPref.getInt(InspirationsCurrentDayKey, 0);  // Number of days of concrete (actual) progress.
        timestamp = sharedPref.getLong(InspirationsLastDaySeenKey, 0);
        if (timestamp != 0) {  // Someone has definitely been here before.
            // Determine how many days have gone by since the last recorded visit.
            int days = 0;  // Elapsed days since the last recorded visit.
            now.setTimeInMillis(timestamp);
            // Counts calendar days across year boundaries. If the last visit was day 360 of a
            // 365-day year and today is day 5, the result is 5 - 360 + 365 = 10.
            days = todayDayOfYear - now.get(Calendar.DAY_OF_YEAR);
            for (; now.get(Calendar.YEAR) < todayYear; now.add(Calendar.YEAR, 1))
                days += now.getActualMaximum(Calendar.DAY_OF_YEAR);
            // Advances by exactly one however many days have passed. Zero or negative elapsed
            // days, such as a repeat visit or a clock set back, do not advance.
            if (days > 0) {  // Otherwise we're viewing a message we've already seen today.
                ++day;  // User has migrated on to the next Inspiration.
                // Wraps to the start after the last entry. With 366 entries, index 365 is followed
                // by 0.
                if (day >= Meditations.Webpages.length)
                    day = 0;  // Recycle the Inspirations content.
                // Written only when the index advances. A first visit leaves the key unset.
                Editor.putInt(InspirationsCurrentDayKey, day);
            }
        }

        // Record today's visit.
        timestamp = System.currentTimeMillis();
        // Because of the cache above, this happens at most once per instance.
        Editor.putLong(InspirationsLastDaySeenKey, timestamp);
        Editor.apply();

        // Return a message bucket, and memo it for efficiency.
        this.dayOfYear = day + 1;
        // The bucket is 1-based, so index 0 maps to bucket 1.
        this.todayDayOfYear = this.dayOfYear;
        return this.dayOfYear;
    }

}
