/*
 * Maps app data onto files under the app's private files directory, building each path from that
 * base plus session state and creating folders, and often empty files, on demand. Ride data sits
 * under <uid>/ridesPoints/<rideId> of SessionManager's current user, reports under
 * <uid>/<serial>/reports of the selected TechAir, and firmware and PDF documents under
 * TechAirModel/<model folder>. Algorithms share one TechAirModel/algorithm folder, while GPX, the
 * app log and the share image sit outside any user folder. Every TechAir method picks the model
 * folder the same way: Utils.getTechVestType maps two vest types to fixed names and any other type
 * to getTechAirType(). Most getters and existence checks create missing folders, and several
 * getters create an empty file that a later existence check then sees; I/O failures are printed,
 * not thrown, so callers get false, null, an empty string or a possibly empty file.
 */
package tools.manager;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.io.Files;

import entities.Algorithm;
import entities.Ride;
import entities.TechAir;
import entities.User;

import it.syneno.MyApplication;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tools.PrintLog;
import tools.Utils;

/**
 * Holds no state of its own; each static method rebuilds its path from MyApplication.getContext()
 * and, for user-scoped paths, from SessionManager's currentUser, which must be non-null there or
 * getUid() throws NullPointerException.
 */
public class StoreLocalManager {


    /**
     * Plain folder names joined with File.separator: ridesPoints and checklist sit under the user
     * folder, reports under user/serial, and gpx directly under the files directory.
     */
    private static final String FOLDER_RIDES = "ridesPoints";
    private static final String FOLDER_REPORTS = "reports";
    private static final String FOLDER_GPX = "gpx";
    private static final String FOLDER_CHECKLIST = "checklist";
    /**
     * Format templates whose %s is replaced by the model folder name; the display path nests
     * inside the firmware path, so a firmware folder may hold a display subfolder beside its
     * files. getFileFirmware tells the two apart with equals on the template text passed in.
     */
    public static String FOLDER_FW_DISPLAY_LED = "TechAirModel/%s/firmware/display";
    public static String FOLDER_FW = "TechAirModel/%s/firmware";

    /**
     * Fixed model folder names used in place of getTechAirType() for the TECH_5_PLASMA and
     * TECH_3_V2 vest types, e.g. FOLDER_FW becomes TechAirModel/7_TA5PLASMA/firmware.
     */
    public static String TECH_5_PLASMA_FILE = "7_TA5PLASMA";
    public static String TECH_3_V2_FILE = "7_TA3V2";

    /**
     * The documents template also takes the model folder via %s; the algorithm folder has no
     * placeholder and is shared by all models and users.
     */
    private static final String FOLDER_DOCUMENTS_PDF = "TechAirModel/%s/documentsPdf";
    private static final String FOLDER_ALGORITHMS = "TechAirModel/algorithm";

    /**
     * Fixed names inside each ride folder; the ride image and the checklist image are both img.jpg
     * but live in different folders, so they do not collide.
     */
    private static final String fileNamePointsRide = "points.json";
    private static final String fileNameLogRide = "log.txt";
    /**
     * logApp.txt and imgShare.jpg are placed directly in the files directory, not per user.
     */
    private static final String fileNameLogApp = "logApp.txt";
    private static final String fileNameImageRide = "img.jpg";
    private static final String fileNameImageShareRide = "imgShare.jpg";
    private static final String fileNameCheckListImage = "img.jpg";


