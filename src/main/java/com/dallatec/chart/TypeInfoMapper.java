/*
 * Translates between recording settings and the per-stream type records stored in a record file.
 * Sample rates and channel layouts become byte codes and back again. A configuration, or a record
 * that has been read, becomes a map from a stream key to a RecordType. It also formats timestamps
 * for display and for file names.
 */
package com.dallatec.chart;

import android.text.format.Time;

import com.dallatec.browser.ChannelModes;
import com.dallatec.record.EcgRecord;
import com.dallatec.record.RecordReader;
import com.dallatec.record.RecordType;
import com.dallatec.record.error.RecordFormatException;
import com.dallatec.record.error.RecordIOException;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

public final class TypeInfoMapper {

    public static final String ACCELERATE_ANALYSIS_KEY = "KEY_TYPE_INFO_ACCELERATE_ANALYSIS";
    public static final String ACCELERATE_KEY = "KEY_TYPE_INFO_ACCELERATE";
    /**
     * These patterns use the strftime style that Time.format expects, not SimpleDateFormat
     * letters.
     */
    public static final String DATE_FORMAT = "%Y-%m-%d";
    public static final String DATE_TIME_FORMAT = "%Y-%m-%d %H:%M:%S";
    public static final String ECG_ANALYSIS_KEY = "KEY_TYPE_INFO_ECG_ANALYSIS";
    public static final String ECG_KEY = "KEY_TYPE_INFO_ECG";
    public static final String FILE_TIME_FORMAT = "%Y-%m-%d_%H%M%SZ";
    public static final String TEMPERATURE_KEY = "KEY_TYPE_INFO_TEMPERATURE";
    public static final String TIME_FORMAT = "%H-%M-%S";
    /**
     * Cache for getSampleTypeOrdinals; it stays null until the first use.
     */
    private static int[] sampleTypeOrdinals;

    /**
     * Looks up the decimal text of the rate, so only 100, 128, 200, 256 and 500 match; any other
     * rate, such as 250, yields -1. A new map is built on every call.
     */
    private static byte sampleRateToCode(int sampleRate) {
        HashMap<String, Byte> sampleRateMap = new HashMap<>();
        sampleRateMap.put("100", (byte) 0);
        sampleRateMap.put("128", (byte) 1);
        sampleRateMap.put("200", (byte) 2);
        sampleRateMap.put("256", (byte) 3);
        sampleRateMap.put("500", (byte) 4);
        Byte sampleCode = sampleRateMap.get(new StringBuilder().append(sampleRate).toString());
        if (sampleCode != null) {
            return sampleCode.byteValue();
        }
        return -1;
    }

    private static byte defaultTypeCode() {
        return (byte) 1;
    }

    /**
     * The supported rates are 5, 25 and 50, coded 1, 2 and 3; any other rate gives -1.
     */
    private static byte accelerateRateToCode(int rate) {
        HashMap<String, Byte> rateMap = new HashMap<>();
        rateMap.put("25", (byte) 2);
        rateMap.put("5", (byte) 1);
        rateMap.put("50", (byte) 3);
        Byte rateCode = rateMap.get(new StringBuilder().append(rate).toString());
        if (rateCode != null) {
            return rateCode.byteValue();
        }
        return -1;
    }

    /**
     * Codes 0 to 2 share the ECG key, so a map built from several ECG streams keeps only the last
     * one. Unknown codes give null, which HashMap accepts as a key.
     */
    private static String keyForType(int typeCode) {
        switch (typeCode) {
            case 0:
            case 1:
            case 2:
                return ECG_KEY;
            case 21:
                return TEMPERATURE_KEY;
            case 22:
                return ACCELERATE_KEY;
            case 23:
                return ECG_ANALYSIS_KEY;
            case 25:
                return ACCELERATE_ANALYSIS_KEY;
            default:
                return null;
        }
    }

