/*
 * Loads the native library once, when the class initialises, and exposes its functions as static
 * native methods; isLoaded reports whether that load worked. ECG_init sets the rate and clears all
 * state, so it comes before the frames passed to the filters and ECG_main_proc.
 */
package test.com;

/**
 * Entry points of the native ECG filter and analysis library, and the filter choices its
 * callers pass.
 */
public class TestCallEcgActivity {

  /**
   * System.loadLibrary maps this name to libecgalgorithm.so.
   */
  public static final String LIBRARY_NAME = "ecgalgorithm";

  /**
   * Written only by the static block, so its value is fixed once the class is initialised.
   */
  private static boolean loaded = false;

  // On failure the class still loads; callers check isLoaded before any native call.
  static {
    try {
      System.loadLibrary(LIBRARY_NAME);
      loaded = true;
    } catch (UnsatisfiedLinkError e) {
      loaded = false;
    }
  }

  /** Power-line notch: none, 50 Hz or 60 Hz. */
  public enum NotchMode {
    NO, _50HZ, _60HZ
  }

  public static boolean isLoaded() {
    return loaded;
  }

  /**
   * Calling any native method here while isLoaded is false throws UnsatisfiedLinkError.
   */
  public static native int ECG_getVersion();

  /** Sets the sample rate and clears the analysis and the filters. */
  public static native void ECG_init(int sampleRate);

  /** Clears the beat analysis. */
  public static native void ECG_Ana_init();

  /** Clears the filters. */
  public static native void ECG_Filter_init(int mode);

  /**
   * Analyses one frame of three channels and returns 25 values: 0 is positive on a beat, 1 the
   * heart rate, 2 the RR interval in samples, 3 the beat type, 6 the R amplitude, 10 the level
   * the QRS rises from, 21 the QRS width in samples, 24 the rhythm code.
   */
  public static native short[] ECG_main_proc(short[] leads);

  /** 50 Hz notch over one frame, one sample per channel. */
  public static native short[] ECG_Sink_Filter(short[] frame);

  /**
   * The filters below, like ECG_Sink_Filter, take one frame and return a short array.
   */
  public static native short[] ECG_Filter_Notch_60Hz(short[] frame);

  public static native short[] ECG_Lp_25Hz_Filter(short[] frame);

  public static native short[] ECG_Lp_35Hz_Filter(short[] frame);

  public static native short[] ECG_Lp_40Hz_Filter(short[] frame);
}
