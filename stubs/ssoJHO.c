/*
 * STAND-IN for the SSO agent's native library ssoJHO, which can't be had here: the agent is a
 * host program and is not rebuilt. It implements only the native methods that the helper
 * (002_ho) calls, hands out distinct handles, and prints what the helper sends to the agent
 * through the JVM's own System.out, one line each, so that a caller can read it.
 *
 * Settings come from the environment: nativeGetIntSetting reads the variable of the setting's
 * name; SSOJHO_TRACE_LEVEL is the trace level (errors only, 200, when unset);
 * SSOJHO_MAX_APPLET_LOAD_TIME is the applet load time in seconds (30 when unset).
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

static jint next_handle = 0x1000;

static jint new_handle(void) {
    return __sync_add_and_fetch(&next_handle, 0x10);
}

static int env_int(const char *name, int fallback) {
    const char *value = getenv(name);
    return (value != NULL && *value != '\0') ? atoi(value) : fallback;
}

/* Prints "<what> <handle>: <text>" through System.out. */
static void agent_print(JNIEnv *env, const char *what, jint handle, jstring text) {
    char head[96];
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jfieldID out_id = (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;");
    jobject out = (*env)->GetStaticObjectField(env, system, out_id);
    jclass stream = (*env)->GetObjectClass(env, out);
    jstring line;
    snprintf(head, sizeof head, "%s %x: ", what, (unsigned) handle);
    line = (*env)->NewStringUTF(env, head);
    if (text != NULL) {
        jmethodID concat = (*env)->GetMethodID(env, (*env)->FindClass(env, "java/lang/String"), "concat",
                                               "(Ljava/lang/String;)Ljava/lang/String;");
        line = (jstring) (*env)->CallObjectMethod(env, line, concat, text);
    }
    (*env)->CallVoidMethod(env, out, (*env)->GetMethodID(env, stream, "println", "(Ljava/lang/String;)V"), line);
}

/* Jho */
JNIEXPORT jboolean JNICALL Java_com_brinotec_vgo_ho_Jho_nativeEnableJHO(JNIEnv *env, jobject self, jboolean applet) {
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_brinotec_vgo_ho_Jho_nativeDisableJHO(JNIEnv *env, jobject self, jint handle) {
    agent_print(env, "disabled", handle, NULL);
}

JNIEXPORT jint JNICALL Java_com_brinotec_vgo_ho_Jho_nativeGetJHOAttachDelay(JNIEnv *env, jobject self) {
    return 0;
}

JNIEXPORT jint JNICALL Java_com_brinotec_vgo_ho_Jho_nativeGetIntSetting(JNIEnv *env, jobject self, jstring name, jint fallback) {
    const char *chars = (*env)->GetStringUTFChars(env, name, NULL);
    jint value = env_int(chars, fallback);
    (*env)->ReleaseStringUTFChars(env, name, chars);
    return value;
}

JNIEXPORT jint JNICALL Java_com_brinotec_vgo_ho_Jho_nativeCreateShadowWindow(JNIEnv *env, jobject self, jint parent, jstring title) {
    jint handle = new_handle();
    agent_print(env, "shadow", handle, title);
    return handle;
}

JNIEXPORT jboolean JNICALL Java_com_brinotec_vgo_ho_Jho_nativeDestroyShadowWindow(JNIEnv *env, jobject self, jint handle) {
    agent_print(env, "destroyed", handle, NULL);
    return JNI_TRUE;
}

/* ApplicationWindow */
/* One handle a window: the same window always gets the same handle. */
static jobject windows[256];
static jint window_handles[256];
static int window_count = 0;

JNIEXPORT jint JNICALL Java_com_brinotec_vgo_ho_ApplicationWindow_nativeGetWindowHandle(JNIEnv *env, jobject self, jobject window, jstring java_home) {
    int i;
    for (i = 0; i < window_count; i++)
        if ((*env)->IsSameObject(env, windows[i], window)) return window_handles[i];
    if (window_count == 256) return -1;
    windows[window_count] = (*env)->NewGlobalRef(env, window);
    window_handles[window_count] = new_handle();
    return window_handles[window_count++];
}

JNIEXPORT jint JNICALL Java_com_brinotec_vgo_ho_ApplicationWindow_nativeCreateJhoHelperWindow(JNIEnv *env, jobject self, jint handle, jobject queue) {
    return new_handle();
}

JNIEXPORT jint JNICALL Java_com_brinotec_vgo_ho_ApplicationWindow_nativeGetJhoHelperWindowHandle(JNIEnv *env, jobject self, jint handle) {
    return handle + 1;
}

JNIEXPORT void JNICALL Java_com_brinotec_vgo_ho_ApplicationWindow_nativeNotifyvGO(JNIEnv *env, jobject self, jint handle) {
    agent_print(env, "attached", handle, NULL);
}

JNIEXPORT void JNICALL Java_com_brinotec_vgo_ho_ApplicationWindow_nativeSendCompName(JNIEnv *env, jobject self, jstring name, jint handle) {
    agent_print(env, "comp", handle, name);
}

JNIEXPORT void JNICALL Java_com_brinotec_vgo_ho_ApplicationWindow_nativeSendText(JNIEnv *env, jobject self, jstring text, jint handle) {
    agent_print(env, "text", handle, text);
}

/* FileLogger */
JNIEXPORT jboolean JNICALL Java_com_brinotec_vgo_ho_FileLogger_nativeIsVgoTraceLevelEnabled(JNIEnv *env, jobject self, jint level) {
    return level <= env_int("SSOJHO_TRACE_LEVEL", 200) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jlong JNICALL Java_com_brinotec_vgo_ho_FileLogger_nativeVgoTraceEvent(JNIEnv *env, jobject self, jstring file, jint line, jint level, jstring message) {
    const char *chars = (*env)->GetStringUTFChars(env, message, NULL);
    fprintf(stderr, "[ssoJHO %d] %s", (int) level, chars);
    fflush(stderr);
    (*env)->ReleaseStringUTFChars(env, message, chars);
    return 0;
}

/* WindowListenerBase */
JNIEXPORT jint JNICALL Java_com_brinotec_vgo_ho_WindowListenerBase_nativeGetMaxAppletLoadTime(JNIEnv *env, jobject self) {
    return env_int("SSOJHO_MAX_APPLET_LOAD_TIME", 30);
}
