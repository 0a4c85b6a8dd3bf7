/*
 * Stand-in for the maker's network device library "ENAC" (the device side is not rebuilt).
 * The library answers as available. A probe reports, on its own thread, the devices that the
 * system property enac.devices lists, one entry per device separated by ';':
 *   model,MAC as 12 hex digits,IP address,connect type[,admin password]
 * e.g. "DS-570W,0011223344AA,127.0.0.1,4". A device whose entry names an admin password needs it
 * to change its Wi-Fi (result 7 otherwise). Each Wi-Fi setting a device accepts is appended to the
 * file that the system property enac.record names, as "MAC<TAB>SSID<TAB>password".
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

static JavaVM *vm;
static int initialized;

typedef struct {
    jobject manager;     /* the NetworkDeviceManager */
    jobject listener;    /* ProbeListener of the running probe */
    jobject filter;      /* DeviceFilter or NULL */
    jobject devices;     /* java.util.ArrayList of the devices found */
    jclass device_class;
    jclass list_class;
    pthread_t thread;
    int running;
    volatile int stop;
} manager_t;

typedef struct {
    jobject device;
    jobject listener;
    jobject info;        /* WirelessLANInfo or NULL for a detail-info request */
    jstring admin;
    jclass result_class;
} operation_t;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *jvm, void *reserved) {
    vm = jvm;
    return JNI_VERSION_1_6;
}

/* The value of a system property, to be freed, or NULL. */
static char *property(JNIEnv *env, const char *name) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring value = (jstring) (*env)->CallStaticObjectMethod(env, system, get, (*env)->NewStringUTF(env, name));
    if (value == NULL) {
        return NULL;
    }
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    char *copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
    return copy;
}

/* Splits one device entry into its fields; returns how many there are. */
static int fields(char *entry, char **out, int max) {
    int n = 0;
    char *save = NULL;
    for (char *f = strtok_r(entry, ",", &save); f != NULL && n < max; f = strtok_r(NULL, ",", &save)) {
        out[n++] = f;
    }
    return n;
}

/* Finds the entry of the device with the given MAC; returns the admin password ("" for none). */
static int find_device(JNIEnv *env, const char *mac, char *admin, size_t size) {
    char *list = property(env, "enac.devices");
    int found = 0;
    char *save = NULL;
    for (char *e = list ? strtok_r(list, ";", &save) : NULL; e != NULL && !found; e = strtok_r(NULL, ";", &save)) {
        char *f[5];
        int n = fields(e, f, 5);
        if (n >= 4 && strcasecmp(f[1], mac) == 0) {
            found = 1;
            snprintf(admin, size, "%s", n == 5 ? f[4] : "");
        }
    }
    free(list);
    return found;
}

static jobject result_code(JNIEnv *env, jclass result_class, int code) {
    jmethodID init = (*env)->GetMethodID(env, result_class, "<init>", "(I)V");
    return (*env)->NewObject(env, result_class, init, code);
}

/* ENACLibraryManager */

JNIEXPORT jint JNICALL Java_com_epson_enaclib_ENACLibraryManager_checkENACLibraryStatusNative(
        JNIEnv *env, jclass cls, jint major, jint minor, jint revision, jint build, jboolean emulator) {
    return 0;
}

JNIEXPORT jboolean JNICALL Java_com_epson_enaclib_ENACLibraryManager_initializeENACLibraryNative(JNIEnv *env, jclass cls) {
    initialized = 1;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_epson_enaclib_ENACLibraryManager_isInitializeENACLibraryNative(JNIEnv *env, jclass cls) {
    return initialized ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_epson_enaclib_ENACLibraryManager_terminateENACLibraryNative(JNIEnv *env, jclass cls) {
    initialized = 0;
}

/* NetworkDeviceManager */

JNIEXPORT jlong JNICALL Java_com_epson_enaclib_NetworkDeviceManager_createManagerNative(JNIEnv *env, jobject self) {
    manager_t *m = calloc(1, sizeof(manager_t));
    m->manager = (*env)->NewGlobalRef(env, self);
    /* Classes are looked up here, on a thread of the app's class loader. */
    m->device_class = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "com/epson/enaclib/Device"));
    m->list_class = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "java/util/ArrayList"));
    m->devices = (*env)->NewGlobalRef(env, (*env)->NewObject(env, m->list_class,
            (*env)->GetMethodID(env, m->list_class, "<init>", "()V")));
    return (jlong) (intptr_t) m;
}

JNIEXPORT jobject JNICALL Java_com_epson_enaclib_NetworkDeviceManager_initializeNative(JNIEnv *env, jobject self, jlong ref) {
    return result_code(env, (*env)->FindClass(env, "com/epson/enaclib/ResultCode"), 0);
}

