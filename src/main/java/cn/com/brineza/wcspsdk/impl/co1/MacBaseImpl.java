/*
 * Shared base for MAC objects: it resolves the MAC algorithm from the key and parameters and
 * obtains a native key handle. init() must run before subclasses use hSecretKey() or
 * algorithmVO(). A SecretKeyImpl lends its own handle. A KMKey is imported into a new session
 * handle that this object then owns and closes.
 */
package cn.com.brineza.wcspsdk.impl.co1;

import cn.com.brineza.wcspsdk.InvalidKeyException;
import cn.com.brineza.wcspsdk.InvalidParameterException;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.co.AlgorithmParameterSpec;
import cn.com.brineza.wcspsdk.baseservice.co.SecretKey;
import cn.com.brineza.wcspsdk.baseservice.km.KMKey;
import cn.com.brineza.wcspsdk.impl.base.Utils;
import cn.com.brineza.wcspsdk.impl.base.WCSP;
import cn.com.brineza.wcspsdk.impl.base.WCSPCO1;

abstract class MacBaseImpl extends COObjectImpl {
    /**
     * Only the SM4 MAC id is known here, giving 16 bytes; any other id throws.
     */
    public int getMacLength() {
        switch (algorithmVO.id) {
            case WCSP.WCSP_SGD_SM4_MAC:
                return 0x10;
            default:
                throw new UnsupportedOperationException();
        }
    }

    public SecretKey secretKey() {
        return secretKey;
    }

    /**
     * The instanceof test separates borrowed handles from handles imported in init(), so a
     * borrowed handle is closed only once, by its key. The field is zeroed either way before the
     * parent close runs.
     */
    @Override
    public void close() {
        if (0 != hSecretKey) {
            try {
                // Handles owned by a SecretKeyImpl are closed by the key itself
                if (!(secretKey instanceof SecretKeyImpl)) {
                    WCSPCO1.WCSP_CO1_CloseHandle(hSecretKey);
                }
            } catch (Exception ignored) {
            }
            hSecretKey = 0;
        }
        super.close();
    }

    MacBaseImpl(String algorithm, COServiceImpl coService) {
        super(algorithm, coService);
    }

    /**
     * Order matters: algorithmVO must be resolved before the algorithm id is derived for the KMS
     * import. The key and parameter are stored before the key type is checked, so an unsupported
     * key still leaves them set when InvalidKeyException is thrown.
     */
    void init(SecretKey secretKey, AlgorithmParameterSpec parameter) throws InvalidParameterException, InvalidKeyException, WCSPException {
        this.parameter(parameter);
        this.secretKey = secretKey;
        this.algorithmVO = Utils.newMacAlgorithmVO(secretKey, this.algorithm(), parameter);
        // Fall back to SM4 when the key's algorithm could not be resolved
        if (0 == algorithmVO.id) {
            algorithmVO = Utils.newMacAlgorithmVO(new FakeKey("SM4"), this.algorithm(), parameter);
        }
        // The id is only used by the KMS import branch below.
        int algorithmId = Utils.getCO1AlgorithmId(algorithmVO);
        if (secretKey instanceof SecretKeyImpl) {
            this.hSecretKey = ((SecretKeyImpl) secretKey).handle();
        } else if (secretKey instanceof KMKey) {
            KMKey kmKey = (KMKey) secretKey;
            // One-element array used as an out-parameter; the native call writes the new handle
            // into slot 0.
            long[] phSecretKey = new long[]{0};
            WCSPCO1.WCSP_CO1_ImportSessionKeyFromKms(service().handle(), algorithmId, kmKey.keyId(), phSecretKey);
            this.hSecretKey = phSecretKey[0];
        } else {
            throw new InvalidKeyException("Invalid secretKey object");
        }
    }

    long hSecretKey() {
        return hSecretKey;
    }

    Utils.AlgorithmVO algorithmVO() {
        return algorithmVO;
    }

    private long hSecretKey = 0;
    private Utils.AlgorithmVO algorithmVO = null;
    private SecretKey secretKey = null;
}
