/* Stand-in for libeapilautocalibrate.so, the lens auto-calibration behind com.brinovio.lib.BrinovioRenderSDK
 * (renderAutoBeginProcess / autoCalibrateTransData / autoCalibrateTeminateProcess). It finds the lit lens
 * circle in the Y plane of the I420 frames it is given; after 5 frames that show one it calls
 * BrinovioCallback.onEventCallBack(10000, "<template JSON made from those frames>"); on bad input (no
 * data, bad size, short buffer, or 3 frames without a lens circle) it calls onEventCallBack(10001, null).
 * The callback is BrinovioCallback.getInstance() (the object the renderer registers), called
 * synchronously on the calling thread. */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>

#define FN(name) Java_com_brinovio_lib_BrinovioRenderSDK_##name
#define NEED_FRAMES 5
#define MAX_BAD 3

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static int active, good, bad, calW, calH;
static double sumCx, sumCy, sumR, sumLuma;

static void report(JNIEnv *e, int id, const char *json) {
    jclass k = (*e)->FindClass(e, "com/brinovio/lib/BrinovioCallback");
    if (!k) return;
    jmethodID get = (*e)->GetStaticMethodID(e, k, "getInstance", "()Lcom/brinovio/lib/BrinovioCallback;");
    jmethodID on = (*e)->GetMethodID(e, k, "onEventCallBack", "(ILjava/lang/String;)V");
    if (!get || !on) return;
    jobject cb = (*e)->CallStaticObjectMethod(e, k, get);
    if (!cb || (*e)->ExceptionCheck(e)) return;
    jstring s = json ? (*e)->NewStringUTF(e, json) : NULL;
    (*e)->CallVoidMethod(e, cb, on, (jint) id, s);
}

JNIEXPORT void JNICALL FN(brinovio_1native_1EpAutoBeginProcess)(JNIEnv *e, jclass c) {
    pthread_mutex_lock(&mu);
    active = 1; good = bad = 0; calW = calH = 0;
    sumCx = sumCy = sumR = sumLuma = 0;
    pthread_mutex_unlock(&mu);
}

JNIEXPORT void JNICALL FN(brinovio_1native_1EpAutoCalibrateTeminateProcess)(JNIEnv *e, jclass c) {
    pthread_mutex_lock(&mu); active = 0; pthread_mutex_unlock(&mu);
}

/* Lens circle in the Y plane (every 2nd pixel): pixels brighter than the middle of the range, their centre,
 * the radius from their extent, and whether their area fits that circle. Returns 0 if there is none. */
static int findCircle(const unsigned char *y, int w, int h, double *cx, double *cy, double *r, double *luma) {
    int lo = 255, hi = 0;
    for (int j = 0; j < h; j += 2)
        for (int i = 0; i < w; i += 2) { int v = y[(size_t) j * w + i]; if (v < lo) lo = v; if (v > hi) hi = v; }
    if (hi - lo < 40) return 0;
    int thr = (lo + hi) / 2, minX = w, maxX = -1, minY = h, maxY = -1;
    double n = 0, sx = 0, sy = 0, sl = 0;
    for (int j = 0; j < h; j += 2)
        for (int i = 0; i < w; i += 2) {
            int v = y[(size_t) j * w + i];
            if (v <= thr) continue;
            n++; sx += i; sy += j; sl += v;
            if (i < minX) minX = i;
            if (i > maxX) maxX = i;
            if (j < minY) minY = j;
            if (j > maxY) maxY = j;
        }
    if (n == 0) return 0;
    *r = ((maxX - minX) + (maxY - minY)) / 4.0 + 1;
    double area = n * 4, circle = 3.14159265 * *r * *r, frac = area / ((double) w * h);
    if (*r < (w < h ? w : h) / 8.0 || area < 0.7 * circle || area > 1.3 * circle || frac < 0.02 || frac > 0.95) return 0;
    *cx = sx / n; *cy = sy / n; *luma = sl / n;
    return 1;
}

JNIEXPORT void JNICALL FN(brinovio_1native_1EpAutoCalibrateTransData)(JNIEnv *e, jclass c, jbyteArray data, jint w, jint h) {
    pthread_mutex_lock(&mu);
    int on = active;
    pthread_mutex_unlock(&mu);
    if (!on) return;
    int ok = data && w > 1 && h > 1 && (*e)->GetArrayLength(e, data) >= w * h * 3 / 2;
    double cx = 0, cy = 0, r = 0, luma = 0;
    int found = 0;
    if (ok) {
        jbyte *px = (*e)->GetByteArrayElements(e, data, NULL);
        if (!px) return;
        found = findCircle((const unsigned char *) px, w, h, &cx, &cy, &r, &luma);
        (*e)->ReleaseByteArrayElements(e, data, px, JNI_ABORT);
    }
    char json[512];
    int result = 0;
    pthread_mutex_lock(&mu);
    if (active) {
        if (!ok || (calW && (calW != w || calH != h))) bad = MAX_BAD;   /* unusable input ends it at once */
        else if (!found) bad++;
        else {
            calW = w; calH = h; good++;
            sumCx += cx; sumCy += cy; sumR += r; sumLuma += luma;
        }
        if (bad >= MAX_BAD) { result = 10001; active = 0; }
        else if (good >= NEED_FRAMES) {
            result = 10000; active = 0;
            snprintf(json, sizeof json,
                     "{\"model\":\"fisheye\",\"width\":%d,\"height\":%d,\"frames\":%d,"
                     "\"cx\":%.2f,\"cy\":%.2f,\"radius\":%.2f,\"luma\":%.1f}",
                     calW, calH, good, sumCx / good, sumCy / good, sumR / good, sumLuma / good);
        }
    }
    pthread_mutex_unlock(&mu);
    if (result) report(e, result, result == 10000 ? json : NULL);
}
