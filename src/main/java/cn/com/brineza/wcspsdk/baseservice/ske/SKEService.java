package cn.com.brineza.wcspsdk.baseservice.ske;

import cn.com.brineza.wcspsdk.AuthSecretParameterSpec;
import cn.com.brineza.wcspsdk.CryptoService;
import cn.com.brineza.wcspsdk.CryptoServicePlatform;
import cn.com.brineza.wcspsdk.InvalidParameterException;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.impl.PlatformImpl;
import cn.com.brineza.wcspsdk.impl.ske.SKEServiceImpl;

import java.math.BigInteger;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

/**
 * 云端安全密钥（服务方案）
 */
public interface SKEService extends CryptoService {
    /**
     * 服务类型常量值，值为"SKE"
     */
    String SERVICE_TYPE_SKE = "SKE";

    /**
     * 获取服务实例
     *
     * @param platform 平台
     * @return 返回对应的服务实例
     * @throws WCSPException WCSP错误
     */
    public static SKEService getInstance(CryptoServicePlatform platform) throws WCSPException {
        // A null platform throws IllegalArgumentException. Only PlatformImpl is supported; any
        // other implementation throws UnsupportedOperationException.
        if (null == platform) {
            throw new IllegalArgumentException("Argument \"platform\" is null");
        }
        if (!(platform instanceof PlatformImpl)) {
            throw new UnsupportedOperationException("Unsupport CryptoServicePlatform");
        }
        return SKEServiceImpl.getInstance((PlatformImpl) platform);
    }

    /**
     * <p>获取服务实例的便利方法，不用自行创建CryptoServicePlatform对象。</p>
     *
     * @param tenantId 租户ID
     * @param appId    应用ID
     * @param params   初始化参数
     * @param secret   认证因子
     * @return 返回对应的服务实例
     * @throws InvalidParameterException 无效的参数
     * @throws WCSPException             WCSP错误
     */
    public static SKEService getInstance(String tenantId, String appId, Map<String, Object> params, String secret)
        throws InvalidParameterException, WCSPException {
        // Builds a new PlatformImpl on every call. init must run before authorize, because
        // authorization uses the native handle that init creates. init rejects an empty params
        // map, and authorize rejects a null or empty secret, both with IllegalArgumentException.
        PlatformImpl platform = PlatformImpl.getInstance();
        platform.init(tenantId, appId, params);
        platform.authorize(new AuthSecretParameterSpec.Builder()
            .setSecret(secret)
            .build());
        return SKEServiceImpl.getInstance(platform);
    }

    /**
     * <p>获取服务实例的便利方法，根据配置文件路径初始化，不用自行创建CryptoServicePlatform对象。</p>
     * @param tenantId 租户ID
     * @param appId    应用ID
     * @param secret   认证因子
     * @param cfgFile  配置文件路径
     * @return 返回对应的服务实例
     * @throws InvalidParameterException 无效的参数
     * @throws WCSPException             WCSP错误
     */
    public static SKEService getInstance(String tenantId, String appId, String secret, String cfgFile)
    throws InvalidParameterException, WCSPException {
        // The map holds only cfgFile, which keeps init's non-empty check satisfied. url and the
        // other settings must then come from the [WCSP] section of that file. On Android cfgFile
        // is not read and androidPackage is required, so there this overload ends in
        // InvalidParameterException. Note that secret comes before cfgFile here, but after params
        // in the overload above.
        Map<String, Object> params = new HashMap<>();
        params.put("cfgFile", cfgFile);
        return getInstance(tenantId, appId, params,secret);
    }


    /**
    * <B>方法名称：</B>init <BR>
    * <B>概要说明：</B>设置初始化参数<BR>
    * @param params 初始化参数
    */
    @Override
    void init(Object ...params);

    /**
     * Holder for a requested key pair: key id, public key encoding and request data. The arrays
     * are stored and returned as given, without copying, so the holder and its callers share them.
     */
    final class KeyPairHolder {
        private final String keyId;
        private final byte[] publicKeyData;
        private final byte[] csrData;

