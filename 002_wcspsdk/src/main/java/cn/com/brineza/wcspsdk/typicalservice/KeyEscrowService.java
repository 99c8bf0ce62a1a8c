/*
 * Wraps the platform's WCSPKE key-escrow calls in a service object that generates signing key
 * pairs, optionally together with a PKCS#10 request, changes PINs, uploads certificates and
 * enveloped encryption key pairs, signs, encrypts, decrypts and reads certificates back. Most
 * operations exist in a keyId form and a label form. Each first rejects null or empty strings and
 * arrays with IllegalArgumentException, then passes the inherited handle plus one-element arrays
 * that the WCSPKE call fills as out-parameters, and unwraps slot zero into the return value or a
 * holder object. Instances come only from the two getInstance factories, both of which require a
 * PlatformImpl. Certificate listing combines getCertCount with a paged list call and turns the
 * parallel string arrays it receives into CertInfoHolder objects.
 */
package cn.com.brineza.wcspsdk.typicalservice;

import cn.com.brineza.wcspsdk.AuthSecretParameterSpec;
import cn.com.brineza.wcspsdk.CryptoServicePlatform;
import cn.com.brineza.wcspsdk.InvalidParameterException;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.impl.PlatformImpl;
import cn.com.brineza.wcspsdk.impl.ServiceImpl;
import cn.com.brineza.wcspsdk.impl.base.WCSPKE;

import java.math.BigInteger;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Map;

/**
 * <p>
 * 密钥托管服务
 * <p>
 * 本服务为密钥相关的一些典型模式的封装，提供生成签名密钥、上传证书、执行签名/加密解密操作、获取证书等操作。
 */
public class KeyEscrowService extends ServiceImpl {
    /**
     * <p>
     * 密钥托管服务类型标识
     */
    public static final String SERVICE_TYPE_KEYESCROW = "KeyEscrow";

    /**
     * 密钥对Holder
     */
    public static final class KeyPairHolder {
        /**
         * keyId
         */
        public String keyId() {
            return keyId;
        }

        /**
         * 公钥数据
         */
        public byte[] publicKeyData() {
            return publicKeyData;
        }

        /**
         * 请求签发证书时传入的P10数据
         */
        public byte[] csrData() {
            return csrData;
        }

        /**
         * Stores the arrays as passed, without copying, so the accessors hand out the same
         * references; csrData is null when the key pair came from a call that produced no
         * certificate request.
         */
        public KeyPairHolder(String keyId, byte[] publicKeyData, byte[] csrData) {
            this.keyId = keyId;
            this.publicKeyData = publicKeyData;
            this.csrData = csrData;
        }

        private final String keyId;
        private final byte[] publicKeyData;
        private final byte[] csrData;
    }

    /**
     * 证书Holder
     */
    public static final class CertHolder {
        /**
         * keyId
         */
        public String keyId() {
            return keyId;
        }

        /**
         * 签名证书数据
         */
        public byte[] signCertData() {
            return signCertData;
        }

        /**
         * 加密证书数据
         */
        public byte[] encCertData() {
            return encCertData;
        }

        /**
         * Either certificate array may be null when the service wrote nothing into its slot; keyId
         * is the caller's argument for getCert and the value reported by the service for
         * getCertByLabel.
         */
        public CertHolder(String keyId, byte[] signCertData, byte[] encCertData) {
            this.keyId = keyId;
            this.signCertData = signCertData;
            this.encCertData = encCertData;
        }

        private final String keyId;
        private final byte[] signCertData;
        private final byte[] encCertData;
    }

    /**
     * 证书信息Holder
     */
    public static final class CertInfoHolder {
        /**
         * keyId
         */
        public String keyId() {
            return keyId;
        }

        /**
         * 签名证书信息
         */
        public CertInfo signCertInfo() {
            return signCertInfo;
        }

        /**
         * 加密证书信息
         */
        public CertInfo encCertInfo() {
            return encCertInfo;
        }

        /**
         * signCertInfo or encCertInfo is null when getCertInfoList(int, int) received an empty
         * serial string for that side of the pair.
         */
        public CertInfoHolder(String keyId, CertInfo signCertInfo, CertInfo encCertInfo) {
            this.keyId = keyId;
            this.signCertInfo = signCertInfo;
            this.encCertInfo = encCertInfo;
        }

