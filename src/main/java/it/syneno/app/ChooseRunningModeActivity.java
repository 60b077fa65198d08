/*
 * Lets the user change the running algorithm of the connected vest by checking a radio button,
 * sends the change over BLE, and waits for the vest to answer. onCreate fills the radios from
 * sessionManager.selectedTechAir. TECH_5_PLASMA and TECH_OFF_ROAD vests get three fixed
 * algorithms, with each radio's tag holding its algorithm name; other vests get two radios, one
 * for the running algorithm and one for the alternative. Checking a radio opens a confirm dialog,
 * and confirming writes a packet, sets waitRespone and shows the loading dialog. While waitRespone
 * is true, onCharacteristicChange and onDisconnected hand the result to onCompleteSwitch.
 * setChecked changes the selection from code without starting the confirm flow.
 */
package it.syneno.app;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import entities.TechAir;
import entities.User;

import supportUI.MyDialog;

import tools.GattAttributes;
import tools.Utils;
import tools.manager.BleManager;
import tools.manager.SessionManager;

/**
 * onCreate assigns the activity to the inherited listener field, and the BleEvent callbacks below
 * read the vest's answer while a switch is pending.
 */
public class ChooseRunningModeActivity
        extends ListenerBleEventActivity
        implements ListenerBleEventActivity.BleEvent {

    private final String TAG = getClass().getSimpleName();
    SessionManager sessionManager;
    MyDialog dialogLoading;
    RadioGroup radioGroup;
    BleManager bleManager;
    Context context;
    /**
     * runningRadio shows the algorithm now running and is re-checked after a cancel or failure;
     * alternativeRadio is assigned only in the two-radio layout and stays null for three-algorithm
     * vests.
     */
    RadioButton runningRadio, alternativeRadio;

    /**
     * True from the moment the switch packet is sent until a response packet arrives; the BLE
     * callbacks and canWriteOnMainTrhead check it.
     */
    boolean waitRespone = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_running_mode);

        sessionManager = SessionManager.getInstance(this);
        bleManager = BleManager.getInstace(this);
        listener = this;
        context = this;

        SessionManager sessionManager = SessionManager.getInstance(this);
        User user = sessionManager.currentUser;
        radioGroup = findViewById(R.id.radio);
        RadioButton firstRadio = findViewById(R.id.radio0);
        RadioButton secondRadio = findViewById(R.id.radio1);
        RadioButton thirdRadio = findViewById(R.id.radio2);

        // The loading dialog can be cancelled, and cancelling it finishes the activity, which
        // abandons any pending response.
        dialogLoading = new MyDialog(this, R.layout.dialog_loading, null);
        dialogLoading.dialog.setCancelable(true);
        dialogLoading.dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });

        // Every programmatic check below goes through setChecked, which detaches this listener, so
        // the initial selection does not open the confirm dialog.
        radioGroup.setOnCheckedChangeListener(onCheckedChangeListener);

        //Setto il testo +il colore alle radio
        String firstAlgorithm = "";
        String firstText = "";

        // With no selectedTechAir both strings stay empty, and the spans below cover the empty
        // range 0 to 0.
        if (sessionManager.selectedTechAir != null) {
            firstAlgorithm = sessionManager.selectedTechAir.getRunningAlgorithm();
            firstText = firstAlgorithm + "\n" + sessionManager.selectedTechAir.getAlgorithmDescription(firstAlgorithm);
        }

        // The name is a prefix of firstText. For a 6-character name and a 10-character
        // description, firstText has 17 characters: the 0.8 size span covers indexes 6 to 17 (the
        // newline and description), and white covers 0 to 6 (the name).
        SpannableString firstSS = new SpannableString(firstText);
        firstSS.setSpan(new RelativeSizeSpan(0.8f), firstAlgorithm.length(), firstText.length(), 0);
        firstSS.setSpan(new ForegroundColorSpan(Color.WHITE), 0, firstAlgorithm.length(), 0);

        // With no connected vest nothing below runs, so the radios keep their layout text and have
        // no tags.
        if (sessionManager.connectedTechAir != null) {
            Utils.TechVestType techVestType = Utils.getTechVestType(sessionManager.connectedTechAir);
            // In this branch the running algorithm picks the checked radio: STREET checks the
            // first and RACE the second, and any other name checks the third (OFF_ROAD).
            // Descriptions are read from selectedTechAir.
            switch (techVestType) {
                case TECH_5_PLASMA: {
                    Log.e(TAG, "onCreate: ===>=>=>=>=>=>=>=> " + firstAlgorithm);
                    if (firstAlgorithm.equalsIgnoreCase(Utils.TECH_AIR_ALGORITHM_NAME.STREET.value)) {
                        setChecked(firstRadio);
                        runningRadio = firstRadio;
                    } else if (firstAlgorithm.equalsIgnoreCase(Utils.TECH_AIR_ALGORITHM_NAME.RACE.value)) {
                        setChecked(secondRadio);
                        runningRadio = secondRadio;
                    } else {
                        runningRadio = thirdRadio;
                        setChecked(thirdRadio);
                    }

                    String algorithmDescStreet = Utils.TECH_AIR_ALGORITHM_NAME.STREET.value + "\n" + sessionManager.selectedTechAir.getAlgorithmDescription(Utils.TECH_AIR_ALGORITHM_NAME.STREET.value);
                    String algorithmDescRace = Utils.TECH_AIR_ALGORITHM_NAME.RACE.value + "\n" + sessionManager.selectedTechAir.getAlgorithmDescription(Utils.TECH_AIR_ALGORITHM_NAME.RACE.value);
                    String algorithmDescOffRoad = Utils.TECH_AIR_ALGORITHM_NAME.OFF_ROAD.value + "\n" + sessionManager.selectedTechAir.getAlgorithmDescription(Utils.TECH_AIR_ALGORITHM_NAME.OFF_ROAD.value);

                    // confirmSwitchRunningMode maps these tags to the value of the packet's last
                    // byte, and onCharacteristicChange stores the checked tag as the new running
                    // algorithm.
                    firstRadio.setTag(Utils.TECH_AIR_ALGORITHM_NAME.STREET.value);
                    secondRadio.setTag(Utils.TECH_AIR_ALGORITHM_NAME.RACE.value);
                    thirdRadio.setTag(Utils.TECH_AIR_ALGORITHM_NAME.OFF_ROAD.value);

                    Spannable offRoadDescription = getSpannableDescriptionColorText(algorithmDescOffRoad, Utils.TECH_AIR_ALGORITHM_NAME.OFF_ROAD.value);
                    Spannable raceDescription = getSpannableDescriptionColorText(algorithmDescRace, Utils.TECH_AIR_ALGORITHM_NAME.RACE.value);
                    Spannable streetDescription = getSpannableDescriptionColorText(algorithmDescStreet, Utils.TECH_AIR_ALGORITHM_NAME.STREET.value);
                    firstRadio.setText(streetDescription, TextView.BufferType.SPANNABLE);
                    secondRadio.setText(raceDescription, TextView.BufferType.SPANNABLE);
                    thirdRadio.setText(offRoadDescription, TextView.BufferType.SPANNABLE);
                    // Only the two three-algorithm branches make the third radio visible.
                    thirdRadio.setVisibility(View.VISIBLE);
                    break;
                }

                case TECH_OFF_ROAD: {
                    Log.e(TAG, "onCreate: ===>=>=>=>=>=>=>=> " + firstAlgorithm);
                    // Same layout with ENDURO, RALLY and STREET. A running algorithm that matches
                    // neither of the first two checks the STREET radio.
                    if (firstAlgorithm.equalsIgnoreCase(Utils.TECH_AIR_ALGORITHM_NAME.ENDURO.value)) {
                        setChecked(firstRadio);
                        runningRadio = firstRadio;
                    } else if (firstAlgorithm.equalsIgnoreCase(Utils.TECH_AIR_ALGORITHM_NAME.RALLY.value)) {
                        setChecked(secondRadio);
                        runningRadio = secondRadio;
                    } else {
                        runningRadio = thirdRadio;
                        setChecked(thirdRadio);

                    }

                    String algorithmDescEnduro = Utils.TECH_AIR_ALGORITHM_NAME.ENDURO.value + "\n" + sessionManager.selectedTechAir.getAlgorithmDescription(Utils.TECH_AIR_ALGORITHM_NAME.ENDURO.value);
                    String algorithmDescRally = Utils.TECH_AIR_ALGORITHM_NAME.RALLY.value + "\n" + sessionManager.selectedTechAir.getAlgorithmDescription(Utils.TECH_AIR_ALGORITHM_NAME.RALLY.value);
                    String algorithmDescStreet = Utils.TECH_AIR_ALGORITHM_NAME.STREET.value + "\n" + sessionManager.selectedTechAir.getAlgorithmDescription(Utils.TECH_AIR_ALGORITHM_NAME.STREET.value);
                    firstRadio.setTag(Utils.TECH_AIR_ALGORITHM_NAME.ENDURO.value);
                    secondRadio.setTag(Utils.TECH_AIR_ALGORITHM_NAME.RALLY.value);
                    thirdRadio.setTag(Utils.TECH_AIR_ALGORITHM_NAME.STREET.value);

                    Spannable enduroDescription = getSpannableDescriptionColorText(algorithmDescEnduro, Utils.TECH_AIR_ALGORITHM_NAME.ENDURO.value);
                    Spannable rallyDescription = getSpannableDescriptionColorText(algorithmDescRally, Utils.TECH_AIR_ALGORITHM_NAME.RALLY.value);
                    Spannable streetDescription = getSpannableDescriptionColorText(algorithmDescStreet, Utils.TECH_AIR_ALGORITHM_NAME.STREET.value);
                    firstRadio.setText(enduroDescription, TextView.BufferType.SPANNABLE);
                    secondRadio.setText(rallyDescription, TextView.BufferType.SPANNABLE);
                    thirdRadio.setText(streetDescription, TextView.BufferType.SPANNABLE);
                    thirdRadio.setVisibility(View.VISIBLE);
                    break;
                }

                // Two-radio layout with the running and alternative algorithms. If the running
                // name compares above the alternative (for example "B…" against "A…"), the else
                // branch puts the alternative on the first radio and the running one on the
                // second, which is the one checked.
                default: {
                    String secondAlgorithm = sessionManager.selectedTechAir.getAlternativeAlgorithm();
                    Log.e(TAG, "onCreate: =====>=alterNative Algorithm ==> " + secondAlgorithm);
                    String ss = secondAlgorithm + "\n" + sessionManager.selectedTechAir.getAlgorithmDescription(secondAlgorithm);
                    SpannableString secondSS = new SpannableString(ss);
                    secondSS.setSpan(new RelativeSizeSpan(0.8f), secondAlgorithm.length(), ss.length(), 0);
                    secondSS.setSpan(new ForegroundColorSpan(Color.WHITE), 0, secondAlgorithm.length(), 0);
                    // Radios are ordered alphabetically by algorithm name
                    if (firstAlgorithm.compareToIgnoreCase(secondAlgorithm) < 0) {
                        setChecked(firstRadio);
                        firstRadio.setTag(firstAlgorithm);
                        secondRadio.setTag(secondAlgorithm);
                        firstRadio.setText(firstSS);
                        secondRadio.setText(secondSS);
                        runningRadio = firstRadio;
                        alternativeRadio = secondRadio;
                    } else {
                        setChecked(secondRadio);
                        secondRadio.setTag(firstAlgorithm);
                        firstRadio.setTag(secondAlgorithm);
                        firstRadio.setText(secondSS);
                        secondRadio.setText(firstSS);
                        runningRadio = secondRadio;
                        alternativeRadio = firstRadio;
                    }
                    break;
                }
            }
        }
    }

    /**
     * The text must start with the name. Unlike firstSS in onCreate, this colours the description
     * white, not the name: the size and colour spans both run from the name's length to the end. A
     * name longer than the text gives a start past the end, and setSpan throws
     * IndexOutOfBoundsException.
     */
    private Spannable getSpannableDescriptionColorText(String algorithmDescStreet, String streetRunningAlgorithm) {
        SpannableString streetSNRiding = new SpannableString(algorithmDescStreet);
        streetSNRiding.setSpan(new RelativeSizeSpan(0.8f), streetRunningAlgorithm.length(), algorithmDescStreet.length(), 0);
        streetSNRiding.setSpan(new ForegroundColorSpan(getColor(R.color.white)), streetRunningAlgorithm.length(), algorithmDescStreet.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return streetSNRiding;
    }

    /**
     * Fires only for checks made by the user, since setChecked detaches it. The newly checked
     * radio goes into the confirm flow.
     */
    RadioGroup.OnCheckedChangeListener onCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            RadioButton radioButton = group.findViewById(checkedId);
            confirmSwitchRunningMode(radioButton);
        }
    };

    public void onClickLeftButton(View view) {
        finish();
    }

    /**
     * The selection has already moved to the new radio. Both early returns move it back to
     * runningRadio and show a toast, so no packet is sent without a connected vest.
     */
    private void confirmSwitchRunningMode(RadioButton radioButton) {
        if (sessionManager.connectedTechAir == null) {
            setChecked(runningRadio);
            Toast.makeText(this, R.string.no_vest_connected, Toast.LENGTH_SHORT).show();
            return;
        }

        if (sessionManager.connectedTechAir.getState() == TechAir.StateTechAir.disconnected) {
            setChecked(runningRadio);
            Toast.makeText(this, R.string.no_vest_connected, Toast.LENGTH_SHORT).show();
            return;
        }

        // The options are set after the dialog is built, and updateContentView runs only once
        // every option is set, just before show.
        MyDialog.MyDialogOption option = new MyDialog.MyDialogOption();
        MyDialog dialogConfirm = new MyDialog(this, R.layout.dialog_2_buttons, option);

        option.setTitle(getResources().getString(R.string.Choose_running_mode));
        option.setMessage(getResources().getString(R.string.Are_you_sure_choose_running_mode));
        option.setButtonTitleCancel(getResources().getString(R.string.Cancel));
        option.setButtonTitleConfirm(getResources().getString(R.string.Yes_proceed));

        option.setResTitle(R.id.dialogTitle);
        option.setResMessage(R.id.dialogMessage);
        option.setResButtonConfirm(R.id.dialogBtnConfirm);
        option.setResButtonCancel(R.id.dialogBtnCancel);

        option.setOnClickListenerCancel(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling moves the check back to the running algorithm.
                dialogConfirm.dismiss();
                setChecked(runningRadio);
            }
        });

        option.setOnClickListenerConfirm(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogConfirm.dismiss();
                // The flag is set before the write, so a quick reply is not dropped by the
                // waitRespone check in onCharacteristicChange.
                waitRespone = true;

                Utils.TechVestType techVestType = Utils.getTechVestType(sessionManager.connectedTechAir);
                if (techVestType.equals(Utils.TechVestType.TECH_OFF_ROAD) || techVestType.equals(Utils.TechVestType.TECH_5_PLASMA)) {

                    // Last byte selects the algorithm slot
                    byte packet[] = new byte[]{0x31, 0x02, (byte) 0xCD, 0x00};
                    // This needs a tag on the radio, which only the three-algorithm branches set.
                    // For example, choosing RACE on TECH_5_PLASMA sets packet[3] to 0x02, and
                    // RALLY on TECH_OFF_ROAD does the same. Names that match no case fall to 0x03.
                    Utils.TECH_AIR_ALGORITHM_NAME techairAlgorithm = Utils.TECH_AIR_ALGORITHM_NAME.getValueOf(radioButton.getTag().toString());

                    if (techVestType.equals(Utils.TechVestType.TECH_5_PLASMA)) {
                        switch (techairAlgorithm) {
                            case STREET:
                                packet[3] = 0x01;
                                break;
                            case RACE:
                                packet[3] = 0x02;
                                break;
                            case OFF_ROAD:
                            default:
                                packet[3] = 0x03;
                                break;
                        }
                    } else {
                        switch (techairAlgorithm) {
                            case ENDURO:
                                packet[3] = 0x01;
                                break;
                            case RALLY:
                                packet[3] = 0x02;
                                break;
                            case STREET:
                            default:
                                packet[3] = 0x03;
                                break;
                        }
                    }
                    BleManager.getInstace(context).write(packet, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                } else
                    BleManager.getInstace(context).write(GattAttributes.PACK_SWITCH_ALGORITHM, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                // The loading dialog stays up until a BLE callback dismisses it or the user
                // cancels it.
                dialogLoading.show();
            }
        });
        dialogConfirm.updateContentView();
        dialogConfirm.show();
    }

    /**
     * The listener is detached while the check changes, so setting the state from code does not
     * open the confirm dialog. A null radio clears the whole group.
     */
    private void setChecked(RadioButton runningRadio) {
        radioGroup.setOnCheckedChangeListener(null);
        if (runningRadio != null)
            runningRadio.setChecked(true);
        else
            radioGroup.clearCheck();
        radioGroup.setOnCheckedChangeListener(onCheckedChangeListener);
    }

    /**
     * On success, two-radio vests move the check to alternativeRadio, because the algorithms have
     * swapped; three-algorithm vests already show the chosen radio. The success dialog finishes
     * the activity when its animation completes. On failure the check returns to runningRadio and
     * an error dialog appears.
     */
    private void onCompleteSwitch(boolean success) {
        dialogLoading.dismiss();
        if (success) {
            Utils.TechVestType techVestType = Utils.getTechVestType(sessionManager.connectedTechAir);
            if (!techVestType.equals(Utils.TechVestType.TECH_OFF_ROAD) && !techVestType.equals(Utils.TechVestType.TECH_5_PLASMA)) {
                setChecked(alternativeRadio);
            }

            MyDialog dialogSuccess = new MyDialog(context);
            dialogSuccess.option.setOnCompleteAnimation(new MyDialog.MyDialogOption.OnAnimationComplete() {
                @Override
                public void onComplete() {
                    finish();
                }
            });
            dialogSuccess.show();

        } else {
            setChecked(runningRadio);
            MyDialog.MyDialogOption option = new MyDialog.MyDialogOption();
            MyDialog dialogFailure = new MyDialog(context, R.layout.dialog_error_message, option);
            option.setMessage(getResources().getString(R.string.error_generic));
            option.setResAnimation(R.id.lottieAnimation);
            option.setResMessage(R.id.dialogMessage);
            option.setResButtonConfirm(R.id.dialogBtnConfirm);
            option.setResButtonCancel(R.id.dialogBtnCancel);
            option.setLoop(false);

            option.setOnClickListenerCancel(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogFailure.dismiss();
                    setChecked(runningRadio);
                }
            });

            // Confirm checks alternativeRadio directly rather than through setChecked, so the
            // group listener fires and the confirm dialog opens again; for three-algorithm vests
            // alternativeRadio is null and nothing happens.
            option.setOnClickListenerConfirm(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogFailure.dismiss();
                    if (alternativeRadio != null)
                        alternativeRadio.setChecked(true);
                }
            });
            dialogFailure.updateContentView();
            dialogFailure.show();

        }
    }

    //    ---------------- BLE -----------------
    public boolean canWriteOnMainTrhead() {
        // Returns false while a switch response is pending and true otherwise.
        return (waitRespone) ? false : true;
    }

    @Override
    public void onTurnedOffBluetooth() {

    }

    @Override
    public void deviceNotFounded(String SerialNumber) {

    }

    @Override
    public void onDisconnected(String SerialNumber) {
        // Only while a switch is pending. A disconnect whose reported serial contains the selected
        // vest's serial counts as a failed switch.
        if (!waitRespone) return;
        if (sessionManager.selectedTechAir == null) return;

        if (SerialNumber.contains(sessionManager.selectedTechAir.getSerialNumber())) {
            dialogLoading.dismiss();
            onCompleteSwitch(false);
        }
    }

    @Override
    public void onConnected(String SerialNumber) {

    }

    @Override
    public void onNotifyChanged(String SerialNumber) {

    }

    @Override
    public void onCharacteristicChange(String SerialNumber, byte[] packet, String uuid) {
        // This handles only packets on the one characteristic UUID below from the connected vest.
        // Packets shorter than 4 bytes are ignored and the wait goes on. Any other packet of 4 or
        // more bytes ends the wait, as success or as failure.
        if (!waitRespone) return;
        if (sessionManager.connectedTechAir == null) return;
        if (!uuid.equals("b2a72b09-0481-47fc-8b99-6f8d4dd67c29"))
            return;

        if (SerialNumber.contains(sessionManager.connectedTechAir.getSerialNumber()) && packet.length >= 4) {
            byte header = packet[2];
            byte success = packet[3];

            // Success means byte 2 equals CMD_RESPONSE_SWITCH_ALGORITHM and byte 3 is zero;
            // anything else goes to the failure branch.
            if (header == GattAttributes.CMD_RESPONSE_SWITCH_ALGORITHM && success == 0) {
                waitRespone = false;
                // The session's algorithms are updated between the disconnect and the reconnect.
                // Two-radio vests simply swap running and alternative. Three-algorithm vests take
                // the checked radio's tag as the new running algorithm: on TECH_5_PLASMA running
                // STREET with RACE chosen, running becomes RACE and alternative becomes STREET.
                bleManager.disconnect(true);
                String tmpAlert = sessionManager.connectedTechAir.getAlternativeAlgorithm();
                Utils.TechVestType techVestType = Utils.getTechVestType(sessionManager.connectedTechAir);
                if (techVestType.equals(Utils.TechVestType.TECH_OFF_ROAD) || techVestType.equals(Utils.TechVestType.TECH_5_PLASMA)) {
                    RadioButton checkedRadio = radioGroup.findViewById(radioGroup.getCheckedRadioButtonId());
                    if (checkedRadio != null && checkedRadio.getTag() != null)
                        tmpAlert = checkedRadio.getTag().toString();
                }
                String tmpRun = sessionManager.connectedTechAir.getRunningAlgorithm();
                sessionManager.connectedTechAir.setRunningAlgorithm(tmpAlert);
                sessionManager.connectedTechAir.setAlternativeAlgorithm(tmpRun);
                // Reconnects to the same vest by serial number, using the CONNECTING procedure.
                bleManager.connectToDeviceWithSerialNumber(sessionManager.connectedTechAir.getSerialNumber(), null, TAG, false, Utils.ScanVestProcedureFor.CONNECTING);
                dialogLoading.dismiss();
                onCompleteSwitch(true);
            } else {
                waitRespone = false;
                dialogLoading.dismiss();
                onCompleteSwitch(false);
            }
        }
    }

    @Override
    public void onCharacteristicWrite(String SerialNumber, byte[] packet, String uuid) {

    }

    @Override
    public void onCharacteristicWriteFailure(String SerialNumber, byte[] packet, String uuid) {

    }

    @Override
    public void onServicesDiscovered(String SerialNumber) {

    }
}
