package cn.com.brineza.wcspsdk.baseservice.km;

import cn.com.brineza.wcspsdk.InvalidKeyException;
import cn.com.brineza.wcspsdk.InvalidParameterException;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.co.AlgorithmParameterSpec;
import cn.com.brineza.wcspsdk.baseservice.co.CipherKey;
import cn.com.brineza.wcspsdk.baseservice.co.KeyPair;
import cn.com.brineza.wcspsdk.baseservice.co.PublicKey;

/**
 * 密钥库(KM)-非对称密钥对
 */
public interface KMKeyPair extends KMKey,KMKeyManager, KeyPair {
    /**
     * 获取证书指纹
     * @return 证书指纹
     * @throws WCSPException
     */
    String getCertFP() throws WCSPException;
    /**
     * 获取证书序列号
     * @return 证书序列号
     * @throws WCSPException
     */
    String getCertSN() throws WCSPException;
    /**
     * 获取证书别名
     * @return 证书别名
     * @throws WCSPException
     */
    String getCertAlias() throws WCSPException;
    /**
     * 获取证书内容
     * @return 证书内容
     * @throws WCSPException
     */
    byte[] getCertData() throws WCSPException;
    /**
     * 根据密钥保护密钥对私钥进行加密
     * <p>
     * 使用保护密钥对密钥对的私钥数据进行加密.
     * @param protectCipherKey 保护密钥，应传入一个CipherKey接口的实例
     * @return 返回私钥外部加密数据
     * @throws InvalidKeyException 保护密钥类型不合法
     * @throws WCSPException 服务内部发生错误
     */
    default byte[] getEnveloped(CipherKey protectCipherKey)
            throws InvalidKeyException, WCSPException{
        // This form does not declare InvalidParameterException, so one thrown by the full overload
        // cannot reach the caller as such and is wrapped instead.
        try {
            // Null algorithm and parameter spec leave the choice of envelope algorithm to the
            // implementation. InvalidKeyException and WCSPException pass through unchanged.
            return getEnveloped(protectCipherKey, null, null);
        }catch (InvalidParameterException e) {
            //should never happen
            throw new RuntimeException("Unexpected exception", e);
        }
    }

    /**
     * 根据密钥保护密钥和算法对密钥对的私钥进行加密
     * @param protectCipherKey 保护密钥
     * @param algorithm 加密算法说明
     * @param algorithmParameterSpec 加密算法参数
     * @return 返回私钥外部加密数据.
     * @throws InvalidParameterException 算法参数不合法
     * @throws InvalidKeyException 密钥不合法
     * @throws WCSPException 服务内部发生错误
     */
    byte[] getEnveloped(CipherKey protectCipherKey, String algorithm, AlgorithmParameterSpec algorithmParameterSpec)
            throws InvalidParameterException,InvalidKeyException, WCSPException;

    /**
     * 多公钥模式下获取密钥对的外部加密数据
     * @param protectPublicKey 保护公钥
     * @return 返回私钥外部加密数据
     * @throws InvalidKeyException 密钥不合法
     * @throws WCSPException 服务内部发生错误
     */
    byte[][] getEnveloped(PublicKey[] protectPublicKey)
            throws InvalidKeyException, WCSPException;

    /**
     * 多阈值模式下获取密钥对的外部加密数据份额
     * @param targetShareIndices 阈值索引
     * @param targetPublicKey 目标机构公钥(加密共享密钥的密钥)
     * @return 多阈值模式下返回结果为一个私钥的多个外部加密数据份额数组
     * @throws InvalidKeyException 密钥不合法
     * @throws WCSPException 服务内部发生错误
     */
    byte[][] getEnveloped(int[] targetShareIndices, PublicKey targetPublicKey)
            throws InvalidKeyException, WCSPException;
    /**
     * Narrows the KeyPair return type to KMPublicKey, so callers reach certificate, key-id and
     * status accessors without a cast.
     */
    @Override
    KMPublicKey publicKey();
    /**
     * Narrows the return type to KMPrivateKey, for the same reason as publicKey().
     */
    @Override
    KMPrivateKey privateKey();
}