        /**
         * The serial is the service's hex string parsed with radix 16, and both dates are local
         * times converted to instants through the system default zone by StringToInstant.
         */
        public static final class CertInfo {
            /**
             * 证书序列号(16进制表示的BigInteger)
             */
            public BigInteger serialNumber() {
                return serialNumber;
            }

            /**
             * 证书颁发者信息(DN)
             */
            public String issuer() {
                return issuer;
            }

            /**
             * 证书主题信息(DN)
             */
            public String subject() {
                return subject;
            }

            /**
             * 证书起始日期
             */
            public Instant notBefore() {
                return notBefore;
            }

            /**
             * 证书到期日期
             */
            public Instant notAfter() {
                return notAfter;
            }

            public CertInfo(BigInteger serialNumber, String issuer, String subject, Instant notBefore, Instant notAfter) {
                this.serialNumber = serialNumber;
                this.issuer = issuer;
                this.subject = subject;
                this.notBefore = notBefore;
                this.notAfter = notAfter;
            }

            private final BigInteger serialNumber;
            private final String issuer;
            private final String subject;
            private final Instant notBefore;
            private final Instant notAfter;
        }

        private final String keyId;
        private final CertInfo signCertInfo;
        private final CertInfo encCertInfo;
    }


    /**
     * 创建服务组件 (使用CryptoServicePlatform)
     *
     * @param platform 密码服务平台
     * @throws WCSPException 异常
     */
    public static KeyEscrowService getInstance(CryptoServicePlatform platform) throws WCSPException {
        // A null platform is rejected here with its own message; without this check it would fail
        // the instanceof test below and be reported as an unsupported platform instead.
        if (null == platform) {
            throw new IllegalArgumentException("Argument \"platform\" is null");
        }

        // The private constructor takes a PlatformImpl, so any other CryptoServicePlatform
        // implementation ends in UnsupportedOperationException.
        if (platform instanceof PlatformImpl) {
            KeyEscrowService service = new KeyEscrowService((PlatformImpl) platform);
            // init has an empty body in this class, so the service is usable as soon as the
            // constructor returns.
            service.init();
            return service;
        } else {
            throw new UnsupportedOperationException("Unsupport CryptoServicePlatform");
        }
    }

