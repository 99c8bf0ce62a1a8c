/*
 * Implements a cryptographic service that runs every key and cipher operation through native
 * handles, using WCSPCO1 wrapper calls or COServiceJNI calls checked by JNIUtils.WCSP_CHECK. Key
 * pairs and certificates are looked up by name and usage, and an empty name falls back to a
 * default that depends on the service type. Session keys are made or unwrapped under a temporary
 * cipher that is closed once the call ends. The getter methods build a worker object and call its
 * init, closing it if init fails. CMS, CSR and envelope routines pass lambdas to generators, and
 * those lambdas call back into this service's own signing, verifying, session-key and short-data
 * cipher methods.
 */
package cn.com.brineza.wcspsdk.impl.co1;

import cn.com.brineza.wcspsdk.InvalidKeyException;
import cn.com.brineza.wcspsdk.InvalidParameterException;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.co.AlgorithmParameterSpec;
import cn.com.brineza.wcspsdk.baseservice.co.CMSSignParameterSpec;
import cn.com.brineza.wcspsdk.baseservice.co.COService;
import cn.com.brineza.wcspsdk.baseservice.co.CipherKey;
import cn.com.brineza.wcspsdk.baseservice.co.DeviceOperation;
import cn.com.brineza.wcspsdk.baseservice.co.IVParameterSpec;
import cn.com.brineza.wcspsdk.baseservice.co.KeyPair;
import cn.com.brineza.wcspsdk.baseservice.co.PrivateKey;
import cn.com.brineza.wcspsdk.baseservice.co.PublicKey;
import cn.com.brineza.wcspsdk.baseservice.co.SecretKey;
import cn.com.brineza.wcspsdk.baseservice.co.SessionKeyAgreement;
import cn.com.brineza.wcspsdk.baseservice.co.ShortDataTransformedEncryptor;
import cn.com.brineza.wcspsdk.baseservice.co.TransformedEncryptor;
import cn.com.brineza.wcspsdk.impl.PlatformImpl;
import cn.com.brineza.wcspsdk.impl.ServiceImpl;
import cn.com.brineza.wcspsdk.impl.base.Utils;
import cn.com.brineza.wcspsdk.impl.base.WCSPCO1;
import cn.com.brineza.wcspsdk.impl.jni.COServiceJNI;
import cn.com.brineza.wcspsdk.impl.jni.JNIUtils;
import cn.com.brineza.wcspsdk.util.ConversionUtils;
import cn.com.brineza.wcspsdk.util.KeyUtils;
import cn.com.brineza.wcspsdk.util.SignatureUtils;
import cn.com.brineza.wcspsdk.util.cert.PKCS10CSRequest;
import cn.com.brineza.wcspsdk.util.cert.X501DName;
import cn.com.brineza.wcspsdk.util.cms.CMSEnvelopedData;
import cn.com.brineza.wcspsdk.util.cms.CMSException;
import cn.com.brineza.wcspsdk.util.cms.CMSSignedAndEnvelopedData;
import cn.com.brineza.wcspsdk.util.cms.CMSSignedData;

/**
 * Each instance holds a service id and a type string, either 3 with "CO1-LOCAL" or 4 with
 * "CO1-COS". The type string later drives the default key name in getName. Many interface
 * operations are not offered here and throw UnsupportedOperationException.
 */
public class COServiceImpl extends ServiceImpl implements COService {
    /**
     * The constructor is private, so instances come only from the two getInstance factories, which
     * keep the id and the type string in step.
     */
    private COServiceImpl(int serviceId, String type, PlatformImpl platform) {
        super(serviceId, type, platform);
    }

    /**
     * Picks the service from the platform alone: a server SDK gets id 4 with "CO1-COS", and any
     * other platform gets id 3 with "CO1-LOCAL".
     */
    public static COServiceImpl getInstance(PlatformImpl platform) {
        return platform.isServerSDK() ?
            new COServiceImpl(4, "CO1-COS", platform) :
            new COServiceImpl(3, "CO1-LOCAL", platform);
    }

    /**
     * Maps an explicit type string to the same id pairs as the other factory. The switch runs on
     * the string, so a null type throws NullPointerException before the default case is reached.
     */
    public static COServiceImpl getInstance(String type, PlatformImpl platform) throws InvalidParameterException {
        int serviceId;
        switch (type) {
        case "CO1-LOCAL":
            serviceId = 3;
            break;
        case "CO1-COS":
            serviceId = 4;
            break;
        default:
            throw new InvalidParameterException("Invalid type: " + type);
        }
        return new COServiceImpl(serviceId, type, platform);
    }

    /**
     * Nothing needs setting up here, so any arguments passed in are ignored.
     */
    @Override
    public void init(Object... args) {
    }

    // <editor-fold defaultstate="collapsed" desc="helper methods">
    private String getName(String name) {
        // A caller's non-empty name is returned unchanged. A null or empty name gets the per-type
        // default, so "CO1-LOCAL" resolves to "default" and "CO1-COS" resolves to "1".
        if (null != name && !name.isEmpty()) {
            return name;
        } else {
            switch (type()) {
            case "CO1-LOCAL":
                return "default";
            case "CO1-COS":
                return "1";
            default:
                throw new RuntimeException("Unexpected value");
            }
        }
    }

    /**
     * Both overrides only delegate to ServiceImpl. The value from handle() is passed as the
     * service argument to every native call in this class.
     */
    @Override
    protected StateKeeper keepState() {
        return super.keepState();
    }

