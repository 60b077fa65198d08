/*
 * Tests MyDialog, built from a layout and a MyDialogOption that names the views to wire up. The
 * first test reads the code shown in the local one-time-code dialog and types a different code,
 * which must give the otpEnter callback false. After updateContentView the entry must be cleared,
 * and typing the code then shown must give true. The second test renders the two-button dialog at
 * a small fixed screen size. It checks each label's contrast against its fill, and that the label
 * fits on one line.
 */
package supportUI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.ColorUtils;

import com.chaos.view.PinView;
import com.google.android.material.button.MaterialButton;

import it.syneno.app.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The dialogs' buttons, and the local one-time code that guards arm/disarm and the fire command. */
@RunWith(RobolectricTestRunner.class)
public class MyDialogTest {

    @Test
    public void localCodeAcceptsOnlyTheShownCode() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<Boolean> answers = new ArrayList<>();
        MyDialog.MyDialogOption option = new MyDialog.MyDialogOption();
        option.setResCodeOtp(R.id.dialoCodeOtp);
        option.setResOtpTextView(R.id.dialogPinView);
        // Records each answer in order, so the list shows how many checks ran and what each
        // returned.
        option.setOtpEnter(answers::add);
        MyDialog dialog = new MyDialog(activity, R.layout.dialog_local_otp, option);
        dialog.show();

        TextView shown = dialog.dialog.findViewById(R.id.dialoCodeOtp);
        PinView entry = dialog.dialog.findViewById(R.id.dialogPinView);
        String code = shown.getText().toString();
        // Builds a string of the same length that cannot equal the code: it moves the first digit
        // to the end and raises it by one, with 9 wrapping to 0. For example, "4821" becomes
        // "8215".
        String wrong = code.substring(1) + (code.charAt(0) == '9' ? '0' : (char) (code.charAt(0) + 1));
        entry.setText(wrong);
        // The check runs as soon as the text is set, with no confirm button, giving exactly one
        // false.
        assertEquals(List.of(false), answers);

        // updateContentView empties the entry, and the shown code is read afresh afterwards rather
        // than reusing the first one.
        dialog.updateContentView();
        assertEquals("", entry.getText().toString());
        String second = shown.getText().toString();
        entry.setText(second);
        assertEquals(List.of(false, true), answers);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void buttonLabelsAreReadableOnOneLine() {
        Activity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        MyDialog.MyDialogOption option = new MyDialog.MyDialogOption();
        option.setButtonTitleCancel("CANCEL");
        option.setButtonTitleConfirm("PROCEED");
        option.setResButtonConfirm(R.id.dialogBtnConfirm);
        option.setResButtonCancel(R.id.dialogBtnCancel);
        MyDialog dialog = new MyDialog(activity, R.layout.dialog_2_buttons, option);
        dialog.show();
        // Runs pending main-looper work so the buttons are laid out before their line counts are
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        for (int id : new int[] {R.id.dialogBtnCancel, R.id.dialogBtnConfirm}) {
            MaterialButton button = dialog.dialog.findViewById(id);
            int fill = button.getBackgroundTintList().getColorForState(button.getDrawableState(), 0);
            // A fill that is not fully opaque is judged against colorPrimary as the colour behind
            // it, while an opaque fill is its own background.
            int behind = Color.alpha(fill) < 255 ? activity.getColor(R.color.colorPrimary) : fill;
            // 4.5:1 is the usual minimum contrast for normal-size text.
            assertTrue(ColorUtils.calculateContrast(button.getCurrentTextColor(), behind) >= 4.5);
            assertEquals(1, button.getLineCount());
        }
    }
}