    /**
     * Inverse of accelerateRateToCode; unknown codes give -1.
     */
    private static int codeToAccelerateRate(byte code) {
        HashMap<Byte, Integer> rateMap = new HashMap<>();
        rateMap.put((byte) 2, 25);
        rateMap.put((byte) 1, 5);
        rateMap.put((byte) 3, 50);
        Integer rate = rateMap.get(Byte.valueOf(code));
        if (rate != null) {
            return rate.intValue();
        }
        return -1;
    }

    /**
     * Inverse of sampleRateToCode; for example, code 3 gives 256, and unknown codes give -1.
     */
    public static int codeToSampleRate(byte code) {
        HashMap<Byte, Integer> map = new HashMap<>();
        map.put((byte) 0, 100);
        map.put((byte) 1, 128);
        map.put((byte) 2, 200);
        map.put((byte) 3, 256);
        map.put((byte) 4, 500);
        Integer rate = map.get(Byte.valueOf(code));
        if (rate != null) {
            return rate.intValue();
        }
        return -1;
    }

    /**
     * Works through the ordinal table: ECG_1, ECG_3 and ECG_8 map to 0, 1 and 2. Any other channel
     * has its slot left at 0 and maps to -1.
     */
    public static byte toTypeCode(ChannelModes.EcgChannel channelType) {
        switch (getSampleTypeOrdinals()[channelType.ordinal()]) {
            case 1:
                return 0;
            case 2:
                return 1;
            case 3:
                return 2;
            default:
                return -1;
        }
    }

    /**
     * Builds up to five entries: the ECG entry and its analysis entry when a channel is set, the
     * accelerometer entry and its analysis entry when enabled, and the temperature entry when
     * enabled. An unsupported rate stores -1 as the sample type instead of failing.
     */
    public static HashMap buildTypeInfo(AppConfig config) {
        HashMap<String, RecordType> typeMap = new HashMap<>();
        if (config.ecgChannel != null) {
            byte ecgType = toTypeCode(config.ecgChannel);
            byte ecgSampleType = sampleRateToCode(config.ecgSampleRate);
            new StringBuilder("---getTypeInfo---collector.mEcgSample:").append(config.ecgSampleRate).append(",sampleType:").append(ecgSampleType);
            RecordType ecgTypeInfo = new RecordType();
            ecgTypeInfo.typeCode = ecgType;
            // Only the ECG entry is marked enabled, with length 12 and count 3; every other entry
            // here is written with enabled 0.
            ecgTypeInfo.enabled = (byte) 1;
            ecgTypeInfo.variant = (byte) 0;
            ecgTypeInfo.length = (byte) 12;
            ecgTypeInfo.count = 3;
            ecgTypeInfo.sampleType = ecgSampleType;
            typeMap.put(ECG_KEY, ecgTypeInfo);
            RecordType ecgAnalysisType = new RecordType();
            ecgAnalysisType.typeCode = (byte) 23;
            ecgAnalysisType.enabled = (byte) 0;
            ecgAnalysisType.variant = (byte) 0;
            ecgAnalysisType.length = (byte) 0;
            ecgAnalysisType.count = 0;
            ecgAnalysisType.sampleType = ecgSampleType;
            typeMap.put(ECG_ANALYSIS_KEY, ecgAnalysisType);
        }
        if (config.accelerateEnabled) {
            byte accelerateType = accelerateRateToCode(config.accelerateRate);
            RecordType accelerateTypeInfo = new RecordType();
            accelerateTypeInfo.typeCode = (byte) 22;
            accelerateTypeInfo.enabled = (byte) 0;
            accelerateTypeInfo.variant = (byte) 0;
            accelerateTypeInfo.length = (byte) 1;
            accelerateTypeInfo.count = 0;
            accelerateTypeInfo.sampleType = accelerateType;
            typeMap.put(ACCELERATE_KEY, accelerateTypeInfo);
            RecordType accelerateAnalysisType = new RecordType();
            accelerateAnalysisType.typeCode = (byte) 25;
            accelerateAnalysisType.enabled = (byte) 0;
            accelerateAnalysisType.variant = (byte) 0;
            accelerateAnalysisType.length = (byte) 1;
            accelerateAnalysisType.count = 0;
            accelerateAnalysisType.sampleType = (byte) 0;
            typeMap.put(ACCELERATE_ANALYSIS_KEY, accelerateAnalysisType);
        }
        if (config.temperatureEnabled) {
            RecordType temperatureType = new RecordType();
            temperatureType.typeCode = (byte) 21;
            temperatureType.enabled = (byte) 0;
            temperatureType.variant = (byte) 0;
            temperatureType.length = (byte) 0;
            temperatureType.count = 0;
            temperatureType.sampleType = (byte) 1;
            typeMap.put(TEMPERATURE_KEY, temperatureType);
        }
        return typeMap;
    }

