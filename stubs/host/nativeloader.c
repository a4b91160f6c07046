/*
 * Host stand-in for NativeActivity's native loader, which Robolectric does not run. It opens the
 * activity's library, fills the ANativeActivity fields that the library reads (vm, env, clazz,
 * callbacks) and calls its ANativeActivity_onCreate, as the device's runtime does. Used only by
 * host.ShadowNativeActivity.
 */
#define _GNU_SOURCE /* off64_t, which asset_manager.h names */
#include <dlfcn.h>
#include <stdint.h>
#include <stdlib.h>
#include <android/native_activity.h>

JNIEXPORT jlong JNICALL Java_host_ShadowNativeActivity_start(JNIEnv* env, jclass cls, jstring path, jobject activity) {
    const char* file = (*env)->GetStringUTFChars(env, path, NULL);
    void* lib = dlopen(file, RTLD_NOW);
    (*env)->ReleaseStringUTFChars(env, path, file);
    ANativeActivity_createFunc* onCreate = lib ? (ANativeActivity_createFunc*) dlsym(lib, "ANativeActivity_onCreate") : NULL;
    if (onCreate == NULL) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/UnsatisfiedLinkError"), dlerror());
        return 0;
    }
    ANativeActivity* nativeActivity = calloc(1, sizeof(ANativeActivity) + sizeof(ANativeActivityCallbacks));
    nativeActivity->callbacks = (ANativeActivityCallbacks*) (nativeActivity + 1);
    (*env)->GetJavaVM(env, &nativeActivity->vm);
    nativeActivity->env = env;
    nativeActivity->clazz = (*env)->NewGlobalRef(env, activity);
    onCreate(nativeActivity, NULL, 0);
    return (jlong) (intptr_t) nativeActivity;
}

JNIEXPORT void JNICALL Java_host_ShadowNativeActivity_stop(JNIEnv* env, jclass cls, jlong handle) {
    ANativeActivity* nativeActivity = (ANativeActivity*) (intptr_t) handle;
    if (nativeActivity == NULL) return;
    if (nativeActivity->callbacks->onDestroy != NULL) nativeActivity->callbacks->onDestroy(nativeActivity);
    (*env)->DeleteGlobalRef(env, nativeActivity->clazz);
    free(nativeActivity);
}
