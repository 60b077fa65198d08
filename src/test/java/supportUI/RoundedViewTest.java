package supportUI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import it.syneno.app.R;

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

        int left = bitmap.getPixel(8, 20);
        int right = bitmap.getPixel(191, 20);
        assertTrue(Color.red(left) > 200 && Color.blue(left) < 55);
        assertTrue(Color.blue(right) > 200 && Color.red(right) < 55);

        view.setStrokeColor(Color.GREEN);
        bitmap = draw(view);
        assertEquals(Color.GREEN, bitmap.getPixel(8, 20));
        assertEquals(Color.GREEN, bitmap.getPixel(191, 20));
    }
}
