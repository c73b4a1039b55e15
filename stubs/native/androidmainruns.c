/* Stand-in for the link-check native library "androidmainruns" (outside code that can't be had).
 * ProtocolCheck: tcpCheck times TCP connects, udpCheck times UDP echoes, kcpCheck times round trips
 * through the Java KcpJavaClient ticked by KcpUpdateTask on the shared timer (and from the waiting thread), dns times a
 * resolution; each fills the check's CheckResult and tells its listener. NetUtil: the HTTP work is
 * handed to the platform's HttpURLConnection, and the response to the caller's NetworkDealer.
 * All measurements are real; `time` is the timeout of one packet in seconds. */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <poll.h>
#include <stdio.h>
#include <string.h>
#include <time.h>
#include <unistd.h>
#include <arpa/inet.h>
#include <sys/socket.h>

#define ERR 11

static double now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec * 1000.0 + ts.tv_nsec / 1e6;
}

static int timeout_ms(jint time) { return time > 0 ? time * 1000 : 3000; }

static jobject result_of(JNIEnv *env, jobject self) {
    jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "mCheckResult",
                                    "Lcom/netease/pharos/config/CheckResult;");
    return (*env)->GetObjectField(env, self, f);
}

static void call_str(JNIEnv *env, jobject obj, const char *method, const char *value) {
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), method, "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, obj, m, (*env)->NewStringUTF(env, value));
}

static void add_time(JNIEnv *env, jobject result, double ms) {
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, result), "addTime", "(I)V");
    (*env)->CallVoidMethod(env, result, m, (jint) (ms * 100));
}

/* average, loss and address into the result, then the listener */
static jint report(JNIEnv *env, jobject self, jobject result, double sum, int ok, int count, const char *ip) {
    char buf[64];
    snprintf(buf, sizeof buf, "%.3f", ok > 0 ? sum / ok : -1.0);
    call_str(env, result, "setmAvgRtt", buf);
    snprintf(buf, sizeof buf, "%d", count > 0 ? (count - ok) * 100 / count : 100);
    call_str(env, result, "setmLoss", buf);
    call_str(env, result, "setIp", ip);
    jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "mListener",
                                    "Lcom/netease/pharos/protocolCheck/ProtocolCheckListener;");
    jobject listener = (*env)->GetObjectField(env, self, f);
    if (listener != NULL) {
        jmethodID cb = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, listener), "callBack",
                                           "(Lcom/netease/pharos/config/CheckResult;)V");
        (*env)->CallVoidMethod(env, listener, cb, result);
    }
    return 0;
}

