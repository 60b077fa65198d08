/*
 * Renders RoundedView into a 200 by 40 bitmap with native graphics and checks its pixels. A start
 * and an end stroke colour give a left-to-right gradient, which a single setStrokeColor replaces
 * with a flat fill. The shadow attribute paints the top-left corner, which is otherwise clear.
 * setEnable(false) blocks taps until it is set back to true. draw() fixes the size and lays the
 * view out before drawing, and tap() sends a down and up pair, then runs the main looper.
 */
package supportUI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import it.syneno.app.R;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** RoundedView's fill runs from the start to the end stroke colour (drawGradient); one stroke colour fills it plainly. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RoundedViewTest {

    private static Bitmap draw(View view) {
        // Exact specs force the 200 by 40 size whatever the view would ask for, so pixel positions
        // are the same on every run.
        view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 200, 40);
        Bitmap bitmap = Bitmap.createBitmap(200, 40, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void fillGoesFromStartToEndColour() {
        RoundedView view = new RoundedView(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet()
                .addAttribute(R.attr.strokeColorStart, "#FFFF0000")
                .addAttribute(R.attr.strokeColorEnd, "#FF0000FF")
                .build());
        Bitmap bitmap = draw(view);

        // Pixels 8 in from each side at mid-height read the two ends of the gradient, away from
        // the outer edge.
        int left = bitmap.getPixel(8, 20);
        int right = bitmap.getPixel(191, 20);
        // Thresholds of 200 and 55 allow for blending near the ends instead of demanding exactly
        // red and exactly blue.
        assertTrue(Color.red(left) > 200 && Color.blue(left) < 55);
        assertTrue(Color.blue(right) > 200 && Color.red(right) < 55);

        // One stroke colour replaces the gradient, so both ends must read exactly green.
        view.setStrokeColor(Color.GREEN);
        bitmap = draw(view);
        assertEquals(Color.GREEN, bitmap.getPixel(8, 20));
        assertEquals(Color.GREEN, bitmap.getPixel(191, 20));
    }

    /** With the shadow attribute the fill casts its shadow: the corner outside the rounded fill is no longer clear. */
    @Test
    public void shadowShowsBesideTheRoundedCorner() {
        // Without a shadow, pixel (0, 0) lies outside the rounded fill and is fully transparent.
        assertEquals(0, Color.alpha(draw(new RoundedView(RuntimeEnvironment.getApplication())).getPixel(0, 0)));

        RoundedView view = new RoundedView(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet()
                .addAttribute(R.attr.shadow, "true")
                .build());
        assertTrue(Color.alpha(draw(view).getPixel(0, 0)) > 0);
    }

    /** A disabled button without the click animation takes no click; enabled again, it does. */
    @Test
    public void disabledViewTakesNoClicks() {
        RoundedView view = new RoundedView(RuntimeEnvironment.getApplication());
        // Attaching the view to a live activity gives it a window for the touch events to pass
        // through.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(view);
        AtomicInteger clicks = new AtomicInteger();
        view.setOnClickListener(v -> clicks.incrementAndGet());

        // setEnable is the view's own switch, and isEnabled reading false shows that it also
        // reaches the platform's enabled state.
        view.setEnable(false);
        tap(view);
        assertEquals(0, clicks.get());
        assertFalse(view.isEnabled());

        view.setEnable(true);
        tap(view);
        assertEquals(1, clicks.get());
    }

    private static void tap(View view) {
        // Both events share one down time, and the up comes 50 ms later, well under the long-press
        // timeout, so the gesture counts as a tap.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        // View posts the click from the up event rather than calling it at once, so the looper
        // must run before the count is read.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
