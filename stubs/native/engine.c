/*
 * The plain stand-in for the game's native engine (libjason). It keeps the Java objects handed
 * to it, prints on standard output each call the game would receive, and answers the
 * UpdateController as an updater, with no network.
 *
 * Its updates come from the folder that the direct update address names (a path, a file:// URL,
 * with or without the "port:80-" prefix), when startUpdate is given one with isdirect:
 * - the server version is the version= line of the folder's updateCfg;
 * - the update runs to 100% by a quarter at each poll of the percent; at half way, a pack file
 *   "update.pack" there is written into the data folder as update.pack, a tenth at each poll of
 *   isWritingBigPack, which answers true meanwhile;
 * - at 100%, a "patcher.apk" there is copied into the data folder as patcher.apk (the
 *   getDownLoadPatcherPathname), and isDownloadPatcherFinished is then true; else the update is
 *   finished;
 * - a missing folder, or a file that can't be written, stops the update unfinished (isUpdateing
 *   false); tryAgain starts over from the folder.
 * With no direct address there is nothing to download: the update runs to 100% and is finished.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <sys/stat.h>

static jobject g_mediaPlayer = NULL;
static jobject g_editBoxHelper = NULL;

static char g_basedir[4096] = "";
static char g_channel[256] = "";
/* The folder that updates come from, or "" for none. */
static char g_source[4096] = "";

enum { IDLE, FAILED, DOWNLOADING, WRITING, PATCHER, DONE };
static int g_phase = IDLE;
/* The update moves on by a quarter at each poll of the percent. */
static float g_percent = 0.0f;
/* The pack being written: source, target, its size and the bytes written. */
static FILE *g_packIn = NULL;
static FILE *g_packOut = NULL;
static long g_packSize = 0;
static long g_packWritten = 0;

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