        public KeyPairHolder(String keyId, byte[] publicKeyData, byte[] csrData) {
            this.keyId = keyId;
            this.publicKeyData = publicKeyData;
            this.csrData = csrData;
        }

        public String keyId() {
            return keyId;
        }

        public byte[] publicKeyData() {
            return publicKeyData;
        }

        public byte[] csrData() {
            return csrData;
        }
    }

    /**
    * <B>方法名称：</B>requestSignKeyPair <BR>
    * <B>概要说明：</B>申请签名密钥对 <BR>
    * @return 返回密钥对对象
    * @throws WCSPException WCSP错误
    */
    KeyPairHolder requestSignKeyPair() throws WCSPException;

    /**
    * <B>方法名称：</B>requestSignKeyPair <BR>
    * <B>概要说明：</B>申请签名密钥对 <BR>
    * @param oldKeyId 原密钥ID
    * @param pin PIN码
    * @return 返回密钥对对象
    * @throws WCSPException WCSP错误
    */
    KeyPairHolder requestSignKeyPair(String oldKeyId, String pin) throws WCSPException;

    /**
    * <B>方法名称：</B>uploadSignCert <BR>
    * <B>概要说明：</B>上传（单）签名证书<BR>
    * @param keyId 密钥ID
    * @param cert 证书编码
    * @throws InvalidParameterException 无效的参数
    * @throws WCSPException WCSP错误
    */
    void uploadSignCert(String keyId, byte[] cert) throws InvalidParameterException, WCSPException;

    /**
    * <B>方法名称：</B>uploadSignCert <BR>
    * <B>概要说明：</B>上传（单）签名证书<BR>
    * @param keyId 密钥ID
    * @param certBase64 Base64证书
    * @throws InvalidParameterException 无效的参数
    * @throws WCSPException WCSP错误
    */
    void uploadSignCert(String keyId, String certBase64) throws InvalidParameterException, WCSPException;

    /**
    * <B>方法名称：</B>uploadSignAndEncCert <BR>
    * <B>概要说明：</B>上传一对（双）签名、加密证书<BR>
    * @param keyId 密钥ID
    * @param signCert 签名证书编码
    * @param encCert 加密证书编码
    * @param encKeyPair 加密密钥对编码
    * @throws InvalidParameterException 无效的参数
    * @throws WCSPException WCSP错误
    */
    void uploadSignAndEncCert(String keyId, byte[] signCert, byte[] encCert, byte[] encKeyPair) throws InvalidParameterException, WCSPException;

    /**
    * <B>方法名称：</B>uploadSignAndEncCert <BR>
    * <B>概要说明：</B>上传一对（双）签名、加密证书<BR>
    * @param keyId 密钥ID
    * @param signCertBase64 签名证书Base64
    * @param encCertBase64 加密证书Base64
    * @param encKeyPair 加密密钥对编码
    * @throws InvalidParameterException 无效的参数
    * @throws WCSPException WCSP错误
    */
    void uploadSignAndEncCert(String keyId, String signCertBase64, String encCertBase64, byte[] encKeyPair) throws InvalidParameterException, WCSPException;

    /**
    * <B>方法名称：</B>sign <BR>
    * <B>概要说明：</B>对数据执行签名运算，并获取签名结果<BR>
    * @param keyId 密钥ID
    * @param data 待签名数据
    * @return 返回签名结果
    * @throws InvalidParameterException 无效的参数
    * @throws WCSPException WCSP错误
    */
    byte[] sign(String keyId, byte[] data) throws InvalidParameterException, WCSPException;

    /**
    * <B>方法名称：</B>signDigest <BR>
    * <B>概要说明：</B>对数据摘要执行签名运算，并获取签名结果<BR>
    * @param keyId 密钥ID
    * @param digest 待签名的数据摘要
    * @return 返回签名结果
    * @throws InvalidParameterException 无效的参数
    * @throws WCSPException WCSP错误
    */
    byte[] signDigest(String keyId, byte[] digest) throws InvalidParameterException, WCSPException;

