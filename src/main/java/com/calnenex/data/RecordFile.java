/*
 * Plain holder for one row of record_files; RecordDao writes and reads its three fields.
 */
package com.calnenex.data;

/**
 * One file of a record: its number, start time (DataUtil type 1 text) and name, to which
 * "_main.MED" and "_trend.MED" are added.
 */
public final class RecordFile {
    public int fileNum;
    public String timeText;
    public String fileName;
}
