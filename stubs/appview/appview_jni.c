/*
 * Stand-in for the remote-app renderer and its native libraries (libAppViewSDKJNI.so): the
 * renderer can't be had, so this small JNI library gives every `native` method of
 * com.syvovik.appview a plain behaviour, enough for the app's code to run. Nothing is streamed
 * and nothing is drawn.
 *
 * - Handle-returning natives hand out new nonzero handles, kept in a small mutex-protected table.
 * - AppViewCreator._Connect keeps the callback receiver (global ref) and, on a thread of its own,
 *   calls OnProgress, then OnPasswordNeeded while the conParam JSON has a non-empty "password"
 *   (until _SetPassword gives that password; _Cancel stops), then OnFileLaunchSuccess with an
 *   AppViewFactory built through its private (long) constructor.
 * - AppViewFactory._AppViewFactoryCreateAppView[WithRenderer] returns an AppView handle and keeps
 *   the AppViewCallbackReceiver (global ref) for it.
 * - For tests, which play the remote host: com.syvovik.appview.RemoteHost.fire(name, arg) calls
 *   the AppViewCallbackReceiver method `name` (no argument, or one String when arg is non-null,
 *   e.g. OnPrint, OnOpenRestrictions) of the newest connected AppView, in call order with the
 *   others; RemoteHost.mode(doc, app, win) calls its OnModeChanged (DocMode 2 is read-only);
 *   RemoteHost.endSession(code, msg) its OnSessionDisconnected, as when the host ends the session;
 *   RemoteHost.annotate() its OnAnnotationMode with a new AnnotationEditor of the view's factory,
 *   and RemoteHost.annotationCancelled() tells whether that editor's Cancel was called.
 * - AppView input natives do nothing and return true. _AppViewSaveDocument calls, on a thread of
 *   its own, OnSaveStarted, OnSaveDone(json), OnSaveFinished, where json is the object under key
 *   "resource" in conParam if there is one, else conParam itself. AppView callbacks run in call
 *   order.
 * - _AppViewDisconnect is the app's own leaving, not the remote host ending the session, so it
 *   calls nothing back. As the remote host would, it tells the server that handed out the
 *   session (tcpHost:tcpPort given to _Connect) that it ended: GET /vab/disconnect?vabId=.
 * - _AppViewgetDocumentName returns the fileName given to _Connect, else conParam's "name".
 * - YUVOpenGLRenderer natives draw nothing.
 */

#include <jni.h>
#include <errno.h>
#include <netdb.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>
#include <sys/socket.h>
#include <sys/time.h>

#define STANDIN_VERSION "0.0-standin"
#define STANDIN_CAPABILITIES "YUV420"

enum kind { K_CREATOR = 1, K_CONN, K_FACTORY, K_VIEW, K_RENDERER, K_EDITOR };

typedef struct entry {
    jlong h;
    int kind;
    struct entry *next;
    char *conParam;     /* K_CONN, K_FACTORY, K_VIEW: as handed to _Connect (modified UTF-8) */
    char *fileName;
    jobject cb;         /* K_VIEW: AppViewCallbackReceiver (global ref) */
    int cancelled;      /* K_CONN */
    int pwReady;        /* K_CONN: a password came through _SetPassword */
    jchar *pw;
    jsize pwLen;
    int disconnected;   /* K_VIEW */
    char *host;         /* K_CONN, K_FACTORY, K_VIEW: the session's server, as handed to _Connect */
    int port;
    char *vabId;
    jlong factory;      /* K_VIEW: the AppViewFactory it was created through */
} entry;

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t g_cond = PTHREAD_COND_INITIALIZER;
static entry *g_entries;
static jlong g_next = 0x1000;
static JavaVM *g_vm;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    (void) reserved;
    g_vm = vm;
    return JNI_VERSION_1_6;
}

/* ---- handle table ---- */

static entry *new_entry(int kind)
{
    entry *e = calloc(1, sizeof(entry));
    if (!e) return NULL;
    e->kind = kind;
    pthread_mutex_lock(&g_lock);
    e->h = g_next++;
    e->next = g_entries;
    g_entries = e;
    pthread_mutex_unlock(&g_lock);
    return e;
}

/* Caller holds g_lock. */
static entry *find_locked(jlong h, int kind)
{
    entry *e;
    for (e = g_entries; e; e = e->next) {
        if (e->h == h) return e->kind == kind ? e : NULL;
    }
    return NULL;
}

static void remove_entry(JNIEnv *env, jlong h, int kind)
{
    entry **pp, *e = NULL;
    pthread_mutex_lock(&g_lock);
    for (pp = &g_entries; *pp; pp = &(*pp)->next) {
        if ((*pp)->h == h && (*pp)->kind == kind) {
            e = *pp;
            *pp = e->next;
            break;
        }
    }
    pthread_mutex_unlock(&g_lock);
    if (!e) return;
    if (e->cb) (*env)->DeleteGlobalRef(env, e->cb);
    free(e->conParam);
    free(e->fileName);
    free(e->pw);
    free(e->host);
    free(e->vabId);
    free(e);
}

/* ---- small helpers ---- */

static char *dup_str(const char *s)
{
    char *d;
    if (!s) return NULL;
    d = malloc(strlen(s) + 1);
    if (d) strcpy(d, s);
    return d;
}

