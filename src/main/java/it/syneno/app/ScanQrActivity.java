/*
 * Hosts a barcode capture fragment and receives its scan callbacks by implementing
 * BarcodeRetriever. onCreate wires the fragment to this activity and shows a help dialog whose
 * confirm button closes it. Each onResume reapplies the scanner options, refreshes the capture and
 * posts a layout request for the camera preview. A single scan is logged, and a multiple scan
 * builds a text listing the chosen code and the others in frame. The skip button goes back, and
 * onDestroy closes the help dialog if it exists.
 */
package it.syneno.app;

import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.samples.vision.barcodereader.BarcodeCapture;
import com.google.android.gms.samples.vision.barcodereader.BarcodeGraphic;
import com.google.android.gms.samples.vision.barcodereader.ui.camera.CameraSourcePreview;
import com.google.android.gms.vision.barcode.Barcode;

import java.util.List;

import supportUI.MyDialog;

import xyz.belvi.mobilevisionbarcodescanner.BarcodeRetriever;

@Deprecated
public class ScanQrActivity extends AppCompatActivity implements BarcodeRetriever {

	BarcodeCapture barcodeCapture;
	MyDialog dialoHelpScan;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scan_qr_techair);


		barcodeCapture = (BarcodeCapture) getSupportFragmentManager().findFragmentById(R.id.barcode);
		// Registers this activity as the receiver, so the fragment's scan results arrive in the
		// onRetrieved methods below.
		barcodeCapture.setRetrieval(this);


		// Dialog
		MyDialog.MyDialogOption option = new MyDialog.MyDialogOption();
		option.setResButtonConfirm(R.id.dialogBtnConfirm);
		option.setOnClickListenerConfirm(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// dialoHelpScan is assigned a few lines below, before the dialog is shown, so the
				// field is set by the time this click can run.
				dialoHelpScan.dialog.dismiss();
			}
		});

		dialoHelpScan = new MyDialog(this, R.layout.dialog_info_scanqr, option);
		dialoHelpScan.dialog.show();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Options are applied on every resume; each setter returns the capture, which lets them
		// chain.
		barcodeCapture.setShowDrawRect(true)
				.setSupportMultipleScan(true)
				.setTouchAsCallback(true)
				.shouldAutoFocus(true)
				.setShowFlash(false)
				.setBarcodeFormat(0)
				.setShouldShowText(true);
		// Refresh runs after the options so the capture starts with them in place.
		barcodeCapture.refresh(true);


		CameraSourcePreview cameraSourcePreview = barcodeCapture.getView().findViewById(R.id.preview);

		// Posting defers requestLayout to the view's message queue, after the work of the current
		// resume.
		barcodeCapture.getView().post(new Runnable() {
			@Override
			public void run() {
				cameraSourcePreview.requestLayout();
			}
		});
	}

	@Override
	public void onRetrieved(final Barcode barcode) {
		Log.d("ScanQrActivity", "Barcode read: " + barcode.displayValue);
		// Scan callbacks may arrive off the UI thread, so UI work is moved onto it here.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
			}
		});
	}

	@Override
	public void onRetrievedMultiple(final Barcode closetToClick, final List<BarcodeGraphic> barcodeGraphics) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// For a chosen code "A" and two others "B" and "C", the text is "Code selected :
				// A", a blank line, the header, then "1. B" and "2. C", each on its own line.
				StringBuilder message = new StringBuilder();
				message.append("Code selected : ");
				message.append(closetToClick.displayValue).append("\n\n");
				message.append("other codes in frame include : \n");
				for (int index = 0; index < barcodeGraphics.size(); index++) {
					Barcode barcode = barcodeGraphics.get(index).getBarcode();
					message.append((index + 1)).append(". ");
					message.append(barcode.displayValue).append("\n");
				}
			}
		});
	}

	@Override
	public void onRetrievedFailed(String reason) {
	}

	@Override
	public void onPermissionRequestDenied() {
	}

	@Override
	public void onBitmapScanned(SparseArray<Barcode> sparseArray) {
	}

	public void onClickSkip(View view) {
		onBackPressed();
	}

	@Override
	protected void onDestroy() {
		if (dialoHelpScan != null) {
			// Closing the dialog here keeps its window from outliving the destroyed activity.
			dialoHelpScan.dialog.dismiss();
		}
		super.onDestroy();
	}


}
