/*
 * Second stage of the firmware check: whether the download succeeds or fails, it dismisses the
 * parent's loading dialog and clears the shared SessionManager.wait flag.
 */
package tools.manager;

import backend.ApiRequest;

class FirmwareDownloadResponse implements ApiRequest.Response {
    final FirmwareCheckResponse parent;

    FirmwareDownloadResponse(FirmwareCheckResponse parent) {
        this.parent = parent;
    }

    @Override
    public void onComplete(Object object) {
        this.parent.sessionManager.wait = false;
        this.parent.dialogLoading.dismiss();
    }

    @Override
    public void onError(Object o) {
        this.parent.dialogLoading.dismiss();
        this.parent.sessionManager.wait = false;
    }
}
