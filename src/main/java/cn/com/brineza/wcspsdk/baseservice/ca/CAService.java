package cn.com.brineza.wcspsdk.baseservice.ca;

import cn.com.brineza.wcspsdk.CryptoService;
import cn.com.brineza.wcspsdk.CryptoServicePlatform;
import cn.com.brineza.wcspsdk.InvalidKeyException;
import cn.com.brineza.wcspsdk.InvalidParameterException;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.co.KeyPair;
import cn.com.brineza.wcspsdk.impl.PlatformImpl;
import cn.com.brineza.wcspsdk.impl.ca.CAServiceImpl;
import cn.com.brineza.wcspsdk.util.cert.X501DName;

import java.math.BigInteger;
import java.time.Instant;

/**
 * CA服务
 */
public interface CAService extends CryptoService {
    /**
     * CryptoService类型定义
     */
    public static final String SERVICE_TYPE_CA = "CA";

    /**
     * 证书撤销原因
     */
    public static enum CRLReason {
        /**
         * 未指定.
         */
        UNSPECIFIED(0),
        /**
         * 密钥被暴露.
         */
        KEY_COMPROMISE(1),
        /**
         * 授权机构被暴露.
         */
        CA_COMPROMISE(2),
        /**
         * 主体变更.
         */
        AFFILIATION_CHANGED(3),
        /**
         * 被取代.
         */
        SUPERSEDED(4),
        /**
         * 操作终止.
         */
        CESSATION_OF_OPERATION(5),
        /**
         * 保留证书.
         */
        CERTIFICATE_HOLD(6),
        /**
         * 从CRL中移除.
         */
        REMOVE_FROM_CRL(8),
        /**
         * 权限撤回.
         */
        PRIVILEGE_WITHDRAWN(9),
        /**
         * AA被暴露.
         */
        AA_COMPROMISE(10);

        /**
         * Value of CRLReason.
         */
        public final int value;

        /**
         * value is the X.509 CRLReason code, not the ordinal. Code 7 is unused in that list, so
         * from REMOVE_FROM_CRL on the two differ: REMOVE_FROM_CRL has ordinal 7 but value 8, and
         * AA_COMPROMISE has ordinal 9 but value 10. Send value wherever a numeric reason is
         * needed.
         */
        private CRLReason(final int value) {
            this.value = value;
        }
    }

    /**
     * 证书状态
     */
    public static enum CertStatus {
        GOOD(0), REVOKED(1), UNKNOWN(2);

        /**
         * 状态值
         */
        public final int value;

        /**
         * Values 0 to 2 happen to match the ordinals. Read value so that adding or reordering
         * constants cannot change the numbers.
         */
        private CertStatus(final int value) {
            this.value = value;
        }
    }

    /**
     * SignCert容器
     */
    public static final class SignCertHolder {
        /**
         * The references are final, but the byte array is shared. It is stored and returned as
         * passed, without a copy, so changes made by the caller or by a reader show through in the
         * holder.
         */
        private final BigInteger signSN;
        private final byte[] signCertData;

        /**
         * 返回SignCert的SerialNumber.
         *
         * @return 返回SignCert的SerialNumber
         */
        public BigInteger signSN() {
            return this.signSN;
        }

        /**
         * 返回SignCert的数据.
         *
         * @return 返回SignCert的数据
         */
        public byte[] signCertData() {
            return this.signCertData;
        }

        /**
         * SignCertHolder构造器.
         *
         * @param signSN       SignCert的SN
         * @param signCertData 证书
         */
        public SignCertHolder(final BigInteger signSN, final byte[] signCertData) {
            this.signSN = signSN;
            this.signCertData = signCertData;
        }
    }

