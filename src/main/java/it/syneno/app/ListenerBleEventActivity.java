/*
 * Base activity that relays Bluetooth broadcasts to a single listener set by subclasses or
 * callers. onCreate registers a non-exported receiver for the custom GATT action strings and three
 * platform Bluetooth actions, and onDestroy unregisters it. For each handled action, the receiver
 * reads its extras and calls the matching BleEvent method when listener is non-null. Bond state,
 * device found, attempts number and stop scanning are registered, but onReceive has no branch for
 * them, so they have no effect here.
 */
package it.syneno.app;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;

import it.syneno.NewBaseActivity;

import tools.Utils;

import viewModel.BaseViewModel;

public class ListenerBleEventActivity extends NewBaseActivity<BaseViewModel> {
    private final String TAG = getClass().getSimpleName();


    /**
     * ViewModelProvider returns the same BaseViewModel instance for this activity on every call
     * while the activity is alive.
     */
    @Override
    public BaseViewModel getViewModel() {
        return new ViewModelProvider(this).get(BaseViewModel.class);
    }

    /**
     * The only subscriber. While it is null, broadcasts still arrive but are dropped; this class
     * never clears it.
     */
    public BleEvent listener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DEVICE_NOT_FOUND");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CHARACTERISTIC_CHANGE");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CHARACTERISTIC_WRITE");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CHARACTERISTIC_WRITE_FAILURE");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CHANGE_NOTIFY_STATUS");
        intentFilter.addAction("com.example.bluetooth.le.ATTEMPTS_NUMBER");
        intentFilter.addAction("com.example.bluetooth.le.STOP_SCANNING");
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
        // Being not exported, the receiver gets no broadcasts from other apps, while system
        // broadcasts such as the Bluetooth state change still reach it.
        ContextCompat.registerReceiver(this, receiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "onDestroy: " );

        // Checking for null and resetting the field avoid a second unregister, which would throw
        // IllegalArgumentException.
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }

    }

    /**
     * Created when the activity object is constructed, so it exists before onCreate registers it.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String adv;
            // One intent is tested against two if-chains, the first for connect and disconnect and
            // the second for the rest. Since all the action strings differ, at most one branch
            // matches.
            if (intent.getAction().equals("com.example.bluetooth.le.ACTION_GATT_CONNECTED")) {
                String mac = intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA_MAC_ADDRESS");
                adv = intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA_ADV");

                if (listener != null) {
                    listener.onConnected(adv);
                }
            } else if (intent.getAction().equals("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED")) {
                String mac = intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA_MAC_ADDRESS");
                adv = intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA_ADV");

                if (listener != null) {
                    listener.onDisconnected(adv);
                }
            }

            if (intent.getAction().equals("com.example.bluetooth.le.ACTION_DEVICE_NOT_FOUND")) {
                String mac = intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA");

                if (listener != null) {
                    listener.deviceNotFounded(mac);
                }
            } else if (intent.getAction().equals("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED")) {
                String mac = intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA_MAC_ADDRESS");
                adv = intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA_ADV");

                if (listener != null) {
                    listener.onServicesDiscovered(adv);
                }
            } else if (intent.getAction().equals("com.example.bluetooth.le.ACTION_GATT_CHARACTERISTIC_CHANGE")) {
                String uuid = intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA_UUID");
                // The raw characteristic bytes and the UUID string are forwarded with the ADV
                // extra, in the order adv, value, uuid.
                byte[] value = intent.getExtras().getByteArray("com.example.bluetooth.le.EXTRA_DATA");
                String mac = intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA_MAC_ADDRESS");
                adv = intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA_ADV");

                if (listener != null) {
                    listener.onCharacteristicChange(adv, value, uuid);
                }
            } else if (intent.getAction().equals("com.example.bluetooth.le.ACTION_GATT_CHARACTERISTIC_WRITE")) {
                String uuid = intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA_UUID");
                // A successful write carries the same extras as a change; only the action string
                // tells success from failure.
                byte[] value = intent.getExtras().getByteArray("com.example.bluetooth.le.EXTRA_DATA");
                String mac = intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA_MAC_ADDRESS");
                adv = intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA_ADV");

                if (listener != null) {
                    listener.onCharacteristicWrite(adv, value, uuid);
                }
            } else if (intent.getAction().equals("com.example.bluetooth.le.ACTION_GATT_CHARACTERISTIC_WRITE_FAILURE")) {
                String uuid = intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA_UUID");
                byte[] value = intent.getExtras().getByteArray("com.example.bluetooth.le.EXTRA_DATA");
                String mac = intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA_MAC_ADDRESS");
                adv = intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA_ADV");

                if (listener != null) {
                    listener.onCharacteristicWriteFailure(adv, value, uuid);
                }
            } else if (intent.getAction().equals("com.example.bluetooth.le.ACTION_GATT_CHANGE_NOTIFY_STATUS")) {
                String mac = intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA_MAC_ADDRESS");
                adv = intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA_ADV");

                if (listener != null) {
                    listener.onNotifyChanged(adv);
                }
            } else if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // ERROR is the fallback when the extra is missing. Only STATE_OFF reaches the
                // listener, so states such as turning on or turning off are dropped.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        if (listener != null) {
                            listener.onTurnedOffBluetooth();
                        }
                        break;
                }
            }
        }
    };

    /**
     * Empty hook that subclasses may override; nothing in this class calls it.
     */
    protected  void onTechAirVestStartSearchingAgain(Pair<Utils.BLE_CONNECTION_START_FROM,Pair<String,Long>> vestSerialNumberSearchingAttempts){
        //no implementation needed
    }

    /**
     * Empty hook that subclasses may override; nothing in this class calls it.
     */
    protected void  onSearchingScanStopped(Pair<String,String> vestSerialNumberSearchingAttempts){
        //no implementation needed
    }

    /**
     * Receives the forwarded broadcasts. adv is the ADV extra, except in deviceNotFounded,
     * where it is the EXTRA_DATA string.
     */
    public interface BleEvent {
        /**
         * The receiver is registered without a handler, so these methods run on the main thread.
         */
        void onConnected(String adv);

        void onDisconnected(String adv);

        void deviceNotFounded(String adv);

        void onServicesDiscovered(String adv);

        void onCharacteristicChange(String adv, byte[] value, String uuid);

        void onCharacteristicWrite(String adv, byte[] value, String uuid);

        void onCharacteristicWriteFailure(String adv, byte[] value, String uuid);

        void onNotifyChanged(String adv);

        /**
         * Called only for STATE_OFF, so it needs no argument.
         */
        void onTurnedOffBluetooth();
    }

}
