/*
 * engine.c - stand-in for the native phone engine libUniphoneEngine (the SIP/VoIP engine the app
 * loads in UniPhoneService). It is not the real engine: it implements every native method of
 * com.ixsarix.uniphone.jni.Cphone over a small model of a phone:
 *
 *  - registration: enabled/login flags (enableVoip, loginVoip, logoutVoip, reinitialize,
 *    verifyVoip) and the SIP account the app stored, read from jni.Csettings (getSipUser,
 *    getSipPassword, getSipProxy, isSipSettingsEmpty, isVoipDialWithoutRegistrationEnabled).
 *    Registered = enabled and login and a complete account (and, if the network side set an
 *    account with ACCOUNT, the same user and password) and a data connection VoIP may use
 *    (jni.CnetworkManager.getConnectionStatus: Wi-Fi, or mobile data if Csettings.isPppEnabled);
 *    the app re-initialises the engine when the connection changes. The result is stored with
 *    Csettings.setVoipIsReady and reported; isVoipPhoneReady answers from it. enableVoip and
 *    loginVoip store the on/off flag with Csettings.setVoipEnabled.
 *  - a table of up to 4 calls (id, number, name, line, state pre-dial/dialing/alerting/active/
 *    held/incoming, times, DTMF sent) with one engine-wide mute, loudspeaker and volume.
 *    Every change is reported to Java through the static callbacks of jni.CphoneView
 *    (onCallState with the whole picture, onCallsIdle, onCallFailed, onMissedCall, ...), which
 *    PhoneViewEventHandler carries to the main thread; calls are written to the call log with
 *    jni.CcallLogDatabase.addItem (when a call connects, or when it ends unconnected) and
 *    updateEndTime (when a connected call ends), CcallLogItem times in seconds, type 0
 *    incoming, 1 missed, 2 outgoing.
 *  - before placing a call it asks for the line (CphoneView.queryDialingLine ->
 *    UniPhoneService.queryDialingLine, which applies the app's rules) on a thread of its own,
 *    since the question blocks until the user answers; selectDialingLine answers it as well.
 *
 * Threads: natives change the model under one lock and queue the reports; the engine thread
 * (attached to the JVM as a daemon) delivers them in order, runs the remote party's timers and
 * serves the control socket. Blocking questions run on short-lived worker threads, which
 * phoneUninitialize interrupts. Java classes and methods are looked up once, on the first
 * phoneInitialize (from Java, so with the app's class loader) and kept.
 *
 * Control socket (the network side, for tests and runs): if the Java system property
 * uniphone.engine.port is a port number, or "auto" for any free port, phoneInitialize listens on
 * 127.0.0.1 at that port; absent or 0 means no socket. The port bound is published in the system
 * property uniphone.engine.boundPort. The protocol is lines of text, one reply line per command,
 * "OK ..." or "ERR <reason>"; a reply is sent only after every report queued before it has been
 * delivered to Java. Ids are the engine's call ids; without an id the newest call that fits is
 * meant.
 *   INCOMING <number> [name...]  a call comes in (needs registration)       -> OK <id>
 *   ANSWER [id]                  the remote party answers an outgoing call  -> OK <id>
 *   HANGUP [id]                  the remote party hangs up (an unanswered incoming call is
 *                                missed, an unanswered outgoing call fails)  -> OK <id>
 *   FAIL <code> [id]             the network fails an outgoing call with a result code
 *   RTCP <rxPackets> <rxLost> <txPackets> <txLost> <rxJitterMax> <txJitterMax> [id]
 *                                media statistics of a connected call
 *   AUTOANSWER <ms>|off          how long outgoing calls ring before the remote party answers
 *                                (default: property uniphone.engine.answerDelay, else 2000)
 *   ACCOUNT <user> <password>|off  the account the registrar accepts (default: any)
 *   RPN <code>                   the network asks for RPN validation with this code; the app
 *                                is asked (UniPhoneService.rpnValidate) and told the verdict
 *   STATUS                       OK registered=.. enabled=.. login=.. mute=.. speaker=..
 *                                volume=.. ringvolume=.. transfer=.. rpn=.. sounds=.. calls=N
 *                                then per call: call=<id>,<state>,<voip|cell>,<number>,<dtmf>
 *   QUIT                         closes the connection
 * Property uniphone.engine.verbose=true logs the engine's steps to stderr.
 */

#define _GNU_SOURCE                     /* pthread_timedjoin_np */

#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <stdarg.h>
#include <time.h>
#include <errno.h>
#include <unistd.h>
#include <fcntl.h>
#include <poll.h>
#include <sys/socket.h>
#include <netinet/in.h>
#include <arpa/inet.h>

#define MAX_CALLS       4
#define MAX_CLIENTS     4
#define MAX_WORKERS     8
#define NUMBER_LEN      64
#define NAME_LEN        128
#define DTMF_LEN        64
#define TEXT_LEN        256
#define LINE_LEN        512
#define VOLUME_MAX      10
#define VOLUME_DEFAULT  5
#define ALERT_DELAY_MS  300
#define ANSWER_DELAY_MS 2000

/* Result codes (phoneResult) the engine reports. */
#define RESULT_NOT_REGISTERED   (-2147483647)   /* 0x80000001: VoIP not usable for the call */
#define RESULT_SETTINGS_MISSING (-2147483646)   /* 0x80000002: no complete SIP account */
#define RESULT_ACCOUNT_ERROR    (-2147483645)   /* 0x80000003: registrar refused the account */
#define RESULT_BUSY             (-2147483644)   /* 0x80000004: no room for another call */
#define RESULT_REMOTE_REJECTED  (-2147483643)   /* 0x80000005: remote hung up before answering */
#define RESULT_NO_NUMBER        (-2147483642)   /* 0x80000006: nothing to dial */
#define RESULT_NO_NETWORK       (-2147483641)   /* 0x80000007: no connection VoIP may use */

/* Call states in the table. */
enum { CS_FREE = 0, CS_PREDIAL, CS_DIALING, CS_ALERTING, CS_ACTIVE, CS_HELD, CS_INCOMING };
static const char *const STATE_NAMES[] = { "free", "predial", "dialing", "alerting", "active", "held", "incoming" };

/* States reported through CphoneView.onCallState (the CphoneView.CALL_STATE_ constants). */
enum { PS_DIALING = 2, PS_ACTIVE = 3, PS_ONHOLD = 4, PS_INCOMING = 5, PS_RINGING = 6, PS_TRANSFER = 7, PS_PREDIAL = 8 };

/* Call log types (CcallLogItem). */
enum { LOG_NONE = -1, LOG_INCOMING = 0, LOG_MISSED = 1, LOG_OUTGOING = 2 };

typedef struct {
	int id;                     /* 0: free slot */
	int state;
	int voip;                   /* line: 1 VoIP, 0 cellular (after a handover) */
	int outgoing;
	int transfer_of;            /* consult call made by transferCall: the held call's id */
	long long created_sec;      /* wall clock, seconds */
	long long connected_ms;     /* monotonic; 0 before it is answered */
	long long due_ms;           /* monotonic time of the remote party's next step, 0 none */
	long long held_seq;         /* order of holding, newest highest */
	long long log_start;        /* start time of its call log item, 0 if not logged yet */
	char number[NUMBER_LEN];
	char name[NAME_LEN];
	char dtmf[DTMF_LEN];
} call_t;

/* A call as a report carries it; id 0 is "no call". */
typedef struct {
	int id;
	int voip;
	int duration;
	char number[NUMBER_LEN];
	char name[NAME_LEN];
} snap_t;

enum {
	EV_CALL_STATE, EV_CALLS_IDLE, EV_IDLE_STATUS, EV_CALL_FAILED, EV_MISSED, EV_LOG_ADD, EV_LOG_END,
	EV_READY, EV_REG_FAILED, EV_SPEAKER, EV_MUTE, EV_VOLUME, EV_HANDOVER, EV_RTCP, EV_DIAL_CELL,
	EV_RPN_RESULT
};

typedef struct event {
	int type;
	int state;                  /* EV_CALL_STATE picture; EV_LOG_*: log type */
	int flag;                   /* booleans of the report */
	int code, details;
	int values[6];              /* EV_RTCP */
	long long start, end;       /* EV_LOG_*: seconds */
	snap_t calls[3];
	char text[TEXT_LEN];        /* EV_DIAL_CELL number */
	struct event *next;
} event_t;

typedef struct {
	char user[TEXT_LEN];
	char password[TEXT_LEN];
	char proxy[TEXT_LEN];
	int complete;
	int dial_without_registration;
	int network;                /* the data connection may carry VoIP */
} sip_account_t;

enum { WORK_QUERY_LINE, WORK_RPN };

typedef struct {
	int kind;
	unsigned gen;
	int call_id;
	char number[NUMBER_LEN];
	char name[NAME_LEN];
	char code[TEXT_LEN];
} work_t;

typedef struct {
	int fd;
	int len;
	char buf[LINE_LEN];
} client_t;

/* Java classes and members, looked up once. */
static struct {
	int cached;
	jclass phone_view, call_id, call_info, log_item, log_db, settings, cell_phone, network, rtcp, system, thread;
	jmethodID call_id_init, call_info_init, log_item_init, rtcp_init;
	jfieldID call_id_field;
	jmethodID on_call_state, on_calls_idle, on_idle_status, on_call_failed, on_missed, on_ready,
		on_reg_failed, on_speaker, on_mute, on_volume, on_handover, on_rtcp, on_dial_cell,
		query_line, rpn_validate, on_rpn_result;
	jmethodID log_add, log_update_end;
	jmethodID get_sip_user, get_sip_password, get_sip_proxy, is_sip_empty, dial_wo_reg, set_ready, is_ppp, set_enabled;
	jmethodID is_enabled, is_login;
	jmethodID cell_ready, connection_status;
	jmethodID get_property, set_property;
	jmethodID current_thread, interrupt;
} J;

static JavaVM *g_vm = NULL;
static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;

/* Everything below is guarded by g_lock. */
static int g_initialized = 0;
static unsigned g_gen = 0;
static int g_stop = 0;
static int g_verbose = 0;
static pthread_t g_thread;
static int g_wake[2] = { -1, -1 };
static int g_listen_fd = -1;
static event_t *g_queue_head = NULL, *g_queue_tail = NULL;

static int g_enabled = 0, g_login = 0, g_registered = 0;
static int g_sip_complete = 0, g_dial_without_registration = 0;
static int g_account_set = 0;
static char g_account_user[TEXT_LEN], g_account_password[TEXT_LEN];
static int g_mute = 0, g_speaker = 0, g_volume = VOLUME_DEFAULT, g_ring_volume = VOLUME_DEFAULT;
static int g_transfer_mode = 0;
static int g_answer_delay_ms = ANSWER_DELAY_MS;
static int g_next_id = 1;
static long long g_held_seq = 0;
static int g_notification_sounds = 0;
static int g_rpn_state = 0;                      /* 0 none, 1 pending, 2 succeeded, 3 failed */
static call_t g_calls[MAX_CALLS];
static jobject g_workers[MAX_WORKERS];           /* Thread objects of the waiting workers */

