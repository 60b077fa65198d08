/*
 * Defines the events a BLE manager reports to its registered listener: scan and search progress,
 * connection changes, service discovery, notification setup, characteristic writes, value changes
 * and Bluetooth being turned off.
 */
package viewModel;

import android.util.Pair;

import tools.Utils;

public interface BleManagerCallback {

    void deviceNotFounded(String deviceAddress);

    void startSearchingAgain(String serialNumber, long attemptNumber, Utils.BLE_CONNECTION_START_FROM bleConnectionStartFrom);

    void onCharacteristicWrite(String serialNumber, byte[] value, String characteristic);

    void onCharacteristicWriteFailure(String serialNumber, byte[] value, String characteristic);

    void stopScanDevices(String deviceAddress);

    void onTurnedOffBluetooth();

    void onNotifyChanged(String deviceAddress);

    void onServicesDiscovered(String deviceAddress);

    void onDisconnected(String deviceAddress);

    void onConnected(String deviceAddress, Utils.TechVestType techAir);

    void onCharacteristicChange(String deviceAddress, Utils.TechVestType techVestType, byte[] value, String characteristic);

    /**
     * The pair holds (Long, String) first and (connection status, vest type) second.
     */
    void onConnectionStateChange(Pair<Pair<Long, String>, Pair<Utils.BLE_CONNECTION_STATUS, Utils.TechVestType>> connectionState);
}
