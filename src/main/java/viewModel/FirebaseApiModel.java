/*
 * Connects the app's screens to the Firestore-backed API and to local storage for vest data. The
 * firmware checks ask the server for the current file name and compare it with the vest's stored
 * firmware. They download the file when it is not yet on disk, then post a (vest type, (time,
 * serial), (update flag, file)) triple to LiveData. Account removal runs as a chain: fetch the
 * user's vests, batch-delete them, clear the local copies, then delete the account. Each step
 * reports through its own LiveData. Other methods build service-report maps, update or create
 * `techAirBlue` documents, and sync cloud writes for the vest held in SessionManager.
 */
package viewModel;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;
import android.widget.Toast;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import backend.ApiRequest;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import entities.SendReportManager;
import entities.TechAir;
import entities.TechAirBlue;

import it.syneno.MyApplication;
import it.syneno.app.R;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.Triple;

import supportUI.MyDialog;

import tools.PrintLog;
import tools.Utils;
import tools.manager.SessionManager;
import tools.manager.StoreLocalManager;

/**
 * Holds only LiveData and a main-thread handler. Every network result reaches observers through
 * postValue, so callbacks may arrive on any thread.
 */
public class FirebaseApiModel extends ViewModel {

    /**
     * Constant false. It is passed to every ApiRequest call and every PrintLog.w call below, so
     * all of them receive the same flag.
     */
    private final boolean isDebugMode = false;

    private final String TAG = "FirebaseApiModel";

    /**
     * Bound to the main looper. Runnables posted by the firmware checks run later on the UI
     * thread, after the calling method has returned.
     */
    Handler handlerFirmware = new Handler(Looper.getMainLooper());

    /**
     * Receives one triple per finished firmware check from any of the three check methods. The
     * time in the inner pair gives each post a fresh value even when type, serial, flag and file
     * repeat. Observers must read the Boolean, because a triple is posted whether or not an update
     * exists.
     */
    private final MutableLiveData<Triple<Utils.TechVestType, Pair<Long, String>, Pair<Boolean, File>>> onFirmwareUpdateAvailable = new MutableLiveData<>();

    /**
     * Fed only by the display-firmware check, which also posts the same triple to
     * onFirmwareUpdateAvailable.
     */
    private final MutableLiveData<Triple<Utils.TechVestType, Pair<Long, String>, Pair<Boolean, File>>> onTech10DisplayFirmwareUpdateAvailable = new MutableLiveData<>();

    /**
     * The first of the pair is always null when posted below; only the exception carries
     * information.
     */
    private final MutableLiveData<Pair<String, Exception>> onAllTechVestDeleteError = new MutableLiveData<>();
    private final MutableLiveData<String> onUserAccountDeleteSuccess = new MutableLiveData<>();
    private final MutableLiveData<Exception> onUserAccountDeleteError = new MutableLiveData<>();
    private final MutableLiveData<String> onAllVestDeletedFromCloudSuccessfully = new MutableLiveData<>();

    /**
     * Set in the constructor and reassigned in callUpdateTechAirFirmware. The service-report
     * builders read currentUser and selectedTechAir from it directly.
     */
    SessionManager sessionManager;

    public FirebaseApiModel() {
        sessionManager = SessionManager.getInstance(MyApplication.getContext());
    }

    public LiveData<Exception> onUserAccountDeleteError() {
        return onUserAccountDeleteError;
    }

    public LiveData<Pair<String, Exception>> onAllTechVestDeleteError() {
        return onAllTechVestDeleteError;
    }

    public LiveData<String> onUserAccountDeleteSuccess() {
        return onUserAccountDeleteSuccess;
    }

    public LiveData<String> onAllVestDeletedFromCloudSuccessfully() {
        return onAllVestDeletedFromCloudSuccessfully;
    }

    public LiveData<Triple<Utils.TechVestType, Pair<Long, String>, Pair<Boolean, File>>> onFirmwareUpdateAvailable() {
        return onFirmwareUpdateAvailable;
    }
    public LiveData<Triple<Utils.TechVestType, Pair<Long, String>, Pair<Boolean, File>>> onTech10DisplayFirmwareUpdateAvailable() {
        return onTech10DisplayFirmwareUpdateAvailable;
    }

    /**
     * Looks the singleton up again on each call instead of using the field, so it reflects the
     * selected and connected vests at the time of the call.
     */
    protected SessionManager getSessionManager() {
        return SessionManager.getInstance(MyApplication.getContext());
    }

    protected Context getContext() {
        return MyApplication.getContext();
    }

    /**
     * Writes the display firmware name to the cloud only when both vests are set and the connected
     * vest's serial equals the selected vest's serial. Otherwise it does nothing. Either outcome
     * of the request is only logged.
     */
    protected void callUpdateTechAir10FirmwareDisplay(String fwTech10Display) {
        // Both must be non-null before the serial comparison. The comparison calls getSerialNumber
        // on each, and equals is called on the connected serial.
        if (getSessionManager().selectedTechAir != null && getSessionManager().connectedTechAir != null) {
            if (getSessionManager().connectedTechAir.getSerialNumber()
                    .equals(getSessionManager().selectedTechAir.getSerialNumber())) {
                ApiRequest.updateTechAir10FirmwareDisplay(getContext(),
                        getSessionManager().connectedTechAir, fwTech10Display, isDebugMode, new ApiRequest.Response() {
                            @Override
                            public void onComplete(Object value) {
                                PrintLog.w(isDebugMode, TAG, "firmware tech 10 updated sul Firebase: ");
                            }

                            @Override
                            public void onError(Object value) {
                                PrintLog.w(isDebugMode, TAG, "firmware failed sul Firebase: ");
                            }
                        });
            }
        }
    }

