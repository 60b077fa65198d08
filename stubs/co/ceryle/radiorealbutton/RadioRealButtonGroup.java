// Stand-in for the RadioRealButton library (segmented tab bar): a row of RadioRealButtons, one of them selected.
package co.ceryle.radiorealbutton;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class RadioRealButtonGroup extends LinearLayout {
    public interface OnPositionChangedListener {
        void onPositionChanged(RadioRealButton button, int currentPosition, int lastPosition);
    }

    private final List<RadioRealButton> buttons = new ArrayList<>();
    private OnPositionChangedListener listener;
    private int position;

    public RadioRealButtonGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    // The buttons declared inside the group in XML arrive here, each given an equal share of the
    // row; a click selects the clicked one.
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, child instanceof RadioRealButton ? new LayoutParams(0, params.height, 1) : params);
        if (child instanceof RadioRealButton) {
            RadioRealButton button = (RadioRealButton) child;
            buttons.add(button);
            button.setSelected(buttons.size() - 1 == position);
            button.setOnClickListener(v -> setPosition(buttons.indexOf(button), true));
        }
    }

    public void setOnPositionChangedListener(OnPositionChangedListener listener) {
        this.listener = listener;
    }

    public List<RadioRealButton> getButtons() {
        return buttons;
    }

    /** Selects the button at position and reports the change; the switch is not animated here. */
    public void setPosition(int position, boolean animate) {
        int last = this.position;
        if (position == last) return;
        this.position = position;
        for (int i = 0; i < buttons.size(); i++) buttons.get(i).setSelected(i == position);
        if (listener != null) listener.onPositionChanged(buttons.get(position), position, last);
    }
}
