/*
 * Stand-in for the MTR native library (the product's own network probe, which can't be had):
 * built into libmtr.so; each native method of the MTR interface hands its call to natives.MtrNative.
 */
#define ENGINE "natives/MtrNative"
#include "natives.h"

#define F(name) JNIEXPORT JNICALL Java_com_landaren_mtr_MiHoYoMTRInterface_##name

void F(EnableDebugLogger)(JNIEnv *env, jclass k, jboolean enable)
    CALL_VOID("enableDebugLogger", "(Z)V", enable)
void F(SetMTRConfig)(JNIEnv *env, jclass k, jstring config)
    CALL_VOID("setConfig", "(" S ")V", config)
void F(SetUrlCheckConfig)(JNIEnv *env, jclass k, jstring config)
    CALL_VOID("setConfig", "(" S ")V", config)
jint F(RequestMTRTaskID)(JNIEnv *env, jclass k)
    CALL_RET(Int, jint, "requestTaskId", "()I")
jint F(RequestUrlUsageTaskID)(JNIEnv *env, jclass k)
    CALL_RET(Int, jint, "requestTaskId", "()I")
void F(StopMTRTask)(JNIEnv *env, jclass k, jint id)
    CALL_VOID("stop", "(I)V", id)
void F(StopUrlUsageTask)(JNIEnv *env, jclass k, jint id)
    CALL_VOID("stop", "(I)V", id)
jstring F(DoMTRSync)(JNIEnv *env, jclass k, jint id, jstring host, jint interval, jint count, jfloat timeout, jint abortCount, jint maxTTL)
    CALL_RET(Object, jstring, "doMTR", "(I" S "IIDII)" S, id, host, interval, count, (jdouble) timeout, abortCount, maxTTL)
jstring F(CheckUrlUsageSync)(JNIEnv *env, jclass k, jint id, jstring url, jstring destIP, jint interval, jint count, jfloat timeout, jint abortCount, jboolean checkAll)
    CALL_RET(Object, jstring, "checkUrlUsage", "(I" S S "IIDIZ)" S, id, url, destIP, interval, count, (jdouble) timeout, abortCount, checkAll)