static void stop_probe(JNIEnv *env, manager_t *m) {
    if (m->running) {
        m->stop = 1;
        pthread_join(m->thread, NULL);
        m->running = 0;
        (*env)->DeleteGlobalRef(env, m->listener);
        if (m->filter != NULL) {
            (*env)->DeleteGlobalRef(env, m->filter);
        }
    }
}

static void *probe(void *arg) {
    manager_t *m = arg;
    JNIEnv *env;
    (*vm)->AttachCurrentThread(vm, (void **) &env, NULL);
    jmethodID init = (*env)->GetMethodID(env, m->device_class, "<init>",
            "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;B)V");
    jmethodID add = (*env)->GetMethodID(env, m->list_class, "add", "(Ljava/lang/Object;)Z");
    jclass listener_class = (*env)->GetObjectClass(env, m->listener);
    jmethodID on_probe = (*env)->GetMethodID(env, listener_class, "onProbe",
            "(Lcom/epson/enaclib/DeviceManager;Lcom/epson/enaclib/Device;)V");
    jmethodID accept = NULL;
    if (m->filter != NULL) {
        accept = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, m->filter), "accept",
                "(Lcom/epson/enaclib/Device;)Z");
    }
    char *list = property(env, "enac.devices");
    char *save = NULL;
    for (char *e = list ? strtok_r(list, ";", &save) : NULL; e != NULL && !m->stop; e = strtok_r(NULL, ";", &save)) {
        char *f[5];
        if (fields(e, f, 5) < 4) {
            continue;
        }
        usleep(100 * 1000);
        if (m->stop) {
            break;
        }
        jobject device = (*env)->NewObject(env, m->device_class, init, (*env)->NewStringUTF(env, f[0]),
                (*env)->NewStringUTF(env, f[1]), (*env)->NewStringUTF(env, f[2]), (jbyte) atoi(f[3]));
        if (accept != NULL && !(*env)->CallBooleanMethod(env, m->filter, accept, device)) {
            continue;
        }
        (*env)->CallBooleanMethod(env, m->devices, add, device);
        (*env)->CallVoidMethod(env, m->listener, on_probe, m->manager, device);
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionDescribe(env);
        }
        (*env)->DeleteLocalRef(env, device);
    }
    free(list);
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

JNIEXPORT jobject JNICALL Java_com_epson_enaclib_NetworkDeviceManager_doProbeNative(
        JNIEnv *env, jobject self, jlong ref, jobject listener, jobject filter) {
    manager_t *m = (manager_t *) (intptr_t) ref;
    stop_probe(env, m);
    (*env)->CallVoidMethod(env, m->devices, (*env)->GetMethodID(env, m->list_class, "clear", "()V"));
    m->listener = (*env)->NewGlobalRef(env, listener);
    m->filter = filter != NULL ? (*env)->NewGlobalRef(env, filter) : NULL;
    m->stop = 0;
    m->running = pthread_create(&m->thread, NULL, probe, m) == 0;
    return result_code(env, (*env)->FindClass(env, "com/epson/enaclib/ResultCode"), m->running ? 0 : -1);
}

JNIEXPORT void JNICALL Java_com_epson_enaclib_NetworkDeviceManager_stopProbeNative(JNIEnv *env, jobject self, jlong ref) {
    stop_probe(env, (manager_t *) (intptr_t) ref);
}

JNIEXPORT void JNICALL Java_com_epson_enaclib_NetworkDeviceManager_terminateNative(JNIEnv *env, jobject self, jlong ref) {
    stop_probe(env, (manager_t *) (intptr_t) ref);
}

JNIEXPORT void JNICALL Java_com_epson_enaclib_NetworkDeviceManager_destroyManagerNative(JNIEnv *env, jobject self, jlong ref) {
    manager_t *m = (manager_t *) (intptr_t) ref;
    stop_probe(env, m);
    (*env)->DeleteGlobalRef(env, m->manager);
    (*env)->DeleteGlobalRef(env, m->devices);
    (*env)->DeleteGlobalRef(env, m->device_class);
    (*env)->DeleteGlobalRef(env, m->list_class);
    free(m);
}

JNIEXPORT jobject JNICALL Java_com_epson_enaclib_NetworkDeviceManager_getCurrentDeviceListNative(
        JNIEnv *env, jobject self, jlong ref) {
    manager_t *m = (manager_t *) (intptr_t) ref;
    jmethodID copy = (*env)->GetMethodID(env, m->list_class, "<init>", "(Ljava/util/Collection;)V");
    return (*env)->NewObject(env, m->list_class, copy, m->devices);
}

