/* Stand-in for libeapilrender.so, the native panorama renderer behind com.brinovio.lib.BrinovioRenderSDK.
 * It keeps the renderer's state (window size, surface, display mode, template, view state in the
 * PlayerMatrixState fields mat/translateZ/lat/lon, touch and VR input, last video frame) and runs the pano
 * maker, which answers every RGBA picture with BrinovioCallback.onMarkerPicCallback (synchronously, on the
 * calling thread). It draws nothing; EpSaveScreenImage writes the last frame as a BMP file.
 * The auto-calibration natives are in eapilautocalibrate.c (libeapilautocalibrate.so). */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define FN(name) Java_com_brinovio_lib_BrinovioRenderSDK_##name

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static jobject callback, surface;
static int inited, started, paused, winW, winH, rotateMode, playerType, adaptation, subtitle;
static float ballMin = 1, ballMax = 4, ballInit = 3;
static float mat[16], translateZ = 3, lat, lon, vr[3];
static int down, lastX, lastY;
static char *tmpl;
static int skyModel;
static unsigned char *frame;
static int frameW, frameH, frameRgba;
static long frameCount;
static size_t frameCap;
static int pmInit, pmRunning, pmW, pmH;

static float clampf(float v, float lo, float hi) { return v < lo ? lo : v > hi ? hi : v; }

static void resetView(void) {
    memset(mat, 0, sizeof mat);
    mat[0] = mat[5] = mat[10] = mat[15] = 1;
    translateZ = ballInit;
    lat = lon = 0;
    down = 0;
}

static void replaceRef(JNIEnv *e, jobject *slot, jobject o) {
    if (*slot) (*e)->DeleteGlobalRef(e, *slot);
    *slot = o ? (*e)->NewGlobalRef(e, o) : NULL;
}

JNIEXPORT void JNICALL FN(brinovio_1native_1EpRendererInit)(JNIEnv *e, jclass c) {
    pthread_mutex_lock(&mu);
    inited = 1; started = 0; paused = 0; playerType = 0; subtitle = 0;
    resetView();
    pthread_mutex_unlock(&mu);
}

JNIEXPORT void JNICALL FN(brinovio_1native_1EpRendererUnInit)(JNIEnv *e, jclass c) {
    pthread_mutex_lock(&mu);
    inited = started = 0;
    free(frame); frame = NULL; frameCap = 0; frameW = frameH = 0; frameCount = 0;
    free(tmpl); tmpl = NULL;
    replaceRef(e, &surface, NULL);
    pthread_mutex_unlock(&mu);
}

JNIEXPORT void JNICALL FN(brinovio_1native_1EpRegisterCallback)(JNIEnv *e, jclass c, jobject cb) {
    pthread_mutex_lock(&mu);
    replaceRef(e, &callback, cb);
    pthread_mutex_unlock(&mu);
}

JNIEXPORT void JNICALL FN(brinovio_1native_1EpSetNativeWindow)(JNIEnv *e, jclass c, jobject s) {
    pthread_mutex_lock(&mu);
    replaceRef(e, &surface, s);
    pthread_mutex_unlock(&mu);
}

JNIEXPORT void JNICALL FN(brinovio_1native_1EpSetWindowSize)(JNIEnv *e, jclass c, jint w, jint h) {
    if (w <= 0 || h <= 0) return;
    pthread_mutex_lock(&mu); winW = w; winH = h; pthread_mutex_unlock(&mu);
}

JNIEXPORT void JNICALL FN(native_1EpSetRotateScreenMode)(JNIEnv *e, jclass c, jint m) { pthread_mutex_lock(&mu); rotateMode = m; pthread_mutex_unlock(&mu); }
JNIEXPORT void JNICALL FN(brinovio_1native_1EpStartRenderer)(JNIEnv *e, jclass c) { pthread_mutex_lock(&mu); started = inited; pthread_mutex_unlock(&mu); }
JNIEXPORT void JNICALL FN(brinovio_1native_1EpFinishRenderer)(JNIEnv *e, jclass c) { pthread_mutex_lock(&mu); started = 0; pthread_mutex_unlock(&mu); }
JNIEXPORT void JNICALL FN(brinovio_1native_1EpRenderPause)(JNIEnv *e, jclass c) { pthread_mutex_lock(&mu); paused = 1; pthread_mutex_unlock(&mu); }
JNIEXPORT void JNICALL FN(brinovio_1native_1EpRenderResume)(JNIEnv *e, jclass c) { pthread_mutex_lock(&mu); paused = 0; pthread_mutex_unlock(&mu); }
JNIEXPORT void JNICALL FN(brinovio_1native_1EpSetShowSubtitleState)(JNIEnv *e, jclass c, jboolean on) { pthread_mutex_lock(&mu); subtitle = on ? 1 : 0; pthread_mutex_unlock(&mu); }
JNIEXPORT void JNICALL FN(brinovio_1native_1EpSetAdaptationType)(JNIEnv *e, jclass c, jint t) { pthread_mutex_lock(&mu); adaptation = t; pthread_mutex_unlock(&mu); }

