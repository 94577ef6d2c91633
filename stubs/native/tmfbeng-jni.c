/* Stand-in for the feedback engine libtmfbeng-jni (JNI half of mpa/feedback/FeedbackEngine.java): keeps
 * the blobs added with addDataBlob and, on sendData, POSTs them on a thread of its own to the feedback
 * upload route, then calls FeedbackEngine.sendFinishCallback with 1 (sent), -803 (no connection) or -804
 * (refused by the server). The route is {tmms.server}/upload/feedback when the Java system property
 * tmms.server is set, else http://<host>:<port><path> as given to startEng. */
#include <jni.h>
#include <netdb.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

static JavaVM *vm;
static jclass engine;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char *queue;
static size_t queued;
static char url[1024], proxy_host[256];
static int proxy_port, started, inited;

struct job {
    char url[1024];
    char *body;
    size_t size;
};

JNIEXPORT jint JNI_OnLoad(JavaVM *jvm, void *reserved) {
    vm = jvm;
    return JNI_VERSION_1_6;
}

static void copy_string(JNIEnv *env, jstring s, char *out, size_t size) {
    const char *c;
    out[0] = 0;
    if (s == NULL) return;
    c = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(out, size, "%s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
}

/* POSTs body to an http:// URL; 1 when the server answers 2xx. */
static int post(const char *target, const char *body, size_t size) {
    char host[256], port[16] = "80", head[1600], status[64];
    const char *path, *h = target, *colon;
    struct addrinfo hints, *res;
    int fd, code = 0;
    ssize_t n;
    if (strncmp(h, "http://", 7) != 0) return -804;
    h += 7;
    path = strchr(h, '/');
    if (path == NULL) path = h + strlen(h);
    colon = memchr(h, ':', path - h);
    snprintf(host, sizeof host, "%.*s", (int) ((colon ? colon : path) - h), h);
    if (colon) snprintf(port, sizeof port, "%.*s", (int) (path - colon - 1), colon + 1);
    memset(&hints, 0, sizeof hints);
    hints.ai_socktype = SOCK_STREAM;
    if (proxy_host[0]) {
        char pport[16];
        snprintf(pport, sizeof pport, "%d", proxy_port);
        if (getaddrinfo(proxy_host, pport, &hints, &res) != 0) return -803;
    } else if (getaddrinfo(host, port, &hints, &res) != 0) {
        return -803;
    }
    fd = socket(res->ai_family, res->ai_socktype, res->ai_protocol);
    if (fd < 0 || connect(fd, res->ai_addr, res->ai_addrlen) != 0) {
        if (fd >= 0) close(fd);
        freeaddrinfo(res);
        return -803;
    }
    freeaddrinfo(res);
    snprintf(head, sizeof head, "POST %s HTTP/1.0\r\nHost: %s:%s\r\nContent-Type: application/octet-stream\r\n"
             "Content-Length: %lu\r\nConnection: close\r\n\r\n", proxy_host[0] ? target : (*path ? path : "/"),
             host, port, (unsigned long) size);
    if (write(fd, head, strlen(head)) < 0 || (size > 0 && write(fd, body, size) != (ssize_t) size)) {
        close(fd);
        return -803;
    }
    n = read(fd, status, sizeof status - 1);
    close(fd);
    if (n <= 0) return -803;
    status[n] = 0;
    sscanf(status, "HTTP/%*s %d", &code);
    return code >= 200 && code < 300 ? 1 : -804;
}

static void *send_job(void *arg) {
    struct job *job = arg;
    JNIEnv *env;
    int result = post(job->url, job->body, job->size);
    free(job->body);
    free(job);
    if ((*vm)->AttachCurrentThread(vm, (void **) &env, NULL) != JNI_OK) return NULL;
    (*env)->CallStaticVoidMethod(env, engine, (*env)->GetStaticMethodID(env, engine, "sendFinishCallback", "(I)V"), result);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionDescribe(env);
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

JNIEXPORT jboolean JNICALL Java_com_pelsavio_mpa_feedback_FeedbackEngine_init(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    if (engine == NULL) engine = (*env)->NewGlobalRef(env, cls);
    inited = 1;
    pthread_mutex_unlock(&lock);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_pelsavio_mpa_feedback_FeedbackEngine_deinit(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    free(queue);
    queue = NULL;
    queued = 0;
    inited = 0;
    pthread_mutex_unlock(&lock);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_pelsavio_mpa_feedback_FeedbackEngine_initCtx(JNIEnv *env, jclass cls,
        jstring mainUrl, jstring backUrl, jstring appId, jstring appName, jint major, jint minor, jint patch,
        jint build, jboolean encrypt) {
    return inited ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_pelsavio_mpa_feedback_FeedbackEngine_enableLog(JNIEnv *env, jclass cls, jboolean on) {
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_pelsavio_mpa_feedback_FeedbackEngine_setProxy(JNIEnv *env, jclass cls,
        jint type, jstring address, jint port, jstring user, jstring password) {
    pthread_mutex_lock(&lock);
    copy_string(env, address, proxy_host, sizeof proxy_host);
    proxy_port = port;
    pthread_mutex_unlock(&lock);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_pelsavio_mpa_feedback_FeedbackEngine_startEng(JNIEnv *env, jclass cls,
        jstring host, jstring port, jstring path, jstring schema) {
    char h[256], p[16], pa[512], base[512];
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jstring key = (*env)->NewStringUTF(env, "tmms.server");
    jstring server = (jstring) (*env)->CallStaticObjectMethod(env, system,
            (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;"), key);
    if (!inited) return JNI_FALSE;
    copy_string(env, server, base, sizeof base);
    copy_string(env, host, h, sizeof h);
    copy_string(env, port, p, sizeof p);
    copy_string(env, path, pa, sizeof pa);
    pthread_mutex_lock(&lock);
    if (base[0]) {
        snprintf(url, sizeof url, "%s/upload/feedback", base);
    } else {
        snprintf(url, sizeof url, "http://%s%s%s%s%s", h, p[0] ? ":" : "", p, pa[0] == '/' || !pa[0] ? "" : "/", pa);
    }
    started = 1;
    pthread_mutex_unlock(&lock);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_pelsavio_mpa_feedback_FeedbackEngine_stopEng(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    started = 0;
    pthread_mutex_unlock(&lock);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_pelsavio_mpa_feedback_FeedbackEngine_addDataBlob(JNIEnv *env, jclass cls,
        jbyteArray data, jint size, jboolean last) {
    char *grown;
    if (data == NULL || size < 0 || size > (*env)->GetArrayLength(env, data)) return JNI_FALSE;
    pthread_mutex_lock(&lock);
    grown = realloc(queue, queued + size + 1);
    if (grown == NULL) {
        pthread_mutex_unlock(&lock);
        return JNI_FALSE;
    }
    queue = grown;
    (*env)->GetByteArrayRegion(env, data, 0, size, (jbyte *) queue + queued);
    queued += size;
    pthread_mutex_unlock(&lock);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_pelsavio_mpa_feedback_FeedbackEngine_sendData(JNIEnv *env, jclass cls) {
    pthread_t thread;
    struct job *job = malloc(sizeof *job);
    if (job == NULL) return JNI_FALSE;
    pthread_mutex_lock(&lock);
    if (!started || queue == NULL) {
        pthread_mutex_unlock(&lock);
        free(job);
        return JNI_FALSE;
    }
    snprintf(job->url, sizeof job->url, "%s", url);
    job->body = queue;
    job->size = queued;
    queue = NULL;
    queued = 0;
    pthread_mutex_unlock(&lock);
    if (pthread_create(&thread, NULL, send_job, job) != 0) {
        free(job->body);
        free(job);
        return JNI_FALSE;
    }
    pthread_detach(thread);
    return JNI_TRUE;
}

JNIEXPORT jstring JNICALL Java_com_pelsavio_mpa_feedback_FeedbackEngine_genGUID(JNIEnv *env, jclass cls) {
    unsigned char b[16];
    char out[37];
    FILE *f = fopen("/dev/urandom", "rb");
    if (f == NULL || fread(b, 1, sizeof b, f) != sizeof b) {
        if (f) fclose(f);
        return NULL;
    }
    fclose(f);
    b[6] = (b[6] & 0x0f) | 0x40;
    b[8] = (b[8] & 0x3f) | 0x80;
    snprintf(out, sizeof out, "%02x%02x%02x%02x-%02x%02x-%02x%02x-%02x%02x-%02x%02x%02x%02x%02x%02x",
             b[0], b[1], b[2], b[3], b[4], b[5], b[6], b[7], b[8], b[9], b[10], b[11], b[12], b[13], b[14], b[15]);
    return (*env)->NewStringUTF(env, out);
}
