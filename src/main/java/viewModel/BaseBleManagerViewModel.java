/*
 * Decodes BLE notifications from an airbag vest into cached fields and LiveData streams, and
 * starts firmware and device-record API calls inherited from FirebaseApiModel.
 * onBleCharacteristicChange routes each notification by characteristic UUID: status bytes go to
 * onSystemStatusChanged, command replies are split by the command code at byte 2, and the TECH_10
 * LED characteristic goes to onCommandWledChanged. Algorithm names, firmware string, crash count,
 * working counter and date arrive in separate replies and build up in instance fields.
 * checkTech7VestFirmware reads those fields, so it is retried after each relevant reply and, once
 * it picks a variant, does not call the API again until setState(disconnected) clears the cache.
 */
package viewModel;

import android.util.Log;
import android.util.Pair;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.android.gms.common.util.Hex;

import entities.TechAir;

import it.syneno.MyApplication;
import it.syneno.TechAirInfo;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import tools.GattAttributes;
import tools.PrintLog;
import tools.Utils;
import tools.manager.SessionManager;

public class BaseBleManagerViewModel extends FirebaseApiModel {
    private final String TAG = "BaseBleManagerViewModel";
    /**
     * Stays null until a status notification decodes ride status 0 or 1 or setState is called, so
     * the state posted at the end of onSystemStatusChanged can be null.
     */
    private TechAir.StateTechAir state;
    /**
     * An empty string means the name has not been read yet; setState(disconnected) resets it to
     * empty.
     */
    private String runningAlgorithm = "";
    private String alternativeAlgorithm = "";
    /**
     * checkTech7VestFirmware returns early while this is null or empty, so it only becomes ready
     * once a firmware reply has been parsed.
     */
    private String firmware = "";

    private final MutableLiveData<Pair<Utils.TechVestType, TechAir.StateTechAir>> onTechVestStateChanged = new MutableLiveData();
    private final MutableLiveData<TechAirInfo.TechAirSystemStatus> onTechSystemStatusChanged = new MutableLiveData();
    private final MutableLiveData<Pair<Utils.TechVestType, String>> onTechRunningModeChanged = new MutableLiveData<>();
    /**
     * Protected so subclasses can post to it; observers get the read-only view from
     * onTech10LedBatteryLevelChanged.
     */
    protected MutableLiveData<Integer> onTech10LedBetteryLevelChanged = new MutableLiveData<>();

    private int batteryCharge;
    private int numCrash;
    private int leftDeployments;
    private int availableDeployments;
    /**
     * Holds the big-endian 32-bit value from the WORKING_MINUTES reply, or -1 after a disconnect.
     */
    private int workingHours;
    private boolean doubleInflation;
    private int infl1;
    private int infl2;
    private int tech10WledBatteryLevel;
    public LiveData<Integer> onTech10LedBatteryLevelChanged() {
        return onTech10LedBetteryLevelChanged;
    }
    private String firmware_tech10_display;

    /**
     * Once set, checkTech7VestFirmware returns at once; it is set only when a variant is chosen
     * and is cleared only by setState(disconnected).
     */
    private boolean isTech7FirmwareCheckApiHit = false;
    /**
     * -1 means no date reply has been decoded since the last disconnect.
     */
    private long epoch = -1;
    protected SessionManager sessionManager;

    public LiveData<TechAirInfo.TechAirSystemStatus> onTechSystemStatusChanged() {
        return onTechSystemStatusChanged;
    }

