/*
 * Persists session values in one private SharedPreferences file, and every write uses commit, so
 * it is on disk before the method returns. The current record is kept as eight separate string
 * keys, and reads of missing keys give "". removeRecord compares only the first of those keys,
 * while clear wipes everything, token and notch mode included.
 */
package com.calnenex.data;

import android.content.Context;
import android.content.SharedPreferences;

import test.com.TestCallEcgActivity;

/**
 * Keeps the session's token, current record and notch mode in the Context's shared preferences.
 */
public final class RecordStore {
    private static final String NAME = "ecg_session";
    private static final String TOKEN = "token";
    private static final String NOTCH_MODE = "notchMode";
    /**
     * The order here matches loadRecord's assignments and saveRecord's parameters; index 0 is the
     * key removeRecord checks.
     */
    private static final String[] RECORD_KEYS = {"recordId", "createTime", "duration", "userId", "size",
            "heartRate", "state", "deviceId"};

    private final SharedPreferences preferences;

    public RecordStore(Context context) {
        preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public String loadToken() {
        return preferences.getString(TOKEN, "");
    }

    public void saveToken(String token) {
        // commit writes synchronously and blocks the calling thread until it is done.
        preferences.edit().putString(TOKEN, token).commit();
    }

    /**
     * Builds a new instance on each call; a record never saved comes back with every field "".
     */
    public EcgFileReader loadRecord() {
        EcgFileReader record = new EcgFileReader();
        record.recordId = loadValue(RECORD_KEYS[0]);
        record.createTime = loadValue(RECORD_KEYS[1]);
        record.duration = loadValue(RECORD_KEYS[2]);
        record.userId = loadValue(RECORD_KEYS[3]);
        record.size = loadValue(RECORD_KEYS[4]);
        record.heartRate = loadValue(RECORD_KEYS[5]);
        record.state = loadValue(RECORD_KEYS[6]);
        record.deviceId = loadValue(RECORD_KEYS[7]);
        return record;
    }

    public void saveRecord(String recordId, String createTime, String duration, String userId, String size,
            String heartRate, String state, String deviceId) {
        // Values are listed in RECORD_KEYS order, so parameter i is stored under key i.
        String[] values = {recordId, createTime, duration, userId, size, heartRate, state, deviceId};
        SharedPreferences.Editor editor = preferences.edit();
        for (int i = 0; i < RECORD_KEYS.length; i++) {
            editor.putString(RECORD_KEYS[i], values[i]);
        }
        editor.commit();
    }

    /**
     * Drops the current record when it is the one given.
     */
    public void removeRecord(String fileUniqueId) {
        // A null fileUniqueId never matches, so nothing is removed.
        if (loadValue(RECORD_KEYS[0]).equals(fileUniqueId)) {
            SharedPreferences.Editor editor = preferences.edit();
            // Only the record keys go; token and notch mode stay.
            for (String key : RECORD_KEYS) {
                editor.remove(key);
            }
            editor.commit();
        }
    }

    /**
     * The text kept under key, "" when there is none.
     */
    public String loadValue(String key) {
        return preferences.getString(key, "");
    }

    public void saveNotchMode(TestCallEcgActivity.NotchMode mode) {
        preferences.edit().putString(NOTCH_MODE, mode.name()).commit();
    }

    public TestCallEcgActivity.NotchMode loadNotchMode() {
        // With nothing saved the mode is NO; a stored name that is not a NotchMode constant makes
        // valueOf throw IllegalArgumentException.
        return TestCallEcgActivity.NotchMode.valueOf(preferences.getString(NOTCH_MODE,
                TestCallEcgActivity.NotchMode.NO.name()));
    }

    public void clear() {
        // Removes every key in the file, token and notch mode as well as the record.
        preferences.edit().clear().commit();
    }
}
