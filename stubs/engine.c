/*
 * Stand-in for the game's native engine (libgame), which is not part of this repository.
 * It implements every native method that the Java side declares, prints one line per call with
 * the method's name and its arguments through Java's System.out, and returns nothing else.
 * It computes nothing of the game.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>

#define TEXT_SIZE 2048
#define TEXT_SLOTS 8

/* Java's text for an object (Arrays.toString for an Object[]); rotating per-thread buffers. */
static const char *text(JNIEnv *env, jobject obj) {
    static __thread char slots[TEXT_SLOTS][TEXT_SIZE];
    static __thread int next = 0;
    char *out = slots[next];
    next = (next + 1) % TEXT_SLOTS;
    if (obj == NULL) {
        return "null";
    }
    jstring str;
    jclass objectArray = (*env)->FindClass(env, "[Ljava/lang/Object;");
    if ((*env)->IsInstanceOf(env, obj, objectArray)) {
        jclass arrays = (*env)->FindClass(env, "java/util/Arrays");
        jmethodID toString = (*env)->GetStaticMethodID(env, arrays, "toString",
                "([Ljava/lang/Object;)Ljava/lang/String;");
        str = (jstring) (*env)->CallStaticObjectMethod(env, arrays, toString, obj);
    } else {
        jclass string = (*env)->FindClass(env, "java/lang/String");
        jmethodID valueOf = (*env)->GetStaticMethodID(env, string, "valueOf",
                "(Ljava/lang/Object;)Ljava/lang/String;");
        str = (jstring) (*env)->CallStaticObjectMethod(env, string, valueOf, obj);
    }
    const char *chars = (*env)->GetStringUTFChars(env, str, NULL);
    snprintf(out, TEXT_SIZE, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, str, chars);
    return out;
}

/* Prints one formatted line through System.out.println. */
static void say(JNIEnv *env, const char *format, ...) {
    char line[TEXT_SLOTS * TEXT_SIZE];
    va_list args;
    va_start(args, format);
    vsnprintf(line, sizeof line, format, args);
    va_end(args);
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jfieldID outField = (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;");
    jobject out = (*env)->GetStaticObjectField(env, system, outField);
    jclass printStream = (*env)->GetObjectClass(env, out);
    jmethodID println = (*env)->GetMethodID(env, printStream, "println", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, line));
}

#define B(z) ((z) ? "true" : "false")
#define L(j) ((long long) (j))
#define FN(pkg, cls, m) JNIEXPORT void JNICALL Java_com_king_##pkg##_##cls##_##m(JNIEnv *env, jobject self
#define NAME(cls, m) #cls "." #m

#define V0(pkg, cls, m) FN(pkg, cls, m)) { say(env, NAME(cls, m) "()"); }
#define VI(pkg, cls, m) FN(pkg, cls, m), jint a) { say(env, NAME(cls, m) "(%d)", a); }
#define VO(pkg, cls, m) FN(pkg, cls, m), jobject a) { say(env, NAME(cls, m) "(%s)", text(env, a)); }
#define VJ(pkg, cls, m) FN(pkg, cls, m), jlong a) { say(env, NAME(cls, m) "(%lld)", L(a)); }
#define VJI(pkg, cls, m) FN(pkg, cls, m), jlong a, jint b) { \
    say(env, NAME(cls, m) "(%lld, %d)", L(a), b); }
#define VJJ(pkg, cls, m) FN(pkg, cls, m), jlong a, jlong b) { \
    say(env, NAME(cls, m) "(%lld, %lld)", L(a), L(b)); }
#define VJZ(pkg, cls, m) FN(pkg, cls, m), jlong a, jboolean b) { \
    say(env, NAME(cls, m) "(%lld, %s)", L(a), B(b)); }
#define VJO(pkg, cls, m) FN(pkg, cls, m), jlong a, jobject b) { \
    say(env, NAME(cls, m) "(%lld, %s)", L(a), text(env, b)); }
#define VJJI(pkg, cls, m) FN(pkg, cls, m), jlong a, jlong b, jint c) { \
    say(env, NAME(cls, m) "(%lld, %lld, %d)", L(a), L(b), c); }
#define VJIO(pkg, cls, m) FN(pkg, cls, m), jlong a, jint b, jobject c) { \
    say(env, NAME(cls, m) "(%lld, %d, %s)", L(a), b, text(env, c)); }