    /**
     * Fetches the shared SessionManager with the application context; some handlers later replace
     * or shadow it with getSessionManager().
     */
    BaseBleManagerViewModel(){
        sessionManager= SessionManager.getInstance(MyApplication.getContext());
    }
    /**
     * Dispatches by UUID string; an unknown UUID falls through the switch and nothing changes.
     */
    protected void onBleCharacteristicChange(String serialNumber, Utils.TechVestType techVestType, byte[] value, String UUID) {
        PrintLog.e(TAG, "onBleCharacteristicChange: "+ UUID );
        switch (UUID) {
            case "3c1689d4-2184-41e9-b9db-43efe45291e3":
                onSystemStatusChanged(serialNumber, techVestType, value);
                break;
            case "0000fe41-8e22-4541-9d4c-21edae82ed19":
                onCommandWledChanged(techVestType, value);
                break;
            case "b2a72b09-0481-47fc-8b99-6f8d4dd67c29":
                // Each command branch below checks its own minimum length, so every index it reads
                // exists; shorter replies are ignored without error.
                if (value.length >= 3) {
                    // value[2] holds the command code of the reply
                    if (value[2] == GattAttributes.CMD_RESPONSE_SERVER_READ_FIRMWARE) {
                        if (value.length >= 18) {
                            onCmdResponseServerReadFirmware(techVestType, value);
                        }
                    } else if (value[2] == GattAttributes.CMD_RESPONSE_SERVER_READ_NUM_CRASH) {
                        if (value.length >= 5) {
                            // The byte is signed, so a raw value above 127 becomes negative.
                            numCrash = (int) value[4];
                        }
                    } else if (value[2] == GattAttributes.CMD_RESPONSE_SERVER_READ_WORKING_MINUTES) {
                        if (value.length >= 8) {
                            // Big-endian assembly of bytes 4 to 7; for example 00 00 01 2C gives
                            // 300. A set top bit makes the result negative.
                            workingHours = (value[4] & 0xFF) << 24 | (value[5] & 0xFF) << 16 | (value[6] & 0xFF) << 8 | (value[7] & 0xFF);
                            PrintLog.d(TAG, "WORKING_MINUTES =====> "+workingHours);
                        }
                    }else if(value[2]==GattAttributes.CMD_RESPONSE_SERVER_READ_ALTERNATIVE_ALGORITHM_NAME){
                        if (value.length >= 5) onCmdReadAlternativeAlgorithmName(techVestType,value);
                    } else if (value[2] == GattAttributes.CMD_RESPONSE_SERVER_READ_RUNNING_ALGORITHM_NAME) {
                        if (value.length >= 5) onCmReadRunningAlgorithmName(techVestType,value);
                    }else if(value[2]==GattAttributes.CMD_RESPONSE_READ_DATE) {
                        if(value.length>=8){
                            // Bytes 4 to 7 read as a signed big-endian int, widened to long; for
                            // example 00 00 00 3C gives 60.
                            epoch = java.nio.ByteBuffer.wrap(new byte[] {value[4], value[5], value[6], value[7]}).order(ByteOrder.BIG_ENDIAN).getInt();
                            PrintLog.i("readData",String.valueOf(epoch));
                        }
                    }
                }
                break;
            case "3c1689d5-2184-41e9-b9db-43efe45291e3":
                if (value.length >= 13) {
                    byte[] imuTilt = new byte[]{value[0], value[1]};
                    String imuTiltString = Hex.bytesToStringUppercase(imuTilt);
                    byte[] geeForce = new byte[]{value[2], value[3]};
                    short geeForceShort = ByteBuffer.wrap(geeForce).order(ByteOrder.LITTLE_ENDIAN).getShort();
                    byte[] xPitch = new byte[]{value[4], value[5]};
                    short xPitchShort = ByteBuffer.wrap(xPitch).order(ByteOrder.LITTLE_ENDIAN).getShort();
                    byte[] yRoll = new byte[]{value[6], value[7]};
                    short yRollShort = ByteBuffer.wrap(yRoll).order(ByteOrder.LITTLE_ENDIAN).getShort();
                    byte[] speedTech = new byte[]{value[8], value[9]};
                    short speedTechShort = ByteBuffer.wrap(speedTech).order(ByteOrder.LITTLE_ENDIAN).getShort();
                    byte[] tempInspeed = new byte[]{value[10], value[11]};
                    short tempInspeedShort = ByteBuffer.wrap(tempInspeed).order(ByteOrder.LITTLE_ENDIAN).getShort();
                    byte battery = value[12];
                }
                break;
        }
    }

