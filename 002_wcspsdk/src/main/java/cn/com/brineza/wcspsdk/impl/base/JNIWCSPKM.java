/*
 * Declares the int codes for key algorithm, usage, status, update strategy and permission change,
 * plus static native entry points that act on a key-management service handle. Each native returns
 * an int result code. Strings and arrays come back through caller-allocated arrays whose names
 * start with p, because a Java callee cannot replace the caller's own references. Calling any of
 * these before a library that binds them is linked throws UnsatisfiedLinkError.
 */
package cn.com.brineza.wcspsdk.impl.base;

final class JNIWCSPKM {

    static final int WCSP_KM_ALG_SM1 = 0;       // 密钥算法：SM1
    static final int WCSP_KM_ALG_SM4 = 1;       // 密钥算法：SM4
    static final int WCSP_KM_ALG_SM2 = 2;       // 密钥算法：SM2
    static final int WCSP_KM_USAGE_SIGN = 0;    // 密钥用途：签名
    static final int WCSP_KM_USAGE_ENC = 1;     // 密钥用途：加密
    static final int WCSP_KM_STATUS_DISABLE = 0;    // 密钥状态：禁用
    static final int WCSP_KM_STATUS_ENABLE = 1;     // 密钥状态：启用
    static final int WCSP_KM_STATUS_SCHEDULE_DELETION = 2;    // 密钥状态：计划删除
    static final int WCSP_KM_KUS_NO_UPDATE = 0;     // 密钥更新策略：不自动更新
    static final int WCSP_KM_KUS_PERIODIC_UPDATE = 1;   // 密钥更新策略：自动更新
    static final int WCSP_KM_UAA_ADD = 0;       // 密钥权限变更：新增
    static final int WCSP_KM_UAA_REMOVE = 1;    // 密钥权限变更：删除
    static final int WCSP_KM_KEYID_LENGTH = 64; // 格式化KeyID的长度

    /**
     * Algorithm, usage, update strategy and status take the int codes declared above. A String
     * argument cannot be filled in by the callee, so a key ID can only reach the caller by being
     * stored into an element of pRefKeyId, which the caller must allocate.
     */
    static native int WCSP_KM_CreateKeyPair(long hService, int alg
        , String keyName, String authority, int usage, int updateStrategy, int status
        , String[] pRefKeyId);

    static native int WCSP_KM_GetEnvelopedKeyPairs(long hService
        , String belongTo, String[] pAlg, byte[][] pRefKeyId, String[][] pRefAuthority, byte[][][] pRefEnvelopedKP);

    static native int WCSP_KM_CreateSecretKey(long hService, int alg
        , String keyName, String authority, int usage, int updateStrategy, int status
        , String[] pRefKeyId);

    static native int WCSP_KM_GetWrappedSecretKeys(long hService
        , String belongTo, String[] pAlg, byte[][] pRefKeyId, String[][] pRefAuthority, byte[][][] pRefWrappedSecretKey);

    static native int WCSP_KM_GetVersionedWrappedSecretKeys(long hService
        , String keyId, int[] pVerList, byte[] pVerStatusList, int[][] pVerList2, byte[][][] pRefWrappedSecretKey);

    /**
     * The two conversions mirror each other: the object string and length that KeyIdStringToObject
     * places in its arrays match the two inputs ObjectToKeyIdString takes.
     */
    static native int WCSP_KM_KeyIdStringToObject(String keyIdString, String[] pRefKeyIdObject, int[] pRefKeyIdLength);

    static native int WCSP_KM_ObjectToKeyIdString(String keyIdObject, int keyIdLength, String[] pRefKeyIdString);

    static native int WCSP_KM_GetKeyLatestVersion(long hService, String keyId, int[] pRefLatestVer);

    /**
     * Create and expire times use long arrays, while the scheduled deletion time uses an int
     * array.
     */
    static native int WCSP_KM_GetKeyMeta(long hService, String keyId, int[] pVer, int[] pRefAlg
        , String[] pRefAlias, String[] pRefAuthority, String[] pRefOwner, int[] pRefUsage
        , long[] pRefCreateTime, long[] pRefExpireTime, int[] pRefKeyUpdateStrategy, int[] pRefKeyVerStatus
        , int[] pVerLimit, int[] pRefScheduleDeletionTime);

    static native int WCSP_KM_GetImportKeyParams(long hService, String[] paramNameList, String[] filters, byte[][] pRefParams);

    static native int WCSP_KM_ImportKeyPair(long hService, String ski, String alias, byte[] params, int alg
        , int usage, String owner, String authority, int expireTime, byte[] encryptedKeyPair);

    static native int WCSP_KM_ImportSecretKey(long hService, String ski, String alias, byte[] params, int alg
        , int usage, String owner, String authority, int expireTime, byte[] encryptedSecretKey);

    static native int WCSP_KM_UpdateKeyAuthority(long hService, String keyId, String[] plist, String[] dlist);

    /**
     * The private constructor keeps this holder of constants and natives from being instantiated.
     */
    private JNIWCSPKM() {
    }
}
