/*
 * Stand-in for the native P2P cloud-cache engine CloudVOD (libCloudVOD.so) behind
 * com.alvilin.ccapi.P2pEngine. The real engine runs the downloaded agent as a P2P process;
 * this one only keeps the engine's state and its tasks, and downloads nothing.
 * A task is known by its url up to the first '@'.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

#define MSG_READY 11
#define MAX_TASKS 256

static char *lib_path;
static char *open_id;
static char *cache_dir;
static int mode;
static int created;
static char *tasks[MAX_TASKS];
static int task_count;

static char *copy_string(JNIEnv *env, jstring s, int upto_at)
{
    if (s == NULL) {
        return strdup("");
    }
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
    char *at = upto_at ? strchr(copy, '@') : NULL;
    if (at != NULL) {
        *at = '\0';
    }
    return copy;
}

static void keep(char **field, JNIEnv *env, jstring value)
{
    free(*field);
    *field = copy_string(env, value, 0);
}

static int find_task(const char *key)
{
    for (int i = 0; i < task_count; i++) {
        if (strcmp(tasks[i], key) == 0) {
            return i;
        }
    }
    return -1;
}

/* Adds the task of url unless known; returns its key, which the caller frees. */
static char *add_task(JNIEnv *env, jstring url)
{
    char *key = copy_string(env, url, 1);
    if (find_task(key) < 0 && task_count < MAX_TASKS) {
        tasks[task_count++] = strdup(key);
    }
    return key;
}

static void drop_tasks(void)
{
    while (task_count > 0) {
        free(tasks[--task_count]);
    }
}

static void make_dirs(char *path)
{
    for (char *p = path + 1; *p; p++) {
        if (*p == '/') {
            *p = '\0';
            mkdir(path, 0700);
            *p = '/';
        }
    }
    mkdir(path, 0700);
}

/* Index of url's task, or -1; with remove, the task is dropped. */
static int known_task(JNIEnv *env, jstring url, int remove)
{
    char *key = copy_string(env, url, 1);
    int i = find_task(key);
    free(key);
    if (i >= 0 && remove) {
        free(tasks[i]);
        tasks[i] = tasks[--task_count];
    }
    return i;
}

#define ENGINE(name) Java_com_alvilin_ccapi_P2pEngine_##name

JNIEXPORT jint JNICALL ENGINE(nativeSetLibPath)(JNIEnv *env, jobject thiz, jstring path)
{
    keep(&lib_path, env, path);
    return 0;
}

JNIEXPORT jint JNICALL ENGINE(nativeSetOpenId)(JNIEnv *env, jobject thiz, jstring id)
{
    keep(&open_id, env, id);
    return 0;
}

JNIEXPORT jint JNICALL ENGINE(nativeSetMode)(JNIEnv *env, jobject thiz, jint value)
{
    mode = value;
    return 0;
}

/* The engine starts when the agent that it would run is an existing file. */
JNIEXPORT jint JNICALL ENGINE(nativeCreate)(JNIEnv *env, jobject thiz, jstring dir)
{
    struct stat st;
    if (lib_path == NULL || stat(lib_path, &st) != 0 || !S_ISREG(st.st_mode)) {
        return -1;
    }
    keep(&cache_dir, env, dir);
    make_dirs(cache_dir);
    created = 1;
    return 0;
}

JNIEXPORT jint JNICALL ENGINE(nativeExit)(JNIEnv *env, jobject thiz)
{
    created = 0;
    drop_tasks();
    return 0;
}

JNIEXPORT jint JNICALL ENGINE(nativeRelease)(JNIEnv *env, jobject thiz)
{
    return ENGINE(nativeExit)(env, thiz);
}

JNIEXPORT jint JNICALL ENGINE(nativeStart)(JNIEnv *env, jobject thiz, jstring url, jstring peer)
{
    if (!created) {
        return -1;
    }
    free(add_task(env, url));
    return 0;
}

JNIEXPORT jint JNICALL ENGINE(nativeStop)(JNIEnv *env, jobject thiz, jstring url)
{
    return known_task(env, url, 1) < 0 ? -1 : 0;
}

JNIEXPORT jint JNICALL ENGINE(nativePause)(JNIEnv *env, jobject thiz, jstring url)
{
    return known_task(env, url, 0) < 0 ? -1 : 0;
}

JNIEXPORT jint JNICALL ENGINE(nativeResume)(JNIEnv *env, jobject thiz, jstring url)
{
    return known_task(env, url, 0) < 0 ? -1 : 0;
}

JNIEXPORT jint JNICALL ENGINE(nativeStopAll)(JNIEnv *env, jobject thiz)
{
    drop_tasks();
    return 0;
}

JNIEXPORT jfloat JNICALL ENGINE(nativeGetProgress)(JNIEnv *env, jobject thiz, jstring url)
{
    return known_task(env, url, 0) < 0 ? -1.0f : 0.0f;
}

/* Sends the ready event for url, then answers the task's local address in the cache folder. */
JNIEXPORT jstring JNICALL ENGINE(nativeGetPlayingUrl)(JNIEnv *env, jobject thiz, jstring url, jstring peer)
{
    if (!created) {
        return NULL;
    }
    char *key = add_task(env, url);
    for (char *p = key; *p; p++) {
        if (!((*p >= 'a' && *p <= 'z') || (*p >= 'A' && *p <= 'Z') || (*p >= '0' && *p <= '9') || *p == '.')) {
            *p = '_';
        }
    }
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jmethodID event = (*env)->GetMethodID(env, cls, "onP2PEngineEvent", "(IIFLjava/lang/String;)V");
    (*env)->CallVoidMethod(env, thiz, event, MSG_READY, 0, 0.0f, url);
    jstring address = NULL;
    if (!(*env)->ExceptionCheck(env)) {
        size_t size = strlen(cache_dir) + strlen(key) + 16;
        char *text = malloc(size);
        snprintf(text, size, "file://%s/%s", cache_dir, key);
        address = (*env)->NewStringUTF(env, text);
        free(text);
    }
    free(key);
    return address;
}

JNIEXPORT jint JNICALL ENGINE(nativeStartShare)(JNIEnv *env, jobject thiz)
{
    return created ? 0 : -1;
}

JNIEXPORT jint JNICALL ENGINE(nativeStopShare)(JNIEnv *env, jobject thiz)
{
    return created ? 0 : -1;
}
