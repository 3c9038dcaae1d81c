package org.fenrito.meditations;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.SearchView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;
import androidx.preference.PreferenceManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

/**
 * Activity that builds the shared State and its services, hosts the bottom navigation, and also
 * observes the whole process lifecycle, so it can tell a trip to the background apart from an
 * ordinary pause.
 */
public class MainActivity extends AppCompatActivity implements LifecycleObserver {
    public SharedPreferences.OnSharedPreferenceChangeListener prefListener;
    public State state;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Apply the theme at runtime.
        setTheme(R.style.Theme_Meditations);
        // setTheme has to come before super.onCreate and setContentView, or the views are inflated
        // with the previous theme.
        super.onCreate(savedInstanceState);

        // Watch the process lifecycle so we know when the app goes to the background.
        // ProcessLifecycleOwner sends ON_PAUSE only when the whole app leaves the foreground, not
        // on every activity pause, so toBackground() does not fire on a rotation.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

        setContentView(R.layout.activity_main);

        // Initialize our "state" which is long lasting objects
        // which don't easily fit into specific activities or fragments.
        state = new ViewModelProvider(this).get(State.class);
        // State comes from ViewModelProvider and survives configuration changes, so activity is
        // reassigned on every onCreate to point at the live instance.
        state.activity = this;

        // This runs on every onCreate, including recreation after a rotation.
        state.IncrementLaunches();

        // The order matters: Network takes state, and Marketing and DataTracking both take the
        // network built here. All three are rebuilt on each onCreate even though State itself is
        // reused.
        state.network = new Network(state);

        state.marketing = new Marketing(state.network);

        state.dataTracking = new DataTracking(state.network);

