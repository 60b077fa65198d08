package it.syneno;

import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.mlkit.common.sdkinternal.MlKitContext;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Comparator;

import org.robolectric.Robolectric;

import tools.PrintLog;
import tools.location.LocationFetch;
import tools.location.LocationManager;
import tools.manager.BleManager;
import tools.manager.LocalNotificationManager;
import tools.manager.LogManager;
import tools.manager.SessionManager;

/**
 * The host's part that Robolectric skips, then the app's own start: statics outlive each test's Application, so the
 * SDKs' and the app's singletons are reset and no one is signed in; the manifest's content providers are created
 * before onCreate, highest initOrder first, as Android's ActivityThread does; then MyApplication.onCreate runs.
 */
public class TestApplication extends MyApplication {

    @Override
    public void onCreate() {
        FirebaseApp.clearInstancesForTest();
        FirebaseAuth.getInstance().signOut();
        for (Class<?> c : new Class<?>[] {MlKitContext.class, SessionManager.class, BleManager.class,
                LocationManager.class, LocationFetch.class, LocalNotificationManager.class, LogManager.class,
                PrintLog.class}) {
            resetSingleton(c);
        }
        try {
            ProviderInfo[] providers = getPackageManager()
                    .getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS).providers;
            Arrays.sort(providers, Comparator.comparingInt((ProviderInfo p) -> p.initOrder).reversed());
            for (ProviderInfo info : providers) {
                Robolectric.buildContentProvider(Class.forName(info.name).asSubclass(android.content.ContentProvider.class))
                        .create(info);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }

    /** Clears the static field that holds a class's single instance. */
    static void resetSingleton(Class<?> c) {
        for (Field f : c.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()) && f.getType() == c) {
                try {
                    f.setAccessible(true);
                    f.set(null, null);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }
}
