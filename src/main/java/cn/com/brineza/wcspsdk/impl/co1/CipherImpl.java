/*
 * Binds a cipher object to a key handle. init first resolves an algorithm descriptor for the given
 * key, then obtains hCipherKey. It either borrows the handle of a key object from this package or
 * asks the CO service for a new one from an SM9 identity, a KMS key id, or exported SM2 public key
 * data. Subclasses read hCipherKey() and algorithmVO() after init. close() releases only the
 * handles this object opened itself and then clears the field.
 */
package cn.com.brineza.wcspsdk.impl.co1;

import cn.com.brineza.wcspsdk.InvalidKeyException;
import cn.com.brineza.wcspsdk.InvalidParameterException;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.co.AlgorithmParameterSpec;
import cn.com.brineza.wcspsdk.baseservice.co.AsymmetricKey;
import cn.com.brineza.wcspsdk.baseservice.co.CipherKey;
import cn.com.brineza.wcspsdk.baseservice.co.Identifier;
import cn.com.brineza.wcspsdk.baseservice.co.PrivateKey;
import cn.com.brineza.wcspsdk.baseservice.co.PublicKey;
import cn.com.brineza.wcspsdk.baseservice.co.SecretKey;
import cn.com.brineza.wcspsdk.baseservice.km.KMKey;
import cn.com.brineza.wcspsdk.impl.base.Utils;
import cn.com.brineza.wcspsdk.impl.base.WCSPCO1;
import cn.com.brineza.wcspsdk.impl.jni.COServiceJNI;
import cn.com.brineza.wcspsdk.impl.jni.JNIUtils;
import cn.com.brineza.wcspsdk.util.ConversionUtils;

/**
 * Definition of class CipherImpl
 */
abstract class CipherImpl extends COObjectImpl {

    public CipherKey cipherKey() {
        return cipherKey;
    }

    //----------------------------------------------------------------

    @Override
    public void close() {

        // 需要释放加密密钥对象绑定的上下文句柄
        if (0L != hCipherKey) {
            try {
                // Handles from AsymmetricKeyImpl and SecretKeyImpl belong to those key objects, so
                // only handles opened during init are closed here; close errors are swallowed.
                if (!(cipherKey instanceof AsymmetricKeyImpl) && !(cipherKey instanceof SecretKeyImpl)) {
                    // CO服务 - 关闭加密密钥句柄
                    WCSPCO1.WCSP_CO1_CloseHandle(hCipherKey);
                }
            } catch (Exception e/*ignore*/) {}
            // Cleared even if closing failed, so a second close() does nothing.
            hCipherKey = 0L;
        }

        super.close();
    }

    //----------------------------------------------------------------

    CipherImpl(String algorithm, COServiceImpl coService) {
        super(algorithm, coService);
    }

