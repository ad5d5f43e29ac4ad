/*
 * Stand-in for the maker's native dialer core behind fenvovanUAJNI (libfenvovanUA.so), written
 * from its Java callers. Plain SIP over one UDP socket: REGISTER, INVITE/ACK/BYE, one MD5 digest
 * answer to a 401/407 challenge, and the operator's FETCH datagram. Each call blocks until its
 * answer (3 s of silence at most) and fires its events on the calling thread.
 * Left out: media (there is no audio device; mute only keeps its flag) and the maker's own
 * transport, which opcode and mparam configure: both are ignored here.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>
#include <poll.h>
#include <netdb.h>
#include <arpa/inet.h>
#include <openssl/evp.h>

#define F(name) JNICALL Java_com_fenvovan_stack_fenvovanUAJNI_##name
#define PTR(p) ((Director *)(intptr_t)(p))
#define MSG 4096
#define FIRE(m, ...) do { jobject o = target(); if (o) (*E)->CallStaticVoidMethod(E, jni, m, o, __VA_ARGS__); } while (0)

typedef struct { jobject self; int weak; } Director;

static JNIEnv *E;
static jclass jni;
static jmethodID on_started, on_stopped, on_reg, on_call, on_fetch, on_log;
static Director *cb;
static int sock = -1, ptime = 20, cseq, active, muted;
static char ua[128], user[128], pass[128], domain[256], callerid[128], local[64];
static char reg_id[64], call_id[64], ftag[32], call_uri[512], call_to[512];
static struct sockaddr_in proxy;

static jobject target(void) { return cb && cb->self ? (*E)->NewLocalRef(E, cb->self) : NULL; }
static jstring js(const char *s) { return (*E)->NewStringUTF(E, s); }
static void log_msg(const char *text) { FIRE(on_log, 4, js(text)); }

static void cstr(jstring s, char *out, size_t n) {
  out[0] = 0;
  if (!s) return;
  const char *c = (*E)->GetStringUTFChars(E, s, NULL);
  snprintf(out, n, "%s", c);
  (*E)->ReleaseStringUTFChars(E, s, c);
}

/* "host:port" (5060 when no port is given) to an IPv4 address; zeroed when it can't be found. */
static int resolve(const char *hostport, struct sockaddr_in *a) {
  const char *colon = strrchr(hostport, ':');
  char host[256];
  snprintf(host, sizeof host, "%.*s", colon ? (int)(colon - hostport) : (int)strlen(hostport), hostport);
  struct addrinfo hints = {.ai_family = AF_INET, .ai_socktype = SOCK_DGRAM}, *r;
  memset(a, 0, sizeof *a);
  if (getaddrinfo(host, colon ? colon + 1 : "5060", &hints, &r)) return -1;
  memcpy(a, r->ai_addr, sizeof *a);
  freeaddrinfo(r);
  return 0;
}

/* The address the proxy sees us at, for Via, Contact and SDP. */
static void local_addr(void) {
  struct sockaddr_in me = {0};
  socklen_t l = sizeof me;
  getsockname(sock, (struct sockaddr *)&me, &l);
  int port = ntohs(me.sin_port), t = socket(AF_INET, SOCK_DGRAM, 0);
  connect(t, (struct sockaddr *)&proxy, sizeof proxy);
  getsockname(t, (struct sockaddr *)&me, &l);
  close(t);
  snprintf(local, sizeof local, "%s:%d", inet_ntoa(me.sin_addr), port);
}

static void send_to(const char *msg, struct sockaddr_in *to) {
  log_msg(msg);
  sendto(sock, msg, strlen(msg), 0, (struct sockaddr *)to, sizeof *to);
}

/* Waits up to 3 s for a datagram; its length, or -1. */
static int receive(char *buf) {
  struct pollfd p = {sock, POLLIN, 0};
  if (sock < 0 || poll(&p, 1, 3000) <= 0) return -1;
  int n = recv(sock, buf, MSG - 1, 0);
  if (n < 0) return -1;
  buf[n] = 0;
  log_msg(buf);
  return n;
}

static char *header(const char *msg, const char *name, char *out, size_t n) {
  char key[64];
  snprintf(key, sizeof key, "\r\n%s:", name);
  const char *h = strstr(msg, key);
  out[0] = 0;
  if (!h) return out;
  for (h += strlen(key); *h == ' '; h++);
  snprintf(out, n, "%.*s", (int)strcspn(h, "\r\n"), h);
  return out;
}

