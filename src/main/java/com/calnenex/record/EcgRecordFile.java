/*
 * Creates and manages the record files for one ECG recording. The main file holds every record
 * type; when withTrend is set, a trend file holds only types whose code is above 20. createFiles
 * builds a header for each file with RecordWriter, creates files named from the patient and record
 * ids, and saves them at once. Writes go to whichever file accepts a block's type, and each save
 * passes pendingSave to the files and then clears it. trendFile exists only if withTrend was true
 * during createFiles, so later methods rely on withTrend keeping that value.
 */
package com.calnenex.record;

import com.dallatec.record.EcgRecord;
import com.dallatec.record.RecordType;
import com.ecgfile.record.RecordFile;
import com.ecgfile.record.RecordWriter;

import java.io.IOException;
import java.util.LinkedList;

public final class EcgRecordFile {
    private byte[] data;
    private String patientId;
    /**
     * This flag is set by markPending, passed to each file's save, and then reset to false.
     */
    public boolean pendingSave = false;
    public String recordId;
    public long startTime;
    private long length;
    public RecordFile mainFile;
    public boolean withTrend = true;
    public RecordFile trendFile;

    public EcgRecordFile() {
    }


    private EcgRecordFile(boolean withTrend) {
        this.withTrend = withTrend;
    }


    private void setWithTrend(boolean withTrend) {
        this.withTrend = withTrend;
    }


    private byte[] getData() {
        return data;
    }


    private void setData(byte[] data) {
        this.data = data;
    }


    private long getStartTime() {
        return startTime;
    }


    private void setStartTime(long startTime) {
        this.startTime = startTime;
    }


    private long getLength() {
        return length;
    }


    private void setLength(long length) {
        this.length = length;
    }


    private String getRecordId() {
        return recordId;
    }

    /**
     * This returns null until createFiles has created the main file.
     */
    public String getMainPath() {
        if (this.mainFile == null) {
            return null;
        }
        return this.mainFile.storage.file.getAbsolutePath();
    }

    private String getTrendPath() {
        if (this.trendFile == null) {
            return null;

        }
        return this.trendFile.storage.file.getAbsolutePath();
    }

    private void setRecordId(String recordId) {
        this.recordId = recordId;
    }


    private String getPatientId() {
        return patientId;
    }


    private void setPatientId(String patientId) {
        this.patientId = patientId;
    }

    /**
     * 根据recordtype 生成文件，
     *
     * @param startTime
     * @param patientId
     * @param recordId
     * @param length
     * @param data
     * @param channelCount
     * @param ecgRecordType  心电typ
     * @param qtRecordType   QT typ
     * @param rrRecordType   RR typ
     * @param heartRecord    心率专用typ
     * @param sampleHeaders
     * @throws IOException
     * @throws IllegalArgumentException
     */
    private void createFromTypes(long startTime, String patientId, String recordId, long length, byte[] data, byte channelCount, RecordType ecgRecordType, RecordType rrRecordType, RecordType qtRecordType, RecordType heartRecord, byte[] sampleHeaders) throws IOException, IllegalArgumentException {
        // Types go to the list, and so to each header, in the order ECG, heart, QT, RR.
        LinkedList<RecordType> typeList = new LinkedList<RecordType>();
        typeList.add(ecgRecordType);
        typeList.add(heartRecord);
        typeList.add(qtRecordType);
        typeList.add(rrRecordType);
        createFiles(startTime, patientId, recordId, length, data, channelCount, typeList, sampleHeaders);
    }


    public void createFiles(long startTime, String patientId, String recordId, long length, byte[] data, byte channelCount, LinkedList<RecordType> recordTypes, byte[] sampleHeaders) throws IOException, IllegalArgumentException {
        this.data = data;
        this.startTime = startTime;
        this.length = length;
        this.recordId = recordId;
        this.patientId = patientId;
        // The device id is fixed and turned into bytes with the platform default charset.
        String deviceId = "MED";
        // 创建记录头
        EcgRecord mainRecord = new EcgRecord(deviceId.getBytes(), (byte) 1, data, startTime, length, channelCount);
        // 添加测试通道配置项
        for (RecordType type : recordTypes) {
            RecordWriter.addRecordType(mainRecord, type);
            new StringBuilder("---createRecord--- type.id:").append(type.typeCode).append(",type.sample:").append(type.sampleType);
        }
        // 创建记录头结束
        new StringBuilder("---createRecord--- mainheader:").append(mainRecord.toString());
        // The header is closed only after every type has been added; the same sampleHeaders go
        // into both files.
        RecordWriter.endHeaderAddition(mainRecord, sampleHeaders);

        // 创建数据文件
        mainFile = new RecordFile(mainRecord);
        mainFile.fileType = "main";
        // The ids are joined with no separator: patient "P1" and record "R7" give "P1R7_main", and
        // a null patientId becomes "null".
        String mainPath = new StringBuilder(String.valueOf(patientId)).append(recordId).append("_main").toString();
        mainFile.create(mainPath);

        if (withTrend) {
            // 创建记录头
            EcgRecord trendRecord = new EcgRecord(deviceId.getBytes(), (byte) 1, data, startTime, length, channelCount);
            // 添加测试通道配置项
            for (RecordType type : recordTypes) {
                // 添加至快速数据
                if (type.typeCode > 20) {
                    // Only codes above 20 reach the trend header: a type with code 21 is in both
                    // files, code 20 only in the main file.
                    RecordWriter.addRecordType(trendRecord, type);
                }
            }
            // 创建记录头结束
            RecordWriter.endHeaderAddition(trendRecord, sampleHeaders);

            // 创建数据文件
            trendFile = new RecordFile(trendRecord);
            trendFile.fileType = "trend";
            String trendPath = new StringBuilder(
                    String.valueOf(patientId)).append(recordId).append("_trend").toString();
            trendFile.create(trendPath);
        }
        // 保存
        saveRecords();
    }


    private void flushFiles() throws IOException {
        openFiles();
        this.mainFile.flush();
        if (withTrend) {
            this.trendFile.flush();
        }
    }


    private void closeFiles() throws IOException {
        openFiles();
        this.mainFile.close();
        if (withTrend) {
            this.trendFile.close();
        }
    }


    /**
     * mainFile is used directly, so createFiles must have run first.
     */
    public long getTotalSize() {
        long l = mainFile.storage.file.length();
        if (withTrend) {
            l += this.trendFile.storage.file.length();
        }
        return l;
    }


    /**
     * Unlike saveIfPending, this opens the files before saving.
     */
    public void saveRecords() throws IOException {
        openFiles();
        this.mainFile.save(this.pendingSave);
        if (withTrend) {
            this.trendFile.save(this.pendingSave);
        }
        this.pendingSave = false;
    }


    public void openFiles() throws IOException {
        this.mainFile.open();
        if (withTrend) {
            this.trendFile.open();
        }
    }

    private void saveIfPending() throws IOException {
        this.mainFile.save(this.pendingSave);
        if (withTrend) {
            this.trendFile.save(this.pendingSave);
        }
        this.pendingSave = false;
    }


    /**
     * The type is cast to a byte, and one block can be written to both files.
     */
    private void writeRecord(int type, byte[] block) throws IOException {
        if (this.mainFile.acceptsType((byte) type)) {
            this.mainFile.write(block);
        }
        if ((withTrend) && (this.trendFile.acceptsType((byte) type))) {
            this.trendFile.write(block);
        }
    }


    private void markPending() {
        this.pendingSave = true;
    }
}