/* Device: each operation answers on its own thread, as the device does over the network. */

static const char *string_field(JNIEnv *env, jobject obj, const char *name, jstring *holder) {
    jfieldID id = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, "Ljava/lang/String;");
    *holder = (jstring) (*env)->GetObjectField(env, obj, id);
    return *holder == NULL ? NULL : (*env)->GetStringUTFChars(env, *holder, NULL);
}

static void release_field(JNIEnv *env, jstring holder, const char *chars) {
    if (holder != NULL) {
        (*env)->ReleaseStringUTFChars(env, holder, chars);
    }
}

static void *operate(void *arg) {
    operation_t *op = arg;
    JNIEnv *env;
    (*vm)->AttachCurrentThread(vm, (void **) &env, NULL);
    jclass device_class = (*env)->GetObjectClass(env, op->device);
    jclass listener_class = (*env)->GetObjectClass(env, op->listener);
    jstring mac_holder;
    const char *mac = string_field(env, op->device, "mMACAddress", &mac_holder);
    char admin[256];
    int known = find_device(env, mac, admin, sizeof admin);
    int code;
    if (op->info == NULL) {
        code = known ? 0 : 1;
        if (known) {
            (*env)->CallVoidMethod(env, op->device, (*env)->GetMethodID(env, device_class, "setDetailInfo", "(Z)V"),
                    admin[0] != '\0' ? JNI_TRUE : JNI_FALSE);
        }
        (*env)->CallVoidMethod(env, op->listener, (*env)->GetMethodID(env, listener_class, "onGetDetailInfo",
                "(Lcom/epson/enaclib/Device;Lcom/epson/enaclib/ResultCode;)V"), op->device, result_code(env, op->result_class, code));
    } else {
        const char *given = op->admin == NULL ? "" : (*env)->GetStringUTFChars(env, op->admin, NULL);
        code = !known ? 1 : (admin[0] != '\0' && strcmp(admin, given) != 0) ? 7 : 0;
        if (op->admin != NULL) {
            (*env)->ReleaseStringUTFChars(env, op->admin, given);
        }
        char *path = property(env, "enac.record");
        if (code == 0 && path != NULL) {
            jstring ssid_holder, password_holder;
            const char *ssid = string_field(env, op->info, "mSSID", &ssid_holder);
            const char *password = string_field(env, op->info, "mSecurityPassword", &password_holder);
            FILE *record = fopen(path, "a");
            if (record != NULL) {
                fprintf(record, "%s\t%s\t%s\n", mac, ssid ? ssid : "", password ? password : "");
                fclose(record);
            }
            release_field(env, ssid_holder, ssid);
            release_field(env, password_holder, password);
        }
        free(path);
        (*env)->CallVoidMethod(env, op->listener, (*env)->GetMethodID(env, listener_class, "onSetWirelessLANInfo",
                "(Lcom/epson/enaclib/Device;Lcom/epson/enaclib/ResultCode;)V"), op->device, result_code(env, op->result_class, code));
    }
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
    }
    release_field(env, mac_holder, mac);
    (*env)->DeleteGlobalRef(env, op->device);
    (*env)->DeleteGlobalRef(env, op->listener);
    (*env)->DeleteGlobalRef(env, op->result_class);
    if (op->info != NULL) {
        (*env)->DeleteGlobalRef(env, op->info);
    }
    if (op->admin != NULL) {
        (*env)->DeleteGlobalRef(env, op->admin);
    }
    free(op);
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

static void start_operation(JNIEnv *env, jobject self, jobject listener, jstring admin, jobject info) {
    operation_t *op = calloc(1, sizeof(operation_t));
    op->device = (*env)->NewGlobalRef(env, self);
    op->listener = (*env)->NewGlobalRef(env, listener);
    op->admin = admin != NULL ? (*env)->NewGlobalRef(env, admin) : NULL;
    op->info = info != NULL ? (*env)->NewGlobalRef(env, info) : NULL;
    op->result_class = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "com/epson/enaclib/ResultCode"));
    pthread_t thread;
    pthread_create(&thread, NULL, operate, op);
    pthread_detach(thread);
}

JNIEXPORT void JNICALL Java_com_epson_enaclib_Device_doGetDetailInfoNative(JNIEnv *env, jobject self, jobject listener) {
    start_operation(env, self, listener, NULL, NULL);
}

JNIEXPORT void JNICALL Java_com_epson_enaclib_Device_doSetWirelessLANInfoNative(
        JNIEnv *env, jobject self, jobject listener, jstring admin, jobject info) {
    start_operation(env, self, listener, admin, info);
}