/* com.king.core.NativeApplication */
FN(core, NativeApplication, create), jlong format, jstring version, jobject assets) {
    say(env, "NativeApplication.create(%lld, %s, %s)", L(format), text(env, version), text(env, assets));
}
V0(core, NativeApplication, destroy)
V0(core, NativeApplication, setAppShuttingDownFlag)
VO(core, NativeApplication, onCommand)
VI(core, NativeApplication, onSystemEvent)
VI(core, NativeApplication, onKeyDown)
VI(core, NativeApplication, onKeyUp)
V0(core, NativeApplication, onBackKeyDown)
V0(core, NativeApplication, onBackKeyUp)
FN(core, NativeApplication, onAccelerometer), jfloat x, jfloat y, jfloat z) {
    say(env, "NativeApplication.onAccelerometer(%g, %g, %g)", x, y, z);
}
FN(core, NativeApplication, safeAreaChanged), jint left, jint right, jint top, jint bottom) {
    say(env, "NativeApplication.safeAreaChanged(%d, %d, %d, %d)", left, right, top, bottom);
}
VO(core, NativeApplication, callJNIMethod)
FN(core, NativeApplication, onTextChanged), jstring value, jint cursor) {
    say(env, "NativeApplication.onTextChanged(%s, %d)", text(env, value), cursor);
}
VO(core, NativeApplication, onTextSubmit)

/* com.king.core.AppNotRespondingDetectorThread */
VJJ(core, AppNotRespondingDetectorThread, onUpdate)
FN(core, AppNotRespondingDetectorThread, onStart), jlong handler, jlong lag, jstring name) {
    say(env, "AppNotRespondingDetectorThread.onStart(%lld, %lld, %s)", L(handler), L(lag), text(env, name));
}
VJ(core, AppNotRespondingDetectorThread, onStop)

/* com.king.fan.FanImpl */
VJZ(fan, FanImpl, OnInitialized)

/* com.king.googlerv.AdProviderGMAAndroidV19 */
VJO(googlerv, AdProviderGMAAndroidV19, onAdLoaded)
VJO(googlerv, AdProviderGMAAndroidV19, onAdMetaReceived)
VJZ(googlerv, AdProviderGMAAndroidV19, onClosed)
VJIO(googlerv, AdProviderGMAAndroidV19, onError)
VJ(googlerv, AdProviderGMAAndroidV19, onPlayCompleted)

/* com.king.gma.interstitial.DefaultGMAInterstitialCallbacks */
VJO(gma_interstitial, DefaultGMAInterstitialCallbacks, onAdLoaded)
VJO(gma_interstitial, DefaultGMAInterstitialCallbacks, onAdMetaReceived)
VJZ(gma_interstitial, DefaultGMAInterstitialCallbacks, onClosed)
VJIO(gma_interstitial, DefaultGMAInterstitialCallbacks, onError)
VJIO(gma_interstitial, DefaultGMAInterstitialCallbacks, onShowError)
VJ(gma_interstitial, DefaultGMAInterstitialCallbacks, onPlayCompleted)

/* com.king.googlemv.AdProviderGoogleMediaViewV19 */
VJIO(googlemv, AdProviderGoogleMediaViewV19, onError)
VJ(googlemv, AdProviderGoogleMediaViewV19, onNativeAdClicked)
FN(googlemv, AdProviderGoogleMediaViewV19, onRequestSuccess), jlong address, jstring a, jstring b,
        jstring c, jstring d, jstring e, jstring f, jstring g) {
    say(env, "AdProviderGoogleMediaViewV19.onRequestSuccess(%lld, %s, %s, %s, %s, %s, %s, %s)", L(address),
            text(env, a), text(env, b), text(env, c), text(env, d), text(env, e), text(env, f), text(env, g));
}
VJ(googlemv, AdProviderGoogleMediaViewV19, onShowCompleted)
FN(googlemv, AdProviderGoogleMediaViewV19, onSizeUpdated), jlong address, jfloat width, jfloat height) {
    say(env, "AdProviderGoogleMediaViewV19.onSizeUpdated(%lld, %g, %g)", L(address), width, height);
}

/* com.king.kvast.ImageItem */
VJI(kvast, ImageItem, onClick)
VJJ(kvast, ImageItem, onCompleted)
VJ(kvast, ImageItem, onError)
VJJ(kvast, ImageItem, onPause)
VJJ(kvast, ImageItem, onPlay)
VJ(kvast, ImageItem, onPrefetched)
VJJI(kvast, ImageItem, onStop)

/* com.king.kvast.VideoItem */
VJI(kvast, VideoItem, onBuffering)
VJ(kvast, VideoItem, onBufferingComplete)
VJI(kvast, VideoItem, onClick)
VJJ(kvast, VideoItem, onCompleted)
VJ(kvast, VideoItem, onError)
VJJ(kvast, VideoItem, onPause)
VJJ(kvast, VideoItem, onPlay)
VJ(kvast, VideoItem, onPrefetched)
VJJI(kvast, VideoItem, onStop)
VJJ(kvast, VideoItem, onUpdate)

/* com.king.kvast.Player */
VJZ(kvast, Player, internalPause)
VJZ(kvast, Player, internalPlay)
VJI(kvast, Player, internalStop)
VJ(kvast, Player, onBackPressed)
VJZ(kvast, Player, onOrientationChanged)
VJZ(kvast, Player, onSetForeground)

/* com.king.kvast.VolumeController */
VJZ(kvast, VolumeController, onAudioRouteChanged)
VJI(kvast, VolumeController, onVolumeChanged)
