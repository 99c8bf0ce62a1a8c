/*
 * Turns a public or private key into a native key handle for asymmetric operations, and chooses
 * the route by key type. Internal key objects lend their own handle, key-management keys are
 * looked up by id, SM9 identifiers by version and identity, and other public keys by raw key data.
 * Each route first checks the algorithm, mode and key algorithm through getAlgorithmId. Subclasses
 * call init before they use hPublicKey or hPrivateKey. close releases only the handles this class
 * opened itself and zeroes both fields, so a second close does nothing.
 */
package cn.com.brineza.wcspsdk.impl.co;

import cn.com.brineza.wcspsdk.InvalidKeyException;
import cn.com.brineza.wcspsdk.InvalidParameterException;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.co.Identifier;
import cn.com.brineza.wcspsdk.baseservice.co.Key;
import cn.com.brineza.wcspsdk.baseservice.co.PrivateKey;
import cn.com.brineza.wcspsdk.baseservice.co.PublicKey;
import cn.com.brineza.wcspsdk.baseservice.km.KMPrivateKey;
import cn.com.brineza.wcspsdk.baseservice.km.KMPublicKey;
import cn.com.brineza.wcspsdk.impl.base.Utils;
import cn.com.brineza.wcspsdk.impl.base.WCSPCO;
import cn.com.brineza.wcspsdk.impl.jni.COServiceJNI;
import cn.com.brineza.wcspsdk.impl.jni.JNIUtils;

/**
 * 非对称密码实现对象抽象基类
 */
abstract class AsymCipherImpl extends COObjectImpl {
    /**
     * Asymmetric objects have no IV or padding, so both accessors always throw.
     */
    public byte[] iv() {
        throw new UnsupportedOperationException();
    }

    public String padding() {
        throw new UnsupportedOperationException();
    }

    public String mode() {
        return mode;
    }

    /**
     * 构造函数
     *
     * @param mode 加密运算模式
     * @param algorithm 非对称算法
     * @param coService 密码服务对象实现
     */
    AsymCipherImpl(String mode, String algorithm, COServiceImpl coService) {
        super(algorithm, coService);
        // Checked after super, so an empty algorithm is reported before an empty mode.
        if (null == mode || mode.isEmpty()) {
            throw new IllegalArgumentException("Argument \"mode\" is null");
        }
        this.mode = mode;
    }

    /**
     * 初始化非对称密码实现对象(使用公钥)
     *
     * @param publicKey 公钥
     * @throws InvalidParameterException 未支持的非对称运算模式
     * @throws InvalidKeyException 公钥不正确
     * @throws WCSPException 初始化非对称密码对象失败
     */
    void init(PublicKey publicKey) throws InvalidParameterException, InvalidKeyException, WCSPException {
        if (null == publicKey) {
            throw new IllegalArgumentException("Argument \"publicKey\" is null");
        }

        // An internal key already owns a native handle, which is borrowed rather than opened, so
        // close must not release it.
        if (publicKey instanceof PublicKeyImpl) { // 内部公钥实现
            // Called only for its checks; the returned ID is not needed because the handle already
            // exists.
            getAlgorithmId(publicKey);
            hPublicKey = ((PublicKeyImpl) publicKey).handle();
        } else if (publicKey instanceof KMPublicKey) { // 密钥管理公钥实现
            // Checks algorithm, mode and key algorithm before the lookup; on failure it throws and
            // leaves hPublicKey unchanged.
            getAlgorithmId(publicKey);

            // Single-slot out-parameter that the native call fills with the new handle.
            long[] phPublicKey = {0};
            Utils.WCSP_LOG_D("WCSP_CO_GetPublicKeyHandleFromKms IN hCOService[{}{}] publicKeyId[{}]", "0x", service().handle(), ((KMPublicKey) publicKey).keyId());
            // The handle is stored only after WCSP_CHECK returns.
            JNIUtils.WCSP_CHECK("WCSP_CO_GetPublicKeyHandleFromKms",
                    COServiceJNI.wcsp_CO_GetPublicKeyHandleFromKms(service().handle(), ((KMPublicKey) publicKey).keyId(), phPublicKey));
            Utils.WCSP_LOG_D("WCSP_CO_GetPublicKeyHandleFromKms OUT hPublicKey[{}{}]", "0x", phPublicKey[0]);
            hPublicKey = phPublicKey[0];
        } else if (publicKey instanceof Identifier) { // SM9标识公钥实现
            // The Identifier overload yields the numeric algorithm ID that the SM9 lookup needs;
            // for example SM9_ENC with mode ECB gives 264193.
            int uiAlgorithmId = getAlgorithmId((Identifier) publicKey);

            long[] phPublicKey = {0};
            Utils.WCSP_LOG_D("wcsp_CO_GetPublicKeyHandleFromSM9IdByVersion IN hCOService[{}{}] algorithmId[{}{}] usage[{}] version[{}] identity[{}]", "0x", service().handle(), "0x", uiAlgorithmId, 1, ((Identifier) publicKey).version(), ((Identifier) publicKey).identity());
            // Usage is passed as 1, the same value the log line above records.
            JNIUtils.WCSP_CHECK("wcsp_CO_GetPublicKeyHandleFromSM9IdByVersion",
                    COServiceJNI.wcsp_CO_GetPublicKeyHandleFromSM9IdByVersion(service().handle(), uiAlgorithmId,
                            1, ((Identifier) publicKey).version(), ((Identifier) publicKey).identity(), phPublicKey));
            Utils.WCSP_LOG_D("wcsp_CO_GetPublicKeyHandleFromSM9IdByVersion OUT hPublicKey[{}{}]", "0x", phPublicKey[0]);
            hPublicKey = phPublicKey[0];
        } else { // 其他公钥实现
            // Non-identifier keys pass only with algorithm SM2_ENC, mode XOR and key algorithm
            // SM2; the key must then supply getKeyData().
            getAlgorithmId(publicKey);

            long[] phPublicKey = {0};
            Utils.WCSP_LOG_D("WCSP_CO_GetPublicKeyHandleFromData IN hCOService[{}{}] publicKeyData[{}]", "0x", service().handle(), publicKey.getKeyData());
            JNIUtils.WCSP_CHECK("WCSP_CO_GetPublicKeyHandleFromData",
                    COServiceJNI.wcsp_CO_GetPublicKeyHandleFromData(service().handle(), publicKey.getKeyData(), phPublicKey));
            Utils.WCSP_LOG_D("WCSP_CO_GetPublicKeyHandleFromData OUT hPublicKey[{}{}]", "0x", phPublicKey[0]);

            hPublicKey = phPublicKey[0];
        }

        // Stored after the handle, so close can tell borrowed handles from opened ones by the
        // key's type.
        this.publicKey = publicKey;
    }

