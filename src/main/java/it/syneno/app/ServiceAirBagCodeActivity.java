/*
 * Fills in a generic service-code screen for the air bag, supplying its titles, hints, layout and
 * save behaviour. onCreateCalled reads whether the user is a dealer, shows the selected vest's
 * name and follows the vest connection state through the view model. On save with a connected vest
 * it builds a non-cancelable loading dialog. Dealers first see a checklist warning whose confirm
 * button calls callResetTechAirBag without a checklist image; other users call it at once with
 * mChkListFileImage. The shared callback then resets the selected vest's working minutes and sends
 * the report, or, when files are pending, returns to the caller at once.
 */
package it.syneno.app;

import android.app.Dialog;
import android.content.Intent;
import android.util.Pair;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import backend.ApiRequest;

import entities.SendReportManager;
import entities.TechAir;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

import supportUI.MyDialog;

import tools.Utils;
import tools.intents.IntentsParameters;
import tools.manager.SessionManager;

public class ServiceAirBagCodeActivity extends BaseServiceCodeActivity {

	private Dialog dialogCheckListInfo;
	private MyDialog myDialogLoading;
	/**
	 * Starts as the connected vest found at creation and is re-read from the session on each save;
	 * null when no vest is connected.
	 */
	private TechAir connectedSelectedTechAir;
	/**
	 * Set from the session at creation, then kept up to date by the connection observer.
	 */
	private boolean isConnected;
	/**
	 * Set true when a reset starts and false only after the success animation ends, so it stays
	 * true after an upload error.
	 */
	private boolean isResetAirBagInProgress = false;
	private boolean isDealer;

	/**
	 * Receives the manager's result; myDialogLoading here is the dialog passed back by the
	 * manager, which hides the field of the same name.
	 */
	private final SendReportManager.SendReportManagerEventCallback sendReportManagerEventCallback = new SendReportManager.SendReportManagerEventCallback() {
		@Override
		public void onComplete(boolean isFilesEmpty, ArrayList<File> filesToSend, Map<String, Object> feedbackParameters, MyDialog myDialogLoading) {
			if (isFilesEmpty) {
				// reset the airbag working minutes before sending the report
				sessionManager.selectedTechAir.setWorkingMinutes(0);
				ApiRequest.sendReport(
						ServiceAirBagCodeActivity.this,
						filesToSend,
						feedbackParameters,
						false,
						new ApiRequest.Response() {
							@Override
							public void onComplete(Object response) {
								myDialogLoading.dismiss();
								MyDialog dialog = new MyDialog(ServiceAirBagCodeActivity.this);
								dialog.option.setOnCompleteAnimation(new MyDialog.MyDialogOption.OnAnimationComplete() {
									@Override
									public void onComplete() {
										isResetAirBagInProgress = false;
										callRefreshHomaMainVest();
									}
								});
								dialog.show();
							}

							@Override
							public void onError(Object response) {
								myDialogLoading.dismiss();
							}
						});
			} else {
				// When files are still pending, no report is sent and the screen returns its
				// result right away.
				callRefreshHomaMainVest();
			}
		}

		@Override
		public void onErrorDialogCancelClick() {

		}
	};

	@Override
	protected String getToolbarTitle() {
		return getString(R.string.Service_bag);
	}

	@Override
	protected String getTextInfoTitle() {
		return getString(R.string.Enter_code_bags);
	}

	@Override
	protected String getOldCodeTextFieldTitle() {
		// The old-code field has no title, only a hint.
		return "";
	}

	@Override
	protected String getOldCodeTextHint() {
		return getString(R.string.Code_bag);
	}

	@Override
	protected String getNewCodeTextFieldTitle() {
		return "";
	}

	@Override
	protected String getNewCodeTextHint() {
		return getString(R.string.Code_new_bag);
	}

	@Override
	protected String getWhereIsCodeText() {
		return getString(R.string.Where_is_the_code);
	}

	@Override
	protected void onCreateCalled() {
		isDealer = SessionManager.getInstance(this).currentUser.isDealer();
		findViewById(R.id.tv_where_is_code).setOnClickListener(this::onClickWhereIsAirBagCode);

		TechAir selectedTechAir = sessionManager.selectedTechAir;
		if (selectedTechAir != null) {
			TextView textView = findViewById(R.id.subTitle);
			textView.setText(selectedTechAir.getName());
		}
		showScanAirBagButtons();

		connectedSelectedTechAir = SessionManager.getInstance(this).connectedTechAir;
		// isConnected is not set to false otherwise; it keeps its default until the observer
		// updates it.
		if (connectedSelectedTechAir != null)
			isConnected = true;

		getViewModel().onTechVestConnectionStateChanged().observe(this, this::onTechVestConnectionStateChanged);
	}

