/*
 * Mutable holder for one record's database row, its files and its report figures. RecordDao fills
 * and stores it, and the path helpers build locations from folder and fileUniqueId.
 */
package com.calnenex.data;

import java.util.ArrayList;

/**
 * One ECG record as the SDK keeps, repairs, reports on and describes it. Its files lie in
 * <rootDir>/<folder>/, the folder named by the record's start time.
 */
public final class Record {
    // Row id in RecordDao.
    public long id;
    // FileRepairer.STATE_*; a status of 41 or more counts as finished.
    public int state;
    public int status;

    public String userId;
    public String folder;
    public String durationText;
    public String size;
    public String deviceId;
    public String fileUniqueId;
    /**
     * RecordDao fills this list in file_num order and rewrites all of it on every update.
     */
    public ArrayList<RecordFile> files = new ArrayList<RecordFile>();

    // Filled by ReportBuilder.fillReport.
    public String averageRate;
    public String normalPercent;
    public String abnormalPercent;
    public int[] rateDistribution;
    public int[] codeDistribution;
    public int riskLevel;
    public int reportType;

    /**
     * Plain joining with "/": rootDir "/sd/ecg" and folder "X" give "/sd/ecg/X", so rootDir should
     * not end in a slash.
     */
    public String getRecordPath(String rootDir) {
        return rootDir + "/" + folder;
    }

    /**
     * Same path with a trailing slash; loadRecords checks it with File.isDirectory.
     */
    public String getRecordDir(String rootDir) {
        return getRecordPath(rootDir) + "/";
    }

    /**
     * The record's description, as RecordXmlWriter writes it.
     */
    public String getRecordFilePath(String rootDir) {
        return getRecordDir(rootDir) + fileUniqueId + ".xml";
    }
}
