package tools;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import it.syneno.MyApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * App preferences kept across starts: the update time and parsed rows of each downloaded code list
 * (CSV), and which vests already showed the deployment pop-up.
 */
public class PreferenceHandler {
    private static final String PREFS_NAME = "preferenceHandler";
    private static final String KEY_CSV_MILLISECONDS = "csvMilliSeconds_";
    private static final String KEY_CSV_LIST = "csvList_";
    private static final String KEY_DEPLOYMENT_POPUP = "deploymentPopUpShowed_";

    private final SharedPreferences preferences;

    public PreferenceHandler() {
        preferences = MyApplication.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * 0 when the file was never downloaded.
     */
    public long getFirebaseCsvFileMilliSeconds(String fileName) {
        return preferences.getLong(KEY_CSV_MILLISECONDS + fileName, 0);
    }

    public void saveFirebaseCsvFileMilliSeconds(String fileName, long milliSeconds) {
        preferences.edit().putLong(KEY_CSV_MILLISECONDS + fileName, milliSeconds).apply();
    }

    /**
     * The rows in the order they were saved; an empty list when none were.
     */
    public List<String> getCsvList(String fileName) {
        String json = preferences.getString(KEY_CSV_LIST + fileName, null);
        if (json == null)
            return new ArrayList<>();
        return new Gson().fromJson(json, new TypeToken<ArrayList<String>>() {
        }.getType());
    }

    /**
     * Stored as a JSON array, so order and repeated rows are kept.
     */
    public void saveCsvList(String fileName, List<String> list) {
        preferences.edit().putString(KEY_CSV_LIST + fileName, new Gson().toJson(list)).apply();
    }

    public void setDeploymentPopUpShowed(String serialNumber, boolean showed) {
        preferences.edit().putBoolean(KEY_DEPLOYMENT_POPUP + serialNumber, showed).apply();
    }
}
