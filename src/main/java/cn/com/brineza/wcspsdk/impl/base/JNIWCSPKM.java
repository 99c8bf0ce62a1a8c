package cn.com.brineza.wcspsdk.impl.base;

/**
 * JNI binds these natives by package, class and method name, so none may be renamed on the Java
 * side alone.
 */
final class JNIWCSPKM {
    static final int WCSP_KEY_NAME_TYPE_KEYID = 0x01;
    static final int WCSP_KEY_NAME_TYPE_KEYLABEL = 0x02;
    static final int WCSP_KEY_NAME_TYPE_CERTLABEL = 0x03;
    static final int WCSP_KEY_NAME_TYPE_CERTSN = 0x04;
    static final int WCSP_KEY_NAME_TYPE_CERTFP = 0x05;

    static final int WCSP_KM_STATUS_DISABLE = 0x00;
    static final int WCSP_KM_STATUS_ENABLE = 0x01;
    static final int WCSP_KM_STATUS_SCHEDULE_DELETION = 0x02;

    static final int KEYUPDATESTRATEGY_NO_UPDATE = 0x00;
    static final int KEYUPDATESTRATEGY_PERIODIC_UPDATE = 0x01;

    static final int WCSP_ADD_APP_AUTHORITY = 0x00;
    static final int WCSP_REMOVE_APP_AUTHORITY = 0x01;

    static final int KEY_ID_LEN = 64;
    static final int WCSP_CERT_SN_MAX_LEN = 128;

    // Native key management
    static native int WCSP_KM_CreateKeyPair(
            /* In */    long hKm,
            /* In */    int algorithm,
            /* In */    int keyUsage,
            /* In */    String alias,
            /* In */    String description,
            /* In */    int keyUpdateStrategyId,
            /* In */    int cycleInDays,
            /* In */    int aheadInDays,
            /* InOut */ String[] pKeyId,
            /* InOut */ int[] pVersion);
    static native int WCSP_KM_CreateEccKeyPair(
            /* In */    long hKm,
            /* In */    int algorithm,
            /* In */    int keyUsage,
            /* In */    String alias,
            /* In */    String description,
            /* In */    int keyUpdateStrategyId,
            /* In */    int cycleInDays,
            /* In */    int aheadInDays,
            /* In */    int ecNameId,
            /* InOut */ String[] pKeyId,
            /* InOut */ int[] pVersion);
    /**
     * publicExponent is a long, so exponents above the int range can be passed.
     */
    static native int WCSP_KM_CreateRsaKeyPair(
            /* In */    long hKm,
            /* In */    int algorithm,
            /* In */    int modulusBits,
            /* In */    String alias,
            /* In */    String description,
            /* In */    int keyUpdateStrategyId,
            /* In */    int cycleInDays,
            /* In */    int aheadInDays,
            /* In */    long publicExponent,
            /* InOut */ String[] pKeyId,
            /* InOut */ int[] pVersion);
    static native int WCSP_KM_GetEnvelopedKeyPairs(
            /* In */    long hKm,
            /* In */    String keyId,
            /* Out */   String[] seqNums,
            /* Out */   byte[][] protectionKeyDatas,
            /* Out */   String[][] pSeqNums,
            /* Out */   byte[][][] pEnvelopedKeyPairDatas);
    static native int WCSP_KM_CreateSecretKey(
            /* In */    long hKm,
            /* In */    int algorithm,
            /* In */    int keyBits,
            /* In */    String alias,
            /* In */    String description,
            /* In */    int keyUpdateStrategyId,
            /* In */    int cycleInDays,
            /* In */    int aheadInDays,
            /* InOut */ String[] pKeyId,
            /* InOut */ int[] pVersion);
    static native int WCSP_KM_GetWrappedSecretKeys(
            /* In */    long hKm,
            /* In */    String keyId,
            /* Out */   String[] seqNums,
            /* Out */   byte[][] protectionKeyDatas,
            /* Out */   String[][] pSeqNums,
            /* Out */   byte[][][] pWrappedKeyDatas);
    /**
     * versions is InOut and pVersions is a separate out holder, returned alongside
     * pWrappedKeyDatas.
     */
    static native int WCSP_KM_GetVersionedWrappedSecretKeys(
            /* In */    long hKm,
            /* In */    String keyId,
            /* InOut */ int[] versions,
            /* In */    byte[] protectionKeyData,
            /* Out */   int[][] pVersions,
            /* Out */   byte[][][] pWrappedKeyDatas);
    /**
     * Needs no hKm handle, so converting between a keyId string and its name and version works
     * without a service connection.
     */
    static native int WCSP_KM_KeyIdStringToObject(
            /* In */    String keyId,
            /* Out */   String[] pName,
            /* Out */   int[] pVersion);
    /**
     * The reverse of WCSP_KM_KeyIdStringToObject; it also takes no service handle.
     */
    static native int WCSP_KM_ObjectToKeyIdString(
            /* In */    String name,
            /* In */    int version,
            /* Out */   String[] pKeyId);
    static native int WCSP_KM_GetKeyLatestVersion(
            /* In */    long hKm,
            /* In */    String keyId,
            /* Out */   int[] pVersion);
    /**
     * Every result comes back through its own one-slot holder; createTime and pDestroyTime are
     * longs, the other numeric fields ints.
     */
    static native int WCSP_KM_GetKeyMeta(
            /* In */    long hKm,
            /* In */    String keyId,
            /* Out */   int[] pAlgorithmId,
            /* Out */   int[] pUsageId,
            /* Out */   String[] pAlias,
            /* Out */   String[] pDescription,
            /* Out */   String[] pOrigin,
            /* Out */   int[] pStatus,
            /* Out */   long[] createTime,
            /* Out */   long[] pDestroyTime,
            /* Out */   int[] pKeyUpdateStrategyId,
            /* Out */   int[] pCycleInDays,
            /* Out */   int[] pAheadInDays,
            /* Out */   int[] pLatestVersion);
    /**
     * Returns a keyId, token and public key, the same kinds of values ImportKeyPair and
     * ImportSecretKey take as inputs.
     */
    static native int WCSP_KM_GetImportKeyParams(
            /* In */    long hKm,
            /* Out */   String[] pKeyId,
            /* Out */   String[] pToken,
            /* Out */   byte[][] publicKey);
    static native int WCSP_KM_ImportKeyPair(
            /* In */    long hKm,
            /* In */    String keyId,
            /* In */    String token,
            /* In */    byte[] publicKeyData,
            /* In */    int algorithm,
            /* In */    int keyUsage,
            /* In */    String alias,
            /* In */    String description,
            /* In */    int expiryInDays,
            /* In */    byte[] envelopedKeyPairData);
    static native int WCSP_KM_ImportSecretKey(
            /* In */    long hKm,
            /* In */    String keyId,
            /* In */    String token,
            /* In */    byte[] publicKeyData,
            /* In */    int algorithm,
            /* In */    int keyUsage,
            /* In */    String alias,
            /* In */    String description,
            /* In */    int expiryInDays,
            /* In */    byte[] wrappedKeyData);
    /**
     * Grants and revocations for several app IDs go in one call, through the addAppIds and
     * removeAppIds lists.
     */
    static native int WCSP_KM_UpdateKeyAuthority(
            /* In */    long hKm,
            /* In */    String keyName,
            /* In */    String[] addAppIds,
            /* In */    String[] removeAppIds);

    private JNIWCSPKM() {}
}