    /**
     * Reports whether points.json is in the ride folder by scanning the listing for an exact name.
     * The folder is created if missing, and any exception while listing, such as listFiles()
     * returning null, yields false. gatFileJsonPointsRide creates an empty points.json, after
     * which this returns true while loadJsonPointsRide returns an empty string.
     */
    public static boolean existFilePointsRide(Ride ride) {
        Context context = MyApplication.getContext();
        User user = SessionManager.getInstance(context).currentUser;
        File dir = context.getFilesDir();
        // Example: uid u1 and ride id 42 give <filesDir>/u1/ridesPoints/42; the same folder holds
        // points.json, log.txt and img.jpg.
        File folder = new File(dir.getAbsolutePath() + File.separator + user.getUid() + File.separator + FOLDER_RIDES + File.separator + ride.getId());
        if (!folder.exists()) {
            folder.mkdirs();
        }
        try {
            for (File file : folder.listFiles()) {
                if (file.getName().equals(fileNamePointsRide)) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Returns the ride's points.json, creating the folder and an empty file when missing; a
     * creation failure is only printed, so the returned File may not exist.
     */
    public static File gatFileJsonPointsRide(Ride ride) {
        Context context = MyApplication.getContext();
        User user = SessionManager.getInstance(context).currentUser;
        File dir = context.getFilesDir();
        File folder = new File(dir.getAbsolutePath() + File.separator + user.getUid() + File.separator + FOLDER_RIDES + File.separator + ride.getId());
        if (!folder.exists()) {
            folder.mkdirs();
        }
        File fileJson = new File(folder.getAbsolutePath() + File.separator + fileNamePointsRide);
        if (!fileJson.exists()) {
            try {
                fileJson.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return fileJson;
    }

    /**
     * Same pattern as gatFileJsonPointsRide for the ride's log.txt in the same folder; an existing
     * log is returned with its content kept.
     */
    public static File gatFileLogRide(Ride ride) {
        Context context = MyApplication.getContext();
        User user = SessionManager.getInstance(context).currentUser;
        File dir = context.getFilesDir();
        File folder = new File(dir.getAbsolutePath() + File.separator + user.getUid() + File.separator + FOLDER_RIDES + File.separator + ride.getId());
        if (!folder.exists()) {
            folder.mkdirs();
        }
        File file = new File(folder.getAbsolutePath() + File.separator + fileNameLogRide);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return file;
    }

    /**
     * Writes json as the ride's points.json, replacing any earlier content; an IOException is
     * printed and may leave the file empty or partly written.
     */
    public static void saveJsonPointsRide(Ride ride, String json) {
        Context context = MyApplication.getContext();
        User user = SessionManager.getInstance(context).currentUser;
        File dir = context.getFilesDir();
        File folder = new File(dir.getAbsolutePath() + File.separator + user.getUid() + File.separator + FOLDER_RIDES + File.separator + ride.getId());
        if (!folder.exists()) {
            folder.mkdirs();
        }
        File fileJson = new File(folder.getAbsolutePath() + File.separator + fileNamePointsRide);
        try {
            if (fileJson.exists()) {
                fileJson.delete();
                fileJson.createNewFile();
            }
            // FileWriter opens the file truncated and encodes with the platform default charset,
            // the same one loadJsonPointsRide decodes with.
            try (Writer output = new BufferedWriter(new FileWriter(fileJson))) {
                output.write(json);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads points.json whole by memory-mapping it and decoding with the default charset. Returns
     * an empty string when the file is absent, empty, or an IOException occurs; the folder is
     * created as a side effect.
     */
    public static String loadJsonPointsRide(Ride ride) {

        Context context = MyApplication.getContext();
        User user = SessionManager.getInstance(context).currentUser;
        File dir = context.getFilesDir();
        File folder = new File(dir.getAbsolutePath() + File.separator + user.getUid() + File.separator + FOLDER_RIDES + File.separator + ride.getId());
        if (!folder.exists()) {
            folder.mkdirs();
        }
        File fileJson = new File(folder.getAbsolutePath() + File.separator + fileNamePointsRide);
        String json = "";
        if (fileJson.exists()) {

            try {
                FileInputStream stream = new FileInputStream(fileJson);
                try {
                    FileChannel fc = stream.getChannel();
                    // The return expression is evaluated before the finally block closes the
                    // stream, and decode copies the bytes into a new String.
                    MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
                    return Charset.defaultCharset().decode(bb).toString();
                } finally {
                    stream.close();
                }

            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        return json;
    }

    /**
     * Deletes the whole ride folder through deleteDir, so the log and image go with the points
     * file; a missing folder is left alone and nothing is created.
     */
    public static void deleteFileJsonPointsRide(Ride ride) {

        Context context = MyApplication.getContext();
        User user = SessionManager.getInstance(context).currentUser;
        File dir = context.getFilesDir();
        File folder = new File(dir.getAbsolutePath() + File.separator + user.getUid() + File.separator + FOLDER_RIDES + File.separator + ride.getId());
        if (folder.exists()) {
            deleteDir(folder);
        }


    }

    /**
     * Deletes a file or directory tree depth first, children before their parent, because
     * File.delete only removes empty directories. Returns false at the first child that fails,
     * leaving it and any not yet visited in place; otherwise returns the result of deleting dir
     * itself, so a non-existent path gives false.
     */
    public static boolean deleteDir(File dir) {
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }

    /**
     * Creates or returns <uid>/<serial>/reports/<name>.txt; SessionManager's selectedTechAir must
     * be non-null as well as the user. An existing report of the same name is returned unchanged,
     * not emptied.
     */
    public static File createNewFileReport(String name) {
        Context context = MyApplication.getContext();
        User user = SessionManager.getInstance(context).currentUser;
        TechAir techAir = SessionManager.getInstance(context).selectedTechAir;
        File dir = context.getFilesDir();
        File folder = new File(dir.getAbsolutePath() + File.separator + user.getUid() + File.separator + techAir.getSerialNumber() + File.separator + FOLDER_REPORTS);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        File file = new File(folder.getAbsolutePath() + File.separator + name + ".txt");
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return file;
    }


    /**
     * Checks for an exact entry name inside the model folder built from folderFw, a template with
     * one %s such as FOLDER_FW or FOLDER_FW_DISPLAY_LED. Logs each step at error level through
     * PrintLog, creates the folder when missing, and returns false on any exception while listing.
     */
    public static boolean existFirwmare(TechAir techAir, String name, String folderFw) {
        Context context = MyApplication.getContext();
        User user = SessionManager.getInstance(context).currentUser;
        File dir = context.getFilesDir();
        PrintLog.e("StoreLocalManager", "existFirwmare: dir " + dir.getAbsolutePath());
        PrintLog.e("StoreLocalManager", "existFirwmare: name " + name);
        PrintLog.e("StoreLocalManager", "existFirwmare: FOLDER_FW " + folderFw);
        File folder;
        Utils.TechVestType techVestType = Utils.getTechVestType(techAir);
        // Example: a TECH_3_V2 vest with FOLDER_FW_DISPLAY_LED gives
        // TechAirModel/7_TA3V2/firmware/display; any other type puts its getTechAirType() value in
        // place of %s.
        switch (techVestType) {
            case TECH_5_PLASMA:
                folder = new File(dir.getAbsolutePath() + File.separator + String.format(folderFw, TECH_5_PLASMA_FILE));
                break;
            case TECH_3_V2:
                folder = new File(dir.getAbsolutePath() + File.separator + String.format(folderFw, TECH_3_V2_FILE));
                break;
            default:
                folder = new File(dir.getAbsolutePath() + File.separator + String.format(folderFw, techAir.getTechAirType()));
                break;

        }

        PrintLog.e("StoreLocalManager", "existFirwmare: folder " + folder.getAbsolutePath());
        if (!folder.exists()) {
            folder.mkdirs();
        }
        try {
            for (File file : folder.listFiles()) {
                PrintLog.e("StoreLocalManager", "existFirwmare: ===> " + file.getAbsolutePath() + "   ====> " + name);
                // Only the entry name is compared, so a subfolder with the searched name counts as
                // present.
                if (file.getName().equals(name)) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Deletes one named file from the model firmware folder, creating the folder if missing; a
     * missing file is ignored and a failed delete is not reported.
     */
    public static void deleteFirmware(TechAir techAir, String name) {
        Context context = MyApplication.getContext();
        User user = SessionManager.getInstance(context).currentUser;
        File dir = context.getFilesDir();
        // This path always uses FOLDER_FW, with the same per-vest-type folder as the other
        // firmware methods.
        File folder;
        Utils.TechVestType techVestType = Utils.getTechVestType(techAir);
        switch (techVestType) {
            case TECH_5_PLASMA:
                folder = new File(dir.getAbsolutePath() + File.separator + String.format(FOLDER_FW, TECH_5_PLASMA_FILE));
                break;
            case TECH_3_V2:
                folder = new File(dir.getAbsolutePath() + File.separator + String.format(FOLDER_FW, TECH_3_V2_FILE));
                break;
            default:
                folder = new File(dir.getAbsolutePath() + File.separator + String.format(FOLDER_FW, techAir.getTechAirType()));
                break;
        }
        if (!folder.exists()) {
            folder.mkdirs();
        }
        File file = new File(folder.getAbsolutePath() + File.separator + name);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Empties the model folder for the given template by deleting each direct entry. File.delete
     * removes a directory only when empty, so with FOLDER_FW a non-empty display subfolder and its
     * contents remain; failures are ignored.
     */
    public static void deleteAllFirmware(TechAir techAir, String folderFw) {
        Context context = MyApplication.getContext();
        User user = SessionManager.getInstance(context).currentUser;
        File dir = context.getFilesDir();

        File folder;
        Utils.TechVestType techVestType = Utils.getTechVestType(techAir);
        switch (techVestType) {
            case TECH_5_PLASMA:
                folder = new File(dir.getAbsolutePath() + File.separator + String.format(folderFw, TECH_5_PLASMA_FILE));
                break;
            case TECH_3_V2:
                folder = new File(dir.getAbsolutePath() + File.separator + String.format(folderFw, TECH_3_V2_FILE));
                break;
            default:
                folder = new File(dir.getAbsolutePath() + File.separator + String.format(folderFw, techAir.getTechAirType()));
                break;
        }
        if (!folder.exists()) {
            folder.mkdirs();
        }
        for (File file : folder.listFiles()) {
            file.delete();
        }
    }


    /**
     * Creates or returns name inside filesDir/folderFw with no model mapping. folderFw goes
     * through String.format with no arguments, so it must not contain %s (FOLDER_FW would throw
     * MissingFormatArgumentException), and a literal %% becomes a single %.
     */
    public static File createFile(String name, String folderFw) {
        Context context = MyApplication.getContext();
        File dir = context.getFilesDir();
        File folder = new File(dir.getAbsolutePath() + File.separator + String.format(folderFw));
        if (!folder.exists()) {
            folder.mkdirs();
        }
        File file = new File(folder.getAbsolutePath() + File.separator + name);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return file;
    }

    /**
     * Creates or returns name in the model folder built from folderFw; a new file is empty, and an
     * existing file with that name is returned with its content kept.
     */
    public static File createFileFirmware(TechAir techAir, String name, String folderFw) {
        Context context = MyApplication.getContext();
        User user = SessionManager.getInstance(context).currentUser;
        File dir = context.getFilesDir();

        File folder;
        Utils.TechVestType techVestType = Utils.getTechVestType(techAir);
        switch (techVestType) {
            case TECH_5_PLASMA:
                folder = new File(dir.getAbsolutePath() + File.separator + String.format(folderFw, TECH_5_PLASMA_FILE));
                break;
            case TECH_3_V2:
                folder = new File(dir.getAbsolutePath() + File.separator + String.format(folderFw, TECH_3_V2_FILE));
                break;
            default:
                folder = new File(dir.getAbsolutePath() + File.separator + String.format(folderFw, techAir.getTechAirType()));
                break;
        }
        if (!folder.exists()) {
            folder.mkdirs();
        }
        File file = new File(folder.getAbsolutePath() + File.separator + name);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return file;
    }

    /**
     * Returns one entry of the model folder built from folderFw, or null when the folder is empty.
     * The pick depends on the first entry of listFiles(), whose order is not specified: if it is
     * named display (any case) and folderFw equals FOLDER_FW with two or more entries, the second
     * entry is returned, otherwise the first. Example: [display, fw.bin] with FOLDER_FW gives
     * fw.bin; the same folder with FOLDER_FW_DISPLAY_LED, or a folder listed as [fw.bin, display],
     * gives the first entry.
     */
    public static File getFileFirmware(TechAir techAir, String folderFw) {
        Context context = MyApplication.getContext();
        User user = SessionManager.getInstance(context).currentUser;
        File dir = context.getFilesDir();

        File folder;
        Utils.TechVestType techVestType = Utils.getTechVestType(techAir);
        switch (techVestType) {
            case TECH_5_PLASMA:
                folder = new File(dir.getAbsolutePath() + File.separator + String.format(folderFw, TECH_5_PLASMA_FILE));
                break;
            case TECH_3_V2:
                folder = new File(dir.getAbsolutePath() + File.separator + String.format(folderFw, TECH_3_V2_FILE));
                break;
            default:
                folder = new File(dir.getAbsolutePath() + File.separator + String.format(folderFw, techAir.getTechAirType()));
                break;
        }
        if (!folder.exists()) {
            folder.mkdirs();
        }
        if (folder.listFiles().length > 0) {
            if (folder.listFiles()[0].getName().equalsIgnoreCase("display")) {
                // equals compares the template text passed in, not the formatted path.
                if (folder.listFiles().length > 1 && folderFw.equals(FOLDER_FW)) {
                    return folder.listFiles()[1];
                } else {
                    return folder.listFiles()[0];
                }
            } else {
                // Both branches here return the first entry, so when the first entry is not
                // display the template does not change the result.
                if (folder.listFiles().length > 1 && folderFw.equals(FOLDER_FW_DISPLAY_LED)) {
                    return folder.listFiles()[0];
                } else {
                    return folder.listFiles()[0];
                }

            }

        }
        return null;
    }


    /**
     * Exact-name check in the model's documentsPdf folder, which is created if missing; an
     * exception while listing yields false.
     */
    public static boolean existDocumentPdf(TechAir techAir, String name) {
        Context context = MyApplication.getContext();
        User user = SessionManager.getInstance(context).currentUser;
        File dir = context.getFilesDir();
        File folderDocumentPdf;
        Utils.TechVestType techVestType = Utils.getTechVestType(techAir);
        switch (techVestType) {
            case TECH_5_PLASMA:
                folderDocumentPdf = new File(dir.getAbsolutePath() + File.separator + String.format(FOLDER_DOCUMENTS_PDF, TECH_5_PLASMA_FILE));
                break;
            case TECH_3_V2:
                folderDocumentPdf = new File(dir.getAbsolutePath() + File.separator + String.format(FOLDER_DOCUMENTS_PDF, TECH_3_V2_FILE));
                break;
            default:
                folderDocumentPdf = new File(dir.getAbsolutePath() + File.separator + String.format(FOLDER_DOCUMENTS_PDF, techAir.getTechAirType()));
                break;
        }
        if (!folderDocumentPdf.exists()) {
            folderDocumentPdf.mkdirs();
        }
        try {
            for (File file : folderDocumentPdf.listFiles()) {
                if (file.getName().equals(name)) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Same check with folderPath taken relative to the files directory and used as given, with no
     * model folder or format step.
     */
    public static boolean existDocumentPdf(String folderPath, String name) {

        Context context = MyApplication.getContext();
        User user = SessionManager.getInstance(context).currentUser;
        File dir = context.getFilesDir();
        File folderDocumentPdf;

        folderDocumentPdf = new File(dir.getAbsolutePath() + File.separator + folderPath);

        if (!folderDocumentPdf.exists()) {
            folderDocumentPdf.mkdirs();
        }
        try {
            for (File file : folderDocumentPdf.listFiles()) {
                if (file.getName().equals(name)) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Treats nameFiles as a keep list: each direct entry of the model's documentsPdf folder whose
     * exact name is absent from it is deleted. Example: files a.pdf and b.pdf with the list
     * [a.pdf, c.pdf] remove only b.pdf; an empty list removes every plain file. Subfolders go only
     * when empty, since File.delete does not remove a non-empty directory.
     */
    public static void deleteAllDocumentsPdfNotPresentOnServer(TechAir techAir, ArrayList<String> nameFiles) {
        Context context = MyApplication.getContext();
        User user = SessionManager.getInstance(context).currentUser;
        File dir = context.getFilesDir();
        File folderDocumentPdf;
        Utils.TechVestType techVestType = Utils.getTechVestType(techAir);
        switch (techVestType) {
            case TECH_5_PLASMA:
                folderDocumentPdf = new File(dir.getAbsolutePath() + File.separator + String.format(FOLDER_DOCUMENTS_PDF, TECH_5_PLASMA_FILE));
                break;
            case TECH_3_V2:
                folderDocumentPdf = new File(dir.getAbsolutePath() + File.separator + String.format(FOLDER_DOCUMENTS_PDF, TECH_3_V2_FILE));
                break;
            default:
                folderDocumentPdf = new File(dir.getAbsolutePath() + File.separator + String.format(FOLDER_DOCUMENTS_PDF, techAir.getTechAirType()));
                break;
        }
        if (!folderDocumentPdf.exists()) {
            folderDocumentPdf.mkdirs();
        }

        for (File file : folderDocumentPdf.listFiles()) {
            if (!nameFiles.contains(file.getName())) {
                file.delete();
            }
        }
    }

    /**
     * Same pruning for a folder given relative to the files directory; the path is logged first at
     * error level through android.util.Log.
     */
    public static void deleteAllDocumentsPdfNotPresentOnServer(String folderPath, ArrayList<String> nameFiles) {

        Log.e("StoreLocalManager", "deleteAllDocumentsPdfNotPresentOnServer: ==> " + folderPath);
        Context context = MyApplication.getContext();
        User user = SessionManager.getInstance(context).currentUser;
        File dir = context.getFilesDir();
        File folderDocumentPdf;

        folderDocumentPdf = new File(dir.getAbsolutePath() + File.separator + folderPath);

        if (!folderDocumentPdf.exists()) {
            folderDocumentPdf.mkdirs();
        }

        for (File file : folderDocumentPdf.listFiles()) {
            if (!nameFiles.contains(file.getName())) {
                file.delete();
            }
        }
    }

    /**
     * Creates or returns name in the model's documentsPdf folder; a new file is empty and an
     * existing one is returned as is.
     */
    public static File createFileDocumentsPdf(TechAir techAir, String name) {
        Context context = MyApplication.getContext();
        User user = SessionManager.getInstance(context).currentUser;
        File dir = context.getFilesDir();
        File folder;
        Utils.TechVestType techVestType = Utils.getTechVestType(techAir);
        switch (techVestType) {
            case TECH_5_PLASMA:
                folder = new File(dir.getAbsolutePath() + File.separator + String.format(FOLDER_DOCUMENTS_PDF, TECH_5_PLASMA_FILE));
                break;
            case TECH_3_V2:
                folder = new File(dir.getAbsolutePath() + File.separator + String.format(FOLDER_DOCUMENTS_PDF, TECH_3_V2_FILE));
                break;
            default:
                folder = new File(dir.getAbsolutePath() + File.separator + String.format(FOLDER_DOCUMENTS_PDF, techAir.getTechAirType()));
                break;
        }
        if (!folder.exists()) {
            folder.mkdirs();
        }
        File file = new File(folder.getAbsolutePath() + File.separator + name);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return file;
    }

    /**
     * Same for folderPath relative to the files directory; folderPath may contain separators, and
     * mkdirs creates each missing level.
     */
    public static File createFileDocumentsPdf(String folderPath, String name) {
        Context context = MyApplication.getContext();
        User user = SessionManager.getInstance(context).currentUser;
        File dir = context.getFilesDir();
        File folder = new File(dir.getAbsolutePath() + File.separator + folderPath);

        if (!folder.exists()) {
            folder.mkdirs();
        }
        File file = new File(folder.getAbsolutePath() + File.separator + name);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return file;
    }

    /**
     * Picks the best localized copy of a document in the model's documentsPdf folder, or null when
     * nothing matches. Only the base name of the argument is used, so its extension need not match
     * the stored file's.
     */
    public static File getFileDocumentPdfByLocale(TechAir techAir, String fileNameWitouthLanguage) {
        Context context = MyApplication.getContext();
        User user = SessionManager.getInstance(context).currentUser;
        File dir = context.getFilesDir();
        File folder;
        Utils.TechVestType techVestType = Utils.getTechVestType(techAir);
        switch (techVestType) {
            case TECH_5_PLASMA:
                folder = new File(dir.getAbsolutePath() + File.separator + String.format(FOLDER_DOCUMENTS_PDF, TECH_5_PLASMA_FILE));
                break;
            case TECH_3_V2:
                folder = new File(dir.getAbsolutePath() + File.separator + String.format(FOLDER_DOCUMENTS_PDF, TECH_3_V2_FILE));
                break;
            default:
                folder = new File(dir.getAbsolutePath() + File.separator + String.format(FOLDER_DOCUMENTS_PDF, techAir.getTechAirType()));
                break;
        }
        if (!folder.exists()) {
            folder.mkdirs();
        }
        // Example: manual.pdf becomes manual; with device language it, files [manual_de.pdf,
        // manual_it.pdf] give manual_it.pdf in the first pass, while [manual_de.pdf] alone has no
        // _it suffix and no en, so the last pass returns manual_de.pdf.
        String fileWithOutExt = Files.getNameWithoutExtension(fileNameWitouthLanguage);

        // getLanguage() gives the lowercase language code such as it or en, without country, so a
        // file ending _it_IT does not match the first pass.
        String lang = Locale.getDefault().getLanguage();

        File fin = null;
        // Three passes, from most to least specific: device language, then "en", then any file
        // whose name contains the base name. Matching is by substring anywhere in the file name,
        // except the device language, which must be the suffix after the last underscore.
        // Within a pass, the first hit in listFiles() order wins.
        for (File file : folder.listFiles()) {
            if (Files.getNameWithoutExtension(file.getName()).endsWith("_" + lang) && file.getName().contains(fileWithOutExt)) {
                fin = file;
                break;
            }
        }
        if (fin == null) {
            for (File file : folder.listFiles()) {
                if (file.getName().contains("en") && file.getName().contains(fileWithOutExt)) {
                    fin = file;
                    break;
                }
            }

        }

        if (fin == null) {
            for (File file : folder.listFiles()) {
                if (file.getName().contains(fileWithOutExt)) {
                    fin = file;
                    break;
                }
            }


        }

        return fin;
    }

    /**
     * Variant that looks in documentsPdf/<techAirType>/<techType>/<type>, putting techAirType into
     * the template directly instead of going through the vest-type mapping, and applies the same
     * three passes as the TechAir overload.
     */
    public static File getFileDocumentPdfByLocale(String techAirType, String techType, String type, String fileNameWitouthLanguage) {
        Context context = MyApplication.getContext();
        User user = SessionManager.getInstance(context).currentUser;
        File dir = context.getFilesDir();
        File folder = new File(dir.getAbsolutePath() + File.separator + String.format(FOLDER_DOCUMENTS_PDF, techAirType) + File.separator + techType + File.separator + type);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        String fileWithOutExt = Files.getNameWithoutExtension(fileNameWitouthLanguage);

        String lang = Locale.getDefault().getLanguage();

        File fin = null;
        for (File file : folder.listFiles()) {
            if (Files.getNameWithoutExtension(file.getName()).endsWith("_" + lang) && file.getName().contains(fileWithOutExt)) {
                fin = file;
                break;
            }
        }

        if (fin == null) {
            for (File file : folder.listFiles()) {
                if (file.getName().contains("en") && file.getName().contains(fileWithOutExt)) {
                    fin = file;
                    break;
                }
            }

        }

        if (fin == null) {
            for (File file : folder.listFiles()) {
                if (file.getName().contains(fileWithOutExt)) {
                    fin = file;
                    break;
                }
            }


        }

        return fin;
    }

    /**
     * Lists distinct document names in the model's documentsPdf folder with the language suffix
     * removed, in first-seen listFiles() order. The part after the last underscore of the base
     * name is dropped and the extension put back: manual_it.pdf and manual_en.pdf both become
     * manual.pdf and appear once, guide.pdf stays guide.pdf, and a name without extension such as
     * notes gives notes with a trailing dot.
     */
    public static ArrayList<String> getDistinctFilesNameDocument(TechAir techAir) {
        Context context = MyApplication.getContext();
        User user = SessionManager.getInstance(context).currentUser;
        File dir = context.getFilesDir();
        File folder;
        Utils.TechVestType techVestType = Utils.getTechVestType(techAir);
        switch (techVestType) {
            case TECH_5_PLASMA:
                folder = new File(dir.getAbsolutePath() + File.separator + String.format(FOLDER_DOCUMENTS_PDF, TECH_5_PLASMA_FILE));
                break;
            case TECH_3_V2:
                folder = new File(dir.getAbsolutePath() + File.separator + String.format(FOLDER_DOCUMENTS_PDF, TECH_3_V2_FILE));
                break;
            default:
                folder = new File(dir.getAbsolutePath() + File.separator + String.format(FOLDER_DOCUMENTS_PDF, techAir.getTechAirType()));
                break;
        }
        if (!folder.exists()) {
            folder.mkdirs();
        }
        Set<String> strings = new LinkedHashSet<String>();

        for (File file : folder.listFiles()) {
            String ext = Files.getFileExtension(file.getName());
            String fileWithOutExt = Files.getNameWithoutExtension(file.getName());
            if (fileWithOutExt.contains("_")) {
                // Everything after the last underscore goes, language or not: user_guide.pdf
                // yields user.pdf.
                fileWithOutExt = fileWithOutExt.substring(0, fileWithOutExt.lastIndexOf("_"));
            }
            // Duplicates are dropped by the LinkedHashSet itself, since add ignores an entry equal
            // to one already stored.
            if (!strings.contains(fileWithOutExt)) {
                strings.add(fileWithOutExt + "." + ext);
            }
        }

        return new ArrayList<String>(strings);
    }

    /**
     * Same listing for the documentsPdf/<model>/<techType>/<type> subfolder, with the model folder
     * chosen by vest type; the whole nested path is created if missing.
     */
    public static ArrayList<String> getDistinctFilesNameDocument(TechAir techAir, String techType, String type) {
        Context context = MyApplication.getContext();
        User user = SessionManager.getInstance(context).currentUser;
        File dir = context.getFilesDir();
        File folder;
        Utils.TechVestType techVestType = Utils.getTechVestType(techAir);
        switch (techVestType) {
            case TECH_5_PLASMA:
                folder = new File(dir.getAbsolutePath() + File.separator + String.format(FOLDER_DOCUMENTS_PDF, TECH_5_PLASMA_FILE) + File.separator + techType + File.separator + type);
                break;
            case TECH_3_V2:
                folder = new File(dir.getAbsolutePath() + File.separator + String.format(FOLDER_DOCUMENTS_PDF, TECH_3_V2_FILE) + File.separator + techType + File.separator + type);
                break;
            default:
                folder = new File(dir.getAbsolutePath() + File.separator + String.format(FOLDER_DOCUMENTS_PDF, techAir.getTechAirType()) + File.separator + techType + File.separator + type);
                break;
        }
        if (!folder.exists()) {
            folder.mkdirs();
        }
        Set<String> strings = new LinkedHashSet<String>();

        for (File file : folder.listFiles()) {
            String ext = Files.getFileExtension(file.getName());
            String fileWithOutExt = Files.getNameWithoutExtension(file.getName());
            if (fileWithOutExt.contains("_")) {
                fileWithOutExt = fileWithOutExt.substring(0, fileWithOutExt.lastIndexOf("_"));
            }
            if (!strings.contains(fileWithOutExt)) {
                strings.add(fileWithOutExt + "." + ext);
            }
        }

        return new ArrayList<String>(strings);
    }

    /**
     * Exact-name check in the shared algorithm folder, created if missing; an exception while
     * listing gives false.
     */
    public static boolean existAlgorithm(String name) {
        Context context = MyApplication.getContext();
        User user = SessionManager.getInstance(context).currentUser;
        File dir = context.getFilesDir();
        File folder = new File(dir.getAbsolutePath() + File.separator + FOLDER_ALGORITHMS);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        try {
            for (File file : folder.listFiles()) {
                if (file.getName().equals(name)) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Deletes one named file from the algorithm folder; a missing file is ignored and a failed
     * delete is not reported.
     */
    public static void deleteAlgorithm(String name) {
        Context context = MyApplication.getContext();
        User user = SessionManager.getInstance(context).currentUser;
        File dir = context.getFilesDir();
        File folder = new File(dir.getAbsolutePath() + File.separator + FOLDER_ALGORITHMS);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        File file = new File(folder.getAbsolutePath() + File.separator + name);
        if (file.exists()) {
            file.delete();
        }

    }

    /**
     * Deletes each direct entry of the algorithm folder and ignores failures; afterwards
     * getFileAlgorithm returns null unless a non-empty subfolder remained.
     */
    public static void deleteAllAlgorithm() {
        Context context = MyApplication.getContext();
        User user = SessionManager.getInstance(context).currentUser;
        File dir = context.getFilesDir();
        File folder = new File(dir.getAbsolutePath() + File.separator + FOLDER_ALGORITHMS);
        if (!folder.exists()) {
            folder.mkdirs();
        }

        for (File file : folder.listFiles()) {
            file.delete();
        }


    }

    /**
     * Creates or returns name in the algorithm folder. getFileAlgorithm returns whichever entry is
     * listed first, so loadJsonAlgorithm reads this file for certain only when it is the folder's
     * only entry, as after deleteAllAlgorithm followed by this call.
     */
    public static File createFileAlgorithm(String name) {
        Context context = MyApplication.getContext();
        User user = SessionManager.getInstance(context).currentUser;
        File dir = context.getFilesDir();
        File folder = new File(dir.getAbsolutePath() + File.separator + FOLDER_ALGORITHMS);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        File file = new File(folder.getAbsolutePath() + File.separator + name);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return file;
    }


    /**
     * Returns the first listed entry of the algorithm folder, or null when it is empty; with
     * several entries the pick follows listFiles() order, which is not specified.
     */
    public static File getFileAlgorithm() {
        Context context = MyApplication.getContext();
        User user = SessionManager.getInstance(context).currentUser;
        File dir = context.getFilesDir();
        File folder = new File(dir.getAbsolutePath() + File.separator + FOLDER_ALGORITHMS);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        if (folder.listFiles().length > 0) {

            return folder.listFiles()[0];
        }
        return null;
    }


    /**
     * Parses the algorithm file as a JSON array and maps each element to Algorithm with Jackson;
     * with no file the list is empty. Each element is turned back into JSON text and read by one
     * ObjectMapper, so Algorithm's Jackson mapping decides which keys it accepts.
     */
    public static ArrayList<Algorithm> loadJsonAlgorithm() {
        ArrayList<Algorithm> lst = new ArrayList<>();
        Context context = MyApplication.getContext();

        File file = getFileAlgorithm();
        if (file == null) {
            return lst;
        }

        if (file.exists()) {

            try {
                FileInputStream stream = new FileInputStream(file);
                try {
                    FileChannel fc = stream.getChannel();
                    MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
                    String json = Charset.defaultCharset().decode(bb).toString();
                    // Malformed text throws JSONException here, which the outer catch takes, so
                    // the returned list is empty.
                    JSONArray jsonArray = new JSONArray(json);
                    ObjectMapper objectMapper = new ObjectMapper();

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject object = jsonArray.getJSONObject(i);
                        // readValue throws an IOException subtype on a mapping error, which the
                        // outer catch takes: parsing stops and the list keeps the earlier
                        // elements, e.g. three elements with a bad second one yield one Algorithm.
                        Algorithm alg = objectMapper.readValue(object.toString(), Algorithm.class);
                        lst.add(alg);
                    }
                } finally {
                    stream.close();
                }

            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }

        }

        return lst;
    }


    /**
     * Returns an empty <rideName>.gpx in the shared gpx folder after deleting each file already
     * there, so only the latest export exists at a time. The ride name is used unchanged as the
     * file name.
     */
    public static File createFileTempGpx(Ride ride) {
        Context context = MyApplication.getContext();
        User user = SessionManager.getInstance(context).currentUser;
        File dir = context.getFilesDir();
        File folder = new File(dir.getAbsolutePath() + File.separator + FOLDER_GPX);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        for (File file : folder.listFiles()) {
            file.delete();
        }
        File file = new File(folder.getAbsolutePath() + File.separator + ride.getName() + ".gpx");
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return file;
    }

    /**
     * Copies the content at uri into the ride's img.jpg, overwriting it, and returns that file.
     * The copy streams 1 KB chunks until read returns -1; on an IOException the error is printed
     * and the file, possibly empty or partial, is still returned.
     */
    public static File saveImageRide(Ride ride, Uri uri) {
        Context context = MyApplication.getContext();
        User user = SessionManager.getInstance(context).currentUser;
        File dir = context.getFilesDir();
        File folder = new File(dir.getAbsolutePath() + File.separator + user.getUid() + File.separator + FOLDER_RIDES + File.separator + ride.getId());
        if (!folder.exists()) {
            folder.mkdirs();
        }
        File file = new File(folder.getAbsolutePath() + File.separator + fileNameImageRide);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        ContentResolver contentResolver = context.getContentResolver();
        InputStream inputStream = null;
        try {
            inputStream = contentResolver.openInputStream(uri);
            try (OutputStream out = new FileOutputStream(file)) {
                byte[] buf = new byte[1024];
                int len;
                while ((len = inputStream.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return file;
    }

    /**
     * Returns the ride's img.jpg, creating an empty file when missing, so existFileImageRide
     * returns true after this call even if no image was ever saved.
     */
    public static File getFileImageRide(Ride ride) {

        Context context = MyApplication.getContext();
        User user = SessionManager.getInstance(context).currentUser;
        File dir = context.getFilesDir();
        File folder = new File(dir.getAbsolutePath() + File.separator + user.getUid() + File.separator + FOLDER_RIDES + File.separator + ride.getId());
        if (!folder.exists()) {
            folder.mkdirs();
        }
        File file = new File(folder.getAbsolutePath() + File.separator + fileNameImageRide);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return file;
    }


    /**
     * Same copy as saveImageRide into the user's single checklist img.jpg, so each call replaces
     * the previous checklist image.
     */
    public static File saveImageCheckList(Uri uri) {
        Context context = MyApplication.getContext();
        User user = SessionManager.getInstance(context).currentUser;
        File dir = context.getFilesDir();
        File folder = new File(dir.getAbsolutePath() + File.separator + user.getUid() + File.separator + FOLDER_CHECKLIST);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        File file = new File(folder.getAbsolutePath() + File.separator + fileNameCheckListImage);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        ContentResolver contentResolver = context.getContentResolver();
        InputStream inputStream = null;
        try {
            inputStream = contentResolver.openInputStream(uri);
            try (OutputStream out = new FileOutputStream(file)) {
                byte[] buf = new byte[1024];
                int len;
                while ((len = inputStream.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return file;
    }

    /**
     * Returns the user's checklist img.jpg, creating an empty one when missing, so callers may get
     * a zero-length file.
     */
    public static File getFileImageCheckList() {

        Context context = MyApplication.getContext();
        User user = SessionManager.getInstance(context).currentUser;
        File dir = context.getFilesDir();
        File folder = new File(dir.getAbsolutePath() + File.separator + user.getUid() + File.separator + FOLDER_CHECKLIST);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        File file = new File(folder.getAbsolutePath() + File.separator + fileNameCheckListImage);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return file;
    }

    /**
     * Exact-name check for img.jpg in the ride folder, creating the folder if missing; unlike
     * existFilePointsRide there is no catch, so a null listing throws NullPointerException to the
     * caller.
     */
    public static boolean existFileImageRide(Ride ride) {
        Context context = MyApplication.getContext();
        User user = SessionManager.getInstance(context).currentUser;
        File dir = context.getFilesDir();
        File folder = new File(dir.getAbsolutePath() + File.separator + user.getUid() + File.separator + FOLDER_RIDES + File.separator + ride.getId());
        if (!folder.exists()) {
            folder.mkdirs();
        }
        for (File file : folder.listFiles()) {
            if (file.getName().equals(fileNameImageRide)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Deletes only img.jpg and, unlike the other ride methods, does not create the ride folder
     * when it is missing.
     */
    public static void deleteFileImageRide(Ride ride) {
        Context context = MyApplication.getContext();
        User user = SessionManager.getInstance(context).currentUser;
        File dir = context.getFilesDir();
        File folder = new File(dir.getAbsolutePath() + File.separator + user.getUid() + File.separator + FOLDER_RIDES + File.separator + ride.getId());
        File file = new File(folder.getAbsolutePath() + File.separator + fileNameImageRide);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Returns logApp.txt at the root of the files directory, shared by all users and created empty
     * when missing; mkdirs here acts only if the files directory itself is absent.
     */
    public static File gatFileLogApp() {

        Context context = MyApplication.getContext();
        User user = SessionManager.getInstance(context).currentUser;
        File dir = context.getFilesDir();
        File folder = new File(dir.getAbsolutePath());
        if (!folder.exists()) {
            folder.mkdirs();
        }
        File file = new File(folder.getAbsolutePath() + File.separator + fileNameLogApp);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return file;
    }

    /**
     * Encodes bitmap as JPEG at quality 100 into imgShare.jpg at the root of the files directory,
     * replacing any earlier share image; an IOException is printed and the file is still returned.
     */
    public static File saveImageShare(Bitmap bitmap) {

        Context context = MyApplication.getContext();
        User user = SessionManager.getInstance(context).currentUser;
        File dir = context.getFilesDir();
        File folder = new File(dir.getAbsolutePath());
        if (!folder.exists()) {
            folder.mkdirs();
        }
        File file = new File(folder.getAbsolutePath() + File.separator + fileNameImageShareRide);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file;
    }

}
