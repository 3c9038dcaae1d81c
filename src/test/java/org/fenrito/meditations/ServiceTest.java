/*
 * Runs the app's network jobs against a local service and checks what reaches it. Usage events are
 * queued in shared preferences as JSON arrays under DataTracking keys, then uploaded and cleared
 * on a later launch. The tests also cover server messages shown once and acknowledged,
 * product-link taps opened and logged, queues that refuse new entries when full, and queued data
 * kept when calls fail. Helpers read queue lengths, wait for log lines, answer the consent dialog
 * and fake a footer-link tap. Each test then steers launches and lifecycle steps to move data from
 * the queue to the service.
 */
package org.fenrito.meditations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.google.gson.JsonObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The jobs that go through the app's web service, here its stand-in from stubs/. */
public class ServiceTest extends AppHarness {
    /**
     * Two messages in the shape the service returns: id, title, text, link and the labels of both
     * buttons.
     */
    static final String MESSAGES = "[{\"id\": 1, \"title\": \"First\", \"message\": \"One\", \"url\": \"https://example.org/1\", \"label_yes\": \"Yes\", \"label_no\": \"No\"},"
            + " {\"id\": 2, \"title\": \"Second\", \"message\": \"Two\", \"url\": \"https://example.org/2\", \"label_yes\": \"Open\", \"label_no\": \"Later\"}]";

    /**
     * Length of the JSON array stored under key. A missing entry counts as an empty array, while
     * stored text that isn't JSON fails the test instead of reading as zero.
     */
    static int queued(String key) {
        try {
            return new JSONArray(prefs().getString(key, "[]")).length();
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    static void waitForLog(String message) throws InterruptedException {
        waitFor(() -> logged(message));
    }

    // The first start asks for usage data; the answer is given with the button named.
    static ActivityController<MainActivity> firstStart(int button) {
        ActivityController<MainActivity> controller = launch();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Provide Diagnostics & Usage", shadowOf(prompt).getTitle());
        // idle() lets the click's handlers run before the caller goes on.
        prompt.getButton(button).performClick();
        idle();
        return controller;
    }

    // Taps the image link of the page shown: "book-link" or "app-link".
    static void tapProductLink(MainActivity activity, String link) {
        WebView page = page(activity);
        // Takes the first href made of the link name, a dash and digits from the page HTML. It
        // prefixes that with the asset base URL and hands it to the WebViewClient directly, so the
        // app's interception runs without loading a page.
        Matcher href = Pattern.compile("href=\"(" + link + "-\\d+)\"").matcher(html(page));
        assertTrue(href.find());
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "file:///android_asset/" + href.group(1));
    }

    @Test
    public void usageDataIsQueuedOnceAcceptedAndUploadedInOrderOnTheNextStart() throws Exception {
        startService("[]");
        ActivityController<MainActivity> first = firstStart(DialogInterface.BUTTON_POSITIVE);
        // Waits until registration has stored an instance id; every uploaded point is later
        // checked against that id.
        waitFor(() -> !prefs().getString(Network.UserIdKey, "").isEmpty());
        MainActivity activity = first.get();
        shadowOf(activity).clickMenuItem(R.id.favorite_button);
        shadowOf(activity).clickMenuItem(R.id.share_button);
        search(activity, "hope");
        search(activity, "courage");
        selectTab(activity, R.id.navigation_today);
        tapProductLink(activity, "book-link");
        first.pause().stop().destroy();
        // After the first run, both searches and one close are still queued; uploading waits for
        // the next launch.
        assertEquals(2, queued(DataTracking.SearchMessageKey));
        assertEquals(1, queued(DataTracking.AppCloseKey));

        launch();
        String[] keys = {DataTracking.AppOpenKey, DataTracking.AppCloseKey, DataTracking.FavoriteMessageKey,
                DataTracking.ShareMessageKey, DataTracking.SearchMessageKey, DataTracking.ProductLinkKey};
        // Uploading is done once every queue is empty, so the test waits on preferences rather
        // than on the service.
        waitFor(() -> Arrays.stream(keys).allMatch(key -> queued(key) == 0));
        // Seven points: one each of open, close, favorite, share and product link, plus the two
        // searches.
        assertEquals(7, service.dataPoints.size());
        List<String> searches = new ArrayList<>();
        // Iterates a copy because the service may still be appending to the list from its own
        // threads.
        for (JsonObject point : new ArrayList<>(service.dataPoints)) {
            assertEquals(prefs().getString(Network.UserIdKey, ""), point.get("appinstance").getAsString());
            if (point.get("code").getAsString().equals(DataTracking.SearchMessageKey)) {
                searches.add(point.get("string").getAsString());
            }
        }
        // The searches arrive in the order they were made, so queueing and upload keep order.
        assertEquals(List.of("hope", "courage"), searches);
    }

    @Test
    public void declinedUsageDataRecordsNothing() throws Exception {
        startService("[]");
        ActivityController<MainActivity> first = firstStart(DialogInterface.BUTTON_NEGATIVE);
        shadowOf(first.get()).clickMenuItem(R.id.favorite_button);
        first.pause().stop().destroy();
        // With consent declined, neither the favorite nor the close was queued.
        assertEquals(0, queued(DataTracking.FavoriteMessageKey));
        assertEquals(0, queued(DataTracking.AppCloseKey));

        launch();
        waitFor(() -> !prefs().getString(Network.UserIdKey, "").isEmpty());
        idle();
        // The second launch still registers an instance id, yet after idling the service has
        // received no points.
        assertTrue(service.dataPoints.isEmpty());
    }

    @Test
    public void serverMessagesAreShownOnceAndAcknowledged() throws Exception {
        startService(MESSAGES);
        firstStart(DialogInterface.BUTTON_NEGATIVE).pause().stop().destroy();
        launch().pause().stop().destroy();
        // /messages needs a registered instance id, so the next launch can fetch messages only
        // once an id is stored.
        waitFor(() -> !prefs().getString(Network.UserIdKey, "").isEmpty());

        ActivityController<MainActivity> second = launch();
        waitForLog("Receipt sent for message: 1");
        AlertDialog message = ShadowAlertDialog.getLatestAlertDialog();
        // The latest dialog shows the second message; the receipt for message 1 was logged before
        // any button was pressed.
        assertEquals("Second", shadowOf(message).getTitle());
        assertEquals("Two", shadowOf(message).getMessage());
        message.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The positive button starts an activity whose data is the message's url.
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Uri.parse("https://example.org/2"), view.getData());
        second.pause().stop().destroy();

        ShadowLog.clear();
        launch();
        // Both ids are acknowledged by now, so the service returns an empty list and the app logs
        // zero messages.
        waitForLog("Messages received: 0");
    }