static char *dup_jstring(JNIEnv *env, jstring s)
{
    const char *c;
    char *d;
    if (!s) return NULL;
    c = (*env)->GetStringUTFChars(env, s, NULL);
    if (!c) return NULL;
    d = dup_str(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return d;
}

static void sleep_ms(int ms)
{
    struct timespec ts;
    ts.tv_sec = ms / 1000;
    ts.tv_nsec = (long) (ms % 1000) * 1000000L;
    while (nanosleep(&ts, &ts) == -1 && errno == EINTR) { }
}

/* Clears (after printing) an exception a callback threw; returns 0 if there was one. */
static int check(JNIEnv *env)
{
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
        return 0;
    }
    return 1;
}

/* Method of the object's class (or its supers); NULL, with no exception pending, if missing. */
static jmethodID method_of(JNIEnv *env, jobject obj, const char *name, const char *sig)
{
    jclass c;
    jmethodID m;
    if (!obj) return NULL;
    c = (*env)->GetObjectClass(env, obj);
    m = (*env)->GetMethodID(env, c, name, sig);
    if (!m) (*env)->ExceptionClear(env);
    (*env)->DeleteLocalRef(env, c);
    return m;
}

static JNIEnv *attach(const char *name)
{
    JNIEnv *env = NULL;
    JavaVMAttachArgs args;
    args.version = JNI_VERSION_1_6;
    args.name = (char *) name;
    args.group = NULL;
    /* Daemon, so a session that waits for a password never holds up JVM exit. */
    if (!g_vm || (*g_vm)->AttachCurrentThreadAsDaemon(g_vm, (void **) &env, &args) != JNI_OK) return NULL;
    return env;
}

static int start_thread(void *(*fn)(void *), void *arg)
{
    pthread_t t;
    pthread_attr_t attr;
    int rc;
    pthread_attr_init(&attr);
    pthread_attr_setdetachstate(&attr, PTHREAD_CREATE_DETACHED);
    rc = pthread_create(&t, &attr, fn, arg);
    pthread_attr_destroy(&attr);
    return rc == 0;
}

/* ---- minimal JSON reading (top-level keys of an object) ---- */

static const char *ws(const char *p)
{
    while (*p == ' ' || *p == '\t' || *p == '\n' || *p == '\r') p++;
    return p;
}

static const char *skip_string(const char *p)
{
    p++;
    while (*p && *p != '"') {
        if (*p == '\\') {
            p++;
            if (!*p) return NULL;
        }
        p++;
    }
    return *p == '"' ? p + 1 : NULL;
}

static const char *skip_value(const char *p)
{
    const char *s;
    p = ws(p);
    if (*p == '"') return skip_string(p);
    if (*p == '{' || *p == '[') {
        int depth = 0;
        while (*p) {
            if (*p == '"') {
                p = skip_string(p);
                if (!p) return NULL;
                continue;
            }
            if (*p == '{' || *p == '[') depth++;
            else if (*p == '}' || *p == ']') {
                if (--depth == 0) return p + 1;
            }
            p++;
        }
        return NULL;
    }
    s = p;
    while (*p && *p != ',' && *p != '}' && *p != ']' && *p != ' ' && *p != '\t' && *p != '\n' && *p != '\r') p++;
    return p == s ? NULL : p;
}

/* Finds a top-level key of a JSON object; [*vs, *ve) is its raw value. */
static int json_get(const char *json, const char *key, const char **vs, const char **ve)
{
    const char *p;
    size_t kl = strlen(key);
    if (!json) return 0;
    p = ws(json);
    if (*p != '{') return 0;
    p = ws(p + 1);
    for (;;) {
        const char *ks, *ke, *v, *e;
        int match;
        if (*p != '"') return 0;
        ks = p + 1;
        ke = skip_string(p);
        if (!ke) return 0;
        match = (size_t) (ke - 1 - ks) == kl && memcmp(ks, key, kl) == 0;
        p = ws(ke);
        if (*p != ':') return 0;
        v = ws(p + 1);
        e = skip_value(v);
        if (!e) return 0;
        if (match) {
            *vs = v;
            *ve = e;
            return 1;
        }
        p = ws(e);
        if (*p != ',') return 0;
        p = ws(p + 1);
    }
}

static int hex4(const unsigned char *p, unsigned *out)
{
    unsigned v = 0;
    int i;
    for (i = 0; i < 4; i++) {
        unsigned c = p[i];
        v <<= 4;
        if (c >= '0' && c <= '9') v |= c - '0';
        else if (c >= 'a' && c <= 'f') v |= c - 'a' + 10;
        else if (c >= 'A' && c <= 'F') v |= c - 'A' + 10;
        else return 0;
    }
    *out = v;
    return 1;
}

/*
 * The raw value [s, e) as UTF-16: a JSON string is unescaped, any other value is taken as its
 * text. Input is (modified) UTF-8.
 */
