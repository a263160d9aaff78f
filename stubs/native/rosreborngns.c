/*
 * Stand-in for the game's native protection library librosreborngns, which can't be had here.
 * It runs two checks on this process: TracerPid from /proc/self/status and hook names in
 * /proc/self/maps, as a JSON array in NativeProtection.parse's form. nativeStart runs them every
 * period, queues the results for nativeDrain and writes them to the file nativeSetResultFile named.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char result_file[4096];
static char queued[4096];
#define MAX_REPORTS 16
static char *reports[MAX_REPORTS];
static int report_count;
static int started;

static void checks(char *out, size_t size) {
    int tracer = 0;
    char line[512];
    const char *needles[] = {"frida", "gum-js-loop", "xposed", "lspd", "substrate", "libriru"};
    char hit[64] = "";
    FILE *f = fopen("/proc/self/status", "r");
    if (f) {
        while (fgets(line, sizeof line, f)) {
            if (strncmp(line, "TracerPid:", 10) == 0) tracer = atoi(line + 10);
        }
        fclose(f);
    }
    f = fopen("/proc/self/maps", "r");
    if (f) {
        while (!hit[0] && fgets(line, sizeof line, f)) {
            for (size_t i = 0; i < sizeof needles / sizeof *needles; i++) {
                if (strstr(line, needles[i])) { snprintf(hit, sizeof hit, "%s", needles[i]); break; }
            }
        }
        fclose(f);
    }
    snprintf(out, size,
             "[{\"id\":\"native.tracer\",\"result\":\"%s\",\"detail\":\"TracerPid=%d\"},"
             "{\"id\":\"native.maps\",\"result\":\"%s\",\"detail\":\"%s\"}]",
             tracer > 0 ? "fail" : "ok", tracer, hit[0] ? "fail" : "ok",
             hit[0] ? hit : "no hook library mapped");
}

static void tick(void) {
    char out[1024];
    checks(out, sizeof out);
    pthread_mutex_lock(&lock);
    snprintf(queued, sizeof queued, "%s", out);
    if (result_file[0]) {
        char tmp[4200];
        snprintf(tmp, sizeof tmp, "%s.tmp", result_file);
        FILE *f = fopen(tmp, "w");
        if (f) {
            fputs(out, f);
            fclose(f);
            rename(tmp, result_file);
        }
    }
    pthread_mutex_unlock(&lock);
}

static void *loop(void *arg) {
    int period = (int) (long) arg;
    for (;;) {
        tick();
        sleep(period > 0 ? period : 1);
    }
    return NULL;
}

JNIEXPORT jint JNICALL Java_net_renvinia_launcher_NativeProtection_nativeStart(
        JNIEnv *env, jclass cls, jint period) {
    pthread_t thread;
    pthread_mutex_lock(&lock);
    int first = !started;
    started = 1;
    pthread_mutex_unlock(&lock);
    if (!first) return 1;
    tick();
    if (pthread_create(&thread, NULL, loop, (void *) (long) period) != 0) return -1;
    pthread_detach(thread);
    return 0;
}

JNIEXPORT jint JNICALL Java_net_renvinia_launcher_NativeProtection_nativeSetResultFile(
        JNIEnv *env, jclass cls, jstring path) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    pthread_mutex_lock(&lock);
    snprintf(result_file, sizeof result_file, "%s", p);
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, path, p);
    return 0;
}

JNIEXPORT jstring JNICALL Java_net_renvinia_launcher_NativeProtection_nativeDrain(
        JNIEnv *env, jclass cls) {
    char out[4096];
    pthread_mutex_lock(&lock);
    snprintf(out, sizeof out, "%s", queued[0] ? queued : "[]");
    queued[0] = 0;
    pthread_mutex_unlock(&lock);
    return (*env)->NewStringUTF(env, out);
}

JNIEXPORT jstring JNICALL Java_net_renvinia_launcher_NativeProtection_nativeRun(
        JNIEnv *env, jclass cls) {
    char out[1024];
    checks(out, sizeof out);
    return (*env)->NewStringUTF(env, out);
}

JNIEXPORT jint JNICALL Java_net_renvinia_launcher_NativeProtection_nativeQueueReport(
        JNIEnv *env, jclass cls, jstring envelope) {
    const char *text = (*env)->GetStringUTFChars(env, envelope, NULL);
    pthread_mutex_lock(&lock);
    /* The oldest envelope makes room for the newest once the queue is full. */
    if (report_count == MAX_REPORTS) {
        free(reports[0]);
        memmove(reports, reports + 1, sizeof *reports * (MAX_REPORTS - 1));
        report_count--;
    }
    reports[report_count++] = strdup(text);
    int n = report_count;
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, envelope, text);
    return n;
}

JNIEXPORT jboolean JNICALL Java_net_renvinia_launcher_NativeProtection_nativeReportCompiled(
        JNIEnv *env, jclass cls) {
    return JNI_TRUE;
}
