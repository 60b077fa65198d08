package supportUI;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.TextView;

import com.chaos.view.PinView;

import it.syneno.app.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The local one-time code that guards arm/disarm and the fire command accepts only the code it showed. */
@RunWith(RobolectricTestRunner.class)
public class MyDialogTest {

    @Test
    public void localCodeAcceptsOnlyTheShownCode() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<Boolean> answers = new ArrayList<>();
        MyDialog.MyDialogOption option = new MyDialog.MyDialogOption();
        option.setResCodeOtp(R.id.dialoCodeOtp);
        option.setResOtpTextView(R.id.dialogPinView);
        option.setOtpEnter(answers::add);
        MyDialog dialog = new MyDialog(activity, R.layout.dialog_local_otp, option);
        dialog.show();

        TextView shown = dialog.dialog.findViewById(R.id.dialoCodeOtp);
        PinView entry = dialog.dialog.findViewById(R.id.dialogPinView);
        String code = shown.getText().toString();
        String wrong = code.substring(1) + (code.charAt(0) == '9' ? '0' : (char) (code.charAt(0) + 1));
        entry.setText(wrong);
        assertEquals(List.of(false), answers);

        dialog.updateContentView();
        assertEquals("", entry.getText().toString());
        String second = shown.getText().toString();
        entry.setText(second);
        assertEquals(List.of(false, true), answers);
    }
}
