package cn.com.brineza.wcspsdk.baseservice.km;

import cn.com.brineza.wcspsdk.WCSPException;

/**
 * 密钥书库(KM)-数字证书(X509)密钥
 */
public interface KMCertKey extends KMNamedKey {
    /**
     * 名称类型-证书指纹
     */
    String NAME_TYPE_CERTFP="CertFP";
    /**
     * 名称类型-证书序列号
     */
    String NAME_TYPE_CERTSN="CertSN";
    /**
     * 名称类型-证书颁发机构
     */
    String NAME_TYPE_CERTALIAS="CertAlias";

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
     * 获取证书颁发机构
     * @return 证书颁发机构
     * @throws WCSPException 异常
     */
    String getCertAlias() throws WCSPException;

    /**
     * 获取证书数据
     * @return 证书数据
     * @throws WCSPException 异常
     */
    byte[] getCertData() throws WCSPException;

    /**
     * 获取密钥ID
     * @return 密钥ID
     * @throws WCSPException 异常
     */
    String getKeyId() throws WCSPException;

    /**
     * 获取密钥别名
     * @return 密钥别名
     * @throws WCSPException 异常
     */
    String getKeyAlias() throws WCSPException;

}
