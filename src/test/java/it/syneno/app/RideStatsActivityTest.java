/*
 * Robolectric tests of RideStatsActivity: each signs in, adds straight rides to the selected vest
 * at chosen times, opens the stats screen with a ride filter and reads its text fields. The first
 * test puts a last-week FilterRide straight into the intent. The second goes through the main
 * screen's rides tab, its filter dialog and two date-picker picks, then opens whatever activity
 * that started. open waits for the ride count to be filled before any assertion reads the screen.
 */
package it.syneno.app;

import static it.syneno.HomeFixtures.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.datepicker.MaterialDatePicker;

import entities.TechAir;

import it.syneno.Fixtures;
import it.syneno.HomeFixtures;
import it.syneno.RideFixtures;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import tools.FilterRide;
import tools.intents.IntentsParameters;

/** The stats of the selected vest's rides for the period the user picks. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class RideStatsActivityTest {
    /**
     * One day in milliseconds (24 × 60 × 60 × 1000), used to place rides relative to now or to a
     * chosen day.
     */
    private static final long DAY = 86_400_000L;

    private static RideStatsActivity open(Intent intent) {
        RideStatsActivity stats = Robolectric.buildActivity(RideStatsActivity.class, intent).setup().get();
        // setup() runs the lifecycle up to resumed, but the ride count may still be empty, so
        // idling until it has text keeps the assertions from reading an unfilled layout.
        Fixtures.idleUntil(() -> !text(stats, R.id.textNumRides).isEmpty());
        return stats;
    }

    @Test
    public void lastWeekStatsCountOnlyThatWeeksRides() {
        TechAir vest = RideFixtures.selectedVest(Fixtures.signIn("+393337500001", false, 0));
        long now = System.currentTimeMillis();
        // Rides 2 and 5 days back fall inside the last week and are counted, while the ride 10
        // days back lies outside it, so the count below is 2.
        RideFixtures.straightRide(vest, now - 2 * DAY, 4);
        RideFixtures.straightRide(vest, now - 5 * DAY, 6);
        RideFixtures.straightRide(vest, now - 10 * DAY, 9);
        RideStatsActivity stats = open(new Intent(RuntimeEnvironment.getApplication(), RideStatsActivity.class)
                .putExtra(IntentsParameters.Extra.EXTRA_KEY_OBJECT, new FilterRide(FilterRide.Type.lastWeek)));

        assertEquals(vest.getName(), text(stats, R.id.subTitle));
        assertEquals("Last week", text(stats, R.id.lableTime));
        assertEquals("2", text(stats, R.id.textNumRides));
        assertEquals("0,89km", text(stats, R.id.textRideLength));
        assertEquals(" 1m 20s", text(stats, R.id.textRideTime));
        assertEquals(" 1m 20s", text(stats, R.id.textActualRidingTime));
        assertEquals("0,56 km", text(stats, R.id.textLongestRide));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Taps the day of the month shown by the open date picker, then OK. */
    private static void pickDay(MainActivity main, int day) {
        MaterialDatePicker<?> picker = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof MaterialDatePicker && f.isAdded()) picker = (MaterialDatePicker<?>) f;
        }
        GridView month = picker.getDialog().findViewById(com.google.android.material.R.id.month_grid);
        // Child index i is relative to the first visible cell, so the adapter position passed to
        // performItemClick adds getFirstVisiblePosition; if no cell shows the day, nothing is
        // clicked before OK.
        for (int i = 0; i < month.getChildCount(); i++) {
            if (((TextView) month.getChildAt(i)).getText().toString().equals("" + day)) {
                month.performItemClick(month.getChildAt(i), i + month.getFirstVisiblePosition(), 0);
            }
        }
        picker.getDialog().findViewById(com.google.android.material.R.id.confirm_button).performClick();
        Fixtures.idle();
    }

    @Test
    public void aPeriodPickedEndFirstGivesTheSameStats() {
        TechAir vest = RideFixtures.selectedVest(Fixtures.signIn("+393337500002", false, 0));
        // Noon UTC on the 2nd of the current month. Rides go on the 2nd, three days later on the
        // 5th, and three days earlier in the previous month, so only the first lies within the
        // 1st–3rd.
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.set(Calendar.DAY_OF_MONTH, 2);
        utc.set(Calendar.HOUR_OF_DAY, 12);
        RideFixtures.straightRide(vest, utc.getTimeInMillis(), 4);
        RideFixtures.straightRide(vest, utc.getTimeInMillis() + 3 * DAY, 5);
        RideFixtures.straightRide(vest, utc.getTimeInMillis() - 3 * DAY, 6);

        MainActivity main = HomeFixtures.openMain();
        RecyclerView list = RideFixtures.ridesTab(main);
        list.findViewById(R.id.txtName).performClick();
        Fixtures.idle();
        Dialog filter = ShadowDialog.getLatestDialog();
        filter.findViewById(R.id.viewPeriod).performClick();
        Fixtures.idle();
        // The end day (3) is picked before the start day (1).
        pickDay(main, 3);
        pickDay(main, 1);

        RideStatsActivity stats = open(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // Only the hour changes, so ±DAY from midnight UTC on the 2nd gives the 3rd and the 1st.
        // The label lists the days in the order they were picked, end first, while the count still
        // finds the single ride.
        utc.set(Calendar.HOUR_OF_DAY, 0);
        SimpleDateFormat day = new SimpleDateFormat("dd/MM/yyyy");
        assertEquals("From " + day.format(new Date(utc.getTimeInMillis() + DAY)) + " to " + day.format(new Date(utc.getTimeInMillis() - DAY)),
                text(stats, R.id.lableTime));
        assertEquals("1", text(stats, R.id.textNumRides));
        assertEquals("0,33km", text(stats, R.id.textRideLength));
        assertFalse(filter.isShowing());
    }
}
