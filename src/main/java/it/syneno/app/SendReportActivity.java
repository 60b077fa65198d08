/*
 * Lets the user send a report with a topic, a date and a note about the selected vest. The send
 * click builds a SendReportManager, then checks the network, the selected vest and whether a vest
 * is connected. Without a connection, a report that needs files stops there, and one that needs
 * none goes on with the manager set to complete and no file type. The loading dialog is then shown
 * and startProcess begins. When the manager reports completion with isFilesEmpty true, sendReport
 * uploads the form data and the manager's files. A success dialog closes the screen once its
 * animation ends. canWriteOnMainTrhead shows whether a manager has left its init state.
 */
package it.syneno.app;

import android.graphics.Color;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import backend.ApiRequest;

import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener;

import entities.SendReportManager;
import entities.TechAir;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import supportUI.MyDialog;
import supportUI.RoundedView;

import tools.Utils;
import tools.manager.BleManager;
import tools.manager.SessionManager;

public class SendReportActivity extends KeyboardListenerActivity {


	SessionManager sessionManager;
	BleManager bleManager;
	RoundedView btnSendReport;
	EditText txtDate, txtNote;
	/**
	 * Raw milliseconds from the date picker; stays 0 until a date is picked, and that 0 is what
	 * reaches the manager if send is pressed first.
	 */
	long dateSelected;
	Spinner spinner;
	MyDialog myDialogLoading;

