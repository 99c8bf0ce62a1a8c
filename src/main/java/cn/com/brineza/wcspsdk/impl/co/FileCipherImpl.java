/*
 * Turns a caller's key into a native key handle for file ciphers. init(SecretKey) accepts SM4
 * keys, and init(PublicKey) accepts SM2 or SM9 public keys from local key objects, key-management
 * lookups, identities or raw key data. Subclasses read the handle through hKey() and the original
 * key through cipherKey(). close releases the handle unless the stored key is a KeyImpl. needTrunc
 * is a standalone length test.
 */
package cn.com.brineza.wcspsdk.impl.co;

import cn.com.brineza.wcspsdk.InvalidKeyException;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.co.CipherKey;
import cn.com.brineza.wcspsdk.baseservice.co.Identifier;
import cn.com.brineza.wcspsdk.baseservice.co.PublicKey;
import cn.com.brineza.wcspsdk.baseservice.co.SecretKey;
import cn.com.brineza.wcspsdk.baseservice.km.KMPublicKey;
import cn.com.brineza.wcspsdk.impl.base.Utils;
import cn.com.brineza.wcspsdk.impl.base.WCSPCO;
import cn.com.brineza.wcspsdk.impl.jni.COServiceJNI;
import cn.com.brineza.wcspsdk.impl.jni.JNIUtils;
import cn.com.brineza.wcspsdk.impl.km.KMInternalKey;

public abstract class FileCipherImpl extends COObjectImpl implements TriStageOperator {
    /**
     * Native key handle; 0 before init and after close.
     */
    private long hKey = 0L;
    /**
     * The key given to the last successful init; close uses its type to decide whether hKey is
     * closed here.
     */
    private CipherKey key = null;

    public CipherKey cipherKey() {
        return key;
    }

    @Override
    public void close() {
        if (0L != hKey) {
            try {
                // A KeyImpl key's handle is not closed here; handles for other key types are.
                // Errors are swallowed, and hKey is zeroed afterwards, so a repeated close does
                // nothing.
                if (!(key instanceof KeyImpl)) {
                    WCSPCO.WCSP_CO_CloseKeyHandle(hKey);
                }
            } catch (Exception ignore) {}
            hKey = 0L;
        }
    }

    /**
     * True when half of totalLength, rounded down by the shift, exceeds needLength. For example,
     * 100 and 40 give 50 > 40, so true; 100 and 50 give false; a totalLength of 7 halves to 3.
     */
    static boolean needTrunc(int totalLength, int needLength) {
        if ((totalLength >> 1) > needLength) {
            return true;
        }
        return false;
    }

    FileCipherImpl(String algorithm, COServiceImpl coService) {
        super(algorithm, coService);
    }

    void init(SecretKey secretKey) throws InvalidKeyException, WCSPException {
        if (null == secretKey) {
            throw new IllegalArgumentException("Argument \"secretKey\" is null");
        }
        // A local secret key must be SM4_ECB and its own handle is used directly. A KMInternalKey
        // must be SM4 and is resolved to a new handle by name type, name and version.
        if (secretKey instanceof SecretKeyImpl) {
            switch (secretKey.algorithm()) {
            case "SM4_ECB":
                hKey = ((SecretKeyImpl) secretKey).handle();
                break;
            default:
                throw new InvalidKeyException("Invalid secretKey algorithm: " + secretKey.algorithm());
            }
        } else if (secretKey instanceof KMInternalKey) {
            switch (secretKey.algorithm()) {
            case "SM4":
                long[] phSecretKey = new long[] { 0L };
                WCSPCO.WCSP_CO_GetSecretKeyHandleFromKM(service().handle(), ((KMInternalKey) secretKey).nameTypeId(),
                        secretKey.name(), ((KMInternalKey) secretKey).version(), phSecretKey);
                hKey = phSecretKey[0];
                break;
            default:
                throw new InvalidKeyException("Invalid secretKey algorithm: " + secretKey.algorithm());
            }
        } else {
            throw new InvalidKeyException("Invalid secretKey object");
        }
        // This is reached only after a branch sets hKey; every rejection throws first, leaving key
        // as it was.
        key = secretKey;
    }

