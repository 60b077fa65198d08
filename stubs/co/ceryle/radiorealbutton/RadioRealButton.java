// Stand-in for the RadioRealButton library (segmented tab bar): one tab of a RadioRealButtonGroup.
package co.ceryle.radiorealbutton;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class RadioRealButton extends TextView {
    public RadioRealButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setClickable(true);
        setMaxLines(1);
        // The selected tab's label is amber, the others light grey.
        setTextColor(new ColorStateList(new int[][] {{android.R.attr.state_selected}, {}},
                new int[] {Color.rgb(0xFF, 0xC4, 0x00), Color.rgb(0xB0, 0xBE, 0xC5)}));
    }
}
