/* Native side of com.taldelor.live.audioplayer.EasyAudioPlayer: decodes through libsndfile and
 * plays one file at a time, calling back the object that last opened a file. */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <sndfile.h>

#define CHUNK_FRAMES 1024
#define FN(name) Java_com_taldelor_live_audioplayer_EasyAudioPlayer_##name

void audio_out(const short *pcm, long frames, int channels, int rate);

static JavaVM *vm;
static jobject player;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t wake = PTHREAD_COND_INITIALIZER;
static pthread_t thread;
static SNDFILE *file;
static SF_INFO info;
static int has_thread, playing, paused, stopping, looping;
static float volume = 1.0f;
static double speed = 1.0;

static double speed_of(jint level)
{
    return 1 + 0.25 * level;
}

static sf_count_t frame_of(jlong ms, int rate)
{
    return ms * rate / 1000;
}

/* The open file's time in ms at the given frame. */
static jint ms_of(sf_count_t frame)
{
    return (jint) (frame * 1000 / info.samplerate);
}

/* Calls a void method of the player with the lock released. */
static void call_player(JNIEnv *env, jmethodID method)
{
    pthread_mutex_unlock(&lock);
    (*env)->CallVoidMethod(env, player, method);
    pthread_mutex_lock(&lock);
}

static void *play_thread(void *unused)
{
    JNIEnv *env;
    int channels = info.channels;
    short *buf = malloc(sizeof(short) * CHUNK_FRAMES * channels);
    (*vm)->AttachCurrentThread(vm, (void **) &env, NULL);
    jclass cls = (*env)->GetObjectClass(env, player);
    jmethodID on_pcm = (*env)->GetMethodID(env, cls, "onPCMData", "([BII)V");
    jmethodID on_end = (*env)->GetMethodID(env, cls, "onEndofStream", "()V");
    jmethodID on_complete = (*env)->GetMethodID(env, cls, "onComplete", "()V");
    pthread_mutex_lock(&lock);
    while (!stopping) {
        if (paused) {
            pthread_cond_wait(&wake, &lock);
            continue;
        }
        sf_count_t at = sf_seek(file, 0, SEEK_CUR);
        sf_count_t frames = sf_readf_short(file, buf, CHUNK_FRAMES);
        if (frames <= 0) {
            call_player(env, on_end);
            if (!looping) {
                call_player(env, on_complete);
                break;
            }
            sf_seek(file, 0, SEEK_SET);
            continue;
        }
        int rate = (int) (info.samplerate * speed);
        jint position = ms_of(at), length = (jint) frames * channels * 2;
        for (long i = 0; i < frames * channels; i++) {
            buf[i] = (short) (buf[i] * volume);
        }
        pthread_mutex_unlock(&lock);
        jbyteArray data = (*env)->NewByteArray(env, length);
        (*env)->SetByteArrayRegion(env, data, 0, length, (const jbyte *) buf);
        (*env)->CallVoidMethod(env, player, on_pcm, data, position, length);
        (*env)->DeleteLocalRef(env, data);
        audio_out(buf, frames, channels, rate);
        pthread_mutex_lock(&lock);
    }
    playing = 0;
    pthread_mutex_unlock(&lock);
    free(buf);
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

JNIEXPORT void JNICALL FN(nativeClose)(JNIEnv *env, jobject obj)
{
    pthread_mutex_lock(&lock);
    stopping = 1;
    pthread_cond_broadcast(&wake);
    pthread_mutex_unlock(&lock);
    if (has_thread) {
        pthread_join(thread, NULL);
        has_thread = 0;
    }
    pthread_mutex_lock(&lock);
    if (file) {
        sf_close(file);
        file = NULL;
    }
    stopping = paused = 0;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jboolean JNICALL FN(nativeOpen)(JNIEnv *env, jobject obj, jstring path, jint start_ms)
{
    FN(nativeClose)(env, obj);
    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    pthread_mutex_lock(&lock);
    file = sf_open(name, SFM_READ, &info);
    (*env)->ReleaseStringUTFChars(env, path, name);
    if (file) {
        (*env)->GetJavaVM(env, &vm);
        if (player) {
            (*env)->DeleteGlobalRef(env, player);
        }
        player = (*env)->NewGlobalRef(env, obj);
        sf_seek(file, frame_of(start_ms, info.samplerate), SEEK_SET);
    }
    pthread_mutex_unlock(&lock);
    return file != NULL;
}

JNIEXPORT jint JNICALL FN(nativeGetDuration)(JNIEnv *env, jobject obj)
{
    pthread_mutex_lock(&lock);
    jint ms = file ? ms_of(info.frames) : 0;
    pthread_mutex_unlock(&lock);
    return ms;
}

JNIEXPORT jint JNICALL FN(nativeGetCurrentPosition)(JNIEnv *env, jobject obj)
{
    pthread_mutex_lock(&lock);
    jint ms = file ? ms_of(sf_seek(file, 0, SEEK_CUR)) : 0;
    pthread_mutex_unlock(&lock);
    return ms;
}

JNIEXPORT jboolean JNICALL FN(nativePlay)(JNIEnv *env, jobject obj, jint speed_level)
{
    pthread_mutex_lock(&lock);
    speed = speed_of(speed_level);
    jboolean open = file != NULL;
    int start = open && !playing;
    playing |= start;
    pthread_mutex_unlock(&lock);
    if (start) {
        if (has_thread) {
            pthread_join(thread, NULL);
        }
        has_thread = pthread_create(&thread, NULL, play_thread, NULL) == 0;
    }
    return open;
}

JNIEXPORT void JNICALL FN(nativePause)(JNIEnv *env, jobject obj)
{
    pthread_mutex_lock(&lock);
    paused = 1;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL FN(nativeResume)(JNIEnv *env, jobject obj, jint speed_level)
{
    pthread_mutex_lock(&lock);
    speed = speed_of(speed_level);
    paused = 0;
    pthread_cond_broadcast(&wake);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL FN(nativeSetLoop)(JNIEnv *env, jobject obj, jboolean loop)
{
    pthread_mutex_lock(&lock);
    looping = loop;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL FN(nativeSetVolume)(JNIEnv *env, jobject obj, jfloat value)
{
    pthread_mutex_lock(&lock);
    volume = value;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jfloat JNICALL FN(nativeGetVolume)(JNIEnv *env, jobject obj)
{
    pthread_mutex_lock(&lock);
    jfloat value = volume;
    pthread_mutex_unlock(&lock);
    return value;
}

JNIEXPORT void JNICALL FN(nativeSeekTo)(JNIEnv *env, jobject obj, jlong ms)
{
    pthread_mutex_lock(&lock);
    if (file) {
        sf_seek(file, frame_of(ms, info.samplerate), SEEK_SET);
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jboolean JNICALL FN(nativeConversion)(JNIEnv *env, jobject obj, jstring src, jstring pcm,
                                                jint start_ms, jint cache_path)
{
    SF_INFO src_info = { 0 };
    const char *src_name = (*env)->GetStringUTFChars(env, src, NULL);
    const char *pcm_name = (*env)->GetStringUTFChars(env, pcm, NULL);
    SNDFILE *in = sf_open(src_name, SFM_READ, &src_info);
    FILE *out = in ? fopen(pcm_name, "wb") : NULL;
    (*env)->ReleaseStringUTFChars(env, src, src_name);
    (*env)->ReleaseStringUTFChars(env, pcm, pcm_name);
    if (!out) {
        if (in) {
            sf_close(in);
        }
        return JNI_FALSE;
    }
    int channels = src_info.channels;
    short *frames = malloc(sizeof(short) * CHUNK_FRAMES * channels), mono[CHUNK_FRAMES];
    sf_count_t count;
    sf_seek(in, frame_of(start_ms, src_info.samplerate), SEEK_SET);
    while ((count = sf_readf_short(in, frames, CHUNK_FRAMES)) > 0) {
        for (sf_count_t i = 0; i < count; i++) {
            long sum = 0;
            for (int c = 0; c < channels; c++) {
                sum += frames[i * channels + c];
            }
            mono[i] = (short) (sum / channels);
        }
        fwrite(mono, sizeof(short), count, out);
    }
    free(frames);
    fclose(out);
    sf_close(in);
    jmethodID done = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), "onConversionComplete", "(I)V");
    (*env)->CallVoidMethod(env, obj, done, src_info.samplerate);
    return JNI_TRUE;
}
