/*
 * The plain stand-in for the game's native engine (libjason). It keeps the Java objects handed
 * to it, prints on standard output each call the game would receive, and answers the
 * UpdateController as an updater with nothing to download: once started, its check runs to 100%
 * over four polls and the update is finished.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

static jobject g_mediaPlayer = NULL;
static jobject g_editBoxHelper = NULL;

static char g_basedir[4096] = "";
static char g_channel[256] = "";
static int g_started = 0;
/* The check for updates moves on by a quarter at each poll of the percent. */
static float g_percent = 0.0f;

/* Replaces *slot with a global ref of obj. */
static void keep(JNIEnv *env, jobject *slot, jobject obj)
{
	if (*slot != NULL)
		(*env)->DeleteGlobalRef(env, *slot);
	*slot = obj != NULL ? (*env)->NewGlobalRef(env, obj) : NULL;
}

/* Copies a Java string into buf; a null string gives "". Returns 0 for a null string. */
static int copy_string(JNIEnv *env, jstring str, char *buf, size_t size)
{
	const char *chars;

	buf[0] = '\0';
	if (str == NULL)
		return 0;
	chars = (*env)->GetStringUTFChars(env, str, NULL);
	if (chars == NULL)
		return 0;
	snprintf(buf, size, "%s", chars);
	(*env)->ReleaseStringUTFChars(env, str, chars);
	return 1;
}

/* Appends a Java string quoted, or null, to buf. */
static void append_string(JNIEnv *env, char *buf, size_t size, jstring str)
{
	char chars[2048];

	if (!copy_string(env, str, chars, sizeof(chars)))
		snprintf(buf + strlen(buf), size - strlen(buf), "null");
	else
		snprintf(buf + strlen(buf), size - strlen(buf), "\"%s\"", chars);
}

/* Prints a call the game receives, and hands the same line to enginestub.EngineLog for tests. */
static void report(JNIEnv *env, const char *line)
{
	jclass log;
	jmethodID record;

	printf("engine: %s\n", line);
	fflush(stdout);
	log = (*env)->FindClass(env, "enginestub/EngineLog");
	if (log == NULL) {
		(*env)->ExceptionClear(env);
		return;
	}
	record = (*env)->GetStaticMethodID(env, log, "record", "(Ljava/lang/String;)V");
	if (record != NULL)
		(*env)->CallStaticVoidMethod(env, log, record, (*env)->NewStringUTF(env, line));
	(*env)->ExceptionClear(env);
}

/* The version=... line of <basedir>/updateCfg, or "unknown". */
static void read_version(char *buf, size_t size)
{
	char path[4200];
	char line[512];
	FILE *file;

	snprintf(buf, size, "unknown");
	snprintf(path, sizeof(path), "%s/updateCfg", g_basedir);
	file = fopen(path, "r");
	if (file == NULL)
		return;
	while (fgets(line, sizeof(line), file) != NULL) {
		if (strncmp(line, "version=", 8) == 0) {
			line[strcspn(line, "\r\n")] = '\0';
			snprintf(buf, size, "%s", line + 8);
			break;
		}
	}
	fclose(file);
}

JNIEXPORT void JNICALL Java_com_dordenix_angelica_AMediaPlayer_nativeSetMediaPlayerObject(JNIEnv *env, jclass cls, jobject player)
{
	keep(env, &g_mediaPlayer, player);
}

JNIEXPORT void JNICALL Java_com_dordenix_angelica_AUIEditBoxHelper_nativeSetEditBoxHelperObject(JNIEnv *env, jclass cls, jobject helper)
{
	keep(env, &g_editBoxHelper, helper);
}

JNIEXPORT void JNICALL Java_com_dordenix_platform_AndroidPlatform_buycallback(JNIEnv *env, jclass cls, jint pastid, jstring uuid)
{
	char line[4200];

	snprintf(line, sizeof(line), "buycallback(%d, ", (int)pastid);
	append_string(env, line, sizeof(line), uuid);
	strcat(line, ")");
	report(env, line);
}

JNIEXPORT void JNICALL Java_com_dordenix_platform_AndroidPlatform_initcallback(JNIEnv *env, jclass cls, jint state)
{
	char line[64];

	snprintf(line, sizeof(line), "initcallback(%d)", (int)state);
	report(env, line);
}

