/*
 * Drives search through the harness: a query lists each matching message as a text row with the
 * match set in bold. Tapping a row switches to the calendar tab, moves the pager to that message
 * and hides the content picker. A word found in no message gives an empty adapter.
 */
package org.fenrito.meditations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

public class SearchTest extends AppHarness {
    @Test
    public void aSearchListsTheMessagesWithTheWordInBoldAndATapOpensOne() {
        MainActivity activity = launch().get();
        RecyclerView results = search(activity, "Ocean");

        // Two messages hold the word. The first row reads title, two spaces, then an excerpt. Its
        // first StyleSpan covers just "ocean", so the query "Ocean" matched lowercase text.
        assertEquals(2, results.getChildCount());
        Spanned first = (Spanned) ((TextView) results.getChildAt(0)).getText();
        assertTrue(first.toString().startsWith("Trust That Good Will Come:  ...and the oceans and many"));
        StyleSpan bold = first.getSpans(0, first.length(), StyleSpan.class)[0];
        assertEquals(Typeface.BOLD, bold.getStyle());
        assertEquals("ocean", first.subSequence(first.getSpanStart(bold), first.getSpanEnd(bold)).toString());
        assertTrue(((TextView) results.getChildAt(1)).getText().toString().startsWith("Discover Your Courage:  "));

        results.getChildAt(1).performClick();
        idle();
        assertEquals(R.id.navigation_calendar, selectedTab(activity));
        // The pager position is reduced modulo the number of messages, so the check holds even if
        // the position runs past Meditations.Webpages.length.
        assertEquals(64, pager(activity).getCurrentItem() % Meditations.Webpages.length);
        assertEquals(View.GONE, activity.findViewById(R.id.content_picker).getVisibility());
    }

    @Test
    public void aWordInNoMessageListsNothing() {
        // Reads the adapter's item count rather than child views, so the result doesn't depend on
        // layout.
        assertEquals(0, search(launch().get(), "zyzzyva").getAdapter().getItemCount());
    }
}