/* 0 ball, 1 little planet, 2 wide screen, 3 VR */
JNIEXPORT void JNICALL FN(brinovio_1native_1EpSetPlayerType)(JNIEnv *e, jclass c, jint t) {
    if (t < 0 || t > 3) return;
    pthread_mutex_lock(&mu); playerType = t; pthread_mutex_unlock(&mu);
}

JNIEXPORT void JNICALL FN(brinovio_1native_1EpResetPlayState)(JNIEnv *e, jclass c) { pthread_mutex_lock(&mu); resetView(); pthread_mutex_unlock(&mu); }

JNIEXPORT void JNICALL FN(brinovio_1native_1EpSetBallPosRange)(JNIEnv *e, jclass c, jfloat lo, jfloat hi, jfloat init) {
    if (!(lo <= init && init <= hi)) return;
    pthread_mutex_lock(&mu);
    ballMin = lo; ballMax = hi; ballInit = init;
    translateZ = clampf(translateZ, lo, hi);
    pthread_mutex_unlock(&mu);
}

JNIEXPORT void JNICALL FN(brinovio_1native_1EpLoadTemplate)(JNIEnv *e, jclass c, jstring s, jint model) {
    const char *str = s ? (*e)->GetStringUTFChars(e, s, NULL) : NULL;
    pthread_mutex_lock(&mu);
    free(tmpl);
    tmpl = str ? strdup(str) : NULL;
    skyModel = model;
    pthread_mutex_unlock(&mu);
    if (str) (*e)->ReleaseStringUTFChars(e, s, str);
}

JNIEXPORT void JNICALL FN(brinovio_1native_1EpOnLButtonDown)(JNIEnv *e, jclass c, jint x, jint y) {
    pthread_mutex_lock(&mu); down = 1; lastX = x; lastY = y; pthread_mutex_unlock(&mu);
}

/* A drag across the whole window turns the view by 90 degrees. */
JNIEXPORT void JNICALL FN(brinovio_1native_1EpOnMouseMove)(JNIEnv *e, jclass c, jint x, jint y) {
    pthread_mutex_lock(&mu);
    if (down) {
        lon += (x - lastX) * 90.0f / (winW > 0 ? winW : 450);
        lat = clampf(lat + (y - lastY) * 90.0f / (winH > 0 ? winH : 450), -90, 90);
        while (lon >= 180) lon -= 360;
        while (lon < -180) lon += 360;
        lastX = x; lastY = y;
    }
    pthread_mutex_unlock(&mu);
}

JNIEXPORT void JNICALL FN(brinovio_1native_1EpOnLButtonUp)(JNIEnv *e, jclass c) { pthread_mutex_lock(&mu); down = 0; pthread_mutex_unlock(&mu); }

/* One wheel notch (120) moves the eye by 0.1 within the ball range. */
JNIEXPORT void JNICALL FN(brinovio_1native_1EpOnMouseWheel)(JNIEnv *e, jclass c, jshort delta) {
    pthread_mutex_lock(&mu);
    translateZ = clampf(translateZ - delta / 1200.0f, ballMin, ballMax);
    pthread_mutex_unlock(&mu);
}

/* The gyroscope (radians) steers the view in VR mode. */
JNIEXPORT void JNICALL FN(brinovio_1native_1EpSetRotateVR)(JNIEnv *e, jclass c, jfloat x, jfloat y, jfloat z) {
    pthread_mutex_lock(&mu);
    vr[0] = x; vr[1] = y; vr[2] = z;
    if (playerType == 3) {
        lat = clampf(x * 57.29578f, -90, 90);
        lon = y * 57.29578f;
        while (lon >= 180) lon -= 360;
        while (lon < -180) lon += 360;
    }
    pthread_mutex_unlock(&mu);
}