	/**
	 * Replaced on every send click; sendReport and canWriteOnMainTrhead read the latest one.
	 */
	SendReportManager sendReportManager;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_send_report);

		sessionManager = SessionManager.getInstance(this);
		bleManager = BleManager.getInstace(this);

		// Loading
		MyDialog.MyDialogOption myDialogOption = new MyDialog.MyDialogOption();
		myDialogOption.setResMessage(R.id.dialogMessage);
		myDialogLoading = new MyDialog(this, R.layout.dialog_loading, myDialogOption);


		if (sessionManager.selectedTechAir != null) {
			TextView textView = findViewById(R.id.subTitle);
			textView.setText(SessionManager.getInstance(this).selectedTechAir.getName());
		}


		btnSendReport = findViewById(R.id.btnSave);
		txtDate = findViewById(R.id.txtDate);
		txtNote = findViewById(R.id.txtNote);

		spinner = findViewById(R.id.spinner);

		// spinner topic
		List<String> topicArray = new ArrayList<String>();
		topicArray.add(getResources().getString(R.string.topic_General_Use));
		topicArray.add(getResources().getString(R.string.topic_Garment));
		topicArray.add(getResources().getString(R.string.topic_Battery));
		topicArray.add(getResources().getString(R.string.topic_Deployment));
		topicArray.add(getResources().getString(R.string.topic_System_Status));

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, topicArray);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {


				int selectedIndex = parentView.getSelectedItemPosition();
				// Restyles the selected item white, using the date field's typeface, each time a
				// topic is picked.
				TextView tv = (TextView) spinner.getSelectedView();
				tv.setTextColor(Color.WHITE);
				tv.setTypeface(txtDate.getTypeface());
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}
		});


	}

	public void onClickLeftButton(View v) {
		finish();
	}


	public void selectDate(View v) {

		MaterialDatePicker.Builder<Long> builder = MaterialDatePicker.Builder.datePicker();
		builder.setTitleText(R.string.Select_a_date);
		final MaterialDatePicker<Long> picker = builder.build();
		picker.addOnPositiveButtonClickListener(new MaterialPickerOnPositiveButtonClickListener<Long>() {
			@Override
			public void onPositiveButtonClick(Long selection) {
				// dateSelected keeps the raw picker milliseconds; the field shows them as
				// day/month/four-digit year, read in UTC as the picker provides them.
				dateSelected = selection;

				Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
				cal.setTimeInMillis(dateSelected);
				// For example, a selection of 0 milliseconds shows as 01/01/1970.
				String dateStr = DateFormat.format("dd/MM/yyyy", cal).toString();
				txtDate.setText(dateStr);
				// The send button is enabled once a date has been picked.
				btnSendReport.setEnable(true);
			}
		});

		// The picker's own toString() serves as its fragment tag.
		picker.show(getSupportFragmentManager(), picker.toString());

	}


	public void onClickSendReport(View v) {


		sendReportManager = new SendReportManager(this);
		// Not cancelable, so the loading dialog cannot be closed by hand while the manager is
		// running.
		myDialogLoading.dialog.setCancelable(false);
		sendReportManager.setDialogLoading(myDialogLoading);
		sendReportManager.setTopic(spinner.getSelectedItem().toString());
		sendReportManager.setTimeStampData(dateSelected);

		SendReportManager.SendReportManagerEvent sendReportManagerEvent = new SendReportManager.SendReportManagerEvent() {
			@Override
			public void onComplete(boolean isFilesEmpty) {

				// Only a completion with isFilesEmpty true leads to the upload; a false value does
				// nothing here.
				if (isFilesEmpty) {
					// send report
					sendReport();
				}
			}

			@Override
			public void onErrorDialogCancelClick() {
			}
		};

		sendReportManager.setSendReportManagerEvent(sendReportManagerEvent);

		// START PROCESS

		// check internet
		if (!Utils.isNetworkAvailable()) {
			// Returns before the loading dialog is shown, so a failed check leaves the screen
			// usable.
			Toast.makeText(this, R.string.Error_message_no_netowrk, Toast.LENGTH_SHORT).show();
			return;
		}

		// check techAir selected
		if (sessionManager.selectedTechAir == null) {
			Toast.makeText(this, R.string.Select_techair, Toast.LENGTH_SHORT).show();
			return;
		} else {

			// A vest counts as connected only if connectedTechAir exists and its state is not
			// disconnected.
			boolean isConnected = false;
			if (sessionManager.connectedTechAir != null) {
				if (sessionManager.connectedTechAir.getState() != TechAir.StateTechAir.disconnected) {
					isConnected = true;
				}
			}
			if (!isConnected) {
				if (sendReportManager.isFilesNecessary()) {
					Toast.makeText(this, R.string.no_vest_connected, Toast.LENGTH_SHORT).show();
					return;
				} else {
					// With no connected vest and no files needed, the manager is put straight into
					// its complete state with no file type before startProcess runs.
					sendReportManager.currentState = SendReportManager.State.complete;
					sendReportManager.deleteLastFile();
					sendReportManager.fileType = SendReportManager.FileType.none;
				}
			}
		}


		// start sendevent
		myDialogLoading.setMessage("");
		myDialogLoading.show();
		sendReportManager.startProcess();
	}


	/**
	 * Called only after onClickSendReport has confirmed a selected vest, which the serialNumber
	 * entry below relies on; currentUser must also be set.
	 */
	private void sendReport() {

		String topic = spinner.getSelectedItem().toString();
		long time = System.currentTimeMillis();


		Map<String, Object> map = new HashMap<>();
		// createTime is the send moment, while date is the text shown in the field rather than
		// dateSelected.
		map.put("createTime", time);
		map.put("date", txtDate.getText().toString());
		map.put("note", txtNote.getText().toString());
		map.put("topic", topic);
		map.put("type", "sendFeedback");
		map.put("uid", sessionManager.currentUser.getUid());
		map.put("serialNumber", sessionManager.selectedTechAir.getSerialNumber());

		ApiRequest.sendReport(this, sendReportManager.filesToSend, map, false, new ApiRequest.Response() {
			@Override
			public void onComplete(Object response) {
				// On success the loading dialog closes and a default MyDialog plays; the activity
				// finishes when its animation completes.
				myDialogLoading.dismiss();
				MyDialog dialog = new MyDialog(SendReportActivity.this);
				dialog.option.setOnCompleteAnimation(new MyDialog.MyDialogOption.OnAnimationComplete() {
					@Override
					public void onComplete() {
						finish();
					}
				});
				dialog.show();

			}

			@Override
			public void onError(Object response) {
					// On error only the loading dialog closes, so the form stays filled for
					// another try.
					myDialogLoading.dismiss();
			}
		});
	}

	public boolean canWriteOnMainTrhead() {

		// True before any send click, or while the manager is still in init; false once it has
		// moved on.
		if (sendReportManager == null) return true;
		return (sendReportManager.currentState == SendReportManager.State.init);
	}



}
