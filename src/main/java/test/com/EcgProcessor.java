/*
 * Turns sample frames into EcgResult objects, using native ECG routines that are exposed as static
 * methods of TestCallEcgActivity. start sets the sample rate and filter in the library and resets
 * the counters, the beat detector and both queues; it has to run before processSample, whose
 * timings divide by that rate. processSample picks three channels and offsets them before passing
 * them to ECG_main_proc. It then derives the time and heart-rate values and converts the remaining
 * sample counts to milliseconds and gain-scaled amplitudes. Static helpers chain the native
 * filters, look up beat and diagnosis labels, average intervals into beats per minute and format
 * EcgParams as CSV.
 */
package test.com;

import com.dallatec.analysis.model.EcgParams;
import com.dallatec.browser.EcgResult;
import com.dallatec.chart.AppConfig;

import java.io.IOException;
import java.util.LinkedList;

public class EcgProcessor {
  static EcgProcessor instance;
  boolean running;

  /**
   * Creates the instance on first call without locking.
   */
  public static EcgProcessor getInstance() {
    if (instance == null) {
      instance = new EcgProcessor();
    }
    return instance;
  }

  public EcgProcessor() {
    running = false;
    if (!TestCallEcgActivity.isLoaded()) {
      return;
    }

    // version stays null when the native library is not loaded.
    this.version = "" + TestCallEcgActivity.ECG_getVersion();
    new StringBuilder("ver:").append(this.version);
  }

  String version;


  private String getVersion(){
   return version;
  }


  int filterMode = 2;

  /**
   * Unlike start, this calls the native init without checking isLoaded.
   */
  private void setFilterMode(int mode) {
    filterMode = mode;
    TestCallEcgActivity.ECG_Filter_init(filterMode);
  }

  /**
   * The Java state below is reset even when the native library is not loaded.
   */
  public final void start(int sampleRate) {
    if (TestCallEcgActivity.isLoaded()) {
      TestCallEcgActivity.ECG_init(sampleRate);
      TestCallEcgActivity.ECG_Ana_init();
      TestCallEcgActivity.ECG_Filter_init(filterMode);
    }

    running = true;
    warmedUp = false;
    this.sampleRate = sampleRate;
    firstBeat = true;
    sampleIndex = 0;
    // For example, 250 Hz gives 250/10*2+12 = 62 samples, and 500 Hz gives 112. This is the same
    // formula as computeStartOffset.
    startOffset =
        ((sampleRate / (float) 10) * 2 + 12);
    startTimeMillis = 0;

    beatDetector.reset();
    // Cleared under the same monitor that addSample uses on recentValues.
    synchronized (recentValues) {
      recentValues.clear();
      pendingCount = 0;
    }
    synchronized (resultQueue) {
      resultQueue.clear();
    }
  }


  private void initFilter() {
    TestCallEcgActivity.ECG_Filter_init(filterMode);
  }


  public static final int DEFAULT_BUFFER_SIZE = 5000;

  public int sampleRate = 0;

  public BeatDetector beatDetector = new BeatDetector();

  /**
   * Raw list of Short values. addSample keeps at most the 30 newest, and computeHeartRate casts
   * each element to Short.
   */
  LinkedList recentValues = new LinkedList();
  int pendingCount = 0;


  public boolean firstBeat = true;


  public long sampleIndex = 0;

  public float startOffset = 0;
  public boolean warmedUp = false;
  /**
   * Ten seconds in milliseconds, counted from the first positive native result rather than from
   * start.
   */
  public long warmupMillis = 10000l;
  public long startTimeMillis = 0;

