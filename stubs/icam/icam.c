/*
 * Stand-in for the native library "icam" (libicam.so), which can't be had here: the phone-account
 * service (captcha by SMS, register, login, change password, account of a device) and the
 * video-call transport and renderer. It is a plain stand-in that lets the app's code run, not a
 * rebuild: accounts live in this process's memory only, and the video calls only take what they
 * are given.
 *
 * The "SMS" with a captcha is one line "<phone> <code>" appended to the file that the environment
 * variable ICAM_SMS_FILE names (standard error when it is unset).
 *
 * Exports every native method of cn.selnelin.iptv.jni.IcamJni and mediastream.OpenGLESDisplay.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define MAX_ACCOUNTS 64
#define PHONE_LENGTH 11
#define TEXT_SIZE 64

struct account {
    char phone[TEXT_SIZE];
    char device[TEXT_SIZE];
    char password[TEXT_SIZE];
};

static struct account accounts[MAX_ACCOUNTS];
static int account_count = 0;
static struct account pending; /* the number, device and captcha last sent */
static char logged_in[TEXT_SIZE] = "";

static int video_error = 0;
static int capture_width = 0, capture_height = 0;
static long frames_received = 0;
static jobject video_window = NULL;
static int display_width = 0, display_height = 0, display_rotation = 0;

static void copy_string(JNIEnv *env, jstring from, char *to) {
    to[0] = '\0';
    if (from == NULL)
        return;
    const char *chars = (*env)->GetStringUTFChars(env, from, NULL);
    strncpy(to, chars, TEXT_SIZE - 1);
    to[TEXT_SIZE - 1] = '\0';
    (*env)->ReleaseStringUTFChars(env, from, chars);
}

static int is_phone_number(const char *phone) {
    if (strlen(phone) != PHONE_LENGTH)
        return 0;
    for (const char *c = phone; *c; c++)
        if (*c < '0' || *c > '9')
            return 0;
    return 1;
}

static struct account *find(const char *phone, const char *device) {
    for (int i = 0; i < account_count; i++)
        if ((phone && strcmp(accounts[i].phone, phone) == 0) || (device && strcmp(accounts[i].device, device) == 0))
            return &accounts[i];
    return NULL;
}

static void unbind(struct account *a) {
    *a = accounts[--account_count];
}

static void send_captcha(const char *phone, const char *device) {
    static int seeded = 0;
    if (!seeded) {
        srand((unsigned) time(NULL));
        seeded = 1;
    }
    strcpy(pending.phone, phone);
    strcpy(pending.device, device);
    snprintf(pending.password, TEXT_SIZE, "%06d", rand() % 1000000);
    const char *path = getenv("ICAM_SMS_FILE");
    FILE *out = path ? fopen(path, "a") : stderr;
    if (out == NULL)
        return;
    fprintf(out, "%s %s\n", phone, pending.password);
    if (out != stderr)
        fclose(out);
}

/* 0 sent; 1 number bound to another device; 2 device bound to another number; 3 both;
 * 4 not a number of 11 digits; 5 this device is bound to this number already */
JNIEXPORT jint JNICALL Java_cn_selnelin_iptv_jni_IcamJni_getCaptcha(JNIEnv *env, jobject self, jstring jphone, jstring jdevice) {
    char phone[TEXT_SIZE], device[TEXT_SIZE];
    copy_string(env, jphone, phone);
    copy_string(env, jdevice, device);
    if (!is_phone_number(phone))
        return 4;
    struct account *by_phone = find(phone, NULL), *by_device = find(NULL, device);
    if (by_phone != NULL && by_phone == by_device)
        return 5;
    if (by_phone != NULL || by_device != NULL)
        return by_phone == NULL ? 2 : by_device == NULL ? 1 : 3;
    send_captcha(phone, device);
    return 0;
}

/* The user confirmed binding a number or device used elsewhere: 0 sent, 1 not a number */
JNIEXPORT jint JNICALL Java_cn_selnelin_iptv_jni_IcamJni_accountConfirm(JNIEnv *env, jobject self, jstring jphone, jstring jdevice) {
    char phone[TEXT_SIZE], device[TEXT_SIZE];
    copy_string(env, jphone, phone);
    copy_string(env, jdevice, device);
    if (!is_phone_number(phone))
        return 1;
    send_captcha(phone, device);
    return 0;
}

