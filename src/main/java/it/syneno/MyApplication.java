/*
 * Application subclass that, at process start, enables messaging auto-init and analytics
 * collection, keeps itself in a static field for global access, registers for every activity's
 * lifecycle and starts location updates. The lifecycle callbacks record the names of the latest
 * started and stopped activities and keep a reference to the current one. fetchCsvFiles downloads
 * two code lists from remote CSV files on a background thread, caches them in instance fields and
 * reports them through a callback. The static checkVersionApp reads a version code from Remote
 * Config and, when it is newer than this build, shows a dialog that cannot be dismissed, so the
 * user must update or quit.
 */
package it.syneno;

import adapters.BlueVestInfoFetched;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;

import backend.ApiRequest;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import it.syneno.app.BuildConfig;
import it.syneno.app.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import supportUI.MyDialog;

import tools.CSVFile;
import tools.PrintLog;
import tools.Utils;
import tools.location.LocationFetch;

public class MyApplication extends Application implements Application.ActivityLifecycleCallbacks {
    private final String TAG = "Alpinestars";
    /**
     * Assigned in onCreate, so getContext and getInstance return null if called before the
     * application is created.
     */
    private static MyApplication context;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * activityStart and activityStop hold simple class names from getLocalClassName, written by
     * the create, start and resume callbacks and by the pause, stop and destroy callbacks
     * respectively.
     */
    public  static String activityStart = "";
    public  static String activityStop = "";
    /**
     * Replaced on every activity start and cleared only when that same activity is destroyed.
     */
    public static Activity currentActivity;
    /**
     * Both lists start empty, and fetchCsvFiles treats "both empty" as "not loaded yet".
     */
    public List<String> mBlueVestCodeList = new ArrayList<>();
    public List<String> mBlueInflatorCodeList = new ArrayList<>();
    public HashMap<String, Boolean> isVestPopupShowed = new HashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseMessaging.getInstance().setAutoInitEnabled(true);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.setAnalyticsCollectionEnabled(true);

        context = this;

        // Registering here makes every activity in the process report to the lifecycle methods
        // below.
        registerActivityLifecycleCallbacks(this);

        Log.e(TAG, "APPLICATION_DUMP_LOG onCreate: Application started");

