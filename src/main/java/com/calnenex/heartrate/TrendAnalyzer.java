/*
 * Reads the ECG record files listed in a Record, collects the beats delivered to onBeat, and
 * derives per-range average intervals, a heart-rate series, time-axis labels and the share of
 * beats whose interval strays from their minute's average. All reading happens in the constructor.
 * loadRecords opens each file and reads it in ranges; onBeat gathers each range's beats into
 * windowBeats and allBeats and keeps running normalCount and normalSum. accumulateWindow turns
 * these into one average per range, and loadRecords then resets beatIndex, the sums and
 * windowBeats for the next range. computeHeartRates then builds heartRates from rrIntervals, and
 * buildTimeLabels prepares seven axis labels; getCodeDistribution, called afterwards, compares
 * each beat with its minute's average.
 */
package com.calnenex.heartrate;

import android.text.format.Time;

import com.dallatec.browser.EcgResult;
import com.dallatec.reader.MedFileReader;
import com.dallatec.reader.model.BeatRecord;
import com.calnenex.osdk.ValueParser;
import com.calnenex.data.DataUtil;
import com.calnenex.data.Record;
import com.calnenex.data.RecordFile;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public final class TrendAnalyzer extends MedFileReader {
    private String basePath;
    private Record session;
    /**
     * Samples per second, 500 until a file is opened; getCodeDistribution multiplies it by 60 to
     * find where each minute ends in beat positions.
     */
    private int sampleRate = 500;
    short durationSeconds;
    /**
     * Bounds the loop in computeHeartRates; the sum there always adds exactly five intervals
     * whatever this holds.
     */
    private static int smoothSpan = 5;
    /**
     * Beats taken on each side of a beat for its local rate (a window of 7), and, plus 2, the
     * number trimmed from each end in accumulateWindow.
     */
    private static final int HALF_WINDOW = 3;
    private static final int SPAN_LIMIT = HALF_WINDOW + 9;
    /**
     * In the single-file branch under 600 s these are raw beat intervals; the other branches store
     * one entry per minute, beatIndex + 1.
     */
    List rrIntervals = new ArrayList();
    private String[] timeLabels = new String[0];
    List heartRates = new ArrayList();
    long startTime;
    short totalSeconds;
    List allIntervals = new ArrayList();

    /**
     * Beats of the range being read; cleared together with beatIndex after each range, so
     * beatIndex is the index of the next beat added here.
     */
    List windowBeats = new ArrayList();
    List allBeats = new ArrayList();
    private static final int CODE_NORMAL = 5;
    private static final int CODE_MILD = 15;
    private static final int CODE_SEVERE = 25;
    // count and interval sum of beats whose neighbours are all of type 1 in the current window
    int normalCount = 0;

    int normalSum = 0;


    /**
     * One average interval per range that had beats; getCodeDistribution reads entry minute - 1
     * for the beats of each minute.
     */
    List windowAverages = new ArrayList();

    public static final int TYPE_ONE = 1;
    public static final int TYPE_TWO = 2;
    public static final int TYPE_THREE = 3;
    /**
     * Highest beat category seen; onBeat only raises it.
     */
    int maxCategory = TYPE_ONE;

    // per-beat codes: 5 within +-12% of the window average, 15 outside, 25 outside at a fast local rate
    ArrayList codes = new ArrayList();




    public TrendAnalyzer(Record report, String path) {

        this.session = report;
        this.basePath = path;
        // loadRecords catches any exception, so a missing file or list leaves whatever was read so
        // far, and the heart rates are still computed from it.
        loadRecords();
        buildTimeLabels();
    }

    private long getStartTime() {
        return startTime;
    }

    private void buildTimeLabels() {
        // No file list gives seven null labels; an empty list leaves the empty array and startTime
        // at 0.
        if (session.files == null) {
            timeLabels = new String[7];
            return;
        }
        if (session.files.size() == 0) {
            return;
		}
        String timeText = ((RecordFile) session.files.get(0)).timeText;
        startTime = ValueParser.parseLong(DataUtil.toTimeMillis(timeText, 1));
        timeLabels = new String[7];

        // totalSeconds comes from durationText, while the label format below is chosen by
        // getDurationSeconds, which uses the default duration for single-file records.
        totalSeconds = ValueParser.parseShort(session.durationText);
        // Seven labels mark sixths of the duration, from the start to the last whole sixth.
        for (int i = 0; i < 7; i++) {

            long j = i;
            if (getDurationSeconds() > 360) {
                // The total is divided by 6 before multiplying. For example, 100 s gives labels at
                // 0, 16, …, 96.
                timeText = formatTime(startTime, totalSeconds / 6 * j, "%H:%M");
            } else {
                timeText = formatTime(startTime, totalSeconds / 6 * j, "%H:%M:%S");
            }
            timeLabels[i] = timeText;
        }

    }

    private String[] getTimeLabels() {
        return timeLabels;
    }

    private int getDurationSeconds() {
        // Single-file records, and those with no file list, use the device's default duration
        // instead of durationText.
        if (session.files == null || session.files.size() <= 1)
            return DeviceSettings.defaultDuration;

        return ValueParser.parseInt(session.durationText);
    }

    private String formatTimeLabel(long index) {
        String str;
        if (getDurationSeconds() > 360) {
            str = formatTime(startTime, index * (totalSeconds / 6), "%H:%M");
        } else {
            str = formatTime(startTime, index * (totalSeconds / 6), "%H:%M:%S");
        }
        return str;
    }

    /**
     * Time.set takes milliseconds, so startTimeSeconds must be a millisecond timestamp; the offset
     * is in seconds, so 60 adds 60000. new Time() uses the default time zone.
     */
    private static String formatTime(long startTimeSeconds, long offsetSeconds, String format) {
        Time time = new Time();
        time.set((offsetSeconds * 1000) + startTimeSeconds);
        return time.format(format);
    }

    private void loadRecords() {
        try {
            int i;
            String partPath;
            String mainFile;
            String path = basePath;
            // A null or empty file list throws here and is caught below; one file is read for the
            // device's default duration, several files for an hour each.
            if (session.files.size() <= 1) {
                // Prefers <fileName>_trend.MED under basePath plus folder, and falls back to
                // <fileName>_main.MED.
                File trendFile = new File(new StringBuilder(String.valueOf(path)).append(session.folder).append("/").append(((RecordFile) session.files.get(0)).fileName).append("_trend.MED").toString());
                if (trendFile.exists()) {
                    mainFile = new StringBuilder(String.valueOf(path)).append(session.folder).append("/").append(((RecordFile) session.files.get(0)).fileName).append("_trend.MED").toString();
                } else {
                    mainFile = new StringBuilder(String.valueOf(path)).append(session.folder).append("/").append(((RecordFile) session.files.get(0)).fileName).append("_main.MED").toString();
                }
                open(mainFile);
                // Device setting 23 holds the sample-rate code.
                sampleRate = sampleRateFromCode((int) DeviceSettings.getInstance().getSetting(23).value);
                durationSeconds = DeviceSettings.defaultDuration;
                // Up to 60 s is read as one range that keeps every raw interval.
                if (durationSeconds <= 60) {
                    readRange((short) 0, durationSeconds);
                    for (i = 0; i < windowBeats.size(); i++) {
                        rrIntervals.add(Integer.valueOf(((EcgResult) windowBeats.get(i)).interval));
                    }
                    if (windowBeats.size() > 0)
                        accumulateWindow(windowBeats);

                    // Counters and windowBeats are reset together, so the next range starts at
                    // beatIndex 0 with empty sums.
                    beatIndex = 0;
                    normalSum = 0;
                    normalCount = 0;
                    windowBeats.clear();
                } else if (durationSeconds < 600) {
                    i = 0;
                    // Reads 60 s ranges up to duration / 60 inclusive: 150 s reads ranges at 0, 60
                    // and 120.
                    while (i <= durationSeconds / 60) {
                        readRange((short) (i * 60), (short) 60);
                        for (int j = 0; j < windowBeats.size(); j++) {
                            rrIntervals.add(Integer.valueOf(((EcgResult) windowBeats.get(j)).interval));
                        }
                        if (windowBeats.size() > 0)
                            accumulateWindow(windowBeats);

                        beatIndex = 0;
                        normalSum = 0;
                        normalCount = 0;
                        windowBeats.clear();
                        i++;
                    }
                } else {
                    i = 0;
                    while (i <= durationSeconds / 60) {
                        readRange((short) (i * 60), (short) 60);
                        // From 600 s up, each minute stores beatIndex + 1 instead of its
                        // intervals, and the range at index duration / 60 is read but stores
                        // nothing, so 600 s gives 10 entries.
                        if (i != durationSeconds / 60) {
                            if (windowBeats.size() > 0)
                                accumulateWindow(windowBeats);
                            rrIntervals.add(Integer.valueOf(beatIndex + 1));
                        }
                        beatIndex = 0;
                        normalSum = 0;
                        normalCount = 0;
                        windowBeats.clear();
                        i++;
                    }
                }
            } else {
                int fileIndex = 0;
                while (fileIndex < session.files.size()) {
                    File partFile = new File(new StringBuilder(String.valueOf(path)).append(session.folder).append("/").append(((RecordFile) session.files.get(fileIndex)).fileName).append("_trend.MED").toString());
                    if (partFile.exists()) {
                        partPath = new StringBuilder(String.valueOf(path)).append(session.folder).append("/").append(((RecordFile) session.files.get(fileIndex)).fileName).append("_trend.MED").toString();
                    } else {
                        partPath = new StringBuilder(String.valueOf(path)).append(session.folder).append("/").append(((RecordFile) session.files.get(fileIndex)).fileName).append("_main.MED").toString();
                    }
                    open(partPath);
                    sampleRate = sampleRateFromCode((int) DeviceSettings.getInstance().getSetting(23).value);
                    if (fileIndex != session.files.size() - 1) {
                        // Every file but the last holds 3600 s; the last holds durationText less
                        // 3600 per earlier file, so 8000 over three files leaves 800.
                        durationSeconds = 3600;
                    } else {
                        durationSeconds = ValueParser.parseShort(new StringBuilder(String.valueOf(ValueParser.parseInt(session.durationText) - (3600 * fileIndex))).toString());
                    }
                    i = 0;
                    // Strict bound: 800 s reads minutes 0 to 12, and the final 20 s is not read.
                    while (i < durationSeconds / 60) {
                        readRange((short) (i * 60), (short) 60);
                        if (i != durationSeconds / 60) {
                            if (windowBeats.size() > 0)
                                accumulateWindow(windowBeats);
                            rrIntervals.add(Integer.valueOf(beatIndex + 1));
                        }

                        beatIndex = 0;
                        normalSum = 0;
                        normalCount = 0;
                        windowBeats.clear();
                        i++;
                    }

                    fileIndex++;
                }
            }
        } catch (Exception e) {
            // The error is only printed; computeHeartRates runs on whatever was collected.
            e.printStackTrace();
        }
        computeHeartRates();
    }

    private int getSampleRate() {
        return sampleRate;
    }

    // maps the device's sample rate setting to samples per second
    private static int sampleRateFromCode(int code) {
        switch (code) {
            case 0:
                return 100;
            case 1:
                return 128;
            case 2:
                return 200;
            case 3:
                return 256;
            case 4:
                return 500;
            case 5:
                return 512;
            default:
                return 500;
        }
    }

    /**
     * Called only with a non-empty list. If onBeat found no run of three type-1 beats in this
     * range, the average falls back to the range's own beats: more than 10 beats are trimmed by 5
     * at each end, so 14 beats average indices 5 to 8; otherwise all are averaged. With a counted
     * run, normalSum / normalCount from onBeat is used as is.
     */
    private void accumulateWindow(List beats) {
        if (normalCount == 0) {
            int i;
            if (beats.size() > (HALF_WINDOW * 2) + 4) {
                for (i = HALF_WINDOW + 2; i < beats.size() - (HALF_WINDOW + 2); i++) {
                    normalCount++;
                    normalSum += ((EcgResult) beats.get(i)).interval;
                }

                // Integer division truncates: 3205 over 4 gives 801.
                windowAverages.add(Integer.valueOf(normalSum / normalCount));
                return;
            }

            for (i = 0; i < beats.size(); i++) {
                normalCount++;
                normalSum += ((EcgResult) beats.get(i)).interval;
            }

            windowAverages.add(Integer.valueOf(normalSum / normalCount));
            return;
        }

        windowAverages.add(Integer.valueOf(normalSum / normalCount));
    }

    private List getHeartRates() {
        return heartRates;
    }

    /**
     * Records under 600 s hold raw intervals. With at least 7 of them, each rate comes from five
     * consecutive intervals starting at index 2, e.g. a mean of 800 gives 75. With fewer than 7,
     * each interval is converted on its own.
     */
    private void computeHeartRates() {
        int i;
        // getDurationSeconds gives single-file records the same default duration loadRecords read
        // by, so this matches the branch that filled rrIntervals.
        if (getDurationSeconds() < 600) {
            int sum;
            if (rrIntervals.size() >= 7) {
                for (i = 2; i < rrIntervals.size(); i += 1) {
                    // The window i..i+4 must end two before the list's end, so the last two
                    // intervals are never used: 10 intervals give windows at 2 and 3 only.
                    if (i + smoothSpan <= rrIntervals.size() - 2) {
                        sum = ((((((Integer) rrIntervals.get(i)).intValue() + ((Integer) rrIntervals.get(i + 1)).intValue()) + ((Integer) rrIntervals.get(i + 2)).intValue()) + ((Integer) rrIntervals.get(i + 3)).intValue()) + ((Integer) rrIntervals.get(i + 4)).intValue()) / 5;
                        // A zero mean is stored as 0 rather than divided.
                        if (sum == 0)
                            heartRates.add(Integer.valueOf(sum));
                        else
                            heartRates.add(Integer.valueOf(60000 / sum));
                    }
                }
                return;
            }

            i = 0;
            // Each interval converted alone: 0 stays 0 and 750 gives 80.
            while (i < rrIntervals.size()) {
                if (((Integer) rrIntervals.get(i)).intValue() == 0)
                    heartRates.add((Integer) rrIntervals.get(i));
                else
                    heartRates.add(Integer.valueOf(60000 / ((Integer) rrIntervals.get(i)).intValue()));
                i++;
            }
            return;
        }

        // From 600 s up the per-minute entries are used as rates as they are, and heartRates
        // becomes the same list object as rrIntervals.
        heartRates = rrIntervals;
    }

    /**
     * Integer mean, truncated: 70, 71 and 73 give 71; no rates give 0.
     */
    public final int getAverageHeartRate() {

        int sum = 0;
        int count = heartRates.size();
        if (count != 0) {
            int i = 0;
            while (i < count) {

                sum += ((Integer) heartRates.get(i)).intValue();
                i++;
            }
        } else {
            return 0;
        }
        return sum / count;
    }

    private List getAllIntervals() {
        return allIntervals;
    }

    private List getAllBeats() {
        return allBeats;
    }

    private List getWindowAverages() {
        return windowAverages;
    }

    @Override
    public final void onAccSample(short x, short y, short z) {

    }

    @Override
    public final void onSample(short sample) {


    }

    @Override
    public final void onSampleBlock(short[] samples) {

    }

    @Override
    public final void onBeat(BeatRecord beat) {
        EcgResult er = new EcgResult(beat.position, beat.type, beat.code, beat.interval);

        allIntervals.add(Integer.valueOf(er.interval));
        allBeats.add(er);
        windowBeats.add(er);

        // Codes 1, 6, 15 and 16 give category 2, codes 2–5 and 7–13 give 3, any other 1.
        int category = 1;
        short code = er.code;
        if (code == 1 || code == 6 || code == 15 || code == 16)
            category = 2;
        else if (code == 2 || code == 3 || code == 4 || code == 5 || code == 7 || code == 8 || code == 9 || code == 10 || code == 11 || code == 12 || code == 13) {
            category = 3;
        }
        if (category >= maxCategory) {
            maxCategory = category;
        }

        // windowBeats and beatIndex are reset together, so beatIndex is the new beat's index. When
        // it and the two before are all type 1, the middle beat's interval is counted: types 1, 1,
        // 1 at 3, 4, 5 add beat 4's interval.
        if (beatIndex >= 2 && ((EcgResult) windowBeats.get(beatIndex - 2)).type == 1 && ((EcgResult) windowBeats.get(beatIndex - 1)).type == 1 && ((EcgResult) windowBeats.get(beatIndex)).type == 1) {
            normalCount++;
            normalSum += ((EcgResult) windowBeats.get(beatIndex - 1)).interval;
        }
        beatIndex++;

    }

    /**
     * Count of beats in the current range; loadRecords reads it for the per-minute entries and
     * resets it after each range.
     */
    int beatIndex = 0;

    @Override
    public final void onEvent(int type, int cardiogramType, int start, int end, int flag) {

    }

    private int getRiskLevel() {
        double sum;
        if (maxCategory == TYPE_TWO) {
            return TYPE_TWO;
        } else if (maxCategory == TYPE_THREE) {
            return TYPE_THREE;
        } else {
            // Index TYPE_TWO is 2, the fast-code share; the rule matches the risk level set in
            // ReportBuilder.
            sum = getCodeDistribution()[1] + getCodeDistribution()[TYPE_TWO];
            if (sum <= 10) {
                return TYPE_ONE;
            } else if (sum > 20) {
                return TYPE_THREE;
            } else {
                return TYPE_TWO;
            }
        }
    }

    private int[] getRateDistribution() {
        float severeCount = 0.0f;
        float mildCount = 0.0f;
        for (int i = 0; i < heartRates.size(); i++) {
            int rate = ((Integer) heartRates.get(i)).intValue();
            // Same bands as ReportBuilder; negative rates match no branch.
            if (rate >= 0 && rate < 50) {
                severeCount += 1.0f;
            } else if (rate >= 50 && rate < 60) {
                mildCount += 1.0f;
            } else if (rate >= 60 && rate <= 100) {
            } else if (rate > 100 && rate < 120) {
                mildCount += 1.0f;
            } else if (rate >= 120) {
                severeCount += 1.0f;
            }
        }
        DecimalFormat format = new DecimalFormat("0");
        if (heartRates.size() == 0) {
            return new int[]{-1, -1, -1};
        }
        int mild = ValueParser.parseInt(format.format(((float) (mildCount / ((float) heartRates.size()))) * 100.0f));
        int severe = ValueParser.parseInt(format.format(((float) (severeCount / ((float) heartRates.size()))) * 100.0f));
        return new int[]{(100 - mild) - severe, mild, severe};
    }

    /**
     * Skips beat 0 and walks the rest with a minute counter: a beat is coded only while its
     * position is before sampleRate * 60 * minute and an average for that minute exists, so at 500
     * samples per second minute 1 ends at 30000. codes is not cleared, so each call appends
     * another full set; the beats and averages stay fixed after construction, so the returned
     * shares do not change.
     */
    public final int[] getCodeDistribution() {
        int codeIndex = 0;
        int minute = 1;
        for (int index = 1; index < allBeats.size(); index++) {
            if (((EcgResult) allBeats.get(index)).position < (sampleRate * 60) * minute && minute <= windowAverages.size()) {
                // Percent deviation of the interval from the minute's average: 920 against 800
                // gives +15, outside ±12.
                float deviation = (((float) (((float) (((float) ((EcgResult) allBeats.get(index)).interval) - ((float) ((Integer) windowAverages.get(minute - 1)).intValue()))) / ((float) ((Integer) windowAverages.get(minute - 1)).intValue()))) * 100.0f);
                if ((deviation > 100 ? 100 : deviation) >= -12.0f && deviation <= 12.0f) {
                    codes.add(Integer.valueOf(CODE_NORMAL));

                } else if (deviation < -12.0f || deviation > 12.0f) {
                    boolean isFast = false;
                    int average = 0;
                    // False only when the beat is among the first three and fewer than three beats
                    // follow it; then all beats are averaged below.
                    if (index >= HALF_WINDOW || HALF_WINDOW + index < allBeats.size()) {


                        // Near the start: beats 0 to index + 3, so index 1 averages 5 beats.
                        if (index < HALF_WINDOW && HALF_WINDOW + index < allBeats.size()) {
                            int sum = 0;
                            for (int j = 0; j <= index + HALF_WINDOW; j++) {
                                sum = ((EcgResult) allBeats.get(j)).interval + sum;
                            }
                            average = sum / ((index + HALF_WINDOW) + 1);
                        }
                        // Near the end: from index - 3 to the last beat; with 10 beats and index 8
                        // that is beats 5 to 9, and (10 - 8) + 3 = 5 is their count.
                        if (index >= HALF_WINDOW && HALF_WINDOW + index >= allBeats.size()) {
                            int sum = 0;
                            for (int j = index - HALF_WINDOW; j < allBeats.size(); j += 1) {
                                sum = ((EcgResult) allBeats.get(j)).interval + sum;
                            }
                            average = sum / ((allBeats.size() - index) + HALF_WINDOW);
                        }


                        if (index >= HALF_WINDOW && HALF_WINDOW + index < allBeats.size()) {
                            int sum = 0;
                            for (int j = index - HALF_WINDOW; j <= index + HALF_WINDOW; j += 1) {
                                sum = ((EcgResult) allBeats.get(j)).interval + sum;
                            }
                            average = sum / 7;
                        }
                        // Integer division: averages of 659 or less give more than 90 and code 25,
                        // while 660 gives 90 and code 15.
                        if (average != 0 && 60000 / average > 90) {
                            isFast = true;
                        }
                        if (isFast) {
                            codes.add(Integer.valueOf(CODE_SEVERE));
                        } else {
                            codes.add(Integer.valueOf(CODE_MILD));
                        }
                    } else {
                        int sum = 0;
                        for (int j = 0; j < allBeats.size(); j = j + 1) {
                            sum = ((EcgResult) allBeats.get(j)).interval + sum;
                        }
                        average = sum / allBeats.size();

                        if (average != 0 && 60000 / average > 90) {
                            isFast = true;
                        }
                        if (isFast) {
                            codes.add(Integer.valueOf(CODE_SEVERE));
                        } else {
                            codes.add(Integer.valueOf(CODE_MILD));
                        }
                    }

                }
                // Moves to the next minute once the next beat's position reaches the current
                // minute's end.
                if (index + 1 < allBeats.size() && ((EcgResult) allBeats.get(index + 1)).position >= (sampleRate * 60) * minute) {
                    minute++;
                }
            }
        }
        float mildCount = 0.0f;
        float fastCount = 0.0f;
        while (codeIndex < codes.size()) {
            if (((Integer) codes.get(codeIndex)).intValue() == CODE_NORMAL) {
            } else if (((Integer) codes.get(codeIndex)).intValue() == CODE_MILD) {
                mildCount += 1.0f;
            } else if (((Integer) codes.get(codeIndex)).intValue() == CODE_SEVERE) {
                fastCount += 1.0f;
            }
            codeIndex++;
        }
        DecimalFormat format = new DecimalFormat("0");
        if (codes.size() == 0) {
            return new int[]{-1, -1, -1};
        }
        // Shares rounded half to even; the first entry is what the rounded mild and fast shares
        // leave.
        int mild = ValueParser.parseInt(format.format((mildCount / codes.size()) * 100.0f));
        int severe = ValueParser.parseInt(format.format((fastCount / codes.size()) * 100.0f));
        return new int[]{(100 - mild) - severe, mild, severe};
    }

    /**
     * Runs the same per-beat coding as getCodeDistribution, with 3 written for HALF_WINDOW, and
     * appends to the same codes list without computing shares.
     */
    private void classifyCodes() {
        int minute = 1;
        for (int index = 1; index < allBeats.size(); index++) {
            if (((EcgResult) allBeats.get(index)).position < (sampleRate * 60) * minute && minute <= windowAverages.size()) {
                float deviation = (((float) (((float) (((float) ((EcgResult) allBeats.get(index)).interval) - ((float) ((Integer) windowAverages.get(minute - 1)).intValue()))) / ((float) ((Integer) windowAverages.get(minute - 1)).intValue()))) * 100.0f);
                if ((deviation > 100 ? 100 : deviation) >= -12.0f && deviation <= 12.0f) {
                    codes.add(Integer.valueOf(CODE_NORMAL));

                } else if (deviation < -12.0f || deviation > 12.0f) {
                    int average = 0;
                    boolean isFast = false;
                    if (index >= 3 || 3 + index < allBeats.size()) {


                        if (index < 3 && 3 + index < allBeats.size()) {
                            int sum = 0;
                            for (int j = 0; j <= index + 3; j++) {
                                sum = ((EcgResult) allBeats.get(j)).interval + sum;
                            }
                            average = sum / ((index + 3) + 1);
                        }
                        if (index >= 3 && 3 + index >= allBeats.size()) {
                            int sum = 0;
                            for (int j = index - 3; j < allBeats.size(); j += 1) {
                                sum = ((EcgResult) allBeats.get(j)).interval + sum;
                            }
                            average = sum / ((allBeats.size() - index) + 3);
                        }


                        if (index >= 3 && 3 + index < allBeats.size()) {
                            int sum = 0;
                            for (int j = index - 3; j <= index + 3; j += 1) {
                                sum = ((EcgResult) allBeats.get(j)).interval + sum;
                            }
                            average = sum / 7;
                        }
                        if (average != 0 && 60000 / average > 90) {
                            isFast = true;
                        }
                        if (isFast) {
                            codes.add(Integer.valueOf(CODE_SEVERE));
                        } else {
                            codes.add(Integer.valueOf(CODE_MILD));
                        }
                    } else {
                        int sum = 0;
                        for (int j = 0; j < allBeats.size(); j = j + 1) {
                            sum = ((EcgResult) allBeats.get(j)).interval + sum;
                        }
                        average = sum / allBeats.size();

                        if (average != 0 && 60000 / average > 90) {
                            isFast = true;
                        }
                        if (isFast) {
                            codes.add(Integer.valueOf(CODE_SEVERE));
                        } else {
                            codes.add(Integer.valueOf(CODE_MILD));
                        }
                    }

                }
                if (index + 1 < allBeats.size() && ((EcgResult) allBeats.get(index + 1)).position >= (sampleRate * 60) * minute) {
                    minute++;
                }
            }
        }
    }

    // averages the intervals of up to three beats on either side and checks for a rate above 90
    private boolean isFastHeartRate(int index) {
        int avgInterval = 0;
        // The four cases cover every index; with 4 beats and index 1 the last case applies and all
        // 4 are averaged.
        if (index >= 3 && index + 3 < allBeats.size()) {
            int sum = 0;
            for (int j = index - 3; j <= index + 3; j++) {
                sum += ((EcgResult) allBeats.get(j)).interval;
            }
            avgInterval = sum / 7;
        } else if (index < 3 && index + 3 < allBeats.size()) {
            int sum = 0;
            for (int j = 0; j <= index + 3; j++) {
                sum += ((EcgResult) allBeats.get(j)).interval;
            }
            avgInterval = sum / ((index + 3) + 1);
        } else if (index >= 3 && index + 3 >= allBeats.size()) {
            int sum = 0;
            for (int j = index - 3; j < allBeats.size(); j++) {
                sum += ((EcgResult) allBeats.get(j)).interval;
            }
            // (size - index) + 3 is the number of beats from index - 3 to the end.
            avgInterval = sum / ((allBeats.size() - index) + 3);
        } else if (index < 3 && index + 3 >= allBeats.size()) {
            int sum = 0;
            for (int j = 0; j < allBeats.size(); j++) {
                sum += ((EcgResult) allBeats.get(j)).interval;
            }
            avgInterval = sum / allBeats.size();
        }
        // A zero average counts as not fast rather than dividing by zero.
        if (avgInterval == 0) {
            return false;
        }
        if (60000 / avgInterval > 90) {
            return true;
        }
        return false;
    }
}
