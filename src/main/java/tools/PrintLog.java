/*
 * Provides static logging wrappers and a singleton that copies this process's logcat lines into a
 * timestamped file under the app's external DCIM folder. Creating the singleton through
 * getInstance registers a receiver for media mount and removal broadcasts and picks the log file,
 * and each broadcast picks a fresh one. start then launches a LogDumper thread that runs logcat,
 * keeps lines containing this process id and appends them with a timestamp; stop unregisters the
 * receiver and ends that thread. showAlertDialogMessage reports a handled exception to Firebase
 * Crashlytics.
 */
package tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import it.syneno.MyApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PrintLog {
    public final static String APPLICATION_DUMP_LOG = "APPLICATION_DUMP_LOG";
    /**
     * Created on the first getInstance call; later calls return it and ignore their context, so
     * the receiver is registered with the first context only.
     */
    private static PrintLog INSTANCE = null;
    private static Context context;
    private static AlertDialog alertDialog = null;
    /**
     * Compile-time false, so d, e, i and w(String, String) never reach android.util.Log.
     */
    private static final boolean isDebug = false;
    private final String TAG = "PrintLog";
    private LogDumper mLogDumper = null;
    /**
     * LogDumper matches the decimal text of this id inside each logcat line.
     */
    private int mPId;
    boolean mExternalStorageAvailable = false;
    boolean mExternalStorageWriteable = false;
    /**
     * Reassigned on every storage update, but LogDumper opens the file only when start first
     * creates it, so later updates do not redirect a running dumper.
     */
    private File logFile = null;

    /**
     * Registers the receiver and then computes logFile, both before getInstance returns, so
     * logFile is set by the time start can be called.
     */
    private PrintLog(Context context) {
        mPId = android.os.Process.myPid();
        startWatchingExternalStorage(context);
    }


    public static PrintLog getInstance(Context context) {

        if (INSTANCE == null) {

            INSTANCE = new PrintLog(context);
        }
        return INSTANCE;
    }

    public static void d(String TAG, String log) {
        if (isDebug) {
            Log.d(TAG, log);
        }
    }

    public static void e(String TAG, String log) {
        if (isDebug) {
            Log.e(TAG, log);
        }
    }

    /**
     * The isDebug parameter hides the static field, so this overload logs whenever the caller
     * passes true.
     */
    public static void w(boolean isDebug, String TAG, String log) {
        if (isDebug)
            Log.w(TAG, log);
    }

    public static void w(String TAG, String log) {
        if (isDebug)
            Log.w(TAG, log);
    }

    public static void i(String TAG, String log) {
        if (isDebug) {
            Log.i(TAG, log);
        }
    }


    private void updateExternalStorageState(Context context) {
        String state = Environment.getExternalStorageState();
        mExternalStorageWriteable = isExternalStorageWritable();
        mExternalStorageAvailable = isExternalStorageReadable();

        String path = null;
        e(TAG, "updateExternalStorageState: " + Environment.getDataDirectory());
        e(TAG, "updateExternalStorageState: external storage available " + mExternalStorageAvailable);
        e(TAG, "updateExternalStorageState: external storage writeable " + mExternalStorageWriteable);
        e(TAG, "updateExternalStorageState: Data storage available " + Environment.getDataDirectory().canWrite());
        e(TAG, "updateExternalStorageState: Data storage writeable " + Environment.getDataDirectory().canRead());

        try {
            path = createAppFolderPath();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // If createAppFolderPath threw, path is null and the name resolves relative to the working
        // directory. The name embeds a yyyy-MM-dd HH:mm:ss stamp, so each call gives a new
        // per-second name containing a space and colons.
        logFile = new File(path, "logcat_" + getDateEN() + ".log");
        e(TAG, "LogDumper: absolute path " + logFile.getAbsolutePath());
        e(TAG, "LogDumper: is log file exist ======> " + logFile.exists());

    }

    public boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Readable also covers media mounted read-only, while writable needs MEDIA_MOUNTED.
     */
    public boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }
        return false;
    }

    public File getPrivateStorageDir(Context context, String albumName) {
        // Uses the application context, not the context argument.
        File externalFilesDir = MyApplication.getContext().getExternalFilesDir(null);
        File file = new File(externalFilesDir.getPath() + "/" + albumName);
        // mkdirs also returns false when the folder already exists, so this message does not by
        // itself mean failure.
        if (!file.mkdirs()) {
            e(TAG, "Directory not created");
        }
        return file;
    }

    /**
     * Make folder and creates path to read it
     **/
    private String createAppFolderPath() {
        File mediaStorageDir = new File(MyApplication.getContext().getExternalFilesDir(Environment.DIRECTORY_DCIM), "Alpinstar_pb");
        if (!mediaStorageDir.mkdirs()) {
            e(TAG, "Directory not created");
        }
        return mediaStorageDir.getAbsolutePath();
    }

    private void startWatchingExternalStorage(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        // Media broadcasts carry a file: data URI, and a filter with actions but no data scheme
        // does not match intents that carry data.
        filter.addDataScheme("file");
        context.registerReceiver(mExternalStorageReceiver, filter);
        updateExternalStorageState(context);
    }

    private final BroadcastReceiver mExternalStorageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Logs through Log.e directly, so unlike the wrappers it is not silenced by isDebug;
            // each mount or removal recomputes availability and logFile.
            Log.e("test", "Storage: " + intent.getData());
            updateExternalStorageState(context);
        }
    };

    /**
     * start write log line by line
     */
    public void start() {
        e(TAG, "start: ");
        if (mLogDumper == null)
            mLogDumper = new LogDumper(String.valueOf(mPId), logFile);
        // A second start on the same Thread object throws IllegalThreadStateException, which is
        // not caught here; after stop clears the field, start builds a new dumper on the current
        // logFile.
        mLogDumper.start();
    }

    /**
     * stop write log line by line
     */
    public void stop() {
        try {
            e(TAG, "stop: ");
            // A second stop makes this throw IllegalArgumentException because the receiver is
            // already unregistered; the catch absorbs it.
            MyApplication.getContext().unregisterReceiver(mExternalStorageReceiver);
            if (mLogDumper != null) {
                // This clears the flag and ends logcat, so a blocked readLine returns and the
                // thread exits.
                mLogDumper.stopLogs();
                mLogDumper = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Class which run in background to write log line by line writes in to text file
     */
    private class LogDumper extends Thread {
        /**
         * volatile because stopLogs reads it on the caller's thread while run assigns it on the
         * dumper thread.
         */
        private volatile Process logcatProc;
        private BufferedReader mReader = null;
        private volatile boolean mRunning = true;
        String cmds = null;
        private String mPID;
        private FileOutputStream out = null;

        public LogDumper(String pid, File logFile) {
            mPID = pid;

            try {
                // Opening the stream here truncates an existing file at once, even if the thread
                // never starts; on failure out stays null and run reads logcat but writes nothing.
                out = new FileOutputStream(logFile);
            } catch (FileNotFoundException e1) {
                e1.printStackTrace();
            }
            // logcat -e keeps only lines matching the given expression, here the
            // APPLICATION_DUMP_LOG text.
            cmds = "logcat -e " + APPLICATION_DUMP_LOG;
        }

        public void stopLogs() {
            mRunning = false;
            // Reads the field once so the null check and destroy act on the same process even if
            // run's finally clears it meanwhile.
            Process proc = logcatProc;
            if (proc != null) {
                proc.destroy();
            }
        }


        @Override
        public void run() {
            try {
                // Runtime.exec splits cmds on whitespace into the program and its arguments.
                logcatProc = Runtime.getRuntime().exec(cmds);
                mReader = new BufferedReader(new InputStreamReader(logcatProc.getInputStream()), 1024);
                String line = null;
                // Checking mRunning first avoids another blocking read after a stop; readLine
                // returns null once stopLogs destroys the process, and the inner check drops a
                // line read just after the stop.
                while (mRunning && (line = mReader.readLine()) != null) {
                    if (!mRunning) {
                        break;
                    }
                    if (line.length() == 0) {
                        continue;
                    }
                    // Plain substring match: with pid 123, lines carrying 1234 or 5123 also pass.
                    // Each line is written as stamp, two spaces, line and newline, encoded with
                    // the platform default charset.
                    if (out != null && line.contains(mPID)) {
                        out.write((getDateEN() + "  " + line + "\n").getBytes());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs after a normal end, a stop or an exception, so the process, reader and file
                // are released in every case.
                if (logcatProc != null) {
                    logcatProc.destroy();
                    logcatProc = null;
                }
                if (mReader != null) {
                    try {
                        mReader.close();
                        mReader = null;
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    out = null;
                }
            }
        }
    }


    public static String getFileName() {
        // Day-only stamp; the log file name uses getDateEN instead.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        return sdf.format(new Date(System.currentTimeMillis()));
    }

    public static String getDateEN() {
        // A fresh SimpleDateFormat per call, because instances are not thread-safe and this runs
        // both on the dumper thread and on callers' threads.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return dateFormat.format(new Date(System.currentTimeMillis()));
    }


    public static AlertDialog showAlertDialogMessage(Context context, String message, Exception e) {
        // e must not be null, since e.getMessage() is evaluated even though the log call is
        // silenced; the wrapped exception keeps e as its cause and goes to Crashlytics as a
        // non-fatal report.
        e(APPLICATION_DUMP_LOG, "=========================EXCEPTION=============================" + e.getMessage());
        e.printStackTrace();
        Exception exception = new Exception("Error Handled " + message, e);
        FirebaseCrashlytics.getInstance().recordException(exception);
        return alertDialog;
    }
}
