/*
 * Reads crash, diagnostic and log files from a connected device over BLE and saves each one as
 * lines of hex text in a local report file. setTopic fills a queue of files, next pops the head
 * into currentFile and filesToSend, startProcess changes notification state, and onNotifyChanged
 * starts the request chain that onCharacteristicChange runs as a state machine: firmware version,
 * working minutes, file start, then numbered chunks that are each acknowledged. While a run is
 * active the manager takes the activity's BLE listener slot, and terminate, called on every
 * success and failure path, gives it back. A 15 s silence watchdog and a 3 s write-retry timer end
 * a stalled run with onComplete(false).
 */
package entities;

import android.app.Activity;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import it.syneno.MyApplication;
import it.syneno.app.ListenerBleEventActivity;
import it.syneno.app.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import supportUI.MyDialog;

import tools.ByteUtils;
import tools.GattAttributes;
import tools.PrintLog;
import tools.manager.BleManager;
import tools.manager.SessionManager;
import tools.manager.StoreLocalManager;

public class SendReportManager implements ListenerBleEventActivity.BleEvent {
    public File currentFile;
    public boolean deleteCrashData = false;
    public State currentState = State.init;
    public FileType fileType = FileType.none;
    public String topic = "";
    public ArrayList<File> filesToRead = new ArrayList<>();
    public ArrayList<FileType> filesToReadType = new ArrayList<>();
    public ArrayList<File> filesToSend = new ArrayList<>();
    /**
     * Size cap for a log transfer: once currentBytes reaches it the log is closed early, and it is
     * also the denominator of the percentage shown for crash and log files.
     */
    protected int limitLogFileBytes = 32768;

    /**
     * One-based index of the crash log being read; it is written into byte 2 of the crash-log
     * request and advanced after each finished crash file.
     */
    protected int currentFileCrash = 1;
    /**
     * Number of crash logs to fetch, recomputed as min(getNumCrash(), 3) while a crash transfer
     * runs.
     */
    protected int MAX_NUMBER_CRASHLOGS = 1;
    protected Activity activity;
    protected SessionManager sessionManager;
    protected BleManager bleManager;
    /**
     * Listener that the activity had before this manager replaced it; terminate puts it back.
     */
    protected ListenerBleEventActivity.BleEvent oldListener;
    protected MyDialog myDialogLoading;
    protected long timeStampData;
    protected boolean versionManagesRetries = true;
    /**
     * Last packet seen by retry(), used to tell a resend of the same packet from a new one.
     */
    byte[] lastSended;
    /**
     * Open output for currentFile; null means the next writeLogOnFile call opens the file again.
     */
    FileOutputStream stream;
    private SendReportManagerEvent sendReportManagerEvent;
    /**
     * Last command response as a string, so an identical notification on the command
     * characteristic is dropped.
     */
    String lastValue = "";
    /**
     * Payload bytes received for the current file, reset when a transfer starts.
     */
    int currentBytes = 0;

