/*
 * Static helpers that store, in the app's default SharedPreferences, an app version number, the
 * index of the last model used and a list of model names. The list is saved as a JSON object whose
 * "models" array holds the names, and it is read back into a fresh list. Writes use apply(), so
 * they return before reaching storage.
 */
package org.brinodex.programmer.extraclass;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuickstartPreferences {

    public static final String PREFS_APP_VERSION = "app_version";
    public static final String PREFS_APP_MODELS  = "models";
    public static final String PREFS_APP_LastModelIndex  = "LastModelIndex";

    public static int getAppVersion(Context mContext) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
        // 0 is returned when no version has been stored yet.
        return settings.getInt(PREFS_APP_VERSION, 0);
    }

    public static void setAppVersion(Context mContext, int version) {
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
        settings.edit().putInt(PREFS_APP_VERSION, version).apply();
    }

    public static int getCurrentModelIndex(Context mContext) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Also 0 when nothing is stored, so the first model is the default.
        return settings.getInt(PREFS_APP_LastModelIndex, 0);
    }

    public static void setCurrentModelIndex(Context mContext, int index) {
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
        settings.edit().putInt(PREFS_APP_LastModelIndex, index).apply();
    }

    private static String getModels(Context mContext) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
        // An empty string, not null, means no list has been saved.
        return settings.getString(PREFS_APP_MODELS,"");
    }

    public static void setModels(Context mContext, List<String> models) {
        String jsonModel = modelsToJson(models);
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
        // For a null or empty list, modelsToJson returns null, and putString with null removes the
        // key, so a later read gives an empty list.
        settings.edit().putString(PREFS_APP_MODELS, jsonModel).apply();

    }

    public static List<String> getModelList(Context mContext) {
        String jsonModel = getModels(mContext);
        List<String> models = new ArrayList<String>();
        // Each name is read back with optString, in stored order; a missing or unreadable entry
        // yields an empty list.
        if (jsonModel != null && !(jsonModel.isEmpty())) {
            try {
                JSONObject obj = new JSONObject(jsonModel);
                if (obj != null) {
                    JSONArray jsonArray = obj.optJSONArray("models");
                    if (jsonArray != null) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            models.add(jsonArray.optString(i));
                        }
                    }
                }
            } catch (JSONException e) {
                // Parse errors are only logged, and the list built so far, usually empty, is
                // returned.
                Log.e("JSON ", "json errro " + e.getMessage());
                e.printStackTrace();
            }
        }
        return models;
    }

    private static String modelsToJson(List<String> models) {
        JSONObject modelsObject = null;
        String jsonObjString = null;
        // Null or empty input skips building the object and returns null.
        if (models != null && models.size() > 0) {
            modelsObject = new JSONObject();
            JSONArray jsonArray = new JSONArray();
            Iterator<String> itr = models.iterator();
            while (itr.hasNext()) {
                String modelS = itr.next();
                jsonArray.put(modelS);

            }
            try {
                modelsObject.put("models", jsonArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            jsonObjString = modelsObject.toString();
        }
        return jsonObjString;
    }

}