static int status(const char *msg) { return strncmp(msg, "SIP/2.0 ", 8) ? 0 : atoi(msg + 8); }
static char *reason(const char *resp, char *out) {
  snprintf(out, 128, "%.*s", (int)strcspn(resp + 12, "\r\n"), resp + 12);
  return out;
}

static void param(const char *value, const char *name, char *out) {
  char key[32];
  snprintf(key, sizeof key, "%s=\"", name);
  const char *p = strstr(value, key);
  out[0] = 0;
  if (p) snprintf(out, 128, "%.*s", (int)strcspn(p + strlen(key), "\""), p + strlen(key));
}

static void md5hex(const char *s, char *out) {
  unsigned char d[16];
  unsigned int n;
  EVP_Digest(s, strlen(s), d, &n, EVP_md5(), NULL);
  for (int i = 0; i < 16; i++) sprintf(out + 2 * i, "%02x", d[i]);
}

static void authorize(const char *challenge, const char *method, const char *uri, char *out, size_t n, int proxied) {
  char realm[128], nonce[128], buf[1024], ha1[33], ha2[33], resp[33];
  param(challenge, "realm", realm);
  param(challenge, "nonce", nonce);
  snprintf(buf, sizeof buf, "%s:%s:%s", user, realm, pass);
  md5hex(buf, ha1);
  snprintf(buf, sizeof buf, "%s:%s", method, uri);
  md5hex(buf, ha2);
  snprintf(buf, sizeof buf, "%s:%s:%s", ha1, nonce, ha2);
  md5hex(buf, resp);
  snprintf(out, n, "%s: Digest username=\"%s\", realm=\"%s\", nonce=\"%s\", uri=\"%s\", response=\"%s\", algorithm=MD5\r\n",
           proxied ? "Proxy-Authorization" : "Authorization", user, realm, nonce, uri, resp);
}

static void request(const char *method, const char *uri, const char *to, const char *id, int seq, const char *extra, const char *body) {
  char msg[MSG];
  snprintf(msg, sizeof msg, "%s %s SIP/2.0\r\nVia: SIP/2.0/UDP %s;branch=z9hG4bK%x\r\nMax-Forwards: 70\r\n"
           "From: \"%s\" <sip:%s@%s>;tag=%s\r\nTo: %s\r\nCall-ID: %s\r\nCSeq: %d %s\r\nContact: <sip:%s@%s>\r\n"
           "User-Agent: %s\r\n%sContent-Length: %zu\r\n\r\n%s",
           method, uri, local, rand(), callerid, user, domain, ftag, to, id, seq, method, user, local, ua, extra, strlen(body), body);
  send_to(msg, &proxy);
}

/* Sends a request and waits for its final answer, answering one challenge. The status code (408
   when nothing answers), with the answer in resp. */
static int transact(const char *method, const char *uri, const char *to, const char *id, const char *extra, const char *body, char *resp) {
  char hdrs[2048], auth[1024] = "", h[512], why[128];
  int invite = !strcmp(method, "INVITE");
  for (int tries = 0;; tries++) {
    snprintf(hdrs, sizeof hdrs, "%s%s", extra, auth);
    request(method, uri, to, id, ++cseq, hdrs, body);
    if (invite && !tries) FIRE(on_call, 1, 0, js("CALLING"));
    int code = 0;
    while (code < 200) {
      if (receive(resp) < 0) {
        strcpy(resp, "SIP/2.0 408 Request Timeout\r\n");
        return 408;
      }
      if (strcmp(header(resp, "Call-ID", h, sizeof h), id)) continue;
      code = status(resp);
      if (invite && (code == 180 || code == 183)) FIRE(on_call, 3, code, js(reason(resp, why)));
    }
    if ((code != 401 && code != 407) || tries) return code;
    if (invite) request("ACK", uri, header(resp, "To", h, sizeof h), id, cseq, "", "");
    authorize(header(resp, code == 401 ? "WWW-Authenticate" : "Proxy-Authenticate", h, sizeof h), method, uri, auth, sizeof auth, code == 407);
  }
}

static void do_register(int expires) {
  char uri[300], to[300], extra[32], resp[MSG], why[128];
  snprintf(uri, sizeof uri, "sip:%s", domain);
  snprintf(to, sizeof to, "<sip:%s@%s>", user, domain);
  snprintf(extra, sizeof extra, "Expires: %d\r\n", expires);
  int code = transact("REGISTER", uri, to, reg_id, extra, "", resp);
  FIRE(on_reg, code, expires == 0, js(reason(resp, why)));
}

