/*
 * Writes timestamped lines to one app log file through a FileOutputStream held by a singleton.
 * init opens the file from StoreLocalManager.gatFileLogApp, which FileOutputStream truncates, and
 * writes the log type as the first line. log appends "tag: message" lines, and finish closes the
 * stream and returns the file. Before init, after finish, or when opening failed, log writes
 * nothing because the stream is null.
 */
package tools.manager;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LogManager {
    private static LogManager mInstance;
    FileOutputStream stream;

    private Context mContext;

    private LogType logType;

    public static LogManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new LogManager(context);
        }
        return mInstance;
    }

    private LogManager(Context context) {
        mContext = context;
    }

    public void init(LogType types) {
        this.logType = types;
        try {
            stream = new FileOutputStream(StoreLocalManager.gatFileLogApp());
            // The LogType name is written as the header line of the new file.
            writeLogOnFile(types.toString());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void log(String tag, String s) {
        if (stream != null) {
            String msg = tag + ": " + s;
            writeLogOnFile(msg);
        }
    }

    private void writeLogOnFile(String s) {
        if (stream != null) {
            // Each line is prefixed with the time of day to the millisecond and carries no date.
            SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault());
            s = formatter.format(new Date()) + "  " + s + "\n";
            try {
                // getBytes encodes with the platform default charset, and a write failure is only
                // printed.
                stream.write(s.getBytes());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public File finish() {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Nulling the stream makes later log calls no-ops until init runs again.
            stream = null;
        }

        // The file is returned even if init never ran or could not open it.
        return StoreLocalManager.gatFileLogApp();
    }


    public enum LogType {updateFirmware}

}