    /**
     * Reads a name starting at byte 4 and updates runningAlgorithm; the caller guarantees at least
     * five bytes.
     */
    private void onCmReadRunningAlgorithmName(Utils.TechVestType techVestType,byte[] value){
        byte temp = value[4];
        int i = 4;
        // name ends at a NUL or space byte
        for (; i + 1 < value.length && temp != 0x00 && temp != 0x20; ) {
            temp = value[++i];
        }
        // The end is i when a terminator was found, giving "RAC" in the trace above, and i + 1
        // otherwise, so the name then runs to the end of the array. A terminator at byte 4 gives
        // an empty name.
        runningAlgorithm = new String(Arrays.copyOfRange(value, 4, (temp == 0x00 || temp == 0x20) ? i : i + 1), StandardCharsets.UTF_8);
        // On TECH_5_PLASMA an ADVENTURE name is stored as OFF_ROAD, which is the form
        // checkTech7VestFirmware and the mode mapping use.
        if (techVestType.equals(Utils.TechVestType.TECH_5_PLASMA) && runningAlgorithm.equalsIgnoreCase(Utils.TECH_AIR_ALGORITHM_NAME.ADVENTURE.value)) {
            runningAlgorithm = Utils.TECH_AIR_ALGORITHM_NAME.OFF_ROAD.value;
        }
        PrintLog.d(TAG, "runningAlgorithm ====>>=>=>"+ runningAlgorithm);
        // A TECH_7 vest retries the variant check because this reply may be the last piece it was
        // waiting for.
        if (techVestType.equals(Utils.TechVestType.TECH_7)) {
            if (sessionManager != null && sessionManager.selectedTechAir != null)
                checkTech7VestFirmware(sessionManager.selectedTechAir);
        }
    }

    /**
     * Same scan as onCmReadRunningAlgorithmName, writing alternativeAlgorithm instead.
     */
    private void onCmdReadAlternativeAlgorithmName(Utils.TechVestType techVestType,byte[] value){
        byte temp = value[4];
        int i = 4;
        // name ends at a NUL or space byte
        for (; i + 1 < value.length && temp != 0x00 && temp != 0x20; ) {
            temp = value[++i];
        }
        alternativeAlgorithm = new String(Arrays.copyOfRange(value, 4, (temp == 0x00 || temp == 0x20) ? i : i + 1), StandardCharsets.UTF_8);
        PrintLog.d(TAG, "alternativeAlgorithm ====> "+alternativeAlgorithm);
        // Any name that contains "none", in any case, is stored as empty, so it cannot match the
        // algorithm names in checkTech7VestFirmware.
        if (alternativeAlgorithm.toLowerCase().contains("none")) {
            alternativeAlgorithm = "";
        }
        if (techVestType.equals(Utils.TechVestType.TECH_7)) {
            if (sessionManager != null && sessionManager.selectedTechAir != null)
                checkTech7VestFirmware(sessionManager.selectedTechAir);
        }

    }
    // NOTE:********Event call backs*****************

    public void applyCharacteristicsUuidSystemStatusChanges(TechAirInfo.TechAirSystemStatus techAirInfo) {
        // postValue can be called from a BLE callback thread; LiveData delivers the value on the
        // main thread.
        onTechSystemStatusChanged.postValue(techAirInfo);
    }

