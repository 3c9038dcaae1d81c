/*
 * Drives the toolbar's star and share buttons on the message shown at launch, day 1. The star
 * writes favorite-1 and swaps its icon between filled and outlined. Share starts a chooser that
 * wraps a plain-text ACTION_SEND.
 */
package org.fenrito.meditations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MenuItem;

import org.junit.Test;

public class MessageActionsTest extends AppHarness {
    @Test
    public void theStarTogglesTheFavoriteAndItsIcon() {
        MainActivity activity = launch().get();
        MenuItem star = activity.state.topMenu.findItem(R.id.favorite_button);

        // clickMenuItem dispatches the item as a user's choice would, so the activity's own menu
        // handler runs.
        shadowOf(activity).clickMenuItem(R.id.favorite_button);
        assertTrue(prefs().getBoolean("favorite-1", false));
        assertEquals(R.drawable.ic_baseline_star_24, shadowOf(star.getIcon()).getCreatedFromResId());

        // A second click undoes the first. The default of true in the next check means it passes
        // only if the key is stored as false, not if it is removed.
        shadowOf(activity).clickMenuItem(R.id.favorite_button);
        assertFalse(prefs().getBoolean("favorite-1", true));
        assertEquals(R.drawable.ic_baseline_star_border_24, shadowOf(star.getIcon()).getCreatedFromResId());
    }

    @Test
    public void shareSendsThePlainTextWithItsFooter() {
        MainActivity activity = launch().get();
        shadowOf(activity).clickMenuItem(R.id.share_button);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the actual send intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // The text is the title, a blank line and then the body. After two blank lines come the
        // book's footer from Books and the app's own attribution line.
        assertTrue(text.startsWith("Beginning Again\n\nOne of the most common social media posts"));
        assertTrue(text.endsWith("I can decide to begin again, proudly.\n\n\n"
                + "This inspiration is from\nMorning Light: Readings for a New Day.\nPlaceholder text \u00a9 Fenrito Books\n\n"
                + "Quoted from the app Inspirations.\nFind recovery resources at www.recovery-foundation.example."));
    }
}