/* ---------------------------------------------------------------- helpers */

static void elog(const char *fmt, ...)
{
	va_list ap;
	if (!g_verbose) {
		return;
	}
	va_start(ap, fmt);
	fputs("UniphoneEngine: ", stderr);
	vfprintf(stderr, fmt, ap);
	fputc('\n', stderr);
	va_end(ap);
}

static long long now_ms(void)
{
	struct timespec ts;
	clock_gettime(CLOCK_MONOTONIC, &ts);
	return (long long)ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

static long long now_sec(void)
{
	return (long long)time(NULL);
}

/* Copies UTF-8 text, replacing what Java's modified UTF-8 would not take (bad or 4-byte
 * sequences, NUL, control characters) with '?', and cutting only between characters. */
static void copy_text(char *dst, size_t size, const char *src)
{
	size_t i = 0, o = 0;
	if (src == NULL) {
		src = "";
	}
	while (src[i] != '\0') {
		unsigned char c = (unsigned char)src[i];
		size_t n = (c < 0x80) ? 1 : ((c & 0xE0) == 0xC0) ? 2 : ((c & 0xF0) == 0xE0) ? 3 : 0;
		size_t k;
		int good = (n > 0) && !(n == 1 && c < 0x20);
		for (k = 1; good && k < n; k++) {
			good = ((unsigned char)src[i + k] & 0xC0) == 0x80;
		}
		if (!good) {
			n = 1;
		}
		if (o + n >= size) {
			break;
		}
		if (good) {
			memcpy(dst + o, src + i, n);
		} else {
			dst[o] = '?';
		}
		o += n;
		i += n;
	}
	dst[o] = '\0';
}

static void copy_jstring(JNIEnv *env, char *dst, size_t size, jstring s)
{
	const char *chars;
	dst[0] = '\0';
	if (s == NULL) {
		return;
	}
	chars = (*env)->GetStringUTFChars(env, s, NULL);
	if (chars != NULL) {
		copy_text(dst, size, chars);
		(*env)->ReleaseStringUTFChars(env, s, chars);
	}
}

/* Describes and clears a pending Java exception; returns 1 if there was one. */
static int java_failed(JNIEnv *env, const char *what)
{
	if ((*env)->ExceptionCheck(env)) {
		fprintf(stderr, "UniphoneEngine: Java exception in %s\n", what);
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
		return 1;
	}
	return 0;
}

static jclass find_class(JNIEnv *env, const char *name)
{
	jclass local = (*env)->FindClass(env, name);
	jclass global;
	if (local == NULL) {
		(*env)->ExceptionClear(env);
		fprintf(stderr, "UniphoneEngine: class %s not found\n", name);
		return NULL;
	}
	global = (jclass)(*env)->NewGlobalRef(env, local);
	(*env)->DeleteLocalRef(env, local);
	return global;
}

static jmethodID find_method(JNIEnv *env, jclass cls, int is_static, const char *name, const char *sig)
{
	jmethodID m;
	if (cls == NULL) {
		return NULL;
	}
	m = is_static ? (*env)->GetStaticMethodID(env, cls, name, sig) : (*env)->GetMethodID(env, cls, name, sig);
	if (m == NULL) {
		(*env)->ExceptionClear(env);
		fprintf(stderr, "UniphoneEngine: method %s%s not found\n", name, sig);
	}
	return m;
}

#define CALL_ID_SIG   "Lcom/ixsarix/uniphone/wrappers/CcallId;"
#define CALL_INFO_SIG "Lcom/ixsarix/uniphone/wrappers/CcallInfo;"
#define LOG_ITEM_SIG  "Lcom/ixsarix/uniphone/wrappers/CcallLogItem;"
#define STRING_SIG    "Ljava/lang/String;"

static void cache_java(JNIEnv *env)
{
	jclass v;
	if (J.cached) {
		return;
	}
	J.phone_view = v = find_class(env, "com/ixsarix/uniphone/jni/CphoneView");
	J.call_id = find_class(env, "com/ixsarix/uniphone/wrappers/CcallId");
	J.call_info = find_class(env, "com/ixsarix/uniphone/wrappers/CcallInfo");
	J.log_item = find_class(env, "com/ixsarix/uniphone/wrappers/CcallLogItem");
	J.log_db = find_class(env, "com/ixsarix/uniphone/jni/CcallLogDatabase");
	J.settings = find_class(env, "com/ixsarix/uniphone/jni/Csettings");
	J.cell_phone = find_class(env, "com/ixsarix/uniphone/jni/CcellPhone");
	J.network = find_class(env, "com/ixsarix/uniphone/jni/CnetworkManager");
	J.rtcp = find_class(env, "com/ixsarix/uniphone/wrappers/CrtcpStats");
	J.system = find_class(env, "java/lang/System");
	J.thread = find_class(env, "java/lang/Thread");

	J.call_id_init = find_method(env, J.call_id, 0, "<init>", "(IZ)V");
	if (J.call_id != NULL) {
		J.call_id_field = (*env)->GetFieldID(env, J.call_id, "m_nCallId", "I");
		if (J.call_id_field == NULL) {
			(*env)->ExceptionClear(env);
		}
	}
	J.call_info_init = find_method(env, J.call_info, 0, "<init>", "(" STRING_SIG STRING_SIG "I)V");
	J.log_item_init = find_method(env, J.log_item, 0, "<init>", "(" STRING_SIG STRING_SIG "JJI)V");
	J.rtcp_init = find_method(env, J.rtcp, 0, "<init>", "(IIIIII)V");

	J.on_call_state = find_method(env, v, 1, "onCallState",
		"(I" CALL_ID_SIG CALL_INFO_SIG CALL_ID_SIG CALL_INFO_SIG CALL_ID_SIG CALL_INFO_SIG ")V");
	J.on_calls_idle = find_method(env, v, 1, "onCallsIdle", "(ZZ)V");
	J.on_idle_status = find_method(env, v, 1, "onIdlePhoneStatus", "(ZZ)V");
	J.on_call_failed = find_method(env, v, 1, "onCallFailed", "(" CALL_ID_SIG CALL_INFO_SIG "II)V");
	J.on_missed = find_method(env, v, 1, "onMissedCall", "(" CALL_INFO_SIG ")V");
	J.on_ready = find_method(env, v, 1, "onVoipPhoneReady", "(Z)V");
	J.on_reg_failed = find_method(env, v, 1, "onVoipRegistrationFailed", "(II)V");
	J.on_speaker = find_method(env, v, 1, "onLoudSpeakerEvent", "(Z)V");
	J.on_mute = find_method(env, v, 1, "onMicMuteEvent", "(Z)V");
	J.on_volume = find_method(env, v, 1, "onVolumeEvent", "()V");
	J.on_handover = find_method(env, v, 1, "onHandoverInitiated", "(Z)V");
	J.on_rtcp = find_method(env, v, 1, "onMediaRtcpStats", "(" CALL_ID_SIG "Lcom/ixsarix/uniphone/wrappers/CrtcpStats;)V");
	J.on_dial_cell = find_method(env, v, 1, "onDialCellPhoneCall", "(" STRING_SIG ")V");
	J.query_line = find_method(env, v, 1, "queryDialingLine", "(" STRING_SIG STRING_SIG ")I");
	J.rpn_validate = find_method(env, v, 1, "rpnValidate", "()" STRING_SIG);
	J.on_rpn_result = find_method(env, v, 1, "onRpnValidationResult", "(Z)V");

	J.log_add = find_method(env, J.log_db, 1, "addItem", "(" LOG_ITEM_SIG ")V");
	J.log_update_end = find_method(env, J.log_db, 1, "updateEndTime", "(J" LOG_ITEM_SIG ")V");

	J.get_sip_user = find_method(env, J.settings, 1, "getSipUser", "()" STRING_SIG);
	J.get_sip_password = find_method(env, J.settings, 1, "getSipPassword", "()" STRING_SIG);
	J.get_sip_proxy = find_method(env, J.settings, 1, "getSipProxy", "()" STRING_SIG);
	J.is_sip_empty = find_method(env, J.settings, 1, "isSipSettingsEmpty", "()Z");
	J.dial_wo_reg = find_method(env, J.settings, 1, "isVoipDialWithoutRegistrationEnabled", "()Z");
	J.set_ready = find_method(env, J.settings, 1, "setVoipIsReady", "(Z)V");
	J.set_enabled = find_method(env, J.settings, 1, "setVoipEnabled", "(Z)V");
	J.is_ppp = find_method(env, J.settings, 1, "isPppEnabled", "()Z");
	J.is_enabled = find_method(env, J.settings, 1, "isVoipEnabled", "()Z");
	J.is_login = find_method(env, J.settings, 1, "isVoipLoginEnabled", "()Z");

	J.cell_ready = find_method(env, J.cell_phone, 1, "isReady", "()Z");
	J.connection_status = find_method(env, J.network, 1, "getConnectionStatus", "()I");

	J.get_property = find_method(env, J.system, 1, "getProperty", "(" STRING_SIG ")" STRING_SIG);
	J.set_property = find_method(env, J.system, 1, "setProperty", "(" STRING_SIG STRING_SIG ")" STRING_SIG);
	J.current_thread = find_method(env, J.thread, 1, "currentThread", "()Ljava/lang/Thread;");
	J.interrupt = find_method(env, J.thread, 0, "interrupt", "()V");
	J.cached = 1;
}

static void get_property(JNIEnv *env, const char *key, char *dst, size_t size)
{
	jstring jkey, value;
	dst[0] = '\0';
	if (J.get_property == NULL) {
		return;
	}
	jkey = (*env)->NewStringUTF(env, key);
	value = (jstring)(*env)->CallStaticObjectMethod(env, J.system, J.get_property, jkey);
	if (!java_failed(env, "System.getProperty")) {
		copy_jstring(env, dst, size, value);
	}
	(*env)->DeleteLocalRef(env, jkey);
	if (value != NULL) {
		(*env)->DeleteLocalRef(env, value);
	}
}

static void set_property(JNIEnv *env, const char *key, const char *text)
{
	jstring jkey, jvalue, old;
	if (J.set_property == NULL) {
		return;
	}
	jkey = (*env)->NewStringUTF(env, key);
	jvalue = (*env)->NewStringUTF(env, text);
	old = (jstring)(*env)->CallStaticObjectMethod(env, J.system, J.set_property, jkey, jvalue);
	java_failed(env, "System.setProperty");
	(*env)->DeleteLocalRef(env, jkey);
	(*env)->DeleteLocalRef(env, jvalue);
	if (old != NULL) {
		(*env)->DeleteLocalRef(env, old);
	}
}

static void get_settings_string(JNIEnv *env, jmethodID m, char *dst, size_t size)
{
	jstring s;
	dst[0] = '\0';
	if (m == NULL) {
		return;
	}
	s = (jstring)(*env)->CallStaticObjectMethod(env, J.settings, m);
	if (!java_failed(env, "Csettings")) {
		copy_jstring(env, dst, size, s);
	}
	if (s != NULL) {
		(*env)->DeleteLocalRef(env, s);
	}
}

static int get_settings_bool(JNIEnv *env, jmethodID m, int fallback)
{
	jboolean b;
	if (m == NULL) {
		return fallback;
	}
	b = (*env)->CallStaticBooleanMethod(env, J.settings, m);
	return java_failed(env, "Csettings") ? fallback : (b == JNI_TRUE);
}

/* Reads the SIP account the app stored. Called without g_lock held. */
static void read_sip_account(JNIEnv *env, sip_account_t *a)
{
	get_settings_string(env, J.get_sip_user, a->user, sizeof a->user);
	get_settings_string(env, J.get_sip_password, a->password, sizeof a->password);
	get_settings_string(env, J.get_sip_proxy, a->proxy, sizeof a->proxy);
	a->complete = !get_settings_bool(env, J.is_sip_empty, 1) && a->user[0] != '\0' && a->proxy[0] != '\0';
	a->dial_without_registration = get_settings_bool(env, J.dial_wo_reg, 0);
	a->network = 1;
	if (J.connection_status != NULL) {
		/* CnetworkManager: 2 Wi-Fi, 3 mobile data, else not connected */
		jint status = (*env)->CallStaticIntMethod(env, J.network, J.connection_status);
		if (!java_failed(env, "CnetworkManager")) {
			a->network = status == 2 || (status == 3 && get_settings_bool(env, J.is_ppp, 1));
		}
	}
}

static int cell_phone_ready(JNIEnv *env)
{
	jboolean b;
	if (J.cell_ready == NULL) {
		return 0;
	}
	b = (*env)->CallStaticBooleanMethod(env, J.cell_phone, J.cell_ready);
	return java_failed(env, "CcellPhone.isReady") ? 0 : (b == JNI_TRUE);
}

static int java_call_id(JNIEnv *env, jobject call_id)
{
	if (call_id == NULL || J.call_id_field == NULL) {
		return 0;
	}
	return (*env)->GetIntField(env, call_id, J.call_id_field);
}

/* ---------------------------------------------------------------- report queue (g_lock held) */

static void wake_engine(void)
{
	char c = 1;
	if (g_wake[1] >= 0 && write(g_wake[1], &c, 1) < 0 && errno != EAGAIN) {
		fprintf(stderr, "UniphoneEngine: wake failed: %s\n", strerror(errno));
	}
}

static event_t *new_event(int type)
{
	event_t *e = (event_t *)calloc(1, sizeof(event_t));
	if (e == NULL) {
		return NULL;
	}
	e->type = type;
	if (g_queue_tail != NULL) {
		g_queue_tail->next = e;
	} else {
		g_queue_head = e;
	}
	g_queue_tail = e;
	wake_engine();
	return e;
}

static void queue_simple(int type, int flag, int code, int details)
{
	event_t *e = new_event(type);
	if (e != NULL) {
		e->flag = flag;
		e->code = code;
		e->details = details;
	}
}

static void snapshot(snap_t *s, const call_t *c)
{
	memset(s, 0, sizeof *s);
	if (c == NULL) {
		return;
	}
	s->id = c->id;
	s->voip = c->voip;
	s->duration = c->connected_ms ? (int)((now_ms() - c->connected_ms) / 1000) : 0;
	strcpy(s->number, c->number);
	strcpy(s->name, c->name);
}

static void queue_log(int type, const call_t *c, int log_type, long long start, long long end)
{
	event_t *e = new_event(type);
	if (e != NULL) {
		e->state = log_type;
		e->start = start;
		e->end = end;
		snapshot(&e->calls[0], c);
	}
}

/* ---------------------------------------------------------------- call table (g_lock held) */

static call_t *find_call(int id)
{
	int i;
	for (i = 0; id != 0 && i < MAX_CALLS; i++) {
		if (g_calls[i].id == id) {
			return &g_calls[i];
		}
	}
	return NULL;
}

/* The newest call in one of the two states (pass the same state twice for one). */
static call_t *newest_in(int state1, int state2)
{
	call_t *best = NULL;
	int i;
	for (i = 0; i < MAX_CALLS; i++) {
		call_t *c = &g_calls[i];
		if (c->id != 0 && (c->state == state1 || c->state == state2) && (best == NULL || c->id > best->id)) {
			best = c;
		}
	}
	return best;
}

/* Held calls, the one held last first. */
static call_t *held_call(int nth)
{
	call_t *first = NULL, *second = NULL;
	int i;
	for (i = 0; i < MAX_CALLS; i++) {
		call_t *c = &g_calls[i];
		if (c->id == 0 || c->state != CS_HELD) {
			continue;
		}
		if (first == NULL || c->held_seq > first->held_seq) {
			second = first;
			first = c;
		} else if (second == NULL || c->held_seq > second->held_seq) {
			second = c;
		}
	}
	return nth == 0 ? first : second;
}

static int count_calls(int incoming)
{
	int i, n = 0;
	for (i = 0; i < MAX_CALLS; i++) {
		if (g_calls[i].id != 0 && ((g_calls[i].state == CS_INCOMING) == incoming)) {
			n++;
		}
	}
	return n;
}

static call_t *new_call(const char *number, const char *name, int outgoing)
{
	int i;
	for (i = 0; i < MAX_CALLS; i++) {
		call_t *c = &g_calls[i];
		if (c->id == 0) {
			memset(c, 0, sizeof *c);
			c->id = g_next_id++;
			c->voip = 1;
			c->outgoing = outgoing;
			c->created_sec = now_sec();
			copy_text(c->number, sizeof c->number, number);
			copy_text(c->name, sizeof c->name, name);
			return c;
		}
	}
	return NULL;
}

static void hold(call_t *c)
{
	c->state = CS_HELD;
	c->held_seq = ++g_held_seq;
}

static void hold_active_calls(void)
{
	call_t *c;
	while ((c = newest_in(CS_ACTIVE, CS_ACTIVE)) != NULL) {
		hold(c);
	}
}

/* The call is connected: active, timed, and in the call log from now on. */
static void connect_call(call_t *c)
{
	hold_active_calls();
	c->state = CS_ACTIVE;
	c->due_ms = 0;
	c->connected_ms = now_ms();
	c->log_start = now_sec();
	queue_log(EV_LOG_ADD, c, c->outgoing ? LOG_OUTGOING : LOG_INCOMING, c->log_start, c->log_start);
}

/* Removes a call. A connected call gets its end time in the call log; one that never connected
 * is logged now as unanswered_type (LOG_NONE: not at all), a missed one also reported. */
static void drop_call(call_t *c, int unanswered_type)
{
	elog("call %d (%s) ends", c->id, STATE_NAMES[c->state]);
	if (c->log_start != 0) {
		queue_log(EV_LOG_END, c, c->outgoing ? LOG_OUTGOING : LOG_INCOMING, c->log_start, now_sec());
	} else if (unanswered_type != LOG_NONE) {
		queue_log(EV_LOG_ADD, c, unanswered_type, c->created_sec, c->created_sec);
		if (unanswered_type == LOG_MISSED) {
			event_t *e = new_event(EV_MISSED);
			if (e != NULL) {
				snapshot(&e->calls[0], c);
			}
		}
	}
	memset(c, 0, sizeof *c);
}

/* How a call that never connected is logged when it ends. */
static int unanswered_log_type(const call_t *c)
{
	if (c->state == CS_PREDIAL) {
		return LOG_NONE;
	}
	return c->outgoing ? LOG_OUTGOING : LOG_MISSED;
}

static void queue_idle_status(void)
{
	queue_simple(EV_IDLE_STATUS, g_registered, 0, 0);
}

/* Reports the whole picture of the calls after a change. */
static void report_calls(void)
{
	call_t *incoming = newest_in(CS_INCOMING, CS_INCOMING);
	call_t *predial = newest_in(CS_PREDIAL, CS_PREDIAL);
	call_t *dialing = newest_in(CS_DIALING, CS_ALERTING);
	call_t *active = newest_in(CS_ACTIVE, CS_ACTIVE);
	call_t *held1 = held_call(0), *held2 = held_call(1);
	call_t *slot[3] = { NULL, NULL, NULL };
	int state;
	event_t *e;

	if (incoming != NULL) {
		state = PS_INCOMING;
		slot[0] = incoming;
		slot[1] = active;
		slot[2] = held1;
	} else if (predial != NULL) {
		state = PS_PREDIAL;
		slot[0] = predial;
		slot[1] = held1;
	} else if (dialing != NULL) {
		state = (dialing->state == CS_ALERTING) ? PS_RINGING : PS_DIALING;
		slot[0] = dialing;
		slot[1] = held1;
	} else if (active != NULL) {
		call_t *target = find_call(active->transfer_of);
		state = (target != NULL && target->state == CS_HELD) ? PS_TRANSFER : PS_ACTIVE;
		slot[0] = active;
		slot[1] = (state == PS_TRANSFER) ? target : held1;
	} else if (held1 != NULL) {
		state = PS_ONHOLD;
		slot[0] = held1;
		slot[1] = held2;
	} else {
		queue_simple(EV_CALLS_IDLE, g_registered, 0, 0);
		return;
	}
	e = new_event(EV_CALL_STATE);
	if (e != NULL) {
		int i;
		e->state = state;
		for (i = 0; i < 3; i++) {
			snapshot(&e->calls[i], slot[i]);
		}
	}
}

/* Ends every call, e.g. when VoIP goes off or the engine stops. */
static void drop_all_calls(void)
{
	int i;
	for (i = 0; i < MAX_CALLS; i++) {
		if (g_calls[i].id != 0) {
			drop_call(&g_calls[i], unanswered_log_type(&g_calls[i]));
		}
	}
}

static int voip_usable(void)
{
	return g_enabled && g_sip_complete && (g_registered || !g_login || g_dial_without_registration);
}

static void fail_call(call_t *c, int code)
{
	event_t *e = new_event(EV_CALL_FAILED);
	if (e != NULL) {
		snapshot(&e->calls[0], c);
		e->code = code;
	}
}

/* The line for a pre-dial call is chosen: 1 VoIP, 0 cellular, anything else cancelled. */
static void line_chosen(int call_id, int line)
{
	call_t *c = find_call(call_id);
	if (c == NULL || c->state != CS_PREDIAL) {
		return;
	}
	elog("call %d: line %d", call_id, line);
	if (line == 1 && voip_usable()) {
		c->state = CS_DIALING;
		c->due_ms = now_ms() + ALERT_DELAY_MS;
	} else if (line == 1) {
		fail_call(c, RESULT_NOT_REGISTERED);
		drop_call(c, LOG_NONE);
	} else {
		if (line == 0) {
			event_t *e = new_event(EV_DIAL_CELL);
			if (e != NULL) {
				copy_text(e->text, sizeof e->text, c->number);
			}
		}
		drop_call(c, LOG_NONE);
	}
	report_calls();
}

/* Registration from the stored account and the flags; reports the outcome. */
static void evaluate_registration(const sip_account_t *a)
{
	int want = g_enabled && g_login;
	int code = 0;

	g_sip_complete = a->complete;
	g_dial_without_registration = a->dial_without_registration;
	g_registered = want && a->complete && a->network;
	if (want && !a->complete) {
		code = RESULT_SETTINGS_MISSING;
	} else if (want && !a->network) {
		code = RESULT_NO_NETWORK;
	} else if (g_registered && g_account_set
			&& (strcmp(a->user, g_account_user) != 0 || strcmp(a->password, g_account_password) != 0)) {
		g_registered = 0;
		code = RESULT_ACCOUNT_ERROR;
	}
	elog("registration: enabled=%d login=%d registered=%d code=%d", g_enabled, g_login, g_registered, code);
	queue_simple(EV_READY, g_registered, 0, 0);
	if (code != 0) {
		queue_simple(EV_REG_FAILED, 0, code, 0);
	}
	if (count_calls(0) + count_calls(1) == 0) {
		queue_idle_status();
	}
}

/* The remote party's progress on outgoing calls: alerting, then answering. */
static void run_timers(void)
{
	long long now = now_ms();
	int i;
	for (i = 0; i < MAX_CALLS; i++) {
		call_t *c = &g_calls[i];
		if (c->id == 0 || c->due_ms == 0 || c->due_ms > now) {
			continue;
		}
		if (c->state == CS_DIALING) {
			c->state = CS_ALERTING;
			c->due_ms = (g_answer_delay_ms >= 0) ? now + g_answer_delay_ms : 0;
		} else if (c->state == CS_ALERTING) {
			connect_call(c);
		} else {
			c->due_ms = 0;
		}
		report_calls();
	}
}

static long long next_due(void)
{
	long long due = 0;
	int i;
	for (i = 0; i < MAX_CALLS; i++) {
		if (g_calls[i].id != 0 && g_calls[i].due_ms != 0 && (due == 0 || g_calls[i].due_ms < due)) {
			due = g_calls[i].due_ms;
		}
	}
	return due;
}

/* ---------------------------------------------------------------- delivery to Java */

static jobject new_call_id(JNIEnv *env, const snap_t *s)
{
	if (J.call_id_init == NULL) {
		return NULL;
	}
	return (*env)->NewObject(env, J.call_id, J.call_id_init, (jint)s->id, (jboolean)(s->voip ? JNI_TRUE : JNI_FALSE));
}

static jobject new_call_info(JNIEnv *env, const snap_t *s)
{
	if ((s->id == 0 && s->number[0] == '\0') || J.call_info_init == NULL) {
		return NULL;
	}
	return (*env)->NewObject(env, J.call_info, J.call_info_init,
		(*env)->NewStringUTF(env, s->name), (*env)->NewStringUTF(env, s->number), (jint)s->duration);
}

#define CALL_VOID(m, ...) \
	do { if ((m) != NULL) { (*env)->CallStaticVoidMethod(env, J.phone_view, (m), ##__VA_ARGS__); java_failed(env, #m); } } while (0)

static void deliver(JNIEnv *env, const event_t *e)
{
	jboolean flag = e->flag ? JNI_TRUE : JNI_FALSE;

	if ((*env)->PushLocalFrame(env, 32) != 0) {
		java_failed(env, "PushLocalFrame");
		return;
	}
	switch (e->type) {
	case EV_CALL_STATE:
		elog("report state %d: %d %d %d", e->state, e->calls[0].id, e->calls[1].id, e->calls[2].id);
		CALL_VOID(J.on_call_state, (jint)e->state,
			new_call_id(env, &e->calls[0]), new_call_info(env, &e->calls[0]),
			new_call_id(env, &e->calls[1]), new_call_info(env, &e->calls[1]),
			new_call_id(env, &e->calls[2]), new_call_info(env, &e->calls[2]));
		break;
	case EV_CALLS_IDLE:
		elog("report calls idle");
		CALL_VOID(J.on_calls_idle, (jboolean)(cell_phone_ready(env) ? JNI_TRUE : JNI_FALSE), flag);
		break;
	case EV_IDLE_STATUS:
		CALL_VOID(J.on_idle_status, (jboolean)(cell_phone_ready(env) ? JNI_TRUE : JNI_FALSE), flag);
		break;
	case EV_CALL_FAILED:
		elog("report call %d failed: %d", e->calls[0].id, e->code);
		CALL_VOID(J.on_call_failed, new_call_id(env, &e->calls[0]), new_call_info(env, &e->calls[0]),
			(jint)e->code, (jint)e->details);
		break;
	case EV_MISSED:
		CALL_VOID(J.on_missed, new_call_info(env, &e->calls[0]));
		break;
	case EV_LOG_ADD:
	case EV_LOG_END:
		if (J.log_item_init != NULL) {
			jobject item = (*env)->NewObject(env, J.log_item, J.log_item_init,
				(*env)->NewStringUTF(env, e->calls[0].name), (*env)->NewStringUTF(env, e->calls[0].number),
				(jlong)e->start, (jlong)e->end, (jint)e->state);
			elog("call log %s: %s type %d %lld-%lld", e->type == EV_LOG_ADD ? "add" : "end",
				e->calls[0].number, e->state, e->start, e->end);
			if (item != NULL && e->type == EV_LOG_ADD && J.log_add != NULL) {
				(*env)->CallStaticVoidMethod(env, J.log_db, J.log_add, item);
				java_failed(env, "CcallLogDatabase.addItem");
			} else if (item != NULL && e->type == EV_LOG_END && J.log_update_end != NULL) {
				(*env)->CallStaticVoidMethod(env, J.log_db, J.log_update_end, (jlong)e->end, item);
				java_failed(env, "CcallLogDatabase.updateEndTime");
			}
		}
		break;
	case EV_READY:
		if (J.set_ready != NULL) {
			(*env)->CallStaticVoidMethod(env, J.settings, J.set_ready, flag);
			java_failed(env, "Csettings.setVoipIsReady");
		}
		CALL_VOID(J.on_ready, flag);
		break;
	case EV_REG_FAILED:
		CALL_VOID(J.on_reg_failed, (jint)e->code, (jint)e->details);
		break;
	case EV_SPEAKER:
		CALL_VOID(J.on_speaker, flag);
		break;
	case EV_MUTE:
		CALL_VOID(J.on_mute, flag);
		break;
	case EV_VOLUME:
		CALL_VOID(J.on_volume);
		break;
	case EV_HANDOVER:
		CALL_VOID(J.on_handover, flag);
		break;
	case EV_RTCP:
		if (J.rtcp_init != NULL) {
			jobject stats = (*env)->NewObject(env, J.rtcp, J.rtcp_init, (jint)e->values[0], (jint)e->values[1],
				(jint)e->values[2], (jint)e->values[3], (jint)e->values[4], (jint)e->values[5]);
			CALL_VOID(J.on_rtcp, new_call_id(env, &e->calls[0]), stats);
		}
		break;
	case EV_DIAL_CELL:
		CALL_VOID(J.on_dial_cell, (*env)->NewStringUTF(env, e->text));
		break;
	case EV_RPN_RESULT:
		CALL_VOID(J.on_rpn_result, flag);
		break;
	default:
		break;
	}
	java_failed(env, "report");
	(*env)->PopLocalFrame(env, NULL);
}

/* Delivers the queued reports in order, without holding g_lock while Java runs. */
static void deliver_all(JNIEnv *env)
{
	for (;;) {
		event_t *e;
		pthread_mutex_lock(&g_lock);
		e = g_queue_head;
		if (e != NULL) {
			g_queue_head = e->next;
			if (g_queue_head == NULL) {
				g_queue_tail = NULL;
			}
		}
		pthread_mutex_unlock(&g_lock);
		if (e == NULL) {
			return;
		}
		deliver(env, e);
		free(e);
	}
}

/* ---------------------------------------------------------------- worker threads (questions) */

static void register_worker(JNIEnv *env, jobject *slot_ref)
{
	jobject thread = NULL;
	int i;
	*slot_ref = NULL;
	if (J.current_thread != NULL) {
		jobject local = (*env)->CallStaticObjectMethod(env, J.thread, J.current_thread);
		if (!java_failed(env, "Thread.currentThread") && local != NULL) {
			thread = (*env)->NewGlobalRef(env, local);
			(*env)->DeleteLocalRef(env, local);
		}
	}
	if (thread == NULL) {
		return;
	}
	pthread_mutex_lock(&g_lock);
	for (i = 0; i < MAX_WORKERS; i++) {
		if (g_workers[i] == NULL) {
			g_workers[i] = thread;
			*slot_ref = thread;
			break;
		}
	}
	pthread_mutex_unlock(&g_lock);
	if (*slot_ref == NULL) {
		(*env)->DeleteGlobalRef(env, thread);
	}
}

static void unregister_worker(JNIEnv *env, jobject thread)
{
	int i;
	if (thread == NULL) {
		return;
	}
	pthread_mutex_lock(&g_lock);
	for (i = 0; i < MAX_WORKERS; i++) {
		if (g_workers[i] == thread) {
			g_workers[i] = NULL;
		}
	}
	pthread_mutex_unlock(&g_lock);
	(*env)->DeleteGlobalRef(env, thread);
}

static void *worker_main(void *arg)
{
	work_t *w = (work_t *)arg;
	JNIEnv *env = NULL;
	JavaVMAttachArgs args = { JNI_VERSION_1_6, "UniphoneEngineQuestion", NULL };
	jobject thread;

	if ((*g_vm)->AttachCurrentThreadAsDaemon(g_vm, (void **)&env, &args) != JNI_OK) {
		fprintf(stderr, "UniphoneEngine: worker attach failed\n");
		free(w);
		return NULL;
	}
	register_worker(env, &thread);
	pthread_mutex_lock(&g_lock);
	if (w->gen != g_gen) {
		w->kind = -1;           /* the engine stopped before the question was put */
	}
	pthread_mutex_unlock(&g_lock);

	if (w->kind == WORK_QUERY_LINE) {
		int line = 1;
		if (J.query_line != NULL) {
			jstring number = (*env)->NewStringUTF(env, w->number);
			jstring name = (*env)->NewStringUTF(env, w->name);
			line = (*env)->CallStaticIntMethod(env, J.phone_view, J.query_line, number, name);
			if (java_failed(env, "CphoneView.queryDialingLine")) {
				line = -1;
			}
			(*env)->DeleteLocalRef(env, number);
			(*env)->DeleteLocalRef(env, name);
		}
		pthread_mutex_lock(&g_lock);
		if (w->gen == g_gen && g_initialized) {
			line_chosen(w->call_id, line);
		}
		pthread_mutex_unlock(&g_lock);
	} else if (w->kind == WORK_RPN) {
		char answer[TEXT_LEN] = "";
		if (J.rpn_validate != NULL) {
			jstring code = (jstring)(*env)->CallStaticObjectMethod(env, J.phone_view, J.rpn_validate);
			if (!java_failed(env, "CphoneView.rpnValidate")) {
				copy_jstring(env, answer, sizeof answer, code);
			}
			if (code != NULL) {
				(*env)->DeleteLocalRef(env, code);
			}
		}
		pthread_mutex_lock(&g_lock);
		if (w->gen == g_gen && g_initialized) {
			int ok = (answer[0] != '\0') && strcmp(answer, w->code) == 0;
			elog("RPN code %s: %s", answer, ok ? "right" : "wrong");
			g_rpn_state = ok ? 2 : 3;
			queue_simple(EV_RPN_RESULT, ok, 0, 0);
		}
		pthread_mutex_unlock(&g_lock);
	}

	unregister_worker(env, thread);
	(*g_vm)->DetachCurrentThread(g_vm);
	free(w);
	return NULL;
}

/* Starts a question on its own thread; returns 0 if no thread could be made. g_lock held. */
static int start_worker(work_t *w)
{
	pthread_t t;
	pthread_attr_t attr;
	int rc;
	w->gen = g_gen;
	pthread_attr_init(&attr);
	pthread_attr_setdetachstate(&attr, PTHREAD_CREATE_DETACHED);
	rc = pthread_create(&t, &attr, worker_main, w);
	pthread_attr_destroy(&attr);
	if (rc != 0) {
		fprintf(stderr, "UniphoneEngine: no worker thread: %s\n", strerror(rc));
		free(w);
		return 0;
	}
	return 1;
}

/* ---------------------------------------------------------------- control socket commands */

static int parse_int(const char *s, int *out)
{
	char *end;
	long v;
	if (s == NULL || *s == '\0') {
		return 0;
	}
	errno = 0;
	v = strtol(s, &end, 10);
	if (*end != '\0' || errno != 0 || v < -2147483647L - 1 || v > 2147483647L) {
		return 0;
	}
	*out = (int)v;
	return 1;
}

/* The call a command names by id, or the newest one in the given states; NULL if none. */
static call_t *command_call(const char *id_text, int s1, int s2, int s3, int s4, int s5, int s6, char *reply)
{
	int id;
	call_t *c = NULL;
	int i;
	if (id_text != NULL) {
		if (!parse_int(id_text, &id)) {
			snprintf(reply, LINE_LEN, "ERR bad call id");
			return NULL;
		}
		c = find_call(id);
	} else {
		for (i = 0; i < MAX_CALLS; i++) {
			call_t *k = &g_calls[i];
			if (k->id != 0 && (c == NULL || k->id > c->id)) {
				int s = k->state;
				if (s == s1 || s == s2 || s == s3 || s == s4 || s == s5 || s == s6) {
					c = k;
				}
			}
		}
	}
	if (c == NULL || !(c->state == s1 || c->state == s2 || c->state == s3 || c->state == s4
			|| c->state == s5 || c->state == s6)) {
		snprintf(reply, LINE_LEN, "ERR no such call");
		return NULL;
	}
	return c;
}

static void status_reply(char *reply)
{
	static const char *const RPN_NAMES[] = { "none", "pending", "succeeded", "failed" };
	int i, n = snprintf(reply, LINE_LEN, "OK registered=%d enabled=%d login=%d mute=%d speaker=%d volume=%d ringvolume=%d transfer=%d rpn=%s sounds=%d calls=%d",
		g_registered, g_enabled, g_login, g_mute, g_speaker, g_volume, g_ring_volume, g_transfer_mode,
		RPN_NAMES[g_rpn_state], g_notification_sounds, count_calls(0) + count_calls(1));
	for (i = 0; i < MAX_CALLS && n > 0 && n < LINE_LEN; i++) {
		const call_t *c = &g_calls[i];
		if (c->id != 0) {
			n += snprintf(reply + n, LINE_LEN - n, " call=%d,%s,%s,%s,%s", c->id, STATE_NAMES[c->state],
				c->voip ? "voip" : "cell", c->number, c->dtmf);
		}
	}
}

/* Runs one command line of the network side; the reply goes to reply (LINE_LEN). */
static void handle_command(JNIEnv *env, char *line, char *reply)
{
	char *words[10];
	char *save = NULL, *w;
	int n = 0;
	call_t *c;

	for (w = strtok_r(line, " \t\r", &save); w != NULL && n < 10; w = strtok_r(NULL, " \t\r", &save)) {
		words[n++] = w;
	}
	if (n == 0) {
		snprintf(reply, LINE_LEN, "ERR empty command");
		return;
	}

	if (strcasecmp(words[0], "ACCOUNT") == 0) {
		sip_account_t account;
		if (n < 2 || (n < 3 && strcasecmp(words[1], "off") != 0)) {
			snprintf(reply, LINE_LEN, "ERR usage: ACCOUNT <user> <password>|off");
			return;
		}
		read_sip_account(env, &account);
		pthread_mutex_lock(&g_lock);
		g_account_set = (n >= 3);
		copy_text(g_account_user, sizeof g_account_user, g_account_set ? words[1] : "");
		copy_text(g_account_password, sizeof g_account_password, g_account_set ? words[2] : "");
		if (g_enabled && g_login) {
			evaluate_registration(&account);
		}
		snprintf(reply, LINE_LEN, "OK registered=%d", g_registered);
		pthread_mutex_unlock(&g_lock);
		return;
	}

	pthread_mutex_lock(&g_lock);
	if (strcasecmp(words[0], "INCOMING") == 0) {
		char name[NAME_LEN] = "";
		if (n < 2) {
			snprintf(reply, LINE_LEN, "ERR usage: INCOMING <number> [name]");
		} else if (!g_registered) {
			snprintf(reply, LINE_LEN, "ERR not registered");
		} else if (count_calls(1) > 0 || count_calls(0) >= 2) {
			snprintf(reply, LINE_LEN, "ERR busy");
		} else {
			int i;
			for (i = 2; i < n; i++) {
				size_t len = strlen(name);
				snprintf(name + len, sizeof name - len, "%s%s", (i > 2) ? " " : "", words[i]);
			}
			c = new_call(words[1], name, 0);
			if (c == NULL) {
				snprintf(reply, LINE_LEN, "ERR busy");
			} else {
				c->state = CS_INCOMING;
				elog("incoming call %d from %s", c->id, c->number);
				report_calls();
				snprintf(reply, LINE_LEN, "OK %d", c->id);
			}
		}
	} else if (strcasecmp(words[0], "ANSWER") == 0) {
		c = command_call(n > 1 ? words[1] : NULL, CS_DIALING, CS_ALERTING, -1, -1, -1, -1, reply);
		if (c != NULL) {
			connect_call(c);
			report_calls();
			snprintf(reply, LINE_LEN, "OK %d", c->id);
		}
	} else if (strcasecmp(words[0], "HANGUP") == 0) {
		c = command_call(n > 1 ? words[1] : NULL, CS_PREDIAL, CS_DIALING, CS_ALERTING, CS_ACTIVE, CS_HELD, CS_INCOMING, reply);
		if (c != NULL) {
			int id = c->id;
			if (c->state == CS_DIALING || c->state == CS_ALERTING) {
				fail_call(c, RESULT_REMOTE_REJECTED);
			}
			drop_call(c, unanswered_log_type(c));
			report_calls();
			snprintf(reply, LINE_LEN, "OK %d", id);
		}
	} else if (strcasecmp(words[0], "FAIL") == 0) {
		int code;
		if (n < 2 || !parse_int(words[1], &code)) {
			snprintf(reply, LINE_LEN, "ERR usage: FAIL <code> [id]");
		} else if ((c = command_call(n > 2 ? words[2] : NULL, CS_DIALING, CS_ALERTING, -1, -1, -1, -1, reply)) != NULL) {
			int id = c->id;
			fail_call(c, code);
			drop_call(c, LOG_OUTGOING);
			report_calls();
			snprintf(reply, LINE_LEN, "OK %d", id);
		}
	} else if (strcasecmp(words[0], "RTCP") == 0) {
		int v[6], i, ok = (n >= 7);
		for (i = 0; ok && i < 6; i++) {
			ok = parse_int(words[i + 1], &v[i]);
		}
		if (!ok) {
			snprintf(reply, LINE_LEN, "ERR usage: RTCP <rxPackets> <rxLost> <txPackets> <txLost> <rxJitterMax> <txJitterMax> [id]");
		} else if ((c = command_call(n > 7 ? words[7] : NULL, CS_ACTIVE, CS_HELD, -1, -1, -1, -1, reply)) != NULL) {
			event_t *e = new_event(EV_RTCP);
			if (e != NULL) {
				snapshot(&e->calls[0], c);
				/* CrtcpStats(rxPackets, rxLost, txPackets, txLost, rxJitterMax, txJitterMax) */
				memcpy(e->values, v, sizeof v);
			}
			snprintf(reply, LINE_LEN, "OK %d", c->id);
		}
	} else if (strcasecmp(words[0], "AUTOANSWER") == 0) {
		int ms;
		if (n >= 2 && strcasecmp(words[1], "off") == 0) {
			g_answer_delay_ms = -1;
			snprintf(reply, LINE_LEN, "OK off");
		} else if (n >= 2 && parse_int(words[1], &ms) && ms >= 0) {
			g_answer_delay_ms = ms;
			snprintf(reply, LINE_LEN, "OK %d", ms);
		} else {
			snprintf(reply, LINE_LEN, "ERR usage: AUTOANSWER <ms>|off");
		}
	} else if (strcasecmp(words[0], "RPN") == 0) {
		work_t *work;
		if (n < 2) {
			snprintf(reply, LINE_LEN, "ERR usage: RPN <code>");
		} else if (g_rpn_state == 1) {
			snprintf(reply, LINE_LEN, "ERR busy");
		} else if ((work = (work_t *)calloc(1, sizeof(work_t))) == NULL) {
			snprintf(reply, LINE_LEN, "ERR no memory");
		} else {
			work->kind = WORK_RPN;
			copy_text(work->code, sizeof work->code, words[1]);
			if (start_worker(work)) {
				g_rpn_state = 1;
				snprintf(reply, LINE_LEN, "OK rpn");
			} else {
				snprintf(reply, LINE_LEN, "ERR no thread");
			}
		}
	} else if (strcasecmp(words[0], "STATUS") == 0) {
		status_reply(reply);
	} else {
		snprintf(reply, LINE_LEN, "ERR unknown command %s", words[0]);
	}
	pthread_mutex_unlock(&g_lock);
}

/* ---------------------------------------------------------------- engine thread */

static int open_control_socket(JNIEnv *env)
{
	char text[32];
	int port = 0, fd, one = 1;
	struct sockaddr_in addr;
	socklen_t len = sizeof addr;

	get_property(env, "uniphone.engine.port", text, sizeof text);
	if (strcasecmp(text, "auto") != 0 && (!parse_int(text, &port) || port <= 0 || port > 65535)) {
		return -1;
	}
	fd = socket(AF_INET, SOCK_STREAM, 0);
	if (fd < 0) {
		fprintf(stderr, "UniphoneEngine: socket: %s\n", strerror(errno));
		return -1;
	}
	setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one);
	memset(&addr, 0, sizeof addr);
	addr.sin_family = AF_INET;
	addr.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
	addr.sin_port = htons((unsigned short)port);
	if (bind(fd, (struct sockaddr *)&addr, sizeof addr) != 0 || listen(fd, MAX_CLIENTS) != 0
			|| getsockname(fd, (struct sockaddr *)&addr, &len) != 0) {
		fprintf(stderr, "UniphoneEngine: control port %d: %s\n", port, strerror(errno));
		close(fd);
		return -1;
	}
	snprintf(text, sizeof text, "%d", ntohs(addr.sin_port));
	set_property(env, "uniphone.engine.boundPort", text);
	elog("control socket on 127.0.0.1:%s", text);
	return fd;
}

static void send_line(int fd, const char *text)
{
	size_t len = strlen(text), done = 0;
	while (done < len) {
		ssize_t k = send(fd, text + done, len - done, MSG_NOSIGNAL);
		if (k <= 0) {
			return;
		}
		done += (size_t)k;
	}
	if (send(fd, "\n", 1, MSG_NOSIGNAL) < 0) {
		elog("reply lost: %s", strerror(errno));
	}
}

/* Reads what a client sent and answers its complete lines; returns 0 when it has gone. */
static int serve_client(JNIEnv *env, client_t *cl)
{
	char reply[LINE_LEN];
	char *nl;
	ssize_t k = recv(cl->fd, cl->buf + cl->len, sizeof cl->buf - 1 - cl->len, 0);
	if (k <= 0) {
		return 0;
	}
	cl->len += (int)k;
	cl->buf[cl->len] = '\0';
	while ((nl = strchr(cl->buf, '\n')) != NULL) {
		*nl = '\0';
		elog("command: %s", cl->buf);
		if (strncasecmp(cl->buf, "QUIT", 4) == 0) {
			return 0;
		}
		handle_command(env, cl->buf, reply);
		deliver_all(env);
		send_line(cl->fd, reply);
		cl->len -= (int)(nl + 1 - cl->buf);
		memmove(cl->buf, nl + 1, (size_t)cl->len + 1);
	}
	if (cl->len >= (int)sizeof cl->buf - 1) {
		send_line(cl->fd, "ERR line too long");
		cl->len = 0;
	}
	return 1;
}

static void *engine_main(void *arg)
{
	JNIEnv *env = NULL;
	JavaVMAttachArgs args = { JNI_VERSION_1_6, "UniphoneEngine", NULL };
	client_t clients[MAX_CLIENTS];
	int i, listen_fd, wake_fd;

	(void)arg;
	if ((*g_vm)->AttachCurrentThreadAsDaemon(g_vm, (void **)&env, &args) != JNI_OK) {
		fprintf(stderr, "UniphoneEngine: engine thread attach failed\n");
		return NULL;
	}
	for (i = 0; i < MAX_CLIENTS; i++) {
		clients[i].fd = -1;
	}
	pthread_mutex_lock(&g_lock);
	listen_fd = g_listen_fd;
	wake_fd = g_wake[0];
	pthread_mutex_unlock(&g_lock);

	for (;;) {
		struct pollfd fds[2 + MAX_CLIENTS];
		int nfds = 0, timeout = -1, stop;
		long long due;
		char drain[64];

		pthread_mutex_lock(&g_lock);
		run_timers();
		stop = g_stop;
		due = next_due();
		pthread_mutex_unlock(&g_lock);
		deliver_all(env);
		if (stop) {
			break;
		}
		if (due != 0) {
			long long wait = due - now_ms();
			timeout = (wait < 0) ? 0 : (int)wait;
		}
		fds[nfds].fd = wake_fd;
		fds[nfds++].events = POLLIN;
		if (listen_fd >= 0) {
			fds[nfds].fd = listen_fd;
			fds[nfds++].events = POLLIN;
		}
		for (i = 0; i < MAX_CLIENTS; i++) {
			if (clients[i].fd >= 0) {
				fds[nfds].fd = clients[i].fd;
				fds[nfds++].events = POLLIN;
			}
		}
		if (poll(fds, (nfds_t)nfds, timeout) < 0) {
			if (errno != EINTR) {
				fprintf(stderr, "UniphoneEngine: poll: %s\n", strerror(errno));
			}
			continue;
		}
		if (fds[0].revents & POLLIN) {
			while (read(wake_fd, drain, sizeof drain) == (ssize_t)sizeof drain) {
			}
		}
		if (listen_fd >= 0 && (fds[1].revents & POLLIN)) {
			int fd = accept(listen_fd, NULL, NULL);
			for (i = 0; fd >= 0 && i < MAX_CLIENTS && clients[i].fd >= 0; i++) {
			}
			if (fd >= 0 && i < MAX_CLIENTS) {
				clients[i].fd = fd;
				clients[i].len = 0;
			} else if (fd >= 0) {
				send_line(fd, "ERR too many connections");
				close(fd);
			}
		}
		for (i = 0; i < MAX_CLIENTS; i++) {
			int k;
			if (clients[i].fd < 0) {
				continue;
			}
			for (k = 0; k < nfds; k++) {
				if (fds[k].fd == clients[i].fd && (fds[k].revents & (POLLIN | POLLHUP | POLLERR))) {
					if (!serve_client(env, &clients[i])) {
						close(clients[i].fd);
						clients[i].fd = -1;
					}
					break;
				}
			}
		}
	}

	for (i = 0; i < MAX_CLIENTS; i++) {
		if (clients[i].fd >= 0) {
			close(clients[i].fd);
		}
	}
	(*g_vm)->DetachCurrentThread(g_vm);
	return NULL;
}

/* ---------------------------------------------------------------- natives */

#define NATIVE(ret, name) JNIEXPORT ret JNICALL Java_com_ixsarix_uniphone_jni_Cphone_##name

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	(void)reserved;
	g_vm = vm;
	return JNI_VERSION_1_6;
}

/* Re-reads the account and re-registers (or reports not registered). */
static void reregister(JNIEnv *env)
{
	sip_account_t account;
	read_sip_account(env, &account);
	pthread_mutex_lock(&g_lock);
	if (g_initialized) {
		if (!g_enabled && count_calls(0) + count_calls(1) > 0) {
			drop_all_calls();
			report_calls();
		}
		evaluate_registration(&account);
	}
	pthread_mutex_unlock(&g_lock);
}

NATIVE(void, phoneInitialize)(JNIEnv *env, jclass cls)
{
	char text[32];
	int listen_fd, was_initialized, delay;

	(void)cls;
	pthread_mutex_lock(&g_lock);
	was_initialized = g_initialized;
	pthread_mutex_unlock(&g_lock);
	if (was_initialized) {
		/* Initialized again, e.g. after new settings were provisioned: VoIP comes up as the
		 * settings hold it (on/off and login), as the app sets it at its start. */
		int enabled = get_settings_bool(env, J.is_enabled, 0), login = get_settings_bool(env, J.is_login, 0);
		pthread_mutex_lock(&g_lock);
		g_enabled = enabled;
		g_login = login;
		pthread_mutex_unlock(&g_lock);
		reregister(env);
		return;
	}

	cache_java(env);
	get_property(env, "uniphone.engine.verbose", text, sizeof text);
	g_verbose = (strcasecmp(text, "true") == 0);
	get_property(env, "uniphone.engine.answerDelay", text, sizeof text);
	delay = ANSWER_DELAY_MS;
	if (strcasecmp(text, "off") == 0) {
		delay = -1;
	} else if (text[0] != '\0' && !parse_int(text, &delay)) {
		delay = ANSWER_DELAY_MS;
	}
	listen_fd = open_control_socket(env);

	pthread_mutex_lock(&g_lock);
	if (pipe(g_wake) != 0) {
		fprintf(stderr, "UniphoneEngine: pipe: %s\n", strerror(errno));
		g_wake[0] = g_wake[1] = -1;
		pthread_mutex_unlock(&g_lock);
		if (listen_fd >= 0) {
			close(listen_fd);
		}
		return;
	}
	fcntl(g_wake[0], F_SETFL, O_NONBLOCK);
	fcntl(g_wake[1], F_SETFL, O_NONBLOCK);
	g_listen_fd = listen_fd;
	g_gen++;
	g_stop = 0;
	g_enabled = g_login = g_registered = 0;
	g_sip_complete = g_dial_without_registration = 0;
	g_account_set = 0;
	g_mute = g_speaker = g_transfer_mode = 0;
	g_volume = g_ring_volume = VOLUME_DEFAULT;
	g_answer_delay_ms = delay;
	g_notification_sounds = 0;
	g_rpn_state = 0;
	memset(g_calls, 0, sizeof g_calls);
	if (pthread_create(&g_thread, NULL, engine_main, NULL) != 0) {
		fprintf(stderr, "UniphoneEngine: no engine thread\n");
		close(g_wake[0]);
		close(g_wake[1]);
		g_wake[0] = g_wake[1] = -1;
		if (listen_fd >= 0) {
			close(listen_fd);
		}
		g_listen_fd = -1;
		pthread_mutex_unlock(&g_lock);
		return;
	}
	g_initialized = 1;
	elog("initialized");
	/* The stored "VoIP ready" is true only once this engine has registered. */
	queue_simple(EV_READY, 0, 0, 0);
	pthread_mutex_unlock(&g_lock);
}

NATIVE(void, phoneUninitialize)(JNIEnv *env, jclass cls)
{
	int i;
	struct timespec limit;
	(void)cls;

	pthread_mutex_lock(&g_lock);
	if (!g_initialized) {
		pthread_mutex_unlock(&g_lock);
		return;
	}
	if (count_calls(0) + count_calls(1) > 0) {
		drop_all_calls();
		report_calls();
	}
	g_enabled = g_login = g_registered = 0;
	queue_simple(EV_READY, 0, 0, 0);
	g_initialized = 0;
	g_gen++;
	g_stop = 1;
	wake_engine();
	/* Questions still waiting for the user are given up. */
	for (i = 0; i < MAX_WORKERS; i++) {
		if (g_workers[i] != NULL && J.interrupt != NULL) {
			(*env)->CallVoidMethod(env, g_workers[i], J.interrupt);
			java_failed(env, "Thread.interrupt");
		}
	}
	pthread_mutex_unlock(&g_lock);

	clock_gettime(CLOCK_REALTIME, &limit);
	limit.tv_sec += 5;
	if (pthread_timedjoin_np(g_thread, NULL, &limit) != 0) {
		fprintf(stderr, "UniphoneEngine: engine thread did not stop\n");
		pthread_detach(g_thread);
	}

	pthread_mutex_lock(&g_lock);
	while (g_queue_head != NULL) {
		event_t *e = g_queue_head;
		g_queue_head = e->next;
		free(e);
	}
	g_queue_tail = NULL;
	if (g_listen_fd >= 0) {
		close(g_listen_fd);
		g_listen_fd = -1;
	}
	close(g_wake[0]);
	close(g_wake[1]);
	g_wake[0] = g_wake[1] = -1;
	elog("uninitialized");
	pthread_mutex_unlock(&g_lock);
}

NATIVE(jstring, getAudioProviderVersion)(JNIEnv *env, jclass cls)
{
	(void)cls;
	return (*env)->NewStringUTF(env, "UniphoneEngine stand-in audio 1.0");
}

static int is_sos_number(const char *number)
{
	static const char *const SOS[] = { "112", "911", "999", "000", "110", "118", "119", "08", NULL };
	char digits[NUMBER_LEN];
	int i, o = 0;
	for (i = 0; number[i] != '\0' && o < NUMBER_LEN - 1; i++) {
		if (number[i] != ' ' && number[i] != '-') {
			digits[o++] = number[i];
		}
	}
	digits[o] = '\0';
	for (i = 0; SOS[i] != NULL; i++) {
		if (strcmp(digits, SOS[i]) == 0) {
			return 1;
		}
	}
	return 0;
}

NATIVE(jboolean, isSosNumber)(JNIEnv *env, jclass cls, jstring number)
{
	char text[NUMBER_LEN];
	(void)cls;
	copy_jstring(env, text, sizeof text, number);
	return is_sos_number(text) ? JNI_TRUE : JNI_FALSE;
}

/* Emergency calls always go to the cellular phone. */
NATIVE(void, dialSosCall)(JNIEnv *env, jclass cls, jstring number)
{
	event_t *e;
	(void)cls;
	pthread_mutex_lock(&g_lock);
	if (g_initialized && (e = new_event(EV_DIAL_CELL)) != NULL) {
		copy_jstring(env, e->text, sizeof e->text, number);
	}
	pthread_mutex_unlock(&g_lock);
}

NATIVE(void, dialCall)(JNIEnv *env, jclass cls, jstring jnumber, jstring jname, jstring jname_type, jboolean prefer_cell)
{
	char number[NUMBER_LEN], name[NAME_LEN];
	call_t *c;
	work_t *work;
	(void)cls;
	(void)jname_type;

	copy_jstring(env, number, sizeof number, jnumber);
	copy_jstring(env, name, sizeof name, jname);
	pthread_mutex_lock(&g_lock);
	if (!g_initialized) {
		pthread_mutex_unlock(&g_lock);
		return;
	}
	elog("dialCall %s prefer cell %d", number, prefer_cell);
	if (prefer_cell) {
		event_t *e = new_event(EV_DIAL_CELL);
		if (e != NULL) {
			copy_text(e->text, sizeof e->text, number);
		}
	} else if (number[0] == '\0' || count_calls(0) >= 2 || newest_in(CS_PREDIAL, CS_DIALING) != NULL
			|| newest_in(CS_ALERTING, CS_ALERTING) != NULL || (c = new_call(number, name, 1)) == NULL) {
		call_t failed;
		memset(&failed, 0, sizeof failed);
		copy_text(failed.number, sizeof failed.number, number);
		copy_text(failed.name, sizeof failed.name, name);
		fail_call(&failed, number[0] == '\0' ? RESULT_NO_NUMBER : RESULT_BUSY);
		report_calls();
	} else {
		/* A call added to a connected one puts that one on hold. */
		hold_active_calls();
		c->state = CS_PREDIAL;
		report_calls();
		work = (work_t *)calloc(1, sizeof(work_t));
		if (work != NULL) {
			work->kind = WORK_QUERY_LINE;
			work->call_id = c->id;
			strcpy(work->number, c->number);
			strcpy(work->name, c->name);
		}
		if (work == NULL || !start_worker(work)) {
			line_chosen(c->id, 1);
		}
	}
	pthread_mutex_unlock(&g_lock);
}

NATIVE(void, selectDialingLine)(JNIEnv *env, jclass cls, jboolean is_cellular)
{
	call_t *c;
	(void)env;
	(void)cls;
	pthread_mutex_lock(&g_lock);
	c = newest_in(CS_PREDIAL, CS_PREDIAL);
	if (g_initialized && c != NULL) {
		line_chosen(c->id, is_cellular ? 0 : 1);
	}
	pthread_mutex_unlock(&g_lock);
}

NATIVE(jboolean, reinitialize)(JNIEnv *env, jclass cls, jboolean login)
{
	jboolean ok;
	(void)cls;
	pthread_mutex_lock(&g_lock);
	g_login = (login == JNI_TRUE);
	/* Re-initialised, the engine registers anew over the present connection: down first. */
	if (g_initialized && g_registered) {
		g_registered = 0;
		queue_simple(EV_READY, 0, 0, 0);
	}
	pthread_mutex_unlock(&g_lock);
	reregister(env);
	pthread_mutex_lock(&g_lock);
	ok = (g_initialized && (!g_enabled || !g_login || g_registered)) ? JNI_TRUE : JNI_FALSE;
	pthread_mutex_unlock(&g_lock);
	return ok;
}

static int handover_possible(int to_cell, int cell_ready)
{
	call_t *active = newest_in(CS_ACTIVE, CS_ACTIVE);
	if (active == NULL) {
		return 0;
	}
	return to_cell ? (active->voip && cell_ready) : (!active->voip && g_registered);
}

NATIVE(void, handover)(JNIEnv *env, jclass cls, jint mode)
{
	int to_cell = (mode == 1), cell_ready;
	(void)cls;
	if (mode != 1 && mode != 2) {
		return;
	}
	cell_ready = cell_phone_ready(env);
	pthread_mutex_lock(&g_lock);
	if (g_initialized && handover_possible(to_cell, cell_ready)) {
		call_t *active = newest_in(CS_ACTIVE, CS_ACTIVE);
		elog("handover of call %d to %s", active->id, to_cell ? "cell" : "voip");
		queue_simple(EV_HANDOVER, to_cell, 0, 0);
		active->voip = !to_cell;
		report_calls();
	}
	pthread_mutex_unlock(&g_lock);
}

NATIVE(jboolean, isHandoverToCellPossible)(JNIEnv *env, jclass cls)
{
	int cell_ready = cell_phone_ready(env), ok;
	(void)cls;
	pthread_mutex_lock(&g_lock);
	ok = g_initialized && handover_possible(1, cell_ready);
	pthread_mutex_unlock(&g_lock);
	return ok ? JNI_TRUE : JNI_FALSE;
}

NATIVE(jboolean, isHandoverToVoipPossible)(JNIEnv *env, jclass cls)
{
	int ok;
	(void)env;
	(void)cls;
	pthread_mutex_lock(&g_lock);
	ok = g_initialized && handover_possible(0, 0);
	pthread_mutex_unlock(&g_lock);
	return ok ? JNI_TRUE : JNI_FALSE;
}

/* DTMF goes to the remote party of the active call; the engine keeps the last digits sent. */
NATIVE(void, sendDtmf)(JNIEnv *env, jclass cls, jstring jdtmf)
{
	char dtmf[DTMF_LEN];
	call_t *c;
	int i;
	(void)cls;
	copy_jstring(env, dtmf, sizeof dtmf, jdtmf);
	pthread_mutex_lock(&g_lock);
	c = newest_in(CS_ACTIVE, CS_ACTIVE);
	for (i = 0; c != NULL && dtmf[i] != '\0'; i++) {
		size_t len = strlen(c->dtmf);
		if (strchr("0123456789*#ABCD", dtmf[i]) == NULL) {
			continue;
		}
		if (len + 1 >= sizeof c->dtmf) {
			memmove(c->dtmf, c->dtmf + 1, len);
			len--;
		}
		c->dtmf[len] = dtmf[i];
		c->dtmf[len + 1] = '\0';
	}
	pthread_mutex_unlock(&g_lock);
}

/* Answers an incoming call; the other call given, and any other connected one, is held. */
NATIVE(void, answerCall)(JNIEnv *env, jclass cls, jobject jcall, jobject jother, jboolean forward_cell_call)
{
	int id = java_call_id(env, jcall), other = java_call_id(env, jother);
	call_t *c, *o;
	(void)cls;
	(void)forward_cell_call;
	pthread_mutex_lock(&g_lock);
	c = find_call(id);
	if (g_initialized && c != NULL && c->state == CS_INCOMING) {
		o = find_call(other);
		if (o != NULL && o->state == CS_ACTIVE) {
			hold(o);
		}
		connect_call(c);
		report_calls();
	}
	pthread_mutex_unlock(&g_lock);
}

/* Ends a call. A null id means the call being dialed (the pre-dial view has no id yet). */
NATIVE(void, endCall)(JNIEnv *env, jclass cls, jobject jcall)
{
	int id = java_call_id(env, jcall);
	call_t *c;
	(void)cls;
	pthread_mutex_lock(&g_lock);
	c = (id != 0) ? find_call(id) : newest_in(CS_PREDIAL, CS_DIALING);
	if (c == NULL && id == 0) {
		c = newest_in(CS_ALERTING, CS_ALERTING);
	}
	if (g_initialized && c != NULL) {
		drop_call(c, (c->state == CS_INCOMING) ? LOG_INCOMING : unanswered_log_type(c));
		report_calls();
	}
	pthread_mutex_unlock(&g_lock);
}

NATIVE(void, holdCall)(JNIEnv *env, jclass cls, jobject jcall)
{
	call_t *c;
	(void)cls;
	pthread_mutex_lock(&g_lock);
	c = find_call(java_call_id(env, jcall));
	if (g_initialized && c != NULL && c->state == CS_ACTIVE) {
		hold(c);
		report_calls();
	}
	pthread_mutex_unlock(&g_lock);
}

/* Drops an incoming call the user did not answer, logged with the given type. */
static void drop_incoming(JNIEnv *env, jobject jcall, int log_type)
{
	call_t *c;
	pthread_mutex_lock(&g_lock);
	c = find_call(java_call_id(env, jcall));
	if (g_initialized && c != NULL && c->state == CS_INCOMING) {
		drop_call(c, log_type);
		report_calls();
	}
	pthread_mutex_unlock(&g_lock);
}

/* The user turns an incoming call down: logged as incoming with no duration. */
NATIVE(void, rejectCall)(JNIEnv *env, jclass cls, jobject jcall)
{
	(void)cls;
	drop_incoming(env, jcall, LOG_INCOMING);
}

/* Resumes a held call; a connected call, if any, goes on hold instead. */
NATIVE(void, resumeCall)(JNIEnv *env, jclass cls, jobject jcall)
{
	call_t *c;
	(void)cls;
	pthread_mutex_lock(&g_lock);
	c = find_call(java_call_id(env, jcall));
	if (g_initialized && c != NULL && c->state == CS_HELD) {
		hold_active_calls();
		c->state = CS_ACTIVE;
		report_calls();
	}
	pthread_mutex_unlock(&g_lock);
}

/* The user lets an incoming call go unanswered: it is a missed call. */
NATIVE(void, ignoreCall)(JNIEnv *env, jclass cls, jobject jcall)
{
	(void)cls;
	drop_incoming(env, jcall, LOG_MISSED);
}

NATIVE(jboolean, isHoldPossible)(JNIEnv *env, jclass cls, jobject jcall)
{
	call_t *c;
	int ok;
	(void)cls;
	pthread_mutex_lock(&g_lock);
	c = find_call(java_call_id(env, jcall));
	ok = g_initialized && c != NULL && c->state == CS_ACTIVE && c->voip;
	pthread_mutex_unlock(&g_lock);
	return ok ? JNI_TRUE : JNI_FALSE;
}

/* A beep into the call (e.g. the quality warning); the engine counts them. */
NATIVE(void, playNotificationSound)(JNIEnv *env, jclass cls, jobject jcall)
{
	call_t *c;
	(void)cls;
	pthread_mutex_lock(&g_lock);
	c = find_call(java_call_id(env, jcall));
	if (g_initialized && c != NULL && (c->state == CS_ACTIVE || c->state == CS_HELD)) {
		g_notification_sounds++;
	}
	pthread_mutex_unlock(&g_lock);
}

/* Starts a transfer: the call goes on hold and the target is called; once the target answers,
 * the answered call is reported as TRANSFER and transferCalls connects the two. */
NATIVE(void, transferCall)(JNIEnv *env, jclass cls, jobject jcall, jstring jtarget, jstring jname)
{
	char target[NUMBER_LEN], name[NAME_LEN];
	int id = java_call_id(env, jcall);
	call_t *c, *consult;
	(void)cls;
	copy_jstring(env, target, sizeof target, jtarget);
	copy_jstring(env, name, sizeof name, jname);
	pthread_mutex_lock(&g_lock);
	c = find_call(id);
	if (g_initialized && c != NULL && (c->state == CS_ACTIVE || c->state == CS_HELD) && target[0] != '\0') {
		if (!voip_usable() || count_calls(0) >= 2 || (consult = new_call(target, name, 1)) == NULL) {
			call_t failed;
			memset(&failed, 0, sizeof failed);
			copy_text(failed.number, sizeof failed.number, target);
			fail_call(&failed, voip_usable() ? RESULT_BUSY : RESULT_NOT_REGISTERED);
		} else {
			if (c->state == CS_ACTIVE) {
				hold(c);
			}
			consult->transfer_of = c->id;
			consult->state = CS_DIALING;
			consult->due_ms = now_ms() + ALERT_DELAY_MS;
		}
		report_calls();
	}
	pthread_mutex_unlock(&g_lock);
}

/* Connects the remote parties of two calls to each other; both leave this phone. */
NATIVE(void, transferCalls)(JNIEnv *env, jclass cls, jobject jcall1, jobject jcall2)
{
	int id1 = java_call_id(env, jcall1), id2 = java_call_id(env, jcall2);
	call_t *c1, *c2;
	(void)cls;
	pthread_mutex_lock(&g_lock);
	c1 = find_call(id1);
	c2 = find_call(id2);
	if (g_initialized && c1 != NULL && c2 != NULL && c1 != c2
			&& (c1->state == CS_ACTIVE || c1->state == CS_HELD || c1->state == CS_ALERTING)
			&& (c2->state == CS_ACTIVE || c2->state == CS_HELD)) {
		elog("calls %d and %d connected to each other", id1, id2);
		drop_call(c1, LOG_OUTGOING);
		drop_call(c2, LOG_OUTGOING);
		report_calls();
	}
	pthread_mutex_unlock(&g_lock);
}

NATIVE(void, swapCalls)(JNIEnv *env, jclass cls, jobject jcall1, jobject jcall2)
{
	int id1 = java_call_id(env, jcall1), id2 = java_call_id(env, jcall2);
	call_t *c1, *c2;
	(void)cls;
	pthread_mutex_lock(&g_lock);
	c1 = find_call(id1);
	c2 = find_call(id2);
	if (g_initialized && c1 != NULL && c2 != NULL && c1 != c2) {
		call_t *active = (c1->state == CS_ACTIVE) ? c1 : (c2->state == CS_ACTIVE) ? c2 : NULL;
		call_t *held = (active == c1) ? c2 : c1;
		if (active != NULL && held->state == CS_HELD) {
			hold(active);
			held->state = CS_ACTIVE;
			report_calls();
		}
	}
	pthread_mutex_unlock(&g_lock);
}

NATIVE(void, setCallTransfer)(JNIEnv *env, jclass cls, jboolean enable)
{
	(void)env;
	(void)cls;
	pthread_mutex_lock(&g_lock);
	g_transfer_mode = (enable == JNI_TRUE);
	pthread_mutex_unlock(&g_lock);
}

NATIVE(void, muteMic)(JNIEnv *env, jclass cls, jboolean enable)
{
	(void)env;
	(void)cls;
	pthread_mutex_lock(&g_lock);
	g_mute = (enable == JNI_TRUE);
	if (g_initialized) {
		queue_simple(EV_MUTE, g_mute, 0, 0);
	}
	pthread_mutex_unlock(&g_lock);
}

NATIVE(jboolean, isMicMuted)(JNIEnv *env, jclass cls)
{
	int v;
	(void)env;
	(void)cls;
	pthread_mutex_lock(&g_lock);
	v = g_mute;
	pthread_mutex_unlock(&g_lock);
	return v ? JNI_TRUE : JNI_FALSE;
}

NATIVE(void, useLoudSpeaker)(JNIEnv *env, jclass cls, jboolean enable)
{
	(void)env;
	(void)cls;
	pthread_mutex_lock(&g_lock);
	g_speaker = (enable == JNI_TRUE);
	if (g_initialized) {
		queue_simple(EV_SPEAKER, g_speaker, 0, 0);
	}
	pthread_mutex_unlock(&g_lock);
}

NATIVE(jboolean, isLoudSpeakerOn)(JNIEnv *env, jclass cls)
{
	int v;
	(void)env;
	(void)cls;
	pthread_mutex_lock(&g_lock);
	v = g_speaker;
	pthread_mutex_unlock(&g_lock);
	return v ? JNI_TRUE : JNI_FALSE;
}

NATIVE(jboolean, hasVoipCall)(JNIEnv *env, jclass cls)
{
	int i, found = 0;
	(void)env;
	(void)cls;
	pthread_mutex_lock(&g_lock);
	for (i = 0; i < MAX_CALLS; i++) {
		found |= (g_calls[i].id != 0 && g_calls[i].voip);
	}
	pthread_mutex_unlock(&g_lock);
	return found ? JNI_TRUE : JNI_FALSE;
}

static void change_volume(int volume, int ringer_too)
{
	volume = volume < 0 ? 0 : volume > VOLUME_MAX ? VOLUME_MAX : volume;
	g_volume = volume;
	if (ringer_too) {
		g_ring_volume = volume;
	}
	if (g_initialized) {
		queue_simple(EV_VOLUME, 0, 0, 0);
	}
}

NATIVE(void, increaseVolume)(JNIEnv *env, jclass cls, jint step)
{
	(void)env;
	(void)cls;
	pthread_mutex_lock(&g_lock);
	change_volume(g_volume + step, 0);
	pthread_mutex_unlock(&g_lock);
}

NATIVE(void, decreaseVolume)(JNIEnv *env, jclass cls, jint step)
{
	(void)env;
	(void)cls;
	pthread_mutex_lock(&g_lock);
	change_volume(g_volume - step, 0);
	pthread_mutex_unlock(&g_lock);
}

/* setVolume(int, boolean): the speech volume, and the ringer's too if asked. */
JNIEXPORT void JNICALL Java_com_ixsarix_uniphone_jni_Cphone_setVolume__IZ(JNIEnv *env, jclass cls, jint volume, jboolean horn_and_ringer)
{
	(void)env;
	(void)cls;
	pthread_mutex_lock(&g_lock);
	change_volume(volume, horn_and_ringer == JNI_TRUE);
	pthread_mutex_unlock(&g_lock);
}

/* setVolume(): back to the default speech and ringer volume. */
JNIEXPORT void JNICALL Java_com_ixsarix_uniphone_jni_Cphone_setVolume__(JNIEnv *env, jclass cls)
{
	(void)env;
	(void)cls;
	pthread_mutex_lock(&g_lock);
	change_volume(VOLUME_DEFAULT, 1);
	pthread_mutex_unlock(&g_lock);
}

NATIVE(jint, getVolume)(JNIEnv *env, jclass cls)
{
	int v;
	(void)env;
	(void)cls;
	pthread_mutex_lock(&g_lock);
	v = g_volume;
	pthread_mutex_unlock(&g_lock);
	return (jint)v;
}

NATIVE(jboolean, isCellPhoneReady)(JNIEnv *env, jclass cls)
{
	(void)cls;
	return cell_phone_ready(env) ? JNI_TRUE : JNI_FALSE;
}

/* Registers again if the account has changed or registration is missing. */
NATIVE(void, verifyVoip)(JNIEnv *env, jclass cls)
{
	(void)cls;
	reregister(env);
}

/* Keeps the on/off flag of VoIP in the settings, where the app reads it (Csettings.isVoipEnabled). */
static void store_enabled(JNIEnv *env, jboolean enable)
{
	if (J.set_enabled != NULL) {
		(*env)->CallStaticVoidMethod(env, J.settings, J.set_enabled, enable);
		java_failed(env, "Csettings.setVoipEnabled");
	}
}

NATIVE(void, loginVoip)(JNIEnv *env, jclass cls)
{
	(void)cls;
	pthread_mutex_lock(&g_lock);
	g_enabled = g_login = 1;
	pthread_mutex_unlock(&g_lock);
	store_enabled(env, JNI_TRUE);
	reregister(env);
}

NATIVE(void, logoutVoip)(JNIEnv *env, jclass cls)
{
	(void)cls;
	pthread_mutex_lock(&g_lock);
	g_login = 0;
	pthread_mutex_unlock(&g_lock);
	reregister(env);
}

NATIVE(jboolean, isVoipPhoneReady)(JNIEnv *env, jclass cls)
{
	int v;
	(void)env;
	(void)cls;
	pthread_mutex_lock(&g_lock);
	v = g_initialized && g_registered;
	pthread_mutex_unlock(&g_lock);
	return v ? JNI_TRUE : JNI_FALSE;
}

/* Sends the present picture again (a view has just registered). */
NATIVE(void, refreshCallState)(JNIEnv *env, jclass cls)
{
	(void)env;
	(void)cls;
	pthread_mutex_lock(&g_lock);
	if (g_initialized) {
		if (count_calls(0) + count_calls(1) == 0) {
			queue_simple(EV_CALLS_IDLE, g_registered, 0, 0);
		} else {
			report_calls();
		}
	}
	pthread_mutex_unlock(&g_lock);
}

/* VoIP on or off; the second flag is the login (register) flag the callers pass. The on/off
 * state is kept in the settings. */
NATIVE(void, enableVoip)(JNIEnv *env, jclass cls, jboolean enable, jboolean login)
{
	(void)cls;
	pthread_mutex_lock(&g_lock);
	g_enabled = (enable == JNI_TRUE);
	g_login = (login == JNI_TRUE);
	pthread_mutex_unlock(&g_lock);
	store_enabled(env, enable);
	reregister(env);
}