    private String getFirmware() {
        return firmware;
    }
    private boolean getIsDoubleInflation() {
        return doubleInflation;
    }
    // NOTE:********Private Method*****************
    private void onCmdResponseServerReadFirmware(Utils.TechVestType techVestType, byte[] value) {
        String mainControlBoard1 = new String(new byte[]{value[4], value[5]}, StandardCharsets.UTF_8);
        String mainControlBoard2 = new String(new byte[]{value[6], value[7]}, StandardCharsets.UTF_8);
        String airBoard = new String(new byte[]{value[8], value[9]}, StandardCharsets.UTF_8);
        String btBoard = new String(new byte[]{value[10], value[11], value[12], value[13]}, StandardCharsets.UTF_8);
        String characteristicLevel = new String(new byte[]{value[14]}, StandardCharsets.UTF_8);
        String bleResource = new String(new byte[]{value[15], value[16]}, StandardCharsets.UTF_8);

        // Slices 4-5, 6-7, 8-9, 10-13, 14 and 15-16 are text, and byte 17 is appended as a signed
        // decimal number. For example "01","02","03","0004","5","06" and 7 give
        // "01.02.03.0004.5.06.7".
        String firmwareVersion = mainControlBoard1 + "." +
                mainControlBoard2 + "." +
                airBoard + "." +
                btBoard + "." +
                characteristicLevel + "." +
                bleResource + "." +
                value[17];

        // Refreshes the field before it is read below to find the selected vest.
        sessionManager = getSessionManager();
        callUpdateTechAirFirmware(firmwareVersion);

        Log.i(TAG, " firmware==============================================> :))))))) "+firmwareVersion);
        // TECH_7 vests skip the generic version check; their check happens in
        // checkTech7VestFirmware once the algorithm names are known.
        if(!techVestType.equals(Utils.TechVestType.TECH_7)){
            callCheckFirmwareVersion();
        }
        // Must be stored before the call below, because checkTech7VestFirmware returns early while
        // firmware is empty. The call runs for every vest type, but it returns unless the vest
        // reports type 6.
        firmware= firmwareVersion;
        if (sessionManager != null && sessionManager.selectedTechAir != null) {
            checkTech7VestFirmware(sessionManager.selectedTechAir);
        }
    }
    /**
     * Decodes the packed status bytes; each block only runs when the array is long enough for the
     * bytes it reads.
     */
    private void onSystemStatusChanged(String deviceId, Utils.TechVestType techVestType, byte[] systemStatusCharacteristic) {
        if (systemStatusCharacteristic.length > 0)
            batteryCharge = (int) systemStatusCharacteristic[0];
        if (systemStatusCharacteristic.length > 1) {
            // Takes bits 5 to 7 of byte 1: 0x20 gives 1 (armed) and 0x00 gives 0 (disarmed). Other
            // values, such as 0x40 giving 2, or any byte with its top bit set, leave state
            // unchanged.
            byte rideStatus = (byte) ((systemStatusCharacteristic[1] >> 5) & 0xFF);
            if (rideStatus == 0) {
                state = TechAir.StateTechAir.disarmed;
            } else if (rideStatus == 1) {
                state = TechAir.StateTechAir.armed;
            }
        }

        // Deployment and inflation fields need six bytes, and riding mode needs a seventh; the
        // state is only posted from here.
        if (systemStatusCharacteristic.length >= 6) {
            doubleInflation = ((systemStatusCharacteristic[1] >> 4) & 0b1) == 1;
            // Bits 4 to 6 of the byte; for example 0x30 gives 3. The same extraction from byte 4
            // fills availableDeployments.
            leftDeployments = (systemStatusCharacteristic[2] >> 4) & Integer.parseInt("00000111", 2);
            availableDeployments = (systemStatusCharacteristic[4] >> 4) & Integer.parseInt("00000111", 2);
            // With byte 5 = 0x68, infl1 takes bits 3 to 4 (104 >> 3 = 13, & 3 = 1) and infl2 takes
            // bits 5 to 6 (104 >> 5 = 3, & 3 = 3).
            infl1 = (systemStatusCharacteristic[5] >> 3) & Integer.parseInt("00000011", 2);
            infl2 = (systemStatusCharacteristic[5] >> 5) & Integer.parseInt("00000011", 2);

            Log.d(TAG, "numCrash ============> " + numCrash);
            Log.d(TAG, "leftDeployments ==========> " + leftDeployments);
            Log.d(TAG, "availableDeployments =======> " + availableDeployments);
            Log.d(TAG, "doubleInlation =======> " + doubleInflation);
            Log.d(TAG, "Byte array system =======> " + Arrays.toString(systemStatusCharacteristic));

            // The low two bits of byte 6 name the riding mode, with a different table per vest
            // type. Value 3 keeps the previous runningAlgorithm but still posts it.
            switch (techVestType) {
                case TECH_OFF_ROAD:
                    if (systemStatusCharacteristic.length < 7) break;
                    int RidingMode = systemStatusCharacteristic[6] & 0b11;
                    Log.e(TAG, "setValueFromCharacteristic: RidingMode ==> " + RidingMode);
                    Log.e(TAG, "setValueFromCharacteristic: RidingMode ==> " + Integer.toBinaryString(systemStatusCharacteristic[6]));
                    switch (RidingMode) {
                        case 0:
                            runningAlgorithm = Utils.TECH_AIR_ALGORITHM_NAME.ENDURO.value;
                            break;
                        case 1:
                            runningAlgorithm = Utils.TECH_AIR_ALGORITHM_NAME.RALLY.value;
                            break;
                        case 2:
                            runningAlgorithm = Utils.TECH_AIR_ALGORITHM_NAME.STREET.value;
                            break;
                    }
                    onTechRunningModeChanged.postValue(new Pair<>(techVestType, runningAlgorithm));
                    break;
                case TECH_5_PLASMA:
                    if (systemStatusCharacteristic.length < 7) break;
                    int RidingMode5 = systemStatusCharacteristic[6] & 0b11;
                    PrintLog.e(TAG, "setValueFromCharacteristic: RidingMode ==> " + RidingMode5);
                    PrintLog.e(TAG, "setValueFromCharacteristic: RidingMode binary ==> " + Integer.toBinaryString(systemStatusCharacteristic[6]));
                    switch (RidingMode5) {
                        case 0:
                            runningAlgorithm = Utils.TECH_AIR_ALGORITHM_NAME.STREET.value;
                            break;
                        case 1:
                            runningAlgorithm = Utils.TECH_AIR_ALGORITHM_NAME.RACE.value;
                            break;
                        case 2:
                            runningAlgorithm = Utils.TECH_AIR_ALGORITHM_NAME.OFF_ROAD.value;
                            break;
                    }
                    onTechRunningModeChanged.postValue(new Pair<>(techVestType, runningAlgorithm));
                    break;
                // TECH_7 gets no mode from this byte; its names come from the command replies, so
                // the variant check is just retried here.
                case TECH_7:
                    if (sessionManager != null && sessionManager.selectedTechAir != null)
                        checkTech7VestFirmware(sessionManager.selectedTechAir);
                    break;
            }
            // Overrides armed or disarmed when deployments are exhausted. numCrash comes from a
            // separate reply, so until that reply arrives it is 0 and fired is not reported.
            if ((leftDeployments == 0 || availableDeployments == 0) && numCrash >= 1) {
                state = TechAir.StateTechAir.fired;
            }

            onTechVestStateChanged.postValue(new Pair<>(techVestType, state));
        }
    }

