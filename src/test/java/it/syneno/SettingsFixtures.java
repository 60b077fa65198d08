package it.syneno;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import co.ceryle.radiorealbutton.RadioRealButtonGroup;

import it.syneno.app.MainActivity;
import it.syneno.app.R;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The settings tab as the user reaches it: signed in, with the vests paired before, then the tab bar's last button. */
public final class SettingsFixtures {
    private SettingsFixtures() {
    }

    /** The main screen, switched to its settings tab by the tab bar. */
    public static MainActivity openSettings() {
        return settingsTab(HomeFixtures.openMain());
    }

    /** Switches the open main screen to its settings tab. */
    public static MainActivity settingsTab(MainActivity main) {
        ((RadioRealButtonGroup) main.findViewById(R.id.tabBarItems)).getButtons().get(3).performClick();
        Fixtures.idle();
        return main;
    }

    public static View settingsView(MainActivity main) {
        return main.tabsPagerAdapter.getItem(3).getView();
    }

    /** Taps a row of the settings tab and returns the screen it opens (null if none). */
    public static Intent clickRow(MainActivity main, int rowId) {
        shadowOf(main).clearNextStartedActivities();
        settingsView(main).findViewById(rowId).performClick();
        Fixtures.idle();
        return shadowOf(main).getNextStartedActivity();
    }

    /** Switches to the settings tab, taps the row and starts the screen it opens, which must be of the given class. */
    public static <T extends Activity> ActivityController<T> open(MainActivity main, int rowId, Class<T> screen) {
        Intent intent = clickRow(settingsTab(main), rowId);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        Fixtures.idle();
        return controller;
    }

    /** A finger's tap: a disabled RoundedView swallows it. */
    public static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main thread's clock run on until the condition holds (at most millis of its time). */
    public static boolean runUntil(java.util.function.BooleanSupplier condition, long millis) {
        for (long t = 0; t < millis && !condition.getAsBoolean(); t += 100) Fixtures.idleFor(100);
        return condition.getAsBoolean();
    }
}
