/* JNI side of MP2Decoder: MPEG audio layer II frames to interleaved 16-bit stereo PCM through libmpg123. */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <mpg123.h>

JNIEXPORT jlong JNICALL Java_app_pelrivex_androidtv_MP2Decoder_nativeCreate(JNIEnv *env, jclass cls)
{
    const long *rates; size_t count, i;
    mpg123_handle *mh;
    if (mpg123_init() != MPG123_OK || !(mh = mpg123_new(NULL, NULL))) return 0;
    /* Whole frames are fed one at a time, so each frame is decoded as soon as it arrives;
       mono is doubled to stereo and every frame keeps all of its samples. */
    mpg123_param(mh, MPG123_FLAGS, MPG123_FORCE_STEREO | MPG123_QUIET | MPG123_NO_READAHEAD, 0);
    mpg123_format_none(mh);
    mpg123_rates(&rates, &count);
    for (i = 0; i < count; i++) mpg123_format(mh, rates[i], MPG123_STEREO, MPG123_ENC_SIGNED_16);
    if (mpg123_open_feed(mh) != MPG123_OK) { mpg123_delete(mh); return 0; }
    return (jlong)(intptr_t)mh;
}

JNIEXPORT jshortArray JNICALL Java_app_pelrivex_androidtv_MP2Decoder_nativeDecode(JNIEnv *env, jclass cls, jlong h, jbyteArray frame)
{
    mpg123_handle *mh = (mpg123_handle *)(intptr_t)h;
    jsize length = (*env)->GetArrayLength(env, frame);
    jbyte *in;
    short *pcm = NULL, *grown;
    size_t total = 0, bytes;
    unsigned char *audio;
    off_t num;
    int status;
    jshortArray out = NULL;
    if (!mh) return NULL;
    in = (*env)->GetByteArrayElements(env, frame, NULL);
    status = mpg123_feed(mh, (const unsigned char *)in, length);
    (*env)->ReleaseByteArrayElements(env, frame, in, JNI_ABORT);
    if (status != MPG123_OK) return NULL;
    for (;;) {
        status = mpg123_decode_frame(mh, &num, &audio, &bytes);
        if (status == MPG123_NEW_FORMAT) continue;
        if (status != MPG123_OK) break;
        if (!bytes) continue;
        if (!(grown = realloc(pcm, total + bytes))) break;
        pcm = grown;
        memcpy((char *)pcm + total, audio, bytes);
        total += bytes;
    }
    if (total) {
        out = (*env)->NewShortArray(env, (jsize)(total / 2));
        if (out) (*env)->SetShortArrayRegion(env, out, 0, (jsize)(total / 2), pcm);
    }
    free(pcm);
    return out;
}

JNIEXPORT void JNICALL Java_app_pelrivex_androidtv_MP2Decoder_nativeDestroy(JNIEnv *env, jclass cls, jlong h)
{
    mpg123_delete((mpg123_handle *)(intptr_t)h);
}
