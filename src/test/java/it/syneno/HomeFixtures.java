package it.syneno;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.FirebaseFirestore;

import entities.TechAir;
import entities.User;

import it.syneno.app.MainActivity;
import it.syneno.app.R;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import tools.Utils;
import tools.manager.SessionManager;

/** The home screen's vest jobs as the user reaches them: a paired vest, the main screen, the connect button. */
public final class HomeFixtures {
    private HomeFixtures() {
    }

    /** The vest as pairing (ScanBleActivity) leaves it: in Firestore's techAir collection and in Room. */
    public static TechAir paired(User user, FakeVest vest, Utils.TechVestType type) {
        TechAir t = new TechAir();
        t.setId(user.getUid() + "_" + UUID.randomUUID());
        t.setCreateTime(System.currentTimeMillis());
        t.setSerialNumber(vest.getSerial());
        t.setTechAirType(typeCode(type));
        t.setName(Utils.getTechNameOfficial(type));
        t.setMacAddress(vest.getAddress());
        t.setUid(user.getUid());
        Map<String, Object> doc = new HashMap<>();
        doc.put("serialNumber", t.getSerialNumber());
        doc.put("name", t.getName());
        doc.put("uid", t.getUid());
        doc.put("techAirType", t.getTechAirType());
        doc.put("macAddress", t.getMacAddress());
        FirebaseFirestore.getInstance().collection("techAir").document(t.getId()).set(doc);
        session().db.techAirDao().inser(t);
        Fixtures.idle();
        return t;
    }

    static int typeCode(Utils.TechVestType type) {
        switch (type) {
            case TECH_10: return 2;
            case TECH_3: return 3;
            case TECH_OFF_ROAD: return 4;
            case TECH_AVERTUM: return 5;
            case TECH_7: return 6;
            case TECH_5_PLASMA:
            case TECH_3_V2: return 7;
            default: return 0;
        }
    }

    public static MainActivity openMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fixtures.idle();
        return main;
    }

    /** The home tab's view. */
    public static View home(MainActivity main) {
        return main.tabsPagerAdapter.getItem(0).getView();
    }

    /** Taps Connect on the home tab, waits for the link and lets the start-up commands and answers run. */
    public static void connect(MainActivity main, FakeVest vest) {
        home(main).findViewById(R.id.viewConnectDevice).performClick();
        Fixtures.idleUntil(vest::isConnected);
        Fixtures.idleFor(3000);
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    /** Taps the dealer list's row at position (a dealer's home starts on that list). */
    public static void pickFromDealerList(View home, int position) {
        RecyclerView list = home.findViewById(R.id.recycleView);
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        Fixtures.idle();
    }

    /** A Firestore document's fields as the stand-in holds them (null when there is none). */
    public static Map<String, Object> firestore(String collection, String id) {
        return FirebaseFirestore.getInstance().collection(collection).document(id).get().getResult().getData();
    }

    /** Switches the phone's network off (false) or back on. */
    public static void network(boolean on) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        if (!on) savedNetwork = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(on ? savedNetwork : null);
    }

    private static NetworkInfo savedNetwork;

    public static SessionManager session() {
        return SessionManager.getInstance(RuntimeEnvironment.getApplication());
    }
}
