/*
 * Stand-in for the app's native library libdatas_lib (not in the tree). EncryToken's natives
 * return the lines of a key file, "name=value" per line (iv1..iv7, ky1..ky7, hiAuth1, hiAuth2,
 * token), whose path the system property "datas_lib.keys" names. The server replacement in
 * stubs/server writes that file with its own test key set. A name that is absent gives an
 * empty array.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

static jbyteArray lookup(JNIEnv *env, const char *name) {
    char line[4096];
    size_t len = strlen(name);
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty",
            "(Ljava/lang/String;)Ljava/lang/String;");
    jstring path = (jstring) (*env)->CallStaticObjectMethod(env, system, getProperty,
            (*env)->NewStringUTF(env, "datas_lib.keys"));
    FILE *file = NULL;
    if (path != NULL) {
        const char *cpath = (*env)->GetStringUTFChars(env, path, NULL);
        file = fopen(cpath, "r");
        (*env)->ReleaseStringUTFChars(env, path, cpath);
    }
    while (file != NULL && fgets(line, sizeof line, file) != NULL) {
        if (strncmp(line, name, len) == 0 && line[len] == '=') {
            char *value = line + len + 1;
            jsize n = (jsize) strcspn(value, "\r\n");
            jbyteArray result = (*env)->NewByteArray(env, n);
            (*env)->SetByteArrayRegion(env, result, 0, n, (const jbyte *) value);
            fclose(file);
            return result;
        }
    }
    if (file != NULL) fclose(file);
    return (*env)->NewByteArray(env, 0);
}

static jbyteArray indexed(JNIEnv *env, const char *prefix, jint index) {
    char name[32];
    snprintf(name, sizeof name, "%s%d", prefix, (int) index);
    return lookup(env, name);
}

JNIEXPORT jbyteArray JNICALL
Java_tw_com_privaza_taiwanradio_controller_EncryToken_getIV(JNIEnv *env, jclass cls, jint index) {
    return indexed(env, "iv", index);
}

JNIEXPORT jbyteArray JNICALL
Java_tw_com_privaza_taiwanradio_controller_EncryToken_getKey(JNIEnv *env, jclass cls, jint index) {
    return indexed(env, "ky", index);
}

JNIEXPORT jbyteArray JNICALL
Java_tw_com_privaza_taiwanradio_controller_EncryToken_getHiKey(JNIEnv *env, jclass cls, jint index) {
    return indexed(env, "hiAuth", index);
}

JNIEXPORT jbyteArray JNICALL
Java_tw_com_privaza_taiwanradio_controller_EncryToken_getToken(JNIEnv *env, jclass cls, jobject obj) {
    return lookup(env, "token");
}
