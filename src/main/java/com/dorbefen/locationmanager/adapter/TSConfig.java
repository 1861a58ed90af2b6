/*
 * Reads the library's settings from one private SharedPreferences file, with a fixed default for
 * each key, and writes the two values the library sets itself: the enabled flag and the plugin id
 * bound to an event. getSchedule splits the comma-separated window text that TSScheduleManager
 * then parses. toJson gathers every getter's result into one object.
 */
package com.dorbefen.locationmanager.adapter;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The library's settings, kept in the SharedPreferences named PREFS_NAME; an app sets them there
 * under the KEY_ names, and each getter gives its default where a key is unset.
 */
public class TSConfig {
    public static final String PREFS_NAME                       = "com.dorbefen.locationmanager";
    public static final String KEY_ENABLED                      = "enabled";
    public static final String KEY_SCHEDULER_ENABLED            = "schedulerEnabled";
    /** Daily windows "HH:mm-HH:mm", separated by commas. */
    public static final String KEY_SCHEDULE                     = "schedule";
    public static final String KEY_ACTIVITY_RECOGNITION_INTERVAL = "activityRecognitionInterval";
    public static final String KEY_LOCATIONS_ORDER_DIRECTION    = "locationsOrderDirection";
    public static final String KEY_MAX_RECORDS_TO_PERSIST       = "maxRecordsToPersist";
    /**
     * Plugin ids sit under "plugin." plus the event name, so they share the file with the settings
     * without clashing with any KEY_ name.
     */
    private static final String PLUGIN_PREFIX                   = "plugin.";

    private final SharedPreferences prefs;

    private TSConfig(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Every instance reads and writes the same SharedPreferences.
     */
    public static TSConfig getInstance(Context context) {
        return new TSConfig(context.getApplicationContext());
    }

    public long getActivityRecognitionInterval() {
        // Like every typed getter here, this throws ClassCastException if the key was stored with
        // another type.
        return prefs.getLong(KEY_ACTIVITY_RECOGNITION_INTERVAL, 10000);
    }

    public String getLocationsOrderDirection() {
        return prefs.getString(KEY_LOCATIONS_ORDER_DIRECTION, "ASC");
    }

    /**
     * @return the most records to keep, or -1 for no limit.
     */
    public int getMaxRecordsToPersist() {
        return prefs.getInt(KEY_MAX_RECORDS_TO_PERSIST, -1);
    }

    public boolean getSchedulerEnabled() {
        return prefs.getBoolean(KEY_SCHEDULER_ENABLED, false);
    }

    public List<String> getSchedule() {
        List<String> schedule = new ArrayList<>();
        // An unset schedule gives "", whose split yields one empty piece that the isEmpty check
        // drops, so the list is empty. " 08:00-12:00,,13:00-17:00 " gives two trimmed windows. The
        // form of each window is not checked here.
        for (String window : prefs.getString(KEY_SCHEDULE, "").split(",")) {
            window = window.trim();
            if (!window.isEmpty()) {
                schedule.add(window);
            }
        }
        return schedule;
    }

    public void setEnabled(boolean enabled) {
        // apply writes to disk in the background but updates the in-memory copy first, so a get
        // right after sees the new value.
        prefs.edit().putBoolean(KEY_ENABLED, enabled).apply();
    }

    public boolean getEnabled() {
        return prefs.getBoolean(KEY_ENABLED, false);
    }

    public void setPluginForEvent(int pluginId, String event) {
        prefs.edit().putInt(PLUGIN_PREFIX + event, pluginId).apply();
    }

    /**
     * @return the id of the plugin registered for the event, or 0 for none.
     */
    public int getPluginForEvent(String event) {
        // Because 0 means none, a plugin registered with id 0 reads the same as no plugin.
        return prefs.getInt(PLUGIN_PREFIX + event, 0);
    }

    public JSONObject toJson() {
        Map<String, Object> json = new HashMap<>();
        json.put(KEY_ENABLED, getEnabled());
        json.put(KEY_SCHEDULER_ENABLED, getSchedulerEnabled());
        // The schedule goes in as a JSONArray of trimmed windows, not as the raw comma text.
        json.put(KEY_SCHEDULE, new JSONArray(getSchedule()));
        json.put(KEY_ACTIVITY_RECOGNITION_INTERVAL, getActivityRecognitionInterval());
        json.put(KEY_LOCATIONS_ORDER_DIRECTION, getLocationsOrderDirection());
        json.put(KEY_MAX_RECORDS_TO_PERSIST, getMaxRecordsToPersist());
        // Unset keys still appear with their defaults, since every value comes through its getter.
        return new JSONObject(json);
    }
}
