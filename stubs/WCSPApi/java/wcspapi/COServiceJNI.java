/*
 * Stand-in of the maker's native library libWCSPApi (see README): the Java side of the JNI
 * functions of impl/jni/COServiceJNI, which the CO1 service (impl/co1) calls: key handles of the
 * device's containers, SM4 session keys wrapped under SM2 (GM/T 0016 cipher layout), SM3 digests
 * and random numbers. The work is the CO stand-in's (CODevice, COKey, COCrypto, JNIWCSPCO2).
 */
package wcspapi;

final class COServiceJNI {

    /** A handle of the public key alone of the SM2 key pair kept by name and usage (CO1's usage + 1 in the CO store). */
    static int wcsp_CO_GetPublicKeyHandle(long hService, String keyId, int keyType, long[] phPublicKey) {
        int rc = JNIWCSPCO2.WCSP_CO2_GetKeyPairHandle(hService, keyId, COKey.WCSP_SGD_SM2, keyType + 1, phPublicKey);
        if (WCSPApi.WCSP_RC_OK == rc) {
            COKey key = WCSPApi.handle(phPublicKey[0], COKey.class);
            WCSPApi.closeHandle(phPublicKey[0]);
            phPublicKey[0] = WCSPApi.newHandle(new COKey(key.algorithm, new java.security.KeyPair(key.keyPair.getPublic(), null)));
        }
        return JNIWCSPCO.own(rc, hService, phPublicKey);
    }

    static int wcsp_CO_GetPrivateKeyHandle(long hService, String keyId, int keyType, long[] phPrivateKey) {
        return JNIWCSPCO.own(JNIWCSPCO2.WCSP_CO2_GetKeyPairHandle(hService, keyId, COKey.WCSP_SGD_SM2, keyType + 1, phPrivateKey),
                hService, phPrivateKey);
    }

    /** An SM2 public key from its GM/T 0016 data (132 bytes). */
    static int wcsp_CO_GetPublicKeyHandleFromData(long hService, byte[] data, long[] phPublicKey) {
        byte[] publicKeyData;
        try {
            publicKeyData = JNIWCSPCO.publicKey(data);
        } catch (RuntimeException e) {
            return WCSPApi.WCSP_RC_INVALID_PARAMETER;
        }
        return JNIWCSPCO.own(JNIWCSPCO2.WCSP_CO2_GetPublicKeyHandleFromData(hService, COKey.WCSP_SGD_SM2, publicKeyData, phPublicKey),
                hService, phPublicKey);
    }

    /** An SM4 key (SM4_ECB, SM4_CBC or SM4_MAC) wrapped under an SM2 public key, as GM/T 0016 cipher data. */
    static int wcsp_CO_GenerateAndExportSessionKey(long hService, int keyAlgorithm, long hPublicKey, long[] phSessionKey,
            byte[][] pEncryptedSessionKey) {
        if (!JNIWCSPCO.sm4(keyAlgorithm))
            return WCSPApi.WCSP_RC_UNSUPPORTED_OPERATION;
        int rc = COCrypto.WCSP_CO2_GenerateAndExportSessionKey(hService, JNIWCSPCO.SM4, 128, hPublicKey,
                COKey.WCSP_SGD_SM2_3, phSessionKey, pEncryptedSessionKey);
        if (WCSPApi.WCSP_RC_OK == rc)
            pEncryptedSessionKey[0] = JNIWCSPCO.toCipher(pEncryptedSessionKey[0]);
        return JNIWCSPCO.own(rc, hService, phSessionKey);
    }

    static int wcsp_CO_ImportSessionKey(long hService, int keyAlgorithm, long hKeyEncryptKey, byte[] encryptedSessionKey,
            long[] phSessionKey) {
        if (!JNIWCSPCO.sm4(keyAlgorithm))
            return WCSPApi.WCSP_RC_UNSUPPORTED_OPERATION;
        byte[] wrapped;
        try {
            wrapped = JNIWCSPCO.fromCipher(encryptedSessionKey);
        } catch (RuntimeException e) {
            return WCSPApi.WCSP_RC_INVALID_PARAMETER;
        }
        return JNIWCSPCO.own(COCrypto.WCSP_CO2_ImportSessionKey(hService, JNIWCSPCO.SM4, wrapped, hKeyEncryptKey,
                COKey.WCSP_SGD_SM2_3, phSessionKey), hService, phSessionKey);
    }

    static int wcsp_CO_Digest(long hService, int iDigestAlgorithm, byte[] data, byte[][] digest) {
        return COCrypto.WCSP_CO2_Digest(hService, iDigestAlgorithm, data, digest);
    }

    static int wcsp_CO_DigestInit(long hService, int iDigestAlgorithm, long[] phDigest) {
        return COCrypto.WCSP_CO2_DigestInit(hService, iDigestAlgorithm, phDigest);
    }

    static int wcsp_CO_DigestUpdate(long hDigest, byte[] data) {
        return COCrypto.WCSP_CO2_DigestUpdate(hDigest, data, 0, data.length);
    }

    static int wcsp_CO_DigestFinal(long hDigest, byte[] data, byte[][] digest) {
        return COCrypto.WCSP_CO2_DigestFinal(hDigest, data, 0, data.length, digest);
    }

    static int wcsp_CO_GenerateRandom(long hService, byte[] random) {
        return JNIWCSPCO2.WCSP_CO2_GenerateRandom(hService, random);
    }

    private COServiceJNI() {}
}