static void keepFrame(JNIEnv *e, jbyteArray data, jint w, jint h, int rgba) {
    if (!data || w <= 0 || h <= 0) return;
    jsize need = rgba ? w * h * 4 : w * h * 3 / 2;
    if ((*e)->GetArrayLength(e, data) < need) return;
    pthread_mutex_lock(&mu);
    if (!frame || frameCap < (size_t) need) {
        free(frame);
        frame = malloc(need);
        frameCap = frame ? (size_t) need : 0;
    }
    if (frame) {
        (*e)->GetByteArrayRegion(e, data, 0, need, (jbyte *) frame);
        frameW = w; frameH = h; frameRgba = rgba; frameCount++;
    }
    pthread_mutex_unlock(&mu);
}

JNIEXPORT void JNICALL FN(brinovio_1native_1EpTranslateVideoData)(JNIEnv *e, jclass c, jbyteArray yuv, jint w, jint h) { keepFrame(e, yuv, w, h, 0); }
JNIEXPORT void JNICALL FN(brinovio_1native_1EpTranslateRGBAData)(JNIEnv *e, jclass c, jbyteArray rgba, jint w, jint h) { keepFrame(e, rgba, w, h, 1); }

static unsigned char clampb(int v) { return v < 0 ? 0 : v > 255 ? 255 : (unsigned char) v; }

/* The last frame as a 24-bit BMP. */
JNIEXPORT void JNICALL FN(brinovio_1native_1EpSaveScreenImage)(JNIEnv *e, jclass c, jstring path) {
    if (!path) return;
    const char *p = (*e)->GetStringUTFChars(e, path, NULL);
    pthread_mutex_lock(&mu);
    FILE *f = frame ? fopen(p, "wb") : NULL;
    if (f) {
        int w = frameW, h = frameH, row = (w * 3 + 3) & ~3;
        unsigned int size = 54 + (unsigned int) row * h;
        unsigned char hd[54] = {'B', 'M'};
        hd[2] = size; hd[3] = size >> 8; hd[4] = size >> 16; hd[5] = size >> 24;
        hd[10] = 54; hd[14] = 40;
        hd[18] = w; hd[19] = w >> 8; hd[20] = w >> 16; hd[21] = w >> 24;
        hd[22] = h; hd[23] = h >> 8; hd[24] = h >> 16; hd[25] = h >> 24;
        hd[26] = 1; hd[28] = 24;
        fwrite(hd, 1, 54, f);
        unsigned char *line = calloc(row, 1);
        for (int y = h - 1; y >= 0 && line; y--) {
            for (int x = 0; x < w; x++) {
                int r, g, b;
                if (frameRgba) {
                    unsigned char *px = frame + ((size_t) y * w + x) * 4;
                    r = px[0]; g = px[1]; b = px[2];
                } else {
                    int Y = frame[(size_t) y * w + x];
                    int ci = (y / 2) * (w / 2) + x / 2;
                    int U = frame[(size_t) w * h + ci] - 128, V = frame[(size_t) w * h + (w / 2) * (h / 2) + ci] - 128;
                    r = Y + (1402 * V) / 1000; g = Y - (344 * U + 714 * V) / 1000; b = Y + (1772 * U) / 1000;
                }
                line[x * 3] = clampb(b); line[x * 3 + 1] = clampb(g); line[x * 3 + 2] = clampb(r);
            }
            fwrite(line, 1, row, f);
        }
        free(line);
        fclose(f);
    }
    pthread_mutex_unlock(&mu);
    (*e)->ReleaseStringUTFChars(e, path, p);
}

/* PlayerMatrixState fields, by name: float[] mat (16), float translateZ, float lat, float lon. */
static int fields(JNIEnv *e, jobject o, jfieldID *fm, jfieldID *fz, jfieldID *fa, jfieldID *fo) {
    jclass k = (*e)->GetObjectClass(e, o);
    *fm = (*e)->GetFieldID(e, k, "mat", "[F");
    if (!*fm) return 0;
    *fz = (*e)->GetFieldID(e, k, "translateZ", "F");
    if (!*fz) return 0;
    *fa = (*e)->GetFieldID(e, k, "lat", "F");
    if (!*fa) return 0;
    *fo = (*e)->GetFieldID(e, k, "lon", "F");
    return *fo != NULL;
}

