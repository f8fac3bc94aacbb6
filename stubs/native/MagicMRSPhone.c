/*
 * Stand-in for the maker's native libMagicMRSPhone, which can't be had: every native method of MagicMRSPhone.
 * It builds the messages that the phone sends over the relay channel and parses those that it gets: an opcode byte,
 * then the fields in order, each a 4-byte big-endian length and its bytes; a number is a 4-byte big-endian field.
 * The handle from JInit keeps the last error and what the last SERVICE message held.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define STATE(handle) ((state *)(intptr_t)(handle))
#define JNI(name) Java_com_soltato_mobile_MagicMRSPhone_MagicMRSPhone_MagicMRSPhone_1##name

enum { OK = 0, FAIL = -1, INVALID_OPCODE = 303, PARSING_SERVER_ERR = 306, INVALID_SVC_TYPE = 310 };
enum { DUMMY, READY_MOVE, AUTH_CODE, AUTH_CODE_OK, SERVICE, IMPORT_RESULT, EXPORT, EXPORT_RESULT };

typedef struct { unsigned char *data; int len; } bytes;
typedef struct { int err; int usage; bytes certs[4]; /* signCert, signPri, kmCert, kmPri */ } state;
typedef struct { const unsigned char *data; int len, pos; } reader;

static void put(bytes *b, const void *data, int len)
{
    unsigned char *p;
    b->data = realloc(b->data, b->len + 4 + len);
    p = b->data + b->len;
    p[0] = len >> 24; p[1] = len >> 16; p[2] = len >> 8; p[3] = len;
    if (len > 0) memcpy(p + 4, data, len);
    b->len += 4 + len;
}

static void put_number(bytes *b, int value)
{
    unsigned char n[4] = { value >> 24, value >> 16, value >> 8, value };
    put(b, n, 4);
}

static void put_array(JNIEnv *env, bytes *b, jbyteArray array, int len)
{
    jbyte *data = array ? (*env)->GetByteArrayElements(env, array, NULL) : NULL;
    put(b, data, data ? len : 0);
    if (data) (*env)->ReleaseByteArrayElements(env, array, data, JNI_ABORT);
}

static bytes start(int opcode)
{
    bytes b = { malloc(1), 1 };
    b.data[0] = opcode;
    return b;
}

static jbyteArray to_array(JNIEnv *env, const bytes *b)
{
    jbyteArray array = (*env)->NewByteArray(env, b->len);
    (*env)->SetByteArrayRegion(env, array, 0, b->len, (jbyte *)b->data);
    return array;
}

static jbyteArray finish(JNIEnv *env, bytes *b)
{
    jbyteArray array = to_array(env, b);
    free(b->data);
    return array;
}

/* the next field; its size must be want unless want is -1 */
static int next(reader *r, bytes *field, int want)
{
    const unsigned char *p = r->data + r->pos;
    int len;
    if (r->pos + 4 > r->len) return PARSING_SERVER_ERR;
    len = (p[0] << 24) | (p[1] << 16) | (p[2] << 8) | p[3];
    if (len < 0 || len > r->len - r->pos - 4 || (want >= 0 && len != want)) return PARSING_SERVER_ERR;
    field->data = (unsigned char *)p + 4;
    field->len = len;
    r->pos += 4 + len;
    return OK;
}

static int number(const bytes *field)
{
    return (field->data[0] << 24) | (field->data[1] << 16) | (field->data[2] << 8) | field->data[3];
}

/* a reader over the message, at its first field once the opcode is checked */
static int open_message(JNIEnv *env, jbyteArray message, int len, int opcode, reader *r)
{
    r->len = (*env)->GetArrayLength(env, message);
    if (len < r->len) r->len = len;
    r->data = (unsigned char *)(*env)->GetByteArrayElements(env, message, NULL);
    r->pos = 1;
    if (r->len < 1) return PARSING_SERVER_ERR;
    return r->data[0] == opcode ? OK : INVALID_OPCODE;
}

static void close_message(JNIEnv *env, jbyteArray message, reader *r)
{
    (*env)->ReleaseByteArrayElements(env, message, (jbyte *)r->data, JNI_ABORT);
}

static void clear_certs(state *s)
{
    int i;
    for (i = 0; i < 4; i++) {
        free(s->certs[i].data);
        s->certs[i].data = NULL;
        s->certs[i].len = 0;
    }
}

JNIEXPORT jlong JNICALL JNI(JInit)(JNIEnv *env, jobject self, jobject context)
{
    return (jlong)(intptr_t)calloc(1, sizeof(state));
}

JNIEXPORT void JNICALL JNI(JUnInit)(JNIEnv *env, jobject self, jlong handle)
{
    state *s = STATE(handle);
    if (s) clear_certs(s);
    free(s);
}

JNIEXPORT jint JNICALL JNI(JGetInfo)(JNIEnv *env, jobject self, jbyteArray version)
{
    (*env)->SetByteArrayRegion(env, version, 0, 11, (const jbyte *)"1.0.0-stubs");
    return OK;
}

JNIEXPORT jbyteArray JNICALL JNI(JReadyMove)(JNIEnv *env, jobject self, jlong handle, jbyteArray name, jbyteArray id,
                                             jint type, jbyteArray secret, jbyteArray mac)
{
    state *s = STATE(handle);
    bytes b;
    if (type != 10000 && type != 10001 && type != 40001) {
        s->err = INVALID_SVC_TYPE;
        return NULL;
    }
    b = start(READY_MOVE);
    put_array(env, &b, name, (*env)->GetArrayLength(env, name));
    put_array(env, &b, id, (*env)->GetArrayLength(env, id));
    put_number(&b, type);
    put_array(env, &b, secret, (*env)->GetArrayLength(env, secret));
    put_array(env, &b, mac, mac ? (*env)->GetArrayLength(env, mac) : 0);
    s->err = OK;
    return finish(env, &b);
}

