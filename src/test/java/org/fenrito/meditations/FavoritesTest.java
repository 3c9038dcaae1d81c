/*
 * Tests the Favorites tab. With no favorites it shows a hint dialog and an empty list. Stored
 * favorites appear as rows with the opening quotation trimmed, and a tap opens that message.
 * Favorites are boolean preferences keyed favorite-N with a 1-based day, written before launch so
 * the app reads them when it starts.
 */
package org.fenrito.meditations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class FavoritesTest extends AppHarness {
    @Test
    public void withNoFavoritesAHintSaysHowToAddOne() {
        MainActivity activity = launch().get();
        selectTab(activity, R.id.navigation_favorites);

        AlertDialog hint = ShadowAlertDialog.getLatestAlertDialog();
        // The hint is an AlertDialog, and its message is matched by its opening words only.
        assertTrue(shadowOf(hint).getMessage().toString().startsWith("Looks like you haven't saved any favorites yet."));
        assertEquals(0, list(activity, R.id.favoriteList).getAdapter().getItemCount());
    }

    @Test
    public void favoritesListsTheFavoritesAndATapOpensTheMessage() {
        // Days 4 and 80 are expected as rows 0 and 1, in that order.
        prefs().edit().putBoolean("favorite-4", true).putBoolean("favorite-80", true).commit();
        MainActivity activity = launch().get();
        selectTab(activity, R.id.navigation_favorites);

        RecyclerView list = list(activity, R.id.favoriteList);
        assertEquals(2, list.getChildCount());
        // The opening quotation and its attribution are left out of the row...
        assertTrue(((TextView) list.getChildAt(0)).getText().toString()
                .startsWith("Living in the Present:  Each day we hope for accomplishment"));
        // ...but an attribution at the end of a message keeps all of it.
        assertTrue(((TextView) list.getChildAt(1)).getText().toString()
                .startsWith("Let Me Find Serenity:  Serenity seems to come"));

        // Row 1 is day 80, so the pager should land on 0-based message 79. The calendar tab should
        // be selected with the contents picker hidden, as a tap on a favorite sets it to be.
        list.getChildAt(1).performClick();
        idle();
        assertEquals(R.id.navigation_calendar, selectedTab(activity));
        assertEquals(79, pager(activity).getCurrentItem() % Meditations.Webpages.length);
        assertEquals(View.GONE, activity.findViewById(R.id.content_picker).getVisibility());
    }
}
