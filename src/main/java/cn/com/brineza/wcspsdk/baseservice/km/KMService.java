/*
 * Declares the key-management service for creating, looking up, listing, exporting, importing and
 * wrapping key pairs, certificates and secret keys, and for key versions, update strategies,
 * access grants, lifecycle and identifiers. Callers get an implementation through getInstance,
 * which accepts only a PlatformImpl. Most convenience methods are defaults that fill in omitted
 * arguments and lead into one abstract overload per operation. Creation defaults use a null
 * parameter spec and a no-update strategy, and lookups default to the KeyId name type and version
 * 0. Wrap and envelope defaults first fetch the key object and then ask that object to wrap
 * itself.
 */
package cn.com.brineza.wcspsdk.baseservice.km;

import cn.com.brineza.wcspsdk.CryptoService;
import cn.com.brineza.wcspsdk.CryptoServicePlatform;
import cn.com.brineza.wcspsdk.InvalidKeyException;
import cn.com.brineza.wcspsdk.InvalidParameterException;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.co.AlgorithmParameterSpec;
import cn.com.brineza.wcspsdk.baseservice.co.CipherKey;
import cn.com.brineza.wcspsdk.baseservice.co.PublicKey;
import cn.com.brineza.wcspsdk.impl.PlatformImpl;
import cn.com.brineza.wcspsdk.impl.km.KMServiceImpl;

public interface KMService extends CryptoService {

    public static final String SERVICE_TYPE_KM = "KM";

    public static final String KEY_USAGE_ENC = "ENC";
    public static final String KEY_USAGE_SIGN = "SIGN";
    public static final String KEY_USAGE_ALL = "ALL";

    /**
     * Public-key algorithm names, followed below by symmetric ones; SM9 is the identity-based
     * scheme.
     */
    public static final String ALGORITHM_SM2 = "SM2";
    public static final String ALGORITHM_EC = "EC";
    public static final String ALGORITHM_RSA = "RSA";
    public static final String ALGORITHM_SM9 = "SM9";

    public static final String ALGORITHM_SM4 = "SM4";
    public static final String ALGORITHM_AES = "AES";
    public static final String ALGORITHM_DESede = "DESede";

    /**
     * Name types tell the lookup overloads how to read their name argument; the one-argument
     * lookups fix this to KeyId, or to CertAlias for certificate key pairs.
     */
    public static final String NAME_TYPE_KEYID = "KeyId";
    public static final String NAME_TYPE_KEYALIAS = "KeyAlias";
    public static final String NAME_TYPE_CERTFP = "CertFP";
    public static final String NAME_TYPE_CERTSN = "CertSN";
    public static final String NAME_TYPE_CERTALIAS = "CertAlias";
    public static final String NAME_TYPE_IDENTITY = "Identity";

    /**
     * Privilege levels for grantKeyPrivilege and revokeKeyPrivilege; value holds the fixed integer
     * code of each level, 0 to 2.
     */
    public enum KeyPrivilege {
        ACCESS(0x0), UPDATE(0x1), ACCESS_UPDATE(0x2);
        public final int value;

        KeyPrivilege(int value) {
            this.value = value;
        }
    }

    @Override
    void init(Object... args);

    /**
     * Chooses the implementation from the platform's runtime type. A null platform raises
     * IllegalArgumentException, and any platform that is not a PlatformImpl raises
     * UnsupportedOperationException, so a custom CryptoServicePlatform cannot be used here.
     */
    static KMService getInstance(CryptoServicePlatform platform) {
        if (null == platform) {
            throw new IllegalArgumentException("Argument \"platform\" is null");
        }
        if (platform instanceof PlatformImpl) {
            return KMServiceImpl.getInstance((PlatformImpl) platform);
        }
        throw new UnsupportedOperationException("Unsupport CryptoServicePlatform");
    }

    /**
     * The AlgorithmParameterSpec cast is needed because a bare null would match both five-argument
     * overloads, the one taking a String usage and this abstract one, and the call would not
     * compile.
     */
    default KMKeyPair createKeyPair(String algorithm, String alias, String description)
            throws InvalidParameterException, WCSPException {
        // A new no-update strategy is built on each call, so no strategy object is shared between
        // created keys.
        return createKeyPair(algorithm, (AlgorithmParameterSpec) null, alias, description,
                new KeyNoUpdateStrategySpec.Builder().build());
    }

    default KMKeyPair createKeyPair(String algorithm, AlgorithmParameterSpec algorithmParameter, String alias,
            String description) throws InvalidParameterException, WCSPException {
        return createKeyPair(algorithm, algorithmParameter, alias, description,
                new KeyNoUpdateStrategySpec.Builder().build());
    }

    /**
     * Forwards to the abstract overload with a null parameter spec and the caller's strategy.
     */
    default KMKeyPair createKeyPair(String algorithm, String usage, String alias, String description,
            KeyUpdateStrategySpec keyUpdateStrategySpec) throws InvalidParameterException, WCSPException {
        return createKeyPair(algorithm, (AlgorithmParameterSpec) null, alias, description, keyUpdateStrategySpec);
    }