  /**
   * Returns null when the library is not loaded or result[0] is at most zero. The native result
   * must have at least 25 entries, because index 24 is read.
   */
  private EcgResult processSample(short[] value) {

    if (!TestCallEcgActivity.isLoaded()) {
      return null;
    }

    // take three channels from the incoming frame
    short filtered[] = new short[3];
    // A one-channel frame is copied to all three slots, three channels are taken as they are, and
    // an eight-channel frame gives indices 0, 1 and 6. Any other length leaves all three at zero.
    switch (value.length) {
      case 1:
        for (int i = 0; i < 3; i++) {
          filtered[i] = value[0];
        }
        break;
      case 3:
        for (int i = 0; i < 3; i++) {
          filtered[i] = value[i];
        }
        break;
      case 8:
        filtered[0] = value[0];
        filtered[1] = value[1];
        filtered[2] = value[6];
        break;
    }

    for (int i = 0; i < 3; i++) {
      // The compound assignment casts back to short, so 100 becomes 2148.
      filtered[i] += 0x800;
    }


    short[] result = TestCallEcgActivity.ECG_main_proc(filtered);

    // Counted for every frame handed to the native code, including those that return null, so time
    // follows the input position.
    sampleIndex++;

    if (result[0] <= 0) {
      return null;
    }

    if (firstBeat) {
      firstBeat = false;
      startTimeMillis = System.currentTimeMillis();
    }
    if (!warmedUp && System.currentTimeMillis() - startTimeMillis >= warmupMillis) {
      warmedUp = true;
    }

    // For example, index 1000 at 250 Hz gives 1000 - 62 = 938.
    final long time = (long) (sampleIndex - startOffset);

    float gain = AppConfig.getInstance().gain;
    // With gain 10 and result[6] = 200, the beat detector receives 2.0.
    float scale = (gain * result[6]) / 1000;

    beatDetector.update(scale, result[2]);

    short heartRateValue = 0;
    boolean rateValueAvailable = false;
    boolean beatDetected = false;

    // values are only reported once the warm-up time has passed
    if (warmedUp) {
      // Before warm-up ends, the heart rate stays 0 and both flags stay false.
      heartRateValue = result[1];
      rateValueAvailable = beatDetector.rateAvailable;
      beatDetected = beatDetector.beatDetected;
    }

    final EcgResult ecgResult = new EcgResult(time, sampleIndex, heartRateValue, result[2], result[3], result[24]);

    ecgResult.setRawValues(result);
    // sampleRate must be nonzero here, or msPerSample becomes infinite.
    fillTimingsScaled(ecgResult, gain, sampleRate);

    ecgResult.beatDetected = beatDetected;
    ecgResult.rateAvailable = rateValueAvailable;

    return ecgResult;
  }


  /**
   * Runs fillTimings and then fillAmplitudes with gain as the scale. At 250 Hz msPerSample is 4,
   * so j[15] = 50 gives time15 = 200 ms. combinedTime and timeGap are built from the converted
   * times, not from the raw counts.
   */
  public static void fillTimingsScaled(EcgResult result,
                                       float gain,
                                       int rate) {
    float msPerSample = 1000 / (float) rate;

    short[] j = result.rawValues;
    EcgParams m = result.params;

    m.time15 = (short) (msPerSample * j[15]);
    m.time16 = (short) (msPerSample * j[16]);
    m.time17 = (short) (msPerSample * j[17]);
    m.time18 = (short) (msPerSample * j[18]);
    m.time19 = (short) (msPerSample * j[19]);
    m.time20 = (short) (msPerSample * j[20]);
    m.time21 = (short) (msPerSample * j[21]);
    m.time22 = (short) (msPerSample * j[22]);

    m.combinedTime = (short) (m.time20 + m.time21);
    m.timeGap = (short) (m.time19 - m.time20);
    m.intervalMs = (short) (msPerSample * (result.interval));
    m.durationMs = (short) (msPerSample * (result.durationSamples));

    // amplitudes are measured against the baseline at index 10
    short s = j[10];

    m.amplitude6 = scaleShort(diff(j[6], s), gain);
    m.amplitude11 = scaleShort(diff(j[11], s), gain);
    m.amplitude12 = scaleShort(diff(j[12], s), gain);
    m.amplitude13 = scaleShort(diff(j[13], s), gain);
    m.amplitude14 = scaleShort(diff(j[14], s), gain);
    m.amplitude8 = scaleShort(diff(j[8], s), gain);
  }


  private static void fillTimings(EcgResult result,
                                  int rate) {

    float msPerSample = 1000 / (float) rate;

    short[] j = result.rawValues;
    EcgParams m = result.params;


    m.time15 = (short) (msPerSample * j[15]);
    m.time16 = (short) (msPerSample * j[16]);
    m.time17 = (short) (msPerSample * j[17]);
    m.time18 = (short) (msPerSample * j[18]);
    m.time19 = (short) (msPerSample * j[19]);
    m.time20 = (short) (msPerSample * j[20]);
    m.time21 = (short) (msPerSample * j[21]);
    m.time22 = (short) (msPerSample * j[22]);

    m.combinedTime = (short) (m.time20 + m.time21);
    m.timeGap = (short) (m.time19 - m.time20);
    m.intervalMs = (short) (msPerSample * (result.interval));
    m.durationMs = (short) (msPerSample * (result.durationSamples));
  }

  private static void fillAmplitudes(EcgResult result,
                                     float scale) {
    short[] j = result.rawValues;
    EcgParams m = result.params;

    short s = j[10];

    m.amplitude6 = scaleShort(diff(j[6], s), scale);
    m.amplitude11 = scaleShort(diff(j[11], s), scale);
    m.amplitude12 = scaleShort(diff(j[12], s), scale);
    m.amplitude13 = scaleShort(diff(j[13], s), scale);
    m.amplitude14 = scaleShort(diff(j[14], s), scale);
    m.amplitude8 = scaleShort(diff(j[8], s), scale);
  }

