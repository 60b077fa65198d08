/*
 * Holds the app-side state of one airbag vest and decodes the Bluetooth values it sends into that
 * state. Raw values enter through setValueFromCharacteristic, which picks a parser by
 * characteristic UUID and, on the command channel, by the flag byte at index 2. Parsed numbers and
 * strings land in fields that the getters, the view helpers and the view model then read. Some
 * results are acted on only once several packets have arrived, so the deferred checks run again
 * after each relevant packet and use per-connection flags that setState clears on disconnect. The
 * remaining methods turn stored values into labels, drawables, colours and view visibility, and
 * writeData writes a date packet back to the vest.
 */
package entities;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import backend.ApiRequest;
import backend.CharacteristicsCallback;

import com.google.android.gms.common.util.Hex;
import com.google.common.io.Files;

import it.syneno.MyApplication;
import it.syneno.TechAirInfo;
import it.syneno.app.R;

import java.io.File;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

import supportUI.RoundedView;

import tools.ByteUtils;
import tools.GattAttributes;
import tools.PrintLog;
import tools.Utils;
import tools.manager.BleManager;
import tools.manager.SessionManager;
import tools.manager.StoreLocalManager;

import viewModel.BaseViewModel;

public class TechAir implements Serializable {


    private String id;
    private String name;
    private int techStyle;
    private int techColor;
    /**
     * Starts at 1 and is changed by checkTech7VestFirmware, which sets 1, 2 or 3 from the running
     * and alternative algorithm pair.
     */
    private int techVariant = 1;
    private String uid = "";
    private String macAddress;
    /**
     * Filled from the TECH_10 display firmware packet; showTech10AttentionAlerts reads its first
     * five characters once it is non-empty.
     */
    private String firmware_tech10_display = "";
    private String firmware;
    /**
     * Both defaults stand until setTAD decodes the advertising data; setTAD can also force them
     * back to these values for an 8-byte payload.
     */
    private int techAirType = TechAirType.TechAir5My2020;
    private int bleVersion = BleVersion.BLE4_1;
    private String serialNumber;
    private long createTime;
    /**
     * -1 means no crash-count packet has arrived yet;
     * updateTechAirWorkingMinutesAndNumberOfDeployments waits while this or workingMinutes is -1.
     */
    private int numberOfDeployments = -1;
    private StateTechAir state = StateTechAir.disconnected;
    /**
     * -1 means unknown; getImageBattery returns 0 for it so no battery drawable is chosen.
     */
    private int batteryCharge = -1;
    private int beltBatteryCharge = -1;
    private float axl_x = 0;
    private float axl_y = 0;
    private float axl_z = 0;
    private float gyro_x = 0;
    private float gyro_y = 0;
    private float gyro_z = 0;
    /**
     * Raw byte 12 of the sensor packet, kept as a signed value from -128 to 127.
     */
    private int tilting = 0;
    /**
     * Total minutes read as a 32-bit big-endian number; -1 means not read yet, and
     * getWorkingHoursFormatHHmm then returns an empty string.
     */
    private int workingMinutes = -1;
    private int numCrash = 0;
    /**
     * Both names are empty until read; choiceAlgorithmAvailbe needs both non-empty, and an
     * alternative name containing "none" is stored as empty.
     */
    private String runningAlgorithm = "";
    private String alternativeAlgorithm = "";
    private boolean inRecordingRideManual = false;
    private boolean doubleInflation = false;
    /**
     * Three-bit counters from the system status packet, so a read value lies in 0..7; -1 means no
     * such packet has been decoded since the last disconnect.
     */
    private int leftDeployments = -1;
    private int availableDeployments = -1;
    /**
     * Device date in seconds, read from the date packet; writeData does nothing while it is still
     * -1.
     */
    private long epoch = -1;
    private String inflator_1;
    private String inflator_2;
    /**
     * Two-bit fields from byte 5 of the system status packet, so a read value lies in 0..3; -1
     * means not read.
     */
    private int infl1 = -1;
    private int infl2 = -1;
    /**
     * Makes the Tech 7 firmware check fire once per connection; setState clears it when the vest
     * disconnects.
     */
    private boolean isTech7FirmwareCheckApiHit = false;
    /**
     * Makes the working-minutes upload fire once per connection; also cleared by setState on
     * disconnect.
     */
    private boolean isApiHitUpdateWorkingMinutes = false;

    public String getInflator_2() {
        return inflator_2;
    }

    public void setInflator_2(String inflator_2) {
        this.inflator_2 = inflator_2;
    }

    public String getInflator_1() {
        return inflator_1;
    }

    public void setInflator_1(String inflator_1) {
        this.inflator_1 = inflator_1;
    }


    public void setTechAirType(int techAirType) {
        this.techAirType = techAirType;
    }

    public void setBleVersion(int bleVersion) {
        this.bleVersion = bleVersion;
    }

    public int getBleVersion() {
        return this.bleVersion;
    }

    public int getTechAirType() {
        return techAirType;
    }

