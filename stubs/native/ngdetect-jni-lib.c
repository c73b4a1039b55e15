/* Stand-in for the network-diagnosis native library "ngdetect-jni-lib" (outside code that can't be
 * had). Keeps the properties, the identity and the two callbacks; diagnose(scene, arg) measures
 * what the scene names (the game server for connection scenes, the patch list, server list, patch
 * or app URL for download and visit scenes: DNS resolution and a TCP connect, timed), builds a JSON
 * record of the scene, the argument, the identity, the properties and the measurement, logs
 * through the log hook and hands the record to the upload callback. */
#include <jni.h>
#include <fcntl.h>
#include <netdb.h>
#include <poll.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>
#include <errno.h>
#include <sys/socket.h>

struct prop { char *key, *value; struct prop *next; };
static struct prop *props;
static char uid[256], sid[256];
static jobject upload_cb, log_cb;

static double now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec * 1000.0 + ts.tv_nsec / 1e6;
}

static const char *prop(const char *key) {
    for (struct prop *p = props; p; p = p->next) if (strcmp(p->key, key) == 0) return p->value;
    return NULL;
}

static void set_prop(const char *key, const char *value) {
    struct prop **pp = &props;
    for (; *pp; pp = &(*pp)->next) {
        if (strcmp((*pp)->key, key) == 0) {
            struct prop *old = *pp;
            *pp = old->next;
            free(old->key);
            free(old->value);
            free(old);
            break;
        }
    }
    if (value == NULL) return;
    struct prop *p = malloc(sizeof *p);
    p->key = strdup(key);
    p->value = strdup(value);
    p->next = props;
    props = p;
}

/* a growing string with JSON escaping */
struct buf { char *s; size_t len, cap; };
static void put(struct buf *b, const char *s) {
    size_t n = strlen(s);
    if (b->len + n + 1 > b->cap) {
        b->cap = (b->len + n + 1) * 2;
        b->s = realloc(b->s, b->cap);
    }
    memcpy(b->s + b->len, s, n + 1);
    b->len += n;
}
static void put_json(struct buf *b, const char *s) {
    char one[8];
    put(b, "\"");
    for (; s && *s; s++) {
        unsigned char c = (unsigned char) *s;
        if (c == '"' || c == '\\') { one[0] = '\\'; one[1] = c; one[2] = 0; }
        else if (c < 0x20) snprintf(one, sizeof one, "\\u%04x", c);
        else { one[0] = c; one[1] = 0; }
        put(b, one);
    }
    put(b, "\"");
}

static void call_cb(JNIEnv *env, jobject cb, const char *method, const char *text) {
    if (cb == NULL) return;
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, cb), method, "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, cb, m, (*env)->NewStringUTF(env, text));
}

static void log_line(JNIEnv *env, const char *text) { call_cb(env, log_cb, "onLog", text); }

/* host and port of a URL (http: 80, https: 443 unless given) */
static int url_target(const char *url, char *host, size_t hostlen, char *port, size_t portlen) {
    if (url == NULL) return -1;
    const char *p = strstr(url, "://");
    snprintf(port, portlen, "%s", strncmp(url, "https", 5) == 0 ? "443" : "80");
    p = p ? p + 3 : url;
    size_t n = strcspn(p, ":/?#");
    if (n == 0 || n >= hostlen) return -1;
    memcpy(host, p, n);
    host[n] = 0;
    if (p[n] == ':') {
        size_t m = strspn(p + n + 1, "0123456789");
        if (m == 0 || m >= portlen) return -1;
        memcpy(port, p + n + 1, m);
        port[m] = 0;
    }
    return 0;
}

/* the target of a scene, or 0 when the scene names no network */
static int scene_target(int scene, char *host, size_t hostlen, char *port, size_t portlen) {
    const char *url = NULL;
    switch (scene) {
        case 1: case 4: case 5: case 10: case 34: case 35:
            if (!prop("server_ip") || !prop("server_port")) return 0;
            snprintf(host, hostlen, "%s", prop("server_ip"));
            snprintf(port, portlen, "%s", prop("server_port"));
            return 1;
        case 2: case 12: case 32: url = prop("patchlist_url"); break;
        case 3: case 13: case 33: url = prop("serverlist_url"); break;
        case 6: case 14: case 36: url = prop("patch_url"); break;
        case 51: case 52: case 107: case 207: url = prop("url"); break;
        default: return 0;
    }
    return url_target(url, host, hostlen, port, portlen) == 0;
}