static int resolve(JNIEnv *env, jstring jhost, int port, int type, struct addrinfo **out, char *ip, size_t iplen) {
    if (jhost == NULL) return -1;
    const char *host = (*env)->GetStringUTFChars(env, jhost, NULL);
    char service[16];
    snprintf(service, sizeof service, "%d", port);
    struct addrinfo hints = {0};
    hints.ai_family = AF_UNSPEC;
    hints.ai_socktype = type;
    int rc = getaddrinfo(host, service, &hints, out);
    (*env)->ReleaseStringUTFChars(env, jhost, host);
    if (rc != 0) return -1;
    void *addr = (*out)->ai_family == AF_INET ? (void *) &((struct sockaddr_in *) (*out)->ai_addr)->sin_addr
                                                 : (void *) &((struct sockaddr_in6 *) (*out)->ai_addr)->sin6_addr;
    inet_ntop((*out)->ai_family, addr, ip, iplen);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_netease_pharos_protocolCheck_ProtocolCheck_tcpCheck(
        JNIEnv *env, jobject self, jstring jip, jint port, jint count, jint time, jint size) {
    struct addrinfo *ai;
    char ip[INET6_ADDRSTRLEN] = "";
    if (count <= 0 || resolve(env, jip, port, SOCK_STREAM, &ai, ip, sizeof ip) != 0) return ERR;
    jobject result = result_of(env, self);
    double sum = 0;
    int ok = 0;
    for (int i = 0; i < count; i++) {
        int fd = socket(ai->ai_family, SOCK_STREAM, 0);
        fcntl(fd, F_SETFL, O_NONBLOCK);
        double t0 = now_ms();
        int rc = connect(fd, ai->ai_addr, ai->ai_addrlen);
        if (rc != 0 && errno == EINPROGRESS) {
            struct pollfd p = {fd, POLLOUT, 0};
            int err = 0;
            socklen_t len = sizeof err;
            rc = poll(&p, 1, timeout_ms(time)) == 1 && getsockopt(fd, SOL_SOCKET, SO_ERROR, &err, &len) == 0 && err == 0
                 ? 0 : -1;
        }
        if (rc == 0) {
            double ms = now_ms() - t0;
            sum += ms;
            ok++;
            add_time(env, result, ms);
        }
        close(fd);
    }
    freeaddrinfo(ai);
    return report(env, self, result, sum, ok, count, ip);
}

JNIEXPORT jint JNICALL Java_com_netease_pharos_protocolCheck_ProtocolCheck_udpCheck(
        JNIEnv *env, jobject self, jstring jip, jint port, jint count, jint time, jint size) {
    struct addrinfo *ai;
    char ip[INET6_ADDRSTRLEN] = "";
    if (count <= 0 || resolve(env, jip, port, SOCK_DGRAM, &ai, ip, sizeof ip) != 0) return ERR;
    int fd = socket(ai->ai_family, SOCK_DGRAM, 0);
    if (fd < 0 || connect(fd, ai->ai_addr, ai->ai_addrlen) != 0) {
        freeaddrinfo(ai);
        return ERR;
    }
    freeaddrinfo(ai);
    jobject result = result_of(env, self);
    int len = size < 4 ? 4 : (size > 65000 ? 65000 : size);
    unsigned char out[65000], in[65536];
    memset(out, 'p', len);
    double sum = 0;
    int ok = 0;
    for (int i = 0; i < count; i++) {
        memcpy(out, &i, 4);
        double t0 = now_ms();
        if (send(fd, out, len, 0) != len) continue;
        double deadline = t0 + timeout_ms(time);
        for (;;) {
            int left = (int) (deadline - now_ms());
            struct pollfd p = {fd, POLLIN, 0};
            if (left <= 0 || poll(&p, 1, left) != 1) break;
            ssize_t n = recv(fd, in, sizeof in, 0);
            if (n >= 4 && memcmp(in, &i, 4) == 0) {
                double ms = now_ms() - t0;
                sum += ms;
                ok++;
                add_time(env, result, ms);
                break;
            }
            if (n < 0) break;
        }
    }
    close(fd);
    return report(env, self, result, sum, ok, count, ip);
}

JNIEXPORT jint JNICALL Java_com_netease_pharos_protocolCheck_ProtocolCheck_kcpCheck(JNIEnv *env, jobject self, jint count) {
    jobject result = result_of(env, self);
    jclass rc = (*env)->GetObjectClass(env, result);
    jstring jip = (*env)->CallObjectMethod(env, result, (*env)->GetMethodID(env, rc, "getIp", "()Ljava/lang/String;"));
    jint port = (*env)->CallIntMethod(env, result, (*env)->GetMethodID(env, rc, "getmPort", "()I"));
    if (jip == NULL || count <= 0) return ERR;

    jclass cc = (*env)->FindClass(env, "com/netease/pharos/protocolCheck/kcp/KcpJavaClient");
    jobject client = (*env)->NewObject(env, cc, (*env)->GetMethodID(env, cc, "<init>", "(Ljava/lang/String;I)V"), jip, port);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return ERR;
    }
    jclass tc = (*env)->FindClass(env, "com/netease/pharos/protocolCheck/KcpUpdateTask");
    jobject task = (*env)->NewObject(env, tc, (*env)->GetMethodID(env, tc, "<init>",
            "(Lcom/netease/pharos/protocolCheck/ProtocolCheck;Lcom/netease/pharos/protocolCheck/kcp/KcpJavaClient;)V"),
            self, client);
    jclass mc = (*env)->FindClass(env, "com/netease/pharos/threadManager/TimerManager");
    jobject manager = (*env)->CallStaticObjectMethod(env, mc, (*env)->GetStaticMethodID(env, mc, "getInstance",
            "()Lcom/netease/pharos/threadManager/TimerManager;"));
    jobject timer = (*env)->CallObjectMethod(env, manager, (*env)->GetMethodID(env, mc, "getTimer", "()Ljava/util/Timer;"));
    (*env)->CallVoidMethod(env, timer, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, timer), "schedule",
            "(Ljava/util/TimerTask;JJ)V"), task, (jlong) 0, (jlong) 10);

    /* the waiting thread ticks the task too: on the timer's own thread (an interval check) no tick could run */
    jmethodID tick = (*env)->GetMethodID(env, tc, "run", "()V");
    jmethodID send = (*env)->GetMethodID(env, cc, "Send", "([B)I");
    jmethodID recv = (*env)->GetMethodID(env, cc, "Recv", "(I)J");
    double sum = 0;
    int ok = 0;
    for (int i = 0; i < count; i++) {
        jbyteArray payload = (*env)->NewByteArray(env, 32);
        jint sn = (*env)->CallIntMethod(env, client, send, payload);
        double deadline = now_ms() + 3000;
        jlong rtt = -1;
        while ((rtt = (*env)->CallLongMethod(env, client, recv, sn)) < 0 && now_ms() < deadline) {
            (*env)->CallVoidMethod(env, task, tick);
            usleep(2000);
        }
        if (rtt >= 0) {
            sum += rtt;
            ok++;
            add_time(env, result, (double) rtt);
        }
        (*env)->DeleteLocalRef(env, payload);
    }
    (*env)->CallBooleanMethod(env, task, (*env)->GetMethodID(env, tc, "cancel", "()Z"));
    (*env)->CallVoidMethod(env, client, (*env)->GetMethodID(env, cc, "Close", "()V"));
    const char *ip = (*env)->GetStringUTFChars(env, jip, NULL);
    char ipcopy[256];
    snprintf(ipcopy, sizeof ipcopy, "%s", ip);
    (*env)->ReleaseStringUTFChars(env, jip, ip);
    return report(env, self, result, sum, ok, count, ipcopy);
}

