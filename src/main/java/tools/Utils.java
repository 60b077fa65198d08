/*
 * Provides static helpers for an Android app that works with Tech-Air vests: enums for vest
 * models, connection states, LED versions and barcode models; ways to work out a vest's type from
 * its stored type code, its BLE advertising bytes or a scanned barcode; and general helpers for
 * preferences, the keyboard, input checks, sharing, GPX export and device info. A scanned barcode
 * goes to getSerialFromBarCode, which either decodes a model code through
 * getTechVestBarCodeScannedModel and TechVestBarCodeScanModel.getTechModel, or cuts out a serial
 * and checks it with serialNumberIsValid. The preference helpers share one private preferences
 * file and key each object by its class's simple name. Some helpers get the application context or
 * current activity from MyApplication instead of taking it as a parameter.
 */
package tools;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.android.gms.vision.barcode.Barcode;
import com.google.gson.Gson;

import entities.Point;
import entities.Ride;
import entities.TechAir;

import it.syneno.MyApplication;
import it.syneno.app.BuildConfig;
import it.syneno.app.R;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.Triple;

public class Utils {

    /**
     * Name of the single SharedPreferences file used by removeObject, storeObject and
     * getObjectFromPrefs.
     */
    private static final java.lang.String PRIVATE_PREFS_KEY = "APLINESTARS";
    private static final java.lang.String TAG = "Utils";
    public static final int mMinimumLeftDeployments = 1;

    /**
     * Internal identifiers for vest models; getTechNameOfficial turns each one into its display
     * name from TechVestTypeName.
     */
    public enum TechVestType {
        TECH_5("T-Air-5"),
        TECH_3("T-Air-3"),
        TECH_3_V2("T-Air-3 V2"),
        TECH_5_PLASMA("T-Air-5 PLASMA"),
        TECH_AVERTUM("TECH_AVERTUM"),
        TECH_7("TECH_7"),
        TECH_OFF_ROAD("TECH_OFF_ROAD"),
        TECH_10("TECHAIR10");

        public final java.lang.String value;

        private TechVestType(java.lang.String value) {
            this.value = value;
        }
    }

    /**
     * Display names, used by getTechNameOfficial and by getTechVestType to search a vest's name
     * for the PLASMA and V2 variants.
     */
    private enum TechVestTypeName {
        TECH_5("T-Air-5"),
        TECH_5_PLASMA("TECH-AIR 5 PLASMA"),
        TECH_3("TECH-AIR 3"),
        TECH_3_v2("TECH-AIR 3 V2"),
        TECH_AVERTUM("TECH-AIR-AVERTUM"),
        TECH_10("TECHAIR10"),
        TECH_7("TECH-AIR 7x"),
        TECH_OFF_ROAD("TECH-AIR-OFFROAD");

        public final java.lang.String value;

        private TechVestTypeName(java.lang.String value) {
            this.value = value;
        }
    }

    public enum BLE_CONNECTION_STATUS {
        CONNECTING("CONNECTING"),
        CONNECTED("CONNECTED"),
        DISCONNECTING("DISCONNECTING"),
        DISCONNECTED("DISCONNECTED");

        public final String value;

        BLE_CONNECTION_STATUS(String value) {
            this.value = value;
        }
    }

    public enum BLE_CONNECTION_START_FROM {
        MANUAL_CONNECTION("MANUAL_CONNECTION"),
        BLE_DISCONNECT("BLE_DISCONNECT");

        public final String value;

        BLE_CONNECTION_START_FROM(String value) {
            this.value = value;
        }
    }

    public enum ScanVestProcedureFor {
        PAIRING("PAIRING"),
        CONNECTING("CONNECTING"),
        FIRMWARE_UPDATE("FIRMWARE_UPDATE");

        public final String value;

        ScanVestProcedureFor(String value) {
            this.value = value;
        }
    }

    /**
     * Alert identifiers carried as strings in the value field.
     */
    public enum TechVestAlertType {
        ALERT_TECH_10_LED_VERSION("ALERT_TECH_10_LED_VERSION"),
        ALERT_TECH_DEPLOY_ZERO_LEFT("ALERT_TECH_DEPLOY_ZERO_LEFT"),
        ALERT_TECH_DEPLOY_ONE_LEFT("ALERT_TECH_DEPLOY_ONE_LEFT");