static jchar *json_text16(const char *s, const char *e, jsize *len)
{
    const unsigned char *p = (const unsigned char *) s, *end = (const unsigned char *) e;
    jchar *out;
    jsize n = 0;
    int quoted = 0;
    if (end > p && *p == '"') {
        quoted = 1;
        p++;
        end--;
    }
    out = malloc(((size_t) (end - p) + 1) * sizeof(jchar));
    if (!out) return NULL;
    while (p < end) {
        unsigned c = *p;
        if (quoted && c == '\\' && p + 1 < end) {
            unsigned u;
            p++;
            c = *p++;
            switch (c) {
            case 'n': out[n++] = '\n'; break;
            case 't': out[n++] = '\t'; break;
            case 'r': out[n++] = '\r'; break;
            case 'b': out[n++] = '\b'; break;
            case 'f': out[n++] = '\f'; break;
            case 'u':
                if (end - p >= 4 && hex4(p, &u)) {
                    out[n++] = (jchar) u;
                    p += 4;
                } else {
                    out[n++] = 'u';
                }
                break;
            default: out[n++] = (jchar) c; break;
            }
        } else if (c < 0x80) {
            out[n++] = (jchar) c;
            p++;
        } else if ((c & 0xE0) == 0xC0 && p + 1 < end) {
            out[n++] = (jchar) (((c & 0x1F) << 6) | (p[1] & 0x3F));
            p += 2;
        } else if ((c & 0xF0) == 0xE0 && p + 2 < end) {
            out[n++] = (jchar) (((c & 0x0F) << 12) | ((p[1] & 0x3F) << 6) | (p[2] & 0x3F));
            p += 3;
        } else if ((c & 0xF8) == 0xF0 && p + 3 < end) {
            unsigned cp = ((c & 0x07) << 18) | ((p[1] & 0x3F) << 12) | ((p[2] & 0x3F) << 6) | (p[3] & 0x3F);
            cp -= 0x10000;
            out[n++] = (jchar) (0xD800 + (cp >> 10));
            out[n++] = (jchar) (0xDC00 + (cp & 0x3FF));
            p += 4;
        } else {
            out[n++] = 0xFFFD;
            p++;
        }
    }
    *len = n;
    return out;
}

/* Text of a top-level key, or NULL when it is missing, null or empty. */
static jchar *json_field16(const char *json, const char *key, jsize *len)
{
    const char *vs, *ve;
    jchar *t;
    if (!json_get(json, key, &vs, &ve)) return NULL;
    if (ve - vs == 4 && memcmp(vs, "null", 4) == 0) return NULL;
    t = json_text16(vs, ve, len);
    if (t && *len == 0) {
        free(t);
        return NULL;
    }
    return t;
}

/* The file's resource as the server handed it: conParam's "resource" object, else conParam. */
static char *resource_json(const char *conParam)
{
    const char *vs, *ve;
    if (!conParam) return dup_str("{}");
    if (json_get(conParam, "resource", &vs, &ve)) {
        if (*vs == '{') {
            char *r = malloc((size_t) (ve - vs) + 1);
            if (r) {
                memcpy(r, vs, (size_t) (ve - vs));
                r[ve - vs] = 0;
            }
            return r;
        }
    }
    return dup_str(conParam);
}

/* ---- AppViewCreator ---- */

JNIEXPORT jstring JNICALL Java_com_syvovik_appview_AppViewCreator__1GetVersion(JNIEnv *env, jclass cls)
{
    (void) cls;
    return (*env)->NewStringUTF(env, STANDIN_VERSION);
}

JNIEXPORT jlong JNICALL Java_com_syvovik_appview_AppViewCreator__1Create(JNIEnv *env, jclass cls,
        jint w, jint h, jint conType)
{
    entry *e = new_entry(K_CREATOR);
    (void) env; (void) cls; (void) w; (void) h; (void) conType;
    return e ? e->h : 0;
}

JNIEXPORT void JNICALL Java_com_syvovik_appview_AppViewCreator__1Dispose(JNIEnv *env, jclass cls, jlong h)
{
    (void) cls;
    remove_entry(env, h, K_CREATOR);
}

typedef struct {
    entry *conn;            /* connection entries are never freed */
    jobject cb;             /* global ref */
    jclass factoryClass;    /* global ref */
    jmethodID factoryCtor, onProgress, onPasswordNeeded, onFileLaunchSuccess;
} connect_job;

/* Waits up to ms; returns nonzero once the connection is cancelled. */
static int conn_wait(entry *c, int ms)
{
    struct timespec ts;
    int r;
    clock_gettime(CLOCK_REALTIME, &ts);
    ts.tv_sec += ms / 1000;
    ts.tv_nsec += (long) (ms % 1000) * 1000000L;
    if (ts.tv_nsec >= 1000000000L) {
        ts.tv_sec++;
        ts.tv_nsec -= 1000000000L;
    }
    pthread_mutex_lock(&g_lock);
    while (!c->cancelled) {
        if (pthread_cond_timedwait(&g_cond, &g_lock, &ts) == ETIMEDOUT) break;
    }
    r = c->cancelled;
    pthread_mutex_unlock(&g_lock);
    return r;
}

static void call_progress(JNIEnv *env, connect_job *j, int percent)
{
    if (!j->onProgress) return;
    (*env)->CallVoidMethod(env, j->cb, j->onProgress, (jint) percent);
    check(env);
}