    void init(PublicKey publicKey) throws InvalidKeyException, WCSPException {
        if (null == publicKey) {
            throw new IllegalArgumentException("Argument \"publicKey\" is null");
        }
        // Sources are tried in this order: PublicKeyImpl, KMPublicKey, Identifier, then any other
        // key. An object matching several types takes the first matching branch.
        if (publicKey instanceof PublicKeyImpl) {
            switch (publicKey.algorithm()) {
            case "SM2":
                hKey = ((PublicKeyImpl) publicKey).handle();
                break;
            default:
                throw new InvalidKeyException("Invalid publicKey algorithm: " + publicKey.algorithm());
            }
        } else if (publicKey instanceof KMPublicKey) {
            switch (publicKey.algorithm()) {
            case "SM2":
                long[] phPublicKey = new long[] { 0L };
                Utils.WCSP_LOG_D("WCSP_CO_GetPublicKeyHandleFromKms IN hCOService[{}{}] publicKeyId[{}]",
                        "0x", service().handle(), ((KMPublicKey) publicKey).keyId());
                // WCSP_CHECK runs before the assignment, so a failed key-id lookup leaves hKey
                // unchanged.
                JNIUtils.WCSP_CHECK("WCSP_CO_GetPublicKeyHandleFromKms",
                        COServiceJNI.wcsp_CO_GetPublicKeyHandleFromKms(service().handle(),
                                ((KMPublicKey) publicKey).keyId(), phPublicKey));
                Utils.WCSP_LOG_D("WCSP_CO_GetPublicKeyHandleFromKms OUT hPublicKey[{}{}]", "0x",
                        phPublicKey[0]);
                hKey = phPublicKey[0];
                break;
            default:
                throw new InvalidKeyException("Invalid publicKey algorithm: " + publicKey.algorithm());
            }
        } else if (publicKey instanceof Identifier) {
            switch (publicKey.algorithm()) {
            case "SM9":
                long[] phPublicKey = new long[] { 0L };
                // algorithm id 264192 (SM9), key usage 1 (encryption)
                Utils.WCSP_LOG_D(
                        "WCSP_CO_GetPublicKeyHandleFromSM9IdByVersion IN hCOService[{}{}] algorithmId[{}{}] usage[{}] version[{}] identity[{}]",
                        "0x", service().handle(), "0x", 264192,
                        1, ((Identifier) publicKey).version(),
                        ((Identifier) publicKey).identity());
                // The Identifier's version and identity select which SM9 public key the service
                // returns.
                JNIUtils.WCSP_CHECK("WCSP_CO_GetPublicKeyHandleFromSM9IdByVersion",
                        COServiceJNI.wcsp_CO_GetPublicKeyHandleFromSM9IdByVersion(service().handle(), 264192,
                                1,
                                ((Identifier) publicKey).version(), ((Identifier) publicKey).identity(),
                                phPublicKey));
                Utils.WCSP_LOG_D(
                        "WCSP_CO_GetPublicKeyHandleFromSM9IdByVersion OUT hPublicKey[{}{}]",
                        "0x", phPublicKey[0]);
                hKey = phPublicKey[0];
                break;
            default:
                throw new InvalidKeyException("Invalid publicKey algorithm: " + publicKey.algorithm());
            }
        } else {
            // Any other PublicKey must be SM2, and its getKeyData bytes are turned into a handle
            // by the native service.
            switch (publicKey.algorithm()) {
            case "SM2":
                long[] phPublicKey = new long[] { 0L };
                Utils.WCSP_LOG_D("WCSP_CO_GetPublicKeyHandleFromData IN hCOService[{}{}] publicKeyData[{}]",
                        "0x", service().handle(), publicKey.getKeyData());
                JNIUtils.WCSP_CHECK("WCSP_CO_GetPublicKeyHandleFromData",
                        COServiceJNI.wcsp_CO_GetPublicKeyHandleFromData(service().handle(),
                        publicKey.getKeyData(), phPublicKey));
                Utils.WCSP_LOG_D("WCSP_CO_GetPublicKeyHandleFromData OUT hPublicKey[{}{}]", "0x",
                        phPublicKey[0]);
                hKey = phPublicKey[0];
                break;
            default:
                throw new InvalidKeyException("Invalid publicKey algorithm: " + publicKey.algorithm());
            }
        }
        key = publicKey;
    }

    /**
     * Package-level accessor that subclasses pass to native calls; it returns 0 before init and
     * after close.
     */
    long hKey() {
        return hKey;
    }
}
