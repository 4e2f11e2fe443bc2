/*
 * Stand-in code shared by the two native algorithm stand-ins (signal_processor.c and
 * ecg_algorithm.c); not the real algorithms. R peaks are found where the signal, less a running
 * one-second baseline, rises over half of a slowly decaying peak level; each beat gives its RR
 * interval, heart rate, R amplitude and QRS width. Filters are moving averages.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <math.h>

#define RR_KEEP 8
#define MA_MAX 64

typedef struct {
    int fs;
    long n;             /* samples seen */
    double base;        /* running baseline, time constant 1 s */
    double level;       /* peak level, time constant 2 s */
    double last_y;
    int in_qrs;
    long onset, peak_at, last_peak;
    double peak, onset_level;
    int rr[RR_KEEP];
    int rr_count;
} Detector;

typedef struct {
    int rr;           /* samples from the previous R peak */
    int hr;           /* beats per minute */
    int back;         /* samples from the QRS onset to the current sample */
    int amplitude;    /* R peak above the baseline */
    int onset_level;  /* signal at the QRS onset, above the baseline */
    int width;        /* QRS samples over the threshold */
    int type;         /* 1 N; 2 V, QRS over 120 ms; 3 S, RR under 80% of the mean */
    int code;         /* 15 over 100/min, 16 under 60/min, else 0 */
} Beat;

static void detector_init(Detector *d, int fs) {
    memset(d, 0, sizeof *d);
    d->fs = fs > 0 ? fs : 200;
    d->last_peak = -1;
}

/* Feeds one sample; returns 1 and fills *b when a beat that has an RR interval ends. */
static int detector_step(Detector *d, int x, Beat *b) {
    long n = d->n++;
    double y, thr;
    int rr, mean = 0, known, i;

    if (n == 0) d->base = x;
    y = x - d->base;
    d->base += (x - d->base) / d->fs;
    d->level *= 1.0 - 1.0 / (2.0 * d->fs);
    if (y > d->level) d->level = y;
    thr = d->level / 2 > 20 ? d->level / 2 : 20;
    if (!d->in_qrs) {
        if (y > thr && (d->last_peak < 0 || n - d->last_peak > d->fs / 4)) {
            d->in_qrs = 1;
            d->onset = d->peak_at = n;
            d->peak = y;
            d->onset_level = d->last_y;
        }
        d->last_y = y;
        return 0;
    }
    d->last_y = y;
    if (y > d->peak) {
        d->peak = y;
        d->peak_at = n;
    }
    if (y > thr && n - d->onset < d->fs / 5) return 0;
    d->in_qrs = 0;
    rr = d->last_peak < 0 ? 0 : (int) (d->peak_at - d->last_peak);
    d->last_peak = d->peak_at;
    if (rr <= 0) return 0;

    known = d->rr_count < RR_KEEP ? d->rr_count : RR_KEEP;
    for (i = 0; i < known; i++) mean += d->rr[i];
    if (known) mean /= known;
    d->rr[d->rr_count++ % RR_KEEP] = rr;

    b->rr = rr;
    b->hr = (60 * d->fs + rr / 2) / rr;
    b->back = (int) (n - d->onset);
    b->amplitude = (int) lround(d->peak);
    b->onset_level = (int) lround(d->onset_level);
    b->width = (int) (n - d->onset);
    b->type = b->width * 1000 > 120 * d->fs ? 2 : (mean && rr * 5 < mean * 4 ? 3 : 1);
    b->code = b->hr > 100 ? 15 : (b->hr < 60 ? 16 : 0);
    return 1;
}

/* Successive pairs of the last RR_KEEP intervals that differ by over an eighth; -1 while fewer are known. */
static inline int irregular_pairs(const Detector *d) {
    int i, a, c = 0;
    if (d->rr_count < RR_KEEP) return -1;
    for (i = d->rr_count - RR_KEEP + 1; i < d->rr_count; i++) {
        a = d->rr[(i - 1) % RR_KEEP];
        if (abs(d->rr[i % RR_KEEP] - a) * 8 > a) c++;
    }
    return c;
}

typedef struct {
    double h[MA_MAX];
    int pos, filled;
} Boxcar;

/* Mean of the last len samples; a fractional len counts the oldest by its fraction. */
static inline double boxcar_step(Boxcar *f, double len, double x) {
    int k, i;
    double s = 0;
    if (len > MA_MAX - 1) len = MA_MAX - 1;
    if (len < 1) len = 1;
    k = (int) len;
    if (!f->filled) {
        for (i = 0; i < MA_MAX; i++) f->h[i] = x;
        f->filled = 1;
    }
    f->pos = (f->pos + 1) % MA_MAX;
    f->h[f->pos] = x;
    for (i = 0; i < k; i++) s += f->h[(f->pos - i + MA_MAX) % MA_MAX];
    s += (len - k) * f->h[(f->pos - k + MA_MAX) % MA_MAX];
    return s / len;
}
