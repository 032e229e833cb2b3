/*
 * Stands in for the HSM's native library (a device these machines can't have).
 * Each JNI function below is a `native` method of com.brivira.cfm2; it forwards its arguments
 * unchanged to the static Java method of the same name and signature in hsmstub.Hsm (the
 * software HSM, stubs/src/main/java) and returns what that returns.
 */
#include <jni.h>

#define UNPAREN(...) __VA_ARGS__

static jclass hsm;

/* The stand-in class (looked up once) and the method, cached by the caller in *m. */
static jmethodID lookup(JNIEnv *env, jmethodID *m, const char *name, const char *sig)
{
    if (!hsm) {
        jclass c = (*env)->FindClass(env, "hsmstub/Hsm");
        if (!c)
            return NULL;
        hsm = (*env)->NewGlobalRef(env, c);
    }
    if (!*m)
        *m = (*env)->GetStaticMethodID(env, hsm, name, sig);
    return *m;
}

/* A native of class cls: its status is what the Java method returns. On a failed lookup the
 * Java exception is pending and is thrown when the native returns. */
#define STATUS(cls, name, sig, params, ...)                                                    \
    JNIEXPORT jint JNICALL Java_com_brivira_cfm2_##cls##_##name(JNIEnv *env, jclass self,      \
                                                                UNPAREN params)                \
    {                                                                                          \
        static jmethodID m;                                                                    \
        (void) self;                                                                           \
        if (!lookup(env, &m, #name, sig))                                                      \
            return 0;                                                                          \
        return (*env)->CallStaticIntMethod(env, hsm, m, __VA_ARGS__);                          \
    }

/* ---- LoginManager ---- */
STATUS(LoginManager, login, "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;[I[I)I",
       (jstring partition, jstring user, jstring password, jintArray app, jintArray session),
       partition, user, password, app, session)

/* ---- Cryptography ---- */
STATUS(Cryptography, processAESDES, "(I[B[B[BJI)I",
       (jint s, jbyteArray in, jbyteArray out, jbyteArray iv, jlong key, jint op), s, in, out, iv, key, op)
STATUS(Cryptography, aesWrap, "(IJ[B[B[I)I",
       (jint s, jlong key, jbyteArray data, jbyteArray out, jintArray len), s, key, data, out, len)
STATUS(Cryptography, processAESGCM, "(II[B[B[I[B[B[B[BJ)I",
       (jint s, jint op, jbyteArray in, jbyteArray out, jintArray len, jbyteArray aad, jbyteArray tag,
        jbyteArray tagOut, jbyteArray iv, jlong key), s, op, in, out, len, aad, tag, tagOut, iv, key)
STATUS(Cryptography, modExpEnc, "(IJI[B[B)I",
       (jint s, jlong key, jint mod, jbyteArray in, jbyteArray out), s, key, mod, in, out)
STATUS(Cryptography, modExpDec, "(IJI[B[B)I",
       (jint s, jlong key, jint mod, jbyteArray in, jbyteArray out), s, key, mod, in, out)
STATUS(Cryptography, pkcs1v15Enc, "(IJII[B[B)I",
       (jint s, jlong key, jint mod, jint mode, jbyteArray in, jbyteArray out), s, key, mod, mode, in, out)
STATUS(Cryptography, pkcs1v15Dec, "(IJII[B[B[I)I",
       (jint s, jlong key, jint mod, jint mode, jbyteArray in, jbyteArray out, jintArray len),
       s, key, mod, mode, in, out, len)
STATUS(Cryptography, pkcs1v22Enc, "(IJII[B[B)I",
       (jint s, jlong key, jint mod, jint mode, jbyteArray in, jbyteArray out), s, key, mod, mode, in, out)
STATUS(Cryptography, pkcs1v22Dec, "(IJII[B[B[I)I",
       (jint s, jlong key, jint mod, jint mode, jbyteArray in, jbyteArray out, jintArray len),
       s, key, mod, mode, in, out, len)
STATUS(Cryptography, ecdhAgreement, "(II[B[B[BJ[B[B)I",
       (jint s, jint cid, jbyteArray prime, jbyteArray px, jbyteArray py, jlong key, jbyteArray x, jbyteArray y),
       s, cid, prime, px, py, key, x, y)

/* ---- Generator ---- */
STATUS(Generator, generateECKeyPair, "(IILjava/lang/String;Ljava/lang/String;ZZ[J[J)I",
       (jint s, jint curve, jstring pubLabel, jstring privLabel, jboolean ext, jboolean persist,
        jlongArray pub, jlongArray priv), s, curve, pubLabel, privLabel, ext, persist, pub, priv)
STATUS(Generator, generateRSAKeyPair, "(IIILjava/lang/String;Ljava/lang/String;ZZ[J[J)I",
       (jint s, jint bits, jint exp, jstring pubLabel, jstring privLabel, jboolean ext, jboolean persist,
        jlongArray pub, jlongArray priv), s, bits, exp, pubLabel, privLabel, ext, persist, pub, priv)
STATUS(Generator, generateAESKey, "(IILjava/lang/String;ZZ[J)I",
       (jint s, jint bits, jstring label, jboolean ext, jboolean persist, jlongArray key),
       s, bits, label, ext, persist, key)
STATUS(Generator, generateDESKey, "(ILjava/lang/String;ZZ[J)I",
       (jint s, jstring label, jboolean ext, jboolean persist, jlongArray key), s, label, ext, persist, key)
STATUS(Generator, generateGenericSecretKey, "(IILjava/lang/String;ZZ[J)I",
       (jint s, jint bits, jstring label, jboolean ext, jboolean persist, jlongArray key),
       s, bits, label, ext, persist, key)

/* ---- ImportKey ---- */
STATUS(ImportKey, importKey, "(III[BLjava/lang/String;ZZ[J)I",
       (jint s, jint cls, jint type, jbyteArray data, jstring label, jboolean ext, jboolean persist, jlongArray key),
       s, cls, type, data, label, ext, persist, key)

/* ---- Util ---- */
STATUS(Util, getKeyAttributes, "(IJ[B[I)I",
       (jint s, jlong key, jbyteArray out, jintArray len), s, key, out, len)
STATUS(Util, persistKey, "(IJ)I", (jint s, jlong key), s, key)
STATUS(Util, exportKey, "(IJ[B[I)I",
       (jint s, jlong key, jbyteArray out, jintArray len), s, key, out, len)
STATUS(Util, findKeys, "(ILjava/lang/String;II[J[I)I",
       (jint s, jstring label, jint cls, jint type, jlongArray out, jintArray count), s, label, cls, type, out, count)
STATUS(Util, generateHash, "(II[B[B)I",
       (jint s, jint hash, jbyteArray data, jbyteArray out), s, hash, data, out)
STATUS(Util, generateHmac, "(IIJ[B[B)I",
       (jint s, jint hash, jlong key, jbyteArray data, jbyteArray out), s, hash, key, data, out)
STATUS(Util, secureRandom, "(IZ[B)I", (jint s, jboolean fips, jbyteArray out), s, fips, out)
STATUS(Util, wrapKey, "(IIIJJ[BI[B[I)I",
       (jint s, jint mech, jint hash, jlong wrapping, jlong key, jbyteArray iv, jint tag, jbyteArray out,
        jintArray len), s, mech, hash, wrapping, key, iv, tag, out, len)
STATUS(Util, unwrapKey, "(IIIJ[B[BIIILjava/lang/String;ZZ[J)I",
       (jint s, jint mech, jint hash, jlong unwrapping, jbyteArray wrapped, jbyteArray iv, jint tag, jint cls,
        jint type, jstring label, jboolean ext, jboolean persist, jlongArray key),
       s, mech, hash, unwrapping, wrapped, iv, tag, cls, type, label, ext, persist, key)

/* ---- Signatures ---- */
STATUS(Signatures, sign, "(IIJI[B[B[I)I",
       (jint s, jint mech, jlong key, jint hash, jbyteArray data, jbyteArray out, jintArray len),
       s, mech, key, hash, data, out, len)
STATUS(Signatures, verify, "(IIJI[B[B)I",
       (jint s, jint mech, jlong key, jint hash, jbyteArray data, jbyteArray sig), s, mech, key, hash, data, sig)