    /**
     * SignCert和EncCert容器
     */
    public static final class SignAndEncCertHolder {
        /**
         * The same sharing rule holds for all three arrays here: they are held and returned
         * without copies. envelopedEncKeyPairData is what restoreSignAndEncCert takes back later,
         * so a caller keeping it for that must not overwrite the array.
         */
        private final BigInteger signSN;
        private final byte[] signCertData;
        private final BigInteger encSN;
        private final byte[] encCertData;
        private final byte[] envelopedEncKeyPairData;

        /**
         * 返回SignCert的SN.
         *
         * @return 返回SignCert的SN
         */
        public BigInteger signSN() {
            return this.signSN;
        }

        /**
         * 返回SignCert的数据.
         *
         * @return 返回SignCert的数据
         */
        public byte[] signCertData() {
            return this.signCertData;
        }

        /**
         * 返回EncCert的SN.
         *
         * @return 返回EncCert的SN
         */
        public BigInteger encSN() {
            return this.encSN;
        }

        /**
         * 返回EncCert的数据.
         *
         * @return 返回EncCert的数据
         */
        public byte[] encCertData() {
            return this.encCertData;
        }

        /**
         * 返回用加密证书的公钥包装的加密密钥对的数据.
         *
         * @return 返回用加密证书的公钥包装的加密密钥对的数据
         */
        public byte[] envelopedEncKeyPairData() {
            return this.envelopedEncKeyPairData;
        }

        /**
         * SignAndEncCert构造器.
         *
         * @param signSN              签名证书SN
         * @param signCertData        签名证书数据
         * @param encSN               加密证书SN
         * @param encCertData         加密证书数据
         * @param envelopedEncKeyPair 用加密证书公钥包装的加密密钥对的数据
         */
        public SignAndEncCertHolder(final BigInteger signSN, final byte[] signCertData,
                final BigInteger encSN, final byte[] encCertData, final byte[] envelopedEncKeyPair) {
            // encSN and encCertData belong to the encryption certificate paired with the signing
            // certificate of signSN. The CAService methods that handle both certificates identify
            // the pair by the signing SN alone.
            this.signSN = signSN;
            this.signCertData = signCertData;
            this.encSN = encSN;
            this.encCertData = encCertData;
            this.envelopedEncKeyPairData = envelopedEncKeyPair;
        }
    }

    /**
     * 实例化PKCS10证书请求
     *
     * @return 返回PKCS10证书请求
     */
    public static PKCS10CSRequestBuilder getPKCS10CSRequestBuilder() {
        // Static factory delegating to CAServiceImpl. The builder produces PEM-encoded PKCS#10 CSR
        // bytes, the form that the issue and update methods expect as csrData.
        return CAServiceImpl.getPKCS10CSRequestBuilder();
    }

    public static CAService getInstance(final CryptoServicePlatform platformInstance) {
        // Checked first so a null platform gets IllegalArgumentException. Without it, the
        // instanceof test below would be false and null would be reported as an unsupported
        // platform.
        if (null == platformInstance) {
            throw new IllegalArgumentException("Argument \"platform\" is null");
        }
        // Only PlatformImpl is accepted because CAServiceImpl is obtained from it. Any other
        // CryptoServicePlatform implementation gets UnsupportedOperationException.
        if (platformInstance instanceof PlatformImpl) {
            return CAServiceImpl.getInstance((PlatformImpl) platformInstance);
        } else {
            throw new UnsupportedOperationException("Unsupport CryptoServicePlatform");
        }
    }

    /**
     * CA服务初始化.
     *
     * <p>未经初始化的CAService实例是不可使用的。</p>
     *
     * @param initParams 用于CAService实例初始化的参数
     */
    @Override
    public abstract void init(final Object... initParams);

    /**
     * 申请签名证书（授权机构级）
     *
     * @param csrData PEM编码的PKCS#10格式的CSR数据
     * @param notBefore 起始时间
     * @param notAfter 失效时间
     * @return 返回SignCert数据容器
     * @throws InvalidParameterException 参数不合法
     * @throws WCSPException             操作异常
     */
    public default SignCertHolder issueSignCert(final byte[] csrData, final Instant notBefore,
            final Instant notAfter) throws InvalidParameterException, WCSPException {
        // Passes null extensions, so every implementation of the four-argument form must accept
        // null for extensions. The same holds for the other defaults below.
        return this.issueSignCert(csrData, notBefore, notAfter, null);
    }