JNIEXPORT jobject JNICALL FN(native_1EpGetPlayerMatrixState)(JNIEnv *e, jclass c, jobject o) {
    jfieldID fm, fz, fa, fo;
    if (!o || !fields(e, o, &fm, &fz, &fa, &fo)) return o;
    jfloatArray m = (jfloatArray) (*e)->GetObjectField(e, o, fm);
    if (!m || (*e)->GetArrayLength(e, m) < 16) {
        m = (*e)->NewFloatArray(e, 16);
        if (!m) return o;
        (*e)->SetObjectField(e, o, fm, m);
    }
    pthread_mutex_lock(&mu);
    float copy[16];
    memcpy(copy, mat, sizeof copy);
    float z = translateZ, a = lat, n = lon;
    pthread_mutex_unlock(&mu);
    (*e)->SetFloatArrayRegion(e, m, 0, 16, copy);
    (*e)->SetFloatField(e, o, fz, z);
    (*e)->SetFloatField(e, o, fa, a);
    (*e)->SetFloatField(e, o, fo, n);
    return o;
}

JNIEXPORT void JNICALL FN(native_1EpSetPlayerMatrixState)(JNIEnv *e, jclass c, jobject o) {
    jfieldID fm, fz, fa, fo;
    if (!o || !fields(e, o, &fm, &fz, &fa, &fo)) return;
    jfloatArray m = (jfloatArray) (*e)->GetObjectField(e, o, fm);
    float copy[16];
    int haveMat = m && (*e)->GetArrayLength(e, m) >= 16;
    if (haveMat) (*e)->GetFloatArrayRegion(e, m, 0, 16, copy);
    float z = (*e)->GetFloatField(e, o, fz), a = (*e)->GetFloatField(e, o, fa), n = (*e)->GetFloatField(e, o, fo);
    pthread_mutex_lock(&mu);
    if (haveMat) memcpy(mat, copy, sizeof copy);
    translateZ = z; lat = clampf(a, -90, 90); lon = n;
    pthread_mutex_unlock(&mu);
}

/* ---- pano maker: RGBA pictures in, marker pictures (scaled to the output size) out ---- */

JNIEXPORT void JNICALL FN(brinovio_1native_1EpPanoMakerInit)(JNIEnv *e, jclass c) {
    pthread_mutex_lock(&mu); pmInit = 1; pmRunning = 0; pmW = pmH = 0; pthread_mutex_unlock(&mu);
}

JNIEXPORT void JNICALL FN(brinovio_1native_1EpPanoMakerSetOutputPicture)(JNIEnv *e, jclass c, jint w, jint h) {
    if (w <= 0 || h <= 0) return;
    pthread_mutex_lock(&mu); pmW = w; pmH = h; pthread_mutex_unlock(&mu);
}

JNIEXPORT void JNICALL FN(brinovio_1native_1EpPanoMakerStratThread)(JNIEnv *e, jclass c) {
    pthread_mutex_lock(&mu); pmRunning = pmInit; pthread_mutex_unlock(&mu);
}

JNIEXPORT jboolean JNICALL FN(brinovio_1native_1EpPanoMakerQuitThread)(JNIEnv *e, jclass c) {
    pthread_mutex_lock(&mu);
    int was = pmRunning;
    pmRunning = 0;
    pthread_mutex_unlock(&mu);
    return was ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL FN(brinovio_1native_1EpPanoMakerTransRGBAData)(JNIEnv *e, jclass c, jbyteArray data, jint w, jint h) {
    if (!data || w <= 0 || h <= 0 || (*e)->GetArrayLength(e, data) < w * h * 4) return;
    pthread_mutex_lock(&mu);
    int run = pmRunning, ow = pmW > 0 ? pmW : w, oh = pmH > 0 ? pmH : h;
    jobject cb = callback ? (*e)->NewLocalRef(e, callback) : NULL;
    pthread_mutex_unlock(&mu);
    if (!run || !cb) return;
    jbyte *in = (*e)->GetByteArrayElements(e, data, NULL);
    jbyteArray out = (*e)->NewByteArray(e, ow * oh * 4);
    if (!in || !out) { if (in) (*e)->ReleaseByteArrayElements(e, data, in, JNI_ABORT); return; }
    jbyte *o = (*e)->GetByteArrayElements(e, out, NULL);
    for (int y = 0; y < oh; y++) {
        int sy = (int) ((long) y * h / oh);
        for (int x = 0; x < ow; x++) {
            int sx = (int) ((long) x * w / ow);
            memcpy(o + ((size_t) y * ow + x) * 4, in + ((size_t) sy * w + sx) * 4, 4);
        }
    }
    (*e)->ReleaseByteArrayElements(e, out, o, 0);
    (*e)->ReleaseByteArrayElements(e, data, in, JNI_ABORT);
    jmethodID m = (*e)->GetMethodID(e, (*e)->GetObjectClass(e, cb), "onMarkerPicCallback", "([BII)V");
    if (m) (*e)->CallVoidMethod(e, cb, m, out, ow, oh);
}