JNIEXPORT jint JNICALL Java_com_netease_pharos_protocolCheck_ProtocolCheck_dns(JNIEnv *env, jobject self, jstring jhost) {
    struct addrinfo *ai;
    char ip[INET6_ADDRSTRLEN] = "";
    double t0 = now_ms();
    if (resolve(env, jhost, 0, SOCK_STREAM, &ai, ip, sizeof ip) != 0) return ERR;
    double ms = now_ms() - t0;
    freeaddrinfo(ai);
    jobject result = result_of(env, self);
    add_time(env, result, ms);
    return report(env, self, result, ms, 1, 1, ip);
}

/* ---- NetUtil: HTTP through the platform's HttpURLConnection ---- */

static jobject call_obj(JNIEnv *env, jobject obj, const char *name, const char *sig) {
    return (*env)->CallObjectMethod(env, obj, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), name, sig));
}

static jobject request(JNIEnv *env, jstring url, jobject params, jstring charset, jobject headers, jobject dealer, int https) {
    jclass urlc = (*env)->FindClass(env, "java/net/URL");
    jobject u = (*env)->NewObject(env, urlc, (*env)->GetMethodID(env, urlc, "<init>", "(Ljava/lang/String;)V"), url);
    if ((*env)->ExceptionCheck(env)) return NULL;
    jobject conn = call_obj(env, u, "openConnection", "()Ljava/net/URLConnection;");
    if ((*env)->ExceptionCheck(env)) return NULL;
    jclass connc = (*env)->GetObjectClass(env, conn);
    (*env)->CallVoidMethod(env, conn, (*env)->GetMethodID(env, connc, "setConnectTimeout", "(I)V"), 10000);
    (*env)->CallVoidMethod(env, conn, (*env)->GetMethodID(env, connc, "setReadTimeout", "(I)V"), 10000);
    jmethodID setProp = (*env)->GetMethodID(env, connc, "setRequestProperty", "(Ljava/lang/String;Ljava/lang/String;)V");
    if (headers != NULL) {
        jobject it = call_obj(env, call_obj(env, headers, "entrySet", "()Ljava/util/Set;"), "iterator", "()Ljava/util/Iterator;");
        jclass itc = (*env)->GetObjectClass(env, it);
        while ((*env)->CallBooleanMethod(env, it, (*env)->GetMethodID(env, itc, "hasNext", "()Z"))) {
            jobject e = (*env)->CallObjectMethod(env, it, (*env)->GetMethodID(env, itc, "next", "()Ljava/lang/Object;"));
            (*env)->CallVoidMethod(env, conn, setProp, call_obj(env, e, "getKey", "()Ljava/lang/Object;"),
                                   call_obj(env, e, "getValue", "()Ljava/lang/Object;"));
        }
    }
    if (https) {
        jclass vc = (*env)->FindClass(env, "com/netease/pharos/network/NetUtil$1");
        jobject verifier = (*env)->NewObject(env, vc, (*env)->GetMethodID(env, vc, "<init>",
                "(Ljavax/net/ssl/HttpsURLConnection;)V"), conn);
        (*env)->CallVoidMethod(env, conn, (*env)->GetMethodID(env, connc, "setHostnameVerifier",
                "(Ljavax/net/ssl/HostnameVerifier;)V"), verifier);
    }
    if (params != NULL && !(*env)->CallBooleanMethod(env, params,
            (*env)->GetMethodID(env, (*env)->GetObjectClass(env, params), "isEmpty", "()Z"))) {
        /* a form body: key=value&..., each value URL-encoded in the charset */
        jclass sbc = (*env)->FindClass(env, "java/lang/StringBuilder");
        jobject sb = (*env)->NewObject(env, sbc, (*env)->GetMethodID(env, sbc, "<init>", "()V"));
        jmethodID append = (*env)->GetMethodID(env, sbc, "append", "(Ljava/lang/String;)Ljava/lang/StringBuilder;");
        jclass encc = (*env)->FindClass(env, "java/net/URLEncoder");
        jmethodID encode = (*env)->GetStaticMethodID(env, encc, "encode", "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
        jmethodID toString = (*env)->GetMethodID(env, (*env)->FindClass(env, "java/lang/Object"), "toString", "()Ljava/lang/String;");
        jobject it = call_obj(env, call_obj(env, params, "entrySet", "()Ljava/util/Set;"), "iterator", "()Ljava/util/Iterator;");
        jclass itc = (*env)->GetObjectClass(env, it);
        int first = 1;
        while ((*env)->CallBooleanMethod(env, it, (*env)->GetMethodID(env, itc, "hasNext", "()Z"))) {
            jobject e = (*env)->CallObjectMethod(env, it, (*env)->GetMethodID(env, itc, "next", "()Ljava/lang/Object;"));
            if (!first) (*env)->CallObjectMethod(env, sb, append, (*env)->NewStringUTF(env, "&"));
            first = 0;
            (*env)->CallObjectMethod(env, sb, append, call_obj(env, e, "getKey", "()Ljava/lang/Object;"));
            (*env)->CallObjectMethod(env, sb, append, (*env)->NewStringUTF(env, "="));
            jobject value = (*env)->CallObjectMethod(env, call_obj(env, e, "getValue", "()Ljava/lang/Object;"), toString);
            (*env)->CallObjectMethod(env, sb, append, (*env)->CallStaticObjectMethod(env, encc, encode, value, charset));
            if ((*env)->ExceptionCheck(env)) return NULL;
        }
        jobject body = (*env)->CallObjectMethod(env, sb, toString);
        jobject bytes = (*env)->CallObjectMethod(env, body, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, body),
                "getBytes", "(Ljava/lang/String;)[B"), charset);
        if ((*env)->ExceptionCheck(env)) return NULL;
        (*env)->CallVoidMethod(env, conn, (*env)->GetMethodID(env, connc, "setRequestMethod", "(Ljava/lang/String;)V"),
                               (*env)->NewStringUTF(env, "POST"));
        (*env)->CallVoidMethod(env, conn, (*env)->GetMethodID(env, connc, "setDoOutput", "(Z)V"), JNI_TRUE);
        (*env)->CallVoidMethod(env, conn, setProp, (*env)->NewStringUTF(env, "Content-Type"),
                               (*env)->NewStringUTF(env, "application/x-www-form-urlencoded"));
        jobject os = call_obj(env, conn, "getOutputStream", "()Ljava/io/OutputStream;");
        if ((*env)->ExceptionCheck(env)) return NULL;
        jclass osc = (*env)->GetObjectClass(env, os);
        (*env)->CallVoidMethod(env, os, (*env)->GetMethodID(env, osc, "write", "([B)V"), bytes);
        (*env)->CallVoidMethod(env, os, (*env)->GetMethodID(env, osc, "close", "()V"));
        if ((*env)->ExceptionCheck(env)) return NULL;
    }
    jint status = (*env)->CallIntMethod(env, conn, (*env)->GetMethodID(env, connc, "getResponseCode", "()I"));
    if ((*env)->ExceptionCheck(env)) return NULL;
    jobject fields = call_obj(env, conn, "getHeaderFields", "()Ljava/util/Map;");
    jobject stream = call_obj(env, conn, status >= 400 ? "getErrorStream" : "getInputStream", "()Ljava/io/InputStream;");
    if ((*env)->ExceptionCheck(env)) return NULL;
    if (stream == NULL) { /* an error reply with no body: an empty stream, as Android's */
        jclass bc = (*env)->FindClass(env, "java/io/ByteArrayInputStream");
        stream = (*env)->NewObject(env, bc, (*env)->GetMethodID(env, bc, "<init>", "([B)V"), (*env)->NewByteArray(env, 0));
    }
    jmethodID deal = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, dealer), "dealResponse",
            "(ILjava/util/Map;Ljava/io/InputStream;)Ljava/lang/Object;");
    return (*env)->CallObjectMethod(env, dealer, deal, status, fields, stream);
}