    /**
     * Uses the same connected-equals-selected guard as the firmware writers. Note that it sends
     * the passed techAir, not connectedTechAir, so the guard checks the session while the write
     * targets the argument.
     */
    public void callUpdateTechAir7NameAndStyle(TechAir techAir) {
        if (getSessionManager().selectedTechAir != null && getSessionManager().connectedTechAir != null) {
            if (getSessionManager().connectedTechAir.getSerialNumber()
                    .equals(getSessionManager().selectedTechAir.getSerialNumber())) {
                ApiRequest.updateTechAir7NameAndStyle(getContext(), techAir, isDebugMode, new ApiRequest.Response() {
                    @Override
                    public void onComplete(Object value) {
                        PrintLog.w(isDebugMode, TAG, "firmware tech 7 name updated sul Firebase: ");
                    }

                    @Override
                    public void onError(Object value) {
                        PrintLog.w(isDebugMode, TAG, "firmware tech 7 name failed sul Firebase: ");
                    }
                });
            }
        }
    }

    /**
     * Runs the display-LED firmware check directly on the calling thread rather than through
     * handlerFirmware. Any exception thrown before the async request starts is caught and printed.
     * Nothing is done offline.
     */
    public void callCheckVersionFwTech10DisplayFirmware() {
        try {
            Log.d(TAG, "checkVersionFwTech10DisplayFirmware: "
                    + StoreLocalManager.getFileFirmware(getSessionManager().selectedTechAir, StoreLocalManager.FOLDER_FW_DISPLAY_LED));
            // The method exits quietly when no vest is selected, so observers get no value.
            TechAir techAir = getSessionManager().selectedTechAir;
            if (techAir == null) return;
            // As in the main firmware check, a null display firmware counts as an empty name.
            final String currentFirmwareName = techAir.getFirmware_tech10_display() != null ? techAir.getFirmware_tech10_display() : "";
            PrintLog.e(TAG, "checkVersionFwTech10DisplayFirmware: currentFirmwareName " + currentFirmwareName);
            if (Utils.isNetworkAvailable()) {
                // The server callback delivers the firmware file name as a String. The whole flow
                // from here on runs inside that callback.
                ApiRequest.getCurrentFileFirmwareAvailable(techAir, ApiRequest.rootDocumentsDisplayFirmware, new ApiRequest.Response() {
                    @Override
                    public void onComplete(Object value) {
                        final String fileNameServerBin = ((String) value);
                        // Computed once from the server name and the captured current name. Both
                        // branches below post this same flag.
                        final boolean isUpdateAvailable = isUpdateAvailable(fileNameServerBin, currentFirmwareName);
                        // The file is fetched only when that exact server name is missing locally.
                        // When the download succeeds, the downloaded file is what gets posted.
                        if (!StoreLocalManager.existFirwmare(techAir, fileNameServerBin, StoreLocalManager.FOLDER_FW_DISPLAY_LED)) {
                            // Clears the display folder first. After the download the folder then
                            // holds only the new file, and getFileFirmware, which is given only
                            // the folder, returns that file.
                            StoreLocalManager.deleteAllFirmware(techAir, StoreLocalManager.FOLDER_FW_DISPLAY_LED);
                            ApiRequest.downloadFileFirmwareAvailable(techAir,
                                    fileNameServerBin, ApiRequest.rootDocumentsDisplayFirmware,
                                    StoreLocalManager.FOLDER_FW_DISPLAY_LED, new ApiRequest.Response() {
                                        @Override
                                        public void onComplete(Object value) {
                                            File file = StoreLocalManager.getFileFirmware(techAir, StoreLocalManager.FOLDER_FW_DISPLAY_LED);
                                            Utils.TechVestType techVestType = Utils.getTechVestType(techAir);
                                            // Posted to both LiveData. Observers of the general
                                            // stream therefore also see display-firmware results;
                                            // each post stamps its own currentTimeMillis.
                                            onFirmwareUpdateAvailable.postValue(new Triple<>(techVestType,
                                                    new Pair<>(System.currentTimeMillis(), techAir.getSerialNumber()),
                                                    new Pair<>(isUpdateAvailable, file)));
                                            onTech10DisplayFirmwareUpdateAvailable.postValue(new Triple<>(techVestType,
                                                    new Pair<>(System.currentTimeMillis(), techAir.getSerialNumber()),
                                                    new Pair<>(isUpdateAvailable, file)));
                                        }

                                        @Override
                                        public void onError(Object value) {
                                            // A failed download only logs. No LiveData fires, so
                                            // observers wait for the next check.
                                            PrintLog.e(TAG, "checkVersionFwTech10DisplayFirmware downloadFileFirmwareAvailable onError: " + value);
                                        }
                                    });
                        } else {
                            // The file is already on disk, so no download happens. The triple is
                            // posted right away with the current local file.
                            File file = StoreLocalManager.getFileFirmware(techAir, StoreLocalManager.FOLDER_FW_DISPLAY_LED);
                            Utils.TechVestType techVestType = Utils.getTechVestType(techAir);
                            onFirmwareUpdateAvailable.postValue(new Triple<>(techVestType,
                                    new Pair<>(System.currentTimeMillis(), techAir.getSerialNumber()),
                                    new Pair<>(isUpdateAvailable, file)));
                            onTech10DisplayFirmwareUpdateAvailable.postValue(new Triple<>(techVestType,
                                    new Pair<>(System.currentTimeMillis(), techAir.getSerialNumber()),
                                    new Pair<>(isUpdateAvailable, file)));

                        }
                    }

                    @Override
                    public void onError(Object value) {
                        PrintLog.e(TAG, "checkVersionFwTech10DisplayFirmware onError: " + value);
                    }
                });

            }

        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    /**
     * Normalises the server file name and compares it with the stored firmware name, ignoring case
     * and surrounding spaces. It returns true when the two differ. For example, server "1_2_3.bin"
     * becomes "1.2.3"; against current "1.2.3" that gives false, and against current "1.2.2" it
     * gives true.
     */
    private static boolean isUpdateAvailable(String fileNameServerBin, String currentFirmwareName) {
        PrintLog.e("FirebaseApiModel", "isUpdateAvailable: " + fileNameServerBin + " current=> " + currentFirmwareName);
        // Only names ending in ".bin" are rewritten; any other server name is compared exactly as
        // received.
        if (fileNameServerBin.endsWith(".bin")) {
            // String.replace swaps every occurrence. The ".bin" suffix, and any other ".bin" in
            // the name, is removed, and every underscore becomes a dot.
            fileNameServerBin = fileNameServerBin.replace(".bin", "");
            if (fileNameServerBin.contains("_"))
                fileNameServerBin = fileNameServerBin.replace("_", ".");
        }
        PrintLog.e("FirebaseApiModel", "isUpdateAvailable: " + fileNameServerBin + " current=> " + currentFirmwareName);
        // The result is inequality, not "newer". A server name that is older than the installed
        // one also reports true.
        return !currentFirmwareName.trim().equalsIgnoreCase(fileNameServerBin.trim());
    }
    /**
     * The last step of the removal chain. It is reached from callGetAllUserVest when the user has
     * no vests, or from callDeleteAllUserVests after a batch delete succeeds. Success posts an
     * empty string; failure posts the exception.
     */
    private void callDeleteAccount() {
        ApiRequest.deleteUserAccount(isDebugMode, new ApiRequest.ApiResponse<Boolean, Exception>() {
            @Override
            public void onApiResponseSuccess(Boolean response) {
                PrintLog.e(TAG, "onApiResponseSuccess: deleteAccount");
                onUserAccountDeleteSuccess.postValue("");
            }

            @Override
            public void onApiResponseFailed(Exception Exception) {
                PrintLog.e(TAG, "deleteAccount: Error " + Exception.getMessage());
                onUserAccountDeleteError.postValue(Exception);
            }
        });
    }

    /**
     * The main-firmware check. It reads the selected vest now, then posts the comparison, lookup
     * and download to the main thread. This is the same flow as the display check but uses the
     * main firmware root and folder, and posts only to onFirmwareUpdateAvailable.
     */
    public void callCheckFirmwareVersion() {

        final TechAir techAir = getSessionManager().selectedTechAir;
        if (techAir == null) return;
        PrintLog.d(TAG, "checkFirmwareVersion: " + StoreLocalManager.getFileFirmware(techAir, StoreLocalManager.FOLDER_FW));
        // The vest captured above is used inside the runnable. If the selection changes before it
        // runs, the check still concerns the vest selected at call time.
        handlerFirmware.post(new Runnable() {
            @Override
            public void run() {

                // A null stored firmware counts as "". Any non-empty server name then reports an
                // update.
                final String currentFirmwareName = techAir.getFirmware() != null ? techAir.getFirmware() : "";
                PrintLog.e(TAG, "checkFirmwareVersion: Current " + currentFirmwareName);
                if (Utils.isNetworkAvailable()) {
                    ApiRequest.getCurrentFileFirmwareAvailable(techAir, ApiRequest.rootDocumentsFirmware, new ApiRequest.Response() {
                        @Override
                        public void onComplete(Object value) {
                            final String fileNameServerBin = ((String) value);
                            final boolean isUpdateAvailable = isUpdateAvailable(fileNameServerBin, currentFirmwareName);
                            // Checks for the exact server file name in the folder. A different
                            // file there still counts as missing.
                            final boolean isExistFirmware = StoreLocalManager.existFirwmare(techAir, fileNameServerBin, StoreLocalManager.FOLDER_FW);
                            PrintLog.e(TAG, "onComplete: ============> is ExistFirmware => " + isExistFirmware + " fileNameServerBin==> " + fileNameServerBin + " isUpdateAvailable => " + isUpdateAvailable);
                            // A missing file triggers a folder wipe and a download; the triple is
                            // posted only after the download succeeds.
                            if (!isExistFirmware) {
                                StoreLocalManager.deleteAllFirmware(techAir, StoreLocalManager.FOLDER_FW);
                                ApiRequest.downloadFileFirmwareAvailable(techAir, fileNameServerBin, ApiRequest.rootDocumentsFirmware, StoreLocalManager.FOLDER_FW, new ApiRequest.Response() {
                                    @Override
                                    public void onComplete(Object value) {
                                        File file = StoreLocalManager.getFileFirmware(techAir, StoreLocalManager.FOLDER_FW);
                                        Utils.TechVestType techVestType = Utils.getTechVestType(techAir);
                                        onFirmwareUpdateAvailable.postValue(new Triple<>(techVestType, new Pair<>(System.currentTimeMillis(), techAir.getSerialNumber()), new Pair<>(isUpdateAvailable, file)));
                                    }

                                    @Override
                                    public void onError(Object value) {
                                        Log.e(TAG, "checkFirmwareVersion  downloadFileFirmwareAvailable onError: " + value);
                                    }
                                });
                            } else {
                                // The local copy already matches the server name, so the triple is
                                // posted with the file currently in the folder.
                                File file = StoreLocalManager.getFileFirmware(techAir, StoreLocalManager.FOLDER_FW);
                                Utils.TechVestType techVestType = Utils.getTechVestType(techAir);
                                onFirmwareUpdateAvailable.postValue(new Triple<>(techVestType, new Pair<>(System.currentTimeMillis(), techAir.getSerialNumber()), new Pair<>(isUpdateAvailable, file)));
                            }
                        }

                        @Override
                        public void onError(Object value) {
                            PrintLog.e(TAG, "checkFirmwareVersion  onError: " + value);
                        }
                    });

                }

            }
        });

    }

    /**
     * Tech 7 variant of the firmware check. techVariant and version pick both the server path and
     * a matching local subfolder, so files for different variants or versions are stored
     * separately and do not wipe one another.
     */
    public void callCheckTech7FirmwareVersion(String techVariant, String version) {

        final TechAir techAir = getSessionManager().selectedTechAir;
        if (techAir == null) return;

        // For example, techVariant "A" and version "2" give rootDocumentsFirmware + "/A/2". The
        // same two segments go into the local folder on the next line.
        String tech7RootFirmwarePath = ApiRequest.rootDocumentsFirmware + "/" + techVariant + "/" + version;
        String folderFirmware = StoreLocalManager.FOLDER_FW + "/" + techVariant + "/" + version;
        PrintLog.i(TAG, "checkTech7FirmwareVersion: " + StoreLocalManager.getFileFirmware(techAir, folderFirmware));
        PrintLog.i(TAG, "checkTech7FirmwareVersion: Path => " + tech7RootFirmwarePath);

        handlerFirmware.post(new Runnable() {
            @Override
            public void run() {

                // Compared against the vest's main firmware field, the same field the
                // main-firmware check uses.
                final String currentFirmwareName = techAir.getFirmware() != null ? techAir.getFirmware() : "";
                PrintLog.i(TAG, "checkTech7FirmwareVersion: Current tech 7 ==> " + currentFirmwareName);
                if (Utils.isNetworkAvailable()) {
                    ApiRequest.getCurrentFileFirmwareAvailable(techAir, tech7RootFirmwarePath, new ApiRequest.Response() {
                        @Override
                        public void onComplete(Object value) {
                            final String fileNameServerBin = ((String) value);
                            final boolean isUpdateAvailable = isUpdateAvailable(fileNameServerBin, currentFirmwareName);
                            final boolean isExistFirmware = StoreLocalManager.existFirwmare(techAir, fileNameServerBin, folderFirmware);
                            PrintLog.e(TAG, "onComplete: ============> is ExistFirmware => " + isExistFirmware + " fileNameServerBin==> " + fileNameServerBin + " isUpdateAvailable => " + isUpdateAvailable);
                            if (!isExistFirmware) {
                                // Only this variant/version subfolder is cleared before the
                                // download; other variants' folders stay as they are.
                                StoreLocalManager.deleteAllFirmware(techAir, folderFirmware);
                                ApiRequest.downloadFileFirmwareAvailable(techAir, fileNameServerBin, tech7RootFirmwarePath, folderFirmware, new ApiRequest.Response() {
                                    @Override
                                    public void onComplete(Object value) {
                                        File file = StoreLocalManager.getFileFirmware(techAir, folderFirmware);
                                        Utils.TechVestType techVestType = Utils.getTechVestType(techAir);
                                        onFirmwareUpdateAvailable.postValue(new Triple<>(techVestType, new Pair<>(System.currentTimeMillis(), techAir.getSerialNumber()), new Pair<>(isUpdateAvailable, file)));
                                    }

                                    @Override
                                    public void onError(Object value) {
                                        Log.e(TAG, "checkTech7FirmwareVersion  downloadFileFirmwareAvailable onError: " + value);
                                    }
                                });
                            } else {
                                File file = StoreLocalManager.getFileFirmware(techAir, folderFirmware);
                                Utils.TechVestType techVestType = Utils.getTechVestType(techAir);
                                PrintLog.e(TAG, "onComplete: else ====>  Tech 7 fileNameServer " + fileNameServerBin);
                                PrintLog.e(TAG, "onComplete: ====>  Tech 7 currentFirmwareName " + currentFirmwareName);
                                PrintLog.e(TAG, "onComplete: ====> isUpdateAvailable Tech 7 " + isUpdateAvailable);
                                onFirmwareUpdateAvailable.postValue(new Triple<>(techVestType, new Pair<>(System.currentTimeMillis(), techAir.getSerialNumber()), new Pair<>(isUpdateAvailable, file)));
                            }
                        }

                        @Override
                        public void onError(Object value) {
                            PrintLog.e(TAG, "checkFirmwareVersion  onError: " + value);
                        }
                    });

                }

            }
        });

    }

    /**
     * Starts the account-removal chain. It lists the user's vest document ids (first of the pair)
     * and deletes those first when there are any, otherwise it goes straight to deleting the
     * account. The map in the second slot is not used here.
     */
    public void callGetAllUserVest() {
        ApiRequest.getUserAllTechAirVest(isDebugMode,
                new ApiRequest.ApiResponse<Pair<List<String>, HashMap<String, TechAir>>, Exception>() {
                    @Override
                    public void onApiResponseSuccess(Pair<List<String>, HashMap<String, TechAir>> response) {
                        PrintLog.e(TAG, "onApiResponseSuccess: all vest documents size" + response.first.size());
                        // Branching on the empty list skips the batch call entirely when there are
                        // no vests.
                        if (!response.first.isEmpty()) {
                            callDeleteAllUserVests(response.first);
                        } else {
                            callDeleteAccount();
                        }
                    }

                    @Override
                    public void onApiResponseFailed(Exception Exception) {
                        // A failed listing only logs. None of the removal LiveData fire, and the
                        // account is not deleted.
                        PrintLog.e(TAG, "onApiResponseFailed: " + Exception.getMessage());
                    }
                });
    }


    /**
     * Batch-deletes the given vest documents. On success it removes the vests from the local
     * database, posts "done" and then deletes the account, so account deletion happens only after
     * the cloud vests are gone.
     */
    private void callDeleteAllUserVests(List<String> response) {
        ApiRequest.deleteTechAirBatch(response, new ApiRequest.ApiResponse<Pair<TechAir, Boolean>, Pair<TechAir, Exception>>() {
            @Override
            public void onApiResponseSuccess(Pair<TechAir, Boolean> response) {
                PrintLog.e(TAG, "onApiResponseSuccess: All vests Removed");
                // The local rows are cleared before the success post and the account call, so
                // observers of "done" never see stale local vests.
                getSessionManager().deleteLocalDbAllVestForCurrentUser();
                onAllVestDeletedFromCloudSuccessfully.postValue("done");
                callDeleteAccount();

            }

            @Override
            public void onApiResponseFailed(Pair<TechAir, Exception> Exception) {
                PrintLog.e(TAG, "onApiResponseSuccess: All vests Removed error " + Exception.second.getMessage());
                // On failure the chain stops here and the account is kept. Only the exception from
                // the failure pair is forwarded.
                onAllTechVestDeleteError.postValue(new Pair<String, Exception>(null, Exception.second));
            }
        });

    }

    /**
     * Refreshes the field from the singleton and then applies the same connected-equals-selected
     * guard before writing the firmware name for the connected vest.
     */
    protected void callUpdateTechAirFirmware(String fw) {
        sessionManager = getSessionManager();
        if (sessionManager.selectedTechAir != null && sessionManager.connectedTechAir != null) {
            if (sessionManager.connectedTechAir.getSerialNumber()
                    .equals(sessionManager.selectedTechAir.getSerialNumber())) {
                ApiRequest.updateTechAirFirmware(getContext(), sessionManager.connectedTechAir,
                        fw, isDebugMode, new ApiRequest.Response() {
                            @Override
                            public void onComplete(Object value) {
                                PrintLog.w(isDebugMode, TAG, "firmware updated sul Firebase: ");
                            }

                            @Override
                            public void onError(Object value) {
                                PrintLog.w(isDebugMode, TAG, "firmware failed sul Firebase: ");
                            }
                        });
            }
        }
    }

    /**
     * Builds the "Crash Reset" report map from the bag codes and session data, then hands it to
     * the private overload. That overload runs SendReportManager and returns the map through the
     * callback. currentUser and selectedTechAir must be set, or building the map throws.
     */
    public void callResetTechAirBag(Activity activity, File ChkListImg, String bagCode, String newBagCode,
                                    MyDialog myDialogLoading,
                                    final SendReportManager.SendReportManagerEventCallback sendReportManagerEventCallback) {

        final Map<String, Object> jsonParams = new HashMap<>();
        jsonParams.put("createTime", System.currentTimeMillis());// milliseconds since January 1, 1970, 00:00:00 GMT.
        jsonParams.put("topic", "Crash Reset");
        jsonParams.put("type", "resetSystem");
        jsonParams.put("bagCode", bagCode);
        jsonParams.put("newBagCode", newBagCode);
        jsonParams.put("uid", sessionManager.currentUser.getUid());
        jsonParams.put("serialNumber", sessionManager.selectedTechAir.getSerialNumber());

        callResetTechAirBag(activity, ChkListImg, jsonParams, myDialogLoading, sendReportManagerEventCallback);
    }

    /**
     * Records a battery replacement as a "System service" report and sends it through the shared
     * report sender. On success that sender finishes the activity.
     */
    public void callTechAirBattery(Activity activity, String oldBatteryCode, String newBatteryCode) {
        final Map<String, Object> jsonParams = new HashMap<>();
        jsonParams.put("createTime", System.currentTimeMillis());// milliseconds since January 1, 1970, 00:00:00 GMT.
        jsonParams.put("topic", "Battery Replacement");
        jsonParams.put("type", "System service");
        jsonParams.put("oldBatteryCode", oldBatteryCode);
        jsonParams.put("newBatteryCode", newBatteryCode);
        jsonParams.put("uid", sessionManager.currentUser.getUid());
        jsonParams.put("serialNumber", sessionManager.selectedTechAir.getSerialNumber());
        callUpdateTechAirServiceMaintenenceReport(activity, jsonParams);

    }

    /**
     * Same pattern as the battery report. Both ECU codes and both bag codes go into one "ECU
     * Replacement" map; the old bag code is stored under "bagCode".
     */
    public void callTechAirEcu(Activity activity,
                               String oldBagCode, String newBagCode, String oldEcuCode, String newEcuCode) {
        final Map<String, Object> jsonParams = new HashMap<>();
        jsonParams.put("createTime", System.currentTimeMillis());// milliseconds since January 1, 1970, 00:00:00 GMT.
        jsonParams.put("topic", "ECU Replacement");
        jsonParams.put("type", "System service");
        jsonParams.put("oldEcuCode", oldEcuCode);
        jsonParams.put("newEcuCode", newEcuCode);
        jsonParams.put("bagCode", oldBagCode);
        jsonParams.put("newBagCode", newBagCode);
        jsonParams.put("uid", sessionManager.currentUser.getUid());
        jsonParams.put("serialNumber", sessionManager.selectedTechAir.getSerialNumber());
        callUpdateTechAirServiceMaintenenceReport(activity, jsonParams);
    }

    /**
     * This overload sends the inflator report straight away without touching the techAirBlue
     * collection. The overload below updates the blue vest record first.
     */
    public void callTechAirGasInflation(Activity activity, String country,
                                         String oldGasInflationCode, String newGasInflationCode) {
        final Map<String, Object> jsonParams = new HashMap<>();
        jsonParams.put("createTime", System.currentTimeMillis());// milliseconds since January 1, 1970, 00:00:00 GMT.
        jsonParams.put("topic", "Inflator Replacement");
        jsonParams.put("type", "System service");
        jsonParams.put("oldInflatorCode", oldGasInflationCode);
        jsonParams.put("newInflatorCode", newGasInflationCode);
        jsonParams.put("uid", sessionManager.currentUser.getUid());
        jsonParams.put("serialNumber", sessionManager.selectedTechAir.getSerialNumber());
        jsonParams.put("country", country);
        callUpdateTechAirServiceMaintenenceReport(activity, jsonParams);
    }

    /**
     * Shows a loading dialog, writes the new inflator code to the vest's techAirBlue document, and
     * only when that write succeeds builds and sends the report. A failed write just closes the
     * dialog, and no report is sent.
     */
    public void callTechAirGasInflation(Activity activity, TechAir techAir, String country,
                        String oldGasInflationCode, String newGasInflationCode, boolean isLeftInflator) {
        // This dialog covers only the Firestore write. The report sender opens its own loading
        // dialog once this one is dismissed.
        MyDialog dialogLoading = new MyDialog(activity, R.layout.dialog_loading, null);
        dialogLoading.show();

        ApiRequest.Response response = new ApiRequest.Response() {
            @Override
            public void onComplete(Object value) {
                if (dialogLoading.isDialogShowing())
                    dialogLoading.dismiss();
                final Map<String, Object> jsonParams = new HashMap<>();
                jsonParams.put("createTime", System.currentTimeMillis());// milliseconds since January 1, 1970, 00:00:00 GMT.
                jsonParams.put("topic", "Inflator Replacement");
                jsonParams.put("type", "System service");
                jsonParams.put("oldInflatorCode", oldGasInflationCode);
                jsonParams.put("newInflatorCode", newGasInflationCode);
                jsonParams.put("uid", sessionManager.currentUser.getUid());
                jsonParams.put("serialNumber", sessionManager.selectedTechAir.getSerialNumber());
                jsonParams.put("country", country);
                callUpdateTechAirServiceMaintenenceReport(activity, jsonParams);
            }

            @Override
            public void onError(Object value) {
                if (dialogLoading.isDialogShowing())
                    dialogLoading.dismiss();
            }
        };
        // The vest passed in supplies the serial for the Firestore lookup, while the report map
        // takes its serial from the session's selected vest.
        updateFirebaseBlueVestInfo(activity, isLeftInflator, newGasInflationCode, techAir.getSerialNumber(), response);
    }

    /**
     * Shared sender for the service reports. It shows a non-cancellable loading dialog and sends
     * the map with no image. On success it shows a dialog whose animation end finishes the
     * activity; on failure it only closes the loading dialog and leaves the screen open.
     */
    private void callUpdateTechAirServiceMaintenenceReport(Activity activity, Map<String, Object> jsonParams) {
        final MyDialog.MyDialogOption myDialogOption = new MyDialog.MyDialogOption();
        myDialogOption.setResMessage(R.id.dialogMessage);
        final MyDialog myDialogLoading = new MyDialog(activity, R.layout.dialog_loading, myDialogOption);
        myDialogLoading.dialog.setCancelable(false);
        myDialogLoading.show();
        // Passes null where an image file goes, because these reports carry only the map.
        ApiRequest.sendReportChkListImage(activity, null, jsonParams, new ApiRequest.ApiResponse() {
            @Override
            public void onApiResponseSuccess(Object response) {
                myDialogLoading.dismiss();
                final MyDialog dialog = new MyDialog(activity);
                final MyDialog.MyDialogOption option = dialog.option;
                // The activity is finished only after the completion animation ends, not when the
                // response arrives.
                option.setOnCompleteAnimation(new MyDialog.MyDialogOption.OnAnimationComplete() {
                    @Override
                    public void onComplete() {
                        activity.finish();
                    }
                });
                dialog.show();
            }

            @Override
            public void onApiResponseFailed(Object Exception) {
                myDialogLoading.dismiss();
            }
        });
    }

    /**
     * Configures a SendReportManager that also deletes crash data, and wires its events to the
     * caller's callback. When offline it shows a toast and returns before showing the dialog or
     * starting; in that case the callback is never called.
     */
    private void callResetTechAirBag(Activity activity, File chkListImage, Map<String, Object> objectMap,
                                     MyDialog myDialogLoading,
                                     final SendReportManager.SendReportManagerEventCallback sendReportManagerEventCallback) {

        final SendReportManager sendReportManager = new SendReportManager(activity);
        sendReportManager.deleteCrashData = true;
        sendReportManager.setDialogLoading(myDialogLoading);
        sendReportManager.setTopic(activity.getResources().getString(R.string.topic_Deployment));

        SendReportManager.SendReportManagerEvent sendReportManagerEvent = new SendReportManager.SendReportManagerEvent() {
            @Override
            public void onComplete(boolean isSuccesful) {
                // The checklist image is appended to the manager's file list at completion. The
                // callback therefore receives it with the collected files and can upload them
                // together with objectMap.
                if (chkListImage != null) {
                    sendReportManager.filesToSend.add(chkListImage);
                }
                sendReportManagerEventCallback.onComplete(isSuccesful, sendReportManager.filesToSend, objectMap, myDialogLoading);
            }

            @Override
            public void onErrorDialogCancelClick() {
                sendReportManagerEventCallback.onErrorDialogCancelClick();
            }
        };

        if (!Utils.isNetworkAvailable()) {
            Toast.makeText(activity, R.string.Error_message_no_netowrk, Toast.LENGTH_SHORT).show();
            return;
        }
        // Clears any old message before the dialog is shown again for this run.
        myDialogLoading.setMessage("");
        myDialogLoading.show();
        sendReportManager.setSendReportManagerEvent(sendReportManagerEvent);
        // The event must be set before startProcess so the manager has a listener when it
        // finishes.
        sendReportManager.startProcess();
    }

    /**
     * Writes working minutes and deployment count for the passed vest, guarded like the other
     * cloud writers by the connected and selected serials being equal. The result is only logged.
     */
    public void updateTechAirWorkingMinutesAndNumberOfDeployments(TechAir techAir) {
        if (getSessionManager().selectedTechAir != null && getSessionManager().connectedTechAir != null) {
            if (getSessionManager().connectedTechAir.getSerialNumber()
                    .equals(getSessionManager().selectedTechAir.getSerialNumber())) {
                ApiRequest.updateTechAirWorkingMinutesAndNumberOfDeployments(getContext(), techAir, isDebugMode, new ApiRequest.Response() {
                    @Override
                    public void onComplete(Object value) {
                        PrintLog.w(isDebugMode, TAG, "updateTechAirWorkingMinutesAndNumberOfDeployments updated sul Firebase: ");
                    }

                    @Override
                    public void onError(Object value) {
                        PrintLog.w(isDebugMode, TAG, "updateTechAirWorkingMinutesAndNumberOfDeployments failed sul Firebase: ");
                    }
                });
            }
        }
    }

    /**
     * Overwrites the four blue-vest fields of an existing techAirBlue document. Firestore update
     * fails when the document does not exist, in which case response.onError runs. On success the
     * same values are written to the local blue-vest table, matched by serial, before
     * response.onComplete.
     */
    public static void updateBlueVestField(String documentId, final TechAirBlue techAirBlue, final ApiRequest.Response response) {
        HashMap<String, Object> update = new HashMap<>();
        update.put("inflator_1", techAirBlue.getInflator_1());
        update.put("inflator_2", techAirBlue.getInflator_2());
        update.put("isRed", techAirBlue.isRed());
        update.put("serialNumber", techAirBlue.getSerialNumber());

        FirebaseFirestore db = FirebaseFirestore.getInstance();
        db.collection("techAirBlue").document(documentId).update(update)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        PrintLog.e("FirebaseApiModel", "blueVestTestApi updated onSuccess: ");
                        // The local row is updated only after the cloud write succeeds, so a
                        // failed update leaves both copies unchanged.
                        SessionManager.getInstance(MyApplication.getContext()).db.blueTechAirDao().updateTechAirBlue(techAirBlue.getInflator_1(), techAirBlue.getInflator_2(), techAirBlue.isRed(), techAirBlue.getSerialNumber());
                        response.onComplete(aVoid);
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        PrintLog.e("FirebaseApiModel", "blueVestTestApi onFailure: " + e.getLocalizedMessage());
                        response.onError(e);
                    }
                });
    }

    /**
     * Finds the blue-vest document whose serialNumber equals the chassis number. If found, it
     * updates it; if not, it creates one. Either way the given response gets the final outcome
     * from updateBlueVestField or addFirebaseBlueVest.
     */
    private void updateFirebaseBlueVestInfo(Activity context, boolean isLeftInflator, String inflatorCode, String techAirBlueChassisNumber, ApiRequest.Response response) {
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        CollectionReference collectionReference = db.collection("techAirBlue");
        // limit(1) means that if several documents share the serial, only the first returned is
        // changed.
        collectionReference.whereEqualTo("serialNumber", techAirBlueChassisNumber).limit(1).get()
                .addOnCompleteListener(task -> {
                    // An unsuccessful task does nothing here; the failure listener added below is
                    // the one that calls response.onError.
                    if (task.isSuccessful()) {
                        boolean isEmpty = task.getResult().isEmpty();
                        PrintLog.e(TAG, "updateLocalDbWithFirebaseBlueVest: " + !isEmpty);
                        if (!isEmpty) {
                            List<DocumentSnapshot> documents = task.getResult().getDocuments();
                            TechAirBlue techAirBlue = documents.get(0).toObject(TechAirBlue.class);
                            String documentId = task.getResult().getDocuments().get(0).getId();
                            techAirBlue.setId(documentId);
                            // Left inflator maps to inflator_1 and right to inflator_2. The other
                            // slot keeps the value read from the document.
                            if (isLeftInflator)
                                techAirBlue.setInflator_1(inflatorCode);
                            else
                                techAirBlue.setInflator_2(inflatorCode);
                            // Null codes become "" so the emptiness test below cannot throw.
                            String inflator1 = techAirBlue.getInflator_1() == null ? "" : techAirBlue.getInflator_1();
                            String inflator2 = techAirBlue.getInflator_2() == null ? "" : techAirBlue.getInflator_2();
                            // isRed is recomputed only when both codes are set. It is true when
                            // neither code is in mBlueInflatorCodeList. For example, if inflator1
                            // is in the list and inflator2 is not, the result is false. With one
                            // code empty, the stored isRed is kept.
                            if (!inflator1.isEmpty() && !inflator2.isEmpty()) {
                                techAirBlue.setRed(!MyApplication.getInstance().mBlueInflatorCodeList.contains(inflator1)
                                        && !MyApplication.getInstance().mBlueInflatorCodeList.contains(inflator2));
                            }
                            updateBlueVestField(documentId, techAirBlue, response);
                        } else {
                            // A new record gets only the serial and one inflator code. isRed is
                            // not computed here, so the document takes whatever a freshly built
                            // TechAirBlue returns.
                            TechAirBlue techAirBlue = new TechAirBlue();
                            techAirBlue.setSerialNumber(techAirBlueChassisNumber);
                            if (isLeftInflator)
                                techAirBlue.setInflator_1(inflatorCode);
                            else
                                techAirBlue.setInflator_2(inflatorCode);
                            addFirebaseBlueVest(techAirBlue, response);
                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        response.onError(e);
                        PrintLog.e(TAG, "blueVestTestApi whereEqualTo onFailure: " + e.getLocalizedMessage());
                    }
                });
    }

    /**
     * Creates a techAirBlue document with a Firestore-generated id from the four fields. On
     * success it stores that id on the object and inserts it into the local blue-vest table, so
     * the local row carries the cloud id. On failure only response.onError runs.
     */
    public static void addFirebaseBlueVest(final TechAirBlue techAirBlue, final ApiRequest.Response response) {

        FirebaseFirestore db = FirebaseFirestore.getInstance();
        Map<String, Object> update = new HashMap<>();
        update.put("inflator_1", techAirBlue.getInflator_1());
        update.put("inflator_2", techAirBlue.getInflator_2());
        update.put("isRed", techAirBlue.isRed());
        update.put("serialNumber", techAirBlue.getSerialNumber());

        // Add a new document with a generated ID
        db.collection("techAirBlue")
                .add(update)
                .addOnSuccessListener(new OnSuccessListener<DocumentReference>() {
                    @Override
                    public void onSuccess(DocumentReference documentReference) {
                        PrintLog.e("FirebaseApiModel", "onSuccess: blueVestTestApi Added New Document" + documentReference.getId());
                        // The id is set before the insert because the local row needs the cloud
                        // document id for later matching.
                        techAirBlue.setId(documentReference.getId());
                        SessionManager.getInstance(MyApplication.getContext()).db.blueTechAirDao().insert(techAirBlue);
                        response.onComplete(documentReference);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        response.onError(e);
                        PrintLog.e("FirebaseApiModel", "blueVestTestApi onFailure: " + e.getLocalizedMessage());
                    }
                });

    }
}
