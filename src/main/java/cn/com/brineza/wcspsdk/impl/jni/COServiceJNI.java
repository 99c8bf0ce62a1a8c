package cn.com.brineza.wcspsdk.impl.jni;

public final class COServiceJNI
{
    /**
     * 获取非对称密钥系统中的一个公钥句柄
     * 
     * @param hService
     * @param keyId
     * @param keyType
     * @param phPublicKey
     * @return
     */
    public static native int wcsp_CO_GetPublicKeyHandle(long hService,
                                                        String keyId,
                                                        int keyType,
                                                        long[] phPublicKey);

    /**
     * 从密钥管理系统取非对称密钥系统中的一个公钥句柄
     * 
     * @param hService
     * @param keyId
     * @param phPublicKey
     * @return
     */
    public static native int wcsp_CO_GetPublicKeyHandleFromKms(long hService, String keyId, long[] phPublicKey);

    /**
     * 使用某个数据或用户证书创建一个公钥句柄，供加解密、签名验签等操作使用
     * 
     * @param hService
     * @param data
     * @param phPublicKey
     * @return
     */
    public static native int wcsp_CO_GetPublicKeyHandleFromData(long hService, byte[] data, long[] phPublicKey);

    /**
     * 使用某个用户ID创建一个 SM9 公钥句柄，供加解密、签名验签等操作使用
     * 
     * @param hService
     * @param keyType
     * @param sm9Type
     * @param pid
     * @param phPublicKey
     * @return
     */
    public static native int wcsp_CO_GetPublicKeyHandleFromSM9Id(long hService,
                                                                 int keyType,
                                                                 int sm9Type,
                                                                 String pid,
                                                                 long[] phPublicKey);

    /**
     * 使用某个用户ID和版本号创建一个 SM9 公钥句柄，供加解密、签名验签等操作使用
     * 
     * @param hService
     * @param keyType
     * @param sm9Type
     * @param version
     * @param pid
     * @param phPublicKey
     * @return
     */
    public static native int wcsp_CO_GetPublicKeyHandleFromSM9IdByVersion(long hService,
                                                                          int keyType,
                                                                          int sm9Type,
                                                                          int version,
                                                                          String pid,
                                                                          long[] phPublicKey);

    /**
     * 获取非对称密钥系统中的一个私钥句柄
     * 
     * @param hService
     * @param keyId
     * @param keyType
     * @param phPrivateKey
     * @return
     */
    public static native int wcsp_CO_GetPrivateKeyHandle(long hService,
                                                         String keyId,
                                                         int keyType,
                                                         long[] phPrivateKey);

    /**
     * 从密钥管理系统取非对称密钥系统中的一个私钥句柄
     * 
     * @param hService
     * @param keyId
     * @param phPrivateKey
     * @return
     */
    public static native int wcsp_CO_GetPrivateKeyHandleFromKms(long hService, String keyId, long[] phPrivateKey);

    /**
     * 使用某个用户ID创建一个 SM9 私钥句柄，供加解密、签名验签等操作使用
     * 
     * @param hService
     * @param keyType
     * @param sm9Type
     * @param pid
     * @param phPrivateKey
     * @return
     */
    public static native int wcsp_CO_GetPrivateKeyHandleFromSM9Id(long hService,
                                                                  int keyType,
                                                                  int sm9Type,
                                                                  String pid,
                                                                  long[] phPrivateKey);

    /**
     * 使用某个用户ID和版本号创建一个 SM9 私钥句柄，供加解密、签名验签等操作使用
     * 
     * @param hService
     * @param keyType
     * @param sm9Type
     * @param version
     * @param pid
     * @param phPrivateKey
     * @return
     */
    public static native int wcsp_CO_GetPrivateKeyHandleFromSM9IdByVersion(long hService,
                                                                           int keyType,
                                                                           int sm9Type,
                                                                           int version,
                                                                           String pid,
                                                                           long[] phPrivateKey);

    /**
     * 生成并输出一个对称密钥
     * 
     * @param hService
     * @param keyAlgorithm
     * @param hPublicKey
     * @param phSessionKey
     * @param pEncryptedSessionKey
     * @return
     */
    public static native int wcsp_CO_GenerateAndExportSessionKey(long hService,
                                                                 int keyAlgorithm,
                                                                 long hPublicKey,
                                                                 long[] phSessionKey,
                                                                 byte[][] pEncryptedSessionKey);

    /**
     * 导入一个密钥到密码系统
     * 
     * @param hService
     * @param keyAlgorithm
     * @param hKeyEncryptKey
     * @param encryptedSessionKey
     * @param phSessionKey
     * @return
     */
    public static native int wcsp_CO_ImportSessionKey(long hService,
                                                      int keyAlgorithm,
                                                      long hKeyEncryptKey,
                                                      byte[] encryptedSessionKey,
                                                      long[] phSessionKey);

    /**
     * 计算hash值
     * 
     * @param hService
     * @param iDigestAlgorithm
     * @param data
     * @param digest
     * @return
     */
    public static native int wcsp_CO_Digest(long hService, int iDigestAlgorithm, byte[] data, byte[][] digest);

    /**
     * 初始化多段输入的哈希操作
     * 
     * @param hService
     * @param iDigestAlgorithm
     * @param phDigest
     * @return
     */
    public static native int wcsp_CO_DigestInit(long hService, int iDigestAlgorithm, long[] phDigest);

    /**
     * 哈希操作中加入一段数据
     * 
     * @param hDigest
     * @param data
     * @return
     */
    public static native int wcsp_CO_DigestUpdate(long hDigest, byte[] data);

    /**
     * 获取哈希结果，并释放hDigest
     * 
     * @param hDigest
     * @param data
     * @param digest
     * @return
     */
    public static native int wcsp_CO_DigestFinal(long hDigest, byte[] data, byte[][] digest);

    /**
     * 生成一段随机数
     * 
     * @param hService
     * @param random
     * @return
     */
    public static native int wcsp_CO_GenerateRandom(long hService, byte[] random);
}
