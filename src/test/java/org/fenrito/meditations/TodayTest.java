/*
 * Checks the Today tab and the rules that pick its message. Tests cover the launch page's HTML and
 * footer assets, and how book titles become picture names. They cover which message a launch
 * shows, given the day index and last-seen time stored in preferences. They also cover when the
 * review flow is requested and how the activity joins the process lifecycle. Each test seeds
 * preferences, launches through the harness and reads back page HTML, tab selection, log lines or
 * observer counts.
 */
package org.fenrito.meditations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

public class TodayTest extends AppHarness {
    /**
     * Milliseconds in a day (86,400,000), used to move the stored last-seen time by whole days.
     */
    static final long DAY = 24 * 60 * 60 * 1000L;

    static String title(MainActivity activity) {
        String html = html(page(activity));
        // Text between the first "<p class=title>" and the next "</p>"; 15 is the length of that
        // opening tag. Without the tag, indexOf gives -1 and the substring is wrong or throws.
        return html.substring(html.indexOf("<p class=title>") + 15, html.indexOf("</p>", html.indexOf("<p class=title>")));
    }

    @Test
    public void launchShowsTodaysMessageWithItsFooter() throws Exception {
        MainActivity activity = launch().get();

        assertEquals("Inspirations", activity.getSupportActionBar().getTitle());
        assertEquals(R.id.navigation_today, selectedTab(activity));
        String html = html(page(activity));
        assertTrue(html.contains("<p class=title>Beginning Again</p><p>One of the most common social media posts"));
        assertTrue(html.contains("<p id=bookTitle>Morning Light: Readings for a New Day</p>"));
        assertTrue(html.contains("<a href=\"book-link-0\">\n          <img id=book-link src=\"covers/Morning Light.jpg\">"));
        assertTrue(html.contains("<a href=\"app-link-0\">\n          <img id=app-link src=\"icons/Morning Light.png\">"));
        assertTrue(html.contains("<p id=copyright>Placeholder text \u00a9 Fenrito Books</p>"));
        // The footer's pictures are in the app's assets.
        for (String picture : new String[]{"fenrito.png", "covers/Morning Light.jpg", "icons/Morning Light.png"}) {
            // open throws for a missing asset, which fails the test; the stream is closed at once.
            RuntimeEnvironment.getApplication().getAssets().open(picture).close();
        }
    }

    @Test
    public void aBookTitleNamesItsPicturesUpToAColonOrQuestionMarkWithoutApostrophes() {
        assertEquals("Morning Light", Data.InspirationsCleanImageName("Morning Light: Readings for a New Day"));
        // Everything from the question mark on is dropped, including the space before it.
        assertEquals("Why Not Today", Data.InspirationsCleanImageName("Why Not Today? A Year of Courage"));
        // The typographic apostrophe is removed, not replaced.
        assertEquals("Dont Look Back", Data.InspirationsCleanImageName("Don\u2019t Look Back"));
    }

    @Test
    public void aNewDayOfUseAdvancesToTheNextMessageAndWrapsAfterTheLast() {
        prefs().edit().putInt(State.InspirationsCurrentDayKey, 5)
                .putLong(State.InspirationsLastDaySeenKey, System.currentTimeMillis() - DAY).commit();
        ActivityController<MainActivity> controller = launch();
        // Day 5, last seen a day ago, advances to index 6.
        assertEquals(Meditations.Webpages[6].title, title(controller.get()));
        controller.pause().stop().destroy();

        prefs().edit().putInt(State.InspirationsCurrentDayKey, 106)
                .putLong(State.InspirationsLastDaySeenKey, System.currentTimeMillis() - 3 * DAY).commit();
        // From day 106 after a three-day gap, the page shows index 0, the first message.
        assertEquals("Beginning Again", title(launch().get()));
        // The stored day index is rewritten to 0, not just the page shown.
        assertEquals(0, prefs().getInt(State.InspirationsCurrentDayKey, -1));
    }

    @Test
    public void anotherVisitTheSameDayOrWithTheClockSetBackStaysOnTheMessage() {
        prefs().edit().putInt(State.InspirationsCurrentDayKey, 5)
                .putLong(State.InspirationsLastDaySeenKey, System.currentTimeMillis()).commit();
        ActivityController<MainActivity> controller = launch();
        assertEquals(Meditations.Webpages[5].title, title(controller.get()));
        controller.pause().stop().destroy();

        prefs().edit().putLong(State.InspirationsLastDaySeenKey, System.currentTimeMillis() + 2 * DAY).commit();
        // A last-seen time two days ahead of now still keeps index 5, so a clock set back counts
        // as no new day.
        assertEquals(Meditations.Webpages[5].title, title(launch().get()));
    }

    @Test
    public void theReviewFlowIsRequestedFromTheFourteenthLaunch() {
        prefs().edit().putInt(State.LaunchesKey, 12).commit();
        launch().pause().stop().destroy();
        // The count starts at 12, so this 13th launch makes no review request.
        assertFalse(logged("Unable to show rate-this-app prompt."));

        launch();
        // No Play Store here, so the request that the app makes fails.
        assertTrue(logged("Unable to show rate-this-app prompt."));
    }

    @Test
    public void returningFromTheBackgroundGoesToTheTodayTab() {
        // Android starts ProcessLifecycleOwner through the manifest's provider; Robolectric installs
        // no providers by itself.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        ActivityController<MainActivity> controller = launch();
        selectTab(controller.get(), R.id.navigation_more);

        controller.pause().stop();
        // Idling a second lets ProcessLifecycleOwner's delayed stop go out, so the process counts
        // as in the background before the restart.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        controller.restart().resume();
        idle();

        assertEquals(R.id.navigation_today, selectedTab(controller.get()));
    }

    @Test
    public void onlyTheLiveActivityKeepsObservingTheProcess() {
        // The cast gives access to the observer count, which the Lifecycle type doesn't expose.
        LifecycleRegistry process = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
        int before = process.getObserverCount();
        // A rotation destroys the activity and makes a new one.
        ActivityController<MainActivity> controller = launch().recreate();
        // One observer more than before, after a recreate, shows the destroyed instance removed
        // its own.
        assertEquals(before + 1, process.getObserverCount());

        controller.pause().stop().destroy();
        // Destroying the live activity brings the count back to its starting value.
        assertEquals(before, process.getObserverCount());
    }
}