    /**
     * Every creation default ends here, so an implementation only has to provide this overload.
     */
    KMKeyPair createKeyPair(String algorithm, AlgorithmParameterSpec algorithmParameter, String alias,
            String description, KeyUpdateStrategySpec keyUpdateStrategySpec)
            throws InvalidParameterException, WCSPException;

    /**
     * Looks up by KeyId at version 0. Because the name type is a constant here,
     * InvalidParameterException is rethrown as an unchecked RuntimeException, which spares callers
     * a checked catch.
     */
    default KMKeyPair getKeyPair(String keyId) {
        try {
            return getKeyPair(NAME_TYPE_KEYID, keyId, 0);
        } catch (InvalidParameterException e) {
            throw new RuntimeException("Unexpected exception", e);
        }
    }

    default KMKeyPair getKeyPair(String nameType, String name) throws InvalidParameterException {
        return getKeyPair(nameType, name, 0);
    }

    /**
     * The version argument is the only way to reach a version other than 0. Every versionless
     * overload passes 0.
     */
    KMKeyPair getKeyPair(String nameType, String name, int version) throws InvalidParameterException;

    /**
     * Three list forms: filtered by a usage string, a window given by start and count, or the
     * whole list.
     */
    KMKeyPair[] getKeyPairList(String keyUsage) throws WCSPException;

    KMKeyPair[] getKeyPairList(int start, int count) throws WCSPException;

    KMKeyPair[] getKeyPairList() throws WCSPException;

    /**
     * Delegates to the fetched pair. A lookup problem surfaces as the RuntimeException from
     * getKeyPair(String) and not as InvalidKeyException.
     */
    default byte[] getEnvelopedKeyPair(String keyId, CipherKey protectionKey)
            throws InvalidKeyException, WCSPException {
        return getKeyPair(keyId).getEnveloped(protectionKey);
    }

    /**
     * Same path as above, but the caller chooses the transformation and its parameters.
     */
    default byte[] getEnvelopedKeyPair(String keyId, CipherKey protectionKey, String transformation,
            AlgorithmParameterSpec algorithmParameter) throws InvalidParameterException, InvalidKeyException,
            WCSPException {
        return getKeyPair(keyId).getEnveloped(protectionKey, transformation, algorithmParameter);
    }

    byte[][] getEnvelopedKeyPair(String keyId, PublicKey[] publicKeys)
            throws InvalidKeyException, WCSPException;

    byte[][] getEnvelopedKeyPair(String keyId, int[] versions, PublicKey publicKey)
            throws InvalidKeyException, WCSPException;

    KMCertKeyPair importCertificate(String keyId, String certAlias, byte[] cert)
            throws WCSPException;

    /**
     * Exports by KeyId at version 0, turning the parameter exception into a RuntimeException the
     * same way getKeyPair(String) does.
     */
    default byte[] exportCertificate(String keyId) throws WCSPException {
        try {
            return exportCertificate(NAME_TYPE_KEYID, keyId);
        } catch (InvalidParameterException e) {
            throw new RuntimeException("Unexpected exception", e);
        }
    }

    default byte[] exportCertificate(String nameType, String name)
            throws InvalidParameterException, WCSPException {
        return exportCertificate(nameType, name, 0);
    }

    byte[] exportCertificate(String nameType, String name, int version)
            throws InvalidParameterException, WCSPException;

    /**
     * Unlike the other one-argument lookups, this one looks up by CertAlias and not by KeyId.
     */
    default KMCertKeyPair getCertKeyPair(String certAlias) {
        try {
            return getCertKeyPair(NAME_TYPE_CERTALIAS, certAlias, 0);
        } catch (InvalidParameterException e) {
            throw new RuntimeException("Unexpected exception", e);
        }
    }

    default KMCertKeyPair getCertKeyPair(String nameType, String name)
            throws InvalidParameterException {
        return getCertKeyPair(nameType, name, 0);
    }

    KMCertKeyPair getCertKeyPair(String nameType, String name, int version)
            throws InvalidParameterException;

    /**
     * Secret-key creation mirrors key-pair creation: a null spec, cast for the same overload
     * reason, and a freshly built no-update strategy.
     */
    default KMSecretKey createSecretKey(String algorithm, String alias, String description)
            throws InvalidParameterException, WCSPException {
        return createSecretKey(algorithm, (AlgorithmParameterSpec) null, alias, description,
                new KeyNoUpdateStrategySpec.Builder().build());
    }

    default KMSecretKey createSecretKey(String algorithm, AlgorithmParameterSpec algorithmParameter, String alias,
            String description) throws InvalidParameterException, WCSPException {
        return createSecretKey(algorithm, algorithmParameter, alias, description,
                new KeyNoUpdateStrategySpec.Builder().build());
    }

    /**
     * Forwards with a null parameter spec and the caller's strategy, like the matching key-pair
     * overload.
     */
    default KMSecretKey createSecretKey(String algorithm, String usage, String alias, String description,
            KeyUpdateStrategySpec keyUpdateStrategySpec) throws InvalidParameterException, WCSPException {
        return createSecretKey(algorithm, (AlgorithmParameterSpec) null, alias, description, keyUpdateStrategySpec);
    }

