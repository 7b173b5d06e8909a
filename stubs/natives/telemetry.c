/*
 * Stand-in for the telemetry native library (the product's own reporting engine, which can't be
 * had): built into libtelemetry.so; each GEN_JNI entry point hands its call to natives.TelemetryNative.
 */
#define ENGINE "natives/TelemetryNative"
#include "natives.h"

#define F(name) JNIEXPORT JNICALL Java_com_landaren_telemetry_base_natives_GEN_1JNI_com_1landaren_1telemetry_1##name

void F(TelemetryImpl_1nativeInitEnv)(JNIEnv *env, jclass k, jlong level, jlong dest)
    CALL_VOID("initEnv", "(JJ)V", level, dest)
void F(TelemetryImpl_1nativeSetConfig)(JNIEnv *env, jclass k, jstring yaml)
    CALL_VOID("setConfig", "(" S ")V", yaml)
void F(TelemetryImpl_1nativeStartKibanaService)(JNIEnv *env, jclass k, jstring yaml)
    CALL_VOID("startService", "(" S S ")V", (*env)->NewStringUTF(env, "kibana"), yaml)
void F(TelemetryImpl_1nativeStopKibanaService)(JNIEnv *env, jclass k, jstring yaml)
    CALL_VOID("stopService", "(" S ")V", (*env)->NewStringUTF(env, "kibana"))
void F(TelemetryImpl_1nativeStartLogUploadService)(JNIEnv *env, jclass k, jstring yaml)
    CALL_VOID("startService", "(" S S ")V", (*env)->NewStringUTF(env, "log_upload"), yaml)
void F(TelemetryImpl_1nativeStopLogUploadService)(JNIEnv *env, jclass k, jstring yaml)
    CALL_VOID("stopService", "(" S ")V", (*env)->NewStringUTF(env, "log_upload"))
void F(TelemetryImpl_1nativeReportToKibana)(JNIEnv *env, jclass k, jstring type, jstring json, jint priority, jboolean flush)
    CALL_VOID("report", "(" S S S ")V", (*env)->NewStringUTF(env, "kibana"), type, json)
void F(TelemetryImpl_1nativeReportToLogUpload)(JNIEnv *env, jclass k, jstring type, jstring json, jint priority, jboolean flush)
    CALL_VOID("report", "(" S S S ")V", (*env)->NewStringUTF(env, "log_upload"), type, json)
void F(TelemetryUrlFetcherImpl_1onURLFetchComplete)(JNIEnv *env, jclass k, jlong ptr, jobject caller, jstring response, jint code)
    CALL_VOID("onURLFetchComplete", "(J" S "I)V", ptr, response, code)