/* 0 bound, with the number's last six digits as password; 1 wrong number or device; 2 wrong code */
JNIEXPORT jint JNICALL Java_cn_selnelin_iptv_jni_IcamJni_registerAccount(JNIEnv *env, jobject self, jstring jphone, jstring jdevice, jstring jcaptcha) {
    char phone[TEXT_SIZE], device[TEXT_SIZE], captcha[TEXT_SIZE];
    copy_string(env, jphone, phone);
    copy_string(env, jdevice, device);
    copy_string(env, jcaptcha, captcha);
    if (!is_phone_number(phone) || device[0] == '\0')
        return 1;
    if (pending.password[0] == '\0' || strcmp(pending.phone, phone) != 0 || strcmp(pending.device, device) != 0
            || strcmp(pending.password, captcha) != 0)
        return 2;
    struct account *old;
    while ((old = find(phone, device)) != NULL)
        unbind(old);
    if (account_count == MAX_ACCOUNTS)
        return 4;
    struct account *a = &accounts[account_count++];
    strcpy(a->phone, phone);
    strcpy(a->device, device);
    strcpy(a->password, phone + PHONE_LENGTH - 6);
    memset(&pending, 0, sizeof pending);
    return 0;
}

/* 0 logged in; 1 wrong password; 8 no such account */
JNIEXPORT jint JNICALL Java_cn_selnelin_iptv_jni_IcamJni_login(JNIEnv *env, jobject self, jstring jphone, jstring jpassword) {
    char phone[TEXT_SIZE], password[TEXT_SIZE];
    copy_string(env, jphone, phone);
    copy_string(env, jpassword, password);
    struct account *a = find(phone, NULL);
    if (a == NULL)
        return 8;
    if (strcmp(a->password, password) != 0)
        return 1;
    strcpy(logged_in, phone);
    return 0;
}

/* The number bound to the device, or null */
JNIEXPORT jstring JNICALL Java_cn_selnelin_iptv_jni_IcamJni_getAccount(JNIEnv *env, jobject self, jstring jdevice) {
    char device[TEXT_SIZE];
    copy_string(env, jdevice, device);
    struct account *a = find(NULL, device);
    return a == NULL ? NULL : (*env)->NewStringUTF(env, a->phone);
}

/* Of the account logged in: 0 changed; 1 old password wrong; 2 nobody logged in; 3 new one empty */
JNIEXPORT jint JNICALL Java_cn_selnelin_iptv_jni_IcamJni_changePassword(JNIEnv *env, jobject self, jstring jold, jstring jnew) {
    char old_password[TEXT_SIZE], new_password[TEXT_SIZE];
    copy_string(env, jold, old_password);
    copy_string(env, jnew, new_password);
    struct account *a = logged_in[0] ? find(logged_in, NULL) : NULL;
    if (a == NULL)
        return 2;
    if (strcmp(a->password, old_password) != 0)
        return 1;
    if (new_password[0] == '\0')
        return 3;
    strcpy(a->password, new_password);
    return 0;
}

JNIEXPORT void JNICALL Java_cn_selnelin_iptv_jni_IcamJni_setError(JNIEnv *env, jobject self, jint code) {
    video_error = code;
}

JNIEXPORT void JNICALL Java_cn_selnelin_iptv_jni_IcamJni_setVideoCaptureSize(JNIEnv *env, jobject self, jint width, jint height) {
    capture_width = width;
    capture_height = height;
}

JNIEXPORT void JNICALL Java_cn_selnelin_iptv_jni_IcamJni_putImage(JNIEnv *env, jobject self, jbyteArray buf, jint len) {
    frames_received++;
}

JNIEXPORT void JNICALL Java_cn_selnelin_iptv_jni_IcamJni_setVideoWindow(JNIEnv *env, jobject self, jobject window) {
    if (video_window != NULL)
        (*env)->DeleteGlobalRef(env, video_window);
    video_window = window == NULL ? NULL : (*env)->NewGlobalRef(env, window);
}

JNIEXPORT void JNICALL Java_mediastream_OpenGLESDisplay_init(JNIEnv *env, jclass cls, jint width, jint height, jint rotation) {
    display_width = width;
    display_height = height;
    display_rotation = rotation;
}

JNIEXPORT void JNICALL Java_mediastream_OpenGLESDisplay_render(JNIEnv *env, jclass cls, jint use_display) {
}
