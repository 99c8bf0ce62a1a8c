package cn.com.brineza.wcspsdk.baseservice.km;

import cn.com.brineza.wcspsdk.baseservice.co.PublicKey;

/**
 * 密钥书库(KM)-数字证书(x509)公钥
 */
public interface KMCertPublicKey extends KMCertKey, PublicKey {
}
