/*
 * Stand-in for the native ECG filter and analysis library behind test.com.TestCallEcgActivity
 * (libecgalgorithm.so); not the real algorithm. The notch and low-pass filters are moving
 * averages per channel: a notch averages one period of the mains, a low-pass averages
 * 0.443 * rate / cutoff samples, which puts its -3 dB point at the cutoff. The analysis finds
 * R peaks on the second channel by a threshold (beat_detect.h).
 */
#include "beat_detect.h"

#define VERSION 1
#define MAX_CHANNELS 16

static int rate = 500;
static Detector det;
static Boxcar notch50[MAX_CHANNELS], notch60[MAX_CHANNELS];
static Boxcar lp25[MAX_CHANNELS], lp35[MAX_CHANNELS], lp40[MAX_CHANNELS];

static void clear_filters(void) {
    memset(notch50, 0, sizeof notch50);
    memset(notch60, 0, sizeof notch60);
    memset(lp25, 0, sizeof lp25);
    memset(lp35, 0, sizeof lp35);
    memset(lp40, 0, sizeof lp40);
}

JNIEXPORT jint JNICALL Java_test_com_TestCallEcgActivity_ECG_1getVersion(JNIEnv *env, jclass cls) {
    return VERSION;
}

JNIEXPORT void JNICALL Java_test_com_TestCallEcgActivity_ECG_1init(JNIEnv *env, jclass cls, jint sample_rate) {
    rate = sample_rate > 0 ? sample_rate : 500;
    detector_init(&det, rate);
    clear_filters();
}

JNIEXPORT void JNICALL Java_test_com_TestCallEcgActivity_ECG_1Ana_1init(JNIEnv *env, jclass cls) {
    detector_init(&det, rate);
}

JNIEXPORT void JNICALL Java_test_com_TestCallEcgActivity_ECG_1Filter_1init(JNIEnv *env, jclass cls, jint mode) {
    clear_filters();
}

JNIEXPORT jshortArray JNICALL Java_test_com_TestCallEcgActivity_ECG_1main_1proc(JNIEnv *env, jclass cls, jshortArray leads) {
    jshort in[3] = { 0, 0, 0 }, r[25];
    jsize n = (*env)->GetArrayLength(env, leads);
    jshortArray out = (*env)->NewShortArray(env, 25);
    Beat b;
    memset(r, 0, sizeof r);
    (*env)->GetShortArrayRegion(env, leads, 0, n < 3 ? n : 3, in);
    if (detector_step(&det, in[n > 1 ? 1 : 0], &b)) {
        r[0] = 1;
        r[1] = b.hr;
        r[2] = b.rr;
        r[3] = b.type;
        r[6] = b.amplitude;
        r[10] = b.onset_level;
        r[21] = b.width;
        r[24] = irregular_pairs(&det) >= 6 ? 12 : b.code;
    }
    (*env)->SetShortArrayRegion(env, out, 0, 25, r);
    return out;
}

/* Runs each channel of the frame through its own moving average of len samples. */
static jshortArray filter_frame(JNIEnv *env, jshortArray frame, Boxcar *bank, double len) {
    jsize n = (*env)->GetArrayLength(env, frame), i;
    jshortArray out = (*env)->NewShortArray(env, n);
    jshort *v = (*env)->GetShortArrayElements(env, frame, NULL);
    for (i = 0; i < n && i < MAX_CHANNELS; i++) v[i] = (jshort) lround(boxcar_step(&bank[i], len, v[i]));
    (*env)->SetShortArrayRegion(env, out, 0, n, v);
    (*env)->ReleaseShortArrayElements(env, frame, v, JNI_ABORT);
    return out;
}

JNIEXPORT jshortArray JNICALL Java_test_com_TestCallEcgActivity_ECG_1Sink_1Filter(JNIEnv *env, jclass cls, jshortArray frame) {
    return filter_frame(env, frame, notch50, rate / 50.0);
}

JNIEXPORT jshortArray JNICALL Java_test_com_TestCallEcgActivity_ECG_1Filter_1Notch_160Hz(JNIEnv *env, jclass cls, jshortArray frame) {
    return filter_frame(env, frame, notch60, rate / 60.0);
}

JNIEXPORT jshortArray JNICALL Java_test_com_TestCallEcgActivity_ECG_1Lp_125Hz_1Filter(JNIEnv *env, jclass cls, jshortArray frame) {
    return filter_frame(env, frame, lp25, 0.443 * rate / 25);
}

JNIEXPORT jshortArray JNICALL Java_test_com_TestCallEcgActivity_ECG_1Lp_135Hz_1Filter(JNIEnv *env, jclass cls, jshortArray frame) {
    return filter_frame(env, frame, lp35, 0.443 * rate / 35);
}

JNIEXPORT jshortArray JNICALL Java_test_com_TestCallEcgActivity_ECG_1Lp_140Hz_1Filter(JNIEnv *env, jclass cls, jshortArray frame) {
    return filter_frame(env, frame, lp40, 0.443 * rate / 40);
}
