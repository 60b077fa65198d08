/*
 * Holds the working state of a firmware upgrade: it builds the fixed command packets, frames
 * firmware payload rows and keeps a running checksum byte for each row. It also records the
 * current row index, upgrade state and error state. Rows are meant to be added through
 * setPayloadsRows in ascending index order from 0, because the checksum is a running sum carried
 * across calls and reset after every twelfth index. Stored rows and checksums are read back by
 * index with getRow and getParity, and getErrorMessage turns the recorded error state into a
 * localized text.
 */
package entities;

import android.util.Log;

import it.syneno.MyApplication;
import it.syneno.app.R;

import java.util.HashMap;

import tools.ByteUtils;
import tools.PrintLog;

public class FirmwareUpgradeModel  {
    /**
     * Upgrade stages; setCurrentState stores any value it is given and checks no transition order.
     */
    public enum StateUpgrade{
        none,
        unnlockBootlader,
        startUpdate,
        bootloader,
        inUpdateFirmware,
        updateComplete,
        updateSuccess,
        updateFailure
    }
    /**
     * Each constant has its own message in getErrorMessage.
     */
    public enum ErrorState
    {
        errorResponseUnlockBootlader,
        errorResponseStartUpdate,
        bluetoothDisconnected,
        errorResponseTwelfthPackage,
        checkAllPacketsFailed
    }

    /**
     * Only stored and returned here; nothing in this class advances it.
     */
    int indexCurrentRow = 0;

    /**
     * Framed rows keyed by the index passed to setPayloadsRows; a repeated index replaces the
     * earlier row.
     */
    HashMap<Integer,byte[]> payloadsRow = new HashMap<>();


    /**
     * Low byte of the running payload sum, recorded at each row index.
     */
    HashMap<Integer,Byte> parity = new HashMap<>();
    byte[] startUploadFirmware = new byte[]{};
    /**
     * Running sum of unsigned payload bytes since the last reset. It is shared across
     * setPayloadsRows calls, so call order changes every stored checksum.
     */
    int currentParity;

    StateUpgrade currentState = StateUpgrade.none;
    ErrorState errorState;

    public FirmwareUpgradeModel()
    {
        indexCurrentRow = 0;
        currentParity = 0;
    }
    public void setStartUploadFirmware(byte[] startUploadFirmware) {
        Log.i("setStartUploadFirmware",ByteUtils.ByteArrayToString(startUploadFirmware));
        this.startUploadFirmware = startUploadFirmware;
    }

    public byte[] getStartUploadFirmware() {
        return startUploadFirmware;
    }

    /**
     * Each packet getter builds a new array per call, so a caller may change the returned bytes
     * without affecting later calls.
     */
    public byte[] getRestartPacket()
    {
        return new byte[]{0x03,0x01,0x00};
    }
    public byte[] getBootloaderPacket()
    {
        return new byte[]{0x03,0x01,0x01};
    }

    /**
     * The cast keeps only the low 8 bits of the type value. The Tech7 and Avertum variants below
     * send 1 in this slot whatever the device.
     */
    public byte[] getUnlockBootloaderPacket(TechAir techAir)
    {
        return new byte[]{0x33,0x01, (byte) techAir.getTechAirType()};
    }

    public byte[] getUnlockBootloaderPacketTech7(TechAir techAir)
    {
        return new byte[]{0x33,0x01,(byte)1};
    }

    public byte[] getUnlockBootloaderPacketAvertum()
    {
        return new byte[]{0x33,0x01, (byte)1};
    }

    /**
     * Builds an 18-byte packet: firstRenameByte, 0x10, fourteen name bytes (zero-padded when the
     * name is shorter) and two trailing spaces. A name with underscores carries a version after
     * the last one; if that segment is not a whole number, such as "3.bin", the version is 0.
     * Underscores and dots are removed before the name's bytes are copied in the platform default
     * charset.
     */
    public byte[] getSetFirmwarePacket(String fileName,byte firstRenameByte) {
        Log.e("FirmwareUpgradeModel", "getSetFirmwarePacket: "+fileName );
        boolean isRename = fileName.contains("_");
        int version = 0;
        if(isRename) {
            String[] r = fileName.split("_");
            try {
                version = Integer.parseInt(r[r.length - 1]);
            } catch (NumberFormatException e) {
                version = 0;
            }
        }
        fileName = fileName.replace("_", "").replace(".", "");

        byte[] SetFirmwarePacket = new byte[]{firstRenameByte,0x10,0,0,0,0,0,0,0,0,0,0,0,0,0,0, ' ', ' '};

        int count = 0;
        for (byte b: fileName.getBytes()) {
            if(count >= 14) {
                break;
            }
            // The fourteenth name slot holds the version (low 8 bits) instead of a character, so
            // the version is sent only for names of at least 14 bytes. Example: "ABCDEFGHIJKLMN_5"
            // gives version 5 and name "ABCDEFGHIJKLMN5"; 'A' to 'M' fill indexes 2 to 14, and
            // index 15 gets 5.
            if(count==13)SetFirmwarePacket[count+2]=(byte)version;
            else SetFirmwarePacket[count+2] = b;
            count++;

        }

        return SetFirmwarePacket;
    }

