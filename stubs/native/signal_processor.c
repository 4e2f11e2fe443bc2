/*
 * Stand-in for the native library com.calnenex.process.SignalProcessor loads
 * (SignalProcessor.LIBRARY_NAME); not the real algorithm. Each object finds R peaks by a
 * threshold (beat_detect.h), gives the heart rate from the RR interval, flags AF on irregular
 * RR intervals, removes the baseline with a moving average, and grades activity by how many
 * acceleration axes move past their threshold.
 */
#include "beat_detect.h"

#define VERSION 1
#define BASE_DELAY 199               /* BaselineProcessor pairs output n with input n - 199 */
#define BASE_LEN (2 * BASE_DELAY + 1)

typedef struct {
    Detector det;
    int af_high, af_low;
    int base_ring[BASE_LEN];
    long base_n;
    long base_sum;
    int acc_fs, acc_thr[3];
    double acc_mean[3];
    long acc_n;
    int acc_level, steps;
} Processor;

#define P ((Processor *) (intptr_t) pointer)

JNIEXPORT jlong JNICALL Java_com_calnenex_process_SignalProcessor_createObject(JNIEnv *env, jobject self) {
    Processor *p = calloc(1, sizeof(Processor));
    detector_init(&p->det, 200);
    p->af_high = 6;
    p->af_low = 5;
    return (jlong) (intptr_t) p;
}

JNIEXPORT void JNICALL Java_com_calnenex_process_SignalProcessor_deleteObject(JNIEnv *env, jobject self, jlong pointer) {
    free(P);
}

JNIEXPORT jint JNICALL Java_com_calnenex_process_SignalProcessor_version(JNIEnv *env, jobject self, jlong pointer) {
    return VERSION;
}

/* A new rate starts the beat detection and the baseline again. */
JNIEXPORT jboolean JNICALL Java_com_calnenex_process_SignalProcessor_ecgHZ(JNIEnv *env, jobject self, jlong pointer, jint hz) {
    detector_init(&P->det, hz);
    P->base_n = P->base_sum = 0;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_calnenex_process_SignalProcessor_accHZ(JNIEnv *env, jobject self, jlong pointer,
        jint hz, jint x, jint y, jint z) {
    P->acc_fs = hz;
    P->acc_thr[0] = x;
    P->acc_thr[1] = y;
    P->acc_thr[2] = z;
    P->acc_n = 0;
    return JNI_TRUE;
}

/*
 * On the end of a beat: o_param 0 heart rate, 1 RR samples, 2 samples back to the beat start,
 * 3 R amplitude, 4 QRS width in samples, 5 beat type, 6 rhythm code. Between beats o_param is
 * left as given.
 */
JNIEXPORT jboolean JNICALL Java_com_calnenex_process_SignalProcessor_ecgProcessing(JNIEnv *env, jobject self, jlong pointer,
        jint ecg, jintArray o_param, jintArray arr) {
    Beat b;
    if (detector_step(&P->det, ecg, &b)) {
        jint o[7] = { b.hr, b.rr, b.back, b.amplitude, b.width, b.type, b.code };
        (*env)->SetIntArrayRegion(env, o_param, 0, 7, o);
    }
    return JNI_TRUE;
}

/*
 * o_param 0 the activity level (axes whose distance from their one-second mean passes their
 * threshold), 1 to 3 those distances, 4 the magnitude, 5 the steps (rises from level 0).
 */
JNIEXPORT jboolean JNICALL Java_com_calnenex_process_SignalProcessor_accProcessing(JNIEnv *env, jobject self, jlong pointer,
        jint x, jint y, jint z, jdoubleArray o_param) {
    Processor *p = P;
    double v[3] = { x, y, z }, o[6];
    int i, level = 0;
    for (i = 0; i < 3; i++) {
        if (p->acc_n == 0) p->acc_mean[i] = v[i];
        o[i + 1] = fabs(v[i] - p->acc_mean[i]);
        if (o[i + 1] > p->acc_thr[i]) level++;
        p->acc_mean[i] += (v[i] - p->acc_mean[i]) / (p->acc_fs > 0 ? p->acc_fs : 25);
    }
    p->acc_n++;
    if (level > 0 && p->acc_level == 0) p->steps++;
    p->acc_level = level;
    o[0] = level;
    o[4] = sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
    o[5] = p->steps;
    (*env)->SetDoubleArrayRegion(env, o_param, 0, 6, o);
    return JNI_TRUE;
}

/*
 * On a beat, counts the irregular RR pairs among the last eight: at af_high or more it returns
 * that count (AF), at af_low or more 2 (AF), at 3 or more 3 (irregular, no AF), else 0.
 */
JNIEXPORT jint JNICALL Java_com_calnenex_process_SignalProcessor_atrialFibrillation(JNIEnv *env, jobject self, jlong pointer,
        jint raw, jint has_beat, jint input) {
    int c;
    if (!has_beat) return 0;
    c = irregular_pairs(&P->det);
    if (c >= P->af_high) return c;
    if (c >= P->af_low) return 2;
    return c >= 3 ? 3 : 0;
}

/*
 * Returns the input of BASE_DELAY samples ago less the mean of the samples around it, plus
 * 2048; 0 until that many samples came. oData 0 gets that input, 1 the mean.
 */
JNIEXPORT jint JNICALL Java_com_calnenex_process_SignalProcessor_deletBastline(JNIEnv *env, jobject self, jlong pointer,
        jint ecg, jintArray o_data) {
    Processor *p = P;
    long n = p->base_n++;
    int slot = n % BASE_LEN, delayed, mean;
    if (n >= BASE_LEN) p->base_sum -= p->base_ring[slot];
    p->base_ring[slot] = ecg;
    p->base_sum += ecg;
    if (n < BASE_DELAY) return 0;
    delayed = p->base_ring[(n - BASE_DELAY) % BASE_LEN];
    mean = (int) (p->base_sum / (n < BASE_LEN ? n + 1 : BASE_LEN));
    jint o[2] = { delayed, mean };
    (*env)->SetIntArrayRegion(env, o_data, 0, 2, o);
    return delayed - mean + 2048;
}

static jint rate_from_rr(Processor *p, jint rr) {
    return rr > 0 ? (60 * p->det.fs + rr / 2) / rr : 0;
}

/* The stand-in has no motion model: the rate comes from the RR interval alone. */
JNIEXPORT jint JNICALL Java_com_calnenex_process_SignalProcessor_motionhr(JNIEnv *env, jobject self, jlong pointer,
        jint rr, jint qt_width, jint activity) {
    return rate_from_rr(P, rr);
}

JNIEXPORT jint JNICALL Java_com_calnenex_process_SignalProcessor_newhr(JNIEnv *env, jobject self, jlong pointer,
        jint rr, jint qt_width) {
    return rate_from_rr(P, rr);
}

JNIEXPORT void JNICALL Java_com_calnenex_process_SignalProcessor_atfth(JNIEnv *env, jobject self, jlong pointer,
        jint high, jint low) {
    P->af_high = high;
    P->af_low = low;
}
