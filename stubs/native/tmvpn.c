/* Stand-in for the content-shield VPN engine libtmvpn (JNI half of trendvpn/core/ContentShieldService.kt):
 * jni_start runs a thread that reads IPv4 packets from the tunnel, asks the service about each new TCP
 * connection (checkConnection) and each DNS query (checkDNSQuery), and reports a tunnel failure through
 * vpnExit; jni_stop ends the thread. It forwards no traffic. */
#include <jni.h>
#include <errno.h>
#include <poll.h>
#include <pthread.h>
#include <stdio.h>
#include <string.h>
#include <unistd.h>

static JavaVM *vm;
static jobject service;
static jmethodID check_connection, check_dns, vpn_exit;
static pthread_t worker;
static volatile int running;
static int tun_fd, check_tcp_only;
static jint app_uid;

JNIEXPORT jint JNI_OnLoad(JavaVM *jvm, void *reserved) {
    vm = jvm;
    return JNI_VERSION_1_6;
}

/* The name asked in a DNS query (labels joined with dots), or 0 when the packet holds none. */
static int dns_name(const unsigned char *p, int len, char *out, int size) {
    int i = 12, n = 0;
    if (len < 13) return 0;
    while (i < len && p[i] != 0) {
        int l = p[i++];
        if (l > 63 || i + l > len || n + l + 2 > size) return 0;
        if (n) out[n++] = '.';
        memcpy(out + n, p + i, l);
        n += l;
        i += l;
    }
    out[n] = 0;
    return n > 0;
}

static void handle_packet(JNIEnv *env, const unsigned char *p, int len) {
    int ihl, proto, dport;
    char ip[16];
    if (len < 20 || (p[0] >> 4) != 4) return;
    ihl = (p[0] & 15) * 4;
    proto = p[9];
    if (len < ihl + 8) return;
    dport = (p[ihl + 2] << 8) | p[ihl + 3];
    snprintf(ip, sizeof ip, "%d.%d.%d.%d", p[16], p[17], p[18], p[19]);
    if (proto == 17 && dport == 53) {
        char name[256];
        if (dns_name(p + ihl + 8, len - ihl - 8, name, sizeof name)) {
            jstring jname = (*env)->NewStringUTF(env, name);
            (*env)->CallBooleanMethod(env, service, check_dns, app_uid, jname);
            (*env)->DeleteLocalRef(env, jname);
        }
    }
    /* A new TCP connection (SYN without ACK); other protocols only when not checking TCP alone. */
    if ((proto == 6 && len >= ihl + 14 && (p[ihl + 13] & 0x12) == 0x02) || (proto == 17 && !check_tcp_only)) {
        jstring jip = (*env)->NewStringUTF(env, ip);
        (*env)->CallBooleanMethod(env, service, check_connection, app_uid, jip, dport, proto);
        (*env)->DeleteLocalRef(env, jip);
    }
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
}

static void *run(void *arg) {
    JNIEnv *env;
    unsigned char packet[65536];
    const char *reason = NULL;
    if ((*vm)->AttachCurrentThread(vm, (void **) &env, NULL) != JNI_OK) return NULL;
    while (running) {
        struct pollfd pfd = { tun_fd, POLLIN, 0 };
        int r = poll(&pfd, 1, 200), n;
        if (r < 0 && errno != EINTR) { reason = "tunnel poll failed"; break; }
        if (r <= 0) continue;
        if (pfd.revents & (POLLERR | POLLHUP | POLLNVAL)) { reason = "tunnel closed"; break; }
        n = read(tun_fd, packet, sizeof packet);
        if (n < 0 && errno != EINTR && errno != EAGAIN) { reason = "tunnel read failed"; break; }
        if (n == 0) { reason = "tunnel closed"; break; }
        if (n > 0) handle_packet(env, packet, n);
    }
    if (reason != NULL && running) {
        jstring jreason = (*env)->NewStringUTF(env, reason);
        (*env)->CallVoidMethod(env, service, vpn_exit, jreason);
        if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    }
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

JNIEXPORT void JNICALL Java_com_pelsavio_trendvpn_core_ContentShieldService_jni_1stop(JNIEnv *env, jobject thiz) {
    if (!running) return;
    running = 0;
    pthread_join(worker, NULL);
    (*env)->DeleteGlobalRef(env, service);
    service = NULL;
}

/* async is accepted as given: the checks always run on the engine's own thread. */
JNIEXPORT void JNICALL Java_com_pelsavio_trendvpn_core_ContentShieldService_jni_1start(JNIEnv *env, jobject thiz,
        jint sdk, jint uid, jint fd, jint mtu, jint loglevel, jboolean checkTcpOnly, jboolean async) {
    jclass cls = (*env)->GetObjectClass(env, thiz);
    Java_com_pelsavio_trendvpn_core_ContentShieldService_jni_1stop(env, thiz);
    check_connection = (*env)->GetMethodID(env, cls, "checkConnection", "(ILjava/lang/String;II)Z");
    check_dns = (*env)->GetMethodID(env, cls, "checkDNSQuery", "(ILjava/lang/String;)Z");
    vpn_exit = (*env)->GetMethodID(env, cls, "vpnExit", "(Ljava/lang/String;)V");
    if (check_connection == NULL || check_dns == NULL || vpn_exit == NULL) return;
    service = (*env)->NewGlobalRef(env, thiz);
    tun_fd = fd;
    app_uid = uid;
    check_tcp_only = checkTcpOnly;
    running = 1;
    if (pthread_create(&worker, NULL, run, NULL) != 0) {
        running = 0;
        (*env)->DeleteGlobalRef(env, service);
        service = NULL;
    }
}