    @Override
    protected long handle() throws WCSPException {
        return super.handle();
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="interface implements">
    @Override
    public void verifyPIN(String pin) throws WCSPException {
        // The empty-PIN case is rejected here too, even though the message only mentions null.
        if (null == pin || pin.isEmpty()) {
            throw new IllegalArgumentException("Argument \"pin\" is null");
        }
        // Locking on PlatformImpl.class makes PIN checks take turns with any other code that locks
        // the same class object. The other native calls in this file do not take this lock.
        synchronized (PlatformImpl.class) {
            WCSPCO1.WCSP_CO1_VerifyPin(handle(), pin);
        }
    }

    @Override
    public DeviceOperation getDeviceOperation() {
        throw new UnsupportedOperationException();
    }

    @Override
    public byte[] generateRandom(int length) throws WCSPException {
        // Zero or a negative length is rejected before the buffer is allocated. The native call
        // fills the buffer in place, and the same array is returned.
        if (length < 1) {
            throw new IllegalArgumentException("Argument \"length\" is illegal");
        }
        byte[] random = new byte[length];
        Utils.WCSP_LOG_D("wcsp_CO_GenerateRandom IN hCOService[{}{}] length[{}]", "0x", handle(), length);
        JNIUtils.WCSP_CHECK("wcsp_CO_GenerateRandom", COServiceJNI.wcsp_CO_GenerateRandom(handle(), random));
        Utils.WCSP_LOG_D("wcsp_CO_GenerateRandom OUT random[{}]", new Object[]{random});
        return random;
    }

    @Override
    public KeyPairImpl generateKeyPair(String algorithm, AlgorithmParameterSpec algorithmParameter, String usage, String name) throws InvalidParameterException, WCSPException {
        // Unlike getKeyPair, generation requires an explicit name and does not fall back to the
        // default name.
        if (null == name || name.isEmpty()) {
            throw new IllegalArgumentException("Argument \"name\" is null");
        }
        Utils.AlgorithmVO algorithmVO = Utils.newAsymmetricKeyAlgorithmVO(algorithm, algorithmParameter);
        // Only the asymmetric algorithm id 131328 is accepted. Any other resolved algorithm throws
        // UnsupportedOperationException.
        switch (algorithmVO.id) {
        case 131328:
            int algorithmId = Utils.getCO1AlgorithmId(algorithmVO);
            // validates the usage only
            Utils.getCO1UsageId(usage);
            // The native generator receives only the algorithm id and the name. The usage is not
            // passed in, so it only affects the handles that getKeyPair fetches afterwards.
            WCSPCO1.WCSP_CO1_GenerateKeyPair(handle(), algorithmId, name);
            // Generation does not return handles, so the new pair is read back by name and usage
            // through getKeyPair.
            return getKeyPair(algorithm, usage, name);
        default:
            throw new UnsupportedOperationException();
        }
    }

    @Override
    public KeyPairImpl generateTempKeyPair(String algorithm, AlgorithmParameterSpec algorithmParameter, String usage) throws InvalidParameterException, WCSPException {
        throw new UnsupportedOperationException();
    }

    @Override
    public KeyPairImpl importKeyPair(String algorithm, String usage, String name, byte[] envelopedKeyPairData, PrivateKey deprotectionKey) throws InvalidParameterException, InvalidKeyException, WCSPException {
        // An empty envelope is rejected the same way as a null one.
        if (null == envelopedKeyPairData || envelopedKeyPairData.length < 1 || null == deprotectionKey) {
            throw new IllegalArgumentException("Argument \"envelopedKeyPairData\" or \"deprotectionKey\" is null");
        }
        // A null name becomes an empty string. getKeyPair then turns that into the default name
        // through getName.
        if (null == name) {
            name = "";
        }
        Utils.AlgorithmVO algorithmVO = Utils.newAsymmetricKeyAlgorithmVO(algorithm, null);
        switch (algorithmVO.id) {
        case 131328:
            int algorithmId = Utils.getCO1AlgorithmId(algorithmVO);
            // The returned usage id is discarded, so this call only serves to throw on a usage it
            // rejects.
            Utils.getCO1UsageId(usage);
            // The anonymous subclass lets the base CipherImpl be created with no algorithm.
            // Try-with-resources closes the deprotecting cipher whether the import succeeds or
            // throws.
            try (CipherImpl deprotector = new CipherImpl(null, this) {
            }) {
                deprotector.init(deprotectionKey, null);
                // The cipher's algorithm is resolved from the deprotection key during init, and
                // only id 133120 is accepted for unwrapping the key pair.
                switch (deprotector.algorithmVO().id) {
                case 133120:
                    WCSPCO1.WCSP_CO1_ImportKeyPair(handle(), algorithmId, deprotector.hCipherKey(), envelopedKeyPairData);
                    return getKeyPair(algorithm, usage, name);
                default:
                    throw new UnsupportedOperationException();
                }
            }
        default:
            throw new UnsupportedOperationException();
        }
    }

    @Override
    public KeyPairImpl getKeyPair(String algorithm, String usage, String name) throws InvalidParameterException, WCSPException {
        // This path resolves the algorithm and usage but does not check the name. An empty or null
        // name is mapped to the default by getName.
        Utils.AlgorithmVO algorithmVO = Utils.newAsymmetricKeyAlgorithmVO(algorithm, null);
        switch (algorithmVO.id) {
        case 131328:
            // The algorithm id is computed only so that an unsupported algorithm throws before any
            // handle is opened.
            Utils.getCO1AlgorithmId(algorithmVO);
            int usageId = Utils.getCO1UsageId(usage);
            name = getName(name);
            // Single-element arrays act as out-parameters that the native call fills with the
            // handle.
            long[] phPublicKey = {0};
            Utils.WCSP_LOG_D("wcsp_CO_GetPublicKeyHandle IN hCOService[{}{}] name[{}] usageId[{}]", "0x", handle(), name, usageId);
            JNIUtils.WCSP_CHECK("wcsp_CO_GetPublicKeyHandle", COServiceJNI.wcsp_CO_GetPublicKeyHandle(handle(), name, usageId, phPublicKey));
            Utils.WCSP_LOG_D("wcsp_CO_GetPublicKeyHandle OUT hPublicKey[{}{}]", "0x", phPublicKey[0]);
            long[] phPrivateKey = {0};
            // The public handle is already open at this point. If fetching the private handle
            // fails, the public handle is closed first so it does not leak, and any error from
            // that close is swallowed so the original failure is the one rethrown.
            try {
                Utils.WCSP_LOG_D("wcsp_CO_GetPrivateKeyHandle IN hCOService[{}{}] name[{}] usageId[{}]", "0x", handle(), name, usageId);
                JNIUtils.WCSP_CHECK("wcsp_CO_GetPrivateKeyHandle", COServiceJNI.wcsp_CO_GetPrivateKeyHandle(handle(), name, usageId, phPrivateKey));
                Utils.WCSP_LOG_D("wcsp_CO_GetPrivateKeyHandle OUT hPrivateKey{}{}]", "0x", phPrivateKey[0]);
            } catch (Exception e) {
                try {
                    WCSPCO1.WCSP_CO1_CloseHandle(phPublicKey[0]);
                } catch (Exception ignored) {
                }
                throw e;
            }
            // The returned pair takes both handles plus the resolved name, not the caller's raw
            // name. Its parameter argument is null.
            return new KeyPairImpl(phPublicKey[0], phPrivateKey[0], name, algorithm, null, this);
        default:
            throw new UnsupportedOperationException();
        }
    }

    @Override
    public void importCertificate(String usage, String name, byte[] certData) throws InvalidParameterException, WCSPException {
        // An empty usage or empty certificate bytes count as missing.
        if (null == usage || usage.isEmpty() || null == certData || certData.length < 1) {
            throw new IllegalArgumentException("Argument \"usage\" or \"certData\" is null");
        }
        name = getName(name);
        // Only "SIGN" and "ENC" are accepted, and each goes to its own native import call.
        // Matching is exact and case-sensitive.
        switch (usage) {
        case "SIGN":
            WCSPCO1.WCSP_CO1_ImportSignCert(handle(), name, certData);
            break;
        case "ENC":
            WCSPCO1.WCSP_CO1_ImportEncCert(handle(), name, certData);
            break;
        default:
            throw new InvalidParameterException("Invalid usage: " + usage);
        }
    }

    @Override
    public byte[] exportCertificate(String usage, String name) throws InvalidParameterException, WCSPException {
        name = getName(name);
        // The native export stores the certificate bytes in element 0 of this array. That element
        // is returned as is.
        byte[][] pCertData = {null};
        switch (usage) {
        case "SIGN":
            WCSPCO1.WCSP_CO1_ExportSignCert(handle(), name, pCertData);
            break;
        case "ENC":
            WCSPCO1.WCSP_CO1_ExportEncCert(handle(), name, pCertData);
            break;
        default:
            throw new InvalidParameterException("Invalid usage: " + usage);
        }
        return pCertData[0];
    }

    @Override
    public SessionKeyImpl generateSessionKey(String algorithm, AlgorithmParameterSpec algorithmParameter, CipherKey protectionKey, String protectionAlgorithm, AlgorithmParameterSpec protectionParameter) throws InvalidParameterException, InvalidKeyException, WCSPException {
        // Only the algorithm name and protection key are required. The protection algorithm may be
        // null, and the CMS helpers below pass null for it.
        if (null == algorithm || algorithm.isEmpty() || null == protectionKey) {
            throw new IllegalArgumentException("Argument \"algorithm\" or \"protectionKey\" is null");
        }
        // validates the key parameter only
        Utils.newSecretKeyAlgorithmVO("SM4", algorithmParameter);
        int algorithmId;
        // The three accepted names map to native ids 1025, 1026 and 1040. Anything else is
        // rejected before a protector cipher is opened.
        switch (algorithm) {
        case "SM4_ECB":
            algorithmId = 1025;
            break;
        case "SM4_CBC":
            algorithmId = 1026;
            break;
        case "SM4_MAC":
            algorithmId = 1040;
            break;
        default:
            throw new InvalidParameterException("Invalid secret key algorithm: " + algorithm);
        }
        // The protector is only a holder for the wrapping key's handle, and try-with-resources
        // releases it once the session key exists. The returned session key has its own handle and
        // is not closed here.
        try (CipherImpl protector = new CipherImpl(protectionAlgorithm, this) {
        }) {
            // A public key wraps asymmetrically with the given parameter. A secret key first has
            // its parameter converted by Utils.getSymmWrapperParameter, and any other CipherKey
            // type is rejected.
            if (protectionKey instanceof PublicKey) {
                protector.init((PublicKey) protectionKey, protectionParameter);
            } else if (protectionKey instanceof SecretKey) {
                protector.init((SecretKey) protectionKey, Utils.getSymmWrapperParameter(protectionParameter));
            } else {
                throw new InvalidKeyException("Invalid protectionKey object");
            }
            // Whatever key type was given, only a protector whose algorithm resolves to id 133120
            // goes on to generate a key.
            switch (protector.algorithmVO().id) {
            case 133120:
                long[] phSecretKey = {0};
                byte[][] pWrappedKeyData = {null};
                Utils.WCSP_LOG_D("wcsp_CO_GenerateAndExportSessionKey IN hCOService[{}{}] algorithmId[{}{}] hProtectionKey[{}{}]", "0x", handle(), "0x", algorithmId, "0x", protector.hCipherKey());
                // One native call creates the session key and exports it wrapped under the
                // protector, filling the new handle and the wrapped bytes together.
                JNIUtils.WCSP_CHECK("wcsp_CO_GenerateAndExportSessionKey", COServiceJNI.wcsp_CO_GenerateAndExportSessionKey(handle(), algorithmId, protector.hCipherKey(), phSecretKey, pWrappedKeyData));
                Utils.WCSP_LOG_D("wcsp_CO_GenerateAndExportSessionKey OUT hSecretKey[{}{}] wrappedKeyData[{}]", "0x", phSecretKey[0], pWrappedKeyData[0]);
                // The key is always typed "SM4", whichever of the three modes was picked. It keeps
                // the wrapped bytes so callers can read them back, as getWrapped does in the CMS
                // envelope code.
                return new SessionKeyImpl(phSecretKey[0], "SM4", algorithmParameter, this, pWrappedKeyData[0]);
            default:
                throw new UnsupportedOperationException();
            }
        }
    }

    @Override
    public SessionKeyImpl deriveSessionKey(String algorithm, AlgorithmParameterSpec algorithmParameter, String derivationAlgorithm, AlgorithmParameterSpec derivationParameter, CipherKey protectionKey, String protectionAlgorithm, AlgorithmParameterSpec protectionParameter) throws InvalidParameterException, InvalidKeyException, WCSPException {
        throw new UnsupportedOperationException();
    }

    @Override
    public SessionKeyImpl[] deriveSessionKeysForTLSv12(String keyAlgorithm, AlgorithmParameterSpec keyAlgorithmParameter, String macKeyAlgorithm, AlgorithmParameterSpec macKeyAlgorithmParameter, String prfAlgorithm, SecretKey preMasterkey, byte[] serverRandom, byte[] clientRandom) throws InvalidParameterException, InvalidKeyException, WCSPException {
        throw new UnsupportedOperationException();
    }

    @Override
    public SessionKeyImpl importSessionKey(String algorithm, byte[] wrappedKeyData, CipherKey deprotectionKey, String deprotectionAlgorithm, AlgorithmParameterSpec deprotectionParameter) throws InvalidParameterException, InvalidKeyException, WCSPException {
        if (null == algorithm || algorithm.isEmpty() || null == wrappedKeyData || wrappedKeyData.length < 1 || null == deprotectionKey) {
            throw new IllegalArgumentException("Argument \"algorithm\" or \"wrappedKeyData\" or \"deprotectionKey\" is null");
        }
        // Same name-to-id mapping as generateSessionKey, so a key generated under one of these
        // names can be imported under the same name.
        int algorithmId;
        switch (algorithm) {
        case "SM4_ECB":
            algorithmId = 1025;
            break;
        case "SM4_CBC":
            algorithmId = 1026;
            break;
        case "SM4_MAC":
            algorithmId = 1040;
            break;
        default:
            throw new InvalidParameterException("Invalid secret key algorithm: " + algorithm);
        }
        // The inverse of the protector in generateSessionKey: a private key unwraps
        // asymmetrically, a secret key unwraps with the converted parameter, and the cipher is
        // closed on every exit.
        try (CipherImpl deprotector = new CipherImpl(deprotectionAlgorithm, this) {
        }) {
            if (deprotectionKey instanceof PrivateKey) {
                deprotector.init((PrivateKey) deprotectionKey, deprotectionParameter);
            } else if (deprotectionKey instanceof SecretKey) {
                deprotector.init((SecretKey) deprotectionKey, Utils.getSymmWrapperParameter(deprotectionParameter));
            } else {
                throw new InvalidKeyException("Invalid deprotectionKey object");
            }
            switch (deprotector.algorithmVO().id) {
            case 133120:
                long[] phSecretKey = {0};
                Utils.WCSP_LOG_D("wcsp_CO_ImportSessionKey IN hCOService[{}{}] algorithmId[{}{}] hDeprotectionKey[{}{}] wrappedKeyData[{}]", "0x", handle(), "0x", algorithmId, "0x", deprotector.hCipherKey(), wrappedKeyData);
                JNIUtils.WCSP_CHECK("wcsp_CO_ImportSessionKey", COServiceJNI.wcsp_CO_ImportSessionKey(handle(), algorithmId, deprotector.hCipherKey(), wrappedKeyData, phSecretKey));
                Utils.WCSP_LOG_D("wcsp_CO_ImportSessionKey OUT hSecretKey[{}{}]", "0x", phSecretKey[0]);
                // The imported key gets a null parameter, and its wrapped data is the caller's
                // input array.
                return new SessionKeyImpl(phSecretKey[0], "SM4", null, this, wrappedKeyData);
            default:
                throw new UnsupportedOperationException();
            }
        }
    }

    @Override
    public SessionKeyAgreement getSessionKeyAgreement(String algorithm, AlgorithmParameterSpec algorithmParameter, String agreementAlgorithm, AlgorithmParameterSpec agreementParameter) throws InvalidParameterException, InvalidKeyException, WCSPException {
        throw new UnsupportedOperationException();
    }

    @Deprecated
    @Override
    public SessionKeyImpl getSessionKeyFromKCC(String ccId, String tenantId, String appId, int version) throws WCSPException {
        throw new UnsupportedOperationException();
    }

    @Deprecated
    @Override
    public SessionKeyImpl generateSessionKeyDCI(String algorithm, AlgorithmParameterSpec algorithmParameter) throws InvalidParameterException, WCSPException {
        throw new UnsupportedOperationException();
    }

    @Deprecated
    @Override
    public SessionKeyImpl deriveSessionKeyDCI(String algorithm, AlgorithmParameterSpec algorithmParameter, String derivationAlgorithm, AlgorithmParameterSpec derivationParameter) throws InvalidParameterException, InvalidKeyException, WCSPException {
        throw new UnsupportedOperationException();
    }

    @Deprecated
    @Override
    public SessionKeyImpl importSessionKeyDCI(String algorithm, byte[] wrappedKeyData) throws InvalidParameterException, WCSPException {
        throw new UnsupportedOperationException();
    }

    /**
     * Every getter below follows the same pattern: build the object, run its init, and return it.
     * If init throws, the object is closed and the exception rethrown, so a half-initialized
     * native object is never left open.
     */
    @Override
    public DigestImpl getDigest(String algorithm, AlgorithmParameterSpec parameter) throws InvalidParameterException, WCSPException {
        DigestImpl digest = new DigestImpl(algorithm, this);
        try {
            digest.init(parameter);
            return digest;
        } catch (Exception e) {
            digest.close();
            throw e;
        }
    }

    @Override
    public ShortDataDigestImpl getShortDataDigest(String algorithm, AlgorithmParameterSpec parameter) throws InvalidParameterException, WCSPException {
        // Same create, init, close-on-failure pattern as getDigest, for the short-data digest.
        ShortDataDigestImpl digest = new ShortDataDigestImpl(algorithm, this);
        try {
            digest.init(parameter);
            return digest;
        } catch (Exception e) {
            digest.close();
            throw e;
        }
    }

    @Override
    public SymmEncryptorImpl getEncryptor(SecretKey cipherKey, String algorithm, AlgorithmParameterSpec parameter) throws InvalidParameterException, InvalidKeyException, WCSPException {
        // The key null check runs before construction, so nothing needs closing when it fails.
        if (null == cipherKey) {
            throw new IllegalArgumentException("Argument \"cipherKey\" is null");
        }
        SymmEncryptorImpl encryptor = new SymmEncryptorImpl(algorithm, this);
        try {
            encryptor.init(cipherKey, parameter);
            return encryptor;
        } catch (Exception e) {
            encryptor.close();
            throw e;
        }
    }

    @Override
    public SymmDecryptorImpl getDecryptor(SecretKey cipherKey, String algorithm, AlgorithmParameterSpec parameter) throws InvalidParameterException, InvalidKeyException, WCSPException {
        if (null == cipherKey) {
            throw new IllegalArgumentException("Argument \"cipherKey\" is null");
        }
        SymmDecryptorImpl decryptor = new SymmDecryptorImpl(algorithm, this);
        try {
            decryptor.init(cipherKey, parameter);
            return decryptor;
        } catch (Exception e) {
            decryptor.close();
            throw e;
        }
    }

    @Override
    public ShortDataEncryptorImpl getShortDataEncryptor(CipherKey cipherKey, String algorithm, AlgorithmParameterSpec parameter) throws InvalidParameterException, InvalidKeyException, WCSPException {
        if (null == cipherKey) {
            throw new IllegalArgumentException("Argument \"cipherKey\" is null");
        }
        // The variable starts as null because no encryptor exists when the key is neither a
        // PublicKey nor a SecretKey. The catch block therefore checks for null before closing.
        ShortDataEncryptorImpl encryptor = null;
        try {
            // The concrete class depends on the key: a PublicKey selects the asymmetric encryptor
            // and a SecretKey selects the symmetric one.
            if (cipherKey instanceof PublicKey) {
                encryptor = new AsymShortDataEncryptorImpl(algorithm, this);
                encryptor.init((PublicKey) cipherKey, parameter);
            } else if (cipherKey instanceof SecretKey) {
                encryptor = new SymmShortDataEncryptorImpl(algorithm, this);
                encryptor.init((SecretKey) cipherKey, parameter);
            } else {
                throw new InvalidKeyException("Invalid cipherKey object");
            }
            return encryptor;
        } catch (Exception e) {
            if (null != encryptor) {
                encryptor.close();
            }
            throw e;
        }
    }

    @Override
    public ShortDataDecryptorImpl getShortDataDecryptor(CipherKey cipherKey, String algorithm, AlgorithmParameterSpec parameter) throws InvalidParameterException, InvalidKeyException, WCSPException {
        if (null == cipherKey) {
            throw new IllegalArgumentException("Argument \"cipherKey\" is null");
        }
        // Same dispatch as getShortDataEncryptor, except that a PrivateKey selects the asymmetric
        // side.
        ShortDataDecryptorImpl decryptor = null;
        try {
            if (cipherKey instanceof PrivateKey) {
                decryptor = new AsymShortDataDecryptorImpl(algorithm, this);
                decryptor.init((PrivateKey) cipherKey, parameter);
            } else if (cipherKey instanceof SecretKey) {
                decryptor = new SymmShortDataDecryptorImpl(algorithm, this);
                decryptor.init((SecretKey) cipherKey, parameter);
            } else {
                throw new InvalidKeyException("Invalid cipherKey object");
            }
            return decryptor;
        } catch (Exception e) {
            if (null != decryptor) {
                decryptor.close();
            }
            throw e;
        }
    }

    @Override
    public TransformedEncryptor getTransformedEncryptor(SecretKey cipherKey, String algorithm, AlgorithmParameterSpec parameter, SecretKey decKey, String decAlgorithm, AlgorithmParameterSpec decParameter) throws InvalidParameterException, InvalidKeyException, WCSPException {
        throw new UnsupportedOperationException();
    }

    @Override
    public ShortDataTransformedEncryptor getShortDataTransformedEncryptor(CipherKey cipherKey, String algorithm, AlgorithmParameterSpec parameter, CipherKey decKey, String decAlgorithm, AlgorithmParameterSpec decParameter) throws InvalidParameterException, InvalidKeyException, WCSPException {
        throw new UnsupportedOperationException();
    }

    /**
     * FPE objects are created from the service alone and get the key only in init.
     */
    @Override
    public FPEEncryptorImpl getFPEEncryptor(SecretKey secretKey) throws InvalidKeyException, WCSPException {
        if (null == secretKey) {
            throw new IllegalArgumentException("Argument \"secretKey\" is null");
        }
        FPEEncryptorImpl encryptor = new FPEEncryptorImpl(this);
        try {
            encryptor.init(secretKey);
            return encryptor;
        } catch (Exception e) {
            encryptor.close();
            throw e;
        }
    }

    @Override
    public FPEDecryptorImpl getFPEDecryptor(SecretKey secretKey) throws InvalidKeyException, WCSPException {
        if (null == secretKey) {
            throw new IllegalArgumentException("Argument \"secretKey\" is null");
        }
        FPEDecryptorImpl decryptor = new FPEDecryptorImpl(this);
        try {
            decryptor.init(secretKey);
            return decryptor;
        } catch (Exception e) {
            decryptor.close();
            throw e;
        }
    }

    @Override
    public FileEncryptorImpl getFileEncryptor(CipherKey cipherKey, String protectionAlgorithm, AlgorithmParameterSpec workingKeyAlgorithmParameter, String workingAlgorithm) throws InvalidParameterException, InvalidKeyException, WCSPException {
        if (null == cipherKey) {
            throw new IllegalArgumentException("Argument \"cipherKey\" is null");
        }
        // The encryptor is created before the key type is checked. An unsupported key therefore
        // causes an InvalidKeyException inside the try, and the catch closes the encryptor.
        FileEncryptorImpl encryptor = new FileEncryptorImpl(this);
        try {
            if (cipherKey instanceof PublicKey) {
                encryptor.init((PublicKey) cipherKey);
            } else if (cipherKey instanceof SecretKey) {
                encryptor.init((SecretKey) cipherKey);
            } else {
                throw new InvalidKeyException("Invalid cipherKey object");
            }
            return encryptor;
        } catch (Exception e) {
            encryptor.close();
            throw e;
        }
    }

    @Override
    public FileDecryptorImpl getFileDecryptor(CipherKey cipherKey, String deprotectionAlgorithm, String workingAlgorithm) throws InvalidParameterException, InvalidKeyException, WCSPException {
        // The decryptor's init takes no arguments, so no null check on the key is made here.
        FileDecryptorImpl decryptor = new FileDecryptorImpl(this);
        try {
            decryptor.init();
            return decryptor;
        } catch (Exception e) {
            decryptor.close();
            throw e;
        }
    }

    @Override
    public FileTransformedEncryptorImpl getFileTransformedEncryptor(CipherKey cipherKey, String protectionAlgorithm, CipherKey decKey, String deprotectionAlgorithm) throws InvalidParameterException, InvalidKeyException, WCSPException {
        if (null == cipherKey) {
            throw new IllegalArgumentException("Argument \"cipherKey\" is null");
        }
        FileTransformedEncryptorImpl encryptor = new FileTransformedEncryptorImpl(this);
        try {
            if (cipherKey instanceof PublicKey) {
                encryptor.init((PublicKey) cipherKey);
            } else if (cipherKey instanceof SecretKey) {
                encryptor.init((SecretKey) cipherKey);
            } else {
                throw new InvalidKeyException("Invalid cipherKey object");
            }
            return encryptor;
        } catch (Exception e) {
            encryptor.close();
            throw e;
        }
    }

    /**
     * Signers and verifiers are initialised with a null parameter, so any algorithm settings come
     * from the algorithm name alone.
     */
    @Override
    public SignerImpl getSigner(PrivateKey privateKey, String algorithm) throws InvalidParameterException, InvalidKeyException, WCSPException {
        if (null == privateKey) {
            throw new IllegalArgumentException("Argument \"privateKey\" is null");
        }
        SignerImpl signer = new SignerImpl(algorithm, this);
        try {
            signer.init(privateKey, null);
            return signer;
        } catch (Exception e) {
            signer.close();
            throw e;
        }
    }

    @Override
    public VerifierImpl getVerifier(PublicKey publicKey, String algorithm) throws InvalidParameterException, InvalidKeyException, WCSPException {
        if (null == publicKey) {
            throw new IllegalArgumentException("Argument \"publicKey\" is null");
        }
        VerifierImpl verifier = new VerifierImpl(algorithm, this);
        try {
            verifier.init(publicKey, null);
            return verifier;
        } catch (Exception e) {
            verifier.close();
            throw e;
        }
    }

    @Override
    public ShortDataSignerImpl getShortDataSigner(PrivateKey privateKey, String algorithm) throws InvalidParameterException, InvalidKeyException, WCSPException {
        if (null == privateKey) {
            throw new IllegalArgumentException("Argument \"privateKey\" is null");
        }
        ShortDataSignerImpl signer = new ShortDataSignerImpl(algorithm, this);
        try {
            signer.init(privateKey, null);
            return signer;
        } catch (Exception e) {
            signer.close();
            throw e;
        }
    }

    @Override
    public ShortDataVerifierImpl getShortDataVerifier(PublicKey publicKey, String algorithm) throws InvalidParameterException, InvalidKeyException, WCSPException {
        if (null == publicKey) {
            throw new IllegalArgumentException("Argument \"publicKey\" is null");
        }
        ShortDataVerifierImpl verifier = new ShortDataVerifierImpl(algorithm, this);
        try {
            verifier.init(publicKey, null);
            return verifier;
        } catch (Exception e) {
            verifier.close();
            throw e;
        }
    }

    /**
     * Both MAC getters pass the caller's parameter through to init and use the same
     * close-on-failure handling.
     */
    @Override
    public MacImpl getMac(SecretKey secretKey, String algorithm, AlgorithmParameterSpec parameter) throws InvalidParameterException, InvalidKeyException, WCSPException {
        if (null == secretKey) {
            throw new IllegalArgumentException("Argument \"secretKey\" is null");
        }
        MacImpl mac = new MacImpl(algorithm, this);
        try {
            mac.init(secretKey, parameter);
            return mac;
        } catch (Exception e) {
            mac.close();
            throw e;
        }
    }

    @Override
    public ShortDataMacImpl getShortDataMac(SecretKey secretKey, String algorithm, AlgorithmParameterSpec parameter) throws InvalidParameterException, InvalidKeyException, WCSPException {
        if (null == secretKey) {
            throw new IllegalArgumentException("Argument \"secretKey\" is null");
        }
        ShortDataMacImpl mac = new ShortDataMacImpl(algorithm, this);
        try {
            mac.init(secretKey, parameter);
            return mac;
        } catch (Exception e) {
            mac.close();
            throw e;
        }
    }

    @Override
    public byte[] signCMSSignedData(PrivateKey signerPrivateKey, String algorithm, AlgorithmParameterSpec cmsSignParameter, byte[] content) throws InvalidParameterException, InvalidKeyException, WCSPException {
        throw new UnsupportedOperationException();
    }

    /**
     * Each input must be present and non-empty. The signer's certificate is embedded in the
     * output, and its public key is what the signing callback receives.
     */
    @Override
    public byte[] signCMSSignedData(PrivateKey signerPrivateKey, String algorithm, byte[] signerCertificateData, AlgorithmParameterSpec cmsSignParameter, byte[] content) throws InvalidParameterException, InvalidKeyException, WCSPException {
        if (null == signerPrivateKey || null == signerCertificateData ||
                signerCertificateData.length < 1 || null == content || content.length < 1) {
            throw new IllegalArgumentException("Argument \"signerPrivateKey\" or \"signerCertificateData\" or \"content\" is null");
        }
        // Only a CMSSignParameterSpec is accepted, because its encapsulated() flag decides whether
        // the content is embedded in the output.
        if (null == cmsSignParameter || !(cmsSignParameter instanceof CMSSignParameterSpec)) {
            throw new InvalidParameterException("Invalid CMS signature parameter");
        }
        CMSSignParameterSpec parm = (CMSSignParameterSpec) cmsSignParameter;
        // The temporary signature object is initialised only to resolve the algorithm id from the
        // private key. It is closed when the block exits.
        try (SignatureImpl signature = new SignatureImpl(algorithm, this) {
        }) {
            signature.init(signerPrivateKey, null);
            // Only id 131585 continues. The actual signing happens inside the generator callback
            // through signShortData with "SM2_1".
            switch (signature.algorithmVO().id) {
            case 131585:
                CMSSignedData.Generator generator = new CMSSignedData.Generator();
                generator.addSigner(signerCertificateData);
                // For each signer, the callback signs SignatureUtils.sm2PreprocessSM3 of the
                // signer's public key and the content. It then converts the short-data signature
                // out of GM/T 0016 form for the CMS structure.
                CMSSignedData signedData = generator.generate(content, (signerInfo, publicKeyData) -> {
                    try {
                        return ConversionUtils.SM2SignatureData.fromGMT0016(signShortData(signerPrivateKey, "SM2_1",
                                SignatureUtils.sm2PreprocessSM3(publicKeyData, content)));
                    } catch (Exception e) {
                        // The callback cannot throw checked exceptions, so failures are wrapped in
                        // RuntimeException.
                        throw new RuntimeException(e);
                    }
                }, parm.encapsulated());
                return signedData.getEncoded();
            default:
                throw new UnsupportedOperationException();
            }
        } catch (CMSException e) {
            throw new WCSPException("signCMSSignedData failed", e);
        }
    }

    @Override
    public boolean verifyCMSSignedData(byte[] signedDataData) throws WCSPException {
        if (null == signedDataData || signedDataData.length < 1) {
            throw new IllegalArgumentException("Argument \"signedDataData\" is null");
        }
        try {
            CMSSignedData signedData = CMSSignedData.getInstance(signedDataData);
            byte[] content = signedData.getContent();
            if (null == content) {
                throw new CMSException("Content not encapsulated in CMSSignedData");
            }
            return verifyCMSSignedData(signedData, content);
        } catch (Exception e) {
            throw new WCSPException("verifyCMSSignedData failed", e);
        }
    }

    /**
     * Verifies against content supplied separately. Null or empty content causes an
     * IllegalArgumentException in the private overload, which the catch here turns into
     * WCSPException.
     */
    @Override
    public boolean verifyCMSSignedData(byte[] signedDataData, byte[] content) throws WCSPException {
        if (null == signedDataData || signedDataData.length < 1) {
            throw new IllegalArgumentException("Argument \"signedDataData\" is null");
        }
        try {
            CMSSignedData signedData = CMSSignedData.getInstance(signedDataData);
            return verifyCMSSignedData(signedData, content);
        } catch (Exception e) {
            throw new WCSPException("verifyCMSSignedData failed", e);
        }
    }

    /**
     * The private overload holds the shared checks and the verifier callback. Both public
     * overloads funnel into it with the content they obtained.
     */
    private boolean verifyCMSSignedData(CMSSignedData signedData, byte[] content) throws CMSException {
        if (null == content || content.length < 1) {
            throw new IllegalArgumentException("Argument \"content\" is null");
        }
        byte[][] certificates = signedData.getCertificates();
        // Exactly one embedded certificate is accepted, because that single certificate is the one
        // handed to verify.
        if (certificates.length < 1) {
            throw new CMSException("There is no certificate in CMSSignedData");
        }
        if (certificates.length > 1) {
            throw new CMSException("There are too many certificates in CMSSignedData");
        }
        // The callback receives the public key data, the signed data and the signature, in that
        // order. It rebuilds an SM2 public key and recomputes the preprocessed digest, converts
        // the signature to GM/T 0016 form, and returns the result of verifyShortData.
        return signedData.verify(content, certificates[0], verifyParameters -> {
            try {
                return verifyShortData(KeyUtils.createPublicKey("SM2", verifyParameters[0]), "SM2_1",
                        SignatureUtils.sm2PreprocessSM3(verifyParameters[0], verifyParameters[1]),
                        ConversionUtils.SM2SignatureData.toGMT0016(verifyParameters[2]));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Override
    public byte[] encryptCMSEnvelopedData(PublicKey recipientPublicKey, String protectionAlgorithm, AlgorithmParameterSpec workingKeyAlgorithmParameter, String workingAlgorithm, byte[] content) throws InvalidParameterException, InvalidKeyException, WCSPException {
        throw new UnsupportedOperationException();
    }

    /**
     * Builds an envelope for a single recipient certificate. The protection and working algorithm
     * arguments are not read, so the scheme is always SM4_CBC under the recipient's SM2 key.
     */
    @Override
    public byte[] encryptCMSEnvelopedData(byte[] recipientCertificateData, String protectionAlgorithm, AlgorithmParameterSpec workingKeyAlgorithmParameter, String workingAlgorithm, byte[] content) throws InvalidParameterException, WCSPException {
        if (null == recipientCertificateData || recipientCertificateData.length < 1 || null == content || content.length < 1) {
            throw new IllegalArgumentException("Argument \"recipientCertificateData\" or \"content\" is null");
        }
        try {
            CMSEnvelopedData.Generator generator = new CMSEnvelopedData.Generator();
            generator.addRecipient(recipientCertificateData);
            // For each recipient public key, the callback returns three parts: the wrapped session
            // key converted out of GM/T 0016 form, the IV, and the ciphertext.
            // decryptCMSEnvelopedData reads them back in this same order.
            return generator.generate(publicKeyData -> {
                try (SessionKeyImpl sessionKey = generateSessionKey("SM4_CBC", null,
                        KeyUtils.createPublicKey("SM2", publicKeyData), null, null)) {
                    // A fresh 16-byte IV is drawn for each envelope, matching SM4's 16-byte block
                    // size.
                    byte[] iv = generateRandom(16);
                    try (ShortDataEncryptorImpl encryptor = getShortDataEncryptor(sessionKey, "SM4_CBC",
                            new IVParameterSpec(iv))) {
                        // The session key and the encryptor are closed by their try blocks as soon
                        // as this array is built.
                        return new byte[][] {
                                ConversionUtils.SM2CipherData.fromGMT0016(sessionKey.getWrapped()),
                                iv,
                                encryptor.encrypt(content)
                        };
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }).getEncoded();
        } catch (Exception e) {
            throw new WCSPException("encryptCMSEnvelopedData failed", e);
        }
    }

    @Override
    public byte[] decryptCMSEnvelopedData(PrivateKey recipientPrivateKey, String deprotectionAlgorithm, String workingAlgorithm, byte[] envelopedDataData) throws InvalidParameterException, InvalidKeyException, WCSPException {
        throw new UnsupportedOperationException();
    }

    /**
     * The parts arrive as the wrapped key, the IV and the ciphertext. The wrapped key is converted
     * to GM/T 0016 form and unwrapped with the recipient's private key, and the ciphertext is then
     * decrypted with SM4_CBC.
     */
    @Override
    public byte[] decryptCMSEnvelopedData(PrivateKey recipientPrivateKey, String deprotectionAlgorithm, String workingAlgorithm, byte[] recipientCertificateData, byte[] envelopedDataData) throws InvalidParameterException, InvalidKeyException, WCSPException {
        if (null == recipientPrivateKey || null == recipientCertificateData ||
                recipientCertificateData.length < 1 || null == envelopedDataData || envelopedDataData.length < 1) {
            throw new IllegalArgumentException("Argument \"recipientPrivateKey\" or \"recipientCertificateData\" or \"envelopedDataData\" is null");
        }
        try {
            CMSEnvelopedData envelopedData = CMSEnvelopedData.getInstance(envelopedDataData);
            // The recipient certificate is passed so the envelope can pick the matching recipient
            // entry before the callback runs.
            return envelopedData.getContent(recipientCertificateData, encryptedDatas -> {
                try (SessionKeyImpl sessionKey = importSessionKey("SM4_CBC",
                        ConversionUtils.SM2CipherData.toGMT0016(encryptedDatas[0]), recipientPrivateKey, null, null)) {
                    try (ShortDataDecryptorImpl decryptor = getShortDataDecryptor(sessionKey, "SM4_CBC",
                            new IVParameterSpec(encryptedDatas[1]))) {
                        return decryptor.decrypt(encryptedDatas[2]);
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
        } catch (Exception e) {
            throw new WCSPException("decryptCMSEnvelopedData failed", e);
        }
    }

    /**
     * Both signing and enveloping use the content bytes: the first callback signs them, and the
     * second callback encrypts them together with the signature it receives.
     */
    @Override
    public byte[] encryptCMSSignedAndEnvelopedData(byte[] recipientCertificateData, PrivateKey signerPrivateKey, byte[] signerCertificateData, byte[] content) throws InvalidParameterException, InvalidKeyException, WCSPException {
        if (null == recipientCertificateData || recipientCertificateData.length < 1 ||
                null == signerPrivateKey || null == signerCertificateData || signerCertificateData.length < 1 ||
                null == content || content.length < 1) {
            throw new IllegalArgumentException("Argument \"recipientCertificateData\" or \"signerPrivateKey\" or \"signerCertificateData\" or \"content\" is null");
        }
        try {
            CMSSignedAndEnvelopedData.Generator generator = new CMSSignedAndEnvelopedData.Generator();
            generator.addRecipient(recipientCertificateData).addSigner(signerCertificateData);
            // The signing callback mirrors signCMSSignedData, with the preprocessed digest built
            // from the signer's public key and the content.
            CMSSignedAndEnvelopedData signedAndEnvelopedData = generator.generate(content, publicKeyData -> {
                try {
                    return ConversionUtils.SM2SignatureData.fromGMT0016(signShortData(signerPrivateKey, "SM2_1",
                            SignatureUtils.sm2PreprocessSM3(publicKeyData, content)));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }, (publicKeyData, signature) -> {
                try (SessionKeyImpl sessionKey = generateSessionKey("SM4_CBC", null,
                        KeyUtils.createPublicKey("SM2", publicKeyData), null, null)) {
                    byte[] iv = generateRandom(16);
                    try (ShortDataEncryptorImpl encryptor = getShortDataEncryptor(sessionKey, "SM4_CBC",
                            new IVParameterSpec(iv))) {
                        return new byte[][] {
                                ConversionUtils.SM2CipherData.fromGMT0016(sessionKey.getWrapped()),
                                iv,
                                encryptor.encrypt(content),
                                encryptor.encrypt(signature)
                        };
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            return signedAndEnvelopedData.getEncoded();
        } catch (Exception e) {
            throw new WCSPException("encryptCMSSignedAndEnvelopedData failed", e);
        }
    }

    /**
     * Unwraps and checks in one pass. The content is returned only through getContent, which runs
     * both the verify callback and the decrypt callback.
     */
    @Override
    public byte[] decryptCMSSignedAndEnvelopedData(PrivateKey recipientPrivateKey, byte[] recipientCertificateData, byte[] signedAndEnvelopedDataData) throws InvalidParameterException, InvalidKeyException, WCSPException {
        if (null == recipientPrivateKey || null == recipientCertificateData ||
                recipientCertificateData.length < 1 || null == signedAndEnvelopedDataData || signedAndEnvelopedDataData.length < 1) {
            throw new IllegalArgumentException("Argument \"recipientPrivateKey\" or \"recipientCertificateData\" or \"signedAndEnvelopedDataData\" is null");
        }
        try {
            CMSSignedAndEnvelopedData signedAndEnvelopedData = CMSSignedAndEnvelopedData.getInstance(signedAndEnvelopedDataData);
            // As in the private verifyCMSSignedData, exactly one signer certificate is required.
            byte[][] certificates = signedAndEnvelopedData.getCertificates();
            if (certificates.length < 1) {
                throw new CMSException("There is no certificate in CMSSignedAndEnvelopedData");
            }
            if (certificates.length > 1) {
                throw new CMSException("There are too many certificates in CMSSignedAndEnvelopedData");
            }
            // The arguments are the signer certificate, the recipient certificate, a verifier with
            // the same parameter order as verifyCMSSignedData, and a decryptor for the four-part
            // layout written by the encrypt method.
            return signedAndEnvelopedData.getContent(certificates[0], recipientCertificateData, verifyParameters -> {
                try {
                    return verifyShortData(KeyUtils.createPublicKey("SM2", verifyParameters[0]), "SM2_1",
                            SignatureUtils.sm2PreprocessSM3(verifyParameters[0], verifyParameters[1]),
                            ConversionUtils.SM2SignatureData.toGMT0016(verifyParameters[2]));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }, encryptedDatas -> {
                try (SessionKeyImpl sessionKey = importSessionKey("SM4_CBC",
                        ConversionUtils.SM2CipherData.toGMT0016(encryptedDatas[0]), recipientPrivateKey, null, null)) {
                    try (ShortDataDecryptorImpl decryptor = getShortDataDecryptor(sessionKey, "SM4_CBC",
                            new IVParameterSpec(encryptedDatas[1]))) {
                        // The two decrypted parts are returned as the content and the signature,
                        // in that order, using one decryptor initialised with the shared IV.
                        return new byte[][] {
                                decryptor.decrypt(encryptedDatas[2]),
                                decryptor.decrypt(encryptedDatas[3])
                        };
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
        } catch (Exception e) {
            throw new WCSPException("decryptCMSSignedAndEnvelopedData failed", e);
        }
    }

    @Override
    public byte[] buildPKCS10CSRequest(KeyPair keyPair, String subjectDN) throws WCSPException {
        if (null == subjectDN || subjectDN.isEmpty()) {
            throw new IllegalArgumentException("Argument \"subjectDN\" is null");
        }
        return buildPKCS10CSRequest(keyPair, X501DName.getInstance(subjectDN));
    }

    @Override
    public byte[] buildPKCS10CSRequest(KeyPair keyPair, X501DName subjectDN) throws WCSPException {
        if (null == keyPair || null == subjectDN) {
            throw new IllegalArgumentException("Argument \"keyPair\" or \"subjectDN\" is null");
        }
        // The pair's public key is converted out of GM/T 0016 form once. That same value is placed
        // in the request and used in the signer's preprocessed digest.
        byte[] publicKeyData = ConversionUtils.SM2PublicKeyData.fromGMT0016(keyPair.publicKey().getKeyData());
        // The builder's callback signs the bytes it passes in with the pair's private key, using
        // the same SM2 preprocessing as the CMS signers. Wrapped exceptions from the callback
        // leave this method without being converted to WCSPException.
        return new PKCS10CSRequest.Builder().build(subjectDN, publicKeyData, data -> {
            try {
                return ConversionUtils.SM2SignatureData.fromGMT0016(signShortData(keyPair.privateKey(), "SM2_1",
                        SignatureUtils.sm2PreprocessSM3(publicKeyData, data)));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }).getEncoded();
    }

    @Override
    public boolean validateCertificate(byte[] certData) throws WCSPException {
        throw new UnsupportedOperationException();
    }
    // </editor-fold>
}