    /**
     * 初始化非对称密码实现对象(使用私钥)
     *
     * @param privateKey 私钥
     * @throws InvalidParameterException 未支持的非对称运算模式
     * @throws InvalidKeyException 私钥不正确
     * @throws WCSPException 初始化非对称密码对象失败
     */
    void init(PrivateKey privateKey) throws InvalidParameterException, InvalidKeyException, WCSPException {
        if (null == privateKey) {
            throw new IllegalArgumentException("Argument \"privateKey\" is null");
        }

        // Same routing as the public-key init, without the raw key-data route.
        if (privateKey instanceof PrivateKeyImpl) { // 内部私钥实现
            getAlgorithmId(privateKey);
            hPrivateKey = ((PrivateKeyImpl) privateKey).handle();
        } else if (privateKey instanceof KMPrivateKey) { // 密钥管理私钥实现
            getAlgorithmId(privateKey);

            long[] phPrivateKey = {0};
            Utils.WCSP_LOG_D("WCSP_CO_GetPrivateKeyHandleFromKms IN hCOService[{}{}] privateKeyId[{}]", "0x", service().handle(), ((KMPrivateKey) privateKey).keyId());
            JNIUtils.WCSP_CHECK("WCSP_CO_GetPrivateKeyHandleFromKms",
                    COServiceJNI.wcsp_CO_GetPrivateKeyHandleFromKms(service().handle(), ((KMPrivateKey) privateKey).keyId(), phPrivateKey));
            Utils.WCSP_LOG_D("WCSP_CO_GetPrivateKeyHandleFromKms OUT hPrivateKey[{}{}]", "0x", phPrivateKey[0]);
            hPrivateKey = phPrivateKey[0];
        } else if (privateKey instanceof Identifier) { // SM9标识私钥实现
            int uiAlgorithmId = getAlgorithmId((Identifier) privateKey);

            long[] phPrivateKey = {0};
            Utils.WCSP_LOG_D("wcsp_CO_GetPrivateKeyHandleFromSM9IdByVersion IN hCOService[{}{}] algorithmId[{}{}] usage[{}] version[{}] identity[{}]", "0x", service().handle(), "0x", uiAlgorithmId, 1, ((Identifier) privateKey).version(), ((Identifier) privateKey).identity());
            JNIUtils.WCSP_CHECK("wcsp_CO_GetPrivateKeyHandleFromSM9IdByVersion",
                    COServiceJNI.wcsp_CO_GetPrivateKeyHandleFromSM9IdByVersion(service().handle(), uiAlgorithmId,
                            1, ((Identifier) privateKey).version(), ((Identifier) privateKey).identity(), phPrivateKey));
            Utils.WCSP_LOG_D("wcsp_CO_GetPrivateKeyHandleFromSM9IdByVersion OUT hPrivateKey[{}{}]", "0x", phPrivateKey[0]);
            hPrivateKey = phPrivateKey[0];
        } else {
            // Private keys must be internal, key-management or SM9 identifier objects; any other
            // type is refused and hPrivateKey stays unchanged.
            throw new InvalidKeyException("Invalid privateKey object");
        }

        this.privateKey = privateKey;
    }

