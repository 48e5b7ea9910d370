/*
 * Stand-in for the native library "Aac_Decode_Sdk" behind com.example.aacdecodesdk.AACUtils:
 * hands one ADTS AAC frame at a time on to libfaad and returns 16-bit PCM.
 */
#include <jni.h>
#include <string.h>
#include <neaacdec.h>

static NeAACDecHandle decoder;
static int configured;

JNIEXPORT jint JNICALL Java_com_example_aacdecodesdk_AACUtils_init(JNIEnv *env, jclass cls)
{
    if (decoder != NULL) {
        NeAACDecClose(decoder);
    }
    decoder = NeAACDecOpen();
    configured = 0;
    if (decoder == NULL) {
        return -1;
    }
    NeAACDecConfigurationPtr conf = NeAACDecGetCurrentConfiguration(decoder);
    conf->outputFormat = FAAD_FMT_16BIT;
    conf->dontUpSampleImplicitSBR = 1; /* one AAC-LC frame gives its 1024 samples at the stream's rate */
    NeAACDecSetConfiguration(decoder, conf);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_example_aacdecodesdk_AACUtils_uninit(JNIEnv *env, jclass cls)
{
    if (decoder != NULL) {
        NeAACDecClose(decoder);
        decoder = NULL;
    }
    configured = 0;
    return 0;
}

/* Decodes buffIn (one ADTS frame) into buffOut; returns the PCM byte count, 0 when none. */
JNIEXPORT jint JNICALL Java_com_example_aacdecodesdk_AACUtils_decodeAac(JNIEnv *env, jclass cls, jbyteArray buffIn,
                                                                        jbyteArray buffOut)
{
    if (decoder == NULL) {
        return 0;
    }
    jsize inLen = (*env)->GetArrayLength(env, buffIn);
    jsize outLen = (*env)->GetArrayLength(env, buffOut);
    jbyte *in = (*env)->GetByteArrayElements(env, buffIn, NULL);
    if (!configured) {
        unsigned long rate;
        unsigned char channels;
        configured = NeAACDecInit(decoder, (unsigned char *) in, inLen, &rate, &channels) >= 0;
    }
    jint bytes = 0;
    if (configured) {
        NeAACDecFrameInfo info;
        void *pcm = NeAACDecDecode(decoder, &info, (unsigned char *) in, inLen);
        if (pcm != NULL && info.error == 0 && info.samples > 0) {
            bytes = (jint) (info.samples * 2);
            if (bytes > outLen) {
                bytes = outLen;
            }
            (*env)->SetByteArrayRegion(env, buffOut, 0, bytes, (jbyte *) pcm);
        }
    }
    (*env)->ReleaseByteArrayElements(env, buffIn, in, JNI_ABORT);
    return bytes;
}
