/*
 * Lets listeners receive the MySwitchButton itself rather than the library's SwitchButton type.
 */
package supportUI;

import android.content.Context;
import android.util.AttributeSet;

import com.suke.widget.SwitchButton;

/**
 * A SwitchButton whose listener is handed this class.
 */
public class MySwitchButton extends SwitchButton {

    public interface OnCheckedChangeListener {
        void onCheckedChanged(MySwitchButton view, boolean isChecked);
    }

    public MySwitchButton(Context context) {
        super(context);
    }

    public MySwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Wraps the listener in a library listener that passes this instance on; null clears the
     * library listener.
     */
    public void setOnCheckedChangeListener(final OnCheckedChangeListener listener) {
        super.setOnCheckedChangeListener(listener == null ? null
                : (view, isChecked) -> listener.onCheckedChanged(MySwitchButton.this, isChecked));
    }
}