static int start(jstring useragent, int pt) {
  if (sock >= 0) return 1;
  struct sockaddr_in a = {.sin_family = AF_INET};
  socklen_t l = sizeof a;
  char msg[64];
  cstr(useragent, ua, sizeof ua);
  ptime = pt;
  sock = socket(AF_INET, SOCK_DGRAM, 0);
  if (sock < 0 || bind(sock, (struct sockaddr *)&a, sizeof a)) {
    if (sock >= 0) close(sock);
    return sock = -1;
  }
  getsockname(sock, (struct sockaddr *)&a, &l);
  srand(time(NULL) ^ getpid());
  snprintf(ftag, sizeof ftag, "%x", rand());
  snprintf(reg_id, sizeof reg_id, "%x-reg", rand());
  snprintf(msg, sizeof msg, "stack started on UDP port %d", ntohs(a.sin_port));
  FIRE(on_started, js(msg));
  return 0;
}

static void stop(int restart) {
  if (sock >= 0) close(sock);
  sock = -1;
  active = 0;
  FIRE(on_stopped, restart);
}

JNIEXPORT jint F(stackStart)(JNIEnv *env, jclass c, jstring u, jint pt) { E = env; return start(u, pt); }
JNIEXPORT void F(stackDestroy)(JNIEnv *env, jclass c) { E = env; stop(0); }
JNIEXPORT jint F(stackRestart)(JNIEnv *env, jclass c, jstring u, jint pt) { E = env; stop(1); return start(u, pt); }

JNIEXPORT jint F(registerAccount)(JNIEnv *env, jclass c, jstring u, jstring p, jstring d, jstring px, jstring op, jstring cid) {
  char hostport[256];
  E = env;
  cstr(u, user, sizeof user);
  cstr(p, pass, sizeof pass);
  cstr(d, domain, sizeof domain);
  cstr(cid, callerid, sizeof callerid);
  cstr(px, hostport, sizeof hostport);
  resolve(hostport, &proxy);
  local_addr();
  do_register(3600);
  return 0;
}

JNIEXPORT jint F(unRegisterAccount)(JNIEnv *env, jclass c) { E = env; do_register(0); return 0; }

JNIEXPORT jint F(makeCall)(JNIEnv *env, jclass c, jstring uri, jstring op, jstring mp) {
  char resp[MSG], sdp[512], why[128], h[512];
  int iplen = strcspn(local, ":");
  E = env;
  cstr(uri, call_uri, sizeof call_uri);
  snprintf(call_to, sizeof call_to, "<%s>", call_uri);
  snprintf(call_id, sizeof call_id, "%x-%x-call", rand(), rand());
  snprintf(sdp, sizeof sdp, "v=0\r\no=- 1 1 IN IP4 %.*s\r\ns=-\r\nc=IN IP4 %.*s\r\nt=0 0\r\n"
           "m=audio 4000 RTP/AVP 0 8\r\na=rtpmap:0 PCMU/8000\r\na=rtpmap:8 PCMA/8000\r\na=ptime:%d\r\n",
           iplen, local, iplen, local, ptime);
  int code = transact("INVITE", call_uri, call_to, call_id, "Content-Type: application/sdp\r\n", sdp, resp);
  if (*header(resp, "To", h, sizeof h)) snprintf(call_to, sizeof call_to, "%s", h);
  if (code != 408) request("ACK", call_uri, call_to, call_id, cseq, "", "");
  active = code / 100 == 2;
  FIRE(on_call, active ? 5 : 6, code, js(reason(resp, why)));
  return 0;
}

JNIEXPORT jint F(hangupCall)(JNIEnv *env, jclass c) {
  char resp[MSG], why[128];
  E = env;
  if (!active) return -1;
  int code = transact("BYE", call_uri, call_to, call_id, "", "", resp);
  active = 0;
  FIRE(on_call, 6, code, js(reason(resp, why)));
  return 0;
}

JNIEXPORT jint F(is_1active_1call)(JNIEnv *env, jclass c) { return active; }

JNIEXPORT void F(mute)(JNIEnv *env, jclass c, jboolean m) {
  char msg[32];
  E = env;
  muted = m;
  snprintf(msg, sizeof msg, "mute %d", muted);
  log_msg(msg);
}

/* One "FETCH <opcode>" datagram; the reply's lines are state, outbound, sipIp, balUrl, header,
   footer, dp. No reply: state -1 and empty strings. */
