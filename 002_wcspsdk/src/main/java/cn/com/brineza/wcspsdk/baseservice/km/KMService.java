package cn.com.brineza.wcspsdk.baseservice.km;

import cn.com.brineza.wcspsdk.CryptoService;
import cn.com.brineza.wcspsdk.CryptoServicePlatform;
import cn.com.brineza.wcspsdk.InvalidKeyException;
import cn.com.brineza.wcspsdk.InvalidParameterException;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.co.PublicKey;
import cn.com.brineza.wcspsdk.impl.PlatformImpl;
import cn.com.brineza.wcspsdk.impl.km.KMServiceImpl;

/**
 * KMService(密钥管理服务).
 */
public interface KMService extends CryptoService {

    /**
     * Service type tag; FCService uses "FC". It is declared without public static, which interface
     * fields get implicitly.
     */
    final String SERVICE_TYPE_KM = "KM";

    /**
     * 密码算法：SM2非对称加密算法.
     */
    public static final String ALGORITHM_SM2 = "SM2";

    /**
     * 密码算法：SM4对称加密算法.
     */
    public static final String ALGORITHM_SM4 = "SM4";

    /**
     * 密码算法：SM9基于标识的加密算法.
     */
    public static final String ALGORITHM_SM9 = "SM9";

    /**
     * 密钥用途：签名.
     */
    public static final String KEY_USAGE_SIGN = "SIGN";

    /**
     * 密钥用途：数据加密/保护.
     */
    public static final String KEY_USAGE_ENC = "ENC";

    /**
     * Get KMService instance by CryptoServicePlatform.
     * @param platform
     * @return
     * @throws WCSPException
     */
    public static KMService getInstance(CryptoServicePlatform platform) throws WCSPException {
        // As in FCService, only PlatformImpl is accepted. Null and any other platform throw the
        // unchecked UnsupportedOperationException rather than WCSPException.
        if (platform instanceof PlatformImpl) {
            return KMServiceImpl.getInstance((PlatformImpl) platform);
        }
        throw new UnsupportedOperationException("Unsupport CryptoServicePlatform");
    }

    /**
     * 初始化服务.
     * @param params 初始化参数
     */
    void init(Object... params);

    /**
     * algorithm and keyUsage are Strings. The ALGORITHM_* and KEY_USAGE_* constants above give the
     * values defined here, but the compiler accepts any string.
     */
    KMKeyPair createKeyPair(String keyId, String algorithm, String keyUsage, String origin, KeyUpdateStrategySpec keyUpdateStrategy) throws InvalidParameterException, WCSPException;

    KMKeyPair getKeyPair(String keyId) throws WCSPException;

    /**
     * Versions are plain ints; getKeyLatestVersion reports the newest one for a keyId.
     */
    KMKeyPair getKeyPair(String keyId, int version) throws WCSPException;

    KMKeyPair[] getKeyPairList(String algorithm, int keyBits) throws WCSPException;

    KMKeyPair[] getKeyPairList(String algorithm) throws WCSPException;

    KMKeyPair[] getKeyPairList(int pageIndex, int pageSize) throws WCSPException;

    KMKeyPair[] getKeyPairList() throws WCSPException;

    byte[] getEnvelopedKeyPair(String keyId, PublicKey publicKey) throws InvalidKeyException, WCSPException;

    /**
     * The array forms return one envelope per public key at one version, or one per listed version
     * under a single public key.
     */
    byte[][] getEnvelopedKeyPair(String keyId, PublicKey[] publicKeys) throws InvalidKeyException, WCSPException;

    byte[][] getEnvelopedKeyPair(String keyId, int[] versions, PublicKey publicKey) throws InvalidKeyException, WCSPException;

    KMSecretKey createSecretKey(String keyId, String algorithm, String keyUsage, String origin, KeyUpdateStrategySpec keyUpdateStrategy) throws InvalidParameterException, WCSPException;

    KMSecretKey getSecretKey(String keyId) throws WCSPException;

    KMSecretKey getSecretKey(String keyId, int version) throws WCSPException;

    KMSecretKey[] getSecretKeyList(String algorithm, int keyBits) throws WCSPException;

    KMSecretKey[] getSecretKeyList(String algorithm) throws WCSPException;

    KMSecretKey[] getSecretKeyList(int pageIndex, int pageSize) throws WCSPException;