    /**
     * Zero until init succeeds and again after close; subclasses pass this handle to native calls.
     */
    long hPublicKey() {
        return hPublicKey;
    }

    long hPrivateKey() {
        return hPrivateKey;
    }

    PublicKey publicKey() {
        return publicKey;
    }

    PrivateKey privateKey() {
        return privateKey;
    }

    @Override
    public void close() {
        // Handles obtained from KMS, SM9 or key data were opened here and are closed; a
        // PublicKeyImpl handle belongs to that key and is only forgotten.
        if (0 != hPublicKey) {
            // Errors while releasing are swallowed, so close always goes on to the private key and
            // the superclass.
            try {
                if (!(publicKey instanceof PublicKeyImpl)) {
                    WCSPCO.WCSP_CO_CloseKeyHandle(hPublicKey);
                }
            } catch (Exception e) {
                /* ignored */
            }
            // Zeroed even when the release failed, so a repeat close or finalize does not close it
            // again.
            hPublicKey = 0;
        }

        if (0 != hPrivateKey) {
            try {
                if (!(privateKey instanceof PrivateKeyImpl)) {
                    WCSPCO.WCSP_CO_CloseKeyHandle(hPrivateKey);
                }
            } catch (Exception e) {
                /* ignored */
            }
            hPrivateKey = 0;
        }

        super.close();
    }

    /**
     * 获取算法ID (SM2私钥或公钥实现)
     *
     * @param key 私钥或公钥实现
     * @return 算法ID
     */
    private int getAlgorithmId(Key key) throws InvalidParameterException, InvalidKeyException {
        int uiAlgorithmId;
        // Only algorithm SM2_ENC with mode XOR maps to an ID (133120); any other algorithm or mode
        // throws InvalidParameterException before the key is checked.
        switch (algorithm()) {
            case "SM2_ENC":
                switch (mode) {
                    case "XOR":
                        uiAlgorithmId = 133120;
                        break;
                    default:
                        throw new InvalidParameterException("Invalid mode: " + mode);
                }
                break;
            default:
                throw new InvalidParameterException("Invalid algorithm: " + algorithm());
        }
        // For example, algorithm SM2_ENC, mode XOR and key algorithm SM9 pass the first switch and
        // fail here with InvalidKeyException.
        switch (key.algorithm()) {
            case "SM2":
                break;
            default:
                throw new InvalidKeyException("Invalid key algorithm: " + key.algorithm());
        }
        return uiAlgorithmId;
    }

    /**
     * 获取算法ID (SM9私钥或公钥标识实现)
     *
     * @param key 私钥或公钥标识实现
     * @return 算法ID
     */
    private int getAlgorithmId(Identifier key) throws InvalidParameterException, InvalidKeyException {
        int uiAlgorithmId;
        // SM9_ENC maps XOR to 264192 and ECB to 264193; other modes or algorithms throw
        // InvalidParameterException.
        switch (algorithm()) {
            case "SM9_ENC":
                switch (mode) {
                    case "XOR":
                        uiAlgorithmId = 264192;
                        break;
                    case "ECB":
                        uiAlgorithmId = 264193;
                        break;
                    default:
                        throw new InvalidParameterException("Invalid mode: " + mode);
                }
                break;
            default:
                throw new InvalidParameterException("Invalid algorithm: " + algorithm());
        }
        // The identifier must report algorithm SM9.
        switch (key.algorithm()) {
            case "SM9":
                break;
            default:
                throw new InvalidKeyException("Invalid key algorithm: " + key.algorithm());
        }
        return uiAlgorithmId;
    }

    /**
     * Zero means no handle; close relies on this to skip the release.
     */
    private long hPublicKey = 0; // 公钥句柄
    private long hPrivateKey = 0; // 私钥句柄
    private PublicKey publicKey = null; // 公钥接口
    private PrivateKey privateKey = null; // 私钥接口

    /**
     * Set once in the constructor and checked against the algorithm only when init runs, not at
     * construction.
     */
    private final String mode; // 非对称运算模式
}
