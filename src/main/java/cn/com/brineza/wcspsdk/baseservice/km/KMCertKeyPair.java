package cn.com.brineza.wcspsdk.baseservice.km;

import cn.com.brineza.wcspsdk.baseservice.co.KeyPair;

/**
 * 密钥书库(KM)-数字证书(X509)密钥对
 */
public interface KMCertKeyPair extends KMCertKey, KMNamedKeyManager, KeyPair {
    /**
     * 获取公钥
     * @return 公钥
     */
    @Override
    KMCertPublicKey publicKey();

    /**
     * 获取私钥
     * @return 私钥
     */
    @Override
    KMCertPrivateKey privateKey();
}
