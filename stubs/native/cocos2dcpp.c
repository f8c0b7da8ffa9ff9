/*
 * Stand-in for the game's native (C++) half, libcocos2dcpp: every native method of the Java
 * sources, each logging its call as "Name arg1 arg2 ..." through android.util.Log, tag "native".
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

typedef struct {
    char text[4096];
    size_t len;
} Line;

static void add(Line *line, const char *part) {
    size_t n = strlen(part);
    if (line->len + n + 2 >= sizeof(line->text)) {
        n = sizeof(line->text) - line->len - 2;
    }
    if (line->len > 0) {
        line->text[line->len++] = ' ';
    }
    memcpy(line->text + line->len, part, n);
    line->len += n;
    line->text[line->len] = '\0';
}

static void addString(JNIEnv *env, Line *line, jstring value) {
    if (value == NULL) {
        add(line, "null");
        return;
    }
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    add(line, chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
}

static void addLong(Line *line, long long value) {
    char buf[32];
    snprintf(buf, sizeof(buf), "%lld", value);
    add(line, buf);
}

static void addFloat(Line *line, float value) {
    char buf[32];
    snprintf(buf, sizeof(buf), "%g", value);
    add(line, buf);
}

static void start(Line *line, const char *name) {
    line->len = 0;
    line->text[0] = '\0';
    add(line, name);
}

static void emit(JNIEnv *env, Line *line) {
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring tag = (*env)->NewStringUTF(env, "native");
    jstring msg = (*env)->NewStringUTF(env, line->text);
    (*env)->CallStaticIntMethod(env, log, i, tag, msg);
    (*env)->DeleteLocalRef(env, msg);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, log);
}

static void logName(JNIEnv *env, const char *name) {
    Line line;
    start(&line, name);
    emit(env, &line);
}

static void logStrings(JNIEnv *env, const char *name, int count, jstring a, jstring b, jstring c) {
    Line line;
    start(&line, name);
    jstring args[3] = {a, b, c};
    for (int k = 0; k < count; k++) {
        addString(env, &line, args[k]);
    }
    emit(env, &line);
}

#define GP(name) Java_com_calririx_magneticjigsaw_GravityPuzzle_##name
#define IAP(name) Java_com_calririx_magneticjigsaw_IAPWrapper_##name

JNIEXPORT void JNICALL GP(SetAdvId)(JNIEnv *env, jobject self, jstring id) {
    logStrings(env, "SetAdvId", 1, id, NULL, NULL);
}

JNIEXPORT void JNICALL GP(SetPushToken)(JNIEnv *env, jobject self, jstring token) {
    logStrings(env, "SetPushToken", 1, token, NULL, NULL);
}

JNIEXPORT void JNICALL GP(NativeRealPause)(JNIEnv *env, jobject self) {
    logName(env, "NativeRealPause");
}

JNIEXPORT void JNICALL GP(NativeRealForeground)(JNIEnv *env, jobject self) {
    logName(env, "NativeRealForeground");
}

JNIEXPORT void JNICALL GP(CustomPhotoCompleted)(JNIEnv *env, jobject self, jlong uid, jint width, jint height) {
    Line line;
    start(&line, "CustomPhotoCompleted");
    addLong(&line, uid);
    addLong(&line, width);
    addLong(&line, height);
    emit(env, &line);
}

JNIEXPORT void JNICALL GP(ShowRaterDialogNative)(JNIEnv *env, jobject self) {
    logName(env, "ShowRaterDialogNative");
}

JNIEXPORT void JNICALL GP(CheckFBIcon)(JNIEnv *env, jobject self, jint count) {
    Line line;
    start(&line, "CheckFBIcon");
    addLong(&line, count);
    emit(env, &line);
}

JNIEXPORT void JNICALL GP(FacebookLogined)(JNIEnv *env, jobject self, jstring fbId) {
    logStrings(env, "FacebookLogined", 1, fbId, NULL, NULL);
}

JNIEXPORT void JNICALL GP(FacebookUnlogined)(JNIEnv *env, jobject self) {
    logName(env, "FacebookUnlogined");
}

JNIEXPORT void JNICALL GP(UpdatedFacebookData)(JNIEnv *env, jobject self, jstring name, jstring data) {
    logStrings(env, "UpdatedFacebookData", 2, name, data, NULL);
}

JNIEXPORT void JNICALL GP(AddFbFriend)(JNIEnv *env, jobject self, jstring fbId, jstring name, jstring data) {
    logStrings(env, "AddFbFriend", 3, fbId, name, data);
}

JNIEXPORT void JNICALL GP(AllFriendsAdded)(JNIEnv *env, jobject self) {
    logName(env, "AllFriendsAdded");
}

JNIEXPORT void JNICALL GP(EnterCodeParse)(JNIEnv *env, jobject self, jstring code) {
    logStrings(env, "EnterCodeParse", 1, code, NULL, NULL);
}

JNIEXPORT void JNICALL GP(VideoAdCompleted)(JNIEnv *env, jobject self) {
    logName(env, "VideoAdCompleted");
}

JNIEXPORT void JNICALL GP(SetVideoAdAvailable)(JNIEnv *env, jobject self) {
    logName(env, "SetVideoAdAvailable");
}

JNIEXPORT void JNICALL IAP(IAPNativeInitCompleted)(JNIEnv *env, jclass cls) {
    logName(env, "IAPNativeInitCompleted");
}

JNIEXPORT void JNICALL IAP(IAPNativeInitFailed)(JNIEnv *env, jclass cls, jstring reason) {
    logStrings(env, "IAPNativeInitFailed", 1, reason, NULL, NULL);
}

JNIEXPORT void JNICALL IAP(IAPNativeProductDownloaded)(JNIEnv *env, jclass cls, jstring sku, jstring title,
        jstring desc, jstring price, jfloat priceVal) {
    Line line;
    start(&line, "IAPNativeProductDownloaded");
    addString(env, &line, sku);
    addString(env, &line, title);
    addString(env, &line, desc);
    addString(env, &line, price);
    addFloat(&line, priceVal);
    emit(env, &line);
}

JNIEXPORT void JNICALL IAP(IAPNativeProductsDownloadFailed)(JNIEnv *env, jclass cls) {
    logName(env, "IAPNativeProductsDownloadFailed");
}

JNIEXPORT void JNICALL IAP(IAPNativeProductPurchased)(JNIEnv *env, jclass cls, jstring sku, jboolean sendToServer) {
    Line line;
    start(&line, "IAPNativeProductPurchased");
    addString(env, &line, sku);
    add(&line, sendToServer ? "true" : "false");
    emit(env, &line);
}

JNIEXPORT void JNICALL IAP(IAPNativeProductPurchaseFailed)(JNIEnv *env, jclass cls, jstring sku, jstring reason) {
    logStrings(env, "IAPNativeProductPurchaseFailed", 2, sku, reason, NULL);
}

JNIEXPORT void JNICALL Java_com_calririx_magneticjigsaw_GPAnalytics_YandexSendPurchase(JNIEnv *env, jclass cls,
        jstring sku, jstring currency, jstring price) {
    logStrings(env, "YandexSendPurchase", 3, sku, currency, price);
}