    KMSecretKey createSecretKey(String algorithm, AlgorithmParameterSpec algorithmParameter, String alias,
            String description, KeyUpdateStrategySpec keyUpdateStrategySpec)
            throws InvalidParameterException, WCSPException;

    /**
     * Looks up by KeyId at version 0, with the unchecked rewrap used by getKeyPair(String).
     */
    default KMSecretKey getSecretKey(String keyId) {
        try {
            return getSecretKey(NAME_TYPE_KEYID, keyId, 0);
        } catch (InvalidParameterException e) {
            throw new RuntimeException("Unexpected exception", e);
        }
    }

    default KMSecretKey getSecretKey(String nameType, String name) throws InvalidParameterException {
        return getSecretKey(nameType, name, 0);
    }

    KMSecretKey getSecretKey(String nameType, String name, int version) throws InvalidParameterException;

    KMSecretKey[] getSecretKeyList(String keyUsage) throws WCSPException;

    KMSecretKey[] getSecretKeyList(int start, int count) throws WCSPException;

    KMSecretKey[] getSecretKeyList() throws WCSPException;

    /**
     * Fetches the secret key through getSecretKey(String) and lets it wrap itself under the
     * protection key.
     */
    default byte[] getWrappedSecretKey(String keyId, CipherKey protectionKey)
            throws InvalidKeyException, WCSPException {
        return getSecretKey(keyId).getWrapped(protectionKey);
    }

    default byte[] getWrappedSecretKey(String keyId, CipherKey protectionKey, String transformation,
            AlgorithmParameterSpec algorithmParameter) throws InvalidParameterException, InvalidKeyException,
            WCSPException {
        return getSecretKey(keyId).getWrapped(protectionKey, transformation, algorithmParameter);
    }

    byte[][] getWrappedSecretKey(String keyId, PublicKey[] publicKeys)
            throws InvalidKeyException, WCSPException;

    byte[][] getWrappedSecretKey(String keyId, int[] versions, PublicKey publicKey)
            throws InvalidKeyException, WCSPException;

    /**
     * Gives a key's latest version number, which can then be passed to the versioned lookups.
     */
    int getKeyLatestVersion(String keyId) throws WCSPException;

    /**
     * Accepts either strategy type, KeyNoUpdateStrategySpec or KeyPeriodicUpdateStrategySpec.
     */
    void setKeyUpdateStrategy(String keyId, KeyUpdateStrategySpec keyUpdateStrategySpec)
            throws InvalidParameterException, WCSPException;

    void updateKeyAuthority(String keyId, String[] appIdToBeAdded, String[] appIdToBeRemoved)
            throws WCSPException;

    void addKeyAuthority(String keyId) throws WCSPException;

    void removeKeyAuthority(String keyId) throws WCSPException;

    /**
     * Grants the privilege with a null userIdentifier. Implementations of the five-argument form
     * must accept null there.
     */
    default void grantKeyPrivilege(String keyId, String appId, KeyPrivilege privilege, int expire) throws WCSPException {
        grantKeyPrivilege(keyId, appId, null, privilege, expire);
    }

    void grantKeyPrivilege(String keyId, String appId, String userIdentifier, KeyPrivilege privilege, int expire) throws WCSPException;

    /**
     * Revokes with a null userIdentifier, mirroring the four-argument grant.
     */
    default void revokeKeyPrivilege(String keyId, String appId, KeyPrivilege privilege) throws WCSPException {
        revokeKeyPrivilege(keyId, appId, null, privilege);
    }

    void revokeKeyPrivilege(String keyId, String appId, String userIdentifier, KeyPrivilege privilege) throws WCSPException;

    void disableKey(String keyId) throws WCSPException;

    void enableKey(String keyId) throws WCSPException;

    void scheduleKeyDeletion(String keyId, int delay) throws WCSPException;

    void cancleKeyDeletion(String keyId) throws WCSPException;

    void registerIdentifier(String identifier, String keyId)
            throws InvalidParameterException, WCSPException;

    KMIdentifier getIdentifier(String nameType, String name)
            throws InvalidParameterException, WCSPException;

    KMIdentifier getIdentifier(String nameType, String name, int version)
            throws InvalidParameterException, WCSPException;

    int getIdentifierLatestVersion(String nameType, String name)
            throws InvalidParameterException, WCSPException;

    /**
     * Imports a key supplied in wrapped form. The protection key, transformation and parameter
     * spec describe how wrappedKey was produced.
     */
    KMSecretKey importSecretKey(String algorithm, String keyIdentifier, int expiryInDays, byte[] wrappedKey,
            CipherKey protectionKey, String transformation, AlgorithmParameterSpec algorithmParameter)
            throws InvalidParameterException, InvalidKeyException, WCSPException;

    KMKeyPairImportHelper getKMKeyPairImportHelper() throws WCSPException;

    KMSecretKeyImportHelper getKMSecretKeyImportHelper() throws WCSPException;

}
