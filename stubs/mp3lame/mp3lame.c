/*
 * Stand-in for the native half of com.velrono.garage.android.lame.Encoder: a small JNI
 * replacement written from Encoder's callers, handing the encoding on to Debian's libmp3lame.
 * Each encoder lives in a slot of a fixed table; the id that init returns is its index. One lock
 * guards the table, so a call on a closed encoder (while the capture thread still encodes or
 * flushes) finds an empty slot and returns 0 instead of touching freed memory.
 */
#include <jni.h>
#include <pthread.h>
#include <lame/lame.h>

#define MAX_ENCODERS 16

static lame_global_flags *encoders[MAX_ENCODERS];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static void set_tag(JNIEnv *env, jstring value, lame_global_flags *gf,
                    void (*setter)(lame_global_flags *, const char *)) {
    if (value == NULL)
        return;
    const char *text = (*env)->GetStringUTFChars(env, value, NULL);
    setter(gf, text);
    (*env)->ReleaseStringUTFChars(env, value, text);
}

JNIEXPORT jint JNICALL Java_com_velrono_garage_android_lame_Encoder_init(
        JNIEnv *env, jclass cls, jint inSampleRate, jint outChannel, jint outSampleRate,
        jint outBitrate, jint quality, jstring id3Title, jstring id3Artist, jstring id3Album,
        jstring id3Year, jstring id3Comment) {
    lame_global_flags *gf = lame_init();
    if (gf == NULL)
        return -1;
    lame_set_in_samplerate(gf, inSampleRate);
    lame_set_out_samplerate(gf, outSampleRate);
    lame_set_brate(gf, outBitrate);
    lame_set_quality(gf, quality);
    id3tag_init(gf);
    set_tag(env, id3Title, gf, id3tag_set_title);
    set_tag(env, id3Artist, gf, id3tag_set_artist);
    set_tag(env, id3Album, gf, id3tag_set_album);
    set_tag(env, id3Year, gf, id3tag_set_year);
    set_tag(env, id3Comment, gf, id3tag_set_comment);
    /* LAME refuses a channel count other than 1 or 2: no encoder is set up then */
    if (lame_set_num_channels(gf, outChannel) < 0 || lame_init_params(gf) < 0) {
        lame_close(gf);
        return -1;
    }
    pthread_mutex_lock(&lock);
    for (int id = 0; id < MAX_ENCODERS; id++) {
        if (encoders[id] == NULL) {
            encoders[id] = gf;
            pthread_mutex_unlock(&lock);
            return id;
        }
    }
    pthread_mutex_unlock(&lock);
    lame_close(gf);
    return -1;
}

/* The open encoder of that id, with the lock held; NULL (lock released) when there is none. */
static lame_global_flags *acquire(jint id) {
    if (id < 0 || id >= MAX_ENCODERS)
        return NULL;
    pthread_mutex_lock(&lock);
    if (encoders[id] == NULL)
        pthread_mutex_unlock(&lock);
    return encoders[id];
}

JNIEXPORT jint JNICALL Java_com_velrono_garage_android_lame_Encoder_encode(
        JNIEnv *env, jclass cls, jint id, jshortArray left, jshortArray right, jint samples,
        jbyteArray mp3buf) {
    lame_global_flags *gf = acquire(id);
    if (gf == NULL)
        return 0;
    jshort *l = (*env)->GetShortArrayElements(env, left, NULL);
    jshort *r = (*env)->GetShortArrayElements(env, right, NULL);
    jbyte *out = (*env)->GetByteArrayElements(env, mp3buf, NULL);
    int written = lame_encode_buffer(gf, l, r, samples, (unsigned char *) out,
                                     (*env)->GetArrayLength(env, mp3buf));
    (*env)->ReleaseByteArrayElements(env, mp3buf, out, 0);
    (*env)->ReleaseShortArrayElements(env, right, r, JNI_ABORT);
    (*env)->ReleaseShortArrayElements(env, left, l, JNI_ABORT);
    pthread_mutex_unlock(&lock);
    return written;
}

JNIEXPORT jint JNICALL Java_com_velrono_garage_android_lame_Encoder_flush(
        JNIEnv *env, jclass cls, jint id, jbyteArray mp3buf) {
    lame_global_flags *gf = acquire(id);
    if (gf == NULL)
        return 0;
    jbyte *out = (*env)->GetByteArrayElements(env, mp3buf, NULL);
    int written = lame_encode_flush(gf, (unsigned char *) out, (*env)->GetArrayLength(env, mp3buf));
    (*env)->ReleaseByteArrayElements(env, mp3buf, out, 0);
    pthread_mutex_unlock(&lock);
    return written;
}

JNIEXPORT void JNICALL Java_com_velrono_garage_android_lame_Encoder_close(
        JNIEnv *env, jclass cls, jint id) {
    lame_global_flags *gf = acquire(id);
    if (gf == NULL)
        return;
    lame_close(gf);
    encoders[id] = NULL;
    pthread_mutex_unlock(&lock);
}