    /**
     * 便捷方法，获取服务组件实例，本方法等价于调用
     * {@code PlatformImpl.getInstance().init(tenantId, appId, params).authorize(authSecretParameterSpec)}
     *
     * @param tenantId 租户ID
     * @param appId    应用ID
     * @param params   平台初始化参数
     * @param secret   授权密钥
     * @return 服务组件
     */
    public static KeyEscrowService getInstance(String tenantId, String appId, Map<String, Object> params,
                                               String secret) throws InvalidParameterException, WCSPException {
        // 1. 创建平台
        PlatformImpl platform = PlatformImpl.getInstance();
        // 2. 初始化平台
        platform.init(tenantId, appId, params);
        // 3. 授权平台
        AuthSecretParameterSpec authSecretParameterSpec = new AuthSecretParameterSpec.Builder()
                .setSecret(secret).build();
        // Authorisation happens before the service is constructed; if init or authorize throws,
        // the exception propagates and no service object is created.
        platform.authorize(authSecretParameterSpec);
        // 4. 创建服务组件
        KeyEscrowService service = new KeyEscrowService(platform);
        service.init();
        return service;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init(Object... args) {

    }

    /**
     * 请求生成签名密钥对
     *
     * @param pin 签名证书PIN码
     * @return 密钥对信息
     * @throws WCSPException 异常
     */
    public KeyPairHolder requestSignKeyPair(String pin) throws WCSPException {
        // Empty PINs are rejected as well as null ones, even though the message only says null;
        // the check runs before any remote call.
        if (null == pin || pin.isEmpty()) {
            throw new IllegalArgumentException("Argument \"pin\" is null");
        }

        // One-element arrays act as out-parameters: WCSP_KE_RequestSignKeyPair writes the new key
        // id and public key into slot zero, and each stays null if the call writes nothing.
        String[] pKeyId = new String[1];
        byte[][] pPublicKeyData = new byte[][]{null};

        WCSPKE.WCSP_KE_RequestSignKeyPair(this.handle(), pin, pKeyId, pPublicKeyData);

        // No CSR is requested in this variant, so the holder's csrData is null.
        return new KeyPairHolder(pKeyId[0], pPublicKeyData[0], null);
    }

    /**
     * 请求生成签名密钥对和签发证书P10请求。
     *
     * @param pin        签名证书PIN码
     * @param subjectDN  证书主题DN，格式如"CN=...,O=...,C=..."的形式
     * @param attributes 附加文本，为null时按空串处理
     * @return 密钥对信息及CSR原文
     * @throws WCSPException 异常
     */
    public KeyPairHolder requestSignKeyPair(String pin, String subjectDN, String attributes) throws WCSPException {
        if (null == pin || pin.isEmpty() || null == subjectDN || subjectDN.isEmpty()) {
            throw new IllegalArgumentException("Argument \"pin\" or \"subjectDN\" is null");
        }

        // A null attributes string is replaced by an empty one, so the native call never receives
        // null there; pin and subjectDN get no such default and must be non-empty.
        if (null == attributes) {
            attributes = "";
        }

        String[] pKeyId = new String[1];
        byte[][] pPublicKeyData = new byte[][]{null};
        byte[][] pCSRData = new byte[][]{null};

        // Fills three out-slots in one call, namely the key id, the public key and the PKCS#10
        // request built for subjectDN, and all three are returned together in the holder.
        WCSPKE.WCSP_KE_RequestSignKeyPairWithP10(this.handle(), pin, subjectDN, attributes,
                pKeyId, pPublicKeyData, pCSRData);

        return new KeyPairHolder(pKeyId[0], pPublicKeyData[0], pCSRData[0]);
    }

    /**
     * 请求生成签名密钥对
     *
     * @param label 密钥别名
     * @param pin   签名证书PIN码
     * @return 密钥对信息
     * @throws WCSPException 异常
     */
    public KeyPairHolder requestSignKeyPairByLabel(String label, String pin) throws WCSPException {
        if (null == label || label.isEmpty() || null == pin || pin.isEmpty()) {
            throw new IllegalArgumentException("Argument \"label\" or \"pin\" is null");
        }

        String[] pKeyId = new String[1];
        byte[][] pPublicKeyData = new byte[][]{null};

        // Same pattern as requestSignKeyPair(String), but the key is addressed by the caller's
        // label; the returned holder still carries the key id reported by the service.
        WCSPKE.WCSP_KE_RequestSignKeyPairByKeyLabel(this.handle(), label, pin, pKeyId, pPublicKeyData);

        return new KeyPairHolder(pKeyId[0], pPublicKeyData[0], null);
    }


    /**
     * 请求生成签名密钥对和签发证书P10请求
     *
     * @param label      密钥别名
     * @param pin        签名证书PIN码
     * @param subjectDN  证书主题DN，格式如"CN=...,O=...,C=..."的形式
     * @param attributes 附加文本，为null时按空串处理
     * @return 密钥对信息及CSR原文
     * @throws WCSPException 异常
     */
    public KeyPairHolder requestSignKeyPairByLabel(String label, String pin, String subjectDN, String attributes)
            throws WCSPException {
        if (null == label || label.isEmpty() || null == pin || pin.isEmpty() || null == subjectDN || subjectDN.isEmpty()) {
            throw new IllegalArgumentException("Argument \"label\" or \"pin\" or \"subjectDN\" is null");
        }


        // As in the keyId variant, a null attributes string becomes empty before the native call.
        if (null == attributes) {
            attributes = "";
        }
        String[] pKeyId = new String[1];
        byte[][] pPublicKeyData = new byte[][]{null};
        byte[][] pCSRData = new byte[][]{null};
        WCSPKE.WCSP_KE_RequestSignKeyPairWithP10ByKeyLabel(this.handle(), label, pin, subjectDN, attributes,
                pKeyId, pPublicKeyData, pCSRData);
        return new KeyPairHolder(pKeyId[0], pPublicKeyData[0], pCSRData[0]);
    }

    /**
     * 修改签名密钥PIN码
     * @param keyId  keyId
     * @param oldPIN 原PIN
     * @param newPIN 新PIN
     * @throws WCSPException 异常
     */
    public void modifyPIN(String keyId, String oldPIN, String newPIN) throws WCSPException {
        // All three strings must be non-empty; oldPIN and newPIN are not compared here, so equal
        // values are passed through to the service unchanged.
        if (null == keyId || keyId.isEmpty() || null == oldPIN || oldPIN.isEmpty() || null == newPIN || newPIN.isEmpty()) {
            throw new IllegalArgumentException("Argument \"keyId\" or \"oldPIN\" or \"newPIN\" is null");
        }

        WCSPKE.WCSP_KE_ModifyPin(this.handle(), keyId, oldPIN, newPIN);
    }

    /**
     * 修改签名密钥PIN码
     *
     * @param label  密钥别名
     * @param oldPIN 原PIN
     * @param newPIN 新PIN
     * @throws WCSPException 异常
     */
    public void modifyPINByLabel(String label, String oldPIN, String newPIN) throws WCSPException {
        if (null == label || label.isEmpty() || null == oldPIN || oldPIN.isEmpty() || null == newPIN || newPIN.isEmpty()) {
            throw new IllegalArgumentException("Argument \"label\" or \"oldPIN\" or \"newPIN\" is null");
        }
        WCSPKE.WCSP_KE_ModifyPinByKeyLabel(this.handle(), label, oldPIN, newPIN);
    }

    /**
     * 通过keyId上传单证书到WCSP服务端
     * @param keyId        keyId
     * @param signCertData 签名证书数据
     * @throws WCSPException 异常
     */
    public void uploadSignCert(String keyId, byte[] signCertData) throws WCSPException {
        // A zero-length array counts as missing; the certificate bytes are forwarded unchanged,
        // with no parsing or format check on this side.
        if (keyId == null || keyId.isEmpty() || null == signCertData || signCertData.length < 1) {
            throw new IllegalArgumentException("Argument \"keyId\" or \"signCertData\" is null");
        }

        WCSPKE.WCSP_KE_UploadCert(this.handle(), keyId, signCertData);
    }

    /**
     * 通过密钥别名上传单证书到WCSP服务端
     *
     * @param label        密钥别名
     * @param signCertData 签名证书数据
     * @throws WCSPException 异常
     */
    public void uploadSignCertByLabel(String label, byte[] signCertData) throws WCSPException {
        if (label == null || label.isEmpty() || null == signCertData || signCertData.length < 1) {
            throw new IllegalArgumentException("Argument \"label\" or \"signCertData\" is null");
        }

        WCSPKE.WCSP_KE_UploadCertByKeyLabel(this.handle(), label, signCertData);

    }

    /**
     * 通过keyId上传双证书和加密密钥对到WCSP服务端
     *
     * @param keyId                   keyId
     * @param pin                     签名证书PIN码
     * @param signCertData            签名证书数据
     * @param encCertData             加密证书数据
     * @param envelopedEncKeyPairData 加密密钥对密文
     * @throws WCSPException 异常
     */
    public void uploadSignAndEncCert(String keyId, String pin, byte[] signCertData, byte[] encCertData,
                                     byte[] envelopedEncKeyPairData) throws WCSPException {
        // All five arguments are mandatory here; a signing certificate on its own is uploaded
        // through uploadSignCert instead.
        if (keyId == null || keyId.isEmpty() || pin == null || pin.isEmpty()
                || null == signCertData || signCertData.length < 1
                || null == encCertData || encCertData.length < 1
                || null == envelopedEncKeyPairData || envelopedEncKeyPairData.length < 1) {
            throw new IllegalArgumentException("Argument \"keyId\" or \"pin\" or \"signCertData\" or " +
                    "\"encCertData\" or \"envelopedEncKeyPairData\" is null");
        }

        // The enveloped encryption key pair is forwarded as-is together with the PIN; nothing in
        // this method opens or inspects the envelope.
        WCSPKE.WCSP_KE_UploadSignAndEncCert(this.handle(), keyId, pin, signCertData, encCertData, envelopedEncKeyPairData);

    }

    /**
     * 通过密钥别名上传双证书和加密密钥对到WCSP服务端
     *
     * @param label                   密钥别名
     * @param pin                     签名时用的PIN码
     * @param signCertData            签名证书数据
     * @param encCertData             加密证书数据
     * @param envelopedEncKeyPairData 加密密钥对密文
     * @throws WCSPException 异常
     */
    public void uploadSignAndEncCertByLabel(String label, String pin, byte[] signCertData, byte[] encCertData,
                                            byte[] envelopedEncKeyPairData) throws WCSPException {
        // Same checks as uploadSignAndEncCert, with the label in place of the key id.
        if (label == null || label.isEmpty() || pin == null || pin.isEmpty() ||
                null == signCertData || signCertData.length < 1 ||
                null == encCertData || encCertData.length < 1 ||
                null == envelopedEncKeyPairData || envelopedEncKeyPairData.length < 1) {
            throw new IllegalArgumentException("Argument \"label\" or \"pin\" or \"signCertData\" or " +
                    "\"encCertData\" or \"envelopedEncKeyPairData\" is null");
        }

        WCSPKE.WCSP_KE_UploadSignAndEncCertByKeyLabel(this.handle(), label, pin, signCertData, encCertData,
                envelopedEncKeyPairData);

    }

    /**
     * 通过keyId使用签名密钥对指定数据执行数字签名
     *
     * @param keyId 要使用的密钥ID
     * @param pin   签名证书PIN码
     * @param data  用于生成签名的原始数据
     * @return 签名数据
     * @throws WCSPException 异常
     */
    public byte[] sign(String keyId, String pin, byte[] data) throws WCSPException {
        // data must hold at least one byte; it is passed to the service as the message to sign,
        // without any hashing on this side.
        if (keyId == null || keyId.isEmpty() || pin == null || pin.isEmpty() || null == data || data.length < 1) {
            throw new IllegalArgumentException("Argument \"keyId\" or \"pin\" or \"data\" is null");
        }

        // The slot starts as an empty array rather than null, so if WCSP_KE_Sign returns without
        // writing it the caller gets a zero-length signature instead of null.
        byte[][] pSignatureData = new byte[][]{new byte[0]};

        WCSPKE.WCSP_KE_Sign(this.handle(), keyId, pin, data, pSignatureData);

        return pSignatureData[0];
    }

    /**
     * 使用添加数字签名使用的密钥对指定数据执行数字签名
     *
     * @param label 要使用的密钥label
     * @param pin   签名证书PIN码
     * @param data  用于生成签名的原始数据
     * @return 签名数据
     * @throws WCSPException 异常
     */
    public byte[] signByLabel(String label, String pin, byte[] data) throws WCSPException {
        if (label == null || label.isEmpty() || pin == null || pin.isEmpty() || null == data || data.length < 1) {
            throw new IllegalArgumentException("Argument \"label\" or \"pin\" or \"data\" is null");
        }

        byte[][] pSignatureData = new byte[][]{new byte[0]};
        // Same out-parameter pattern as sign, with the key addressed by label.
        WCSPKE.WCSP_KE_SignByKeyLabel(this.handle(), label, pin, data, pSignatureData);
        return pSignatureData[0];
    }

    /**
     * 通过keyId使用签名密钥对指定数据摘要执行数字签名
     *
     * @param keyId      keyId
     * @param pin        签名证书PIN码
     * @param digestData 用于生成签名的摘要
     * @return 签名数据
     * @throws WCSPException 异常
     */
    public byte[] signDigest(String keyId, String pin, byte[] digestData) throws WCSPException {
        // digestData is sent as the value to sign without further hashing here; only its presence
        // and a length of at least one byte are checked.
        if (keyId == null || keyId.isEmpty() || pin == null || pin.isEmpty() || null == digestData || digestData.length < 1) {
            throw new IllegalArgumentException("Argument \"keyId\" or \"pin\" or \"digestData\" is null");
        }

        byte[][] pSignatureData = new byte[][]{new byte[0]};

        WCSPKE.WCSP_KE_SignDigest(this.handle(), keyId, pin, digestData, pSignatureData);

        return pSignatureData[0];
    }

    /**
     * 使用添加数字签名使用的密钥对指定数据摘要执行数字签名
     *
     * @param label      密钥label
     * @param pin        签名证书PIN码
     * @param digestData 用于生成签名的摘要
     * @return 签名数据
     * @throws WCSPException 异常
     */
    public byte[] signDigestByLabel(String label, String pin, byte[] digestData) throws WCSPException {
        if (label == null || label.isEmpty() || null == digestData || digestData.length < 1) {
            throw new IllegalArgumentException("Argument \"label\" or \"pin\" or \"digestData\" is null");
        }

        byte[][] pSignatureData = new byte[][]{new byte[0]};

        // Same out-parameter pattern as signDigest, with the key addressed by label.
        WCSPKE.WCSP_KE_SignDigestByKeyLabel(this.handle(), label, pin, digestData, pSignatureData);

        return pSignatureData[0];
    }

    /**
     * 通过keyId使用加密密钥对数据执行加密操作
     * <p>
     * 本方法支持直接传入明文，并获得密文。
     *
     * @param keyId 使用的密钥ID
     * @param data  加密的数据
     * @return 加密后的数据
     * @throws WCSPException 异常
     */
    public byte[] encrypt(String keyId, byte[] data) throws WCSPException {
        // Encryption takes no PIN, unlike decrypt; only the key id and non-empty plaintext are
        // required.
        if (keyId == null || keyId.isEmpty() || null == data || data.length < 1) {
            throw new IllegalArgumentException("Argument \"keyId\" or \"data\" is null");
        }
        // Starts as an empty array, so a call that writes nothing yields zero-length ciphertext
        // rather than null.
        byte[][] outData = new byte[][]{new byte[0]};

        WCSPKE.WCSP_KE_Encrypt(this.handle(), keyId, data, outData);
        return outData[0];
    }

    /**
     * 通过密钥label使用加密密钥对数据执行加密操作
     * <p>
     * 本方法支持直接传入明文，并获得密文。
     *
     * @param label 使用的密钥标识
     * @param data  加密的数据
     * @return 加密后的数据
     * @throws WCSPException 异常
     */
    public byte[] encryptByLabel(String label, byte[] data) throws WCSPException {
        if (label == null || label.isEmpty() || null == data || data.length < 1) {
            throw new IllegalArgumentException("Argument \"label\" or \"data\" is null");
        }
        byte[][] outData = new byte[][]{new byte[0]};

        // Same pattern as encrypt, with the key addressed by label.
        WCSPKE.WCSP_KE_EncryptByKeyLabel(this.handle(), label, data, outData);

        return outData[0];
    }


    /**
     * 通过keyId使用加密密钥对加密的数据执行解密操作
     * <p>
     * 本方法执行解密后传回明文数据。
     *
     * @param keyId   使用的密钥ID
     * @param pin     加密密钥的PIN码
     * @param encData 要解密的数据
     * @return 解密后的数据
     * @throws WCSPException 异常
     */
    public byte[] decrypt(String keyId, String pin, byte[] encData) throws WCSPException {
        // Decryption requires the PIN in addition to the key id and non-empty ciphertext.
        if (keyId == null || keyId.isEmpty() || pin == null || pin.isEmpty() || null == encData || encData.length < 1) {
            throw new IllegalArgumentException("Argument \"keyId\" or \"pin\" or \"encData\" is null");
        }

        // Starts as an empty array, so a call that writes nothing yields zero-length plaintext
        // rather than null.
        byte[][] pData = new byte[][]{new byte[0]};

        WCSPKE.WCSP_KE_Decrypt(this.handle(), keyId, pin, encData, pData);

        return pData[0];
    }

    /**
     * 通过密钥标识使用加密密钥对加密的数据执行解密操作
     * <p>
     * 本方法执行解密后传回明文数据。
     *
     * @param label   使用的密钥标识
     * @param pin     加密密钥的PIN码
     * @param encData 要解密的数据
     * @return 解密后的数据
     * @throws WCSPException 异常
     */
    public byte[] decryptByLabel(String label, String pin, byte[] encData) throws WCSPException {
        if (label == null || label.isEmpty() || pin == null || pin.isEmpty() || null == encData || encData.length < 1) {
            throw new IllegalArgumentException("Argument \"label\" or \"pin\" or \"encData\" is null");
        }

        byte[][] pData = new byte[][]{new byte[0]};

        // Same pattern as decrypt, with the key addressed by label.
        WCSPKE.WCSP_KE_DecryptByKeyLabel(this.handle(), label, pin, encData, pData);

        return pData[0];
    }

    /**
     * 通过keyId获取证书对信息
     * <p>
     * 根据keyId从服务端获取数字证书对(签名证书和加密证书)的原文
     *
     * @param keyId 使用的密钥ID
     * @return 证书对信息
     * @throws WCSPException 异常
     */
    public CertHolder getCert(String keyId) throws WCSPException {
        if (keyId == null || keyId.isEmpty()) {
            throw new IllegalArgumentException("Argument \"keyId\" is null");
        }
        // These slots start as null, unlike the sign and crypto outputs, so a side for which no
        // certificate is written stays null in the CertHolder.
        byte[][] pSignCertData = new byte[][]{null};
        byte[][] pEncCertData = new byte[][]{null};


        WCSPKE.WCSP_KE_GetCert(this.handle(), keyId, pSignCertData, pEncCertData);


        // The key id in the holder is the caller's argument, not a value read back from the
        // service.
        return new CertHolder(keyId, pSignCertData[0], pEncCertData[0]);
    }

    /**
     * 通过密钥标识获取证书对信息
     * <p>
     * 根据密钥标识从服务端获取数字证书对(签名证书和加密证书)的原文
     *
     * @param label 使用的密钥标识
     * @return 证书对信息
     * @throws WCSPException 异常
     */
    public CertHolder getCertByLabel(String label) throws WCSPException {
        if (label == null || label.isEmpty()) {
            throw new IllegalArgumentException("Argument \"label\" is null");
        }

        // The caller does not supply a key id here, so a third out-slot receives the id the
        // service associates with the label.
        String[] pKeyId = {null};
        byte[][] pSignCertData = new byte[][]{null};
        byte[][] pEncCertData = new byte[][]{null};

        WCSPKE.WCSP_KE_GetCertByKeyLabel(this.handle(), label, pKeyId, pSignCertData, pEncCertData);

        return new CertHolder(pKeyId[0], pSignCertData[0], pEncCertData[0]);
    }

    /**
     * 获取已保存在服务端的证书总数
     *
     * @return 证书总数
     * @throws WCSPException 异常
     */
    public int getCertCount() throws WCSPException {
        // Starts at zero, so if the call writes nothing the count reads as zero.
        int[] pCertCount = new int[]{0};

        WCSPKE.WCSP_KE_GetCertCount(this.handle(), pCertCount);

        return pCertCount[0];
    }

    /**
     * 获取已保存在服务端的全部证书对的基本信息。信息包含序列号、使用者信息、颁发者信息、起止日期。
     * 该方法调用WCSP_KE_GetCertList分页获取全部证书对基本信息并返回
     *
     * @return 证书列表
     * @throws WCSPException 异常
     */
    public CertInfoHolder[] getCertInfoList() throws WCSPException {
        // The count is fetched once, up front, and the result array is sized from it; certificates
        // added or removed before the page calls complete do not change that length.
        int certCount = this.getCertCount();
        CertInfoHolder[] certInfoHolders = new CertInfoHolder[certCount];

        // 每页最多100条
        int pages = certCount / 100 + 1;
        // certCount / 100 + 1 pages are requested. For example, 250 gives 3 pages with 100, 100
        // and 50 slots, and exactly 200 also gives 3 pages, the last of which copies nothing. A
        // count of 0 still makes one page call that copies nothing.
        for (int i = 0; i < pages; i++) {
            // remainder is how many result slots are still unfilled when page i is reached; for
            // 250 and i = 2 it is 50, and since 50 % 100 is 50, only 50 entries are copied from
            // that page.
            int remainder = certCount - 100 * i;
            // 获取数目应当不大于100条。
            int pageSize = remainder >= 100 ? 100 : (remainder % 100);
            // Each request asks for 100 entries at page index i regardless of pageSize, so the
            // size sent to the service and the number of entries copied are separate values.
            CertInfoHolder[] certInfoListByPage = getCertInfoList(100, i);
            // Entry j of page i lands at index 100 * i + j. Math.min shrinks the copy when a page
            // returns fewer entries than expected, which leaves the unfilled slots of
            // certInfoHolders null; any entries beyond pageSize are dropped.
            System.arraycopy(certInfoListByPage, 0, certInfoHolders, 100 * i, Math.min(pageSize, certInfoListByPage.length));
        }

        return certInfoHolders;
    }

    /**
     * 分页获取证书信息
     *
     * @param pageSize  每页获取数目
     * @param pageIndex 要获取的页索引
     * @return 证书信息
     * @throws WCSPException 异常
     */
    public CertInfoHolder[] getCertInfoList(int pageSize, int pageIndex) throws WCSPException {

        // Each out-parameter is a one-element array whose slot receives a whole String array; the
        // eleven arrays are read in parallel, with entry i of each describing the i-th key id on
        // the page.
        String[][] keyID = new String[1][];
        String[][] signSn = new String[1][];
        String[][] signIssuer = new String[1][];
        String[][] signUser = new String[1][];
        String[][] signValidStart = new String[1][];
        String[][] signValidEnd = new String[1][];

        String[][] encSn = new String[1][];
        String[][] encIssuer = new String[1][];
        String[][] encUser = new String[1][];
        String[][] encValidStart = new String[1][];
        String[][] encValidEnd = new String[1][];

        WCSPKE.WCSP_KE_GetCertList(this.handle(), pageSize, pageIndex, keyID, signSn, signIssuer, signUser,
                signValidStart, signValidEnd, encSn, encIssuer, encUser, encValidStart,
                encValidEnd);

        // Starts as an empty array, so a null or empty keyID result gives a zero-length array
        // rather than null.
        CertInfoHolder[] certInfoHolders = new CertInfoHolder[0];

        if (null != keyID[0] && keyID[0].length != 0) {
            certInfoHolders = new CertInfoHolder[keyID[0].length];
            try {
                // Every other array is indexed by the length of keyID[0], so this loop expects all
                // eleven arrays to have at least that many entries; a shorter one throws, and the
                // exception is caught below.
                for (int i = 0; i < keyID[0].length; i++) {
                    CertInfoHolder.CertInfo signCertInfo;
                    CertInfoHolder.CertInfo encCertInfo = null;
                    signCertInfo = null;
                    // An empty serial string marks a missing certificate on that side and leaves
                    // its CertInfo null, and the other fields of that side are then not parsed. A
                    // non-empty serial is read as hex, so "0A1F" gives 2591. A null serial throws
                    // here and is reported through the catch below.
                    if (!signSn[0][i].isEmpty()) {
                        signCertInfo =
                                new CertInfoHolder.CertInfo(new BigInteger(signSn[0][i], 16), signIssuer[0][i],
                                        signUser[0][i], StringToInstant(signValidStart[0][i]), StringToInstant(signValidEnd[0][i]));
                    }
                    // Handled the same way as the signing side, so a pair can carry either
                    // certificate, both, or neither.
                    if (!encSn[0][i].isEmpty()) {
                        encCertInfo =
                                new CertInfoHolder.CertInfo(new BigInteger(encSn[0][i], 16), encIssuer[0][i],
                                        encUser[0][i], StringToInstant(encValidStart[0][i]), StringToInstant(encValidEnd[0][i]));
                    }
                    CertInfoHolder certInfoHolder = new CertInfoHolder(keyID[0][i], signCertInfo, encCertInfo);
                    certInfoHolders[i] = certInfoHolder;

                }
            } catch (Exception e) {
                // Any failure while building the holders, whether bad hex, an unparsable date, a
                // null entry or a short array, is rethrown as WCSPException carrying only the
                // original message, and no partial result is returned.
                throw new WCSPException(e.getMessage());
            }
        }

        return certInfoHolders;
    }

    /**
     * Parses a "yyyy-MM-dd HH:mm:ss" string as a local date-time in the JVM's default time zone,
     * so the same string yields different instants on machines with different zone settings; other
     * layouts, such as a T separator or fractional seconds, fail to parse.
     */
    private static Instant StringToInstant(String time) throws InvalidParameterException {
        try {
            DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
            LocalDateTime ldt = LocalDateTime.parse(time, df);
            // For a local time in a daylight-saving gap, atZone shifts it later by the length of
            // the gap, and in an overlap it takes the earlier offset, so such strings do not map
            // one-to-one to instants.
            return ldt.atZone(ZoneId.systemDefault()).toInstant();
        } catch (Exception e) {
            // Parse failures surface as InvalidParameterException, which getCertInfoList(int, int)
            // wraps again as WCSPException.
            throw new InvalidParameterException(e.getMessage());
        }
    }


    /**
     * Private, so instances come only from the getInstance factories, which guarantee a
     * PlatformImpl; the superclass receives the fixed service type string together with the
     * platform.
     */
    private KeyEscrowService(PlatformImpl platform) throws WCSPException {
        super(7, SERVICE_TYPE_KEYESCROW, platform);
    }
}
