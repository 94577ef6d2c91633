/* Stand-in for the vendor's URL-rating library libtmwtp (JNI of com.pelsavio.tmmssuite.wtp.urlcheck.jni.TmmsJni); talks to the stand-in server's /wrs/rate route. */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <ctype.h>

/* Splits "scheme://user@host:port/path?query#frag" into host[:port] and /path?query, handed to cb_tmmsGetHostPath. */
JNIEXPORT jint JNICALL Java_com_pelsavio_tmmssuite_wtp_urlcheck_jni_TmmsJni_getURLInfo(JNIEnv *env, jclass cls, jstring jurl) {
    jmethodID cb = (*env)->GetStaticMethodID(env, cls, "cb_tmmsGetHostPath", "(Ljava/lang/String;Ljava/lang/String;)V");
    if (cb == NULL || jurl == NULL) return -1;
    const char *url = (*env)->GetStringUTFChars(env, jurl, NULL);
    const char *p = strstr(url, "://");
    p = p ? p + 3 : url;
    size_t hostLen = strcspn(p, "/?#");
    const char *at = memchr(p, '@', hostLen);
    if (at) { hostLen -= (size_t)(at + 1 - p); p = at + 1; }
    const char *rest = p + hostLen;
    size_t restLen = strcspn(rest, "#");
    char *host = malloc(hostLen + 1);
    char *path = malloc(restLen + 2);
    for (size_t i = 0; i < hostLen; i++) host[i] = (char) tolower((unsigned char) p[i]);
    host[hostLen] = 0;
    if (restLen == 0 || rest[0] != '/') {
        path[0] = '/';
        memcpy(path + 1, rest, restLen);
        path[restLen + 1] = 0;
    } else {
        memcpy(path, rest, restLen);
        path[restLen] = 0;
    }
    jint ret = hostLen > 0 ? 0 : -1;
    jstring jh = ret == 0 ? (*env)->NewStringUTF(env, host) : NULL;
    jstring jp = ret == 0 ? (*env)->NewStringUTF(env, path) : NULL;
    (*env)->CallStaticVoidMethod(env, cls, cb, jh, jp);
    free(host);
    free(path);
    (*env)->ReleaseStringUTFChars(env, jurl, url);
    return ret;
}

static void append_encoded(char *out, const char *s) {
    static const char hex[] = "0123456789ABCDEF";
    char *o = out + strlen(out);
    for (; *s; s++) {
        unsigned char c = (unsigned char) *s;
        if (isalnum(c) || c == '-' || c == '_' || c == '.' || c == '~') {
            *o++ = (char) c;
        } else {
            *o++ = '%';
            *o++ = hex[c >> 4];
            *o++ = hex[c & 15];
        }
    }
    *o = 0;
}

/* The server base: Java system property tmms.server (the app's server setting). */
static char *server_base(JNIEnv *env) {
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    jstring v = (jstring) (*env)->CallStaticObjectMethod(env, sys, get, (*env)->NewStringUTF(env, "tmms.server"),
                                                         (*env)->NewStringUTF(env, "http://127.0.0.1:8080"));
    const char *s = (*env)->GetStringUTFChars(env, v, NULL);
    char *copy = strdup(s);
    (*env)->ReleaseStringUTFChars(env, v, s);
    return copy;
}

/* wrs: the rating URL template; a relative one ("/wrs/rate?locale=..") is put under the server base. */
JNIEXPORT jstring JNICALL Java_com_pelsavio_tmmssuite_wtp_urlcheck_jni_TmmsJni_getRequestURL(JNIEnv *env, jclass cls,
        jstring jhost, jstring jpath, jstring jport, jstring jwrs, jboolean httpMethod) {
    if (jhost == NULL || jwrs == NULL) return NULL;
    const char *host = (*env)->GetStringUTFChars(env, jhost, NULL);
    const char *path = jpath ? (*env)->GetStringUTFChars(env, jpath, NULL) : "/";
    const char *port = jport ? (*env)->GetStringUTFChars(env, jport, NULL) : "";
    const char *wrs = (*env)->GetStringUTFChars(env, jwrs, NULL);
    char *base = strstr(wrs, "://") ? strdup("") : server_base(env);
    size_t size = strlen(base) + strlen(wrs) + 3 * (strlen(host) + strlen(path)) + strlen(port) + 32;
    char *out = malloc(size);
    const char *tmpl = wrs;
    if (httpMethod && strncmp(wrs, "https://", 8) == 0) {
        strcpy(out, "http://");
        tmpl = wrs + 8;
    } else {
        out[0] = 0;
    }
    strcat(out, base);
    strcat(out, tmpl);
    strcat(out, strchr(wrs, '?') ? "&host=" : "?host=");
    append_encoded(out, host);
    strcat(out, "&path=");
    append_encoded(out, path);
    strcat(out, "&port=");
    append_encoded(out, port);
    jstring result = (*env)->NewStringUTF(env, out);
    free(out);
    free(base);
    (*env)->ReleaseStringUTFChars(env, jhost, host);
    if (jpath) (*env)->ReleaseStringUTFChars(env, jpath, path);
    if (jport) (*env)->ReleaseStringUTFChars(env, jport, port);
    (*env)->ReleaseStringUTFChars(env, jwrs, wrs);
    return result;
}

static int json_int(const char *body, const char *key, int *value) {
    char pattern[32];
    snprintf(pattern, sizeof pattern, "\"%s\"", key);
    const char *p = strstr(body, pattern);
    if (p == NULL) return -1;
    p = strchr(p + strlen(pattern), ':');
    if (p == NULL) return -1;
    char *end;
    long v = strtol(p + 1, &end, 10);
    if (end == p + 1) return -1;
    *value = (int) v;
    return 0;
}

/* {"type":T,"score":S,"risk":R} -> cb_tmmsGetReputationResult(T,S,R); {"result":"unknown"} -> (0, 71, 0), 71 being the app's "untested" score. */
JNIEXPORT jint JNICALL Java_com_pelsavio_tmmssuite_wtp_urlcheck_jni_TmmsJni_parseResponse(JNIEnv *env, jclass cls, jstring jbody) {
    jmethodID cb = (*env)->GetStaticMethodID(env, cls, "cb_tmmsGetReputationResult", "(III)V");
    if (cb == NULL || jbody == NULL) return -1;
    const char *body = (*env)->GetStringUTFChars(env, jbody, NULL);
    int type = 0, score = 71, risk = 0, ret = 0;
    if (strstr(body, "\"unknown\"") == NULL) {
        ret = json_int(body, "type", &type) | json_int(body, "score", &score) | json_int(body, "risk", &risk);
    }
    if (ret == 0) (*env)->CallStaticVoidMethod(env, cls, cb, type, score, risk);
    (*env)->ReleaseStringUTFChars(env, jbody, body);
    return ret == 0 ? 0 : -1;
}