static void *connect_thread(void *arg)
{
    connect_job *j = arg;
    entry *c = j->conn;
    JNIEnv *env = attach("AppViewSDK-connect");
    jchar *expected;
    jsize expectedLen = 0;
    if (!env) return NULL;

    expected = json_field16(c->conParam, "password", &expectedLen);

    /* A connection takes a moment, and the caller keeps the returned operations object first. */
    if (conn_wait(c, 150)) goto done;
    call_progress(env, j, 10);

    if (expected) {
        const char *msg = "Password required";
        for (;;) {
            jstring jmsg;
            jchar *pw;
            jsize pwLen;
            int cancelled;
            if (j->onPasswordNeeded) {
                jmsg = (*env)->NewStringUTF(env, msg);
                (*env)->CallVoidMethod(env, j->cb, j->onPasswordNeeded, jmsg);
                check(env);
                if (jmsg) (*env)->DeleteLocalRef(env, jmsg);
            }
            pthread_mutex_lock(&g_lock);
            while (!c->pwReady && !c->cancelled) pthread_cond_wait(&g_cond, &g_lock);
            cancelled = c->cancelled;
            pw = c->pw;
            pwLen = c->pwLen;
            c->pw = NULL;
            c->pwLen = 0;
            c->pwReady = 0;
            pthread_mutex_unlock(&g_lock);
            if (cancelled) {
                free(pw);
                goto done;
            }
            if (pwLen == expectedLen && (pwLen == 0 || (pw && memcmp(pw, expected, (size_t) pwLen * sizeof(jchar)) == 0))) {
                free(pw);
                break;
            }
            free(pw);
            msg = "Wrong password";
        }
    }

    if (conn_wait(c, 50)) goto done;
    call_progress(env, j, 100);
    if (conn_wait(c, 20)) goto done;

    if (j->factoryClass && j->factoryCtor) {
        entry *f = new_entry(K_FACTORY);
        jobject factory;
        if (!f) goto done;
        f->conParam = dup_str(c->conParam);
        f->fileName = dup_str(c->fileName);
        f->host = dup_str(c->host);
        f->port = c->port;
        f->vabId = dup_str(c->vabId);
        factory = (*env)->NewObject(env, j->factoryClass, j->factoryCtor, f->h);
        if (check(env) && factory) {
            if (j->onFileLaunchSuccess) {
                (*env)->CallVoidMethod(env, j->cb, j->onFileLaunchSuccess, factory);
                check(env);
            }
            (*env)->DeleteLocalRef(env, factory);
        }
    }

done:
    free(expected);
    (*env)->DeleteGlobalRef(env, j->cb);
    if (j->factoryClass) (*env)->DeleteGlobalRef(env, j->factoryClass);
    pthread_mutex_lock(&g_lock);
    free(c->conParam);
    c->conParam = NULL;
    pthread_mutex_unlock(&g_lock);
    free(j);
    (*g_vm)->DetachCurrentThread(g_vm);
    return NULL;
}

JNIEXPORT jlong JNICALL Java_com_syvovik_appview_AppViewCreator__1Connect(JNIEnv *env, jclass cls,
        jlong handle, jint conType, jstring tcpHost, jint tcpPort, jstring udpHost, jint udpPort,
        jstring conParam, jstring vabId, jstring vabKey, jstring clientKey, jstring appName,
        jstring fileName, jstring clipBoardText, jobject cb)
{
    entry *c;
    connect_job *j;
    jclass fc;
    (void) cls; (void) handle; (void) conType; (void) udpHost;
    (void) udpPort; (void) vabKey; (void) clientKey; (void) appName; (void) clipBoardText;

    if (!g_vm) (*env)->GetJavaVM(env, &g_vm);
    c = new_entry(K_CONN);
    if (!c) return 0;
    c->conParam = dup_jstring(env, conParam);
    c->fileName = dup_jstring(env, fileName);
    c->host = dup_jstring(env, tcpHost);
    c->port = tcpPort;
    c->vabId = dup_jstring(env, vabId);
    if (!cb) return c->h;

    j = calloc(1, sizeof(connect_job));
    if (!j) return c->h;
    j->conn = c;
    /* Looked up here, on the caller's thread, so the class comes from the app's class loader. */
    fc = (*env)->FindClass(env, "com/syvovik/appview/AppViewFactory");
    if (fc) {
        j->factoryCtor = (*env)->GetMethodID(env, fc, "<init>", "(J)V");
        if (!j->factoryCtor) (*env)->ExceptionClear(env);
        j->factoryClass = (*env)->NewGlobalRef(env, fc);
        (*env)->DeleteLocalRef(env, fc);
    } else {
        (*env)->ExceptionClear(env);
    }
    j->onProgress = method_of(env, cb, "OnProgress", "(I)V");
    j->onPasswordNeeded = method_of(env, cb, "OnPasswordNeeded", "(Ljava/lang/String;)V");
    j->onFileLaunchSuccess = method_of(env, cb, "OnFileLaunchSuccess", "(Lcom/syvovik/appview/AppViewFactory;)V");
    j->cb = (*env)->NewGlobalRef(env, cb);
    if (!start_thread(connect_thread, j)) {
        (*env)->DeleteGlobalRef(env, j->cb);
        if (j->factoryClass) (*env)->DeleteGlobalRef(env, j->factoryClass);
        free(j);
    }
    return c->h;
}

/* ---- AppViewCreatorOperations ---- */

