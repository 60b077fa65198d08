package supportUI;

import android.content.Context;

import com.github.mikephil.charting.components.MarkerView;

/**
 * The marker drawn at the highlighted point of the ride chart. The point's values are shown by the
 * screen itself, so the marker is only its layout.
 */
public class MyMarkerView extends MarkerView {

    public MyMarkerView(Context context, int layoutResource) {
        super(context, layoutResource);
    }
}
