/*
 * Checks that TypeInfoMapper.buildTypeInfo turns an AppConfig into RecordType entries keyed by
 * ECG_KEY, ECG_ANALYSIS_KEY, ACCELERATE_KEY and others. An ECG-only config gives two entries, and
 * enabling the accelerometer raises that to four. Also checks that formatTime's FILE_TIME_FORMAT
 * matches a Java date pattern.
 */
package com.dallatec.chart;

import static org.junit.Assert.assertEquals;

import com.dallatec.browser.ChannelModes;
import com.dallatec.record.RecordType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class TypeInfoMapperTest {

    @Test
    public void buildTypeInfoOfAnEcgOnlyConfigGivesTheEcgAndAnalysisEntries() {
        AppConfig config = new AppConfig();
        config.ecgChannel = ChannelModes.EcgChannel.ECG_8;
        config.ecgSampleRate = 256;
        HashMap<String, RecordType> info = TypeInfoMapper.buildTypeInfo(config);
        assertEquals(2, info.size());
        RecordType ecg = info.get(TypeInfoMapper.ECG_KEY);
        // ECG_8 maps to type code 2, while toTypeCode maps ECG_1 to 0.
        assertEquals(2, ecg.typeCode);
        assertEquals(1, ecg.enabled);
        assertEquals(3, ecg.sampleType);
        RecordType analysis = info.get(TypeInfoMapper.ECG_ANALYSIS_KEY);
        assertEquals(23, analysis.typeCode);
        assertEquals(3, analysis.sampleType);
        assertEquals(0, TypeInfoMapper.toTypeCode(ChannelModes.EcgChannel.ECG_1));

        // Unsupported rates give -1.
        config.ecgSampleRate = 300;
        config.accelerateEnabled = true;
        config.accelerateRate = 10;
        info = TypeInfoMapper.buildTypeInfo(config);
        assertEquals(-1, info.get(TypeInfoMapper.ECG_KEY).sampleType);
        assertEquals(-1, info.get(TypeInfoMapper.ACCELERATE_KEY).sampleType);
        // Enabling the accelerometer adds two entries; only the one under ACCELERATE_KEY is
        // checked.
        assertEquals(4, info.size());
    }

    @Test
    public void formatTimeUsesStrftimePatterns() {
        long millis = 1420115025000L;
        // SimpleDateFormat uses the JVM's default time zone, so FILE_TIME_FORMAT must produce the
        // same text in that zone, including the literal Z.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd_HHmmss'Z'").format(new Date(millis)),
                TypeInfoMapper.formatTime(millis, TypeInfoMapper.FILE_TIME_FORMAT));
    }
}
