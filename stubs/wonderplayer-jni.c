/*
 * Stand-in for the native player engine behind com.mellador.media.WonderPlayer, built as
 * libwonderplayer-jni.so. It decodes and draws nothing: it keeps what the calls give it (status,
 * position, surface and its size) and reports changes back through WonderPlayer's
 * native...Update methods, as the engine's callbacks do. Duration is always 0.
 * libglib-wraps.so and libplayback.so, which WonderPlayer loads first, are empty libraries.
 */
#include <jni.h>
#include <string.h>

/* Player's EPlayerStatus_ values */
enum { IDLE = 0, PLAYING = 4, PAUSED = 5, STOPPED = 6, INVALID_URL = 10 };

static struct {
	jobject surface;
	int status;
	int passed_sec;
	int buffer_percent;
	int width;
	int height;
} engine;

static void callback(JNIEnv *env, jobject thiz, const char *name, const char *sig, int a, int b)
{
	jmethodID method = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), name, sig);
	(*env)->CallVoidMethod(env, thiz, method, a, b);
}

static void set_status(JNIEnv *env, jobject thiz, int status)
{
	engine.status = status;
	callback(env, thiz, "nativePlayerStatusUpdate", "(I)V", status, 0);
}

static void keep_surface(JNIEnv *env, jobject surface)
{
	if (engine.surface != NULL) {
		(*env)->DeleteGlobalRef(env, engine.surface);
	}
	engine.surface = surface == NULL ? NULL : (*env)->NewGlobalRef(env, surface);
}

JNIEXPORT jboolean JNICALL Java_com_mellador_media_WonderPlayer_nInit(JNIEnv *env, jobject thiz,
		jstring workspace, jstring socketName, jstring httpUserAgent, jobject surface)
{
	keep_surface(env, surface);
	return surface != NULL;
}

JNIEXPORT void JNICALL Java_com_mellador_media_WonderPlayer_nStart(JNIEnv *env, jobject thiz,
		jstring url, jint pos)
{
	if (url == NULL || (*env)->GetStringLength(env, url) == 0) {
		set_status(env, thiz, INVALID_URL);
		return;
	}
	engine.passed_sec = pos;
	engine.buffer_percent = 100;
	set_status(env, thiz, PLAYING);
	callback(env, thiz, "nativePlayerBufferPercentUpdate", "(I)V", engine.buffer_percent, 0);
}

JNIEXPORT void JNICALL Java_com_mellador_media_WonderPlayer_nPlay(JNIEnv *env, jobject thiz)
{
	set_status(env, thiz, PLAYING);
}

JNIEXPORT void JNICALL Java_com_mellador_media_WonderPlayer_nSeekTo(JNIEnv *env, jobject thiz, jint sec)
{
	engine.passed_sec = sec;
}

JNIEXPORT void JNICALL Java_com_mellador_media_WonderPlayer_nPause(JNIEnv *env, jobject thiz)
{
	set_status(env, thiz, PAUSED);
}

JNIEXPORT void JNICALL Java_com_mellador_media_WonderPlayer_nStop(JNIEnv *env, jobject thiz)
{
	set_status(env, thiz, STOPPED);
}

JNIEXPORT jint JNICALL Java_com_mellador_media_WonderPlayer_nGetPassedSec(JNIEnv *env, jobject thiz)
{
	return engine.passed_sec;
}

JNIEXPORT jint JNICALL Java_com_mellador_media_WonderPlayer_nGetDuration(JNIEnv *env, jobject thiz)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_mellador_media_WonderPlayer_nGetBufferPercentage(JNIEnv *env, jobject thiz)
{
	return engine.buffer_percent;
}

JNIEXPORT jint JNICALL Java_com_mellador_media_WonderPlayer_nGetPlayerStatus(JNIEnv *env, jobject thiz)
{
	return engine.status;
}

JNIEXPORT void JNICALL Java_com_mellador_media_WonderPlayer_nDestroy(JNIEnv *env, jobject thiz)
{
	set_status(env, thiz, IDLE);
}

JNIEXPORT void JNICALL Java_com_mellador_media_WonderPlayer_nUpdateSurface(JNIEnv *env, jobject thiz,
		jint x, jint y, jint width, jint height, jobject surface)
{
	keep_surface(env, surface);
	engine.width = width;
	engine.height = height;
	callback(env, thiz, "nativePlayerVideoSizeUpdate", "(II)V", width, height);
}

JNIEXPORT void JNICALL Java_com_mellador_media_WonderPlayer_nAVSuspend(JNIEnv *env, jobject thiz)
{
	set_status(env, thiz, PAUSED);
}

JNIEXPORT void JNICALL Java_com_mellador_media_WonderPlayer_nAVResume(JNIEnv *env, jobject thiz)
{
	set_status(env, thiz, PLAYING);
}

JNIEXPORT void JNICALL Java_com_mellador_media_WonderPlayer_nDeInit(JNIEnv *env, jobject thiz)
{
	keep_surface(env, NULL);
	memset(&engine, 0, sizeof(engine));
}

JNIEXPORT jint JNICALL Java_com_mellador_media_WonderPlayer_nGetheight(JNIEnv *env, jobject thiz)
{
	return engine.height;
}

JNIEXPORT jint JNICALL Java_com_mellador_media_WonderPlayer_nGetwidth(JNIEnv *env, jobject thiz)
{
	return engine.width;
}

JNIEXPORT void JNICALL Java_com_mellador_media_WonderPlayer_nSetVideoMode(JNIEnv *env, jobject thiz, jint mode)
{
}
