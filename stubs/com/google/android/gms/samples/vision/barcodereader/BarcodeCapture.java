// Stand-in for the mobile-vision barcode reader (camera QR reader): the scanner fragment; with no camera here it delivers nothing by itself.
package com.google.android.gms.samples.vision.barcodereader;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.google.android.gms.samples.vision.barcodereader.ui.camera.CameraSourcePreview;

import it.syneno.app.R;
import xyz.belvi.mobilevisionbarcodescanner.BarcodeRetriever;

/**
 * Holds the scan options and the screen's BarcodeRetriever, and shows the camera's preview area (id preview).
 * There is no camera device here, so no barcode is ever read: what a camera would deliver is what the
 * retriever's callbacks receive.
 */
public class BarcodeCapture extends Fragment {
    private BarcodeRetriever retriever;
    private boolean showDrawRect;
    private boolean supportMultipleScan;
    private boolean touchAsCallback;
    private boolean autoFocus;
    private boolean showFlash;
    private int barcodeFormat;
    private boolean showText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(requireContext());
        CameraSourcePreview preview = new CameraSourcePreview(requireContext(), null);
        preview.setId(R.id.preview);
        root.addView(preview, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return root;
    }

    public void setRetrieval(BarcodeRetriever retriever) {
        this.retriever = retriever;
    }

    public BarcodeCapture setShowDrawRect(boolean show) {
        showDrawRect = show;
        return this;
    }

    public BarcodeCapture setSupportMultipleScan(boolean multiple) {
        supportMultipleScan = multiple;
        return this;
    }

    public BarcodeCapture setTouchAsCallback(boolean touch) {
        touchAsCallback = touch;
        return this;
    }

    public BarcodeCapture shouldAutoFocus(boolean focus) {
        autoFocus = focus;
        return this;
    }

    public BarcodeCapture setShowFlash(boolean flash) {
        showFlash = flash;
        return this;
    }

    /** A Barcode format constant (Barcode.QR_CODE), or 0 for all formats. */
    public BarcodeCapture setBarcodeFormat(int format) {
        barcodeFormat = format;
        return this;
    }

    public BarcodeCapture setShouldShowText(boolean show) {
        showText = show;
        return this;
    }

    /** Restarts the camera with the current options: there is no camera here to restart. */
    public void refresh(boolean restart) {
    }

    /** Resumes the camera: there is no camera here to resume. */
    public void resume() {
    }
}
