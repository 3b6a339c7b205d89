/*
 * Stand-in for the app's native library libkknative (outside code that cannot be had): it gives
 * com.elvara.android.utils.GenToken.getToken2(payload, timestamp, key) a keyed token, the 64-bit
 * FNV-1a hash of "payload|timestamp|key" as 16 lower-case hex digits. Built by the pom with gcc.
 */
#include <jni.h>
#include <stdio.h>

static unsigned long long hash(JNIEnv *env, jstring s, unsigned long long h) {
	const char *c = s == NULL ? "" : (*env)->GetStringUTFChars(env, s, NULL);
	for (const char *p = c; *p; p++) {
		h = (h ^ (unsigned char) *p) * 1099511628211ULL;
	}
	if (s != NULL) {
		(*env)->ReleaseStringUTFChars(env, s, c);
	}
	return (h ^ '|') * 1099511628211ULL;
}

JNIEXPORT jstring JNICALL Java_com_elvara_android_utils_GenToken_getToken2(JNIEnv *env, jobject self,
		jstring payload, jstring timestamp, jstring key) {
	char out[17];
	unsigned long long h = hash(env, key, hash(env, timestamp, hash(env, payload, 14695981039346656037ULL)));
	snprintf(out, sizeof out, "%016llx", h);
	return (*env)->NewStringUTF(env, out);
}