  private static short diff(short value,
                            short b) {
    // A difference outside the short range wraps around.
    return (short) (value - b);
  }

  private static short scaleShort(short value,
                                  float scale) {
    return (short) (value * scale);
  }

  private static float computeStartOffset(int sampleRate) {

    return ((sampleRate / (float) 10) * 2 + 12);
  }

  /**
   * poll removes the oldest entry, so the average always covers the newest 30 values at most.
   */
  private int addSample(short sampleValue) {
    synchronized (recentValues) {
      recentValues.add(sampleValue);
      if (recentValues.size() > 30) {
        recentValues.poll();
      }
      return computeHeartRate(recentValues);
    }
  }


  public static int scaleByRate(int samples,
                                int sampleRate) {
    // For example, 75 samples at 250 Hz give 75*4 = 300.
    return (int) (samples * (1000 / (float) sampleRate));
  }

  private void setSampleIndex(long sampleIndex) {
    this.sampleIndex = sampleIndex;
  }

  private long getSampleIndex() {
    return sampleIndex;
  }


  public static short[] selectChannels(short[] value) {
    short[] channels = new short[3];
    switch (value.length) {
      case 1:
        for (int i = 0; i < 3; i++) {
          channels[i] = value[0];
        }
        break;
      case 3:
        for (int i = 0; i < 3; i++) {
          channels[i] = value[i];
        }
        break;
      case 8:
        channels[0] = value[0];
        channels[1] = value[1];
        channels[2] = value[6];
        break;
      default:
        break;
    }
    return channels;
  }


  /**
   * Returns the input unchanged when the library is not loaded. Otherwise the optional 50 or 60 Hz
   * notch runs first, then each enabled low-pass in the order 25, 35, 40, each feeding the next. A
   * null notchMode skips the notch step.
   */
  public static short[] applyFilters(short[] value, TestCallEcgActivity.NotchMode notchMode, boolean lowpass25Enabled,
                              boolean lowpass35Enabled,
                              boolean lowpass40Enabled) {

    if (!TestCallEcgActivity.isLoaded()) {
      return value;
    }

    short[] filtered = value;
    if (notchMode != null) {
      switch (notchMode) {
        case NO:
          break;

        case _50HZ:
          filtered = TestCallEcgActivity.ECG_Sink_Filter(filtered);
          break;

        case _60HZ:
          filtered = TestCallEcgActivity.ECG_Filter_Notch_60Hz(filtered);
          break;

        default:
          break;
      }
    }
    if (lowpass25Enabled) {
      filtered = TestCallEcgActivity.ECG_Lp_25Hz_Filter(filtered);
    }
    if (lowpass35Enabled) {
      filtered = TestCallEcgActivity.ECG_Lp_35Hz_Filter(filtered);
    }
    if (lowpass40Enabled) {
      filtered = TestCallEcgActivity.ECG_Lp_40Hz_Filter(filtered);
    }

    return filtered;
  }


  static final String[] beatTypeLabels = {"", "N", "V", "S", "L", "E", "T", "U"};

  public static String getBeatCode(int resultCode) {
    // The assert is checked only when assertions are enabled; otherwise a code outside 0 to 7
    // throws ArrayIndexOutOfBoundsException, and 0 gives an empty string.
    assert resultCode >= 0 && resultCode <= 7;
    return beatTypeLabels[resultCode];
  }


  /**
   * Seventeen labels indexed by codes 0 to 16.
   */
  static final String[] diagnosisNames =
      {
          "不是联律",
          "单发室早",
          "室早成对",
          "室速",
          "室性二联律",
          "室性三联律",
          "单发室上早",
          "室上早成对",
          "室上速",
          "室上性二联律",
          "室上性三联律",
          "停搏",
          "房颤",
          "室颤",
          "心律不齐",
          "心动过速",
          "心动过缓"
      };

  public static String getDiagnosisName(int diagnosisCode) {
    assert diagnosisCode >= 0 && diagnosisCode <= 16;
    return diagnosisNames[diagnosisCode];
  }