	@Override
	protected TechAir getTechVestType() {
		return connectedSelectedTechAir;
	}

	private void onTechVestConnectionStateChanged(Pair<Pair<Long, String>, Pair<Utils.BLE_CONNECTION_STATUS, Utils.TechVestType>> connectionState) {
		// Reads the BLE status from the pair's inner pair; statuses other than CONNECTED and
		// DISCONNECTED leave isConnected unchanged.
		switch (connectionState.second.first) {
			case CONNECTED -> isConnected = true;
			case DISCONNECTED -> {
				isConnected = false;
				Toast.makeText(this, getString(R.string.not_a_techAir_whit_this_code), Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	protected void onSaveClicked(@Nullable String oldCode, @Nullable String newCode) {
		if (isConnected) {
			// Re-read at save time because the connected vest may have changed since creation; the
			// subtitle then shows its name.
			connectedSelectedTechAir = sessionManager.connectedTechAir;
			if (connectedSelectedTechAir != null) {
				((TextView) findViewById(R.id.subTitle)).setText(connectedSelectedTechAir.getName());
				// Loading
				MyDialog.MyDialogOption myDialogOption = new MyDialog.MyDialogOption();
				myDialogOption.setResMessage(R.id.dialogMessage);
				myDialogLoading = new MyDialog(this, R.layout.dialog_loading, myDialogOption);
				// Not cancelable, so the reset cannot be left halfway by closing the dialog.
				myDialogLoading.dialog.setCancelable(false);
				if (isDealer) {
					isResetAirBagInProgress = true;
					showCheckListInfo(oldCode, newCode);
				} else {
					isResetAirBagInProgress = true;
					getViewModel().callResetTechAirBag(
							this,
							mChkListFileImage,
							oldCode,
							newCode,
							myDialogLoading,
							sendReportManagerEventCallback);
				}
			}
		} else {
			Toast.makeText(this, getString(R.string.no_vest_connected), Toast.LENGTH_SHORT).show();
		}
	}

	private void showCheckListInfo(@Nullable String oldCode, String newCode) {
		// The dialog is rebuilt on each call unless it is already showing.
		if (dialogCheckListInfo != null && dialogCheckListInfo.isShowing()) return;

		dialogCheckListInfo = new Dialog(this, R.style.DialogTheme);
		dialogCheckListInfo.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialogCheckListInfo.setContentView(R.layout.dialog_left_deployment_alert);
		dialogCheckListInfo.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		dialogCheckListInfo.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
		// Not cancelable, so the dealer can close it only through the confirm button, which starts
		// the reset.
		dialogCheckListInfo.setCancelable(false);

		// Clearing the dim flag keeps the screen behind the full-screen dialog undimmed.
		dialogCheckListInfo.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		((TextView) dialogCheckListInfo.findViewById(R.id.dialogTitle)).setText(getString(R.string.service_checklist_warning));
		((TextView) dialogCheckListInfo.findViewById(R.id.dialogMessage)).setText(getString(R.string.service_checklist_warning_message));
		dialogCheckListInfo.findViewById(R.id.dialogBtnConfirm_left).setOnClickListener(view -> {
			dialogCheckListInfo.dismiss();
			// Dealers reset without a checklist image, so null is passed where other users pass
			// mChkListFileImage.
			getViewModel().callResetTechAirBag(this, null, oldCode, newCode, myDialogLoading, sendReportManagerEventCallback);
		});
		dialogCheckListInfo.show();
	}

	private void callRefreshHomaMainVest() {
		Intent resultIntent = new Intent();
		// The caller reads this extra as a request to refresh its home screen.
		resultIntent.putExtra(IntentsParameters.Extra.EXTRA_KEY_REFRESH_HOME, "callUpdateHomeScreen");
		// The result must be set before finish() for the caller to receive it.
		setResult(RESULT_OK, resultIntent);
		finish();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_service_bag_insert_codes;
	}

	@Override
	protected boolean isOldCodeOptional() {
		// Saving may go ahead with an empty old code, which is why onSaveClicked takes it as
		// nullable.
		return true;
	}

	@Override
	protected void loadPhoto(File photoFile) {
	}
}
