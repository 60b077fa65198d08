/*
 * Wraps a Bluetooth device found in a scan together with its advertising bytes, signal strength
 * and vest type, which stays TECH_5 until set. Equality and hash code use only the device's
 * hardware address, so repeated scan results for one device collapse to one entry in a set or map.
 * Serial-number checks decode the advertising bytes as UTF-8 text and search that text.
 */
package entities;

import android.bluetooth.BluetoothDevice;

import java.io.UnsupportedEncodingException;

import tools.PrintLog;
import tools.Utils;

public class MyBluetoothDevice {
    BluetoothDevice bluetoothDevice;
    byte[] adv ;

    private Utils.TechVestType techVestType = Utils.TechVestType.TECH_5;
    private int rssi;

    public MyBluetoothDevice(BluetoothDevice device, byte[] advertising)
    {
        this.bluetoothDevice = device;
        this.adv  = advertising;
    }

    public Utils.TechVestType getTechVestType() {
        return techVestType;
    }
    public void setTechVestType(Utils.TechVestType type) {
        techVestType = type;
    }
    public void setDeviceRssi(int rssi)
    {
        this.rssi = rssi;
    }
    public int getDeviceRssi()
    {
        return this.rssi;
    }

    /**
     * Returns false for a null serial or null advertising data. Otherwise it returns true when the
     * serial appears anywhere in the decoded text, so a serial that is part of a longer one also
     * matches. Bytes that are not valid UTF-8 become replacement characters rather than failing.
     */
    public boolean haveSerialNumber(String serialNumber)
    {
        if (serialNumber  == null) return  false;
        if(adv == null)return false;
        String advString = null;
        try {
            advString = new String(adv,"UTF-8");
            PrintLog.e(getClass().getSimpleName(),"haveSerialNumber: adv string "+advString+
                    "   serial number "+serialNumber);

        } catch (Exception e) {
            e.printStackTrace();
        }
        if(advString.contains(serialNumber))return true;
        return false;

    }
    /**
     * Empty string when there is no advertising data.
     */
    public String getAdvString()
    {
        if(adv == null) return "";
        try {
            return new String(adv,"UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Both sides must wrap a non-null device, since the addresses are read without a check.
     * hashCode uses the same address, so equal objects always share a hash.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MyBluetoothDevice)) {
            return false;
        }
        if (((MyBluetoothDevice) o).bluetoothDevice.getAddress().equals(bluetoothDevice.getAddress())) {
            return true;
        }
        return false;
    }
    @Override
    public int hashCode() {

        return bluetoothDevice.getAddress().hashCode();
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    public byte[] getAdv() {
        return adv;
    }
}
