/*
 * Holds the key side of a MAC: it resolves a SecretKey into a native key handle, builds the
 * algorithm value and reports the output length. Subclasses call init(), then use hSecretKey() and
 * algorithmVO() to open a context, then call updateKMKeyVersion().
 */
package cn.com.brineza.wcspsdk.impl.co;

import cn.com.brineza.wcspsdk.InvalidKeyException;
import cn.com.brineza.wcspsdk.InvalidParameterException;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.co.AlgorithmParameterSpec;
import cn.com.brineza.wcspsdk.baseservice.co.SecretKey;
import cn.com.brineza.wcspsdk.impl.base.Utils;
import cn.com.brineza.wcspsdk.impl.base.WCSP;
import cn.com.brineza.wcspsdk.impl.base.WCSPCO;
import cn.com.brineza.wcspsdk.impl.km.KMInternalKey;

abstract class MacBaseImpl extends COObjectImpl {
    // MAC output length in bytes, keyed by native algorithm id
    public int getMacLength() {
        // Any id not listed here throws UnsupportedOperationException.
        switch (algorithmVO.id) {
            case WCSP.WCSP_ALG_HMAC_SM3:
                return 32;
            case WCSP.WCSP_ALG_HMAC_SHA1:
                return 20;
            case WCSP.WCSP_ALG_HMAC_SHA256:
                return 32;
            case WCSP.WCSP_ALG_HMAC_SHA512:
                return 64;
            case WCSP.WCSP_ALG_MAC_ISO8583:
                return 8;
            case WCSP.WCSP_SGD_SM4_MAC:
                return 16;
            default:
                throw new UnsupportedOperationException();
        }
    }

    public SecretKey secretKey() {
        return secretKey;
    }

    /**
     * Only handles fetched from the key manager are closed here. A SecretKeyImpl handle belongs to
     * that key object, which closes it in its own close().
     */
    @Override
    public void close() {
        if (0L != hSecretKey) {
            try {
                if (!(secretKey instanceof SecretKeyImpl)) {
                    WCSPCO.WCSP_CO_CloseKeyHandle(hSecretKey);
                }
            } catch (Exception ignore) {
            }
            hSecretKey = 0L;
        }
        super.close();
    }

    MacBaseImpl(String algorithm, COServiceImpl coService) {
        super(algorithm, coService);
    }

    /**
     * Parameter, key and algorithm value are recorded first. Then a SecretKeyImpl lends its own
     * handle, a KMInternalKey is looked up through the service by name type id, name and version,
     * and any other key type throws InvalidKeyException.
     */
    void init(SecretKey secretKey, AlgorithmParameterSpec parameter) throws InvalidParameterException, InvalidKeyException, WCSPException {
        parameter(parameter);
        this.secretKey = secretKey;
        algorithmVO = Utils.newMacAlgorithmVO(secretKey, algorithm(), parameter);

        if (secretKey instanceof SecretKeyImpl) {
            hSecretKey = ((SecretKeyImpl) secretKey).handle();
        } else if (secretKey instanceof KMInternalKey) {
            KMInternalKey kmInternalKey = (KMInternalKey) secretKey;

            long[] phSecretKey = new long[] {0L};
            WCSPCO.WCSP_CO_GetSecretKeyHandleFromKM(service().handle(), kmInternalKey.nameTypeId(), kmInternalKey.name(), kmInternalKey.version(), phSecretKey);
            hSecretKey = phSecretKey[0];
            // A version below 1 marks it as unknown, to be read back once a context exists.
            unknownKMKeyVersion = kmInternalKey.version() < 1;
        } else {
            throw new InvalidKeyException("Invalid secretKey object");
        }
    }

    /**
     * Queries the version at most once: it writes the result into the KMInternalKey and clears the
     * flag, so later resets skip the query. The cast holds because the flag is set only in the
     * KMInternalKey branch.
     */
    void updateKMKeyVersion() throws WCSPException {
        if (unknownKMKeyVersion) {
            int[] pVersion = new int[] {0};
            WCSPCO.WCSP_CO_GetKMKeyVersion(hSecretKey, pVersion);
            ((KMInternalKey) secretKey).version(pVersion[0]);
            unknownKMKeyVersion = false;
        }
    }

    long hSecretKey() {
        return hSecretKey;
    }

    Utils.AlgorithmVO algorithmVO() {
        return algorithmVO;
    }


    private boolean unknownKMKeyVersion = false;

    private long hSecretKey = 0L;

    private Utils.AlgorithmVO algorithmVO = null;

    private SecretKey secretKey = null;
}