static void measure(struct buf *b, const char *host, const char *port) {
    char num[64];
    struct addrinfo hints = {0}, *ai;
    hints.ai_family = AF_UNSPEC;
    hints.ai_socktype = SOCK_STREAM;
    put(b, "{\"target\":");
    char target[600];
    snprintf(target, sizeof target, "%s:%s", host, port);
    put_json(b, target);
    double t0 = now_ms();
    if (getaddrinfo(host, port, &hints, &ai) != 0) {
        put(b, ",\"result\":\"dns_failed\"}");
        return;
    }
    snprintf(num, sizeof num, ",\"dns_ms\":%.3f", now_ms() - t0);
    put(b, num);
    int fd = socket(ai->ai_family, SOCK_STREAM, 0);
    fcntl(fd, F_SETFL, O_NONBLOCK);
    t0 = now_ms();
    int rc = connect(fd, ai->ai_addr, ai->ai_addrlen);
    if (rc != 0 && errno == EINPROGRESS) {
        struct pollfd p = {fd, POLLOUT, 0};
        int err = 0;
        socklen_t len = sizeof err;
        rc = poll(&p, 1, 3000) == 1 && getsockopt(fd, SOL_SOCKET, SO_ERROR, &err, &len) == 0 && err == 0 ? 0 : -1;
    }
    close(fd);
    freeaddrinfo(ai);
    if (rc == 0) {
        snprintf(num, sizeof num, ",\"connect_ms\":%.3f,\"result\":\"ok\"}", now_ms() - t0);
        put(b, num);
    } else {
        put(b, ",\"result\":\"connect_failed\"}");
    }
}

static const char *chars(JNIEnv *env, jstring s) { return s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL; }
static void release(JNIEnv *env, jstring s, const char *c) { if (s) (*env)->ReleaseStringUTFChars(env, s, c); }

JNIEXPORT void JNICALL Java_com_netease_ngdetect_jni_DetectProxy_setPropStr(JNIEnv *env, jobject self, jstring k, jstring v) {
    if (k == NULL) return;
    const char *key = chars(env, k), *value = chars(env, v);
    set_prop(key, value);
    release(env, k, key);
    release(env, v, value);
}

JNIEXPORT jstring JNICALL Java_com_netease_ngdetect_jni_DetectProxy_getPropStr(JNIEnv *env, jobject self, jstring k) {
    if (k == NULL) return NULL;
    const char *key = chars(env, k);
    const char *value = prop(key);
    release(env, k, key);
    return value ? (*env)->NewStringUTF(env, value) : NULL;
}

JNIEXPORT void JNICALL Java_com_netease_ngdetect_jni_DetectProxy_detectInit(JNIEnv *env, jobject self, jstring u, jstring s,
        jboolean init) {
    const char *cu = chars(env, u), *cs = chars(env, s);
    snprintf(uid, sizeof uid, "%s", cu ? cu : "");
    snprintf(sid, sizeof sid, "%s", cs ? cs : "");
    release(env, u, cu);
    release(env, s, cs);
    char line[600];
    snprintf(line, sizeof line, "detectInit uid=%s sid=%s init=%d", uid, sid, init);
    log_line(env, line);
}

JNIEXPORT void JNICALL Java_com_netease_ngdetect_jni_DetectProxy_setUploadCallback(JNIEnv *env, jobject self, jobject cb) {
    if (upload_cb) (*env)->DeleteGlobalRef(env, upload_cb);
    upload_cb = cb ? (*env)->NewGlobalRef(env, cb) : NULL;
}

JNIEXPORT void JNICALL Java_com_netease_ngdetect_jni_DetectProxy_setLogHook(JNIEnv *env, jobject self, jobject cb) {
    if (log_cb) (*env)->DeleteGlobalRef(env, log_cb);
    log_cb = cb ? (*env)->NewGlobalRef(env, cb) : NULL;
}

JNIEXPORT void JNICALL Java_com_netease_ngdetect_jni_DetectProxy_diagnose(JNIEnv *env, jobject self, jint scene, jstring a) {
    struct buf b = {0};
    char num[32], host[512], port[16];
    const char *arg = chars(env, a);
    snprintf(num, sizeof num, "{\"scene\":%d,\"arg\":", scene);
    put(&b, num);
    put_json(&b, arg);
    release(env, a, arg);
    put(&b, ",\"uid\":");
    put_json(&b, uid);
    put(&b, ",\"sid\":");
    put_json(&b, sid);
    put(&b, ",\"props\":{");
    for (struct prop *p = props; p; p = p->next) {
        put_json(&b, p->key);
        put(&b, ":");
        put_json(&b, p->value);
        if (p->next) put(&b, ",");
    }
    put(&b, "}");
    if (scene_target(scene, host, sizeof host, port, sizeof port)) {
        put(&b, ",\"measure\":");
        measure(&b, host, port);
    }
    put(&b, "}");
    char line[128];
    snprintf(line, sizeof line, "diagnose scene=%d, record of %zu bytes", scene, b.len);
    log_line(env, line);
    call_cb(env, upload_cb, "onUploadData", b.s);
    free(b.s);
}
