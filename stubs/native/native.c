/*
 * Stand-in for the MC95 scan head's native library "native" (libnative.so), which
 * com.zenvidex.android.MC95Scan loads in its static block. Without the device there is no scan
 * head: every call succeeds and nothing is ever read (getReceiveArray gives an empty string).
 */
#include <jni.h>

JNIEXPORT jint JNICALL Java_com_zenvidex_android_MC95Scan_initFromJNI(JNIEnv *env, jobject obj) {
	return 0;
}

JNIEXPORT jint JNICALL Java_com_zenvidex_android_MC95Scan_exitFromJNI(JNIEnv *env, jobject obj) {
	return 0;
}

JNIEXPORT jint JNICALL Java_com_zenvidex_android_MC95Scan_ioctlFromJNI(JNIEnv *env, jobject obj, jint cmd) {
	return 0;
}

JNIEXPORT jint JNICALL Java_com_zenvidex_android_MC95Scan_getIntCountFromJNI(JNIEnv *env, jobject obj) {
	return 0;
}

JNIEXPORT jstring JNICALL Java_com_zenvidex_android_MC95Scan_getReceiveArray(JNIEnv *env, jobject obj) {
	return (*env)->NewStringUTF(env, "");
}