    /**
     * 申请签名，加密证书并返回服务端生成的加密密钥对（授权机构级）
     *
     * @param csrData              PEM编码的PKCS#10格式的CSR数据
     * @param notBefore            起始时间
     * @param notAfter             失效时间
     * @return 返回SignCert和EncCert以及加密密钥对打包数据的数据容器
     * @throws InvalidParameterException 参数不合法
     * @throws WCSPException             操作异常
     */
    public default SignAndEncCertHolder issueSignAndEncCert(final byte[] csrData, final Instant notBefore,
            final Instant notAfter) throws InvalidParameterException, WCSPException {
        // Same delegation with null extensions. The result carries both certificates and the
        // enveloped encryption key pair, which must be kept if restoreSignAndEncCert may be needed
        // later.
        return this.issueSignAndEncCert(csrData, notBefore, notAfter, null);
    }

    /**
     * 更新签名证书（授权机构级）
     *
     * <p>重新签发SignCert并以新SignCert代替原SignCert</p>
     *
     * @param signSN   原签名证书SN
     * @param csrData    PEM编码的PKCS#10格式的CSR数据
     * @param notBefore 起始时间
     * @param notAfter  失效时间
     * @return 返回SignCert数据容器
     * @throws InvalidParameterException 参数不合法
     * @throws WCSPException             操作异常
     */
    public default SignCertHolder updateSignCert(final BigInteger signSN, final byte[] csrData, final Instant notBefore,
            final Instant notAfter) throws InvalidParameterException, WCSPException {
        // signSN names the certificate being replaced, and csrData is for the new one. Extensions
        // are null, as in issueSignCert.
        return this.updateSignCert(signSN, csrData, notBefore, notAfter, null);
    }

    /**
     * 更新签名和加密证书（授权机构级）
     *
     * <p>重新签发SignCert和EncCert并替换原有证书</p>
     *
     * @param sn                   原签名证书SN
     * @param csrData              PEM编码的PKCS#10格式的CSR数据
     * @param notBefore            起始时间
     * @param notAfter             失效时间
     * @return 返回SignCert和EncCert以及加密密钥对打包数据的数据容器
     * @throws InvalidParameterException 参数不合法
     * @throws WCSPException             操作异常
     */
    public default SignAndEncCertHolder updateSignAndEncCert(final BigInteger sn, final byte[] csrData, final Instant notBefore,
            final Instant notAfter) throws InvalidParameterException, WCSPException {
        // sn is the SN of the signing certificate; the paired encryption certificate is replaced
        // along with it. Extensions are null, as above.
        return this.updateSignAndEncCert(sn, csrData, notBefore, notAfter, null);
    }

    /**
     * 申请签名证书（授权机构级）
     *
     * @param csrData    PEM编码的PKCS#10格式的CSR数据
     * @param notBefore 起始时间
     * @param notAfter  失效时间
     * @param extensions 证书扩展数据
     * @return 返回SignCert数据容器
     * @throws InvalidParameterException 参数不合法
     * @throws WCSPException             操作异常
     */
    public abstract SignCertHolder issueSignCert(final byte[] csrData, final Instant notBefore,
            final Instant notAfter, final byte[] extensions)
            throws InvalidParameterException, WCSPException;

    /**
     * 申请签名，加密证书并返回服务端生成的加密密钥对（授权机构级）
     *
     * @param csrData              PEM编码的PKCS#10格式的CSR数据
     * @param notBefore            起始时间
     * @param notAfter             失效时间
     * @param extensions           证书扩展数据
     * @return 返回SignCert和EncCert以及加密密钥对打包数据的数据容器
     * @throws InvalidParameterException 参数不合法
     * @throws WCSPException             操作异常
     */
    public abstract SignAndEncCertHolder issueSignAndEncCert(final byte[] csrData, final Instant notBefore,
            final Instant notAfter, final byte[] extensions) throws InvalidParameterException, WCSPException;