    /**
    * <B>方法名称：</B>encrypt <BR>
    * <B>概要说明：</B>对数据执行加密运算，并获取加密结果<BR>
    * @param keyId 密钥ID
    * @param data 待加密的数据
    * @return 返回加密结果
    * @throws InvalidParameterException 无效的参数
    * @throws WCSPException WCSP错误
    */
    byte[] encrypt(String keyId, byte[] data) throws InvalidParameterException, WCSPException;

    /**
    * <B>方法名称：</B>decrypt <BR>
    * <B>概要说明：</B>对数据执行解密运算，并获取解密结果<BR>
    * @param keyId 密钥ID
    * @param cipherText 待解密的密文
    * @return 返回解密结果
    * @throws InvalidParameterException 无效的参数
    * @throws WCSPException WCSP错误
    */
    byte[] decrypt(String keyId, byte[] cipherText) throws InvalidParameterException, WCSPException;

    /**
     * Sign and encryption certificate encodings, stored and returned without copying, as in
     * KeyPairHolder.
     */
    final class CertHolder {
        private final byte[] signCertData;
        private final byte[] encCertData;

        public CertHolder(byte[] signCertData, byte[] encCertData) {
            this.signCertData = signCertData;
            this.encCertData = encCertData;
        }

        public byte[] signCertData() {
            return signCertData;
        }

        public byte[] encCertData() {
            return encCertData;
        }
    }

    /**
    * <B>方法名称：</B>getCert <BR>
    * <B>概要说明：</B>获取证书<BR>
    * @param keyId 密钥ID
    * @return 返回证书对象
    * @throws InvalidParameterException 无效的参数
    * @throws WCSPException WCSP错误
    */
    CertHolder getCert(String keyId) throws InvalidParameterException, WCSPException;

    /**
    * <B>方法名称：</B>getCertCount <BR>
    * <B>概要说明：</B>获取证书数量<BR>
    * @return 返回证书数量
    * @throws WCSPException WCSP错误
    */
    int getCertCount() throws WCSPException;

    /**
     * Certificate details for one key id, with sign and encryption entries. The constructor checks
     * nothing, so either entry is whatever the producer passed.
     */
    final class CertInfoHolder {
        /**
         * Plain value holder for one certificate's serial number, issuer, subject and validity
         * bounds.
         */
        public static final class CertInfo {
            private final BigInteger serialNumber;
            private final String issuer;
            private final String subject;
            private final Instant notBefore;
            private final Instant notAfter;

            public CertInfo(BigInteger serialNumber, String issuer, String subject, Instant notBefore, Instant notAfter) {
                this.serialNumber = serialNumber;
                this.issuer = issuer;
                this.subject = subject;
                this.notBefore = notBefore;
                this.notAfter = notAfter;
            }

            public BigInteger serialNumber() {
                return serialNumber;
            }

            public String issuer() {
                return issuer;
            }

            public String subject() {
                return subject;
            }

            public Instant notBefore() {
                return notBefore;
            }

            public Instant notAfter() {
                return notAfter;
            }
        }

        private final String keyId;
        private final CertInfo signCertInfo;
        private final CertInfo encCertInfo;

        public CertInfoHolder(String keyId, CertInfo signCertInfo, CertInfo encCertInfo) {
            this.keyId = keyId;
            this.signCertInfo = signCertInfo;
            this.encCertInfo = encCertInfo;
        }

        public String keyId() {
            return keyId;
        }

        public CertInfo signCertInfo() {
            return signCertInfo;
        }

        public CertInfo encCertInfo() {
            return encCertInfo;
        }
    }

    /**
    * <B>方法名称：</B>getCertInfoList <BR>
    * <B>概要说明：</B>获取证书信息列表<BR>
    * @return 返回证书信息对象列表
    * @throws WCSPException WCSP错误
    */
    CertInfoHolder[] getCertInfoList() throws WCSPException;

    /**
    * <B>方法名称：</B>getCertInfoList <BR>
    * <B>概要说明：</B>获取证书信息列表<BR>
    * @param start 开始下标
    * @param count 证书总数
    * @return 返回证书信息对象列表
    * @throws WCSPException WCSP错误
    */
    CertInfoHolder[] getCertInfoList(int start, int count) throws WCSPException;

}
