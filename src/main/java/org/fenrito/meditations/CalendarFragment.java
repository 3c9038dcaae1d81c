/*
 * Shows one meditation page per calendar day, picked with month and day spinners or by swiping a
 * ViewPager2, and keeps the two in step through the activity-scoped State. A picker change writes
 * month and day into State, and UpdateMeditation turns them into a pager position. A page change
 * runs the other way: the position becomes a day of year, then a month and day, which are written
 * back to State and the pickers. The page callback also moves the bottom navigation between its
 * today and calendar items, depending on whether the shown date is the current date.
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
import java.util.Calendar;

public class CalendarFragment extends Fragment {

    /**
     * Taken from the activity's ViewModelProvider, so every fragment of that activity shares the
     * same month, day and flags.
     */
    public State state;
    public ViewPager2 pager;
    public NumberPicker monthPicker;
    public NumberPicker dayPicker;

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        View root = inflater.inflate( R.layout.fragment_calendar, container, false );
        setHasOptionsMenu( true );

        AppCompatActivity activity = (AppCompatActivity)requireActivity();
        state = new ViewModelProvider( activity ).get( State.class );

        BottomNavigationView navView = activity.findViewById( R.id.nav_view );
        // Choosing the today item forces a zero day, which the next check treats as "no date
        // chosen".
        if ( navView.getSelectedItemId() == R.id.navigation_today) {
            state.day = 0;
        }
        // Month comes from Calendar.MONTH and is zero-based, which matches the month picker's 0 to
        // 11 range.
        if ( state.day == 0 ) {
            Calendar calendar = Calendar.getInstance();
            state.month = calendar.get( Calendar.MONTH );
            state.day = calendar.get( Calendar.DAY_OF_MONTH );
        }

        monthPicker = root.findViewById( R.id.calendar_month );
        monthPicker.setMinValue( 0 );
        monthPicker.setMaxValue( 11 );
        monthPicker.setValue( state.month );
        // Index order follows the Calendar month constants, so index 0 is JANUARY.
        final String[] monthNames = {
            "January",
            "February",
            "March",
            "April",
            "May",
            "June",
            "July",
            "August",
            "September",
            "October",
            "November",
            "December"
        };
        monthPicker.setDisplayedValues( monthNames );
        monthPicker.setOnValueChangedListener( new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange( NumberPicker picker, int previous, int current) {
                state.month = current;
                // The maximum is updated before the day is read because setMaxValue pulls a value
                // above the new maximum down to it. For example, January 31 changed to February
                // leaves day 28, or 29 when there are 366 pages.
                UpdateDayPickerMax();
                state.day = dayPicker.getValue();
                UpdateMeditation();
            }
        } );

        dayPicker = root.findViewById( R.id.calendar_day );
        dayPicker.setMinValue( 1 );
        // The range is set before setValue because NumberPicker clamps the value to the range it
        // has at that moment.
        UpdateDayPickerMax();
        dayPicker.setValue( state.day );
        dayPicker.setOnValueChangedListener( new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange( NumberPicker picker, int previous, int current ) {
                state.day = current;
                UpdateMeditation();
            }
        } );

        LinearLayout calendarPicker = root.findViewById( R.id.calendar_picker );

        pager = root.findViewById( R.id.meditation_pager );
        // Enlarge the pager's touch slop so swipes between pages need a longer drag
        try {
            // Private fields are reached through reflection and the slop is multiplied by 8; if
            // either field is absent or inaccessible, the stack trace is printed and the default
            // slop stays.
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

        MeditationView adapter = new MeditationView( activity, calendarPicker, state );
        pager.setAdapter( adapter );
        pager.registerOnPageChangeCallback( new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected( int position ) {
                super.onPageSelected(position);
                // Pager positions run past one cycle of pages, so the modulo turns them back into
                // a zero-based day of year.
                position %= Meditations.Webpages.length;
                String title = Meditations.Webpages[ position ].title;
                activity.getSupportActionBar().setTitle( title );

                Calendar calendar = Calendar.getInstance();
                // With 366 pages a leap reference year is used so February 29 has a page,
                // otherwise a common year; only the year matters, as DAY_OF_YEAR overrides month
                // and day next.
                if ( Meditations.Webpages.length == 366 ) {
                    calendar.set( 2020, state.month, state.day );
                } else {
                    calendar.set( 2019, state.month, state.day );
                }
                // Example with 366 pages: position 59 gives day 60, which in the leap year is
                // February 29.
                calendar.set( Calendar.DAY_OF_YEAR, position + 1 );
                state.month = calendar.get( Calendar.MONTH );
                state.day = calendar.get( Calendar.DAY_OF_MONTH );
                // NumberPicker.setValue does not call the change listeners, so these writes do not
                // call UpdateMeditation again.
                monthPicker.setValue( state.month);
                dayPicker.setValue( state.day );
                state.UpdateFavoriteButton();

                Calendar today = Calendar.getInstance();
                int todayMonth = today.get( Calendar.MONTH );
                int todayDay = today.get( Calendar.DAY_OF_MONTH );
                boolean isToday = state.month == todayMonth && state.day == todayDay;
                boolean showingPicker = calendarPicker.getVisibility() == View.VISIBLE;

                BottomNavigationView navView = activity.findViewById( R.id.nav_view );
                // A swipe onto the current date switches back to the today item, but only while
                // the picker is hidden, so browsing with the visible picker stays on the calendar
                // item.
                if (isToday && navView.getSelectedItemId() == R.id.navigation_calendar && !showingPicker) {
                    navView.setSelectedItemId( R.id.navigation_today );
                }
                if ( !isToday && navView.getSelectedItemId() == R.id.navigation_today) {
                    // Set before the switch so the next onCreateView hides the picker, keeping the
                    // view the user had while the selected item changes.
                    state.hideCalendar = true;
                    navView.setSelectedItemId( R.id.navigation_calendar );
                }
            }
        } );

        // The flag is read once and cleared right after, so only the first creation following the
        // switch hides the picker.
        if ( navView.getSelectedItemId() == R.id.navigation_today || state.hideCalendar ) {
            calendarPicker.setVisibility( View.GONE );
        }
        state.hideCalendar = false;

        UpdateMeditation();

        return root;
    }

    /**
     * Reads state.month, so callers set the month first; February's maximum follows the page
     * count, 29 for 366 pages and 28 otherwise.
     */
    public void UpdateDayPickerMax() {
        switch ( state.month ) {
            case Calendar.FEBRUARY:
                if ( Meditations.Webpages.length == 366 ) {
                    dayPicker.setMaxValue( 29 );
                } else {
                    dayPicker.setMaxValue( 28 );
                }
                break;
            case Calendar.APRIL:
            case Calendar.JUNE:
            case Calendar.SEPTEMBER:
            case Calendar.NOVEMBER:
                dayPicker.setMaxValue( 30 );
                break;
            default:
                dayPicker.setMaxValue( 31 );
                break;
        }
    }

    /**
     * Maps the stored month and day to a pager position. Example with 366 pages: March 1 is day
     * 61, plus 365 gives position 426, and onPageSelected reduces 426 modulo 366 to 60, back to
     * March 1.
     */
    public void UpdateMeditation() {
        Calendar calendar = Calendar.getInstance();
        if ( Meditations.Webpages.length == 366 ) {
            calendar.set( 2020, state.month, state.day );
        } else {
            calendar.set( 2019, state.month, state.day );
        }
        int position = calendar.get( Calendar.DAY_OF_YEAR );
        // Offset by one full cycle of pages
        position += Meditations.Webpages.length - 1;
        // Passing false jumps straight to the page with no scroll animation.
        pager.setCurrentItem( position, false );

        // Data is sent on every update, but only when AppData.Title equals the literal checked
        // here.
        if ( AppData.Title.equals( "Inspirations" ) ) {
            state.dataTracking.SendData();
        }
    }
}