        public final java.lang.String value;

        private TechVestAlertType(java.lang.String value) {
            this.value = value;
        }
    }

    /**
     * TECH_3_CANVAS_TAN and TECH_3_CANVAS_BLACK share one string, as do the two V2 canvas
     * constants, so a value does not map back to a unique constant.
     */
    public enum Tech3TypePopUpName {
        TECH_3_DEFAULT("TECH-AIR 3"),
        TECH_3_LEATHER("TECH-AIR 3 LEATHER"),
        TECH_3_CANVAS_TAN("TECH-AIR 3 CANVAS"),
        TECH_3_CANVAS_BLACK("TECH-AIR 3 CANVAS"),
        TECH_3_V2_DEFAULT("TECH-AIR 3 V2"),
        TECH_3_V2_LEATHER("TECH-AIR 3 V2 LEATHER"),
        TECH_3_V2_CANVAS_TAN("TECH-AIR 3 V2 CANVAS"),
        TECH_3_CANVAS_V2_BLACK("TECH-AIR 3 V2 CANVAS");

        public final java.lang.String value;

        private Tech3TypePopUpName(java.lang.String value) {
            this.value = value;
        }
    }

    public enum Tech3TypeVestName {
        TECH_3_DEFAULT("TECHAIR3"),
        TECH_3_LEATHER("TECH-AIR 3 LEATHER"),
        TECH_3_CANVAS_TAN("TECH-AIR 3 CANVAS"),
        TECH_3_CANVAS_BLACK("TECH-AIR 3 CANVAS"),
        TECH_3_V2_DEFAULT("TECH-AIR 3 V2"),
        TECH_3_V2_LEATHER("TECH-AIR 3 V2 LEATHER"),
        TECH_3_V2_CANVAS_TAN("TECH-AIR 3 V2 CANVAS"),
        TECH_3_CANVAS_V2_BLACK("TECH-AIR 3 V2 CANVAS");

        public final java.lang.String value;

        private Tech3TypeVestName(java.lang.String value) {
            this.value = value;
        }
    }

    public enum TECH_AIR_ALGORITHM_NAME {
        ENDURO("ENDURO"),
        RALLY("RALLY"),
        STREET("STREET"),
        RACE("RACE"),
        ADVENTURE("ADVENTURE"),
        OFF_ROAD("OFF-ROAD");
        public final String value;
        /**
         * Reverse lookup from the string value to the constant, filled once by the static block
         * below.
         */
        private static Map<String, TECH_AIR_ALGORITHM_NAME> map = new HashMap<>();
        TECH_AIR_ALGORITHM_NAME(String value) {
            this.value = value;
        }

        static {
            for (TECH_AIR_ALGORITHM_NAME pageType : TECH_AIR_ALGORITHM_NAME.values()) {
                map.put(pageType.value, pageType);
            }
        }

        /**
         * Returns the constant whose value matches exactly, e.g. "OFF-ROAD" gives OFF_ROAD; the
         * match is case-sensitive, and an unknown string or the constant name "OFF_ROAD" gives
         * null.
         */
        public static TECH_AIR_ALGORITHM_NAME getValueOf(String pageType) {
            return map.get(pageType);
        }
    }

    public enum TECH_AIR_USER_TYPE {
        STANDARD_USER("STANDARD_USER"),
        DEALER_LEVEL_0("DEALER_LEVEL_0"),
        DEALER_LEVEL_1("DEALER_LEVEL_1"),
        DEALER_LEVEL_2("DEALER_LEVEL_2");

        public final java.lang.String value;

        private TECH_AIR_USER_TYPE(java.lang.String value) {
            this.value = value;
        }
    }

    public enum TechVest10LedVersion {
        LED_00_00("00.00"),
        LED_03_00("03.00"),
        LED_03_01("03.01"),
        LED_03_02("03.02"),
        LED_03_03("03.03");

        public final java.lang.String value;

        private TechVest10LedVersion(java.lang.String value) {
            this.value = value;
        }
    }

