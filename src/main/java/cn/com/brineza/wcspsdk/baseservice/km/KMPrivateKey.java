package cn.com.brineza.wcspsdk.baseservice.km;

import cn.com.brineza.wcspsdk.baseservice.co.PrivateKey;

/**
 * 密钥书库(KM)-非对称私钥
 */
public interface KMPrivateKey extends KMAsymmetricKey, PrivateKey {
}
