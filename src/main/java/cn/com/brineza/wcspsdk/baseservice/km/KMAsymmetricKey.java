package cn.com.brineza.wcspsdk.baseservice.km;

import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.co.AsymmetricKey;

/**
 * 密钥书库(KM)-非对称密钥-数字证书(x509)
 */
public interface KMAsymmetricKey extends KMKey, AsymmetricKey {
    /**
     * 获取证书指纹
     * @return 证书指纹
     * @throws WCSPException 异常
     */
    String getCertFP() throws WCSPException;
    /**
     * 获取证书序列号
     * @return 证书序列号
     * @throws WCSPException 异常
     */
    String getCertSN() throws WCSPException;
    /**
     * 获取证书别名(颁发机构)
     * @return 证书别名
     * @throws WCSPException 异常
     */
    String getCertAlias() throws WCSPException;
    /**
     * 获取证书数据
     * @return 证书数据
     * @throws WCSPException 异常
     */
    byte[] getCertData() throws WCSPException;
}
