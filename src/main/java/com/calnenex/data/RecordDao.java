/*
 * Stores each Record as one row of records plus one row of record_files per RecordFile; both
 * tables are created when the DAO is built. update replaces the row and rewrites its files inside
 * one transaction, and query rebuilds records with their files. The nine text columns go through
 * COLUMNS in a fixed order that update and query both index by position, so the three must change
 * together.
 */
package com.calnenex.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calnenex.osdk.FileRepairer;

import java.io.File;
import java.util.ArrayList;

/**
 * Keeps records and their files in the app's SQLite database.
 */
public final class RecordDao {
    /**
     * Position i here matches texts[i] in update and the assignments in query.
     */
    private static final String[] COLUMNS = {"user_id", "folder", "duration", "size", "device_id",
            "file_unique_id", "average_rate", "normal_percent", "abnormal_percent"};

    private final SQLiteDatabase db;

    public RecordDao(Context context) {
        // The database opened here stays open for the life of the instance.
        db = context.openOrCreateDatabase("ecg_records.db", Context.MODE_PRIVATE, null);
        // IF NOT EXISTS leaves an existing table as it is, so a column added here does not reach a
        // database created earlier.
        db.execSQL("CREATE TABLE IF NOT EXISTS records (id INTEGER PRIMARY KEY AUTOINCREMENT, state INTEGER,"
                + " status INTEGER, risk_level INTEGER, report_type INTEGER, user_id TEXT, folder TEXT,"
                + " duration TEXT, size TEXT, device_id TEXT, file_unique_id TEXT, average_rate TEXT,"
                + " normal_percent TEXT, abnormal_percent TEXT)");
        // No key links the two tables, so update and delete remove a record's file rows
        // themselves.
        db.execSQL("CREATE TABLE IF NOT EXISTS record_files (record_id INTEGER, file_num INTEGER,"
                + " time_text TEXT, file_name TEXT)");
    }

    /**
     * Records not yet done or failed, finished uploads included, in the order they were stored.
     */
    public ArrayList loadPendingRecords() {
        // Rows come back in id order, which is the order they were first stored.
        return query("state < ?", new String[]{String.valueOf(FileRepairer.STATE_DONE)});
    }

    /**
     * All records whose folder lies in rootDir.
     */
    public ArrayList loadRecords(String rootDir) {
        ArrayList result = new ArrayList();
        for (Object item : query(null, null)) {
            // Rows whose folder is missing under rootDir are only left out of the result; the rows
            // stay in the database.
            if (new File(((Record) item).getRecordDir(rootDir)).isDirectory()) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Stores the record with its files. A record without an id is added and gets one.
     */
    public void update(Record record) {
        String[] texts = {record.userId, record.folder, record.durationText, record.size, record.deviceId,
                record.fileUniqueId, record.averageRate, record.normalPercent, record.abnormalPercent};
        ContentValues values = new ContentValues();
        // An id of 0 marks a record never stored; leaving id out lets AUTOINCREMENT assign one.
        if (record.id != 0) {
            values.put("id", record.id);
        }
        values.put("state", record.state);
        values.put("status", record.status);
        values.put("risk_level", record.riskLevel);
        values.put("report_type", record.reportType);
        for (int i = 0; i < COLUMNS.length; i++) {
            values.put(COLUMNS[i], texts[i]);
        }
        // Both tables change together or not at all.
        db.beginTransaction();
        try {
            // REPLACE overwrites the row with the same id. For example, a new record gets back a
            // fresh id, say 7, and its next update replaces row 7 instead of adding another.
            record.id = db.replace("records", null, values);
            // Old file rows go first, so files removed from record.files do not linger.
            db.delete("record_files", "record_id = ?", new String[]{String.valueOf(record.id)});
            for (RecordFile file : record.files) {
                ContentValues fileValues = new ContentValues();
                fileValues.put("record_id", record.id);
                fileValues.put("file_num", file.fileNum);
                fileValues.put("time_text", file.timeText);
                fileValues.put("file_name", file.fileName);
                db.insert("record_files", null, fileValues);
            }
            // Without this mark, endTransaction rolls every change back.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void delete(long id) {
        String[] args = {String.valueOf(id)};
        // The two deletes run as separate statements, file rows first.
        db.delete("record_files", "record_id = ?", args);
        db.delete("records", "id = ?", args);
    }

    private ArrayList query(String selection, String[] args) {
        ArrayList result = new ArrayList();
        // Ordered by id, so the result follows storage order.
        Cursor cursor = db.query("records", null, selection, args, null, null, "id");
        while (cursor.moveToNext()) {
            Record record = new Record();
            record.id = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
            record.state = cursor.getInt(cursor.getColumnIndexOrThrow("state"));
            record.status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
            record.riskLevel = cursor.getInt(cursor.getColumnIndexOrThrow("risk_level"));
            record.reportType = cursor.getInt(cursor.getColumnIndexOrThrow("report_type"));
            // The text columns are read back through COLUMNS; the indexes below follow its order.
            String[] texts = new String[COLUMNS.length];
            for (int i = 0; i < COLUMNS.length; i++) {
                texts[i] = cursor.getString(cursor.getColumnIndexOrThrow(COLUMNS[i]));
            }
            record.userId = texts[0];
            record.folder = texts[1];
            record.durationText = texts[2];
            record.size = texts[3];
            record.deviceId = texts[4];
            record.fileUniqueId = texts[5];
            record.averageRate = texts[6];
            record.normalPercent = texts[7];
            record.abnormalPercent = texts[8];
            // One extra query per record, returning its files in file_num order.
            Cursor files = db.query("record_files", null, "record_id = ?", new String[]{String.valueOf(record.id)},
                    null, null, "file_num");
            while (files.moveToNext()) {
                RecordFile file = new RecordFile();
                file.fileNum = files.getInt(files.getColumnIndexOrThrow("file_num"));
                file.timeText = files.getString(files.getColumnIndexOrThrow("time_text"));
                file.fileName = files.getString(files.getColumnIndexOrThrow("file_name"));
                record.files.add(file);
            }
            files.close();
            result.add(record);
        }
        cursor.close();
        return result;
    }
}
