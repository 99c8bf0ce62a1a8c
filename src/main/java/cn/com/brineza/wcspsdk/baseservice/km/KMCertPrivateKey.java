package cn.com.brineza.wcspsdk.baseservice.km;

import cn.com.brineza.wcspsdk.baseservice.co.PrivateKey;

/**
 * 密钥书库(KM)-数字证书(x509)私钥
 */
public interface KMCertPrivateKey extends KMCertKey, PrivateKey {
}