JNIEXPORT jbyteArray JNICALL JNI(JIsPrintAuthCode)(JNIEnv *env, jobject self, jlong handle, jbyteArray query, jint len,
                                                   jbyteArray remainCnt, jbyteArray authCode, jbyteArray isLastCnt)
{
    state *s = STATE(handle);
    reader r;
    bytes code, tries, last, b;
    s->err = open_message(env, query, len, AUTH_CODE, &r);
    if (s->err == OK) s->err = next(&r, &code, 12);
    if (s->err == OK) s->err = next(&r, &tries, 4);
    if (s->err == OK) s->err = next(&r, &last, 1);
    if (s->err == OK) {
        (*env)->SetByteArrayRegion(env, authCode, 0, 12, (jbyte *)code.data);
        (*env)->SetByteArrayRegion(env, remainCnt, 0, 4, (jbyte *)tries.data);
        (*env)->SetByteArrayRegion(env, isLastCnt, 0, 1, (jbyte *)last.data);
    }
    close_message(env, query, &r);
    if (s->err != OK) return NULL;
    b = start(AUTH_CODE_OK);
    return finish(env, &b);
}

JNIEXPORT jint JNICALL JNI(JWhatKindOfService)(JNIEnv *env, jobject self, jlong handle, jbyteArray query, jint len,
                                               jbyteArray serviceType)
{
    state *s = STATE(handle);
    reader r;
    bytes type, usage, certs[4];
    int i;
    clear_certs(s);
    s->usage = 0;
    s->err = open_message(env, query, len, SERVICE, &r);
    if (s->err == OK) s->err = next(&r, &type, 4);
    if (s->err == OK && memcmp(type.data, "0001", 4) == 0) {
        s->err = next(&r, &usage, 4);
        for (i = 0; i < 4 && s->err == OK; i++) s->err = next(&r, &certs[i], -1);
        if (s->err == OK) {
            s->usage = number(&usage);
            for (i = 0; i < 4; i++) {
                s->certs[i].data = malloc(certs[i].len + 1);
                memcpy(s->certs[i].data, certs[i].data, certs[i].len);
                s->certs[i].len = certs[i].len;
            }
        }
    }
    if (s->err == OK) (*env)->SetByteArrayRegion(env, serviceType, 0, 4, (jbyte *)type.data);
    close_message(env, query, &r);
    return s->err;
}

JNIEXPORT jint JNICALL JNI(JImportCertUsage)(JNIEnv *env, jobject self, jlong handle)
{
    state *s = STATE(handle);
    s->err = OK;
    return s->usage;
}

/* what the last SERVICE held at that place, or null where it held nothing */
static jbyteArray cert(JNIEnv *env, jlong handle, int index)
{
    bytes *b = &(STATE(handle))->certs[index];
    return b->len == 0 ? NULL : to_array(env, b);
}

JNIEXPORT jbyteArray JNICALL JNI(JImportSignCert)(JNIEnv *env, jobject self, jlong handle) { return cert(env, handle, 0); }
JNIEXPORT jbyteArray JNICALL JNI(JImportSignPri)(JNIEnv *env, jobject self, jlong handle) { return cert(env, handle, 1); }
JNIEXPORT jbyteArray JNICALL JNI(JImportKmCert)(JNIEnv *env, jobject self, jlong handle) { return cert(env, handle, 2); }
JNIEXPORT jbyteArray JNICALL JNI(JImportKmPri)(JNIEnv *env, jobject self, jlong handle) { return cert(env, handle, 3); }

JNIEXPORT jbyteArray JNICALL JNI(JImportResult)(JNIEnv *env, jobject self, jlong handle, jint result)
{
    bytes b = start(IMPORT_RESULT);
    put_number(&b, result);
    return finish(env, &b);
}

JNIEXPORT jbyteArray JNICALL JNI(JExportCertificate)(JNIEnv *env, jobject self, jlong handle,
                                                     jbyteArray signCert, jint signCertLen, jbyteArray signPri, jint signPriLen,
                                                     jbyteArray kmCert, jint kmCertLen, jbyteArray kmPri, jint kmPriLen, jint type)
{
    state *s = STATE(handle);
    bytes b = start(EXPORT);
    put_number(&b, type);
    put_array(env, &b, signCert, signCertLen);
    put_array(env, &b, signPri, signPriLen);
    put_array(env, &b, kmCert, kmCertLen);
    put_array(env, &b, kmPri, kmPriLen);
    s->err = OK;
    return finish(env, &b);
}

JNIEXPORT jint JNICALL JNI(JExportResult)(JNIEnv *env, jobject self, jlong handle, jbyteArray result, jint len)
{
    state *s = STATE(handle);
    reader r;
    bytes value;
    s->err = open_message(env, result, len, EXPORT_RESULT, &r);
    if (s->err == OK) s->err = next(&r, &value, 4);
    if (s->err == OK && number(&value) != 0) s->err = FAIL;
    close_message(env, result, &r);
    return s->err;
}

JNIEXPORT jbyteArray JNICALL JNI(JDummyPacket)(JNIEnv *env, jobject self, jlong handle)
{
    bytes b = start(DUMMY);
    return finish(env, &b);
}

JNIEXPORT jint JNICALL JNI(JGetErrCode)(JNIEnv *env, jobject self, jlong handle)
{
    return (STATE(handle))->err;
}
