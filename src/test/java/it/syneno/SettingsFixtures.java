package it.syneno;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import co.ceryle.radiorealbutton.RadioRealButtonGroup;

import entities.TechAir;
import entities.User;

import it.syneno.app.MainActivity;
import it.syneno.app.R;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import tools.manager.SessionManager;

/** The settings tab as the user reaches it: signed in, with the vests paired before, then the tab bar's last button. */
public final class SettingsFixtures {
    private SettingsFixtures() {
    }

    /** A vest of the user as pairing leaves it in the local database. */
    public static TechAir vest(User user, String serial, int type) {
        TechAir vest = new TechAir();
        vest.setId("vest-" + serial);
        vest.setUid(user.getUid());
        vest.setName("Vest " + serial);
        vest.setSerialNumber(serial);
        vest.setTechAirType(type);
        SessionManager.getInstance(RuntimeEnvironment.getApplication()).db.techAirDao().inser(vest);
        return vest;
    }

    /** The main screen, switched to its settings tab by the tab bar. */
    public static MainActivity openSettings() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fixtures.idle();
        return settingsTab(main);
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

    /** A finger's tap: a disabled RoundedView swallows it. */
    public static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main thread's clock run on until the condition holds (at most millis of its time). */
    public static boolean runUntil(java.util.function.BooleanSupplier condition, long millis) {
        for (long t = 0; t < millis && !condition.getAsBoolean(); t += 100) idleFor(100);
        return condition.getAsBoolean();
    }

    /** Lets the main thread's clock run on (timers, animations). */
    public static void idleFor(long millis) {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
