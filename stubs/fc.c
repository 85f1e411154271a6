/* Stand-in of libfc, the native game engine and renderer (not rebuilt). It prints and keeps each call, one line each;
   shop("log") answers what it kept since the last "log". step() answers 0 once init has come; shop answers null. */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <string.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char record[65536];
static int loaded;

static void keep(const char *call, const char *arg) {
	pthread_mutex_lock(&lock);
	printf("libfc: %s %s\n", call, arg);
	fflush(stdout);
	if (strlen(record) + strlen(call) + strlen(arg) + 3 > sizeof record) record[0] = 0;
	strcat(strcat(strcat(strcat(record, call), " "), arg), "\n");
	pthread_mutex_unlock(&lock);
}

static void keepInt(const char *call, int n) {
	char s[16];
	sprintf(s, "%d", n);
	keep(call, s);
}

JNIEXPORT void JNICALL Java_com_brisanix_ssz_fc_init(JNIEnv *env, jclass c, jint x, jint y, jstring path, jobject am) {
	const char *p = (*env)->GetStringUTFChars(env, path, NULL);
	char s[4096];
	snprintf(s, sizeof s, "%d %d %s", x, y, p);
	(*env)->ReleaseStringUTFChars(env, path, p);
	keep("init", s);
	loaded = 1;
}

JNIEXPORT jint JNICALL Java_com_brisanix_ssz_fc_step(JNIEnv *env, jclass c) {
	keep("step", "");
	return !loaded;
}

JNIEXPORT jint JNICALL Java_com_brisanix_ssz_fc_controlFlags(JNIEnv *env, jclass c, jint flags) {
	keepInt("controlFlags", flags);
	return 0;
}

JNIEXPORT void JNICALL Java_com_brisanix_ssz_fc_input(JNIEnv *env, jclass c, jint action) {
	keepInt("input", action);
}

JNIEXPORT jstring JNICALL Java_com_brisanix_ssz_fc_shop(JNIEnv *env, jclass c, jstring o) {
	const char *s = (*env)->GetStringUTFChars(env, o, NULL);
	jstring answer = NULL;
	if (strcmp(s, "log") == 0) {
		pthread_mutex_lock(&lock);
		answer = (*env)->NewStringUTF(env, record);
		record[0] = 0;
		pthread_mutex_unlock(&lock);
	} else {
		keep("shop", s);
	}
	(*env)->ReleaseStringUTFChars(env, o, s);
	return answer;
}