    @Test
    public void aProductLinkIsLoggedAndOpened() throws Exception {
        // Marks the consent prompt as shown and usage data as on, so launch skips the dialog and
        // clicks are recorded.
        prefs().edit().putBoolean(DataTracking.DataOptinShown, true).putBoolean(DataTracking.DataOnKey, true).commit();
        MainActivity activity = launch().get();

        tapProductLink(activity, "book-link");
        assertEquals(Uri.parse(Books.Books[0].bookLink), shadowOf(activity).getNextStartedActivity().getData());
        tapProductLink(activity, "app-link");
        assertEquals(Uri.parse(Books.Books[0].appLink), shadowOf(activity).getNextStartedActivity().getData());

        JSONArray clicks = new JSONArray(prefs().getString(DataTracking.ProductLinkKey, "[]"));
        // Each queued click is a [time, text] pair. The text joins the message number and title,
        // the link kind and the book title.
        assertEquals("Message 1 - Beginning Again, eBook, Morning Light: Readings for a New Day", clicks.getJSONArray(0).getString(1));
        assertEquals("Message 1 - Beginning Again, App, Morning Light: Readings for a New Day", clicks.getJSONArray(1).getString(1));
    }

    @Test
    public void fullQueuesDropNewEvents() throws Exception {
        JSONArray times = new JSONArray();
        JSONArray strings = new JSONArray();
        // Fills two queues to the lengths this test treats as full: 1000 close times and 100
        // favorite pairs.
        for (int i = 0; i < 1000; i++) {
            times.put(1700000000000L + i);
            if (i < 100) strings.put(new JSONArray().put(1700000000000L + i).put("Message " + i));
        }
        prefs().edit().putBoolean(DataTracking.DataOptinShown, true).putBoolean(DataTracking.DataOnKey, true)
                .putString(DataTracking.AppCloseKey, times.toString())
                .putString(DataTracking.FavoriteMessageKey, strings.toString()).commit();
        ActivityController<MainActivity> controller = launch();
        shadowOf(controller.get()).clickMenuItem(R.id.favorite_button);
        controller.pause().stop();

        // Both stored strings are unchanged after a favorite and a stop, so new entries were
        // dropped and no old ones shifted out. Only the open queue, which was not full, gained its
        // entry.
        assertEquals(times.toString(), prefs().getString(DataTracking.AppCloseKey, ""));
        assertEquals(strings.toString(), prefs().getString(DataTracking.FavoriteMessageKey, ""));
        assertEquals(1, queued(DataTracking.AppOpenKey));
    }

    @Test
    public void aRefusedCredentialOrAServerErrorLeavesTheQueuedDataInPlace() throws Exception {
        // Preloads an instance id the service never issued, plus one queued favorite.
        prefs().edit().putBoolean(DataTracking.DataOptinShown, true).putBoolean(DataTracking.DataOnKey, true)
                .putString(Network.UserIdKey, "unknown-instance")
                .putString(DataTracking.FavoriteMessageKey, "[[1700000000000, \"Message 1\"]]").commit();
        // A different client id and secret make each call fail with 401 before any handler runs.
        startService("someone-else", "wrong-secret", "[]");
        launch().pause().stop().destroy();
        waitForLog("Error sending string data.");
        assertEquals(1, queued(DataTracking.FavoriteMessageKey));

        service.stop();
        // With matching credentials the unknown instance id still gets 404 on every data point, so
        // both string and time uploads fail.
        startService("[]");
        ShadowLog.clear();
        launch();
        waitForLog("Error sending string data.");
        waitForLog("Error sending time data.");
        assertEquals(1, queued(DataTracking.FavoriteMessageKey));
        // One open per launch stays queued, two in all, because neither upload succeeded.
        assertEquals(2, queued(DataTracking.AppOpenKey));
        assertFalse(service.dataPoints.size() > 0);
    }
}