JNIEXPORT void JNICALL Java_com_dordenix_platform_AndroidPlatform_logincallback(JNIEnv *env, jclass cls, jint state, jstring pfCode, jstring userName)
{
	char line[4200];

	snprintf(line, sizeof(line), "logincallback(%d, ", (int)state);
	append_string(env, line, sizeof(line), pfCode);
	strcat(line, ", ");
	append_string(env, line, sizeof(line), userName);
	strcat(line, ")");
	report(env, line);
}

JNIEXPORT void JNICALL Java_com_dordenix_angelica_UpdateController_pstartUpdate(JNIEnv *env, jobject self, jstring basedir, jstring channel, jstring directUpdateUrl, jstring directServerlistUrl, jboolean isdirect)
{
	char line[4400];

	copy_string(env, basedir, g_basedir, sizeof(g_basedir));
	copy_string(env, channel, g_channel, sizeof(g_channel));
	snprintf(line, sizeof(line), "startUpdate(");
	append_string(env, line, sizeof(line), basedir);
	strcat(line, ", ");
	append_string(env, line, sizeof(line), channel);
	strcat(line, ")");
	report(env, line);
	/* Nothing to download: the check runs to 100% and the update is done. */
	g_started = 1;
	g_percent = 0.0f;
}

JNIEXPORT void JNICALL Java_com_dordenix_angelica_UpdateController_pendUpdate(JNIEnv *env, jobject self)
{
	report(env, "endUpdate()");
	g_started = 0;
}

/* The update module runs from start until endUpdate, reporting its finished state meanwhile. */
JNIEXPORT jboolean JNICALL Java_com_dordenix_angelica_UpdateController_pisUpdateing(JNIEnv *env, jobject self)
{
	return g_started ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_dordenix_angelica_UpdateController_pisUpdateingFinished(JNIEnv *env, jobject self)
{
	return g_started && g_percent >= 1.0f ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_dordenix_angelica_UpdateController_pisDownloadPatcherFinished(JNIEnv *env, jobject self)
{
	return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_dordenix_angelica_UpdateController_pisWritingBigPack(JNIEnv *env, jobject self)
{
	return JNI_FALSE;
}

JNIEXPORT jfloat JNICALL Java_com_dordenix_angelica_UpdateController_pgetUpdatePercent(JNIEnv *env, jobject self)
{
	if (g_started && g_percent < 1.0f)
		g_percent += 0.25f;
	return g_percent;
}

JNIEXPORT void JNICALL Java_com_dordenix_angelica_UpdateController_ptryAgain(JNIEnv *env, jobject self)
{
	report(env, "tryAgain()");
	g_started = 1;
	g_percent = 0.0f;
}

JNIEXPORT jstring JNICALL Java_com_dordenix_angelica_UpdateController_pgetPatcherVersion(JNIEnv *env, jobject self)
{
	char version[256];

	read_version(version, sizeof(version));
	return (*env)->NewStringUTF(env, version);
}

JNIEXPORT jstring JNICALL Java_com_dordenix_angelica_UpdateController_pgetStateInfo(JNIEnv *env, jobject self)
{
	return (*env)->NewStringUTF(env, !g_started ? "Not started" : g_percent < 1.0f ? "Checking for updates" : "Update finished");
}

JNIEXPORT jstring JNICALL Java_com_dordenix_angelica_UpdateController_pgetCurrentVersion(JNIEnv *env, jobject self)
{
	char version[256];

	read_version(version, sizeof(version));
	return (*env)->NewStringUTF(env, version);
}

/* Nothing newer is served, so the server has the current version. */
JNIEXPORT jstring JNICALL Java_com_dordenix_angelica_UpdateController_pgetServerVersion(JNIEnv *env, jobject self)
{
	char version[256];

	read_version(version, sizeof(version));
	return (*env)->NewStringUTF(env, version);
}

JNIEXPORT jstring JNICALL Java_com_dordenix_angelica_UpdateController_pgetDownLoadPatcherPathname(JNIEnv *env, jobject self)
{
	char path[4200];

	snprintf(path, sizeof(path), "%s/patcher.apk", g_basedir);
	return (*env)->NewStringUTF(env, path);
}
