package cn.com.brineza.wcspsdk.baseservice.km;

import cn.com.brineza.wcspsdk.baseservice.co.PublicKey;

/**
 * 密钥书库(KM)-非对称公钥
 */
public interface KMPublicKey extends KMAsymmetricKey, PublicKey {
}
