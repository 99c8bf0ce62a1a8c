/*
 * Builds the shared state for signing and verifying: init works out the algorithm descriptor from
 * the key, the algorithm name and the parameter, then gets a native key handle by a route chosen
 * from the key's type. Subclasses read that handle and descriptor through hAsymmetricKey() and
 * algorithmVO() to open their native contexts, so init must succeed before either is used. The
 * handle is either borrowed from an AsymmetricKeyImpl or opened here from an SM9 identity, a KMS
 * key id or raw public key data, and close releases only the handles opened here.
 */
package cn.com.brineza.wcspsdk.impl.co1;

import cn.com.brineza.wcspsdk.InvalidKeyException;
import cn.com.brineza.wcspsdk.InvalidParameterException;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.co.AlgorithmParameterSpec;
import cn.com.brineza.wcspsdk.baseservice.co.AsymmetricKey;
import cn.com.brineza.wcspsdk.baseservice.co.Identifier;
import cn.com.brineza.wcspsdk.baseservice.co.PrivateKey;
import cn.com.brineza.wcspsdk.baseservice.co.PublicKey;
import cn.com.brineza.wcspsdk.baseservice.km.KMKey;
import cn.com.brineza.wcspsdk.impl.base.Utils;
import cn.com.brineza.wcspsdk.impl.base.WCSP;
import cn.com.brineza.wcspsdk.impl.base.WCSPCO1;
import cn.com.brineza.wcspsdk.impl.jni.COServiceJNI;
import cn.com.brineza.wcspsdk.impl.jni.JNIUtils;
import cn.com.brineza.wcspsdk.util.ConversionUtils;

abstract class SignatureImpl extends COObjectImpl {

    /**
     * Reads algorithmVO, so it needs a completed init; both SM2 ids give 128, and any other id
     * throws UnsupportedOperationException.
     */
    public int getSignatureLength() {
        switch (algorithmVO.id) {
            case WCSP.WCSP_SGD_SM2_1:
            case WCSP.WCSP_SGD_SM3_SM2:
                return 128;

            default:
                throw new UnsupportedOperationException();
        }
    }

    /**
     * Casts the key given to init, so it throws ClassCastException when init received a public
     * key.
     */
    public PrivateKey privateKey() {
        return (PrivateKey) asymmetricKey;
    }

    /**
     * Casts the key given to init, so it throws ClassCastException when init received a private
     * key.
     */
    public PublicKey publicKey() {
        return (PublicKey) asymmetricKey;
    }

    @Override
    public void close() {
        // A zero handle means none was opened, which makes a repeated close a no-op.
        if (0 != hAsymmetricKey) {
            try {
                // A handle taken from an AsymmetricKeyImpl belongs to that key object and stays
                // open; only handles obtained through the native lookups in init are closed.
                if (!(asymmetricKey instanceof AsymmetricKeyImpl))
                    WCSPCO1.WCSP_CO1_CloseHandle(hAsymmetricKey);
            } catch (Exception e) {
                // do nothing
            }
            // Errors from the native close are swallowed, so the handle is zeroed and super.close
            // runs even when closing fails.
            hAsymmetricKey = 0;
        }
        super.close();
    }

    SignatureImpl(String algorithm, COServiceImpl service) {
        super(algorithm, service);
    }

