package it.syneno;

import android.app.Activity;

import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;

import entities.TechAir;
import entities.User;

import it.syneno.app.R;

import java.util.List;

import supportUI.TextField;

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
        HomeFixtures.session().selectedTechAir = vest(user, serial, techAirType, style, null);
        return user;
    }

    /** A vest of the user as pairing leaves it in the local database (TechAir type code, style, MAC address or null). */
    public static TechAir vest(User user, String serial, int techAirType, int style, String address) {
        TechAir vest = new TechAir();
        vest.setId("vest-" + serial);
        vest.setUid(user.getUid());
        vest.setName("Vest " + serial);
        vest.setSerialNumber(serial);
        vest.setTechAirType(techAirType);
        vest.setTechStyle(style);
        vest.setMacAddress(address);
        HomeFixtures.session().db.techAirDao().inser(vest);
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

    /** Types into a code field as the keyboard does (replacing what it held). */
    public static void type(Activity screen, int fieldId, String text) {
        ((TextField) screen.findViewById(fieldId)).editText.setText(text);
    }

    /** The error a code field shows under it. */
    public static String error(Activity screen, int fieldId) {
        return HomeFixtures.text(screen.findViewById(fieldId), R.id.textError);
    }

    /** The service reports stored for a vest. */
    public static List<DocumentSnapshot> reports(String serial) {
        Task<QuerySnapshot> query = FirebaseFirestore.getInstance().collection("reports").whereEqualTo("serialNumber", serial).get();
        Fixtures.idleUntil(query::isComplete);
        return query.getResult().getDocuments();
    }
}
