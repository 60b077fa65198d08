package it.syneno;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.firebase.FirebaseException;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthOptions;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.firestore.FirebaseFirestore;

import entities.User;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import server.FunctionsServer;

import tools.manager.SessionManager;

/** What the tests share: the waits, the SMS a tester reads, and a user signed in as the login gate leaves one. */
public final class Fixtures {
    private Fixtures() {
    }

    /** Runs the main thread's queued work until the condition holds, letting background answers arrive (10 s at most). */
    public static boolean idleUntil(BooleanSupplier condition) {
        return idleUntil(condition, 500);
    }

    static boolean idleUntil(BooleanSupplier condition, int rounds) {
        for (int i = 0; i < rounds; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    /** Runs the main thread's queued work, with a little time for background answers. */
    public static void idle() {
        idleUntil(() -> false, 10);
    }

    /** Lets the main thread's clock run on (timers, delayed posts, animations), with a little time for background answers. */
    public static void idleFor(long millis) {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The functions server stand-in, started before each test and stopped after it. */
    public static ExternalResource functionsServer() {
        return new ExternalResource() {
            FunctionsServer server;

            @Override
            protected void before() {
                server = FunctionsServer.start();
            }

            @Override
            protected void after() {
                server.stop();
            }
        };
    }

    /** The last verification code that the Auth stand-in's SMS sent to this phone, as its log shows it. */
    public static String smsCode(String phone) {
        String code = null;
        String prefix = "SMS to " + phone + ": verification code ";
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PhoneAuthProvider")) {
            if (item.msg.startsWith(prefix)) code = item.msg.substring(prefix.length());
        }
        return code;
    }

    /**
     * A registered user signed in by phone, as the login gate leaves one: Auth signed in with the SMS code, the user's
     * document in Firestore, its Room row and the session's current user.
     */
    public static User signIn(String phone, boolean dealer, int dealerLevel) {
        AtomicReference<String> verificationId = new AtomicReference<>();
        PhoneAuthProvider.verifyPhoneNumber(PhoneAuthOptions.newBuilder().setPhoneNumber(phone)
                .setCallbacks(new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
                    @Override
                    public void onVerificationCompleted(PhoneAuthCredential credential) {
                    }

                    @Override
                    public void onVerificationFailed(FirebaseException e) {
                    }

                    @Override
                    public void onCodeSent(String id, PhoneAuthProvider.ForceResendingToken token) {
                        verificationId.set(id);
                    }
                }).build());
        idleUntil(() -> verificationId.get() != null);
        FirebaseAuth.getInstance().signInWithCredential(PhoneAuthProvider.getCredential(verificationId.get(), smsCode(phone)));
        idleUntil(() -> FirebaseAuth.getInstance().getCurrentUser() != null);

        User user = new User();
        user.setUid(FirebaseAuth.getInstance().getCurrentUser().getUid());
        user.setFirstName("Ada");
        user.setLastName("Rider");
        user.setPhone(phone);
        user.setCountry("Italy");
        user.setEmail("ada@example.com");
        user.setDealer(dealer);
        user.setDealerLevel(dealerLevel);
        Map<String, Object> doc = new HashMap<>();
        doc.put("firstName", user.getFirstName());
        doc.put("lastName", user.getLastName());
        doc.put("phone", phone);
        doc.put("country", user.getCountry());
        doc.put("email", user.getEmail());
        doc.put("dealer", dealer);
        doc.put("dealerLevel", dealerLevel);
        doc.put("recordRide", false);
        doc.put("doNotDisturb", false);
        doc.put("unitOfMeasurement", User.UnitOfMeasurement.km);
        FirebaseFirestore.getInstance().collection("users").document(user.getUid()).set(doc);
        SessionManager session = SessionManager.getInstance(RuntimeEnvironment.getApplication());
        session.db.userDao().insert(user);
        session.currentUser = user;
        idle();
        return user;
    }
}