    /**
     * The parameter is recorded and the key stored before anything native happens, so a later
     * failure still leaves asymmetricKey set for close to inspect.
     */
    void init(AsymmetricKey asymmetricKey, AlgorithmParameterSpec parameter)
            throws InvalidParameterException, InvalidKeyException, WCSPException {
        parameter(parameter);
        this.asymmetricKey = asymmetricKey;
        algorithmVO = Utils.newSignatureAlgorithmVO(asymmetricKey, algorithm(), parameter);
        // Fall back to the default key type when the key itself gives no algorithm
        if (0 == algorithmVO.id) {
            // An Identifier key falls back to an SM9 descriptor; any other key falls back to SM2.
            if (asymmetricKey instanceof Identifier) {
                algorithmVO = Utils.newSignatureAlgorithmVO(new FakeKey("SM9"), algorithm(), parameter);
            } else {
                algorithmVO = Utils.newSignatureAlgorithmVO(new FakeKey("SM2"), algorithm(), parameter);
            }
        }

        // Derived once from the final descriptor; only the two SM9 identity lookups pass it to the
        // native side.
        final int algorithmId = Utils.getCO1AlgorithmId(algorithmVO);
        if (asymmetricKey instanceof AsymmetricKeyImpl) {
            // No native call is made here; the handle already held by the key object is reused.
            hAsymmetricKey = ((AsymmetricKeyImpl) asymmetricKey).handle();
        } else if (asymmetricKey instanceof PublicKey) {
            // The Identifier test comes before the KMKey test, so a key that is both goes through
            // the SM9 identity lookup.
            if (asymmetricKey instanceof Identifier) {
                Identifier identifier = (Identifier)asymmetricKey;

                // A one-element array serves as the out-parameter the JNI call fills with the new
                // handle.
                final long[] phPublicKey = { 0 };
                Utils.WCSP_LOG_D("wcsp_CO_GetPublicKeyHandleFromSM9IdByVersion IN hCOService[{}{}] algorithmId[{}{}] usage[{}] version[{}] identity[{}]",
                        "0x", service().handle(), "0x", algorithmId, 0, identifier.version(), identifier.identity());
                // Usage is passed as 0, and the key is resolved from the identity together with
                // its version.
                JNIUtils.WCSP_CHECK("wcsp_CO_GetPublicKeyHandleFromSM9IdByVersion", COServiceJNI.wcsp_CO_GetPublicKeyHandleFromSM9IdByVersion(service().handle(),
                        algorithmId, 0, identifier.version(), identifier.identity(), phPublicKey));
                Utils.WCSP_LOG_D("wcsp_CO_GetPublicKeyHandleFromSM9IdByVersion OUT hPublicKey[{}{}]",
                        "0x", phPublicKey[0]);
                hAsymmetricKey = phPublicKey[0];
            } else if (asymmetricKey instanceof KMKey) {
                KMKey kmKey = (KMKey) asymmetricKey;

                final long[] phPublicKey = { 0 };
                Utils.WCSP_LOG_D("wcsp_CO_GetPublicKeyHandleFromKms IN hCOService[{}{}] publicKeyId[{}]",
                        "0x", service().handle(), kmKey.keyId());
                // The public key handle is looked up on the service by the KMS key id alone.
                JNIUtils.WCSP_CHECK("wcsp_CO_GetPublicKeyHandleFromKms", COServiceJNI.wcsp_CO_GetPublicKeyHandleFromKms(service().handle(),
                        kmKey.keyId(), phPublicKey));
                Utils.WCSP_LOG_D("wcsp_CO_GetPublicKeyHandleFromKms OUT hPublicKey[{}{}]",
                        "0x", phPublicKey[0]);
                hAsymmetricKey = phPublicKey[0];
            } else {
                // Any other public key is treated as SM2 key data and converted to GMT0016 form,
                // once for the log line and again for the native call.
                final long[] phPublicKey = { 0 };
                Utils.WCSP_LOG_D("wcsp_CO_GetPublicKeyHandleFromData IN hCOService[{}{}] publicKeyData[{}]",
                        "0x", service().handle(), ConversionUtils.SM2PublicKeyData.toGMT0016(((PublicKey)asymmetricKey).getKeyData()));
                JNIUtils.WCSP_CHECK("wcsp_CO_GetPublicKeyHandleFromData", COServiceJNI.wcsp_CO_GetPublicKeyHandleFromData(service().handle(),
                        ConversionUtils.SM2PublicKeyData.toGMT0016(((PublicKey)asymmetricKey).getKeyData()), phPublicKey));
                Utils.WCSP_LOG_D("wcsp_CO_GetPublicKeyHandleFromData OUT hPublicKey[{}{}]",
                        "0x", phPublicKey[0]);
                hAsymmetricKey = phPublicKey[0];
            }
        } else if (asymmetricKey instanceof PrivateKey) {
            if (asymmetricKey instanceof Identifier) {
                Identifier id = (Identifier)asymmetricKey;

                final long[] phPrivateKey = { 0 };
                Utils.WCSP_LOG_D("wcsp_CO_GetPrivateKeyHandleFromSM9IdByVersion IN hCOService[{}{}] algorithmId[{}{}] usage[{}] version[{}] identity[{}]",
                        "0x", service().handle(), "0x", algorithmId, 0, id.version(), id.identity());
                JNIUtils.WCSP_CHECK("wcsp_CO_GetPrivateKeyHandleFromSM9IdByVersion", COServiceJNI.wcsp_CO_GetPrivateKeyHandleFromSM9IdByVersion(service().handle(),
                        algorithmId, 0, id.version(), id.identity(), phPrivateKey));
                Utils.WCSP_LOG_D("wcsp_CO_GetPrivateKeyHandleFromSM9IdByVersion OUT hPrivateKey[{}{}]",
                        "0x", phPrivateKey[0]);
                hAsymmetricKey = phPrivateKey[0];
            } else if (asymmetricKey instanceof KMKey) {
                KMKey prvKey = (KMKey) asymmetricKey;

                final long[] phPrivateKey = { 0 };
                Utils.WCSP_LOG_D("wcsp_CO_GetPrivateKeyHandleFromKms IN hCOService[{}{}] privateKeyId[{}]",
                        "0x", service().handle(), prvKey.keyId());
                JNIUtils.WCSP_CHECK("wcsp_CO_GetPrivateKeyHandleFromKms", COServiceJNI.wcsp_CO_GetPrivateKeyHandleFromKms(service().handle(),
                        prvKey.keyId(), phPrivateKey));
                Utils.WCSP_LOG_D("wcsp_CO_GetPrivateKeyHandleFromKms OUT hPrivateKey[{}{}]",
                        "0x", phPrivateKey[0]);
                hAsymmetricKey = phPrivateKey[0];
            } else {
                // A private key must be an AsymmetricKeyImpl, an Identifier or a KMKey; raw
                // private key data is rejected.
                throw new InvalidKeyException("Invalid asymmetricKey object");
            }
        } else {
            // Reached when the key is neither a PublicKey nor a PrivateKey nor an
            // AsymmetricKeyImpl.
            throw new InvalidKeyException("Invalid asymmetricKey object");
        }
    }

    long hAsymmetricKey() {
        return hAsymmetricKey;
    }

    Utils.AlgorithmVO algorithmVO() {
        return algorithmVO;
    }

    /**
     * Zero means no native key handle is held.
     */
    private long hAsymmetricKey = 0;
    private Utils.AlgorithmVO algorithmVO = null;
    private AsymmetricKey asymmetricKey = null;
}
