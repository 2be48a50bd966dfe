/*
 * ethos-native: the native half of bleauth/transaction/Ecdh. P-256 key pairs, ECDH shared
 * secrets and session keys, on OpenSSL's libcrypto. Each function writes into the arrays it is
 * given.
 */
#include <jni.h>
#include <openssl/bn.h>
#include <openssl/ec.h>
#include <openssl/obj_mac.h>
#include <openssl/sha.h>

#define PUBLIC_KEY_SIZE 33
#define PRIVATE_KEY_SIZE 32
#define SECRET_SIZE 32
#define SESSION_KEY_SIZE 16

static void throw_error(JNIEnv *env, const char *message) {
    jclass cls = (*env)->FindClass(env, "java/lang/IllegalArgumentException");
    if (cls != NULL) (*env)->ThrowNew(env, cls, message);
}

/* A new P-256 key pair: the public key as a compressed point, the private key as 32 bytes. */
JNIEXPORT void JNICALL Java_com_alviren_symmetryblue2_bleauth_transaction_Ecdh_ethosGenerateKeyset(
        JNIEnv *env, jobject self, jbyteArray publicKeyOut, jbyteArray privateKeyOut) {
    unsigned char pub[PUBLIC_KEY_SIZE], priv[PRIVATE_KEY_SIZE];
    EC_GROUP *group = EC_GROUP_new_by_curve_name(NID_X9_62_prime256v1);
    BN_CTX *ctx = BN_CTX_new();
    BIGNUM *key = BN_new();
    EC_POINT *point = EC_POINT_new(group);
    int ok = group && ctx && key && point
            && BN_priv_rand_range(key, EC_GROUP_get0_order(group))
            && !BN_is_zero(key)
            && EC_POINT_mul(group, point, key, NULL, NULL, ctx)
            && EC_POINT_point2oct(group, point, POINT_CONVERSION_COMPRESSED, pub, sizeof pub, ctx) == sizeof pub
            && BN_bn2binpad(key, priv, sizeof priv) == sizeof priv;
    if (ok) {
        (*env)->SetByteArrayRegion(env, publicKeyOut, 0, PUBLIC_KEY_SIZE, (jbyte *) pub);
        (*env)->SetByteArrayRegion(env, privateKeyOut, 0, PRIVATE_KEY_SIZE, (jbyte *) priv);
    } else {
        throw_error(env, "key pair generation failed");
    }
    EC_POINT_free(point);
    BN_clear_free(key);
    BN_CTX_free(ctx);
    EC_GROUP_free(group);
}

/* ECDH of the peer's compressed public key with our private key: the x coordinate. */
JNIEXPORT void JNICALL Java_com_alviren_symmetryblue2_bleauth_transaction_Ecdh_ethosGenerateSecret(
        JNIEnv *env, jobject self, jbyteArray peerKey, jbyteArray ownPrivateKey, jbyteArray secretOut) {
    unsigned char peer[PUBLIC_KEY_SIZE], priv[PRIVATE_KEY_SIZE], secret[SECRET_SIZE];
    (*env)->GetByteArrayRegion(env, peerKey, 0, PUBLIC_KEY_SIZE, (jbyte *) peer);
    (*env)->GetByteArrayRegion(env, ownPrivateKey, 0, PRIVATE_KEY_SIZE, (jbyte *) priv);
    if ((*env)->ExceptionCheck(env)) return;
    EC_GROUP *group = EC_GROUP_new_by_curve_name(NID_X9_62_prime256v1);
    BN_CTX *ctx = BN_CTX_new();
    BIGNUM *key = BN_bin2bn(priv, sizeof priv, NULL);
    BIGNUM *x = BN_new();
    EC_POINT *peerPoint = EC_POINT_new(group);
    EC_POINT *shared = EC_POINT_new(group);
    int ok = group && ctx && key && x && peerPoint && shared
            && EC_POINT_oct2point(group, peerPoint, peer, sizeof peer, ctx)
            && EC_POINT_mul(group, shared, NULL, peerPoint, key, ctx)
            && !EC_POINT_is_at_infinity(group, shared)
            && EC_POINT_get_affine_coordinates(group, shared, x, NULL, ctx)
            && BN_bn2binpad(x, secret, sizeof secret) == sizeof secret;
    if (ok) {
        (*env)->SetByteArrayRegion(env, secretOut, 0, SECRET_SIZE, (jbyte *) secret);
    } else {
        throw_error(env, "invalid peer key");
    }
    EC_POINT_free(shared);
    EC_POINT_free(peerPoint);
    BN_free(x);
    BN_clear_free(key);
    BN_CTX_free(ctx);
    EC_GROUP_free(group);
}

/* The session key: the first 16 bytes of SHA-256 of the secret. */
JNIEXPORT void JNICALL Java_com_alviren_symmetryblue2_bleauth_transaction_Ecdh_ethosDeriveSessionKey(
        JNIEnv *env, jobject self, jbyteArray secret, jbyteArray keyOut) {
    unsigned char input[SECRET_SIZE], digest[SHA256_DIGEST_LENGTH];
    (*env)->GetByteArrayRegion(env, secret, 0, SECRET_SIZE, (jbyte *) input);
    if ((*env)->ExceptionCheck(env)) return;
    SHA256(input, sizeof input, digest);
    (*env)->SetByteArrayRegion(env, keyOut, 0, SESSION_KEY_SIZE, (jbyte *) digest);
}
