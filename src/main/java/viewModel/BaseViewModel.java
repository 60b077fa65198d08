/*
 * Turns BLE manager events into LiveData for the UI, and shows attention messages in turn on a
 * timer. The constructor registers this object as the manager's callback. After that, connection
 * changes, scan stops, search retries and one characteristic's notifications arrive through the
 * interface methods and are republished with postValue, so they may come from any thread.
 * Attention messages use one repeating task on a single-thread scheduler. The synchronized methods
 * and the task's block lock the same object, so the list and index are never changed while a tick
 * reads them.
 */
package viewModel;

import android.os.Handler;
import android.util.Pair;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import entities.TechAir;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import tools.ByteUtils;
import tools.GattAttributes;
import tools.PrintLog;
import tools.Utils;
import tools.manager.BleManager;

public class BaseViewModel extends BaseBleManagerViewModel implements BleManagerCallback {
    private static final String TAG = "BaseViewModel";
    private final Handler handler = new Handler();
    private final boolean isDebugMode = false;
    private final BleManager mBleManager;
    /**
     * One worker thread runs the attention-message task; it is shut down only in onCleared.
     */
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

    /**
     * Published value is ((Long, String), (connection status, vest type)), passed through
     * unchanged from onConnectionStateChange.
     */
    private final MutableLiveData<Pair<Pair<Long, String>, Pair<Utils.BLE_CONNECTION_STATUS, Utils.TechVestType>>> onTechVestConnectionStateChanged = new MutableLiveData<>();
    public LiveData<Pair<Pair<Long, String>, Pair<Utils.BLE_CONNECTION_STATUS, Utils.TechVestType>>> onTechVestConnectionStateChanged() {
        return onTechVestConnectionStateChanged;
    }

    private final MutableLiveData<Pair<String, String>> onScanStopped = new MutableLiveData<>();
    public LiveData<Pair<String, String>> onSearchingScanStopped() {
        return onScanStopped;
    }

    private final MutableLiveData<String> onTechVestDisconnected = new MutableLiveData<>();

    private final MutableLiveData<String> onTechVestNotFound = new MutableLiveData<>();

    private final MutableLiveData<String> onServicesDiscovered = new MutableLiveData<>();

    private final MutableLiveData<Pair<Utils.TechVestAlertType, String>> onAttentionMessageTimerChange  = new MutableLiveData<>();
    public LiveData<Pair<Utils.TechVestAlertType, String>> onAttentionMessageTimerChange() {
        return onAttentionMessageTimerChange;
    }
    /**
     * Holds the list given to startAttentionMessages by reference, not a copy; it is replaced or
     * cleared only under this object's lock.
     */
    private ArrayList<Pair<Utils.TechVestAlertType, String>> attentionMessages = new ArrayList<>();
    /**
     * Index of the next message a tick posts; reset to 0 whenever the timer restarts.
     */
    private int messageNumberShowing;
    /**
     * Handle of the repeating task, or null when none is scheduled; it is cancelled before a new
     * one starts.
     */
    private ScheduledFuture<?> attentionMessageTask;
    private final MutableLiveData<Pair<Utils.BLE_CONNECTION_START_FROM, Pair<String, Long>>> onTechAirVestStartSearchingAgain = new MutableLiveData<>();

    public LiveData<Pair<Utils.BLE_CONNECTION_START_FROM, Pair<String, Long>>> onTechAirVestStartSearchingAgain() {
        return onTechAirVestStartSearchingAgain;
    }

    public BaseViewModel() {
        // From construction on, manager events reach the overrides below.
        mBleManager = BleManager.getInstance(this);
        mBleManager.setCallback(this);
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // shutdownNow interrupts and stops the worker thread, so the repeating attention task ends
        // with the ViewModel.
        scheduler.shutdownNow();
    }

    public synchronized void startAttentionMessages(ArrayList<Pair<Utils.TechVestAlertType, String>> messages) {
        // A new list is taken only when none is showing or the count differs; two messages
        // replaced by two other messages keep the old pair.
        if (attentionMessages.isEmpty() || attentionMessages.size() != messages.size()) {
            attentionMessages = messages;
            // A single message is posted once with no timer; an empty list takes the else branch
            // and starts a timer whose ticks return at once.
            if (messages.size() == 1) {
                onAttentionMessageTimerChange.postValue(messages.get(0));
            } else {
                startAlertMessageTimer10Seconds();
            }
        }
    }

    public synchronized void stopAttentionMessage() {
        if (attentionMessageTask != null) {
            // cancel(false) lets a tick in progress finish; clearing the list afterwards makes any
            // later tick return without posting.
            attentionMessageTask.cancel(false);
            attentionMessageTask = null;
        }
        attentionMessages.clear();
    }

