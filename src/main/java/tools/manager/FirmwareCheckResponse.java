/*
 * Handles the reply to the firmware-name lookup that
 * SessionManager.checkAndDownloadNewFirmwareAvaible starts. If a file with the returned name is
 * already stored for this TechAir, it records that no new firmware is available for the type and
 * ends the wait. Otherwise it flags new firmware, deletes all stored firmware for the TechAir and
 * starts a download, whose FirmwareDownloadResponse does the final cleanup. On each path shown,
 * the loading dialog is dismissed and SessionManager.wait is cleared, which lets another check
 * begin.
 */
package tools.manager;

import android.app.Activity;

import backend.ApiRequest;

import entities.TechAir;

import supportUI.MyDialog;

class FirmwareCheckResponse implements ApiRequest.Response {
    /**
     * These fields are package-private so that FirmwareDownloadResponse can reach them through its
     * parent reference.
     */
    final SessionManager sessionManager;
    final TechAir techAir;
    final MyDialog dialogLoading;
    final Activity activity;

    FirmwareCheckResponse(SessionManager sessionManager, TechAir techAir, MyDialog dialogLoading, Activity activity) {
        this.sessionManager = sessionManager;
        this.techAir = techAir;
        this.dialogLoading = dialogLoading;
        this.activity = activity;
    }

    @Override
    public void onComplete(Object object) {
        // The reply object is cast to a String file name, so a reply of any other type throws
        // ClassCastException.
        String firmwareName = (String) object;

        if (StoreLocalManager.existFirwmare(techAir, firmwareName, StoreLocalManager.FOLDER_FW)) {
            this.sessionManager.typeTechAirNewFirmwareAvailbe.put(techAir.getTechAirType(), false);
            this.dialogLoading.dismiss();
            this.sessionManager.wait = false;
        } else {
            this.sessionManager.typeTechAirNewFirmwareAvailbe.put(techAir.getTechAirType(), true);
            // Old firmware is deleted before the download starts, so only the newly downloaded
            // file ends up in FOLDER_FW.
            StoreLocalManager.deleteAllFirmware(techAir, StoreLocalManager.FOLDER_FW);
            ApiRequest.downloadFileFirmware(activity, techAir, firmwareName, ApiRequest.rootDocumentsFirmware, StoreLocalManager.FOLDER_FW, false, new FirmwareDownloadResponse(this));
        }
    }

    @Override
    public void onError(Object o) {
        this.dialogLoading.dismiss();
        this.sessionManager.wait = false;
    }
}