  /**
   * Constants 0 to 24, the same span of indices that processSample reads from the native result.
   */
  public static final int RESULT_INDEX_0 = 0;
  public static final int RESULT_INDEX_1 = 1;
  public static final int RESULT_INDEX_2 = 2;
  public static final int RESULT_INDEX_3 = 3;
  public static final int RESULT_INDEX_4 = 4;
  public static final int RESULT_INDEX_5 = 5;
  public static final int RESULT_INDEX_6 = 6;
  public static final int RESULT_INDEX_7 = 7;
  public static final int RESULT_INDEX_8 = 8;
  public static final int RESULT_INDEX_9 = 9;
  public static final int RESULT_INDEX_10 = 10;
  public static final int RESULT_INDEX_11 = 11;
  public static final int RESULT_INDEX_12 = 12;
  public static final int RESULT_INDEX_13 = 13;
  public static final int RESULT_INDEX_14 = 14;
  public static final int RESULT_INDEX_15 = 15;
  public static final int RESULT_INDEX_16 = 16;
  public static final int RESULT_INDEX_17 = 17;

  public static final int RESULT_INDEX_18 = 18;
  public static final int RESULT_INDEX_19 = 19;
  public static final int RESULT_INDEX_20 = 20;
  public static final int RESULT_INDEX_21 = 21;

  public static final int RESULT_INDEX_22 = 22;
  public static final int RESULT_INDEX_23 = 23;
  public static final int RESULT_INDEX_24 = 24;


  /**
   * Changes the caller's list. For example, 15 entries become 13 after the two polls, then 3 more
   * are dropped, leaving the newest 10 to average.
   */
  private static int calcRateFromList(LinkedList ltsDeque) {
    if (ltsDeque == null) {
      return 0;
    }

    // drop the two oldest values
    ltsDeque.poll();
    ltsDeque.poll();

    if (ltsDeque.isEmpty()) {
      return 0;
    }

    // keep at most the last RATE_WINDOW values
    int startAt = ltsDeque.size() - RATE_WINDOW;
    startAt = startAt > 0 ? startAt : 0;

    for (int i = 0; i < startAt; i++) {
      ltsDeque.poll();
    }

    return computeHeartRate(ltsDeque);
  }

  static final int RATE_WINDOW = 10;


  // beats per minute from the average interval in milliseconds
  private static int computeHeartRate(LinkedList deque) {
    int len = deque.size();
    float sum = 0F;
    for (Short val : (LinkedList<Short>) deque) {
      sum += val;
    }

    if (sum <= 0) {
      return 0;
    }
    float avg = sum / len;

    return (int) ((1000F / avg) * 60);
  }

  LinkedList resultQueue = new LinkedList();
  public static final boolean debugEnabled = false;
  public BufferedLogWriter logWriter = null;

  public static void noOpBegin() {
  }

  public static void noOpEnd() {
  }

  /**
   * Every field, including the last, is followed by a comma, giving 22 comma-terminated values for
   * a non-null record.
   */
  private static String toCsvRecord(EcgParams record) {
    if (record == null) {
      return null;
    }
    StringBuffer sb = new StringBuffer();
    sb.append(record.firstValue);
    sb.append(",");

    sb.append(record.secondValue);
    sb.append(",");

    sb.append(record.durationMs);
    sb.append(",");

    sb.append(record.fourthValue);
    sb.append(",");

    sb.append(record.amplitude6);
    sb.append(",");

    sb.append(record.amplitude8);
    sb.append(",");


    sb.append(record.amplitude11);
    sb.append(",");

    sb.append(record.amplitude12);
    sb.append(",");

    sb.append(record.amplitude13);
    sb.append(",");

    sb.append(record.amplitude14);
    sb.append(",");


    sb.append(record.time15);
    sb.append(",");
    sb.append(record.time16);
    sb.append(",");
    sb.append(record.time17);
    sb.append(",");
    sb.append(record.time18);
    sb.append(",");
    sb.append(record.time19);
    sb.append(",");
    sb.append(record.time20);
    sb.append(",");
    sb.append(record.time21);
    sb.append(",");
    sb.append(record.time22);
    sb.append(",");
    sb.append(record.extraValue);
    sb.append(",");

    sb.append(record.combinedTime);
    sb.append(",");
    sb.append(record.timeGap);
    sb.append(",");
    sb.append(record.intervalMs);
    sb.append(",");

    return sb.toString();
  }

  /**
   * Repeats BufferedLogWriter.close from outside. The writer must be non-null, since its encoding
   * is read without a check, and the fields are reset even after an IOException.
   */
  private void closeLogWriter() {
    if (logWriter != null) {
      BufferedLogWriter log = logWriter;
      if (log.buffer != null) {
        log.flush();
      }
      synchronized (log.lock) {
        try {
          new StringBuilder("lastLineNum:").append(log.lineCount).append(",Encoding").append(log.writer.getEncoding());
          log.writer.flush();
          log.writer.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
        log.lineCount = 0;
        log.file = null;
        log.buffer = null;
        log.writer = null;
      }
    }
  }
}