        startLocationFetcher();

    }

    public void fetchCsvFiles(BlueVestInfoFetched blueVestInfoFetched){
        // If either list already has entries, the callback gets the cached lists at once on the
        // calling thread. So if one download failed earlier, that list stays empty and no new
        // download is started.
        if (mBlueVestCodeList.isEmpty() && mBlueInflatorCodeList.isEmpty()){

            Log.e(TAG, "fetchCsvFiles: ===>==>=>=>=>>=>=>=>=>=>==>=>=>=>=>="+" Called ===>");
            // Only one task is submitted; shutdown lets that task run to completion and then lets
            // the pool's threads end.
            ExecutorService executor = Executors.newFixedThreadPool(5); // launch a fixed number of threads served by a queue
            executor.execute(new Runnable(){
                public void run() {
                    applyBlueListCode(blueVestInfoFetched);
                }
            });
            executor.shutdown();
        }
        else
        {
            blueVestInfoFetched.onFirebaseCsvInfoFetched(mBlueVestCodeList, mBlueInflatorCodeList);
        }
    }

    /**
     * Starts two independent requests, and each success replaces one list and invokes the callback
     * with both lists. The callback can therefore fire twice, the first time possibly with the
     * other list still empty, in whichever order the requests finish. A failure is only logged and
     * does not call the callback for that file.
     */
    private void applyBlueListCode(BlueVestInfoFetched blueVestInfoFetched) {

        new ApiRequest().isFirebaseInflatorStorageFileModified("BlueInflators.csv", ApiRequest.rootFilesCodeListInflator, new ApiRequest.ApiResponse<List<String>, Exception>() {
            @Override
            public void onApiResponseSuccess(List<String> response) {
                mBlueInflatorCodeList = response;
                blueVestInfoFetched.onFirebaseCsvInfoFetched(mBlueVestCodeList, mBlueInflatorCodeList);
            }

            @Override
            public void onApiResponseFailed(Exception exception) {
                PrintLog.e(TAG," I am crying. what i do now. i am not getting the code list");
            }
        });

        new ApiRequest().isFirebaseInflatorStorageFileModified("BlueSystems.csv", ApiRequest.rootFilesCodeListChassis, new ApiRequest.ApiResponse<List<String>, Exception>() {
            @Override
            public void onApiResponseSuccess(List<String> response) {
                mBlueVestCodeList = response;
                blueVestInfoFetched.onFirebaseCsvInfoFetched(mBlueVestCodeList, mBlueInflatorCodeList);
            }

            @Override
            public void onApiResponseFailed(Exception exception) {
                PrintLog.e(TAG," I am crying. what i do now. i am not getting the code list");
            }
        });

    }

    /**
     * Reads the bundled asset CSV and logs its row count; any exception, such as a missing asset,
     * is printed and swallowed.
     */
    private void prepArray(Context context) {
        // Loads the inflators CSV file from the assets folder
        try {
            InputStream inputStream = context.getAssets().open("Inflators_List.csv");
            CSVFile csvFile = new CSVFile(inputStream);
            List scoreList = csvFile.read();
            Log.d("VariableTag", String.valueOf(scoreList.size()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startLocationFetcher(){
        // Location updates are requested with the application as context, as soon as the process
        // starts.
        LocationFetch.getLocationFetchInstance(this).requestLocationUpdates();
    }

    public static Context getContext() {
        return context;
    }

    public static MyApplication getInstance(){
        return context;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        Log.i("Alpinestars onActivityCreated ", activity.getLocalClassName());
        activityStart = activity.getLocalClassName();
    }

    @Override
    public void onActivityStarted(Activity activity) {
        Log.i("Alpinestars onActivityStarted ", activity.getLocalClassName());
        activityStart = activity.getLocalClassName();

        // The network check runs only when no activity is current, such as for the first activity started in the process.
        if(currentActivity == null){
            Utils.isNetworkAvailable();
        }
        // Always points at the most recently started activity.
        currentActivity = activity;

    }

    @Override
    public void onActivityResumed(Activity activity) {
        Log.i("Alpinestars onActivityResumed ", activity.getLocalClassName());
        activityStart = activity.getLocalClassName();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Log.i("Alpinestars onActivityPaused ", activity.getLocalClassName());
        activityStop = activity.getLocalClassName();
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Log.i(" onActivityStopped ", activity.getLocalClassName());
        activityStop = activity.getLocalClassName();

        if(activityStart.equals(activityStop)) {
            activity = null;
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        Log.i("Alpinestars onActivitySaveInstance ", activity.getLocalClassName());
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Log.i("Alpinestars onActivityDestroyed ", activity.getLocalClassName());
        activityStop = activity.getLocalClassName();
        // Cleared only when the destroyed activity is still the current one; if another activity
        // has started since, that reference is kept.
        if (currentActivity == activity) currentActivity = null;
    }

    /**
     * Static so that each call to checkVersionApp can dismiss the dialog shown by the previous
     * call, which keeps at most one update prompt open.
     */
    static MyDialog dialogNewUpdateApp;

    public static void checkVersionApp(final Activity activity){

        // Offline, the check ends here without any dialog.
        if (!Utils.isNetworkAvailable())
            return;

        if (dialogNewUpdateApp != null)
            dialogNewUpdateApp.dismiss();

        final FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

        // A minimum fetch interval of zero makes every call fetch from the server instead of
        // reusing recently cached values.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(0)
                .build();
        mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);

        mFirebaseRemoteConfig.fetchAndActivate().addOnCompleteListener(new OnCompleteListener<Boolean>() {
            @Override
            public void onComplete(@NonNull Task<Boolean> task) {
                if (task.isSuccessful()) {
                    boolean updated = task.getResult();

                    String appCheckVersionCode = mFirebaseRemoteConfig.getString("appVersionCodeAndroid");
                    Log.i("remoteConfig appVersionCodeAndroid", appCheckVersionCode);

                    // Remote Config returns an empty string when the key is missing
                    if (appCheckVersionCode != null && !appCheckVersionCode.isEmpty()) {

                        // The prompt shows only when the remote value is greater than this
                        // version's code. A non-numeric value makes parseInt throw
                        // NumberFormatException.
                        if (Integer.parseInt(appCheckVersionCode) > BuildConfig.VERSION_CODE){
                            final MyDialog.MyDialogOption myDialogOption = new MyDialog.MyDialogOption();

                            myDialogOption.setTitle(activity.getResources().getString(R.string.Update));
                            myDialogOption.setMessage(activity.getResources().getString(R.string.New_update_avaible));
                            myDialogOption.setButtonTitleCancel(activity.getResources().getString(R.string.Cancel));
                            myDialogOption.setButtonTitleConfirm(activity.getResources().getString(R.string.Update));

                            myDialogOption.setResTitle(R.id.dialogTitle);
                            myDialogOption.setResMessage(R.id.dialogMessage);
                            myDialogOption.setResButtonConfirm(R.id.dialogBtnConfirm);
                            myDialogOption.setResButtonCancel(R.id.dialogBtnCancel);
                            // Not cancelable, so back and outside touches do nothing; the user has
                            // to pick one of the two buttons.
                            myDialogOption.setCancelable(false);

                            myDialogOption.setOnClickListenerCancel(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dialogNewUpdateApp.dismiss();

                                    // Cancel finishes every activity in the task and ends the
                                    // process, so the app cannot be used without updating.
                                    activity.finishAffinity();
                                    System.exit(0);
                                }
                            });

                            myDialogOption.setOnClickListenerConfirm(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Confirm closes the prompt and hands the activity to
                                    // Utils.launchPlayStore.
                                    dialogNewUpdateApp.dismiss();
                                    Utils.launchPlayStore(activity);
                                }
                            });

                            dialogNewUpdateApp = new MyDialog(activity, R.layout.dialog_2_buttons, myDialogOption);
                            dialogNewUpdateApp.show();
                        }
                    }
                }
            }
        });
    }

    /**
     * Without notification policy access, setInterruptionFilter throws SecurityException, so the
     * check turns that case into a silent no-op.
     */
    public static void changeInterruptionFiler(Context context, int interruptionFilter) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager.isNotificationPolicyAccessGranted())
            notificationManager.setInterruptionFilter(interruptionFilter);
    }
}