    /**
     * Disconnect clears every cached reading so values from the previous vest cannot leak into the
     * next connection.
     */
    public void setState(TechAir.StateTechAir state) {
        if (state == TechAir.StateTechAir.disconnected) {
            runningAlgorithm = "";
            alternativeAlgorithm = "";
            // -1 marks the counts as unknown, which differs from a real count of zero.
            leftDeployments = -1;
            this.availableDeployments = -1;
            workingHours = -1;
            firmware = "";
            numCrash = 0;
            epoch=-1;
            // Clearing this allows the TECH_7 variant API call to run again on the next
            // connection.
            isTech7FirmwareCheckApiHit= false;
        }
        this.state = state;
        PrintLog.i("setStateeeee", this + " " + state);
    }

    /**
     * Chooses the vest variant from the running and alternative algorithm names, then calls the
     * version API once. It also keeps the stored style and name in step with the vest's
     * double-inflation flag.
     */
    public void checkTech7VestFirmware(TechAir techAir) {
        if (isTech7FirmwareCheckApiHit) return;

        // Only vests whose type is 6 go further; the callers invoke this for any vest type.
        if (techAir.getTechAirType() != 6) return;
        if (getFirmware() == null || getFirmware().isEmpty()) return;
        boolean check_race_algorithm = false, check_offraod_algorithm = false, check_street_algorithm = false;
        // Each flag needs one name in each field. For example, running containing RACE and
        // alternative containing STREET sets check_race_algorithm. Overlaps are possible: STREET
        // in both fields sets the race and off-road flags, and the first branch below, race, wins.
        if ((runningAlgorithm.contains(Utils.TECH_AIR_ALGORITHM_NAME.RACE.value) || runningAlgorithm.contains(Utils.TECH_AIR_ALGORITHM_NAME.STREET.value)) && (alternativeAlgorithm.contains(Utils.TECH_AIR_ALGORITHM_NAME.RACE.value) || alternativeAlgorithm.contains(Utils.TECH_AIR_ALGORITHM_NAME.STREET.value)))
            check_race_algorithm = true;
        if ((runningAlgorithm.contains(Utils.TECH_AIR_ALGORITHM_NAME.STREET.value) || runningAlgorithm.contains(Utils.TECH_AIR_ALGORITHM_NAME.OFF_ROAD.value)) && (alternativeAlgorithm.contains(Utils.TECH_AIR_ALGORITHM_NAME.OFF_ROAD.value) || alternativeAlgorithm.contains(Utils.TECH_AIR_ALGORITHM_NAME.STREET.value)))
            check_offraod_algorithm = true;
        if ((runningAlgorithm.contains(Utils.TECH_AIR_ALGORITHM_NAME.RACE.value) || runningAlgorithm.contains(Utils.TECH_AIR_ALGORITHM_NAME.OFF_ROAD.value)) && (alternativeAlgorithm.contains(Utils.TECH_AIR_ALGORITHM_NAME.RACE.value) || alternativeAlgorithm.contains(Utils.TECH_AIR_ALGORITHM_NAME.OFF_ROAD.value)))
            check_street_algorithm = true;
        // Reads the flag from the TechAir object, not from the doubleInflation field, and picks
        // the "int" region code; otherwise "jp" is used.
        if (techAir.getisDoubleInflation()) {
            if (check_race_algorithm) {
                techAir.setTechVariant(1);
                isTech7FirmwareCheckApiHit =true;
               callCheckTech7FirmwareVersion("int","v1");
            } else if (check_offraod_algorithm) {
                techAir.setTechVariant(2);
                isTech7FirmwareCheckApiHit = true;
                callCheckTech7FirmwareVersion("int","v2");
            } else if (check_street_algorithm) {
                techAir.setTechVariant(3);
                isTech7FirmwareCheckApiHit =true;
                callCheckTech7FirmwareVersion("int", "v3");
            }
            // Runs even when no variant matched, and only calls the update API when the stored
            // style differs, so repeated checks do not resend it.
            if ( techAir.getTechStyle() != 0) {
                techAir.setTechStyle(0);
                techAir.setName("TECH-AIR 7x");
                callUpdateTechAir7NameAndStyle(techAir);
            }
        } else {
            if (check_race_algorithm) {
                techAir.setTechVariant(1);
                isTech7FirmwareCheckApiHit =true;
                callCheckTech7FirmwareVersion("jp","v1");
            } else if (check_offraod_algorithm) {
                techAir.setTechVariant(2);
                isTech7FirmwareCheckApiHit =true;
                callCheckTech7FirmwareVersion("jp","v2");
            } else if (check_street_algorithm) {
                techAir.setTechVariant(3);
                isTech7FirmwareCheckApiHit =true;
                callCheckTech7FirmwareVersion("jp","v3");
            }
            // Style 1 goes with the "jp" branch, in the same way that style 0 goes with "int"
            // above.
            if (techAir.getTechStyle() != 1) {
                techAir.setTechStyle(1);
                techAir.setName("TECH-AIR 7x JAPAN");
                callUpdateTechAir7NameAndStyle(techAir);
            }
        }

    }

