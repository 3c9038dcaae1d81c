/*
 * Tests the contents picker on the calendar tab. Choosing title 9 moves the pager to message 9
 * while the calendar tab stays selected. A touch on the page then hides the picker, and paging to
 * the position of today's message switches the bottom navigation to Today.
 */
package org.fenrito.meditations;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;
import android.widget.NumberPicker;

import org.junit.Test;

public class ContentsTest extends AppHarness {
    @Test
    public void thePickerMovesThePagerAndReachingTodaysMessageSwitchesToToday() {
        MainActivity activity = launch().get();
        selectTab(activity, R.id.navigation_calendar);
        View picker = activity.findViewById(R.id.content_picker);
        assertEquals(View.VISIBLE, picker.getVisibility());

        NumberPicker titles = activity.findViewById(R.id.content_title);
        titles.setValue(9);
        // setValue does not notify the listener, so the listener is called by hand with old value
        // 0 and new value 9.
        shadowOf(titles).getOnValueChangeListener().onValueChange(titles, 0, 9);
        idle();
        // Pager positions run past the message count, so the position is compared modulo
        // Meditations.Webpages.length.
        assertEquals(9, pager(activity).getCurrentItem() % Meditations.Webpages.length);
        assertEquals(R.id.navigation_calendar, selectedTab(activity));

        // A touch on the page hides the picker; paging back to today's message goes to Today.
        page(activity).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals(View.GONE, picker.getVisibility());
        // Position Meditations.Webpages.length is message 0 modulo the count, the same message
        // that was on screen at launch.
        pager(activity).setCurrentItem(Meditations.Webpages.length, false);
        idle();
        assertEquals(R.id.navigation_today, selectedTab(activity));
    }
}
