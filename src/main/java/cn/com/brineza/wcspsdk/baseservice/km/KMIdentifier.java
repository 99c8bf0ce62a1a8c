package cn.com.brineza.wcspsdk.baseservice.km;

import cn.com.brineza.wcspsdk.baseservice.co.Identifier;
import cn.com.brineza.wcspsdk.baseservice.co.KeyPair;
import cn.com.brineza.wcspsdk.baseservice.co.PrivateKey;

/**
 * 密钥书库(KM)-身份密钥
 */
public interface KMIdentifier extends KMNamedKey, KMNamedKeyManager, KeyPair,Identifier, PrivateKey {
    /**
     * 名称类型-身份标识
     */
    String NAME_TYPE_IDENTITY="Identity";

}
