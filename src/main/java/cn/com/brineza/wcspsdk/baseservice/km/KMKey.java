package cn.com.brineza.wcspsdk.baseservice.km;

import cn.com.brineza.wcspsdk.WCSPException;

/**
 * 密钥空间(KM)-持久化密钥
 */
public interface KMKey extends KMNamedKey {
    /**
     * 名称类型-密钥ID
     */
    String NAME_TYPE_KEYID="KeyId";
    /**
     * 名称类型-别名
     */
    String NAME_TYPE_KEYALIAS="KeyAlias";

    /**
     * 获取密钥ID
     * @return 密钥ID
     */
    String keyId();
    /**
     * 获取密钥ID
     * @return 密钥ID
     * @throws WCSPException
     */
    String getKeyId() throws WCSPException;
    /**
     * 获取别名
     * @return 别名
     * @throws WCSPException
     */
    String getAlias() throws WCSPException;

    /**
     * 获取密钥更新策略
     * @return 密钥更新策略
     * @throws WCSPException
     */
    KeyUpdateStrategySpec getKeyUpdateStrategy() throws WCSPException;
    /**
     * 获取密钥来源
     * @return 密钥来源
     * @throws WCSPException
     */
    String getOrigin() throws WCSPException;
}