    /**
     * 更新签名证书（授权机构级）
     *
     * <p>重新签发SignCert并以新SignCert代替原SignCert</p>
     *
     * @param signSN   原签名证书SN
     * @param csrData    PEM编码的PKCS#10格式的CSR数据
     * @param notBefore 起始时间
     * @param notAfter  失效时间
     * @param extensions 证书扩展数据
     * @return 返回SignCert数据容器
     * @throws InvalidParameterException 参数不合法
     * @throws WCSPException             操作异常
     */
    public abstract SignCertHolder updateSignCert(final BigInteger signSN, final byte[] csrData, final Instant notBefore,
            final Instant notAfter, final byte[] extensions) throws InvalidParameterException, WCSPException;

    /**
     * 更新签名和加密证书（授权机构级）
     *
     * <p>重新签发SignCert和EncCert并替换原有证书</p>
     *
     * @param sn                   原签名证书SN
     * @param csrData              PEM编码的PKCS#10格式的CSR数据
     * @param notBefore            起始时间
     * @param notAfter             失效时间
     * @param extensions           证书扩展数据
     * @return 返回SignCert和EncCert以及加密密钥对打包数据的数据容器
     * @throws InvalidParameterException 参数不合法
     * @throws WCSPException             操作异常
     */
    public abstract SignAndEncCertHolder updateSignAndEncCert(final BigInteger sn, final byte[] csrData, final Instant notBefore,
            final Instant notAfter, final byte[] extensions) throws InvalidParameterException, WCSPException;

    /**
     * 延长签名证书有效期（授权机构级）
     *
     * @param signSN   原签名证书SN
     * @param notAfter 失效时间
     * @return 返回SignCert数据容器
     * @throws WCSPException 操作异常
     */
    public abstract SignCertHolder delaySignCert(final BigInteger signSN, final Instant notAfter) throws WCSPException;

    /**
     * 延长签名和加密证书有效期（授权机构级）
     *
     * @param sn                   原签名证书SN
     * @param notAfter             失效时间
     * @return 返回SignCert和EncCert以及加密密钥对打包数据的数据容器
     * @throws WCSPException 操作异常
     */
    public abstract SignAndEncCertHolder delaySignAndEncCert(final BigInteger sn, final Instant notAfter) throws WCSPException;

    /**
     * 冻结签名证书（授权机构级）。
     *
     * @param signSN 引用源证书SN
     * @throws WCSPException 操作异常
     */
    public abstract void freezeSignCert(final BigInteger signSN) throws WCSPException;

    /**
     * 冻结签名和加密证书（授权机构级）。
     *
     * @param sn 签名证书SN
     * @throws WCSPException 操作异常
     */
    public abstract void freezeSignAndEncCert(final BigInteger sn) throws WCSPException;

    /**
     * 解冻签名证书（授权机构级）。
     *
     *
     * <p>
     * 相关证书解冻后是否延长失效时间由实现决定。
     * </p>
     *
     * @param signSN 引用源证书SN
     * @throws WCSPException 操作异常
     */
    public abstract void unfreezeSignCert(final BigInteger signSN) throws WCSPException;

    /**
     * 解冻签名和加密证书（授权机构级）。
     *
     *
     * <p>
     * 相关证书解冻后是否延长失效时间由实现决定。
     * </p>
     *
     * @param sn 签名证书SN
     * @throws WCSPException 操作异常
     */
    public abstract void unfreezeSignAndEncCert(final BigInteger sn) throws WCSPException;

    /**
     * 撤销签名证书（授权机构级）
     *
     * @param signSN 引用源证书SN
     * @param crlReason 撤销原因
     * @throws WCSPException 操作异常
     */
    public abstract void revokeSignCert(final BigInteger signSN, final CRLReason crlReason) throws WCSPException;