    public boolean getisDoubleInflation() { return doubleInflation; }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTechStyle(int style) {
        this.techStyle = style;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getSerialNumber() {
        return this.serialNumber;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getName() {
        return name;
    }

    public int getTechStyle() {
        return this.techStyle;
    }

    public int getTechColor() {
        return techColor;
    }

    public void setTechColor(int techColor) {
        this.techColor = techColor;
    }

    public int getTechVariant() {
        return techVariant;
    }

    public void setTechVariant(int techVariant) {
        this.techVariant = techVariant;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public long getCreateTime() {
        return this.createTime;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /**
     * Going to disconnected wipes every value read over Bluetooth, so a later connection starts
     * from unknown (-1 or empty) values and both one-shot API flags can fire again; other states
     * only replace the state field.
     */
    public void setState(StateTechAir state) {
        if (state == StateTechAir.disconnected) {
            runningAlgorithm = "";
            alternativeAlgorithm = "";
            leftDeployments = -1;
            availableDeployments = -1;
            workingMinutes = -1;
            numberOfDeployments = -1;
            firmware = "";
            numCrash = 0;
            epoch = -1;
            isTech7FirmwareCheckApiHit = false;
            isApiHitUpdateWorkingMinutes = false;
        }
        this.state = state;
        PrintLog.i("setStateeeee", this+" "+state);
    }

    public StateTechAir getState() {
        return state;
    }

    @Deprecated
    public String getStateLabel() {
        Context context = MyApplication.getContext();
        // Nested ternaries map each state to its label; inRecordingRideManual matches no branch
        // and gives an empty string.
        return (state == StateTechAir.connected) ? context.getResources().getString(R.string.Connected) : (state == StateTechAir.disconnected) ? context.getResources().getString(R.string.Disconneted) : (state == StateTechAir.armed) ? context.getResources().getString(R.string.Airbag_on) : (state == StateTechAir.disarmed) ? context.getResources().getString(R.string.Airbag_off) : (state == StateTechAir.fired) ? context.getResources().getString(R.string.Fired) : "";
    }

    public String getConnectionStateLabel() {
        Context context = MyApplication.getContext();
        // Any state other than disconnected, including armed, disarmed and fired, shows as
        // connected.
        return (state == StateTechAir.disconnected) ? context.getResources().getString(R.string.Disconneted) : context.getResources().getString(R.string.Connected);
    }

    /**
     * Dispatches on the characteristic UUID; each branch checks the array length before indexing,
     * and a packet that is too short is skipped with no state change. State changes made here
     * assign the field directly, so they skip the reset and log done by setState.
     */
    public void setValueFromCharacteristic(Context context, String UUID, byte[] value, BaseViewModel viewModel, CharacteristicsCallback callback) {

        if (UUID.equals("3c1689d4-2184-41e9-b9db-43efe45291e3")) {
            if (value.length > 0) {
                // Byte 0 is taken as a signed value, so the charge is whatever the device sends in
                // -128..127.
                batteryCharge = value[0];
            }
            if (value.length > 1) {
                // Bits 5 and up of byte 1 carry the armed state: 0 gives disarmed, 1 gives armed,
                // and any other value leaves the current state. Example: byte 0x30 shifts to 1, so
                // the vest is armed.
                byte stateTech7Vest = (byte) ((value[1] >> 5) & 0xFF);
                if (stateTech7Vest == 0) {
                    state = StateTechAir.disarmed;
                } else if (stateTech7Vest == 1) {
                    state = StateTechAir.armed;
                }
            }

            if (value.length >= 6) {
                // Bit 4 of byte 1; in the 0x30 example this is 1, so double inflation is on.
                doubleInflation = (value[1] >> 4 & 1) == 1;

                // Bits 4-6 of bytes 2 and 4, masked with binary 111. Example: byte 2 = 0x20 gives
                // 0x20 >> 4 = 2 left deployments.
                leftDeployments = (value[2] >> 4) & Integer.parseInt("00000111", 2);
                availableDeployments = (value[4] >> 4) & Integer.parseInt("00000111", 2);

                // Bits 3-4 and 5-6 of byte 5. Example: byte 5 = 0x28 gives infl1 = (0x28 >> 3) & 3
                // = 1 and infl2 = (0x28 >> 5) & 3 = 1.
                infl1 = (value[5] >> 3) & Integer.parseInt("00000011", 2);
                infl2 = (value[5] >> 5) & Integer.parseInt("00000011", 2);

                PrintLog.d("TechAir", "numCrash ============> " + numCrash);
                PrintLog.d("TechAir", "leftDeployments ==========> " + leftDeployments);
                PrintLog.d("TechAir", "availableDeployments =======> " + availableDeployments);
                PrintLog.d("TechAir", "numberOfDeployments =======> " + numberOfDeployments);
                PrintLog.d("TechAir", "doubleInlation =======> " + doubleInflation);
                PrintLog.d("TechAir", "Byte array system =======> " + Arrays.toString(value));
                PrintLog.d("TechAir", "Inflator 1 =======>[" + infl1 + "] ==> Inflation2 [" + infl2 + "]");
                Utils.TechVestType vestType = Utils.getTechVestType(this);

                // The callback hears the new left-deployment count before the riding mode or
                // firmware check below is handled.
                callback.onLeftDeploymentChanged(vestType, getSerialNumber(), leftDeployments);

                switch (vestType) {
                    case TECH_OFF_ROAD:
                        // The riding mode sits in the two low bits of byte 6, so it needs a
                        // seventh byte; a mode of 3 matches no case and keeps the previous running
                        // algorithm.
                        if (value.length < 7) break;
                        int ridingMode = (value[6] & 0x03);
                        PrintLog.e("TechAir", "setValueFromCharacteristic: RidingMode ==> " + ridingMode);
                        PrintLog.e("TechAir", "setValueFromCharacteristic: RidingMode ==> " + Integer.toBinaryString(value[6]));

                        switch (ridingMode) {
                            case 0:
                                this.runningAlgorithm = Utils.TECH_AIR_ALGORITHM_NAME.ENDURO.value;
                                break;
                            case 1:
                                this.runningAlgorithm = Utils.TECH_AIR_ALGORITHM_NAME.RALLY.value;
                                break;
                            case 2:
                                this.runningAlgorithm = Utils.TECH_AIR_ALGORITHM_NAME.STREET.value;
                                break;
                        }
                        break;
                    // The same two bits map to other names here: 0 street, 1 race, 2 off-road,
                    // while the off-road vest uses 0 enduro, 1 rally, 2 street.
                    case TECH_5_PLASMA:
                        if (value.length < 7) break;
                        int ridingMode1 = (value[6] & 0x03);
                        PrintLog.e("TechAir", "setValueFromCharacteristic: RidingMode ==> " + ridingMode1);
                        PrintLog.e("TechAir", "setValueFromCharacteristic: RidingMode binary ==> " + Integer.toBinaryString(value[6]));
                        switch (ridingMode1) {
                            case 0:
                                this.runningAlgorithm = Utils.TECH_AIR_ALGORITHM_NAME.STREET.value;
                                break;
                            case 1:
                                this.runningAlgorithm = Utils.TECH_AIR_ALGORITHM_NAME.RACE.value;
                                break;
                            case 2:
                                this.runningAlgorithm = Utils.TECH_AIR_ALGORITHM_NAME.OFF_ROAD.value;
                                break;
                        }
                        break;
                    case TECH_7:
                        // Tech 7 reports its algorithms through separate packets, so here it only
                        // retries the deferred firmware check, which may now have all the data it
                        // needs.
                        checkTech7VestFirmware(viewModel);
                        break;
                }
                // numCrash comes from a separate crash-count packet; if that has not arrived since
                // the last disconnect it is 0 and the fired state waits for a later status packet.
                if ((leftDeployments == 0 || availableDeployments == 0) && numCrash >= 1)
                    state = StateTechAir.fired;

                // Pushes the decoded inflator and deployment values to the view model after the
                // state may have moved to fired, so the snapshot carries the final state.
                viewModel.applyCharacteristicsUuidSystemStatusChanges(getTechAirInflatorDeploymentInfo(vestType));
            }

        } else if (UUID.equals("6ba8cdcb-6c8b-4249-92de-4bcab9c83736")) {
            final int lenght = value.length;

        } else if (UUID.equals("0000fe41-8e22-4541-9d4c-21edae82ed19")) {

            SessionManager sessionManager = SessionManager.getInstance(context);

            // Needs both a selected and a connected vest; the vest type is taken from the
            // connected vest, not from this object.
            if (sessionManager.selectedTechAir == null) {
                return;
            }

            TechAir connectedVest = sessionManager.connectedTechAir;
            Utils.TechVestType vestType = null;

            if (connectedVest != null) {
                vestType = Utils.getTechVestType(connectedVest);
            } else {
                return;
            }
            if (vestType.equals(Utils.TechVestType.TECH_10)) {
                // For TECH_10, byte 2 is the command: the belt battery level is byte 4 of the
                // matching response.
                if (value.length >= 5 && value[2] == GattAttributes.CMD_READ_TECH_10_WLED_BATTERY_LEVEL) {
                    beltBatteryCharge = value[4];
                }
                if (value.length >= 3 && value[2] == GattAttributes.CMD_RESPONSE_SERVER_READ_FIRMWARE && value.length >= 18) {
                    String firmwareDiaplayString = "";
                    try {

                        // Same layout as the main firmware packet below: bytes 4-16 are text
                        // fields joined with dots and byte 17 is printed as a decimal number.
                        final byte[] firmware1 = new byte[]{value[4], value[5]};
                        final String firmwString1 = new String(firmware1, "UTF-8");

                        final byte[] firmware2 = new byte[]{value[6], value[7]};
                        final String firmwString2 = new String(firmware2, "UTF-8");

                        final byte[] firmware3 = new byte[]{value[8], value[9]};
                        final String firmwString3 = new String(firmware3, "UTF-8");

                        final byte[] firmware4 = new byte[]{value[10], value[11], value[12], value[13]};
                        final String firmwString4 = new String(firmware4, "UTF-8");

                        final byte[] firmware5 = new byte[]{value[14]};
                        final String firmwString5 = new String(firmware5, "UTF-8");

                        final byte[] firmware6 = new byte[]{value[15], value[16]};
                        final String firmwString6 = new String(firmware6, "UTF-8");

                        final byte firmware7 = value[17];
                        final String firmwString7 = String.valueOf(firmware7);

                        firmwareDiaplayString = firmwString1 + "." + firmwString2 + "." + firmwString3 + "." + firmwString4 + "." + firmwString5 + "." + firmwString6 + "." + firmwString7;

                        Boolean connected = false;
                        // Uploads the display firmware only when the connected vest is the
                        // selected one, compared by serial number; the upload result is only
                        // logged.
                        if (sessionManager.selectedTechAir != null && sessionManager.connectedTechAir != null && sessionManager.connectedTechAir.getSerialNumber().equals(sessionManager.selectedTechAir.getSerialNumber())) {
                            ApiRequest.updateTechAir10FirmwareDisplay(context, sessionManager.connectedTechAir, firmwareDiaplayString, connected, new ApiRequest.Response() {

                                @Override
                                public void onComplete(Object value) {
                                    PrintLog.w(false, "TechAir", "firmware tech 10 updated sul Firebase: ");
                                }

                                @Override
                                public void onError(Object value) {
                                    PrintLog.w(false, "TechAir", "firmware failed sul Firebase: ");
                                }
                            });
                        }

                        PrintLog.w(false, this.getClass().getSimpleName(), " firmware_Tech10_Display " + firmwareDiaplayString);

                        // Stored after the upload is started, then the view model checks this
                        // display version; an encoding failure skips both and leaves the old
                        // value.
                        this.firmware_tech10_display = firmwareDiaplayString;
                        viewModel.callCheckVersionFwTech10DisplayFirmware();

                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }

        } else if (UUID.equals("3c1689d5-2184-41e9-b9db-43efe45291e3")) {
            // Thirteen bytes are needed: six signed 16-bit little-endian sensor values in bytes
            // 0-11 and the tilt byte at 12.
            if (value.length >= 13) {
                final byte[] packetNum = new byte[]{value[0], value[1]};
                Hex.bytesToStringUppercase(packetNum);

                byte[] axlX = new byte[2];
                axlX[0] = value[0];
                axlX[1] = value[1];
                byte[] axlY = new byte[2];
                axlY[0] = value[2];
                axlY[1] = value[3];
                byte[] axlZ = new byte[2];
                axlZ[0] = value[4];
                axlZ[1] = value[5];
                byte[] gyroX = new byte[2];
                gyroX[0] = value[6];
                gyroX[1] = value[7];
                byte[] gyroY = new byte[2];
                gyroY[0] = value[8];
                gyroY[1] = value[9];
                byte[] gyroZ = new byte[2];
                gyroZ[0] = value[10];
                gyroZ[1] = value[11];

                byte info = value[12];

                // Little-endian means the low byte comes first. Example: bytes E8 03 give 0x03E8 =
                // 1000, and bytes 18 FC give -1000.
                axl_x = ByteBuffer.wrap(axlX).order(ByteOrder.LITTLE_ENDIAN).getShort();
                axl_y = ByteBuffer.wrap(axlY).order(ByteOrder.LITTLE_ENDIAN).getShort();
                axl_z = ByteBuffer.wrap(axlZ).order(ByteOrder.LITTLE_ENDIAN).getShort();

                gyro_x = ByteBuffer.wrap(gyroX).order(ByteOrder.LITTLE_ENDIAN).getShort();
                gyro_y = ByteBuffer.wrap(gyroY).order(ByteOrder.LITTLE_ENDIAN).getShort();
                gyro_z = ByteBuffer.wrap(gyroZ).order(ByteOrder.LITTLE_ENDIAN).getShort();

                tilting = info;
            }

        } else if (UUID.equals("b2a72b09-0481-47fc-8b99-6f8d4dd67c29")) {

            if (value.length >= 3) {
                // Byte 2 is the response command; each command below also checks the minimum
                // length its fields need.
                byte flag = value[2];
                if (flag == GattAttributes.CMD_RESPONSE_SERVER_READ_FIRMWARE && value.length >= 18) {

                    String firmwareString = "";

                    try {

                        // Builds the version text from bytes 4-17. Example: ASCII "01", "01",
                        // "00", "0103", "P", "05" and a last byte of 0 give
                        // "01.01.00.0103.P.05.0", the form compared in versionManagesRetries.
                        final byte[] firmware1 = new byte[]{value[4], value[5]};
                        final String firmwString1 = new String(firmware1, "UTF-8");

                        final byte[] firmware2 = new byte[]{value[6], value[7]};
                        final String firmwString2 = new String(firmware2, "UTF-8");

                        final byte[] firmware3 = new byte[]{value[8], value[9]};
                        final String firmwString3 = new String(firmware3, "UTF-8");

                        final byte[] firmware4 = new byte[]{value[10], value[11], value[12], value[13]};
                        final String firmwString4 = new String(firmware4, "UTF-8");

                        final byte[] firmware5 = new byte[]{value[14]};
                        final String firmwString5 = new String(firmware5, "UTF-8");

                        final byte[] firmware6 = new byte[]{value[15], value[16]};
                        final String firmwString6 = new String(firmware6, "UTF-8");

                        final byte firmware7 = value[17];
                        final String firmwString7 = String.valueOf(firmware7);

                        firmwareString = firmwString1 + "." + firmwString2 + "." + firmwString3 + "." + firmwString4 + "." + firmwString5 + "." + firmwString6 + "." + firmwString7;
                        Boolean connected = false;

                        SessionManager sessionManager = SessionManager.getInstance(context);
                        // Same rule as the display firmware: only the vest that is both connected
                        // and selected is uploaded, and the outcome is only logged.
                        if (sessionManager.selectedTechAir != null && sessionManager.connectedTechAir != null && sessionManager.connectedTechAir.getSerialNumber().equals(sessionManager.selectedTechAir.getSerialNumber())) {
                            ApiRequest.updateTechAirFirmware(context, sessionManager.connectedTechAir, firmwareString, connected, new ApiRequest.Response() {
                                @Override
                                public void onComplete(Object value) {
                                    PrintLog.w(false, "TechAir", "firmware updated sul Firebase: ");
                                }

                                @Override
                                public void onError(Object value) {
                                    PrintLog.w(false, "TechAir", "firmware failed sul Firebase: ");

                                }
                            });
                        }

                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }


                    Log.i("TechAir", " firmware==============================================> :)))))))" + " " + firmwareString);

                    // Tech 7 skips the general firmware check because checkTech7VestFirmware below
                    // makes its own version request.
                    if (!Utils.getTechVestType(this).equals(Utils.TechVestType.TECH_7)) {
                        viewModel.callCheckFirmwareVersion();
                    }
                    // Must be set before checkTech7VestFirmware runs, which returns early while
                    // the firmware is null or empty. If decoding failed this stores an empty
                    // string.
                    firmware = firmwareString;

                    checkTech7VestFirmware(viewModel);
                }
                if (flag == GattAttributes.CMD_RESPONSE_SERVER_READ_NUM_CRASH && value.length >= 5) {

                    // Byte 4 is signed, so values from 128 read as negative; both the deployment
                    // total and the crash count take it.
                    numberOfDeployments = value[4];
                    numCrash = value[4];
                    // Working minutes and deployments can arrive in any order; whichever comes
                    // second triggers the single upload.
                    updateTechAirWorkingMinutesAndNumberOfDeployments(viewModel);

                } else if (flag == GattAttributes.CMD_RESPONSE_SERVER_READ_WORKING_MINUTES && value.length >= 8) {
                    // Bytes 4-7 form a big-endian unsigned int; masking with 0xFF stops sign
                    // extension. Example: 00 00 01 2C gives 300 minutes.
                    int t1 = (value[4] & 0xFF) << 24;
                    int t2 = (value[5] & 0xFF) << 16;
                    int t3 = (value[6] & 0xFF) << 8;
                    int t4 = value[7] & 0xFF;

                    workingMinutes = t1 | t2 | t3 | t4;

                    PrintLog.d("TechAir", "WORKING_MINUTES =====> " + workingMinutes + " ===> ");

                    updateTechAirWorkingMinutesAndNumberOfDeployments(viewModel);

                } else if (flag == GattAttributes.CMD_RESPONSE_SERVER_READ_ALTERNATIVE_ALGORITHM_NAME && value.length >= 5) {
                    String algorithm;
                    // name ends at the first NUL or space byte
                    byte byteToRead = value[4];
                    // pos scans from byte 4 and stops on NUL, space or the last byte. Example:
                    // bytes 'A', 'B', 0x00 stop with pos at 6, so the copied range 4..6 gives
                    // "AB".
                    int pos = 4;
                    while (pos + 1 < value.length && byteToRead != 0x00 && byteToRead != 0x20) {
                        pos++;
                        byteToRead = value[pos];
                    }
                    try {
                        // When the scan ended on the last byte without a terminator, pos + 1 keeps
                        // that byte; if byte 4 is itself NUL or space the range is empty and the
                        // name is "".
                        final byte[] firmware1 = Arrays.copyOfRange(value, 4, (byteToRead == 0x00 || byteToRead == 0x20) ? pos : pos + 1);
                        algorithm = new String(firmware1, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        algorithm = "";
                    }
                    alternativeAlgorithm = algorithm;

                    PrintLog.d("TechAir", "alternativeAlgorithm ====> " + alternativeAlgorithm);

                    // A name containing "none" in any case is stored as empty, so
                    // choiceAlgorithmAvailbe treats the vest as having no alternative.
                    if (alternativeAlgorithm.toLowerCase().contains("none")) {
                        alternativeAlgorithm = "";
                    }
                    // Each algorithm packet may complete the data the Tech 7 check needs, so the
                    // check is retried here and after the running-algorithm packet.
                    checkTech7VestFirmware(viewModel);
                } else if (flag == GattAttributes.CMD_RESPONSE_SERVER_READ_RUNNING_ALGORITHM_NAME && value.length >= 5) {
                    String algorithm = "";
                    // Same terminator scan as the alternative-algorithm branch above; on an
                    // encoding failure the name stays "".
                    byte byteToRead = value[4];
                    int pos = 4;
                    while (pos + 1 < value.length && byteToRead != 0x00 && byteToRead != 0x20) {
                        pos++;
                        byteToRead = value[pos];
                    }
                    try {
                        final byte[] firmware1 = Arrays.copyOfRange(value, 4, (byteToRead == 0x00 || byteToRead == 0x20) ? pos : pos + 1);
                        algorithm = new String(firmware1, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    Utils.TechVestType vestTypes = Utils.getTechVestType(this);
                    runningAlgorithm = algorithm;
                    // On TECH_5_PLASMA a reported adventure algorithm is stored as off-road,
                    // matching the name used by riding mode 2 above.
                    if (vestTypes.equals(Utils.TechVestType.TECH_5_PLASMA) && algorithm.equalsIgnoreCase(Utils.TECH_AIR_ALGORITHM_NAME.ADVENTURE.value))
                        runningAlgorithm = Utils.TECH_AIR_ALGORITHM_NAME.OFF_ROAD.value;
                    PrintLog.d("TechAir", "runningAlgorithm ====>>=>=>" + runningAlgorithm);
                    checkTech7VestFirmware(viewModel);
                } else if (flag == GattAttributes.CMD_RESPONSE_READ_DATE && value.length >= 8) {
                    // Bytes 4-7 as a signed big-endian int, in seconds; writeData compares it with
                    // the current day.
                    byte[] epochs = new byte[]{value[4], value[5], value[6], value[7]};
                    ByteBuffer buffer = ByteBuffer.wrap(epochs).order(ByteOrder.BIG_ENDIAN);
                    epoch = buffer.getInt();
                    PrintLog.i("readData", epoch + "");
                }
            }
        }
    }

    /**
     * Builds a fresh status object each call, so the view model gets a snapshot of the current
     * inflator, deployment and state values.
     */
    private TechAirInfo.TechAirSystemStatus getTechAirInflatorDeploymentInfo(Utils.TechVestType techVestType) {
        TechAirInfo.TechAirSystemStatus techAirInfo = new TechAirInfo.TechAirSystemStatus();
        techAirInfo.setInfl1(infl1);
        techAirInfo.setInfl2(infl2);
        techAirInfo.setAvailableDeployments(availableDeployments);
        techAirInfo.setLeftDeployments(leftDeployments);
        techAirInfo.setState(state);
        techAirInfo.setVestType(techVestType);
        techAirInfo.setTechStyle(getTechStyle());
        techAirInfo.setDoubleInflation(doubleInflation);
        techAirInfo.setSerialNumber(getSerialNumber());

        return techAirInfo;
    }

    /**
     * Runs only when the type decoded by setTAD is 6 and a firmware string is known. The firmware,
     * running-algorithm and alternative-algorithm packets can arrive in any order, so each of
     * them, and each Tech 7 status packet, calls here until the check has fired once.
     */
    private void checkTech7VestFirmware(BaseViewModel viewModel) {
        if (isTech7FirmwareCheckApiHit)
            return;
        if (getTechAirType() != 6 || getFirmware() == null || getFirmware().isEmpty()) {
            return;
        }

        boolean raceStreet = false;
        boolean offroad = false;
        boolean enduro = false;

        // Names are matched with contains(). Several flags can be true at once; for example,
        // STREET plus STREET sets both raceStreet and offroad. The if/else chain below then gives raceStreet
        // priority over offroad, and offroad over enduro.
        if (runningAlgorithm.contains(Utils.TECH_AIR_ALGORITHM_NAME.RACE.value) || runningAlgorithm.contains(Utils.TECH_AIR_ALGORITHM_NAME.STREET.value)) {
            if (alternativeAlgorithm.contains(Utils.TECH_AIR_ALGORITHM_NAME.RACE.value) || alternativeAlgorithm.contains(Utils.TECH_AIR_ALGORITHM_NAME.STREET.value)) {
                raceStreet = true;
            }
        }

        if (runningAlgorithm.contains(Utils.TECH_AIR_ALGORITHM_NAME.STREET.value) || runningAlgorithm.contains(Utils.TECH_AIR_ALGORITHM_NAME.OFF_ROAD.value)) {
            if (alternativeAlgorithm.contains(Utils.TECH_AIR_ALGORITHM_NAME.OFF_ROAD.value) || alternativeAlgorithm.contains(Utils.TECH_AIR_ALGORITHM_NAME.STREET.value)) {
                offroad = true;
            }
        }
        if (runningAlgorithm.contains(Utils.TECH_AIR_ALGORITHM_NAME.RACE.value) || runningAlgorithm.contains(Utils.TECH_AIR_ALGORITHM_NAME.OFF_ROAD.value)) {
            if (alternativeAlgorithm.contains(Utils.TECH_AIR_ALGORITHM_NAME.RACE.value) || alternativeAlgorithm.contains(Utils.TECH_AIR_ALGORITHM_NAME.OFF_ROAD.value)) {
                enduro = true;
            }
        }

        // Double inflation chooses the "int" region, otherwise "jp". The variant follows the first
        // true flag: 1 for race/street, 2 for off-road, 3 for enduro. If no flag is true no
        // request is sent and the hit flag stays false, so a later packet can try again.
        if (getisDoubleInflation()) {
            if (raceStreet) {
                setTechVariant(1);
                isTech7FirmwareCheckApiHit = true;
                viewModel.callCheckTech7FirmwareVersion("int", "v1");
            } else if (offroad) {
                setTechVariant(2);
                isTech7FirmwareCheckApiHit = true;
                viewModel.callCheckTech7FirmwareVersion("int", "v2");
            } else if (enduro) {
                setTechVariant(3);
                isTech7FirmwareCheckApiHit = true;
                viewModel.callCheckTech7FirmwareVersion("int", "v3");
            }
            // Style and name are fixed even when no variant matched, and only when they differ, so
            // the update call is not repeated once they match.
            if(getTechStyle() != 0){
                setTechStyle(0);
                setName("TECH-AIR 7x");
                viewModel.callUpdateTechAir7NameAndStyle(this);
            }

        } else {
            if (raceStreet) {
                setTechVariant(1);
                isTech7FirmwareCheckApiHit = true;
                viewModel.callCheckTech7FirmwareVersion("jp", "v1");
            } else if (offroad) {
                setTechVariant(2);
                isTech7FirmwareCheckApiHit = true;
                viewModel.callCheckTech7FirmwareVersion("jp", "v2");
            } else if (enduro) {
                setTechVariant(3);
                isTech7FirmwareCheckApiHit = true;
                viewModel.callCheckTech7FirmwareVersion("jp", "v3");
            }
            if(getTechStyle() != 1){
                setTechStyle(1);
                setName("TECH-AIR 7x JAPAN");
                viewModel.callUpdateTechAir7NameAndStyle(this);
            }
        }

        // Runs each time the guards pass, whether or not a version request was sent.
        viewModel.applyCharacteristicsUuidSystemStatusChanges(getTechAirInflatorDeploymentInfo(Utils.TechVestType.TECH_7));
    }

    private void updateTechAirWorkingMinutesAndNumberOfDeployments(BaseViewModel viewModel) {
        // Both values must have been read since the last disconnect; the flag then makes the
        // upload happen once per connection.
        if (workingMinutes != -1 && numberOfDeployments != -1) {
            if (!isApiHitUpdateWorkingMinutes) {
                isApiHitUpdateWorkingMinutes = true;
                viewModel.updateTechAirWorkingMinutesAndNumberOfDeployments(this);
            }
        }
    }

    public void setBatteryCharge(int batteryCharge) {
        this.batteryCharge = batteryCharge;
    }

    public int getBatteryCharge() {
        return batteryCharge;
    }

    public void setBeltBatteryCharge(int beltBatteryCharge) {
        this.beltBatteryCharge = beltBatteryCharge;
    }

    public int getBeltBatteryCharge() {
        return beltBatteryCharge;
    }

    public float getAxl_x() {
        return axl_x;
    }

    public float getAxl_y() {
        return axl_y;
    }

    public float getAxl_z() {
        return axl_z;
    }

    public float getGyro_x() {
        return gyro_x;
    }

    public float getGyro_y() {
        return gyro_y;
    }

    public float getGyro_z() {
        return gyro_z;
    }

    public int getTilting() {
        return tilting;
    }

    public String getFormatValueWithUnitOfMeasure(float value, TypeValue typeValue) {
        // Starts from a US format but swaps the symbols: comma for decimals and dot for grouping,
        // with at most four fraction digits.
        DecimalFormat formatter = (DecimalFormat) NumberFormat.getInstance(Locale.US);

        formatter.setMaximumFractionDigits(4);
        formatter.setMinimumFractionDigits(0);
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        symbols.setDecimalSeparator(',');
        symbols.setGroupingSeparator('.');
        formatter.setDecimalFormatSymbols(symbols);

        String valueFormat = "";

        if (typeValue == TypeValue.acceleration) {
            // Example: a raw acceleration of 1000 gives 1000 * 0.488 / 1000 = 0.488, shown as
            // "0,488G"; a raw gyroscope value of 1000 gives 70, shown as "70°/s". Any other
            // TypeValue returns "".
            valueFormat = formatter.format((value * 0.488) / 1000) + "G";
        } else if (typeValue == TypeValue.gyroscope) {
            valueFormat = formatter.format((value * 70) / 1000) + "°/s";
        }

        return valueFormat;
    }

    public static int getImageBattery(int batteryCharge) {
        Context context = MyApplication.getContext();
        // -1 means unknown and gives 0, which names no drawable.
        if (batteryCharge == -1) {
            return 0;
        }
        // Integer division groups the charge in steps of 25. Example: 60 / 25 = 2 chooses the
        // 51-75 drawable, and 75 or more chooses the top one.
        int imageBatteryLevel = batteryCharge / 25;

        if (imageBatteryLevel >= 3) {
            return R.drawable.ic_battery_76_100;
        } else if (imageBatteryLevel >= 2) {
            return R.drawable.ic_battery_51_75;
        } else if (imageBatteryLevel >= 1) {
            return R.drawable.ic_battery_26_50;
        } else {
            return R.drawable.ic_battery_0_25;
        }
    }

    public static int getColorBattery(int batteryCharge) {
        Context context = MyApplication.getContext();

        int colorBatteryLevelRed = context.getResources().getColor(R.color.colorBatteryRed);
        int colorBatteryLevelOrange = context.getResources().getColor(R.color.colorBatteryOrange);
        int colorBatteryLevelGreen = context.getResources().getColor(R.color.colorBatteryGreen);

        // No -1 check here: -1 / 25 is 0 in Java, so an unknown charge shows red. 25 to 74 gives
        // orange and 75 or more gives green.
        int batteryLevel = batteryCharge / 25;
        if (batteryLevel >= 3) {
            return colorBatteryLevelGreen;
        } else if (batteryLevel >= 2) {
            return colorBatteryLevelOrange;
        } else if (batteryLevel >= 1) {
            return colorBatteryLevelOrange;
        } else {
            return colorBatteryLevelRed;
        }
    }

    public String getFirmware_tech10_display() {
        return firmware_tech10_display;
    }

    public void setFirmware_tech10_display(String firmware_tech10_display) {
        this.firmware_tech10_display = firmware_tech10_display;
    }

    public String getFirmware() {
        return firmware;
    }

    public void setFirmware(String firmware) {
        this.firmware = firmware;
    }

    public void setInRecordingRideManual(boolean inRecordingRideManual) {
        this.inRecordingRideManual = inRecordingRideManual;
    }

    public boolean isInRecordingRideManual() {
        return inRecordingRideManual;
    }

    public int getNumCrash() {
        return numCrash;
    }

    public void setNumCrash(int numCrash) {
        this.numCrash = numCrash;
    }

    public void setWorkingMinutes(int workingMinutes) {
        this.workingMinutes = workingMinutes;
    }

    public int getWorkingMinutes() {
        return workingMinutes;
    }

    public void setLeftDeployments(int leftDeployments) {
        this.leftDeployments = leftDeployments;
    }

    public int getLeftDeployments() {
        return leftDeployments;
    }

    public int getNumberOfDeployments() {
        return numberOfDeployments;
    }

    public void setNumberOfDeployments(int numberOfDeployments) {
        this.numberOfDeployments = numberOfDeployments;
    }
    public void setAvailableDeployments(int availableDeployments) {
        this.availableDeployments = availableDeployments;
    }

    public int getAvailableDeployments() {
        return availableDeployments;
    }

    public void setRunningAlgorithm(String runningAlgorithm) {
        this.runningAlgorithm = runningAlgorithm;
    }

    public String getRunningAlgorithm() {
        return runningAlgorithm;
    }

    public String getAlgorithmDescription(String algorithm) {
        Context context = MyApplication.getContext();
        SessionManager sessionManager = SessionManager.getInstance(context);
        // Linear search over the algorithms held by the session; an unknown name, or an empty
        // list, returns "".
        for (Algorithm alg : sessionManager.algorithms) {
            if (alg.getAlgorithm().equals(algorithm))
                return alg.getDescripionts().getLocalizedDescription();
        }
        return "";
    }

    public void setAlternativeAlgorithm(String alternativeAlgorithm) {
        this.alternativeAlgorithm = alternativeAlgorithm;
    }

    public String getAlternativeAlgorithm() {
        return this.alternativeAlgorithm;
    }


    public String getWorkingHoursFormatHHmm() {

        // Example: 125 minutes gives 2 hours and 5 minutes, padded to "2h 05m"; a negative value,
        // such as the unknown -1, gives "".
        if (workingMinutes >= 0) {
            String minutes = Integer.toString(this.workingMinutes % 60);
            minutes = minutes.length() == 1 ? "0" + minutes : minutes;

            int hours = this.workingMinutes / 60;

            return hours + "h " + minutes + "m";
        } else {
            return "";
        }

    }

    /**
     * Values for techAirType as decoded by setTAD; that field is three bits wide, so values up to
     * 7 can be stored.
     */
    public static class TechAirType {
        public static int TechAir5My2020 = 0;
        public static int TechAir5My2021 = 1;
        public static int TechAir10My2022 = 2;
        public static int TechAir3My2022 = 3;
    }

    public static class BleVersion {
        public static int BLE5_0 = 1;
        public static int BLE4_1 = 0;
    }

    public void setTAD(byte[] adv) {
        if (adv != null) {
            // Uses byte 8 when the payload is longer than nine bytes, otherwise the last byte.
            byte tad = adv[0];
            byte techAirType;
            if (adv.length > 9)
                techAirType = adv[8];
            else
                techAirType = adv[adv.length - 1];
            PrintLog.e("setTAD", "setTAD: " + techAirType);
            PrintLog.e("setTAD", "setTAD: " + Arrays.toString(adv));
            // bit 0: BLE version, bits 1-3: vest type
            byte version = (byte) (techAirType & 0x01);
            this.bleVersion = version;
            byte type = (byte) (techAirType >> 1 & Integer.parseInt("00000111", 2));
            this.techAirType = type;
            PrintLog.e("TechAir", "setTAD: " + this.techAirType + " length " + adv.length);
            // An 8-byte payload overrides whatever was just decoded and falls back to the
            // defaults.
            if (adv.length == 8) {
                this.techAirType = TechAirType.TechAir5My2020;
                this.bleVersion = BleVersion.BLE4_1;
            }
        }
    }

    public int getImage() {
        // Every type, listed or not, gets the same drawable.
        switch (this.techAirType) {
            case 1:
            case 2:
            case 3:
            default:
                return R.drawable.tech_air_vest;
        }
    }

    public int getInfl1() {
        return infl1;
    }

    public int getInfl2() {
        return infl2;
    }

    public enum StateTechAir {
        disconnected,
        connected,
        armed,
        disarmed,
        fired,
        inRecordingRideManual
    }

    public enum TypeValue {
        acceleration,
        gyroscope
    }

    public void setBleCharacteristicInfoFromOtherTechAir(TechAir otherTechAir) {
        // setState runs first because a disconnected source state would wipe the fields; the
        // setters after it then copy the other vest's values over the reset ones. Firmware,
        // deployment total and epoch are not copied and keep their reset values in that case.
        setState(otherTechAir.getState());
        setNumCrash(otherTechAir.getNumCrash());
        setWorkingMinutes(otherTechAir.getWorkingMinutes());
        setLeftDeployments(otherTechAir.getLeftDeployments());
        setAvailableDeployments(otherTechAir.getAvailableDeployments());
        setRunningAlgorithm(otherTechAir.getRunningAlgorithm());
        setAlternativeAlgorithm(otherTechAir.getAlternativeAlgorithm());
    }

    @Deprecated
    public boolean newFirmwareAvaible() {

        // A disconnected vest has its firmware cleared, so no comparison is made.
        if (state == StateTechAir.disconnected) {
            return false;
        }

        File file = StoreLocalManager.getFileFirmware(this, StoreLocalManager.FOLDER_FW);
        if (file == null) {
            return false;
        }

        // The stored file name, without extension and with underscores turned into dots, is taken
        // as the version. Example: "01_01_00_0103_P_05_0.bin" gives "01.01.00.0103.P.05.0"; any
        // other text than the current firmware counts as newer.
        String fileName = Files.getNameWithoutExtension(file.getName());
        fileName = fileName.replace("_", ".");
        if (!fileName.equals(getFirmware())) {
            return true;
        } else {
            return false;
        }
    }

    public boolean choiceAlgorithmAvailbe() {
        // True only when both names are known, after both algorithm packets have been read and the
        // alternative did not contain "none".
        return !this.runningAlgorithm.isEmpty() && !this.alternativeAlgorithm.isEmpty();
    }

    public void setStateViewInflate(View view1, View view2) {
        // When the flame must be hidden, both views become invisible whatever their type.
        if (isFlameHaveToHideForVest()) {
            view1.setVisibility(View.INVISIBLE);
            view2.setVisibility(View.INVISIBLE);
            return;
        }

        // Views that are not RoundedView are left as they are, since the stroke colour below needs
        // that type.
        if (!(view1 instanceof RoundedView) || !(view2 instanceof RoundedView)) {
            return;
        }

        switch (this.state) {
            case disconnected:
            case fired:
                if (isFlameHaveToHideForVest()) {
                    view1.setVisibility(View.INVISIBLE);
                    view2.setVisibility(View.INVISIBLE);
                    return;
                }
                break;
            default:
                break;
        }

        // With two inflators, each view lights up once enough deployments are available: view1 at
        // 1 or more, view2 at 2 or more. Example: 1 available lights view1 and greys view2.
        if (getisDoubleInflation()) {
            view1.setVisibility(View.VISIBLE);
            view2.setVisibility(View.VISIBLE);
            ((RoundedView) view1).setStrokeColor(getAvailableDeployments() >= 1 ? MyApplication.getContext().getResources().getColor(R.color.colorAccent) : MyApplication.getContext().getResources().getColor(R.color.colorLightGray));
            ((RoundedView) view2).setStrokeColor(getAvailableDeployments() >= 2 ? MyApplication.getContext().getResources().getColor(R.color.colorAccent) : MyApplication.getContext().getResources().getColor(R.color.colorLightGray));
        } else {
            // With one inflator the second view is removed from layout, and view1 is lit only when
            // exactly one deployment is available.
            view1.setVisibility(View.VISIBLE);
            view2.setVisibility(View.GONE);
            ((RoundedView) view1).setStrokeColor(getAvailableDeployments() == 1 ? MyApplication.getContext().getResources().getColor(R.color.colorAccent) : MyApplication.getContext().getResources().getColor(R.color.colorLightGray));
        }
    }

    private boolean isFlameHaveToHideForVest() {
        // Only holds once all three counters read 0, not the unknown -1 or 0 values left after a
        // disconnect. TECH_5, TECH_3, TECH_AVERTUM and TECH_10 always hide then; TECH_7 hides only
        // for the Japan model.
        if (numCrash == 0 && getAvailableDeployments() == 0 && getLeftDeployments() == 0) {
            Utils.TechVestType vestType = Utils.getTechVestType(this);
            if (vestType.equals(Utils.TechVestType.TECH_5) ||
                    vestType.equals(Utils.TechVestType.TECH_3) ||
                    vestType.equals(Utils.TechVestType.TECH_AVERTUM) ||
                    vestType.equals(Utils.TechVestType.TECH_10)) {
                return true;
            } else if (vestType.equals(Utils.TechVestType.TECH_7)) {
                // requireNonNull throws if no model matches the type, style and colour.
                Utils.TechVestBarCodeScanModel model = Objects.requireNonNull(Utils.TechVestBarCodeScanModel.getTechModel(getTechAirType(), getTechStyle(), getTechColor()));
                return model == Utils.TechVestBarCodeScanModel.TECH_7_JAPAN;
            }
        }

        return false;
    }

    public void setStateViewWarningBag(View view, BaseViewModel viewModel) {

        PrintLog.e("TechAir", "setStateViewWarningBag: carsh [" + numCrash + "] state [" + state + "] leftDeployments [" + leftDeployments + "]");

        // Disconnected and armed vests never show the warning; any other state goes on to the
        // checks below.
        switch (this.state) {
            case disconnected:
            case armed:
                view.setVisibility(View.INVISIBLE);
                return;
        }

        Utils.TechVestType vestType = Utils.getTechVestType(this);

        // TECH_10 has its own alert list and does not use the crash-count rules below.
        switch (vestType) {
            case TECH_10:
                showTech10AttentionAlerts(view, viewModel);
                return;
        }

        if (numCrash == 0) {
            view.setVisibility(View.INVISIBLE);
            return;
        }

        // More than one deployment left hides the warning; a negative, unknown count leaves the
        // view as it was. 1 shows the one-bag-left text and 0 shows the change-bag text.
        if (leftDeployments > 1) {
            view.setVisibility(View.INVISIBLE);
        } else if (leftDeployments < 0) {
            return;
        } else {
            view.setVisibility(View.VISIBLE);
            TextView txtInfo = view.findViewById(R.id.txtInfo);
            if (txtInfo != null)

                switch (vestType) {
                    case TECH_10:
                        break;
                    default:
                        txtInfo.setText((leftDeployments == 1) ? MyApplication.getContext().getResources().getString(R.string.Attention_bag_wrning) : MyApplication.getContext().getResources().getString(R.string.Attention_change_bag_wrning));
                        break;
                }
        }

    }

    private void showTech10AttentionAlerts(View layoutAttentions, BaseViewModel viewModel) {
        if (layoutAttentions != null) {
            // Starts hidden and is shown by each alert that is added, so with no alerts it stays
            // hidden.
            layoutAttentions.setVisibility(View.INVISIBLE);
        }
        ArrayList<Pair<Utils.TechVestAlertType, String>> arrayActiveAlerts = new ArrayList<>();
        if (leftDeployments == 1) {
            if (layoutAttentions != null) {
                layoutAttentions.setVisibility(View.VISIBLE);
            }
            arrayActiveAlerts.add(new Pair<>(Utils.TechVestAlertType.ALERT_TECH_DEPLOY_ONE_LEFT, MyApplication.getContext().getResources().getString(R.string.Attention_bag_wrning)));
        } else if (leftDeployments == 0) {
            if (layoutAttentions != null) {
                layoutAttentions.setVisibility(View.VISIBLE);
            }
            arrayActiveAlerts.add(new Pair<>(Utils.TechVestAlertType.ALERT_TECH_DEPLOY_ZERO_LEFT, MyApplication.getContext().getResources().getString(R.string.Attention_change_bag_wrning)));
        }

        if (!firmware_tech10_display.isEmpty()) {
            // substring(0, 5) needs at least five characters; the parsed form "01.01..." gives
            // "01.01".
            String firmNormalized = firmware_tech10_display.substring(0, 5);

            Utils.TechVest10LedVersion version = Utils.getTech10DisplayVersion(firmNormalized);
            if (version != null) {
                if (Utils.isTech10DisplayVersionHaveToShow(version)) {
                    if (layoutAttentions != null) {
                        layoutAttentions.setVisibility(View.VISIBLE);
                    }
                    arrayActiveAlerts.add(new Pair<>(Utils.TechVestAlertType.ALERT_TECH_10_LED_VERSION, MyApplication.getContext().getResources().getString(R.string.Attention_led_wrning)));
                }
            }
        }
        // Called even with an empty list, so the view model always gets the current set of alerts.
        viewModel.startAttentionMessages(arrayActiveAlerts);
    }

    public boolean versionManagesRetries() {
        // Only a TechAir5My2020 running one of these two firmware strings returns false; any other
        // type or firmware returns true.
        if (techAirType == TechAirType.TechAir5My2020 && ("01.01.00.0103.P.05.0".equals(getFirmware()) || "01.00.00.0100.P.05.0".equals(getFirmware()))) {
            return false;
        }
        return true;
    }

    public boolean waitToRetryConnect(String version) {
        // Needs a non-null version; true only for the same two firmware strings checked in
        // versionManagesRetries.
        if (version.equals("01.01.00.0103.P.05.0") || version.equals("01.00.00.0100.P.05.0"))
            return true;
        else
            return false;
    }

    public void writeData() {
        // Acts only after a date has been read; isToday takes milliseconds, so the stored seconds
        // are multiplied by 1000.
        if (this.epoch > -1) {
            if (!DateUtils.isToday(this.epoch * 1000)) {
                Date date = new Date();
                long ms = date.getTime() / 1000;
                // Sends local time: UTC seconds plus the zone offset. Example: an offset of
                // 3600000 ms adds 3600 seconds.
                int epoch = (int) ms + ((TimeZone.getDefault().getOffset(date.getTime())) / 1000);
                Log.i("setData", epoch + "");
                byte[] val = GattAttributes.PACK_WRITE_DATE;
                // The four bytes go big-endian into positions 2-5 of the date packet, the same
                // order the date response is read in.
                val[2] = (byte) (epoch >> 24);
                val[3] = (byte) (epoch >> 16);
                val[4] = (byte) (epoch >> 8);
                val[5] = (byte) epoch;
                Log.i("setData", ByteUtils.ByteArrayToString(val));
                // The new epoch is kept only when the write call reports success; otherwise the
                // old value stays and a later call tries again.
                if (BleManager.getInstace(MyApplication.getContext()).write(val, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)) {
                    this.epoch = epoch;
                }
            }
        }
    }
}
