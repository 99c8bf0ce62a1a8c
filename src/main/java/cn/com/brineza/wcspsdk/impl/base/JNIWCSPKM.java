package cn.com.brineza.wcspsdk.impl.base;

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
            /* In */    String subjectDN,
            /* In */    String subjectAltName,
            /* In */    int daysUntilCertExpired,
            /* In */    int keyUpdateStrategy,
            /* In */    int keyNameType,
            /* InOut */ String[] keyName,
            /* InOut */ int[] keyVersion);
    static native int WCSP_KM_CreateEccKeyPair(
            /* In */    long hKm,
            /* In */    int algorithm,
            /* In */    int keyUsage,
            /* In */    String subjectDN,
            /* In */    String subjectAltName,
            /* In */    int daysUntilCertExpired,
            /* In */    int keyUpdateStrategy,
            /* In */    int curveId,
            /* In */    int keyNameType,
            /* InOut */ String[] keyName,
            /* InOut */ int[] keyVersion);
    static native int WCSP_KM_CreateRsaKeyPair(
            /* In */    long hKm,
            /* In */    int algorithm,
            /* In */    int keyUsage,
            /* In */    String subjectDN,
            /* In */    String subjectAltName,
            /* In */    int daysUntilCertExpired,
            /* In */    int keyUpdateStrategy,
            /* In */    int keyNameType,
            /* In */    long publicExponent,
            /* InOut */ String[] keyName,
            /* InOut */ int[] keyVersion);
    static native int WCSP_KM_GetEnvelopedKeyPairs(
            /* In */    long hKm,
            /* In */    String keyName,
            /* Out */   String[] keyId,
            /* Out */   byte[][] envelopedKeys,
            /* Out */   String[][] keyIds,
            /* Out */   byte[][][] certs);
    static native int WCSP_KM_CreateSecretKey(
            /* In */    long hKm,
            /* In */    int algorithm,
            /* In */    int keyUsage,
            /* In */    String subjectDN,
            /* In */    String subjectAltName,
            /* In */    int daysUntilCertExpired,
            /* In */    int keyUpdateStrategy,
            /* In */    int keyNameType,
            /* InOut */ String[] keyName,
            /* InOut */ int[] keyVersion);
    static native int WCSP_KM_GetWrappedSecretKeys(
            /* In */    long hKm,
            /* In */    String keyName,
            /* Out */   String[] keyId,
            /* Out */   byte[][] publicKey,
            /* Out */   String[][] keyIds,
            /* Out */   byte[][][] wrappedKeys);
    static native int WCSP_KM_GetVersionedWrappedSecretKeys(
            /* In */    long hKm,
            /* In */    String keyName,
            /* InOut */ int[] keyVersions,
            /* In */    byte[] publicKey,
            /* Out */   int[][] versions,
            /* Out */   byte[][][] wrappedKeys);
    static native int WCSP_KM_KeyIdStringToObject(
            /* In */    String objectId,
            /* Out */   String[] realKeyId,
            /* Out */   int[] status);
    static native int WCSP_KM_ObjectToKeyIdString(
            /* In */    String realKeyId,
            /* In */    int status,
            /* Out */   String[] objectId);
    static native int WCSP_KM_GetKeyLatestVersion(
            /* In */    long hKm,
            /* In */    String keyName,
            /* Out */   int[] keyVersion);
    static native int WCSP_KM_GetKeyMeta(
            /* In */    long hKm,
            /* In */    String keyName,
            /* Out */   int[] keyVersion,
            /* Out */   int[] algorithm,
            /* Out */   String[] subject,
            /* Out */   String[] issuer,
            /* Out */   String[] sn,
            /* Out */   int[] certStrategy,
            /* Out */   long[] createTime,
            /* Out */   long[] updateTime,
            /* Out */   int[] keyUsage,
            /* Out */   int[] certStatus,
            /* Out */   int[] keyNameType,
            /* Out */   int[] keyUpdateStrategy);
    static native int WCSP_KM_GetImportKeyParams(
            /* In */    long hKm,
            /* Out */   String[] symmAlg,
            /* Out */   String[] publicKeyNonce,
            /* Out */   byte[][] publicKey);
    static native int WCSP_KM_ImportKeyPair(
            /* In */    long hKm,
            /* In */    String symmAlg,
            /* In */    String publicKeyNonce,
            /* In */    byte[] wrappedKey,
            /* In */    int algorithm,
            /* In */    int keyUsage,
            /* In */    String subjectDN,
            /* In */    String subjectAltName,
            /* In */    int keyNameType,
            /* In */    byte[] encCert);
    static native int WCSP_KM_ImportSecretKey(
            /* In */    long hKm,
            /* In */    String symmAlg,
            /* In */    String publicKeyNonce,
            /* In */    byte[] wrappedKey,
            /* In */    int algorithm,
            /* In */    int keyUsage,
            /* In */    String subjectDN,
            /* In */    String subjectAltName,
            /* In */    int keyNameType,
            /* In */    byte[] encCert);
    static native int WCSP_KM_UpdateKeyAuthority(
            /* In */    long hKm,
            /* In */    String keyName,
            /* In */    String[] addAppIds,
            /* In */    String[] removeAppIds);

    private JNIWCSPKM() {}
}