    /**
     * Each call resets the index and schedules a new repeating task. An earlier task is
     * cancelled.
     */
    public synchronized void startAlertMessageTimer10Seconds() {
        if (attentionMessageTask != null) {
            attentionMessageTask.cancel(false);
        }
        messageNumberShowing = 0;
        Runnable periodicTask = new Runnable() {
            @Override
            public void run() {
                // Takes the same monitor as the synchronized methods, so a tick never sees the
                // list being replaced or the index being reset.
                synchronized (BaseViewModel.this) {
                    if (attentionMessages.isEmpty()) {
                        return;
                    }
                    // Wraps the index to the start; with three messages, ticks at 0, 10, 20 and 30
                    // seconds post indexes 0, 1, 2, then 0.
                    if (messageNumberShowing > attentionMessages.size() - 1) {
                        messageNumberShowing = 0;
                    }
                    Pair<Utils.TechVestAlertType, String> message = attentionMessages.get(messageNumberShowing);
                    PrintLog.w(isDebugMode, TAG, "startAlertMessageTimer10Seconds message is====================> " + message.toString());
                    // postValue is used because the tick runs on the scheduler thread, not the
                    // main thread.
                    onAttentionMessageTimerChange.postValue(message);
                    messageNumberShowing++;
                }
            }
        };
        // Schedule the task to run every 10 seconds
        // Initial delay of 0 seconds, repeating every 10 seconds
        attentionMessageTask = scheduler.scheduleAtFixedRate(periodicTask, 0, 10, TimeUnit.SECONDS);
    }

    /**
     * Interface methods from
     *
     * @see BleManagerCallback
     */

    @Override
    public void stopScanDevices(String deviceAddress) {
        // The same address fills both halves of the pair.
        onScanStopped.postValue(new Pair<>(deviceAddress, deviceAddress));
    }

    @Override
    public void deviceNotFounded(String deviceAddress) {
    }

    @Override
    public void onConnectionStateChange(Pair<Pair<Long, String>, Pair<Utils.BLE_CONNECTION_STATUS, Utils.TechVestType>> connectionState) {
        // Only CONNECTED and DISCONNECTED change the stored state; any other status leaves it as
        // it was but is still published below.
        switch (connectionState.second.first) {
            case CONNECTED:
                setState(TechAir.StateTechAir.connected);
                break;
            case DISCONNECTED:
                setState(TechAir.StateTechAir.disconnected);
                break;
        }
        onTechVestConnectionStateChanged.postValue(connectionState);

    }

    @Override
    public void startSearchingAgain(String serialNumber, long attempt, Utils.BLE_CONNECTION_START_FROM bleConnectionStartFrom) {
        PrintLog.e(TAG, "startSearchingAgain: " + serialNumber + "    Attempt Number " + attempt);
        // Repackages the arguments as (start source, (serial number, attempt)) for observers.
        onTechAirVestStartSearchingAgain.postValue(new Pair<>(bleConnectionStartFrom, new Pair<>(serialNumber, attempt)));
    }

    @Override
    public void onCharacteristicWrite(String charUuid, byte[] bytes, String tag) {
    }

    @Override
    public void onCharacteristicWriteFailure(String deviceAddress, byte[] data, String uuid) {
    }

    @Override
    public void onNotifyChanged(String deviceAddress) {
    }

    @Override
    public void onServicesDiscovered(String deviceAddress) {
    }

    @Override
    public void onDisconnected(String deviceAddress) {
    }

    @Override
    public void onConnected(String deviceAddress, Utils.TechVestType tvType) {
    }

    @Override
    public void onTurnedOffBluetooth() {
    }

    @Override
    public void onCharacteristicChange(String deviceAddress, Utils.TechVestType techVestType, byte[] value, String characteristic) {
        // Only this one characteristic is handled, matched as an exact string; notifications from
        // any other characteristic are dropped.
        switch (characteristic) {
            case "0000fe41-8e22-4541-9d4c-21edae82ed19":
                onCharacteristicsUuidWledChanges(value);
                break;
        }
    }

    private void onCharacteristicsUuidWledChanges(byte[] value) {
        PrintLog.w(isDebugMode, TAG, "onCharactersticsUuidWledChanges: " + ByteUtils.ByteArrayToString(value));
        // Nothing is published until a vest is selected in the session.
        if (sessionManager.selectedTechAir == null) {
            return;
        }
        // Only a connected TECH_10 vest carries this belt battery reading.
        if (sessionManager.connectedTechAir != null && Utils.getTechVestType(sessionManager.connectedTechAir).equals(Utils.TechVestType.TECH_10)) {
            // byte 4 holds the belt battery level, so at least five bytes are needed
            if (value.length > 4 && value[2] == GattAttributes.CMD_READ_TECH_10_WLED_BATTERY_LEVEL) {
                // Byte 2 must be the battery-level command; the byte is widened as a signed value,
                // so 0x64 posts 100.
                byte beltChargedValue = value[4];
                PrintLog.w(isDebugMode, TAG, "setValueFromCharacteristic: belt battery charged " + beltChargedValue);
                onTech10LedBetteryLevelChanged.postValue((int) (beltChargedValue));
            }
        }
    }

    public void stopScanningTechVest() {
        // mBleManager is assigned once in the constructor; the check guards against getInstance
        // having returned null.
        if (mBleManager != null) {
            mBleManager.removeScanReconnectionAttempts();
            mBleManager.stopScanLeDevices(TAG);
        }

    }

}