    /**
     * 撤销签名证书和与之对应的加密证书（授权机构级）
     *
     * <p>撤销SignCert的同时，同时撤销对应的EncCert</p>
     *
     * @param sn 签名证书SN
     * @param crlReason 撤销原因
     * @throws WCSPException 操作异常
     */
    public abstract void revokeSignAndEncCert(final BigInteger sn, final CRLReason crlReason) throws WCSPException;

    /**
     * 恢复签名加密证书（授权机构级）。
     *
     *
     * <p>
     * 恢复SignCertSN所对应的加密证书时需要同时传给CAService一个用加密证书公钥加密的加密密钥对数据。
     * </p>
     *
     * <p>
     * 通常EnvelopedEncKeyPairData数据是通过issueSignAndEncCert()方法获得。
     * </p>
     *
     * @param sn 签名证书SN
     * @param envelopedEncKeyPairData 用加密证书公钥加密的加密密钥对数据
     * @return 返回恢复后的加密证书
     * @throws WCSPException 操作异常
     */
    public abstract SignAndEncCertHolder restoreSignAndEncCert(final BigInteger sn, final byte[] envelopedEncKeyPairData) throws WCSPException;

    /**
     * 验证证书有效性
     *
     * @param signSN 签名证书SN
     * @return 返回证书状态
     * @throws WCSPException 操作异常
     */
    public abstract CertStatus checkCertVaild(final BigInteger signSN) throws WCSPException;

    /**
     * 获取证书链.
     *
     * <p>
     * 取得全部相关证书链，用于本地交换时获得完整证书链。
     * </p>
     *
     * @return 证书链
     * @throws WCSPException 操作异常
     */
    public abstract byte[] getCertChain() throws WCSPException;

    /**
     * PKCS10CertificationRequest生成方法描述.
     */
    public interface PKCS10CSRequestBuilder {
        /**
         * 添加属性信息
         *
         * @param attrName  属性名称
         * @param attrValue 属性值
         * @return 返回当前实例供链式调用
         */
        public PKCS10CSRequestBuilder addAttribute(final String attrName, final String attrValue);

        /**
         * 添加属性信息
         *
         * @param attrName   属性名称
         * @param attrValues 属性值列表
         * @return 返回当前实例供链式调用
         */
        public PKCS10CSRequestBuilder addAttribute(final String attrName, final String[] attrValues);

        /**
         * 添加属性信息
         *
         * @param attrName  属性名称
         * @param attrValue 属性值
         * @return 返回当前实例供链式调用
         */
        public PKCS10CSRequestBuilder addAttribute(final String attrName, final byte[] attrValue);

        /**
         * 添加属性信息
         *
         * @param attrName   属性名称
         * @param attrValues 属性值列表
         * @return 返回当前实例供链式调用
         */
        public PKCS10CSRequestBuilder addAttribute(final String attrName, final byte[][] attrValues);

        /**
         * 基于指定的公私钥和主体信息生成并返回对应的PEM编码的PKCS10证书请求
         *
         * @param key 目标公私钥
         * @param subjectDName 主体甄别名
         * @return 证书请求对应的PEM编码
         * @throws InvalidKeyException 不适用的公私钥
         * @throws WCSPException    操作异常
         */
        public byte[] build(final KeyPair key, final String subjectDName)
                throws InvalidKeyException, WCSPException;

        /**
         * 基于指定的公私钥和主体信息生成并返回对应的PEM编码的PKCS10证书请求
         *
         * @param key          目标公私钥
         * @param subjectDName 主体甄别名
         * @return 证书请求对应的PEM编码
         * @throws InvalidKeyException 不适用的公私钥
         * @throws WCSPException    操作异常
         */
        public byte[] build(final KeyPair key, final X501DName subjectDName)
                throws InvalidKeyException, WCSPException;
    }
}
