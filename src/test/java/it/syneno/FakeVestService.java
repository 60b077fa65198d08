package it.syneno;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;

import entities.TechAir;
import entities.User;

import it.syneno.app.R;

import java.time.Duration;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

import supportUI.TextField;

import tools.manager.SessionManager;

/** The dealers' service screens as a dealer reaches them: the session, the fields a dealer types in, the reports sent. */
public final class FakeVestService {
    private FakeVestService() {
    }

    /**
     * A dealer signed in as the login gate leaves one (a level below 0: not a dealer), with Bluetooth on and the vest
     * picked on the home screen (TechAir type code and style) as the session's selected vest.
     */
    public static User dealerWithVest(String phone, int dealerLevel, int techAirType, int style, String serial) {
        User user = Fixtures.signIn(phone, dealerLevel >= 0, dealerLevel);
        FakeVest.preparePhone();
        TechAir vest = vest(user, serial, techAirType, style, null);
        SessionManager.getInstance(RuntimeEnvironment.getApplication()).selectedTechAir = vest;
        return user;
    }

    /** The user's vest as pairing leaves it in the local database (TechAir type code). */
    public static TechAir paired(User user, FakeVest vest, int techAirType) {
        return vest(user, vest.getSerial(), techAirType, 0, vest.getAddress());
    }

    private static TechAir vest(User user, String serial, int techAirType, int style, String address) {
        TechAir vest = new TechAir();
        vest.setId("vest-" + serial);
        vest.setUid(user.getUid());
        vest.setName("Vest " + serial);
        vest.setSerialNumber(serial);
        vest.setTechAirType(techAirType);
        vest.setTechStyle(style);
        vest.setMacAddress(address);
        SessionManager.getInstance(RuntimeEnvironment.getApplication()).db.techAirDao().inser(vest);
        return vest;
    }

    /**
     * The vest's side of reading its logs (crash log 0x97, diagnostic log 0x95): a start packet on FILES, then one
     * chunk ("CRASH" or "DIAG" with its index) and the end packet, each after the app's acknowledgement; the crash log
     * erase (0x0A) and the working minutes reset (0x2D) are answered on COMMANDS.
     */
    public static void sendsLogFiles(FakeVest vest) {
        vest.answer(FakeVest.COMMANDS, (byte) 0x0A, FakeVest.frame((byte) 0x0A))
                .answer(FakeVest.COMMANDS, (byte) 0x2D, FakeVest.frame((byte) 0x2D));
        int[] file = {0, 0}; // file command (23 crash, 21 diagnostic), packets sent after the start
        vest.setWriteListener((characteristic, packet) -> {
            if (!characteristic.equals(FakeVest.COMMANDS)) return;
            if (packet[0] == (byte) 0x97 || packet[0] == (byte) 0x95) {
                file[0] = packet[0] == (byte) 0x97 ? 23 : 21;
                file[1] = 0;
                vest.notify(FakeVest.FILES, (byte) file[0], (byte) 0, (byte) 0, (byte) 0, (byte) 1);
            } else if ((packet[0] == 0x14 || packet[0] == 0x27) && file[1] < 2) {
                file[1]++;
                byte[] chunk = file[0] == 23 ? "CRASH\0\0\0\0".getBytes() : "DIAG\0\0\0\0".getBytes();
                vest.notify(FakeVest.FILES, file[1] == 1 ? chunk : new byte[]{(byte) file[0], 0, 0, 0, 3});
            }
        });
    }

    /** Lets the main thread's clock run on (timers, delayed posts, animations), in small steps. */
    public static void idleFor(long millis) {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Types into a code field as the keyboard does (replacing what it held). */
    public static void type(Activity screen, int fieldId, String text) {
        ((TextField) screen.findViewById(fieldId)).editText.setText(text);
    }

    /** The error a code field shows under it. */
    public static String error(Activity screen, int fieldId) {
        return ((TextView) screen.findViewById(fieldId).findViewById(R.id.textError)).getText().toString();
    }

    /** A finger's tap: a disabled RoundedView swallows it. */
    public static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** The service reports stored for a vest. */
    public static List<DocumentSnapshot> reports(String serial) {
        Task<QuerySnapshot> query = FirebaseFirestore.getInstance().collection("reports").whereEqualTo("serialNumber", serial).get();
        Fixtures.idleUntil(query::isComplete);
        return query.getResult().getDocuments();
    }
}