    /**
     * Frames a row as 0x05, the payload length (low 8 bits) and the payload, and records the
     * checksum. Example from a fresh group: payload {0x10, 0xF5} gives row {0x05, 0x02, 0x10,
     * 0xF5}. The sum is 16 + 245 = 261, and the stored checksum is 261 & 0xFF = 0x05.
     */
    public void setPayloadsRows(Integer index, byte[] payloads)
    {
        byte[] row = new byte[2+payloads.length];
        row[0] = 0x05;
        row[1] = (byte) payloads.length;
        for (int i=0;i<payloads.length;i++) {
            row[i + 2] = payloads[i];

            // Masking reads the byte as 0 to 255, so negative bytes do not lower the sum.
            currentParity += (payloads[i] & 0xFF);
        }
        parity.put(index,(byte) (currentParity & 0xFF));
        // Resets after indexes 11, 23, 35 and so on, so rows 0 to 11 share one running sum and row
        // 12 starts a new one.
        if(((index+1)%12)==0)
        {
            currentParity = 0;
        }
        payloadsRow.put(index,row);
    }

    /**
     * An index with no stored checksum gives 0.
     */
    public byte getParity(Integer row)
    {
        if(parity.containsKey(row))
        {
            byte parityRow = parity.get(row);
            Log.i("getParity", ByteUtils.singleByteArrayToString(parityRow));
            return parityRow;
        }
        return 0;
    }

    /**
     * An unknown index gives an empty array rather than null.
     */
    public byte[] getRow(int row)
    {
        if(payloadsRow.containsKey(row)) {
            return payloadsRow.get(row);
        }
        return new byte[]{};
    }

    /**
     * Counts stored rows, not the highest index plus one, so gaps in the indexes make the two
     * differ.
     */
    public int getNumRows()
    {
        return payloadsRow.values().size();
    }

    public void  setIndexCurrentRow(int index)
    {
        this.indexCurrentRow = index;
    }
    public int getIndexCurrentRow()
    {
        return this.indexCurrentRow ;
    }

    public void setCurrentState(StateUpgrade state)
    {
        PrintLog.e("FirmwareUpgradeModel","FirmwareUpdateActivity setCurrentState: =============================> "+state);
        this.currentState = state;
    }
    public StateUpgrade getCurrentState()
    {
        return this.currentState;
    }
    public void setErrorState(ErrorState errorState)
    {
        PrintLog.e("FirmwareUpgradeModel","=====================================>>>> setErrorState: "+errorState);
        this.errorState = errorState;
    }
    public ErrorState getErrorState()
    {
        return errorState;
    }

    /**
     * Starts from the generic error text and replaces it with the message for the recorded error.
     * errorState must be set first, because switching on a null enum throws NullPointerException.
     */
    public String getErrorMessage()
    {
        String message = MyApplication.getContext().getResources().getString(R.string.error_generic) + "\n";
        switch (errorState)
        {
            case errorResponseStartUpdate:
                message = MyApplication.getContext().getResources().getString(R.string.update_fw_error_message_no_response_startupdate);
                break;
            case errorResponseUnlockBootlader:
                message = MyApplication.getContext().getResources().getString(R.string.update_fw_error_message_unlock_bootlaer);
                break;
            case bluetoothDisconnected:
                message = MyApplication.getContext().getResources().getString(R.string.update_fw_error_message_bluetooth_disconnected);
                break;
            case errorResponseTwelfthPackage:
                message = MyApplication.getContext().getResources().getString(R.string.update_fw_error_message_error_response_twelfth_package);
                break;
            case checkAllPacketsFailed:
                message = MyApplication.getContext().getResources().getString(R.string.update_fw_error_message_check_all_packets_failed);
                break;
        }
        return message;
    }


}