    /**
     * The parameter and key are recorded before any service call, so they stay set even when init
     * later throws.
     */
    void init(AsymmetricKey asymmetricKey, AlgorithmParameterSpec parameter)
            throws InvalidParameterException, InvalidKeyException, WCSPException {

        // 记录算法参数
        parameter(parameter);

        // 记录非对称密钥对象
        this.cipherKey = asymmetricKey;

        // 生成算法标识
        this.algorithmVO = Utils.newCipherAlgorithmVO(asymmetricKey, algorithm(), parameter);
        // An id of 0 means no descriptor was found for the real key. The lookup is then retried
        // with a FakeKey named SM9 for Identifier keys and SM2 for all others.
        if (0 == algorithmVO.id) {
            if (asymmetricKey instanceof Identifier)
                this.algorithmVO = Utils.newCipherAlgorithmVO((AsymmetricKey)new FakeKey("SM9"), algorithm(), parameter);
            else
                this.algorithmVO = Utils.newCipherAlgorithmVO((AsymmetricKey)new FakeKey("SM2"), algorithm(), parameter);
        }

        // 获取接口算法标识
        final int algorithmId = Utils.getCO1AlgorithmId(algorithmVO);

        // Checked before PublicKey and PrivateKey because AsymmetricKeyImpl implements both; its
        // existing handle is reused, not duplicated.
        if (asymmetricKey instanceof AsymmetricKeyImpl) {
            hCipherKey = ((AsymmetricKeyImpl)asymmetricKey).handle();
        } else if (asymmetricKey instanceof PublicKey) {
            // For any other key that implements PublicKey, this branch wins over PrivateKey, and
            // within it Identifier is tested before KMKey.
            if (asymmetricKey instanceof Identifier) {
                // 记录公钥相关的SM9标识对象
                Identifier identifier = (Identifier)asymmetricKey;
                // CO服务 - 获取SM9公钥句柄（公钥使用用途）
                final long[] phPublicKey = new long[]{0L};
                // Passes usage 1 together with the identity's version and identity; the SM9
                // private key lookup below passes the same usage value.
                Utils.WCSP_LOG_D("wcsp_CO_GetPublicKeyHandleFromSM9IdByVersion IN hCOService[{}{}] algorithmId[{}{}] usage[{}] version[{}] identity[{}]",
                        "0x", service().handle(), "0x", algorithmId, 1, identifier.version(), identifier.identity());
                JNIUtils.WCSP_CHECK("wcsp_CO_GetPublicKeyHandleFromSM9IdByVersion",
                        COServiceJNI.wcsp_CO_GetPublicKeyHandleFromSM9IdByVersion(service().handle(), algorithmId, 1,
                                identifier.version(), identifier.identity(), phPublicKey));
                Utils.WCSP_LOG_D("wcsp_CO_GetPublicKeyHandleFromSM9IdByVersion OUT hPublicKey[{}{}]", "0x", phPublicKey[0]);
                hCipherKey = phPublicKey[0];
            } else if (asymmetricKey instanceof KMKey) {
                KMKey kmKey = (KMKey)asymmetricKey;
                // CO服务 - 获取KMS用户密钥公钥句柄（公钥使用用途）
                final long[] phPublicKey = new long[]{0L};
                Utils.WCSP_LOG_D("wcsp_CO_GetPublicKeyHandleFromKms IN hCOService[{}{}] publicKeyId[{}]",
                        "0x", service().handle(), kmKey.keyId());
                JNIUtils.WCSP_CHECK("wcsp_CO_GetPublicKeyHandleFromKms",
                        COServiceJNI.wcsp_CO_GetPublicKeyHandleFromKms(service().handle(), kmKey.keyId(), phPublicKey));
                Utils.WCSP_LOG_D("wcsp_CO_GetPublicKeyHandleFromKms OUT hPublicKey[{}{}]", "0x", phPublicKey[0]);
                hCipherKey = phPublicKey[0];
            } else {
                // CO服务 - 导入SM2公钥（公钥使用用途）
                final long[] phPublicKey = new long[]{0L};
                // The key data is fetched and converted to GM/T 0016 form twice, once for the log
                // line and once for the import call.
                Utils.WCSP_LOG_D("wcsp_CO_GetPublicKeyHandleFromData IN hCOService[{}{}] publicKeyData[{}]",
                        "0x", service().handle(), ConversionUtils.SM2PublicKeyData.toGMT0016(((PublicKey)asymmetricKey).getKeyData()));
                JNIUtils.WCSP_CHECK("wcsp_CO_GetPublicKeyHandleFromData",
                        COServiceJNI.wcsp_CO_GetPublicKeyHandleFromData(service().handle(), ConversionUtils.SM2PublicKeyData.toGMT0016(((PublicKey)asymmetricKey).getKeyData()), phPublicKey));
                Utils.WCSP_LOG_D("wcsp_CO_GetPublicKeyHandleFromData OUT hPublicKey[{}{}]", "0x", phPublicKey[0]);
                hCipherKey = phPublicKey[0];
            }
        } else if (asymmetricKey instanceof PrivateKey) {
            if (asymmetricKey instanceof Identifier) {
                // 记录私钥相关的SM9标识对象
                Identifier identifier = (Identifier)asymmetricKey;
                // CO服务 - 获取SM9私钥句柄（私钥使用用途）
                final long[] phPrivateKey = new long[]{0L};
                Utils.WCSP_LOG_D("wcsp_CO_GetPrivateKeyHandleFromSM9IdByVersion IN hCOService[{}{}] algorithmId[{}{}] usage[{}] version[{}] identity[{}]",
                        "0x", service().handle(), "0x", algorithmId, 1, identifier.version(), identifier.identity());
                JNIUtils.WCSP_CHECK("wcsp_CO_GetPrivateKeyHandleFromSM9IdByVersion",
                        COServiceJNI.wcsp_CO_GetPrivateKeyHandleFromSM9IdByVersion(service().handle(), algorithmId, 1,
                                identifier.version(), identifier.identity(), phPrivateKey));
                Utils.WCSP_LOG_D("wcsp_CO_GetPrivateKeyHandleFromSM9IdByVersion OUT hPrivateKey[{}{}]", "0x", phPrivateKey[0]);
                hCipherKey = phPrivateKey[0];
            } else if (asymmetricKey instanceof KMKey) {
                KMKey kmKey = (KMKey)asymmetricKey;
                // CO服务 - 获取KMS用户密钥私钥句柄（私钥使用用途）
                final long[] phPrivateKey = new long[]{0L};
                Utils.WCSP_LOG_D("wcsp_CO_GetPrivateKeyHandleFromKms IN hCOService[{}{}] privateKeyId[{}]",
                        "0x", service().handle(), kmKey.keyId());
                JNIUtils.WCSP_CHECK("wcsp_CO_GetPrivateKeyHandleFromKms",
                        COServiceJNI.wcsp_CO_GetPrivateKeyHandleFromKms(service().handle(), kmKey.keyId(), phPrivateKey));
                Utils.WCSP_LOG_D("wcsp_CO_GetPrivateKeyHandleFromKms OUT hPrivateKey[{}{}]", "0x", phPrivateKey[0]);
                hCipherKey = phPrivateKey[0];
            } else {
                // Private keys can only come from an SM9 identity or a KMS key id; no path imports
                // private key bytes.
                throw new InvalidKeyException("Invalid asymmetricKey object");
            }
        } else {
            // A key that is not an AsymmetricKeyImpl, PublicKey or PrivateKey is rejected.
            throw new InvalidKeyException("Invalid asymmetricKey object");
        }
    }