JNIEXPORT jobject JNICALL Java_com_netease_pharos_network_NetUtil_excuteHttpReq(JNIEnv *env, jclass cls, jstring url,
        jobject params, jstring charset, jobject headers, jobject dealer) {
    return request(env, url, params, charset, headers, dealer, 0);
}

JNIEXPORT jobject JNICALL Java_com_netease_pharos_network_NetUtil_excuteHttpsReq(JNIEnv *env, jclass cls, jstring url,
        jobject params, jstring charset, jobject headers, jobject dealer) {
    return request(env, url, params, charset, headers, dealer, 1);
}

/* NetUtil$1.verify: the session against the host of its connection, with the default verifier */
JNIEXPORT jboolean JNICALL Java_com_netease_pharos_network_NetUtil_000241_verify(JNIEnv *env, jobject self,
        jstring host, jobject session) {
    jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "val$tconn", "Ljavax/net/ssl/HttpsURLConnection;");
    jobject conn = (*env)->GetObjectField(env, self, f);
    jobject u = call_obj(env, conn, "getURL", "()Ljava/net/URL;");
    jobject urlHost = call_obj(env, u, "getHost", "()Ljava/lang/String;");
    jclass hc = (*env)->FindClass(env, "javax/net/ssl/HttpsURLConnection");
    jobject hv = (*env)->CallStaticObjectMethod(env, hc, (*env)->GetStaticMethodID(env, hc, "getDefaultHostnameVerifier",
            "()Ljavax/net/ssl/HostnameVerifier;"));
    return (*env)->CallBooleanMethod(env, hv, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, hv), "verify",
            "(Ljava/lang/String;Ljavax/net/ssl/SSLSession;)Z"), urlHost, session);
}
