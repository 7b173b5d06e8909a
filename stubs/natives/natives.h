/*
 * Shared by the native library stand-ins (sophon.c, telemetry.c, mtr.c): each JNI entry point hands
 * its arguments to a static method of the stand-in's Kotlin half (ENGINE), which does the work.
 */
#include <jni.h>

static jmethodID engine(JNIEnv *env, jclass *cls, const char *name, const char *sig) {
    *cls = (*env)->FindClass(env, ENGINE);
    return *cls ? (*env)->GetStaticMethodID(env, *cls, name, sig) : NULL;
}

#define CALL_VOID(name, sig, ...) { jclass c_; jmethodID m_ = engine(env, &c_, name, sig); \
    if (m_) (*env)->CallStaticVoidMethod(env, c_, m_, ##__VA_ARGS__); }
#define CALL_RET(Kind, type, name, sig, ...) { jclass c_; jmethodID m_ = engine(env, &c_, name, sig); \
    return m_ ? (*env)->CallStatic##Kind##Method(env, c_, m_, ##__VA_ARGS__) : (type) 0; }
#define S "Ljava/lang/String;"
