/*
 * Gives the Robolectric tests a common base. launch starts MainActivity through its lifecycle, and
 * idle drains the main looper so posted work and navigation have run before a test asserts. The
 * static helpers find views by id, read the HTML last loaded into a WebView, search from the
 * toolbar and check logged lines. waitFor polls for asynchronous answers. A ServiceStub started by
 * startService is stopped after each test.
 */
package org.fenrito.meditations;

import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.SearchView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import stubs.ServiceStub;

/**
 * What the tests share: the app started as Android starts it, and a look at what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    /**
     * Null until startService runs. Each test gets a new instance, so the field never carries over
     * between tests.
     */
    ServiceStub service;

    @After
    public void stopService() {
        // Tests that never start the service leave this null.
        if (service != null) service.stop();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static void idle() {
        // Runs every task queued on the main looper so far, so effects of clicks and navigation
        // are visible to the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ActivityController<MainActivity> launch() {
        // setup() drives the activity through create, start, resume and visible; idle then runs
        // whatever those callbacks posted.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    static void selectTab(MainActivity activity, int id) {
        ((BottomNavigationView) activity.findViewById(R.id.nav_view)).setSelectedItemId(id);
        idle();
    }

    static int selectedTab(MainActivity activity) {
        return ((BottomNavigationView) activity.findViewById(R.id.nav_view)).getSelectedItemId();
    }

    static ViewPager2 pager(MainActivity activity) {
        return activity.findViewById(R.id.meditation_pager);
    }

    // The message page the pager shows now.
    static WebView page(MainActivity activity) {
        ViewPager2 pager = pager(activity);
        RecyclerView pages = (RecyclerView) pager.getChildAt(0);
        // ViewPager2 keeps its pages in an inner RecyclerView at child 0, and the current page's
        // item view is the WebView. If that page has not been bound yet, the holder lookup gives
        // null and this throws.
        return (WebView) pages.findViewHolderForAdapterPosition(pager.getCurrentItem()).itemView;
    }

    static String html(WebView webView) {
        // Only the latest loadDataWithBaseURL call is seen; earlier loads into the same WebView
        // are not.
        return shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    static RecyclerView list(MainActivity activity, int id) {
        RecyclerView list = activity.findViewById(id);
        // Measuring and laying out over 1000 by 5000 pixels makes the RecyclerView bind its rows,
        // so getChildAt and getChildCount see them. Rows below that height stay unbound.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 5000);
        return list;
    }

    // Searches from the Search tab's field in the toolbar, and gives the list of results.
    static RecyclerView search(MainActivity activity, String query) {
        selectTab(activity, R.id.navigation_search);
        ((SearchView) activity.state.topMenu.findItem(R.id.searchbar).getActionView()).setQuery(query, true);
        idle();
        return list(activity, R.id.searchList);
    }

    static boolean logged(String message) {
        // Matches the whole message exactly, and looks only at entries logged under the tag
        // Meditations.
        return ShadowLog.getLogsForTag("Meditations").stream().anyMatch(item -> item.msg.equals(message));
    }

    // Waits for the web service's answers, which Volley hands to the main thread.
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 500 times with 10 ms sleeps, about five seconds. It idles the looper on
        // each pass so callbacks delivered to the main thread run, and checks once more before
        // failing.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }

    // Starts the web service stand-in where the app's settings point, with these credentials.
    void startService(String clientId, String clientSecret, String messages) throws Exception {
        Path file = Files.createTempFile("messages", ".json");
        // The temporary file is removed when the JVM exits.
        file.toFile().deleteOnExit();
        Files.writeString(file, messages);
        // Only the port of server_root is taken, so ServiceStub listens where the app will send
        // its requests.
        int port = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.server_root)).getPort();
        service = new ServiceStub(port, clientId, clientSecret, file);
    }

    void startService(String messages) throws Exception {
        // Uses the app's own client id and secret, so the app's requests carry matching
        // credentials.
        startService(RuntimeEnvironment.getApplication().getString(R.string.client_id),
                RuntimeEnvironment.getApplication().getString(R.string.client_secret), messages);
    }
}