JNIEXPORT jint F(fetchOpcode)(JNIEnv *env, jclass c, jstring ip, jstring op) {
  char addr[256], code[128], msg[MSG], *f[7] = {0};
  struct sockaddr_in to;
  int state = -1, got = -1;
  E = env;
  cstr(ip, addr, sizeof addr);
  cstr(op, code, sizeof code);
  if (sock >= 0 && !resolve(addr, &to)) {
    snprintf(msg, sizeof msg, "FETCH %s", code);
    send_to(msg, &to);
    while ((got = receive(msg)) >= 0 && !strncmp(msg, "SIP/", 4));
  }
  if (got >= 0) {
    char *s = msg;
    for (int i = 0; i < 7; i++) f[i] = strsep(&s, "\n");
    state = atoi(f[0]);
  }
  for (int i = 0; i < 7; i++) if (!f[i]) f[i] = "";
  FIRE(on_fetch, state, js(f[1]), js(f[2]), js(f[3]), js(f[4]), js(f[5]), js(f[6]));
  return got >= 0 ? 0 : -1;
}

JNIEXPORT void F(setCallbackObject)(JNIEnv *env, jclass c, jlong p, jobject o) { cb = PTR(p); }

JNIEXPORT void F(swig_1module_1init)(JNIEnv *env, jclass c) {
#define CB "(Lcom/fenvovan/stack/StackAppCallback;"
  jni = (*env)->NewGlobalRef(env, c);
  on_started = (*env)->GetStaticMethodID(env, c, "SwigDirector_StackAppCallback_onStarted", CB "Ljava/lang/String;)V");
  on_stopped = (*env)->GetStaticMethodID(env, c, "SwigDirector_StackAppCallback_onStopped", CB "I)V");
  on_reg = (*env)->GetStaticMethodID(env, c, "SwigDirector_StackAppCallback_onRegCallback", CB "IILjava/lang/String;)V");
  on_call = (*env)->GetStaticMethodID(env, c, "SwigDirector_StackAppCallback_onCallCallback", CB "IILjava/lang/String;)V");
  on_fetch = (*env)->GetStaticMethodID(env, c, "SwigDirector_StackAppCallback_onFetchCallback",
                                       CB "ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
  on_log = (*env)->GetStaticMethodID(env, c, "SwigDirector_StackAppCallback_stackLogging", CB "ILjava/lang/String;)V");
}

static void drop(JNIEnv *env, Director *d) {
  if (d->self) {
    if (d->weak) (*env)->DeleteWeakGlobalRef(env, d->self);
    else (*env)->DeleteGlobalRef(env, d->self);
  }
  d->self = NULL;
}

static void hold(JNIEnv *env, Director *d, jobject o, int weak) {
  drop(env, d);
  d->weak = weak;
  d->self = weak ? (*env)->NewWeakGlobalRef(env, o) : (*env)->NewGlobalRef(env, o);
}

JNIEXPORT jlong F(new_1StackAppCallback)(JNIEnv *env, jclass c) { return (jlong)(intptr_t)calloc(1, sizeof(Director)); }

JNIEXPORT void F(delete_1StackAppCallback)(JNIEnv *env, jclass c, jlong p) {
  if (PTR(p) == cb) cb = NULL;
  drop(env, PTR(p));
  free(PTR(p));
}

JNIEXPORT void F(StackAppCallback_1director_1connect)(JNIEnv *env, jclass c, jobject o, jlong p, jboolean own, jboolean weak) {
  if (p) hold(env, PTR(p), o, weak);
}

/* Released (false): the native side keeps the object alive; taken back (true): weak again. */
JNIEXPORT void F(StackAppCallback_1change_1ownership)(JNIEnv *env, jclass c, jobject o, jlong p, jboolean take) {
  if (p) hold(env, PTR(p), o, take);
}

/* The base class's event methods do nothing. */
#define BASE(name, ...) \
  JNIEXPORT void F(StackAppCallback_1##name)(JNIEnv *env, jclass c, jlong p, jobject o, __VA_ARGS__) {} \
  JNIEXPORT void F(StackAppCallback_1##name##SwigExplicitStackAppCallback)(JNIEnv *env, jclass c, jlong p, jobject o, __VA_ARGS__) {}
BASE(onStarted, jstring msg)
BASE(onStopped, jint restart)
BASE(onRegCallback, jint status, jint expire, jstring data)
BASE(onCallCallback, jint state, jint status, jstring data)
BASE(onFetchCallback, jint state, jstring a, jstring b, jstring d, jstring h, jstring f, jstring dp)
BASE(stackLogging, jint level, jstring data)