    /**
     * Uses a local SessionManager that hides the field, and ignores every notification unless a
     * vest is selected and the connected vest is a TECH_10.
     */
    private void onCommandWledChanged(Utils.TechVestType techVestType, byte[] value) {
        SessionManager sessionManager = getSessionManager();
        if(sessionManager.selectedTechAir ==null) return;
        if (sessionManager.connectedTechAir == null || !Utils.getTechVestType(sessionManager.connectedTechAir).equals(Utils.TechVestType.TECH_10)) {
            return;
        }
        if (value.length >= 5) {
            if (value[2] == GattAttributes.CMD_READ_TECH_10_WLED_BATTERY_LEVEL) {
                // The signed byte is stored as is, so a raw value above 127 would post as
                // negative.
                tech10WledBatteryLevel = value[4];
                onTech10LedBetteryLevelChanged.postValue(tech10WledBatteryLevel);
            }
        }
        // Same 18-byte firmware layout as onCmdResponseServerReadFirmware, but the result is kept
        // apart as the display firmware and never touches the firmware field.
        if (value.length >= 3 && value[2] == GattAttributes.CMD_RESPONSE_SERVER_READ_FIRMWARE) {
            if (value.length >= 18) {
                String mainControlBoard1 = new String(new byte[]{value[4], value[5]}, StandardCharsets.UTF_8);
                String mainControlBoard2 = new String(new byte[]{value[6], value[7]}, StandardCharsets.UTF_8);
                String airBoard = new String(new byte[]{value[8], value[9]}, StandardCharsets.UTF_8);
                String btBoard = new String(new byte[]{value[10], value[11], value[12], value[13]}, StandardCharsets.UTF_8);
                String characteristicLevel = new String(new byte[]{value[14]}, StandardCharsets.UTF_8);
                String bleResource = new String(new byte[]{value[15], value[16]}, StandardCharsets.UTF_8);

                String firmwareVersion = mainControlBoard1 + "." +
                        mainControlBoard2 + "." +
                        airBoard + "." +
                        btBoard + "." +
                        characteristicLevel + "." +
                        bleResource + "." +
                        value[17];

                callUpdateTechAir10FirmwareDisplay(firmwareVersion);
                // Stored after the update call and before the version check, so the field holds
                // the new string when the check runs.
                firmware_tech10_display = firmwareVersion;
                callCheckVersionFwTech10DisplayFirmware();
            }
        }
    }
}