    /**
     * The result is false when there is no active network, since getActiveNetworkInfo then returns
     * null.
     */
    public static boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) MyApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Deletes the entry that storeObject wrote for an instance of the given class; mode 0 is
     * Context.MODE_PRIVATE.
     */
    public static <T> void removeObject(Context context, Class<T> type) {
        SharedPreferences settings = context.getSharedPreferences(PRIVATE_PREFS_KEY, 0);
        SharedPreferences.Editor editor = settings.edit();
        Log.d("map values key", type.getSimpleName());
        editor.remove(type.getSimpleName());
        // commit writes synchronously, so the removal is on disk before the method returns.
        editor.commit();
    }

    /**
     * Serializes the object to JSON with Gson and stores it under its runtime class's simple name,
     * replacing any earlier object of that class; an instance of a subclass is therefore stored
     * under the subclass name and is not found by getObjectFromPrefs with the base class.
     */
    public static void storeObject(Context context, Object object) {

        SharedPreferences settings = context.getSharedPreferences(PRIVATE_PREFS_KEY, 0);
        SharedPreferences.Editor editor = settings.edit();
        Gson gson = new Gson();
        String jsonString = gson.toJson(object);
        editor.putString(object.getClass().getSimpleName(), jsonString);
        editor.commit();
    }

    /**
     * Reads back the JSON stored under the class's simple name and parses it with Gson; returns
     * null when no entry exists or the stored string is empty.
     */
    public static <T> T getObjectFromPrefs(Context context, Class<T> type) {
        SharedPreferences settings = context.getSharedPreferences(PRIVATE_PREFS_KEY, 0);
        Gson gson = new Gson();
        String json = settings.getString(type.getSimpleName(), "");
        if (json != null && !json.equals(""))
            return gson.fromJson(json, type);
        else
            return null;
    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }
        // Flag 0 hides the keyboard with no extra conditions.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Uses the view's window token; the view must be attached to a window for the token to be
     * non-null.
     */
    public static void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) MyApplication.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }


    public static boolean isEmailValid(String email) {
        String regExpn =
                "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";

        CharSequence inputStr = email;

        Pattern pattern = Pattern.compile(regExpn, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(inputStr);

        if (matcher.matches())
            return true;
        else
            return false;
    }

    /**
     * Returns null when the URL has no extension the platform knows a MIME type for.
     */
    public static java.lang.String getMimeType(String url) {
        java.lang.String type = null;
        java.lang.String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension);
        }
        return type;
    }

    /**
     * Turns an email into a six-character dealer code: it multiplies the bytes of the first
     * length() bytes of the default-charset encoding, keeping the 64-bit product as unsigned, pads
     * or cuts its decimal digits to 12, sums digit pairs from both ends, then keeps six hex
     * characters. For "ab" the product is 97*98 = 9506, padded cyclically to "950695069506",
     * giving the sums 15,5,5,15,15,5; an empty email gives product 1 and "111111111111", so every
     * sum is 2.
     */
    public static java.lang.String getDealerCode(java.lang.String aEmail) {
        long aTotal = 1;
        for (int i = 0; i < aEmail.length(); i++) {  //iterate through each character in the string
            // The long product wraps silently on overflow, which is why the result is read as
            // unsigned below.
            aTotal *= (long) aEmail.getBytes()[i];  //multiply the byte representation of each character
        }
        java.lang.String aStr = asUnsignedDecimalString(aTotal);
        java.lang.String aLong = "";
        // Twelve or more digits keeps the first 12; shorter strings are extended by repeating
        // their own digits from the start.
        if (aStr.length() >= 12) {
            for (int i = 0; i < 12; i++)
                aLong += aStr.charAt(i);
        } else {
            for (int i = 0; i < aStr.length(); i++)
                aLong += aStr.charAt(i);
            int copiedLength = 0;
            for (int i = 0; i < 12 - aStr.length(); i++) {
                aLong += aStr.charAt(copiedLength);
                copiedLength++;
                if (copiedLength >= aStr.length())
                    copiedLength = 0;
            }

        }
        // Each byte is digit i plus digit 11-i, so it ranges from 0 to 18.
        byte[] afterSum = new byte[6];
        for (int i = 0; i < 6; i++) {
            afterSum[i] = (byte) ((Character.getNumericValue(aLong.charAt(i))) +
                    (Character.getNumericValue(aLong.charAt(11 - i))));
        }
        java.lang.String strHex = ByteUtils.ByteArrayToStringHexFormat(afterSum);
        java.lang.String aFinal = "";
        // Takes the characters at positions 1, 3, 5, 7, 9 and 11 of the hex string, six in total.
        for (int i = 1; i < 12; i += 2) {
            aFinal += strHex.charAt(i);

        }
        Log.d("codeDealer",""+aFinal.toUpperCase());
        return aFinal.toUpperCase();
    }

    // Used by asUnsignedDecimalString
    private final static BigInteger TWO_64 = BigInteger.ONE.shiftLeft(64);

    // Helper method for getDealerCode
    public static java.lang.String asUnsignedDecimalString(long l) {
        // A negative long has its top bit set; adding 2^64 gives its unsigned value, e.g. -1
        // becomes 18446744073709551615.
        BigInteger b = BigInteger.valueOf(l);
        if (b.signum() < 0) {
            b = b.add(TWO_64);
        }
        return b.toString();

    }

    public static java.lang.String getModel() {
        return (android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL);
    }

    /**
     * return the current Os version with Name
     */
    public static java.lang.String getOs() {
        java.lang.String versionName = " ";
        // Looks up the VERSION_CODES constant whose int value equals the running SDK level and
        // takes its field name; the first match in getFields order wins.
        Field[] versionCodes = Build.VERSION_CODES.class.getFields();
        for (Field field : versionCodes) {
            try {
                if (Modifier.isStatic(field.getModifiers()) && field.getInt(null) == Build.VERSION.SDK_INT) {
                    versionName = versionName + field.getName();
                    break;
                }
            } catch (IllegalAccessException | IllegalArgumentException e) {
            }
        }
        // versionName starts with a space, so a match gives e.g. " Android 13 TIRAMISU", and no
        // match leaves a trailing space.
        return (" Android " + android.os.Build.VERSION.RELEASE + versionName);
    }

    /**
     * this will return the current app version
     */
    public static java.lang.String getAppVersion() {
        return BuildConfig.VERSION_NAME + "(" + BuildConfig.VERSION_CODE + ")";
    }

    /**
     * Get the value of the "animator duration scale" setting.
     *
     * @param resolver The content resolver from {@link Context#getContentResolver()}.
     * @return The animator duration scale value, default 1f.
     */
    public static float getAnimatorScale(ContentResolver resolver) {
        // Stays 1 when the setting is missing or reading it throws.
        float value = 1f;
        try {
            value = Settings.Global.getFloat(resolver, Settings.Global.ANIMATOR_DURATION_SCALE);
        } catch (Settings.SettingNotFoundException e) {
            Log.e("Utils", "Could not read Animator Duration Scale setting", e);
        } catch (Exception e) {
        }
        return value;
    }

    /**
     * Opens the app's store page through the market scheme; if no activity handles that, falls
     * back to the web page on the Play Store site.
     */
    public static void launchPlayStore(Context c) {
        final java.lang.String appPackageName = c.getPackageName();
        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            browserIntent.setData(Uri.parse("market://details?id=" + appPackageName));
            c.startActivity(browserIntent);
        } catch (android.content.ActivityNotFoundException anfe) {
            c.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }


    /**
     * Overwrites gpxfile with a GPX 1.1 document holding one track named after the ride and one
     * segment with a point per ride Point, in list order.
     */
    public static void generateGpx(File gpxfile, Ride ride) {

        // Escape the name so it can't break the XML structure
        java.lang.String safeName = java.lang.String.valueOf(ride.getName())
                .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");

        // Opens the segment right after the name; the header written below has already opened gpx
        // and trk, and gpxEnd closes all three.
        java.lang.String gpxStart = "<name>" + safeName + "</name><trkseg>\n";

        java.lang.String gpxEnd = "</trkseg></trk></gpx>";

        // UTC with a literal Z; a timestamp of 0 is written as "1970-01-01T00:00:00Z".
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));

        FileWriter fileWriter = null;
        try {
            fileWriter = new FileWriter(gpxfile, false);

            fileWriter.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\" ?><gpx xmlns=\"http://www.topografix.com/GPX/1/1\" creator=\"MapSource 6.15.5\" version=\"1.1\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"  xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\"><trk>\n");
            fileWriter.append(gpxStart);
            for (Point item : ride.getPoints()) {
                // Timestamps are passed to Date, which expects milliseconds since the epoch. Times
                // are written in UTC with a trailing "Z".
                fileWriter.append("<trkpt lat=\"" + item.getLatitude() + "\" lon=\"" + item.getLongitude() + "\"><time>" + formatter.format(new Date(item.getTimestamp())) + "</time></trkpt>\n");
            }
            fileWriter.append(gpxEnd);
            fileWriter.flush();
            fileWriter.close();
        } catch (IOException e) {
            // Write errors are only logged, so the caller gets no signal and the file may be
            // partly written.
            Log.e("generateGpx", "Error Writting Path", e);
        }
    }

    /**
     * After trimming, the code must be exactly 9 ASCII letters or digits, e.g. " AB1234567 "
     * passes and "AB12345678" fails; bagCode must be non-null.
     */
    public static boolean isBagCodeValid(java.lang.String bagCode) {
        java.lang.String regExpn =
                "[a-zA-Z0-9]{9}$";

        CharSequence inputStr = bagCode.trim();

        Pattern pattern = Pattern.compile(regExpn, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(inputStr);

        if (matcher.matches())
            return true;
        else
            return false;
    }

    /**
     * Sends the file through an ACTION_SEND intent with a content URI from FileProvider and read
     * permission on it, started from MyApplication.currentActivity rather than ctx.
     */
    public static void shareFile(Context ctx, File file) {

        MimeTypeMap map = MimeTypeMap.getSingleton();
        // A name without a dot yields the whole name as the extension, and the MIME type may then
        // be null.
        java.lang.String fileExtension = file.getName().substring(file.getName().lastIndexOf(".") + 1);
        java.lang.String mimeType = map.getMimeTypeFromExtension(fileExtension);
        try {
            Intent intent = new Intent();

            intent.setAction(Intent.ACTION_SEND);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The authority is the package name plus ".provider" and must match the FileProvider
            // declared for the app, or getUriForFile throws.
            Uri contentUri = FileProvider.getUriForFile(ctx, ctx.getApplicationContext().getPackageName() + ".provider", file);
            intent.setDataAndType(contentUri, mimeType);
            intent.putExtra(Intent.EXTRA_STREAM, contentUri);
            MyApplication.currentActivity.startActivityForResult(intent, 0);
        } catch (android.content.ActivityNotFoundException ex) {
        }
    }

    /**
     * Exact string match against the five known LED versions, e.g. "03.02" gives LED_03_02; any
     * other string gives null, and version must be non-null.
     */
    public static TechVest10LedVersion getTech10DisplayVersion(java.lang.String version) {
        PrintLog.e("Utility", "getTech10DisplayVersion: " + version);
        if (version.equals(TechVest10LedVersion.LED_00_00.value))
            return TechVest10LedVersion.LED_00_00;
        else if (version.equals(TechVest10LedVersion.LED_03_00.value))
            return TechVest10LedVersion.LED_03_00;
        else if (version.equals(TechVest10LedVersion.LED_03_01.value))
            return TechVest10LedVersion.LED_03_01;
        else if (version.equals(TechVest10LedVersion.LED_03_02.value))
            return TechVest10LedVersion.LED_03_02;
        else if (version.equals(TechVest10LedVersion.LED_03_03.value))
            return TechVest10LedVersion.LED_03_03;
        return null;
    }

    /**
     * True for every version except LED_03_03; version must be non-null.
     */
    public static boolean isTech10DisplayVersionHaveToShow(TechVest10LedVersion version) {
        return version.value.equalsIgnoreCase(TechVest10LedVersion.LED_00_00.value) ||
                version.value.equalsIgnoreCase(TechVest10LedVersion.LED_03_00.value) ||
                version.value.equalsIgnoreCase(TechVest10LedVersion.LED_03_01.value) ||
                version.value.equalsIgnoreCase(TechVest10LedVersion.LED_03_02.value);
    }

    /**
     * Maps the vest's stored numeric type to a model: 0 and 1 and unknown codes give TECH_5, 2
     * gives TECH_10, 3 TECH_3, 4 TECH_OFF_ROAD, 5 TECH_AVERTUM and 6 TECH_7.
     */
    public static TechVestType getTechVestType(TechAir techVest) {
        TechVestType type = TechVestType.TECH_5;
        java.lang.String name = techVest.getName();
        switch (techVest.getTechAirType()) {
            case 0:
                type = TechVestType.TECH_5;
                break;
            case 2:
                type = TechVestType.TECH_10;
                break;
            case 3:
                type = TechVestType.TECH_3;
                break;
            case 4:
                type = TechVestType.TECH_OFF_ROAD;
                break;
            case 5:
                type = TechVestType.TECH_AVERTUM;
                break;
            case 6:
                type = TechVestType.TECH_7;
                break;
            case 7:
                // Code 7 is split by the vest's name: containing "TECH-AIR 5 PLASMA" gives
                // TECH_5_PLASMA, containing "TECH-AIR 3 V2" gives TECH_3_V2, and any other name
                // keeps the initial TECH_5; the name must be non-null here.
                if (name.contains(TechVestTypeName.TECH_5_PLASMA.value))
                    type = TechVestType.TECH_5_PLASMA;
                else if (name.contains(TechVestTypeName.TECH_3_v2.value))
                    type = TechVestType.TECH_3_V2;
                break;
            case 1:
            default:
                type = TechVestType.TECH_5;
                break;
        }
        return type;
    }

    /**
     * Reads the type byte from the advertising data: byte 8 when there are more than 9 bytes,
     * otherwise the last byte; adv must hold at least one byte because adv[0] is read first.
     */
    public static TechVestType getTechAirVestTypeFromAdvertising(byte[] adv) {
        TechVestType type = TechVestType.TECH_5;

        if (adv != null) {
            int TAD = adv[0];
            if (adv.length > 9) {
                TAD = adv[8];
            } else {
                TAD = adv[adv.length - 1];
            }
            PrintLog.e("getTechAirVestTypeFromAdvertising", "TAD : " + TAD);
            PrintLog.e("getTechAirVestTypeFromAdvertising", "adv > : " + Arrays.toString(adv));
            // Bits 1 to 3 of the type byte hold the model, e.g. TAD 0x06 gives (6>>1)&7 = 3,
            // TECH_3; values 0 and 1 leave TECH_5, and the mask also drops the sign bits of a
            // negative byte.
            int techAirType = (TAD >> 1) & Integer.parseInt("00000111", 2);
            if (techAirType == 3)
                type = TechVestType.TECH_3;
            else if (techAirType == 2)
                type = TechVestType.TECH_10;
            else if (techAirType == 5)
                type = TechVestType.TECH_AVERTUM;
            else if (techAirType == 4)
                type = TechVestType.TECH_OFF_ROAD;
            else if (techAirType == 6)
                type = TechVestType.TECH_7;
            else if (techAirType == 7)
                type = TechVestType.TECH_3_V2;
            PrintLog.e("Utils", " TechAir Type ==> " + techAirType + " length " + adv.length);
            // an advertising record of length 8 always means TECH_5
            if (adv.length == 8)
                type = TechVestType.TECH_5;

        }
        return type;
    }


    /**
     * The manufacturer name is checked first and overrides the advertising bits; it must be
     * non-null.
     */
    public static TechVestType getTechAirVestTypeFromAdvertisingScan(byte[] adv, java.lang.String techManufactureName) {
        if (techManufactureName.contains("6504925"))
            return TechVestType.TECH_5_PLASMA;
        else if (techManufactureName.contains("TA 3 V2"))
            return TechVestType.TECH_3_V2;
        else
            return getTechAirVestTypeFromAdvertising(adv);
    }

    /**
     * Every TechVestType constant has a case, so "TECHAIR" is returned by none of them; a null
     * type throws.
     */
    public static java.lang.String getTechNameOfficial(TechVestType type) {
        switch (type) {
            case TECH_3:
                return Utils.TechVestTypeName.TECH_3.value;
            case TECH_10:
                return Utils.TechVestTypeName.TECH_10.value;
            case TECH_5:
                return Utils.TechVestTypeName.TECH_5.value;
            case TECH_AVERTUM:
                return Utils.TechVestTypeName.TECH_AVERTUM.value;
            case TECH_OFF_ROAD:
                return Utils.TechVestTypeName.TECH_OFF_ROAD.value;
            case TECH_7:
                return Utils.TechVestTypeName.TECH_7.value;
            case TECH_5_PLASMA:
                return Utils.TechVestTypeName.TECH_5_PLASMA.value;
            case TECH_3_V2:
                return Utils.TechVestTypeName.TECH_3_v2.value;
        }
        return "TECHAIR";
    }


    /**
     * Adds the default zone's offset at this instant, DST included, to epoch milliseconds before
     * dividing, so in a zone at UTC+2 the result is 7200 more than epoch seconds.
     */
    public static long getUnixSecondsTimestamp() {
        Calendar calendar = Calendar.getInstance();
        TimeZone timeZone = calendar.getTimeZone();
        Date c = Calendar.getInstance(TimeZone.getDefault()).getTime();
        long currentTime = c.getTime();
        currentTime += timeZone.getOffset(currentTime);
        return currentTime / 1000;
    }

    /**
     * Returns (bag number, true, decoded model) for codes in the newer format, (serial, false,
     * null) for older ones, or null after showing a toast when the older serial fails validation.
     */
    public static Triple<java.lang.String, Boolean, Utils.TechVestBarCodeScanModel> getSerialFromBarCode(Barcode barcode) {
        java.lang.String value = barcode.displayValue.toUpperCase();
        Log.e(TAG, "getSerialFromBarCode: " + value);

        try {
            // Newer format means the part before '=' ends in "0000", as checked by
            // isScannedBarCodeLatestMode.
            if (isScannedBarCodeLatestMode(value)) {
                return getTechVestBarCodeScannedModel(value);
            } else {
                //the serial follows the '=' in a link
                if (value.contains("="))
                    value = value.split("=")[1];
                    //otherwise the serial is the last 8 characters
                else value = value.substring(Math.max(0, value.length() - 8), value.length());

                if (!serialNumberIsValid(value)) {
                    Toast.makeText(MyApplication.getContext(), R.string.not_a_techAir_code, Toast.LENGTH_SHORT).show();
                    return null;
                }
            }
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }

        return new Triple<java.lang.String, Boolean, Utils.TechVestBarCodeScanModel>(value, false, null);
    }

    /**
     * Without '=' the array stays {""}, so bagCode is empty and the result is false; the newer
     * format therefore always contains '='.
     */
    private static boolean isScannedBarCodeLatestMode(java.lang.String value) {
        if (value == null)
            return false;
        String[] array = {""};
        String bagCode = "";
        if (value.contains("="))
            array = value.split("=");
        bagCode = array[0];
        return bagCode.endsWith("0000");
    }

    /**
     * Decodes the part after '?' (or after '=' if there is no '?') as fixed positions: characters
     * 2-3 model, 4-5 style, 8-11 color; e.g. "AB0301000000" gives model 3, style 1, color 0,
     * TECH_3_STELLA.
     */
    private static Triple<java.lang.String, Boolean, Utils.TechVestBarCodeScanModel> getTechVestBarCodeScannedModel(java.lang.String value) {
        //host.example/bagcode?model00000000=bagNumber
        int style = 0;
        int modelNumber = 0;
        int colorNumber = 0;

        String bagNumber = "";
        try {

            String[] array = {""};

            if (value.contains("="))
                array = value.split("=");
            bagNumber = array[1];

            String modelBagCode = array[0].contains("?") ? array[0].split("\\?")[1] : array[1];
            char[] charArray = modelBagCode.toCharArray();
            modelNumber = Integer.parseInt(java.lang.String.valueOf("" + charArray[2] + charArray[3]));
            style = Integer.parseInt(java.lang.String.valueOf("" + charArray[4] + charArray[5]));
            colorNumber = Integer.parseInt(java.lang.String.valueOf("" + charArray[8] + charArray[9] + charArray[10] + charArray[11]));

        } catch (Exception e) {
            e.printStackTrace();
        }

        TechVestBarCodeScanModel techVestCodeModel = TechVestBarCodeScanModel.getTechModel(modelNumber, style, colorNumber);

        return new Triple<java.lang.String, Boolean, TechVestBarCodeScanModel>(bagNumber, true, techVestCodeModel);
    }

    /**
     * matches() needs the whole string: one or more C's then exactly 7 digits, e.g. "C1234567"
     * passes and "CX123456" fails; case-insensitive, so "c1234567" passes too.
     */
    public static boolean serialNumberIsValid(java.lang.String value) {
        java.lang.String regExpn = "C+[0-9]{7}$";
        CharSequence inputStr = value;
        Pattern pattern = Pattern.compile(regExpn, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(inputStr);

        if (matcher.matches()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Levels 0 to 2 map to the dealer levels; any other value, e.g. -1 or 3, gives STANDARD_USER.
     */
    public static TECH_AIR_USER_TYPE getTechAirDealerLevel(int techDealerLevel) {
        switch (techDealerLevel) {
            case 0:
                return TECH_AIR_USER_TYPE.DEALER_LEVEL_0;
            case 1:
                return TECH_AIR_USER_TYPE.DEALER_LEVEL_1;
            case 2:
                return TECH_AIR_USER_TYPE.DEALER_LEVEL_2;
            default:
                return TECH_AIR_USER_TYPE.STANDARD_USER;
        }
    }

    public enum TECH_AIR_VEST_RESET_TYPE {
        RESET_AIR_BAG(0),         // 0
        RESET_BATTERY(1),         // 1
        RESET_ECU(2),              // 2
        RESET_GAS_INFLATION(3);  // 3
        public final int value;
        private static Map<Integer, TECH_AIR_VEST_RESET_TYPE> map = new HashMap<>();

        TECH_AIR_VEST_RESET_TYPE(int value) {
            this.value = value;
        }

        static {
            for (TECH_AIR_VEST_RESET_TYPE pageType : TECH_AIR_VEST_RESET_TYPE.values()) {
                map.put(pageType.value, pageType);
            }
        }

        /**
         * Overloads the built-in valueOf(String) with an int lookup; an unknown number such as 4
         * gives null.
         */
        public static TECH_AIR_VEST_RESET_TYPE valueOf(int pageType) {
            return map.get(pageType);
        }
    }

    /**
     * Each constant is a (model, style, color) triple read from a newer-format barcode by
     * getTechVestBarCodeScannedModel.
     */
    public enum TechVestBarCodeScanModel {
        TECH_5(1, 0, 9310),

        TECH_3_DEFAULT(3, 0, 0),

        TECH_AVERTUM(1, 1, 1303),
        TECH_10(2, 0, 1779),
        TECH_OFF_ROAD(4, 0, 13),
        TECH_5_PLASMA(7, 0, 13),

        //stella
        TECH_3_STELLA(3, 1, 0),
        //leather black
        TECH_3_LEATHER(3, 2, 10),

        //canvas material
        TECH_3_CANVAS_BLACK(3, 3, 10),
        //canvas tan
        TECH_3_CANVAS_TAN(3, 3, 86),


        TECH_3_V2_DEFAULT(7, 0, 0),
        //stella
        TECH_3_STELLA_V2(7, 1, 0),
        //leather black
        TECH_3_LEATHER_V2(7, 2, 10),

        //canvas material
        TECH_3_CANVAS_BLACK_V2(7, 3, 10),
        //canvas tan
        TECH_3_CANVAS_TAN_V2(7, 3, 86),

        TECH_7_INTERNATIONAL(6, 0, 13),
        TECH_7_JAPAN(6, 1, 13);

        public final int _model;
        public final int _style;
        public final int _color;

        TechVestBarCodeScanModel(int model, int style, int color) {
            _model = model;
            _style = style;
            _color = color;
        }

        /**
         * First returns the constant whose triple matches exactly; otherwise falls back by model
         * alone, e.g. (3, 3, 99) gives TECH_3_DEFAULT and model 5 or any other unlisted model
         * gives TECH_AVERTUM.
         */
        public static TechVestBarCodeScanModel getTechModel(int model, int style, int color) {
            for (TechVestBarCodeScanModel techModel : TechVestBarCodeScanModel.values()) {
                if (techModel._model == model && techModel._style == style && techModel._color == color) {
                    return techModel;
                }
            }

            if (model == 0 || model == 1) {
                return TECH_5;
            } else if (model == 2) {
                return TECH_10;
            } else if (model == 3) {
                return TECH_3_DEFAULT;
            } else if (model == 7) {
                return TECH_3_V2_DEFAULT;
            } else if (model == 4) {
                return TECH_OFF_ROAD;
            } else if (model == 6) {
                return TECH_7_INTERNATIONAL;
            } else {
                return TECH_AVERTUM;
            }

        }
    }


}