        // We have to hold a reference to this listener otherwise it will be
        // garbage collected as soon as your method returns!
        prefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences shared_prefs, String key) {
                // This fires for any key, including the favorite and marketing keys written
                // elsewhere, so every such write re-checks notifications.
                Notifications.checkForNotifications(state);
            }
        };

        // Re-check the notifications whenever a preference changes.
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(prefListener);

        // Top level navigation.  UI stuff.
        BottomNavigationView navView = findViewById(R.id.nav_view);

        Toolbar toolbar = findViewById(R.id.meditation_toolbar);
        setSupportActionBar(toolbar);

        AppBarConfiguration appBarConfiguration = new AppBarConfiguration.Builder(
                R.id.navigation_today, R.id.navigation_calendar, R.id.navigation_favorites, R.id.navigation_search, R.id.navigation_more)
                .build();
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        NavigationUI.setupActionBarWithNavController(this, navController, appBarConfiguration);
        NavigationUI.setupWithNavController(navView, navController);

        // Check for notifications right away.
        Notifications.checkForNotifications(state);

        // The Inspirations build never shows the opt-in prompt and never fetches marketing
        // messages.
        if (!AppData.Title.equals("Inspirations")) {
            state.marketing.CheckMarketing();
        }

        // And if we should ask for an app review, then do so when convenient.
        state.CheckAppReview();
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 22 must match the request code used when notification permission is requested.
        // grantResults can be empty if the request was interrupted, and only the first result is
        // checked.
        if (requestCode == 22) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d("Meditations", "Notification permission granted.");
                Notifications.createChannel(this, state);
                Notifications.schedule(this);
            } else {
                Log.d("Meditations", "Notification permission denied.");
            }
        }
    }

    @Override protected void onStart() {
        super.onStart();
        // This pairs with the close entry in onStop, so recreating the activity logs a close
        // followed by an open.
        state.dataTracking.LogTimeData(DataTracking.AppOpenKey);
        state.dataTracking.CheckData();
    }

    @Override protected void onStop() {
        super.onStop();
        state.dataTracking.LogTimeData(DataTracking.AppCloseKey);
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // The process lifecycle outlives this activity, so stop observing it here.
        ProcessLifecycleOwner.get().getLifecycle().removeObserver(this);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void toBackground() {
        // Set a boolean to detect when we're going to the background because
        // it means the user is going away to use some other part of the system
        // and we should go back to today when they use us again.
        //
        // This is done by onResume() which uses this boolean.
        state.fromBackground = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clear the flag before navigating so a later resume that did not come from the background
        // stays on the current page.
        if (state.fromBackground) {
            state.fromBackground = false;
            NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
            navController.navigate(R.id.navigation_today);

            // Reschedule the notifications when coming back from the background.
            Notifications.schedule(this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar.
        getMenuInflater().inflate(R.menu.topbar, menu);

        // Since the menu can only be created by Android, we'll just
        // stash the pointer to it so other code can use it.
        state.topMenu = menu;

        MenuItem searchButton = menu.findItem(R.id.searchbar);
        SearchView searchView = (SearchView) searchButton.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String msg) {
                state.PerformSearch(msg);
                // Returning false lets SearchView run its default submit handling after the search
                // starts.
                return false;
            }
            @Override
            public boolean onQueryTextChange(String msg) {
                return false;
            }
        });

        return true;
    }

    @Override public boolean onSupportNavigateUp() {
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        return navController.navigateUp() || super.onSupportNavigateUp();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem favorite = menu.findItem(R.id.favorite_button);
        MenuItem share = menu.findItem(R.id.share_button);

        MenuItem menuSearch = menu.findItem(R.id.searchbar);
        SearchView search = (SearchView) menuSearch.getActionView();

        // Menu options depend upon which page we are on.
        BottomNavigationView bottomBar = findViewById(R.id.nav_view);
        // Calendar falls through to Today, so both pages show the favorite and share buttons.
        switch (bottomBar.getSelectedItemId()) {
            case R.id.navigation_calendar: // FALLTHROUGH
            case R.id.navigation_today: {
                favorite.setVisible(true);
                share.setVisible(true);
                menuSearch.setVisible(false);
                state.UpdateFavoriteButton();
            } break;
            case R.id.navigation_search: {
                favorite.setVisible(false);
                share.setVisible(false);
                menuSearch.setVisible(true);
                search.setIconifiedByDefault(false);
                // Integer.MAX_VALUE lifts the default width cap so the field can span the toolbar.
                search.setMaxWidth(Integer.MAX_VALUE);
            } break;
            default: {
                favorite.setVisible(false);
                share.setVisible(false);
                menuSearch.setVisible(false);
            } break;
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {

        // DayOfYear() is 1-based. Arrays use today_idx and preference keys use today_idx + 1, so
        // day 32 gives index 31 and key "favorite-32".
        int today_idx = state.DayOfYear() - 1;
        SharedPreferences prefs;

        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        switch (id) {
            case R.id.favorite_button: {

                prefs = PreferenceManager.getDefaultSharedPreferences(this);
                String key = String.format(State.favorite_format, today_idx + 1);
                boolean favorite = prefs.getBoolean(key, false);
                SharedPreferences.Editor writeable = prefs.edit();
                if (favorite) {
                    writeable.putBoolean(key, false);
                } else {
                    writeable.putBoolean(key, true);
                }
                writeable.apply();

                if (AppData.Title.equals("Inspirations")) {
                    state.dataTracking.LogStringData(DataTracking.FavoriteMessageKey,
                            String.format("Message %d - %s, %s",
                                    (today_idx + 1),
                                    Meditations.Webpages[today_idx].title,
                                    Books.Books[Books.BookIndex[today_idx]].title));
                }

                // Toggle the favorite button icon.
                state.UpdateFavoriteButton();
                return true;
            }
            case R.id.share_button: {
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, "A message for you from " + AppData.Title);
                shareIntent.putExtra(Intent.EXTRA_TEXT, RawMeditations.Webpages[today_idx].shareRaw(today_idx));
                if (AppData.Title.equals("Inspirations")) {
                    state.dataTracking.LogStringData(DataTracking.ShareMessageKey,
                            String.format("Message %d - %s, %s",
                                    (today_idx + 1),
                                    Meditations.Webpages[today_idx].title,
                                    Books.Books[Books.BookIndex[today_idx]].title));
                }
                // A null title makes the chooser use the system default title.
                startActivity(Intent.createChooser(shareIntent, null));
                return true;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }
}
