/*
 * STAND-IN for the game engine's native library "updater" that JniHelper loads: its two
 * functions keep what they get (the APK path, and global references to the context and the
 * asset manager), as the engine would for its own use.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

static char *apk_path;
static jobject context_ref;
static jobject asset_manager_ref;

JNIEXPORT void JNICALL
Java_com_ixriza_sdk_component_updater_internal_JniHelper_nativeSetApkPath(JNIEnv *env, jclass cls, jstring path)
{
    const char *chars = (*env)->GetStringUTFChars(env, path, NULL);
    free(apk_path);
    apk_path = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, path, chars);
}

JNIEXPORT void JNICALL
Java_com_ixriza_sdk_component_updater_internal_JniHelper_nativeSetContext(JNIEnv *env, jclass cls, jobject context,
                                                                          jobject asset_manager)
{
    if (context_ref) (*env)->DeleteGlobalRef(env, context_ref);
    if (asset_manager_ref) (*env)->DeleteGlobalRef(env, asset_manager_ref);
    context_ref = (*env)->NewGlobalRef(env, context);
    asset_manager_ref = (*env)->NewGlobalRef(env, asset_manager);
}
