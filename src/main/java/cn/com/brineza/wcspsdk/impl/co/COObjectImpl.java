/*
 * Base class for CO objects: it holds the algorithm name, an optional parameter spec and the
 * owning service, and turns key objects into native key handles. getKeyHelper picks a handle
 * source by the key's concrete type and wraps the result in a helper whose close decides
 * ownership. A plain KeyHelper closes its handle, a COKeyHelper leaves a handle borrowed from a
 * key object open, and a KMKeyHelper closes its handle and can fill in the key's version. finalize
 * calls close while holding the service's state keeper.
 */
package cn.com.brineza.wcspsdk.impl.co;

import cn.com.brineza.wcspsdk.InvalidKeyException;
import cn.com.brineza.wcspsdk.InvalidParameterException;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.co.AlgorithmParameterSpec;
import cn.com.brineza.wcspsdk.baseservice.co.AsymmetricKey;
import cn.com.brineza.wcspsdk.baseservice.co.COObject;
import cn.com.brineza.wcspsdk.baseservice.co.Identifier;
import cn.com.brineza.wcspsdk.baseservice.co.PublicKey;
import cn.com.brineza.wcspsdk.baseservice.co.SecretKey;
import cn.com.brineza.wcspsdk.impl.ServiceImpl;
import cn.com.brineza.wcspsdk.impl.base.Utils;
import cn.com.brineza.wcspsdk.impl.base.WCSP;
import cn.com.brineza.wcspsdk.impl.base.WCSPCO;
import cn.com.brineza.wcspsdk.impl.km.KMInternalKey;

abstract class COObjectImpl implements COObject {

    @Override
    public String algorithm() {
        return this.algorithm;
    }

    @Override
    public AlgorithmParameterSpec parameter() {
        return this.parameter;
    }

    @Override
    public COServiceImpl service() {
        return coService;
    }

    @Override
    public void close() {
    }

    @Override
    protected void finalize() {
        // The keeper is held for the whole check-and-close and released by try-with-resources;
        // once it reports finalization, close is skipped.
        try (ServiceImpl.StateKeeper keeper = coService.keepState()) {
            if (keeper.hasFinalized()) {
                return;
            }
            close();
        }
    }

    /**
     * Wraps a handle owned by a SecretKeyImpl or AsymmetricKeyImpl, so close is a no-op and the
     * owning key stays usable.
     */
    static class COKeyHelper extends KeyHelper {
        COKeyHelper(long hKey) {
            super(hKey);
        }

        @Override
        public void close() {
        }
    }

    static class KMKeyHelper extends KeyHelper {
        KMKeyHelper(long hKey, KMInternalKey kmInternalKey) {
            super(hKey);
            this.kmInternalKey = kmInternalKey;
        }

        @Override
        void update() throws WCSPException {
            if (this.kmInternalKey.version() < 1) {
                int[] pVersion = new int[]{0};
                WCSPCO.WCSP_CO_GetKMKeyVersion(hKey(), pVersion);
                this.kmInternalKey.version(pVersion[0]);
            }
        }

        private KMInternalKey kmInternalKey;
    }

    static class KeyHelper implements AutoCloseable {
        KeyHelper(long hKey) {
            this.hKey = hKey;
        }

        long hKey() {
            return this.hKey;
        }

        void update() throws WCSPException {
        }

        @Override
        public void close() {
            if (0 != this.hKey) {
                try {
                    WCSPCO.WCSP_CO_CloseKeyHandle(this.hKey);
                } catch (Exception ignored) {
                }
            }
            this.hKey = 0;
        }

        private long hKey = 0;
    }

    static boolean needTrunc(int totalLength, int needLength) {
        // True when needLength is less than half of totalLength
        return (totalLength >> 1) > needLength;
    }

    COObjectImpl(String algorithm, COServiceImpl coService) {
        this.algorithm = algorithm;
        this.coService = coService;
    }

    void parameter(AlgorithmParameterSpec parameter) {
        this.parameter = parameter;
    }