    /**
     * Symmetric counterpart of the asymmetric init: it records the parameter and key, resolves the
     * descriptor with a FakeKey named SM4 as the fallback when the id is 0, and then takes the
     * handle.
     */
    void init(SecretKey secretKey, AlgorithmParameterSpec parameter)
            throws InvalidParameterException, InvalidKeyException, WCSPException {

        // 记录算法参数
        parameter(parameter);

        // 记录对称密钥对象
        this.cipherKey = secretKey;

        // 生成算法标识
        this.algorithmVO = Utils.newCipherAlgorithmVO(secretKey, algorithm(), parameter);
        if (0 == algorithmVO.id) {
            this.algorithmVO = Utils.newCipherAlgorithmVO((SecretKey)new FakeKey("SM4"), algorithm(), parameter);
        }

        // 获取接口算法标识
        final int algorithmId = Utils.getCO1AlgorithmId(algorithmVO);

        // A SecretKeyImpl lends its own handle, which close() leaves open.
        if (secretKey instanceof SecretKeyImpl) {
            hCipherKey = ((SecretKeyImpl)secretKey).handle();
        } else if (secretKey instanceof KMKey) {
            KMKey kmKey = (KMKey)secretKey;
            // CO服务 - 导入KMS会话密钥（对称密钥使用用途）
            final long[] phSecretKey = new long[]{0L};
            // KMS keys are imported as a session key through the CO1 wrapper with the resolved
            // algorithm id; close() later closes this handle.
            WCSPCO1.WCSP_CO1_ImportSessionKeyFromKms(service().handle(), algorithmId, kmKey.keyId(), phSecretKey);
            hCipherKey = phSecretKey[0];
        } else {
            throw new InvalidKeyException("Invalid secretKey object");
        }
    }

    //----------------------------------------------------------------

    long hCipherKey() {
        // Zero before init and after close().
        return this.hCipherKey;
    }

    Utils.AlgorithmVO algorithmVO() {
        return this.algorithmVO;
    }

    //----------------------------------------------------------------

    private long hCipherKey = 0L;

    /**
     * Null until an init overload runs.
     */
    private Utils.AlgorithmVO algorithmVO = null;

    /**
     * Holds the AsymmetricKey or SecretKey passed to init; close() checks its class to decide who
     * owns hCipherKey.
     */
    private CipherKey cipherKey = null;
}