    Handler handlerOnCharacteristicChange = new Handler();
    /**
     * Silence watchdog: it is rescheduled by every accepted notification, so it fires only when 15
     * s pass with no accepted notification, and then ends the run as a failure with an error
     * dialog.
     */
    Runnable runnableOnCharacteristicChange = new Runnable() {
        @Override
        public void run() {
            terminate();
            myDialogLoading.dismiss();
            showErrorDialog();
            sendReportCompleted(false);
        }
    };
    /**
     * Set for one second after an end-of-file packet; during that time onCharacteristicChange
     * ignores everything.
     */
    boolean waitForProceed = false;
    /**
     * Index of the last stored chunk; -1 at the start of each file so the first chunk is never
     * taken as a repeat.
     */
    int packIndexFile = -1;
    Handler handlerRety = new Handler();
    /**
     * Runs 3 s after the last write callback. After three resends of the same packet it fails the
     * run; otherwise it writes the last packet again, unless that packet is one of the three file
     * acknowledgements.
     */
    Runnable runnableRetry = new Runnable() {
        @Override
        public void run() {
            if (numRetry == 3) {
                terminate();
                myDialogLoading.dismiss();
                showErrorDialog();
                sendReportCompleted(false);
                return;
            }

            // Acknowledgements are never resent here, and because no write follows, the timer is
            // not rescheduled after one.
            if (!ByteUtils.ByteArrayToString(bleManager.dataLastToSend).equals(ByteUtils.ByteArrayToString(GattAttributes.PACK_ACK_FILE_LOG)) &&
                    !ByteUtils.ByteArrayToString(bleManager.dataLastToSend).equals(ByteUtils.ByteArrayToString(GattAttributes.PACK_ACK_FILE_CRASH_LOG)) &&
                    !ByteUtils.ByteArrayToString(bleManager.dataLastToSend).equals(ByteUtils.ByteArrayToString(GattAttributes.PACK_ACK_FILE_DIAGNOSTIC_LOG))) {
                Log.d(getClass().getName(), "retry ********");
                bleManager.write(bleManager.dataLastToSend, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                numRetry++;
            }
        }
    };
    int numRetry = 0;
    private final String FILE_NAME_CRASH_LOG = "crashLog";
    private final String FILE_NAME_DIAGNOSTIC_LOG = "diagnosticLog";
    private final String FILE_NAME_LOG = "log";

    /**
     * Creates the manager and, when the activity supports it, installs itself as that activity's
     * BLE listener, keeping the old one for terminate.
     */
    public SendReportManager(Activity activity) {
        this.activity = activity;
        currentState = State.init;
        fileType = FileType.none;
        topic = "";
        sessionManager = SessionManager.getInstance(MyApplication.getContext());
        bleManager = BleManager.getInstace(MyApplication.getContext());
        if (activity instanceof ListenerBleEventActivity) {
            ListenerBleEventActivity listenerActivity = (ListenerBleEventActivity) activity;
            oldListener = listenerActivity.listener;
            listenerActivity.listener = this;
        }
        MyDialog.MyDialogOption myDialogOption = new MyDialog.MyDialogOption();
        myDialogOption.setResMessage(R.id.dialogMessage);
        myDialogLoading = new MyDialog(activity, R.layout.dialog_loading, myDialogOption);

        // Read from the selected device. When true, a repeated chunk index is only acknowledged
        // and not stored, and the end of a file gets its own acknowledgement.
        versionManagesRetries = sessionManager.selectedTechAir.versionManagesRetries();
    }

    public void setSendReportManagerEvent(SendReportManagerEvent callback) {
        this.sendReportManagerEvent = callback;
    }

    /**
     * Resets the queue and state for a new request. The Deployment topic queues a crash log
     * followed by a diagnostic log; every other topic queues only a diagnostic log. The call to
     * next() then moves the first entry into currentFile.
     */
    public void setTopic(String topic) {
        filesToRead.clear();
        filesToSend.clear();
        filesToReadType.clear();
        this.topic = topic;
        fileType = FileType.none;
        currentState = State.init;
        currentFileCrash = 1;
        if (topic.equals(MyApplication.getContext().getResources().getString(R.string.topic_Deployment))) {
            filesToRead.add(StoreLocalManager.createNewFileReport(FILE_NAME_CRASH_LOG));
            filesToRead.add(StoreLocalManager.createNewFileReport(FILE_NAME_DIAGNOSTIC_LOG));
            filesToReadType.add(FileType.crashLog);
            filesToReadType.add(FileType.diagnosticLog);
        } else {
            filesToRead.add(StoreLocalManager.createNewFileReport(FILE_NAME_DIAGNOSTIC_LOG));
            filesToReadType.add(FileType.diagnosticLog);
        }
        next();
    }

    /**
     * Shared end step for success and failure: it closes the file, cancels both timers, calls
     * changeStateNotify with true on the two characteristics that startProcess calls with false,
     * and gives the listener back.
     */
    public void terminate() {
        currentState = State.init;
        resetStreamFile();

        handlerRety.removeCallbacks(runnableRetry);
        handlerOnCharacteristicChange.removeCallbacks(runnableOnCharacteristicChange);

        bleManager.changeStateNotify(
                new String[]{"3c1689d5-2184-41e9-b9db-43efe45291e3", "3c1689d4-2184-41e9-b9db-43efe45291e3"}, true);

        if (activity instanceof ListenerBleEventActivity) {
            ListenerBleEventActivity listenerActivity = (ListenerBleEventActivity) activity;
            listenerActivity.listener = oldListener;
        }
    }

    /**
     * Adds one file to the end of the queue; FileType.none adds nothing. It is used to queue a log
     * file after a crash-log file is skipped.
     */
    public void addFileToread(FileType fileType) {
        if (fileType == FileType.crashLog) {
            filesToRead.add(StoreLocalManager.createNewFileReport(FILE_NAME_CRASH_LOG));
            filesToReadType.add(FileType.crashLog);
        }
        else if (fileType == FileType.diagnosticLog) {
            filesToRead.add(StoreLocalManager.createNewFileReport(FILE_NAME_DIAGNOSTIC_LOG));
            filesToReadType.add(FileType.diagnosticLog);
        }
        else if (fileType == FileType.log) {
            filesToRead.add(StoreLocalManager.createNewFileReport(FILE_NAME_LOG));
            filesToReadType.add(FileType.log);
        }
    }

    private void sendReportCompleted(Boolean success) {
        if (sendReportManagerEvent != null) {
            sendReportManagerEvent.onComplete(success);
        }
    }

    /**
     * Success is reported here only if next() has already emptied the queue and reached complete.
     * Otherwise it calls changeStateNotify with false, and the sequence continues from
     * onNotifyChanged.
     */
    public void startProcess() {
        if (fileType == FileType.none && currentState == State.complete) {
            terminate();
            sendReportCompleted(true);
        } else {
            bleManager.changeStateNotify(new String[]{"3c1689d5-2184-41e9-b9db-43efe45291e3", "3c1689d4-2184-41e9-b9db-43efe45291e3"}, false);
        }
    }

    /**
     * Every file type begins with the same firmware-version request; the type only matters once
     * the working minutes arrive. Passing false keeps the current stream open so the next data is
     * added to the same file.
     */
    private void startReadFilesAndSendReport(boolean resetStreamFile) {
        if (resetStreamFile)
            resetStreamFile();
        if (fileType == FileType.crashLog) {
            bleManager.write(GattAttributes.PACK_READ_FIRMWARE, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        } else if (fileType == FileType.diagnosticLog) {
            bleManager.write(GattAttributes.PACK_READ_FIRMWARE, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        } else if (fileType == FileType.log) {
            bleManager.write(GattAttributes.PACK_READ_FIRMWARE, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        } else if (fileType == FileType.none && currentState == State.complete) {
            terminate();
            sendReportCompleted(true);
        }
    }

    /**
     * Pops the head of the queue into currentFile and also adds it to filesToSend, so a file that
     * later fails has to be removed with deleteLastFile. On an empty queue it marks complete, or
     * first sends the delete-crash command when deleteCrashData is set.
     */
    public void next() {
        if (filesToReadType.isEmpty() || filesToRead.isEmpty()) {
            fileType = FileType.none;
            currentState = State.complete;
            if (deleteCrashData) {
                // Waiting for this reply keeps startReadFilesAndSendReport from reporting success,
                // since the state is no longer complete.
                currentState = State.waitDeleteCrashData;
                bleManager.write(GattAttributes.PACK_DELETE_CRASH_LOG, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            }
        } else {
            fileType = filesToReadType.get(0);
            currentState = State.waitFwVersion;

            currentFile = filesToRead.get(0);
            filesToSend.add(filesToRead.get(0));
            filesToRead.remove(0);
            filesToReadType.remove(0);
            Log.i("SendReportManager next", "" + fileType);
        }
    }

    /**
     * True for the Deployment and System Status topics only.
     */
    public boolean isFilesNecessary() {
       return topic.equals(MyApplication.getContext().getResources().getString(R.string.topic_Deployment)) ||
                topic.equals(MyApplication.getContext().getResources().getString(R.string.topic_System_Status));
    }

    /**
     * Removes the file being read from the list to send, so a skipped or failed transfer leaves no
     * empty report.
     */
    public void deleteLastFile() {
        if (currentFile != null) {
            filesToSend.remove(currentFile);
        }
    }

    @Override
    public void onTurnedOffBluetooth() {
        terminate();
        Toast.makeText(activity,
                activity.getResources().getString(R.string.Disconneted),
                Toast.LENGTH_LONG).show();
        myDialogLoading.dismiss();
        if (sessionManager.connectedTechAir != null) {
            sessionManager.connectedTechAir
                    .setState(TechAir.StateTechAir.disconnected);
        }
        sendReportCompleted(false);
    }

    @Override
    public void deviceNotFounded(String serialNumber) {

    }

    @Override
    public void onDisconnected(String serialNumber) {
        if (sessionManager.connectedTechAir == null) {
            return;
        }

        if (serialNumber.contains(sessionManager.connectedTechAir.getSerialNumber())) {
            sessionManager.connectedTechAir
                    .setState(TechAir.StateTechAir.disconnected);
            terminate();

            myDialogLoading.dismiss();

            showErrorDialog();
            sendReportCompleted(false);
        }
    }

    @Override
    public void onServicesDiscovered(String serialNumber) {

    }

    @Override
    public void onConnected(String serialNumber) {

    }

    @Override
    public void onCharacteristicWrite(String serialNumber, byte[] value, String uuid) {
        retry();
    }
    @Override
    public void onCharacteristicWriteFailure(String serialNumber, byte[] value, String uuid) {
        retry();
    }

    @Override
    public void onNotifyChanged(String serialNumber) {
        startReadFilesAndSendReport(true);
    }

    @Override
    public void onCharacteristicChange(String serialNumber, byte[] characteristicData, String uuid) {
        // Filters, in order: the pause after a file ends, no connected device, a different device,
        // and any characteristic other than the command-response and file-chunk ones.
        if (waitForProceed)
            return;

        if (sessionManager.connectedTechAir == null) {
            return;
        }

        if (!serialNumber.contains(sessionManager.connectedTechAir.getSerialNumber())) {
            return;
        }

        // command responses arrive on b2a72b09-..., file chunks on 3c1689d6-...
        if (!uuid.equals("b2a72b09-0481-47fc-8b99-6f8d4dd67c29") && !uuid.equals("3c1689d6-2184-41e9-b9db-43efe45291e3"))
            return;

        // Only command responses are deduplicated by value; file chunks are deduplicated by their
        // index instead.
        if (lastValue.equals(ByteUtils.ByteArrayToString(characteristicData)) && uuid.equals("b2a72b09-0481-47fc-8b99-6f8d4dd67c29")) {
            return;
        }

        if (uuid.equals("b2a72b09-0481-47fc-8b99-6f8d4dd67c29"))
            this.lastValue = ByteUtils.ByteArrayToString(characteristicData);

        handlerOnCharacteristicChange.removeCallbacks(runnableOnCharacteristicChange);
        // Rearms the 15 s watchdog for each notification that passes the filters.
        handlerOnCharacteristicChange.postDelayed(runnableOnCharacteristicChange, 15000);

        byte command, status;
        switch (currentState) {
            case waitFwVersion:
                if (!uuid.equals("b2a72b09-0481-47fc-8b99-6f8d4dd67c29"))
                    return;

                // Command replies carry the command code in byte 2, the status in byte 3 and the
                // payload from byte 4 onward.
                if (characteristicData.length < 4) { //packet too short
                    return;
                }

                command = characteristicData[2];
                status = characteristicData[3];

                if (command == GattAttributes.CMD_RESPONSE_SERVER_READ_FIRMWARE) {  // firmware version response
                    if (status == 0x00) {
                        byte[] value = Arrays.copyOfRange(characteristicData, 4, characteristicData.length);
                        writeLogOnFile(value);
                        // writeLogOnFile calls terminate on a write error, which resets the state
                        // to init, so this check stops the sequence after that failure.
                        if (currentState == State.init)
                            return;
                        currentState = State.waitWorginsHours;
                        bleManager.write(GattAttributes.PACK_READ_WORKING_MINUTES, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    } else {
                        // A non-zero firmware status fails the run without showing the error
                        // dialog.
                        terminate();
                        myDialogLoading.dismiss();
                        sendReportCompleted(false);
                    }
                }
                break;
            case waitWorginsHours:
                if (!uuid.equals("b2a72b09-0481-47fc-8b99-6f8d4dd67c29"))
                    return;

                if (characteristicData.length < 4) { //packet too short
                    return;
                }

                command = characteristicData[2];
                status = characteristicData[3];

                if (command == GattAttributes.CMD_RESPONSE_SERVER_READ_WORKING_MINUTES) {  // working minutes response
                    if (status == 0x00) {
                        byte[] value = Arrays.copyOfRange(characteristicData, 4, characteristicData.length);
                        writeLogOnFile(value);
                        if (currentState == State.init)
                            return;
                        currentState = State.waitStartSendedFileChunks;
                        // Each request packet is taken from the GattAttributes array itself, so
                        // the index or timestamp bytes written below change that shared array.
                        byte[] packet = new byte[0];
                        if (fileType == FileType.crashLog) {
                            packet = GattAttributes.PACK_READ_FILE_CRASH_LOG;
                            packet[2] = (byte) currentFileCrash; //index log
                        } else if (fileType == FileType.diagnosticLog) {
                            packet = GattAttributes.PACK_READ_FILE_DIAGNOSTIC_LOG;
                        } else if (fileType == FileType.log) {
                            packet = GattAttributes.PACK_READ_FILE_LOG;

                            // timestamp, big endian
                            long timestampLocal = timeStampData;
                            // Only the low 32 bits of timeStampData are sent, with the most
                            // significant byte first: 0x01020304 becomes 01 02 03 04 in bytes 2 to
                            // 5.
                            packet[2] = (byte) (timestampLocal >> 24);
                            packet[3] = (byte) (timestampLocal >> 16);
                            packet[4] = (byte) (timestampLocal >> 8);
                            packet[5] = (byte) timestampLocal;
                        }

                        bleManager.write(packet, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

                        // When the device reports no crashes, this 5 s fallback skips the current
                        // file if no start reply has arrived by then; a crash log skipped this way
                        // queues a log file in its place.
                        if (sessionManager.connectedTechAir.getNumCrash() == 0) {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (currentState == State.waitStartSendedFileChunks) {
                                        if (fileType == FileType.crashLog) {
                                            addFileToread(FileType.log);
                                        }
                                        deleteLastFile();
                                        next();
                                        startReadFilesAndSendReport(true);
                                    }
                                }
                            }, 5000);
                        }
                    }
                }
                break;
            case waitStartSendedFileChunks:
                // Runs before the characteristic filter, so any accepted notification in this
                // state refreshes the count, for example numCrash 5 gives 3.
                MAX_NUMBER_CRASHLOGS = Math.min(sessionManager.connectedTechAir.getNumCrash(), 3);

                if (!uuid.equals("3c1689d6-2184-41e9-b9db-43efe45291e3"))
                    return;

                if (characteristicData.length < 5) { //packet too short
                    return;
                }

                // Chunk-channel packets carry the command in byte 0 and the status in byte 4.
                command = characteristicData[0];
                status = characteristicData[4];

                // 21: diagnostic log, 46: log, 23: crash log; status 1 starts the transfer
                if (command != GattAttributes.CMD_ACK_FILE_DIAGNOSTIC_LOG && command != GattAttributes.CMD_ACK_FILE_CRASH_LOG && command != GattAttributes.CMD_ACK_FILE_LOG || status != 1) {
                    // Any other command, or a status other than 1, skips this file: it is dropped
                    // from filesToSend, a crash log is replaced by a log file, and the next queued
                    // file starts.
                    if (fileType == FileType.crashLog) {
                        addFileToread(FileType.log);
                    }
                    deleteLastFile();
                    next();
                    startReadFilesAndSendReport(true);

                    return;
                }
                currentState = State.waitNextFileChunks;

                currentBytes = 0;
                String message = fileType + " " + currentBytes + "%";
                if (fileType == FileType.crashLog || fileType == FileType.log) {
                    message = fileType + " " + currentFileCrash + "/" + MAX_NUMBER_CRASHLOGS + " " + currentBytes + "%";
                } else {
                    myDialogLoading.setMessage(fileType + " " + currentBytes);
                }
                myDialogLoading.setMessage(message);

                // The acknowledgement sent back matches the command received, which accepts the
                // start and asks for the first chunk.
                packIndexFile = -1;
                bleManager.write((command == GattAttributes.CMD_ACK_FILE_DIAGNOSTIC_LOG ? GattAttributes.PACK_ACK_FILE_DIAGNOSTIC_LOG : command == GattAttributes.CMD_ACK_FILE_LOG ? GattAttributes.PACK_ACK_FILE_LOG : GattAttributes.PACK_ACK_FILE_CRASH_LOG), BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

                break;

            case waitDeleteCrashData:
                if (!uuid.equals("b2a72b09-0481-47fc-8b99-6f8d4dd67c29"))
                    return;

                if (characteristicData.length < 4) { //packet too short
                    return;
                }

                command = characteristicData[2];
                status = characteristicData[3];
                // The status byte is not checked; any delete reply moves on to resetting working
                // minutes.
                if (command == GattAttributes.CMD_DELETE_CRASH_LOG) {  // delete crash data response
                    // Clearing the flag stops the next next() call on the empty queue from sending
                    // the delete command again.
                    deleteCrashData = false;
                    currentState = State.waitResetWorkingHours;
                    bleManager.write(GattAttributes.PACK_RESET_WORKING_MINUTES, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                }
                break;

            case waitResetWorkingHours:
                if (!uuid.equals("b2a72b09-0481-47fc-8b99-6f8d4dd67c29"))
                    return;

                if (characteristicData.length < 4) { //packet too short
                    return;
                }

                command = characteristicData[2];
                status = characteristicData[3];
                if (command == GattAttributes.CMD_RESPONSE_SERVER_RESET_WORKING_MINUTES) {  // reset working minutes response
                    // With the flag cleared, next() on the empty queue sets complete, and
                    // startReadFilesAndSendReport then reports success.
                    next();
                    startReadFilesAndSendReport(true);
                }
                break;

            case waitNextFileChunks:
                if (!uuid.equals("3c1689d6-2184-41e9-b9db-43efe45291e3"))
                    return;

                if (characteristicData.length < 5) { //packet too short
                    return;
                }

                command = characteristicData[0];
                status = characteristicData[4];

                // status 3 ends the transfer
                if ((command == GattAttributes.CMD_ACK_FILE_DIAGNOSTIC_LOG
                        || command == GattAttributes.CMD_ACK_FILE_CRASH_LOG
                        || command == GattAttributes.CMD_ACK_FILE_LOG)
                        && status == 3) {
                    // When the device does not handle retries, the end of a file is not
                    // acknowledged.
                    if (versionManagesRetries)
                        bleManager.write((fileType == FileType.diagnosticLog ? GattAttributes.PACK_ACK_FILE_DIAGNOSTIC_LOG : fileType == FileType.log ? GattAttributes.PACK_ACK_FILE_LOG : GattAttributes.PACK_ACK_FILE_CRASH_LOG), BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    waitForProceed = true;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            waitForProceed = false;
                            // The state is checked again because a disconnect or failure during
                            // the one-second pause may have ended the run.
                            if (currentState != State.waitNextFileChunks)
                                return;
                            if (fileType == FileType.crashLog) {
                                // With 5 crashes reported, indices 1, 2 and 3 are read; the fourth
                                // increment leads to next().
                                currentFileCrash++;
                                int numCrash = sessionManager.connectedTechAir.getNumCrash();
                                MAX_NUMBER_CRASHLOGS = Math.min(numCrash, 3);
                                if (currentFileCrash <= MAX_NUMBER_CRASHLOGS) {
                                    currentState = State.waitFwVersion;
                                    // Passing false keeps the stream open, so each following crash
                                    // log is added to the same crashLog file rather than replacing
                                    // it.
                                    startReadFilesAndSendReport(false);
                                    return;
                                }
                            }
                            next();
                            startReadFilesAndSendReport(true);
                        }
                    }, 1000);

                    return;
                }

                // the last 4 bytes carry the chunk index; a repeated index is only acknowledged
                short currentIndex = ByteBuffer.wrap(Arrays.copyOfRange(characteristicData, characteristicData.length - 4, characteristicData.length)).order(ByteOrder.LITTLE_ENDIAN).getShort();
                PrintLog.d("currentIndex ****", "" + currentIndex);
                // getShort reads only the first two of the four index bytes, little endian: 05 01
                // 00 00 gives 261. Without retry support every chunk is stored even when the index
                // repeats.
                if (currentIndex != packIndexFile || !versionManagesRetries) {
                    packIndexFile = currentIndex;

                    // The stored payload is the whole packet without the 4 index bytes, so the
                    // header bytes at the front are kept in the file.
                    byte[] value = Arrays.copyOfRange(characteristicData, 0, characteristicData.length - 4);
                    currentBytes += value.length;

                    String chunkMessage = fileType + " " + currentBytes + "%";
                    if (fileType == FileType.crashLog || fileType == FileType.log) {
                        // Percentage of the 32768-byte cap; for example 16384 bytes shows 50%.
                        // Diagnostic files show the raw byte count instead.
                        int persentLog = (currentBytes * 100) / limitLogFileBytes;
                        chunkMessage = fileType + " " + persentLog + "%";
                        if (fileType == FileType.crashLog) {
                            chunkMessage = fileType + " " + currentFileCrash + "/" + MAX_NUMBER_CRASHLOGS + " " + persentLog + "%";
                            myDialogLoading.setMessage(chunkMessage);
                        } else
                            myDialogLoading.setMessage(chunkMessage);
                    } else {
                        myDialogLoading.setMessage(fileType + " " + currentBytes);
                    }

                    writeLogOnFile(value);
                    if (currentState == State.init)
                        return;
                    // A log that reaches the cap moves to the next file at once, and this last
                    // chunk is not acknowledged.
                    if (fileType == FileType.log && currentBytes >= limitLogFileBytes) {
                        next();
                        startReadFilesAndSendReport(true);
                        return;
                    }
                }

                // Sent for new and repeated chunks alike, so the device gets an answer to a resent
                // chunk too.
                bleManager.write((fileType == FileType.diagnosticLog ? GattAttributes.PACK_ACK_FILE_DIAGNOSTIC_LOG : fileType == FileType.log ? GattAttributes.PACK_ACK_FILE_LOG : GattAttributes.PACK_ACK_FILE_CRASH_LOG), BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                break;
        }
    }

    /**
     * Appends the payload as one hex text line to currentFile. The file is opened on first use; if
     * opening fails the data is dropped and the run goes on. A write error ends the run, and
     * callers detect this through the init state.
     */
    public void writeLogOnFile(byte[] characteristcsData) {
        if (stream == null) {
            try {
                // FileOutputStream(File) replaces any earlier content, so the file starts empty
                // each time the stream is reset and reopened.
                stream = new FileOutputStream(currentFile);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        if (stream == null)
            return;

        String line = ByteUtils.ByteArrayToStringHexFormat(characteristcsData) + "\n";
        try {
            stream.write(line.getBytes());
        } catch (IOException e) {
            e.printStackTrace();
            terminate();
            myDialogLoading.dismiss();
            showErrorDialog();
            sendReportCompleted(false);
        }
    }

    /**
     * After this the next writeLogOnFile call reopens currentFile from the start;
     * startReadFilesAndSendReport(true) does this for each new file.
     */
    public void resetStreamFile() {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        stream = null;
    }

    public void setDialogLoading(MyDialog myDialogLoading) {
        this.myDialogLoading = myDialogLoading;
    }

    public void setTimeStampData(long timeStampData) {
        this.timeStampData = timeStampData;
    }

    /**
     * When the last packet differs from the one seen before, the resend count starts again at
     * zero. For example: write A, wait 3 s, resend A (1), then (2), then (3), and on the next
     * timeout the run fails.
     */
    private void retry() {
        handlerRety.removeCallbacks(runnableRetry);

        if (!ByteUtils.ByteArrayToString(bleManager.dataLastToSend).equals(ByteUtils.ByteArrayToString(this.lastSended)))
            numRetry = 0;
        this.lastSended = bleManager.dataLastToSend;

        handlerRety.postDelayed(runnableRetry, 3000);
    }

    /**
     * Builds a new error dialog naming the current file type. Both buttons are titled Cancel; only
     * the cancel button tells the callback, and the confirm button just closes the dialog.
     */
    private void showErrorDialog() {
        MyDialog.MyDialogOption myDialogOption = new MyDialog.MyDialogOption();
        MyDialog myDialog = new MyDialog(activity, R.layout.dialog_error_message, myDialogOption);

        myDialogOption.setMessage(MyApplication.getContext().getResources().getString(R.string.error_generic) + " " + fileType);
        myDialogOption.setResAnimation(R.id.lottieAnimation);
        myDialogOption.setResMessage(R.id.dialogMessage);
        myDialogOption.setResButtonConfirm(R.id.dialogBtnConfirm);
        myDialogOption.setResButtonCancel(R.id.dialogBtnCancel);

        myDialogOption.setButtonTitleCancel(MyApplication.getContext().getResources().getString(R.string.Cancel));
        myDialogOption.setButtonTitleConfirm(MyApplication.getContext().getResources().getString(R.string.Cancel));


        myDialogOption.setLoop(false);
        myDialogOption.setOnClickListenerCancel(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                myDialog.dismiss();

                if (sendReportManagerEvent != null) {
                    sendReportManagerEvent.onErrorDialogCancelClick();
                }
            }
        });

        myDialogOption.setOnClickListenerConfirm(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                myDialog.dismiss();
            }
        });

        // The options are filled after the dialog is built, and updateContentView is called only
        // once they are all set.
        myDialog.updateContentView();
        myDialog.show();
    }

    /**
     * A normal file passes through waitFwVersion, waitWorginsHours, waitStartSendedFileChunks and
     * waitNextFileChunks. The two delete and reset states follow only when the queue is empty and
     * deleteCrashData is set, and complete marks the end.
     */
    public enum State {
        init,
        waitFwVersion,
        waitWorginsHours,
        waitStartSendedFileChunks,
        waitNextFileChunks,
        waitDeleteCrashData,
        waitResetWorkingHours,
        complete
    }

    public enum FileType {
        none,
        crashLog,
        diagnosticLog,
        log
    }

    /**
     * onComplete(true) is sent only after the queue has emptied and the state is complete; every
     * failure sends false. onErrorDialogCancelClick comes from the cancel button of the error
     * dialog.
     */
    public interface SendReportManagerEvent {
        void onComplete(boolean success);
        void onErrorDialogCancelClick();
    }

    public interface SendReportManagerEventCallback {
        void onComplete(boolean success, ArrayList<File> filesToRead, Map<String, Object> dataToSend, MyDialog myDialog);
        void onErrorDialogCancelClick();
    }
}
