/*
 * Stand-in for the vendor's native map engine library, which cannot be had here. It implements
 * the one native call the Java side makes, Version.getNativeVersion, answering with the
 * stand-in's own version string.
 */
#include <jni.h>

JNIEXPORT jstring JNICALL Java_com_nokia_maps_Version_getNativeVersion(JNIEnv *env, jobject self)
{
    return (*env)->NewStringUTF(env, "native-stand-in-1.0");
}