JNIEXPORT void JNICALL Java_com_syvovik_appview_AppViewCreatorOperations__1Cancel(JNIEnv *env, jclass cls, jlong h)
{
    entry *c;
    (void) env; (void) cls;
    pthread_mutex_lock(&g_lock);
    c = find_locked(h, K_CONN);
    if (c) {
        c->cancelled = 1;
        pthread_cond_broadcast(&g_cond);
    }
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL Java_com_syvovik_appview_AppViewCreatorOperations__1SetPassword(JNIEnv *env, jclass cls,
        jlong h, jstring password)
{
    jchar *pw = NULL;
    jsize len = 0;
    entry *c;
    (void) cls;
    if (password) {
        const jchar *chars;
        len = (*env)->GetStringLength(env, password);
        chars = (*env)->GetStringChars(env, password, NULL);
        if (!chars) return;
        pw = malloc(((size_t) len + 1) * sizeof(jchar));
        if (pw) memcpy(pw, chars, (size_t) len * sizeof(jchar));
        (*env)->ReleaseStringChars(env, password, chars);
        if (!pw) return;
    }
    pthread_mutex_lock(&g_lock);
    c = find_locked(h, K_CONN);
    if (c) {
        free(c->pw);
        c->pw = pw;
        c->pwLen = len;
        c->pwReady = 1;
        pw = NULL;
        pthread_cond_broadcast(&g_cond);
    }
    pthread_mutex_unlock(&g_lock);
    free(pw);
}

/* ---- AppViewFactory ---- */

static jlong create_view(JNIEnv *env, jlong hFactory, jobject cb)
{
    entry *v = new_entry(K_VIEW), *f;
    if (!v) return 0;
    pthread_mutex_lock(&g_lock);
    f = find_locked(hFactory, K_FACTORY);
    v->factory = hFactory;
    if (f) {
        v->conParam = dup_str(f->conParam);
        v->fileName = dup_str(f->fileName);
        v->host = dup_str(f->host);
        v->port = f->port;
        v->vabId = dup_str(f->vabId);
    }
    pthread_mutex_unlock(&g_lock);
    if (cb) v->cb = (*env)->NewGlobalRef(env, cb);
    return v->h;
}

JNIEXPORT jlong JNICALL Java_com_syvovik_appview_AppViewFactory__1AppViewFactoryCreateAppView(JNIEnv *env, jclass cls,
        jlong h, jobject cb)
{
    (void) cls;
    return create_view(env, h, cb);
}

JNIEXPORT jlong JNICALL Java_com_syvovik_appview_AppViewFactory__1AppViewFactoryCreateAppViewWithRenderer(JNIEnv *env,
        jclass cls, jlong h, jlong hRenderer, jobject cb)
{
    (void) cls; (void) hRenderer;
    return create_view(env, h, cb);
}

/* ---- AppView callbacks: one queue, drained in order by a thread of its own ---- */

enum { JOB_SAVE = 1, JOB_CALL };

typedef struct job {
    struct job *next;
    int what;
    jobject cb;         /* global ref, owned by the job */
    char *text;
    jmethodID m1, m2, m3;
    jobject a1, a2, a3; /* JOB_CALL: global refs of the arguments, when not a String */
    int withCode;       /* JOB_CALL: a long argument, code, goes before the String */
    jlong code;
} job;

static job *q_head, *q_tail;
static int q_running;

static void run_job(JNIEnv *env, job *j)
{
    if (j->what == JOB_SAVE) {
        if (j->m1) {
            (*env)->CallVoidMethod(env, j->cb, j->m1);
            check(env);
        }
        sleep_ms(50);
        if (j->m2) {
            jstring s = (*env)->NewStringUTF(env, j->text ? j->text : "{}");
            (*env)->CallVoidMethod(env, j->cb, j->m2, s);
            check(env);
            if (s) (*env)->DeleteLocalRef(env, s);
        }
        if (j->m3) {
            (*env)->CallVoidMethod(env, j->cb, j->m3);
            check(env);
        }
    } else if (j->what == JOB_CALL) {
        if (j->a3) {
            (*env)->CallVoidMethod(env, j->cb, j->m1, j->a1, j->a2, j->a3);
            check(env);
            (*env)->DeleteGlobalRef(env, j->a1);
            (*env)->DeleteGlobalRef(env, j->a2);
            (*env)->DeleteGlobalRef(env, j->a3);
        } else if (j->a1) {
            (*env)->CallVoidMethod(env, j->cb, j->m1, j->a1);
            check(env);
            (*env)->DeleteGlobalRef(env, j->a1);
        } else if (j->text) {
            jstring s = (*env)->NewStringUTF(env, j->text);
            if (j->withCode) (*env)->CallVoidMethod(env, j->cb, j->m1, j->code, s);
            else (*env)->CallVoidMethod(env, j->cb, j->m1, s);
            check(env);
            if (s) (*env)->DeleteLocalRef(env, s);
        } else {
            (*env)->CallVoidMethod(env, j->cb, j->m1);
            check(env);
        }
    }
    (*env)->DeleteGlobalRef(env, j->cb);
    free(j->text);
    free(j);
}

static void drain(JNIEnv *env)
{
    for (;;) {
        job *j;
        pthread_mutex_lock(&g_lock);
        j = q_head;
        if (!j) {
            q_running = 0;
            pthread_mutex_unlock(&g_lock);
            return;
        }
        q_head = j->next;
        if (!q_head) q_tail = NULL;
        pthread_mutex_unlock(&g_lock);
        run_job(env, j);
    }
}

static void *queue_thread(void *arg)
{
    JNIEnv *env = attach("AppViewSDK-session");
    (void) arg;
    if (!env) {
        pthread_mutex_lock(&g_lock);
        q_running = 0;  /* the next call starts another thread */
        pthread_mutex_unlock(&g_lock);
        return NULL;
    }
    drain(env);
    (*g_vm)->DetachCurrentThread(g_vm);
    return NULL;
}

static void enqueue(JNIEnv *env, job *j)
{
    int spawn;
    if (!g_vm) (*env)->GetJavaVM(env, &g_vm);
    pthread_mutex_lock(&g_lock);
    if (q_tail) q_tail->next = j;
    else q_head = j;
    q_tail = j;
    spawn = !q_running;
    q_running = 1;
    pthread_mutex_unlock(&g_lock);
    if (spawn && !start_thread(queue_thread, NULL)) drain(env);
}

/* ---- AppView ---- */

JNIEXPORT void JNICALL Java_com_syvovik_appview_AppView__1AppViewDestroy(JNIEnv *env, jclass cls, jlong h)
{
    (void) cls;
    remove_entry(env, h, K_VIEW);
}

JNIEXPORT void JNICALL Java_com_syvovik_appview_AppView__1AppViewSetTextClipboard(JNIEnv *env, jclass cls,
        jlong h, jint type, jbyteArray data)
{
    (void) env; (void) cls; (void) h; (void) type; (void) data;
}

JNIEXPORT jboolean JNICALL Java_com_syvovik_appview_AppView__1AppViewSetView(JNIEnv *env, jclass cls,
        jlong h, jint left, jint top, jint width, jint height)
{
    (void) env; (void) cls; (void) h; (void) left; (void) top; (void) width; (void) height;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_syvovik_appview_AppView__1AppViewKeyboardUnicode(JNIEnv *env, jclass cls,
        jlong h, jint unicodeVal)
{
    (void) env; (void) cls; (void) h; (void) unicodeVal;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_syvovik_appview_AppView__1AppViewKeyboardVK(JNIEnv *env, jclass cls,
        jlong h, jlong bVK, jboolean fUp)
{
    (void) env; (void) cls; (void) h; (void) bVK; (void) fUp;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_syvovik_appview_AppView__1AppViewSaveDocument(JNIEnv *env, jclass cls,
        jlong h, jboolean validateStorageProviderCopy)
{
    entry *v;
    jobject cb = NULL;
    char *json = NULL;
    job *j;
    (void) cls; (void) validateStorageProviderCopy;
    pthread_mutex_lock(&g_lock);
    v = find_locked(h, K_VIEW);
    if (v && !v->disconnected && v->cb) {
        cb = (*env)->NewGlobalRef(env, v->cb);
        json = resource_json(v->conParam);
    }
    pthread_mutex_unlock(&g_lock);
    if (!cb) return JNI_FALSE;
    j = calloc(1, sizeof(job));
    if (!j) {
        (*env)->DeleteGlobalRef(env, cb);
        free(json);
        return JNI_FALSE;
    }
    j->what = JOB_SAVE;
    j->cb = cb;
    j->text = json;
    j->m1 = method_of(env, cb, "OnSaveStarted", "()V");
    j->m2 = method_of(env, cb, "OnSaveDone", "(Ljava/lang/String;)V");
    j->m3 = method_of(env, cb, "OnSaveFinished", "()V");
    enqueue(env, j);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_syvovik_appview_AppView__1AppViewPinchStart(JNIEnv *env, jclass cls,
        jlong h, jint x, jint y)
{
    (void) env; (void) cls; (void) h; (void) x; (void) y;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_syvovik_appview_AppView__1AppViewPinchChanged(JNIEnv *env, jclass cls,
        jlong h, jint x, jint y, jfloat fScale)
{
    (void) env; (void) cls; (void) h; (void) x; (void) y; (void) fScale;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_syvovik_appview_AppView__1AppViewPinchDone(JNIEnv *env, jclass cls,
        jlong h, jint x, jint y)
{
    (void) env; (void) cls; (void) h; (void) x; (void) y;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_syvovik_appview_AppView__1AppViewPanStart(JNIEnv *env, jclass cls,
        jlong h, jint x, jint y)
{
    (void) env; (void) cls; (void) h; (void) x; (void) y;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_syvovik_appview_AppView__1AppViewPanChanged(JNIEnv *env, jclass cls,
        jlong h, jint x, jint y, jfloat vx, jfloat vy)
{
    (void) env; (void) cls; (void) h; (void) x; (void) y; (void) vx; (void) vy;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_syvovik_appview_AppView__1AppViewPanDone(JNIEnv *env, jclass cls,
        jlong h, jint x, jint y, jfloat vx, jfloat vy)
{
    (void) env; (void) cls; (void) h; (void) x; (void) y; (void) vx; (void) vy;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_syvovik_appview_AppView__1AppViewTap(JNIEnv *env, jclass cls,
        jlong h, jint x, jint y)
{
    (void) env; (void) cls; (void) h; (void) x; (void) y;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_syvovik_appview_AppView__1AppViewLongTapStart(JNIEnv *env, jclass cls,
        jlong h, jint x, jint y)
{
    (void) env; (void) cls; (void) h; (void) x; (void) y;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_syvovik_appview_AppView__1AppViewLongTapMove(JNIEnv *env, jclass cls,
        jlong h, jint x, jint y)
{
    (void) env; (void) cls; (void) h; (void) x; (void) y;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_syvovik_appview_AppView__1AppViewLongTapDone(JNIEnv *env, jclass cls,
        jlong h, jint x, jint y)
{
    (void) env; (void) cls; (void) h; (void) x; (void) y;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_syvovik_appview_AppView__1AppViewMouseMove(JNIEnv *env, jclass cls,
        jlong h, jint x, jint y)
{
    (void) env; (void) cls; (void) h; (void) x; (void) y;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_syvovik_appview_AppView__1AppViewMouseClick(JNIEnv *env, jclass cls,
        jlong h, jint x, jint y, jint button, jint click)
{
    (void) env; (void) cls; (void) h; (void) x; (void) y; (void) button; (void) click;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_syvovik_appview_AppView__1AppViewMouseWheel(JNIEnv *env, jclass cls,
        jlong h, jint x, jint y, jint direction)
{
    (void) env; (void) cls; (void) h; (void) x; (void) y; (void) direction;
    return JNI_TRUE;
}

JNIEXPORT jstring JNICALL Java_com_syvovik_appview_AppView__1AppViewgetDocumentName(JNIEnv *env, jclass cls, jlong h)
{
    entry *v;
    char *fileName = NULL;
    jchar *name = NULL;
    jsize len = 0;
    jstring r;
    (void) cls;
    pthread_mutex_lock(&g_lock);
    v = find_locked(h, K_VIEW);
    if (v) {
        if (v->fileName && *v->fileName) fileName = dup_str(v->fileName);
        else name = json_field16(v->conParam, "name", &len);
    }
    pthread_mutex_unlock(&g_lock);
    if (fileName) r = (*env)->NewStringUTF(env, fileName);
    else if (name) r = (*env)->NewString(env, name, len);
    else r = (*env)->NewStringUTF(env, "");
    free(fileName);
    free(name);
    return r;
}

/* Tells the session's server that it ended, and waits (up to 2 s) until it has answered. */
static void report_disconnect(const char *host, int port, const char *vabId)
{
    struct addrinfo hints, *res;
    struct timeval tv = { 2, 0 };
    char service[16], req[512];
    int fd, n;
    if (!host || !*host || !vabId || !*vabId || port <= 0) return;
    memset(&hints, 0, sizeof hints);
    hints.ai_socktype = SOCK_STREAM;
    snprintf(service, sizeof service, "%d", port);
    if (getaddrinfo(host, service, &hints, &res) != 0) return;
    fd = socket(res->ai_family, res->ai_socktype, res->ai_protocol);
    n = snprintf(req, sizeof req, "GET /vab/disconnect?vabId=%s HTTP/1.0\r\nHost: %s\r\n\r\n", vabId, host);
    if (fd >= 0 && n > 0 && n < (int) sizeof req && connect(fd, res->ai_addr, res->ai_addrlen) == 0) {
        setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
        if (write(fd, req, (size_t) n) == n && read(fd, req, sizeof req) > 0) {
            /* The server answers once it has taken the word. */
        }
    }
    if (fd >= 0) close(fd);
    freeaddrinfo(res);
}

JNIEXPORT void JNICALL Java_com_syvovik_appview_AppView__1AppViewDisconnect(JNIEnv *env, jclass cls, jlong h)
{
    entry *v;
    jobject cb = NULL;
    char *host = NULL, *vabId = NULL;
    int port = 0;
    (void) cls;
    pthread_mutex_lock(&g_lock);
    v = find_locked(h, K_VIEW);
    if (v && !v->disconnected) {
        /* The session ends: its receiver gets no more calls. */
        v->disconnected = 1;
        cb = v->cb;
        v->cb = NULL;
        host = dup_str(v->host);
        port = v->port;
        vabId = dup_str(v->vabId);
    }
    pthread_mutex_unlock(&g_lock);
    if (!cb) return;
    (*env)->DeleteGlobalRef(env, cb);
    report_disconnect(host, port, vabId);
    free(host);
    free(vabId);
}

JNIEXPORT jstring JNICALL Java_com_syvovik_appview_AppView__1GetCapabilities(JNIEnv *env, jclass cls)
{
    (void) cls;
    return (*env)->NewStringUTF(env, STANDIN_CAPABILITIES);
}

/* ---- YUVOpenGLRenderer: draws nothing ---- */

JNIEXPORT jlong JNICALL Java_com_syvovik_appview_YUVOpenGLRenderer__1Create(JNIEnv *env, jclass cls, jfloat zoom)
{
    entry *e = new_entry(K_RENDERER);
    (void) env; (void) cls; (void) zoom;
    return e ? e->h : 0;
}

JNIEXPORT void JNICALL Java_com_syvovik_appview_YUVOpenGLRenderer__1Dispose(JNIEnv *env, jclass cls, jlong h)
{
    (void) cls;
    remove_entry(env, h, K_RENDERER);
}

JNIEXPORT void JNICALL Java_com_syvovik_appview_YUVOpenGLRenderer__1SetSurfaceSize(JNIEnv *env, jclass cls,
        jlong h, jint w, jint hgt)
{
    (void) env; (void) cls; (void) h; (void) w; (void) hgt;
}

JNIEXPORT void JNICALL Java_com_syvovik_appview_YUVOpenGLRenderer__1Render(JNIEnv *env, jclass cls, jlong h)
{
    (void) env; (void) cls; (void) h;
}

/* ---- AnnotationEditor ---- */

JNIEXPORT jlong JNICALL Java_com_syvovik_appview_AnnotationEditor__1CreateEditor(JNIEnv *env, jclass cls, jlong hFactory)
{
    entry *e = new_entry(K_EDITOR);
    (void) env; (void) cls; (void) hFactory;
    return e ? e->h : 0;
}

JNIEXPORT void JNICALL Java_com_syvovik_appview_AnnotationEditor__1Destroy(JNIEnv *env, jclass cls, jlong h)
{
    (void) cls;
    remove_entry(env, h, K_EDITOR);
}

/* The editor that RemoteHost.annotate handed to the view last, and whether it was cancelled. */
static jlong g_host_editor;
static int g_host_editor_cancelled;

JNIEXPORT void JNICALL Java_com_syvovik_appview_AnnotationEditor__1Cancel(JNIEnv *env, jclass cls, jlong h)
{
    (void) env; (void) cls;
    pthread_mutex_lock(&g_lock);
    if (h && h == g_host_editor) g_host_editor_cancelled = 1;
    pthread_mutex_unlock(&g_lock);
}

/* ---- for tests: the remote host calls back ---- */

/* The newest connected AppView's callbacks (global ref), or NULL; its factory in *factory. */
static jobject newest_view_cb(JNIEnv *env, jlong *factory)
{
    jobject cb = NULL;
    entry *e;
    pthread_mutex_lock(&g_lock);
    for (e = g_entries; e && !cb; e = e->next) {
        if (e->kind == K_VIEW && !e->disconnected && e->cb) {
            cb = (*env)->NewGlobalRef(env, e->cb);
            if (factory) *factory = e->factory;
        }
    }
    pthread_mutex_unlock(&g_lock);
    return cb;
}

/* A job that calls method name(sig) of the newest connected AppView, or NULL; its factory in *factory. */
static job *new_call(JNIEnv *env, jlong *factory, const char *name, const char *sig)
{
    jobject cb = newest_view_cb(env, factory);
    job *j = cb ? calloc(1, sizeof(job)) : NULL;
    if (j) j->m1 = method_of(env, cb, name, sig);
    if (!j || !j->m1) {
        if (cb) (*env)->DeleteGlobalRef(env, cb);
        free(j);
        return NULL;
    }
    j->what = JOB_CALL;
    j->cb = cb;
    return j;
}

JNIEXPORT void JNICALL Java_com_syvovik_appview_RemoteHost_fire(JNIEnv *env, jclass cls, jstring name, jstring arg)
{
    char *n = dup_jstring(env, name);
    job *j = n ? new_call(env, NULL, n, arg ? "(Ljava/lang/String;)V" : "()V") : NULL;
    (void) cls;
    free(n);
    if (!j) return;
    j->text = dup_jstring(env, arg);
    enqueue(env, j);
}

/* An object of com.syvovik.appview.<name> through its (int) constructor, as a global ref. */
static jobject new_mode(JNIEnv *env, const char *name, jint value)
{
    jclass c = (*env)->FindClass(env, name);
    jmethodID ctor;
    jobject o, g;
    if (!c) return NULL;
    ctor = (*env)->GetMethodID(env, c, "<init>", "(I)V");
    o = ctor ? (*env)->NewObject(env, c, ctor, value) : NULL;
    (*env)->DeleteLocalRef(env, c);
    if (!o) return NULL;
    g = (*env)->NewGlobalRef(env, o);
    (*env)->DeleteLocalRef(env, o);
    return g;
}

JNIEXPORT void JNICALL Java_com_syvovik_appview_RemoteHost_mode(JNIEnv *env, jclass cls, jint doc, jint app, jint win)
{
    job *j = new_call(env, NULL, "OnModeChanged",
            "(Lcom/syvovik/appview/DocMode;Lcom/syvovik/appview/AppMode;Lcom/syvovik/appview/WinMode;)V");
    (void) cls;
    if (!j) return;
    j->a1 = new_mode(env, "com/syvovik/appview/DocMode", doc);
    j->a2 = new_mode(env, "com/syvovik/appview/AppMode", app);
    j->a3 = new_mode(env, "com/syvovik/appview/WinMode", win);
    if (!j->a1 || !j->a2 || !j->a3) {
        if (j->a1) (*env)->DeleteGlobalRef(env, j->a1);
        if (j->a2) (*env)->DeleteGlobalRef(env, j->a2);
        if (j->a3) (*env)->DeleteGlobalRef(env, j->a3);
        (*env)->DeleteGlobalRef(env, j->cb);
        free(j);
        return;
    }
    enqueue(env, j);
}

JNIEXPORT void JNICALL Java_com_syvovik_appview_RemoteHost_endSession(JNIEnv *env, jclass cls, jlong code, jstring msg)
{
    job *j = new_call(env, NULL, "OnSessionDisconnected", "(JLjava/lang/String;)V");
    (void) cls;
    if (!j) return;
    j->withCode = 1;
    j->code = code;
    j->text = msg ? dup_jstring(env, msg) : dup_str("");
    enqueue(env, j);
}

JNIEXPORT void JNICALL Java_com_syvovik_appview_RemoteHost_annotate(JNIEnv *env, jclass cls)
{
    jlong factory = 0;
    job *j = new_call(env, &factory, "OnAnnotationMode", "(Lcom/syvovik/appview/AnnotationEditor;)V");
    jclass c = j ? (*env)->FindClass(env, "com/syvovik/appview/AnnotationEditor") : NULL;
    jmethodID ctor = c ? (*env)->GetMethodID(env, c, "<init>", "(J)V") : NULL;
    jfieldID handle = c ? (*env)->GetFieldID(env, c, "_handle", "J") : NULL;
    jobject editor = ctor && handle ? (*env)->NewObject(env, c, ctor, factory) : NULL;
    (void) cls;
    if (c) (*env)->DeleteLocalRef(env, c);
    if (!editor) {
        if (j) (*env)->DeleteGlobalRef(env, j->cb);
        free(j);
        return;
    }
    pthread_mutex_lock(&g_lock);
    g_host_editor = (*env)->GetLongField(env, editor, handle);
    g_host_editor_cancelled = 0;
    pthread_mutex_unlock(&g_lock);
    j->a1 = (*env)->NewGlobalRef(env, editor);
    (*env)->DeleteLocalRef(env, editor);
    enqueue(env, j);
}

JNIEXPORT jboolean JNICALL Java_com_syvovik_appview_RemoteHost_annotationCancelled(JNIEnv *env, jclass cls)
{
    jboolean cancelled;
    (void) env; (void) cls;
    pthread_mutex_lock(&g_lock);
    cancelled = g_host_editor_cancelled ? JNI_TRUE : JNI_FALSE;
    pthread_mutex_unlock(&g_lock);
    return cancelled;
}
