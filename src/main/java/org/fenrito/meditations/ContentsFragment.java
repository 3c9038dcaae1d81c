/*
 * Shows one meditation page per entry of Meditations.Webpages, picked from a spinner of page
 * titles or by swiping a ViewPager2. Both are kept in step through the activity-scoped State's
 * one-based dayOfYear. A spinner change sets dayOfYear and UpdateMeditation moves the pager to it.
 * A page change writes dayOfYear back to the spinner and moves the bottom navigation between its
 * today and calendar items.
 */
package org.fenrito.meditations;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.lang.reflect.Field;

public class ContentsFragment extends Fragment {

    public State state;
    public ViewPager2 pager;
    public NumberPicker contentsPicker;

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        View root = inflater.inflate( R.layout.fragment_contents, container, false );
        setHasOptionsMenu( true );

        AppCompatActivity activity = (AppCompatActivity)requireActivity();
        state = new ViewModelProvider( activity ).get( State.class );

        BottomNavigationView navView = activity.findViewById( R.id.nav_view );
        if ( navView.getSelectedItemId() == R.id.navigation_today) {
            // Choosing the today item clears dayOfYear to zero, which the next check treats as
            // unset and hands to State to fill in.
            state.dayOfYear = 0;
        }
        if ( state.dayOfYear == 0 ) {
            state.InspirationsDayOfYear();
        }

        contentsPicker = root.findViewById( R.id.content_title );
        contentsPicker.setMinValue( 0 );
        contentsPicker.setMaxValue( Meditations.Webpages.length - 1 );
        // Spinner values are zero-based while dayOfYear is one-based, hence the minus one here and
        // the plus one in the listener.
        contentsPicker.setValue( state.dayOfYear - 1 );
        String[] contentTitles = new String[ Meditations.Webpages.length ];
        for ( int i = 0; i < Meditations.Webpages.length; i++ ) {
            contentTitles[ i ] = Meditations.Webpages[ i ].title;
            // Long titles are cut to at most 50 characters: a 60-character title keeps its first
            // 47 characters and gains "...", giving 50.
            if ( contentTitles[ i ].length() > 50 ) {
                contentTitles[ i ] = contentTitles[i].substring( 0, 47 ).concat( "..." );
            }
        }
        contentsPicker.setDisplayedValues( contentTitles );
        contentsPicker.setOnValueChangedListener( new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange( NumberPicker picker, int previous, int current ) {
                state.dayOfYear = current + 1;
                UpdateMeditation();
            }
        } );

        LinearLayout contentPicker = root.findViewById( R.id.content_picker );

        pager = root.findViewById( R.id.meditation_pager );
        // Enlarge the pager's touch slop so swipes between pages need a longer drag
        try {
            // Reflection raises the pager's touch slop eightfold; if a field is missing or
            // inaccessible, the trace is printed and the default slop stays.
            Field recyclerViewField = ViewPager2.class.getDeclaredField( "mRecyclerView" );
            recyclerViewField.setAccessible( true );
            RecyclerView recyclerView = (RecyclerView) recyclerViewField.get( pager );

            Field touchSlopField = RecyclerView.class.getDeclaredField( "mTouchSlop" );
            touchSlopField.setAccessible( true );
            int touchSlop = (int)touchSlopField.get( recyclerView );
            touchSlopField.set( recyclerView, touchSlop * 8 );
        }
        catch ( NoSuchFieldException e ) {
            e.printStackTrace();
        }
        catch ( IllegalAccessException e ) {
            e.printStackTrace();
        }

        MeditationView adapter = new MeditationView( activity, contentPicker, state );
        pager.setAdapter( adapter );
        pager.registerOnPageChangeCallback( new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected( int position ) {
                super.onPageSelected(position);
                // Reduces the position, which runs past one cycle of pages, to a zero-based page
                // index.
                position %= Meditations.Webpages.length;
                activity.getSupportActionBar().setTitle( "Inspirations" );

                state.dayOfYear = position + 1;
                // setValue does not call the spinner's change listener, so this does not call
                // UpdateMeditation again.
                contentsPicker.setValue( state.dayOfYear - 1 );
                state.UpdateFavoriteButton();

                // The current date is compared through State's todayDayOfYear, not through the
                // Calendar.
                boolean isToday = state.dayOfYear == state.todayDayOfYear;
                boolean showingPicker = contentPicker.getVisibility() == View.VISIBLE;

                BottomNavigationView navView = activity.findViewById( R.id.nav_view );
                // A swipe onto today's page switches back to the today item only while the picker
                // is hidden.
                if (isToday && navView.getSelectedItemId() == R.id.navigation_calendar && !showingPicker) {
                    navView.setSelectedItemId( R.id.navigation_today );
                }
                if ( !isToday && navView.getSelectedItemId() == R.id.navigation_today) {
                    // Set before switching items so the next onCreateView hides the picker.
                    state.hideCalendar = true;
                    navView.setSelectedItemId( R.id.navigation_calendar );
                }
            }
        } );

        // The flag is read once and cleared, so it affects only the next creation after the
        // switch.
        if ( navView.getSelectedItemId() == R.id.navigation_today || state.hideCalendar ) {
            contentPicker.setVisibility( View.GONE );
        }
        state.hideCalendar = false;

        UpdateMeditation();

        return root;
    }

    /**
     * Example with 366 pages: dayOfYear 1 gives position 366, which onPageSelected reduces modulo
     * 366 to 0 and stores back as dayOfYear 1.
     */
    public void UpdateMeditation() {
        int position = state.dayOfYear;
        // Offset by one full cycle of pages
        position += Meditations.Webpages.length - 1;
        pager.setCurrentItem( position, false );
    }
}