    KMSecretKey[] getSecretKeyList() throws WCSPException;

    byte[] getWrappedSecretKey(String keyId, PublicKey publicKey) throws InvalidKeyException, WCSPException;

    /**
     * Wraps under raw key bytes with the algorithm named by a String rather than a PublicKey, and
     * so declares no InvalidKeyException.
     */
    byte[] getWrappedSecretKey(String keyId, String keyWrapAlgorithm, byte[] keyWrapKey) throws WCSPException;

    byte[][] getWrappedSecretKey(String keyId, PublicKey[] publicKeys) throws InvalidKeyException, WCSPException;

    byte[][] getWrappedSecretKey(String keyId, int[] versions, PublicKey publicKey) throws InvalidKeyException, WCSPException;

    /**
     * 查询密钥最新版本.
     *
     * @param keyId 密钥标识
     * @return 最新密钥版本
     * @throws WCSPException
     */
    int getKeyLatestVersion(String keyId) throws WCSPException;

    /**
     * 更新密钥授权.
     *
     * @param keyId
     * @param addAuthorities 需添加的授权
     * @param removeAuthorities 需撤销的授权
     * @throws WCSPException
     */
    void updateKeyAuthority(String keyId, String[] addAuthorities, String[] removeAuthorities) throws WCSPException;

    /**
     * Unlike updateKeyAuthority, these take only keyId; the caller does not pass the authority
     * added or removed.
     */
    void addKeyAuthority(String keyId) throws WCSPException;

    void removeKeyAuthority(String keyId) throws WCSPException;

    /**
     * 密钥自动旋转策略(周期)设置.
     * <br>
     *
     * @param keyId 密钥标识
     * @param keyUpdateStrategy 密钥自动旋转策略
     * @throws WCSPException
     */
    void setKeyUpdateStrategy(String keyId, KeyUpdateStrategySpec keyUpdateStrategy) throws InvalidParameterException, WCSPException;

    /**
     * 禁用密钥.
     *
     * @param keyId 密钥标识
     * @throws WCSPException
     */
    void disableKey(String keyId) throws WCSPException;

    /**
     * 启用密钥.
     *
     * @param keyId 密钥标识
     * @throws WCSPException
     */
    void enableKey(String keyId) throws WCSPException;

    /**
     * 计划销毁密钥.
     *
     * @param keyId 密钥标识
     * @param days 提前天数
     * @throws WCSPException
     */
    void scheduleKeyDeletion(String keyId, int days) throws WCSPException;

    /**
     * 取消计划销毁密钥.
     *
     * @param keyId 密钥标识
     * @throws WCSPException
     */
    void cancleKeyDeletion(String keyId) throws WCSPException;

    /**
     * 注册密钥标识，指定的密钥注册标识.
     *
     * @param keyId 密钥标识
     * @param identifier 密码算法标识符
     * @throws WCSPException
     */
    void registerIdentifier(String keyId, String identifier) throws InvalidParameterException, WCSPException;

    /**
     * 取最新版本密钥标识.
     *
     * @param keyId 密钥标识
     * @param identifier 密码算法标识符
     * @return 密钥标识
     * @throws WCSPException
     */
    KMIdentifier getIdentifier(String keyId, String identifier) throws InvalidParameterException, WCSPException;

    /**
     * 取指定版本密钥标识.
     *
     * @param keyId 密钥标识
     * @param identifier 密码算法标识符
     * @param version 密钥版本
     * @return 密钥标识
     * @throws WCSPException
     */
    KMIdentifier getIdentifier(String keyId, String identifier, int version) throws InvalidParameterException, WCSPException;

    /**
     * 查询密码算法标识符的最新版本.
     *
     * @param keyId 密钥标识
     * @param identifier 密码算法标识符
     * @return 标识符最新版本
     * @throws WCSPException
     */
    int getIdentifierLatestVersion(String keyId, String identifier) throws InvalidParameterException, WCSPException;

    /**
     * 获取KMKeyPair导入助手.
     *
     * @return
     * @throws WCSPException
     */
    KMKeyPairImportHelper getKMKeyPairImportHelper() throws WCSPException;

    /**
     * 获取KMSecretKey导入助手.
     *
     * @return
     * @throws WCSPException
     */
    KMSecretKeyImportHelper getKMSecretKeyImportHelper() throws WCSPException;
}