/* The version=... line of <dir>/updateCfg, or "unknown". */
static void read_version(const char *dir, char *buf, size_t size)
{
	char path[4200];
	char line[512];
	FILE *file;

	snprintf(buf, size, "unknown");
	snprintf(path, sizeof(path), "%s/updateCfg", dir);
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

static void close_pack(void)
{
	if (g_packIn != NULL)
		fclose(g_packIn);
	if (g_packOut != NULL)
		fclose(g_packOut);
	g_packIn = g_packOut = NULL;
}

/* Copies the file from into to; returns 0 when it is all written. */
static int copy_file(const char *from, const char *to)
{
	char buf[8192];
	size_t n;
	int failed = 0;
	FILE *in = fopen(from, "rb");
	FILE *out = in != NULL ? fopen(to, "wb") : NULL;

	if (out == NULL) {
		if (in != NULL)
			fclose(in);
		return -1;
	}
	while ((n = fread(buf, 1, sizeof(buf), in)) > 0)
		failed |= fwrite(buf, 1, n, out) != n;
	failed |= ferror(in);
	fclose(in);
	failed |= fclose(out) != 0;
	return failed ? -1 : 0;
}

/* Starts the update over: from the source folder when there is one. */
static void begin_update(void)
{
	struct stat st;

	close_pack();
	g_percent = 0.0f;
	g_phase = g_source[0] == '\0' || (stat(g_source, &st) == 0 && S_ISDIR(st.st_mode)) ? DOWNLOADING : FAILED;
}

/* Opens the source's pack, if there is one, for writing into the data folder; 0 when none. */
static int open_pack(void)
{
	char path[4200];

	snprintf(path, sizeof(path), "%s/update.pack", g_source);
	g_packIn = g_source[0] != '\0' ? fopen(path, "rb") : NULL;
	if (g_packIn == NULL)
		return 0;
	fseek(g_packIn, 0, SEEK_END);
	g_packSize = ftell(g_packIn);
	fseek(g_packIn, 0, SEEK_SET);
	g_packWritten = 0;
	snprintf(path, sizeof(path), "%s/update.pack", g_basedir);
	g_packOut = fopen(path, "wb");
	return 1;
}

/* At 100%: the source's patch APK goes into the data folder, else the update is done. */
static void finish_update(void)
{
	char from[4200];
	char to[4200];
	struct stat st;

	snprintf(from, sizeof(from), "%s/patcher.apk", g_source);
	snprintf(to, sizeof(to), "%s/patcher.apk", g_basedir);
	if (g_source[0] == '\0' || stat(from, &st) != 0)
		g_phase = DONE;
	else
		g_phase = copy_file(from, to) == 0 ? PATCHER : FAILED;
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
	char url[4096];
	const char *source = url;

	copy_string(env, basedir, g_basedir, sizeof(g_basedir));
	copy_string(env, channel, g_channel, sizeof(g_channel));
	if (!isdirect)
		url[0] = '\0';
	else
		copy_string(env, directUpdateUrl, url, sizeof(url));
	if (strncmp(source, "port:", 5) == 0 && strchr(source, '-') != NULL)
		source = strchr(source, '-') + 1;
	if (strncmp(source, "file://", 7) == 0)
		source += 7;
	snprintf(g_source, sizeof(g_source), "%s", source);
	snprintf(line, sizeof(line), "startUpdate(");
	append_string(env, line, sizeof(line), basedir);
	strcat(line, ", ");
	append_string(env, line, sizeof(line), channel);
	strcat(line, ")");
	report(env, line);
	begin_update();
}

JNIEXPORT void JNICALL Java_com_dordenix_angelica_UpdateController_pendUpdate(JNIEnv *env, jobject self)
{
	report(env, "endUpdate()");
	close_pack();
	g_phase = IDLE;
}

/* The update module runs from start until endUpdate, reporting its finished state meanwhile;
 * a failed update has stopped. */
JNIEXPORT jboolean JNICALL Java_com_dordenix_angelica_UpdateController_pisUpdateing(JNIEnv *env, jobject self)
{
	return g_phase > FAILED ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_dordenix_angelica_UpdateController_pisUpdateingFinished(JNIEnv *env, jobject self)
{
	return g_phase == DONE ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_dordenix_angelica_UpdateController_pisDownloadPatcherFinished(JNIEnv *env, jobject self)
{
	return g_phase == PATCHER ? JNI_TRUE : JNI_FALSE;
}

/* Writes the next tenth of the pack; true while the pack is being written. */
JNIEXPORT jboolean JNICALL Java_com_dordenix_angelica_UpdateController_pisWritingBigPack(JNIEnv *env, jobject self)
{
	char buf[8192];
	long step = g_packSize / 10 + 1;
	size_t n;

	if (g_phase != WRITING)
		return JNI_FALSE;
	while (step > 0 && (n = fread(buf, 1, step < (long)sizeof(buf) ? (size_t)step : sizeof(buf), g_packIn)) > 0) {
		if (fwrite(buf, 1, n, g_packOut) != n) {
			close_pack();
			g_phase = FAILED;
			return JNI_FALSE;
		}
		g_packWritten += n;
		step -= n;
	}
	if (g_packWritten >= g_packSize) {
		g_phase = fclose(g_packOut) == 0 ? DOWNLOADING : FAILED;
		g_packOut = NULL;
		close_pack();
	}
	return JNI_TRUE;
}

JNIEXPORT jfloat JNICALL Java_com_dordenix_angelica_UpdateController_pgetUpdatePercent(JNIEnv *env, jobject self)
{
	if (g_phase != DOWNLOADING || g_percent >= 1.0f)
		return g_percent;
	g_percent += 0.25f;
	if (g_percent == 0.5f && open_pack())
		g_phase = g_packOut != NULL ? WRITING : FAILED;
	else if (g_percent >= 1.0f)
		finish_update();
	return g_percent;
}

JNIEXPORT void JNICALL Java_com_dordenix_angelica_UpdateController_ptryAgain(JNIEnv *env, jobject self)
{
	report(env, "tryAgain()");
	begin_update();
}

JNIEXPORT jstring JNICALL Java_com_dordenix_angelica_UpdateController_pgetPatcherVersion(JNIEnv *env, jobject self)
{
	char version[256];

	read_version(g_basedir, version, sizeof(version));
	return (*env)->NewStringUTF(env, version);
}

JNIEXPORT jstring JNICALL Java_com_dordenix_angelica_UpdateController_pgetStateInfo(JNIEnv *env, jobject self)
{
	static const char *states[] = { "Not started", "Update failed", "Checking for updates", "Writing the pack", "Patch downloaded", "Update finished" };

	return (*env)->NewStringUTF(env, states[g_phase]);
}

JNIEXPORT jstring JNICALL Java_com_dordenix_angelica_UpdateController_pgetCurrentVersion(JNIEnv *env, jobject self)
{
	char version[256];

	read_version(g_basedir, version, sizeof(version));
	return (*env)->NewStringUTF(env, version);
}

/* The source's version; with no source, nothing newer is served: the current version. */
JNIEXPORT jstring JNICALL Java_com_dordenix_angelica_UpdateController_pgetServerVersion(JNIEnv *env, jobject self)
{
	char version[256];

	read_version(g_source[0] != '\0' ? g_source : g_basedir, version, sizeof(version));
	return (*env)->NewStringUTF(env, version);
}

JNIEXPORT jstring JNICALL Java_com_dordenix_angelica_UpdateController_pgetDownLoadPatcherPathname(JNIEnv *env, jobject self)
{
	char path[4200];

	snprintf(path, sizeof(path), "%s/patcher.apk", g_basedir);
	return (*env)->NewStringUTF(env, path);
}