    /**
     * The instanceof order matters because AsymmetricKeyImpl is itself a PublicKey: its own handle
     * must be used before any re-import of its data. The returned helper is AutoCloseable and
     * should be closed after use.
     */
    KeyHelper getKeyHelper(AsymmetricKey asymmetricKey)
            throws InvalidKeyException, WCSPException {

        if (asymmetricKey instanceof AsymmetricKeyImpl) {
            return new COKeyHelper(((AsymmetricKeyImpl) asymmetricKey).handle());
        } else if (asymmetricKey instanceof Identifier) {
            throw new UnsupportedOperationException();
        } else if (asymmetricKey instanceof KMInternalKey) {
            KMInternalKey kmInternalKey = (KMInternalKey) asymmetricKey;
            long[] phKeyPair = new long[]{0};
            // A KM version below 1 is passed through as is; KMKeyHelper.update later reads the
            // handle's version back onto the key.
            WCSPCO.WCSP_CO_GetKeyPairHandleFromKM(
                    this.coService.handle(), kmInternalKey.nameTypeId(),
                    kmInternalKey.name(), kmInternalKey.version(), phKeyPair);
            return new KMKeyHelper(phKeyPair[0], kmInternalKey);
        } else if (asymmetricKey instanceof PublicKey) {
            // The certificate lookup is tried first; only WCSP_RC_UNSUPPORTED_OPERATION falls
            // through to importing the raw key data, and any other error is rethrown.
            if (asymmetricKey instanceof CertPublicKey) {
                try {
                    long[] phPublicKey = new long[]{0};
                    WCSPCO.WCSP_CO_GetPublicKeyHandleFromCert(
                            this.service().handle(),
                            ((CertPublicKey) asymmetricKey).getCertData(),
                            phPublicKey);
                    return new KeyHelper(phPublicKey[0]);
                } catch (WCSPException e) {
                    if (WCSP.WCSP_RC_UNSUPPORTED_OPERATION != e
                            .getErrorCode()) {
                        throw e;
                    }
                }
            }
            try {
                Utils.AlgorithmVO publicKeyAlgorithmVO = Utils
                        .newAsymmetricKeyAlgorithmVO(asymmetricKey.algorithm(),
                                asymmetricKey.algorithmParameter());
                long[] phPublicKey = new long[]{0};
                WCSPCO.WCSP_CO_GetPublicKeyHandleFromData(this
                                .service().handle(), publicKeyAlgorithmVO,
                        ((PublicKey) asymmetricKey).getKeyData(), phPublicKey);
                return new KeyHelper(phPublicKey[0]);
            } catch (InvalidParameterException e) {
                // Parameter errors from building the algorithm descriptor or importing the data
                // are reported as InvalidKeyException.
                throw new InvalidKeyException(e.getMessage());
            }
        } else {
            throw new InvalidKeyException("Invalid asymmetricKey object");
        }
    }

    /**
     * Same dispatch for secret keys: a SecretKeyImpl lends its handle, a KMInternalKey is looked
     * up by name type, name and version, and anything else is rejected.
     */
    KeyHelper getKeyHelper(SecretKey secretKey)
            throws InvalidKeyException, WCSPException {

        if (secretKey instanceof SecretKeyImpl) {
            return new COKeyHelper(((SecretKeyImpl) secretKey).handle());
        } else if (secretKey instanceof KMInternalKey) {
            KMInternalKey kmInternalKey = (KMInternalKey) secretKey;
            long[] phSecretKey = new long[]{0};
            WCSPCO.WCSP_CO_GetSecretKeyHandleFromKM(
                    this.coService.handle(), kmInternalKey.nameTypeId(),
                    kmInternalKey.name(), kmInternalKey.version(), phSecretKey);
            return new KMKeyHelper(phSecretKey[0], kmInternalKey);
        } else {
            throw new InvalidKeyException("Invalid secretKey object");
        }
    }

    /**
     * Set through parameter(...), which CipherImpl.init calls.
     */
    private AlgorithmParameterSpec parameter;
    private final String algorithm;
    private final COServiceImpl coService;

}
