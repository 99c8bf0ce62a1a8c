/*
 * Base for cipher objects: init binds an asymmetric or secret key, builds the algorithm descriptor
 * and resolves a native key handle. Subclasses read that handle and descriptor through
 * hCipherKey() and algorithmVO() in their operations, then call updateKMKeyVersion. init must run
 * before any operation. close releases the handle only when init opened it rather than borrowing
 * it from a key object.
 */
package cn.com.brineza.wcspsdk.impl.co;

import cn.com.brineza.wcspsdk.InvalidKeyException;
import cn.com.brineza.wcspsdk.InvalidParameterException;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.co.AlgorithmParameterSpec;
import cn.com.brineza.wcspsdk.baseservice.co.AsymmetricKey;
import cn.com.brineza.wcspsdk.baseservice.co.CipherKey;
import cn.com.brineza.wcspsdk.baseservice.co.Identifier;
import cn.com.brineza.wcspsdk.baseservice.co.PublicKey;
import cn.com.brineza.wcspsdk.baseservice.co.SecretKey;
import cn.com.brineza.wcspsdk.impl.base.Utils;
import cn.com.brineza.wcspsdk.impl.base.WCSP;
import cn.com.brineza.wcspsdk.impl.base.WCSPCO;
import cn.com.brineza.wcspsdk.impl.km.KMInternalKey;

abstract class CipherImpl extends COObjectImpl {
    public CipherKey cipherKey() {
        return cipherKey;
    }

    @Override
    public void close() {
        // Handles taken from AsymmetricKeyImpl or SecretKeyImpl belong to those keys and stay
        // open; KM, certificate and key-data handles were opened by init and are closed here.
        // Errors are ignored and the field is zeroed, so repeated close has no effect.
        if (0 != hCipherKey) {
            try {
                if (!(cipherKey instanceof AsymmetricKeyImpl
                        || cipherKey instanceof SecretKeyImpl)) {
                    WCSPCO.WCSP_CO_CloseKeyHandle(hCipherKey);
                }
            } catch (Exception ignored) {
            }
        }
        hCipherKey = 0;
        super.close();
    }

    CipherImpl(String algorithm, COServiceImpl coService) {
        super(algorithm, coService);
    }

    void init(AsymmetricKey asymmetricKey, AlgorithmParameterSpec parameter)
            throws InvalidParameterException, InvalidKeyException,
            WCSPException {

        // These fields are set before the handle lookup, so if the lookup throws they already hold
        // the new key while hCipherKey keeps its earlier value.
        parameter(parameter);
        this.cipherKey = asymmetricKey;
        this.algorithmVO = Utils.newCipherAlgorithmVO(asymmetricKey, algorithm(),
                parameter);

        if (asymmetricKey instanceof AsymmetricKeyImpl) {
            hCipherKey = ((AsymmetricKeyImpl) asymmetricKey).handle();
        } else if (asymmetricKey instanceof Identifier) {
            throw new UnsupportedOperationException();
        } else if (asymmetricKey instanceof KMInternalKey) {
            KMInternalKey kmInternalKey = (KMInternalKey) asymmetricKey;
            long[] phKeyPair = new long[]{0};
            WCSPCO.WCSP_CO_GetKeyPairHandleFromKM(this.service()
                            .handle(), kmInternalKey.nameTypeId(),
                    kmInternalKey.name(), kmInternalKey.version(), phKeyPair);
            this.hCipherKey = phKeyPair[0];
            // A version below 1 marks the KM key's version as unknown; it is read back after the
            // first successful operation.
            this.unknownKMKeyVersion = kmInternalKey.version() < 1;
        } else if (asymmetricKey instanceof PublicKey) {
            if (asymmetricKey instanceof CertPublicKey) {
                try {
                    long[] phPublicKey = new long[]{0};
                    WCSPCO.WCSP_CO_GetPublicKeyHandleFromCert(
                            this.service().handle(),
                            ((CertPublicKey) asymmetricKey).getCertData(),
                            phPublicKey);
                    this.hCipherKey = phPublicKey[0];
                    // Returning here skips the key-data import; only WCSP_RC_UNSUPPORTED_OPERATION
                    // from the certificate lookup falls through to it.
                    return;
                } catch (WCSPException e) {
                    if (WCSP.WCSP_RC_UNSUPPORTED_OPERATION != e
                            .getErrorCode()) {
                        throw e;
                    }
                }
            }
            // Unlike getKeyHelper, this path lets an InvalidParameterException from the import
            // propagate unchanged, as init declares.
            Utils.AlgorithmVO publicKeyAlgorithmVO = Utils
                    .newAsymmetricKeyAlgorithmVO(asymmetricKey.algorithm(),
                            asymmetricKey.algorithmParameter());
            long[] phPublicKey = new long[]{0};
            WCSPCO.WCSP_CO_GetPublicKeyHandleFromData(this
                            .service().handle(), publicKeyAlgorithmVO,
                    ((PublicKey) asymmetricKey).getKeyData(), phPublicKey);
            this.hCipherKey = phPublicKey[0];
        } else {
            throw new InvalidKeyException("Invalid asymmetricKey object");
        }
    }

    void init(SecretKey secretKey, AlgorithmParameterSpec parameter)
            throws InvalidParameterException, InvalidKeyException,
            WCSPException {
        parameter(parameter);
        this.cipherKey = secretKey;
        this.algorithmVO = Utils.newCipherAlgorithmVO(secretKey, algorithm(),
                parameter);

        if (secretKey instanceof SecretKeyImpl) {
            this.hCipherKey = ((SecretKeyImpl) secretKey).handle();
        } else if (secretKey instanceof KMInternalKey) {
            KMInternalKey kmInternalKey = (KMInternalKey) secretKey;
            long[] phSecretKey = new long[]{0};
            WCSPCO.WCSP_CO_GetSecretKeyHandleFromKM(this.service()
                            .handle(), kmInternalKey.nameTypeId(),
                    kmInternalKey.name(), kmInternalKey.version(), phSecretKey);
            this.hCipherKey = phSecretKey[0];
            this.unknownKMKeyVersion = kmInternalKey.version() < 1;
        } else {
            throw new InvalidKeyException("Invalid secretKey object");
        }
    }

    void updateKMKeyVersion() throws WCSPException {
        // The cast holds because the flag is set only in the KM branches, where cipherKey is a
        // KMInternalKey; clearing the flag afterwards makes later calls skip the native query.
        if (this.unknownKMKeyVersion) {
            int[] pVersion = new int[]{0};
            WCSPCO
                    .WCSP_CO_GetKMKeyVersion(this.hCipherKey, pVersion);
            ((KMInternalKey) this.cipherKey).version(pVersion[0]);
            this.unknownKMKeyVersion = false;
        }
    }

    long hCipherKey() {
        return hCipherKey;
    }

    Utils.AlgorithmVO algorithmVO() {
        return algorithmVO;
    }

    private boolean unknownKMKeyVersion = false;
    /**
     * Zero means no handle is held; close resets it to zero.
     */
    private long hCipherKey = 0;
    private Utils.AlgorithmVO algorithmVO = null;
    private CipherKey cipherKey = null;
}
