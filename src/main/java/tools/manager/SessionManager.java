/*
 * A singleton holds the session state: the selected and connected TechAir, the logged-in User, the
 * Room database and the loaded algorithm list. On first creation it builds the database and
 * restores currentUser by looking up the phone number of the Firebase user who is signed in. It
 * drives two download flows. The algorithm refresh deletes the stored files before downloading the
 * current one and then reloads the list. The firmware check hands off to FirmwareCheckResponse,
 * and the wait flag lets only one check run at a time.
 */
package tools.manager;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import androidx.room.Room;

import backend.ApiRequest;

import com.google.firebase.auth.FirebaseAuth;

import entities.Algorithm;
import entities.TechAir;
import entities.User;
import entities.roomDao.AppDatabase;
import entities.roomDao.MigrationUtils;

import it.syneno.app.R;

import java.util.ArrayList;
import java.util.HashMap;

import supportUI.MyDialog;

import tools.Utils;

public class SessionManager {
    // Singleton create
    private static SessionManager mSessionManager;

    public TechAir selectedTechAir;
    public TechAir connectedTechAir;
    public User currentUser;

    public AppDatabase db;

    public ArrayList<Algorithm> algorithms;

    private Context mContext;
    private static Activity mActivity;

    private static String PRIVATE_PREFS_KEY = "APLINESTARS";

    private static String KEY_DOCUMENTS_VERSION = "versionDocumentsPdf";

    /**
     * Maps a TechAir type to whether new firmware was found. FirmwareCheckResponse writes it.
     */
    HashMap<Integer, Boolean> typeTechAirNewFirmwareAvailbe;
    /**
     * This is true from the moment a firmware check starts until one of the response callbacks
     * clears it.
     */
    boolean wait = false;

    public static SessionManager getInstance(Context context) {
            // mActivity is reset on every call, even after the instance exists, and a non-Activity
            // context sets it to null. The context itself is used only on first creation.
            if(context instanceof Activity) {
                mActivity = (Activity) context;
            }else {
                mActivity = null;
            }
            if (mSessionManager == null) {
                mSessionManager = new SessionManager(context);
            }
            return mSessionManager;
    }

    private SessionManager(Context context) {
        mContext = context;
        selectedTechAir = null;
        connectedTechAir = null;
        typeTechAirNewFirmwareAvailbe = new HashMap<>();
        algorithms = new ArrayList<>();

        // The migrations chain versions 1 through 11 one step at a time, and a missing path drops
        // and recreates the database. allowMainThreadQueries lets the DAO calls in this class run
        // on the calling thread.
        db = Room
                .databaseBuilder(mContext, AppDatabase.class, "AlpinestarsDbProduction")
                .addMigrations(MigrationUtils.MIGRATION_1_2)
                .addMigrations(MigrationUtils.MIGRATION_2_3)
                .addMigrations(MigrationUtils.MIGRATION_3_4)
                .addMigrations(MigrationUtils.MIGRATION_4_5)
                .addMigrations(MigrationUtils.MIGRATION_5_6)
                .addMigrations(MigrationUtils.MIGRATION_6_7)
                .addMigrations(MigrationUtils.MIGRATION_7_8)
                .addMigrations(MigrationUtils.MIGRATION_8_9)
                .addMigrations(MigrationUtils.MIGRATION_9_10)
                .addMigrations(MigrationUtils.MIGRATION_10_11)
                .fallbackToDestructiveMigration()
                .allowMainThreadQueries()
                .build();


        // If the signed-in phone number has no local User row, currentUser stays null.
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            String phone = FirebaseAuth.getInstance().getCurrentUser().getPhoneNumber();
            User u = db.userDao().findByPhone(phone);
            if (u != null) {
                currentUser = u;
                Log.i("SessionManager", "userId: " + u.getUid());
            }
        }
    }

    public void logout(){
        FirebaseAuth.getInstance().signOut();

        //delete all data locali dell'user
        if(currentUser != null) {
            db.techAirDao().deleteUsersTechAir(currentUser.getUid());
            db.rideDao().deleteUsersRides(currentUser.getUid());
            db.eMessageDao().deleteUsersEMessages(currentUser.getUid());
            db.userDao().delete(currentUser);
        }

        currentUser = null;

        selectedTechAir = null;
    }

    public void deleteLocalDbAllVestForCurrentUser() {
        if (currentUser != null) {
            db.techAirDao().deleteUsersTechAir(currentUser.getUid());
        }
    }

    public void checkAndDownloadAlgorithm(final Activity activity) {
        // Stored algorithms are loaded first, so the list is filled even when the network check
        // returns early.
        loadAlgotithms();
        if (!Utils.isNetworkAvailable()) {
            return;
        }

        MyDialog dialogLoading = new MyDialog(activity, R.layout.dialog_loading, null);


        ApiRequest.getCurrentFileAlgorithm(activity, false, new ApiRequest.Response() {
            @Override
            public void onComplete(Object object) {
                String algorithName = (String) object;
                // Old algorithms are deleted before the download. The in-memory list keeps its old
                // entries until a successful download reloads it.
                StoreLocalManager.deleteAllAlgorithm();
                ApiRequest.downloadFileAlgorithm(activity, algorithName, false, new ApiRequest.Response() {
                    @Override
                    public void onComplete(Object object) {
                        dialogLoading.dismiss();
                        loadAlgotithms();
                    }

                    @Override
                    public void onError(Object o) {
                        dialogLoading.dismiss();
                    }
                });
            }

            @Override
            public void onError(Object o) {
                dialogLoading.dismiss();
            }
        });
    }

    public void loadAlgotithms() {
        // The same list object is refilled in place, so holders of the algorithms reference see
        // the new contents.
        algorithms.clear();
        algorithms.addAll(StoreLocalManager.loadJsonAlgorithm());
    }

    public void checkAndDownloadNewFirmwareAvaible(final Activity activity, final TechAir techAir) {
        // A call made while a check is still pending returns at once without starting a second
        // request.
        if (wait) return;
        wait = true;
        ApiRequest.getCurrentFileFirmware(activity, techAir, false, ApiRequest.rootDocumentsFirmware, new FirmwareCheckResponse(this, techAir, new MyDialog(activity, R.layout.dialog_loading, null), activity));
    }
}