    /**
     * Reads parallel arrays indexed by stream, and every array must hold at least typeCount
     * entries; only typeCodes is null-checked. The method returns null when the record has no type
     * codes, and an empty map when typeCount is 0.
     */
    private static HashMap buildTypeInfoMap(EcgRecord record) {
        HashMap<String, RecordType> typeMap = new HashMap<>();
        if (record.typeCodes == null) {
            return null;
        }
        for (int i = 0; i < record.typeCount; i++) {
            RecordType typeInfo = new RecordType();
            typeInfo.typeCode = record.typeCodes[i];
            typeInfo.enabled = record.enabledFlags[i];
            typeInfo.variant = record.variants[i];
            typeInfo.length = record.lengths[i];
            typeInfo.count = record.counts[i];
            typeInfo.sampleType = record.sampleTypes[i];
            String key = keyForType(typeInfo.typeCode);
            typeMap.put(key, typeInfo);
        }
        return typeMap;
    }

    /**
     * The reader is closed even when reading the header fails. The start time is formatted as a
     * date in the current default zone.
     */
    private static String formatDateFromFile(String filePath) throws RecordFormatException, RecordIOException, IOException {
        RecordReader reader = new RecordReader();
        reader.open(filePath);
        try {
            return formatTime(reader.readHeader().startTime, DATE_FORMAT);
        } finally {
            reader.close();
        }
    }

    // The formatter keeps GMT+0; the process default is then switched to GMT+8.
    private static String formatIsoTimestamp(long millis) {
        // This works because SimpleDateFormat reads the default zone when it is built. For
        // example, millis 0 formats as 1970-01-01T00:00:00+0000. The GMT+8 default stays in force
        // for the whole process afterwards.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+0:00"));
        DateFormat isoFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+8:00"));
        return isoFormatter.format(Long.valueOf(millis));
    }

    /**
     * Uses whatever default zone is current, so its output depends on whether formatIsoTimestamp
     * has run.
     */
    private static String formatLocalTime(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
    }

    /**
     * A Time with no zone uses the current default zone. With DATE_FORMAT the result is year,
     * month and day joined by hyphens.
     */
    public static String formatTime(long millis, String format) {
        Time time = new Time();
        time.set(millis);
        return time.format(format);
    }

    // Lazily built switch table from channel ordinals to case numbers.
    private static int[] getSampleTypeOrdinals() {
        if (sampleTypeOrdinals != null) {
            return sampleTypeOrdinals;
        }
        // A missing constant raises NoSuchFieldError, and its slot stays 0.
        int[] ords = new int[ChannelModes.EcgChannel.values().length];
        try {
            ords[ChannelModes.EcgChannel.ECG_1.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            ords[ChannelModes.EcgChannel.ECG_3.ordinal()] = 2;
        } catch (NoSuchFieldError e2) {
        }
        try {
            ords[ChannelModes.EcgChannel.ECG_8.ordinal()] = 3;
        } catch (NoSuchFieldError e3) {
        }
        // The table is built on the first call without locking; concurrent first calls would each
        // build an identical table. Its slots hold the case numbers 1 to 3 that toTypeCode
        // switches on.
        sampleTypeOrdinals = ords;
        return ords;
    }
}
