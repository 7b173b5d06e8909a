/*
 * Stand-in for the sophon native library (the product's own download engine, which can't be had):
 * built into libsophon.so; each GEN_JNI entry point hands its call to natives.SophonNative.
 */
#define ENGINE "natives/SophonNative"
#include "natives.h"

#define F(name) JNIEXPORT JNICALL Java_com_landaren_sophon_base_natives_GEN_1JNI_com_1landaren_1sophon_1SophonImpl_1##name

void F(nativeInitEnv)(JNIEnv *env, jclass k, jstring appPath, jlong port, jlong level)
    CALL_VOID("initEnv", "(" S "JJ)V", appPath, port, level)
void F(nativeSetConfig)(JNIEnv *env, jclass k, jstring config)
    CALL_VOID("setConfig", "(" S ")V", config)
jstring F(nativeSetDownloadList)(JNIEnv *env, jclass k, jstring list, jstring groupId)
    CALL_RET(Object, jstring, "setDownloadList", "(" S S ")" S, list, groupId)
jstring F(nativeSetUploadList)(JNIEnv *env, jclass k, jstring list, jstring groupId)
    CALL_RET(Object, jstring, "setUploadList", "(" S S ")" S, list, groupId)
void F(nativeCancel)(JNIEnv *env, jclass k, jstring groupId)
    CALL_VOID("cancel", "(" S ")V", groupId)
void F(cancelUpload)(JNIEnv *env, jclass k, jstring groupId)
    CALL_VOID("cancel", "(" S ")V", groupId)
void F(nativeReportToKibana)(JNIEnv *env, jclass k, jstring json)
    CALL_VOID("reportToKibana", "(" S ")V", json)
void F(nativeReportToLogUpload)(JNIEnv *env, jclass k, jstring json)
    CALL_VOID("reportToLogUpload", "(" S ")V", json)
