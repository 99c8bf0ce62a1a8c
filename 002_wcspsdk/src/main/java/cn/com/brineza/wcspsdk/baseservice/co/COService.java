/*
 * Declares the cryptographic operations service for the SM2, SM3, SM4 and SM9 names. It covers key
 * pairs addressed by name, session keys, symmetric and asymmetric encryption, MAC, signing,
 * hashing, random bytes, certificate import and export, PKCS#10 requests, and CMS signed and
 * enveloped data. Many operations come both as a streaming object from a get* factory (Encryptor,
 * Signer, Digest and so on) and as a one-shot ShortData call. The two getInstance overloads choose
 * the default or a named service type, and both accept only a PlatformImpl.
 */
package cn.com.brineza.wcspsdk.baseservice.co;

import cn.com.brineza.wcspsdk.CryptoService;
import cn.com.brineza.wcspsdk.CryptoServicePlatform;
import cn.com.brineza.wcspsdk.InvalidKeyException;
import cn.com.brineza.wcspsdk.InvalidParameterException;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.impl.PlatformImpl;
import cn.com.brineza.wcspsdk.impl.co.COServiceImpl;
import cn.com.brineza.wcspsdk.util.cert.X501DName;
import cn.com.brineza.wcspsdk.util.cms.CMSException;

public interface COService extends CryptoService {
    // SERVICE_TYPE
    String SERVICE_TYPE_CO          = "CO";
    /**
     * Candidate values for the serviceType argument of getInstance(String, CryptoServicePlatform).
     */
    String SERVICE_TYPE_CO_LOCAL    = "CO-LOCAL";
    String SERVICE_TYPE_CO_REMOTE   = "CO-REMOTE";

    String ALGORITHM_SM2            = "SM2";                // 非对称算法

    /**
     * Two naming styles exist side by side. In one, the mode is folded into the name, as in
     * SM4_ECB. In the other, a bare SM4 is paired with an ALGORITHM_MODE_* constant passed as a
     * separate mode argument.
     */
    String ALGORITHM_SM4_ECB        = "SM4_ECB";            // 对称算法
    String ALGORITHM_SM4_CBC        = "SM4_CBC";            // 对称算法
    String ALGORITHM_SM4_MAC        = "SM4_MAC";            // 消息认证码算法

    String ALGORITHM_SM9            = "SM9";

    /**
     * Values for the keyUsage argument of generateKeyPair and getKeyPair, separating a signing
     * pair from an encryption pair.
     */
    String KEY_USAGE_SIGN           = "SIGN";
    String KEY_USAGE_ENC            = "ENC";

    // algorithm
    String ALGORITHM_SM2_SIGN       = "SM2_SIGN";
    String ALGORITHM_SM2_ENC        = "SM2_ENC";
    String ALGORITHM_SM3            = "SM3";                // 杂凑算法
    String ALGORITHM_SM4            = "SM4";                // 块对称加密算法
    String ALGORITHM_SM9_SIGN       = "SM9_SIGN";
    String ALGORITHM_SM9_ENC        = "SM9_ENC";
    /**
     * Names that join the SM3 hash with a signature algorithm, next to the bare signature names
     * above.
     */
    String ALGORITHM_SM3_SM2_SIGN   = "SM3_SM2_SIGN";
    String ALGORITHM_SM3_SM9_SIGN   = "SM3_SM9_SIGN";

    // mode
    String ALGORITHM_MODE_XOR       = "XOR";                // 流密码模式
    String ALGORITHM_MODE_ECB       = "ECB";
    String ALGORITHM_MODE_CBC       = "CBC";

    // Padding
    String ALGORITHM_PADDING_NO     = "NoPadding";
    String ALGORITHM_PADDING_PKCS7  = "PKCS7Padding";

    /**
     * The one-argument form leaves the service type to COServiceImpl. The two-argument form below
     * also declares InvalidParameterException for the serviceType it is given.
     */
    static COService getInstance(CryptoServicePlatform platform) throws WCSPException {
        if (platform instanceof PlatformImpl) {
            return COServiceImpl.getInstance((PlatformImpl)platform);
        }
        else {
            throw new UnsupportedOperationException("Unsupport CryptoServicePlatform");
        }
    }

    static COService getInstance(String serviceType, CryptoServicePlatform platform) throws InvalidParameterException, WCSPException {
        if (platform instanceof PlatformImpl) {
            return COServiceImpl.getInstance(serviceType, (PlatformImpl)platform);
        }
        else {
            throw new UnsupportedOperationException("Unsupport CryptoServicePlatform");
        }
    }

    /**
     * The PIN is checked here, separately from the platform's authorize, which takes an
     * AuthParameterSpec such as AuthClientPINParameterSpec.
     */
    void verifyPIN(String pin) throws WCSPException;

    /**
     * Key pairs are addressed by name. generateKeyPair creates one for an algorithm and usage,
     * importKeyPair stores a certificate with its private key, and getKeyPair looks one up with or
     * without a keyUsage argument.
     */
    KeyPair generateKeyPair(String keyPairName, String algorithm, String keyUsage) throws InvalidParameterException, WCSPException;
    KeyPair importKeyPair(String keyPairName, String algorithm, byte[] certData, PrivateKey privateKey) throws InvalidParameterException, InvalidKeyException, WCSPException;
    KeyPair getKeyPair(String keyPairName, String algorithm, String keyUsage) throws InvalidParameterException, WCSPException;
    KeyPair getKeyPair(String keyPairName, String algorithm) throws InvalidParameterException, WCSPException;

    /**
     * generateSessionKey takes the public encryption key the new key is tied to. importSessionKey
     * rebuilds a key from digital envelope bytes and a PrivateKey.
     */
    SessionKey generateSessionKey(String algorithm, PublicKey encKey) throws InvalidParameterException, InvalidKeyException, WCSPException;
    SessionKey importSessionKey(String algorithm, byte[] digitalEnvelope, PrivateKey privateKey) throws InvalidParameterException, InvalidKeyException, WCSPException;

    /**
     * Symmetric streaming factories come in three forms: algorithm only, algorithm plus IV, and
     * algorithm plus IV plus a separate mode. The returned object echoes these back through key,
     * iv, mode and algorithm.
     */
    Encryptor     getEncryptor(SecretKey sessionKey, String algorithm) throws InvalidParameterException, InvalidKeyException, WCSPException;
    Decryptor     getDecryptor(SecretKey sessionKey, String algorithm) throws InvalidParameterException, InvalidKeyException, WCSPException;
    Encryptor     getEncryptor(SecretKey sessionKey, byte[] iv, String algorithm) throws InvalidParameterException, InvalidKeyException, WCSPException;
    Decryptor     getDecryptor(SecretKey sessionKey, byte[] iv, String algorithm) throws InvalidParameterException, InvalidKeyException, WCSPException;
    Encryptor     getEncryptor(SecretKey sessionKey, byte[] iv, String algorithm, String mode) throws InvalidParameterException, InvalidKeyException, WCSPException;
    Decryptor     getDecryptor(SecretKey sessionKey, byte[] iv, String algorithm, String mode) throws InvalidParameterException, InvalidKeyException, WCSPException;

    /**
     * Asymmetric counterparts take a PublicKey to encrypt and a PrivateKey to decrypt, with the
     * algorithm argument optional.
     */
    Encryptor      getEncryptor(PublicKey encKey) throws InvalidParameterException, InvalidKeyException, WCSPException;
    Decryptor      getDecryptor(PrivateKey decKey) throws InvalidParameterException, InvalidKeyException, WCSPException;
    Encryptor      getEncryptor(PublicKey encKey, String algorithm) throws InvalidParameterException, InvalidKeyException, WCSPException;
    Decryptor      getDecryptor(PrivateKey decKey, String algorithm) throws InvalidParameterException, InvalidKeyException, WCSPException;

    /**
     * Short-data objects exist only in the fullest symmetric form (IV, algorithm and mode) and in
     * the asymmetric form that names the algorithm.
     */
    ShortDataEncryptor getShortDataEncryptor(SecretKey sessionKey, byte[] iv, String algorithm, String mode) throws InvalidParameterException, InvalidKeyException, WCSPException;
    ShortDataDecryptor getShortDataDecryptor(SecretKey sessionKey, byte[] iv, String algorithm, String mode) throws InvalidParameterException, InvalidKeyException, WCSPException;
    ShortDataEncryptor getShortDataEncryptor(PublicKey encKey, String algorithm) throws InvalidParameterException, InvalidKeyException, WCSPException;
    ShortDataDecryptor getShortDataDecryptor(PrivateKey decKey, String algorithm) throws InvalidParameterException, InvalidKeyException, WCSPException;

    /**
     * One-shot symmetric calls come in the same three forms as the factories. Each returns the
     * whole result in one array, so input and output must fit in memory.
     */
    byte[]        encryptShortData(SecretKey sessionKey, String algorithm, byte[] plainData) throws InvalidParameterException, InvalidKeyException, WCSPException;
    byte[]        decryptShortData(SecretKey sessionKey, String algorithm, byte[] cipherData) throws InvalidParameterException, InvalidKeyException, WCSPException;
    byte[]        encryptShortData(SecretKey sessionKey, byte[] iv, String algorithm, byte[] plainData) throws InvalidParameterException, InvalidKeyException, WCSPException;
    byte[]        decryptShortData(SecretKey sessionKey, byte[] iv, String algorithm, byte[] cipherData) throws InvalidParameterException, InvalidKeyException, WCSPException;
    byte[]        encryptShortData(SecretKey sessionKey, byte[] iv, String algorithm, String mode, byte[] plainData) throws InvalidParameterException, InvalidKeyException, WCSPException;
    byte[]        decryptShortData(SecretKey sessionKey, byte[] iv, String algorithm, String mode, byte[] cipherData) throws InvalidParameterException, InvalidKeyException, WCSPException;

    /**
     * One-shot asymmetric calls, with the algorithm argument optional as in getEncryptor.
     */
    byte[]        encryptShortData(PublicKey encKey, byte[] plainData) throws InvalidParameterException, InvalidKeyException, WCSPException;
    byte[]        decryptShortData(PrivateKey decKey, byte[] cipherData) throws InvalidParameterException, InvalidKeyException, WCSPException;
    byte[]        encryptShortData(PublicKey encKey, String algorithm, byte[] plainData) throws InvalidParameterException, InvalidKeyException, WCSPException;
    byte[]        decryptShortData(PrivateKey decKey, String algorithm, byte[] cipherData) throws InvalidParameterException, InvalidKeyException, WCSPException;

    /**
     * FPE objects take only a session key, with no algorithm, IV or mode argument.
     */
    FPEEncryptor     getFPEEncryptor(SecretKey sessionKey) throws InvalidParameterException, InvalidKeyException, WCSPException;
    FPEDecryptor     getFPEDecryptor(SecretKey sessionKey) throws InvalidParameterException, InvalidKeyException, WCSPException;

    /**
     * CBC MAC comes as a streaming Mac or as a ShortDataMac, and both need an IV and an algorithm
     * name.
     */
    Mac           getCBCMac(SecretKey sessionKey, byte[] iv, String algorithm) throws InvalidParameterException, InvalidKeyException, WCSPException;
    ShortDataMac  getShortDataCBCMac(SecretKey sessionKey, byte[] iv, String algorithm) throws InvalidParameterException, InvalidKeyException, WCSPException;

    /**
     * No signing factory takes an algorithm argument. Signer, Verifier and the ShortData forms
     * work on the data itself, while DigestSigner, DigestVerifier, signDigest and verifyDigest
     * take a digest the caller has already computed.
     */
    Signer        getSigner(PrivateKey signKey) throws InvalidParameterException, InvalidKeyException, WCSPException;
    Verifier      getVerifier(PublicKey verKey) throws InvalidParameterException, InvalidKeyException, WCSPException;

    ShortDataSigner getShortDataSigner(PrivateKey signKey) throws InvalidParameterException, InvalidKeyException, WCSPException;
    ShortDataVerifier getShortDataVerifier(PublicKey verKey) throws InvalidParameterException, InvalidKeyException, WCSPException;
    byte[]        signShortData(PrivateKey signKey, byte[] plainData) throws InvalidParameterException, InvalidKeyException, WCSPException;
    boolean       verifyShortData(PublicKey verKey, byte[] plainData, byte[] signature) throws InvalidParameterException, InvalidKeyException, WCSPException;

    DigestSigner  getDigestSigner(PrivateKey signKey) throws InvalidParameterException, InvalidKeyException, WCSPException;
    DigestVerifier getDigestVerifier(PublicKey verKey) throws InvalidParameterException, InvalidKeyException, WCSPException;
    byte[]        signDigest(PrivateKey signKey, byte[] digestData) throws InvalidParameterException, InvalidKeyException, WCSPException;
    boolean       verifyDigest(PublicKey verKey, byte[] digestData, byte[] signData) throws InvalidParameterException, InvalidKeyException, WCSPException;

    Sign          getSign(PrivateKey signKey) throws InvalidParameterException, InvalidKeyException, WCSPException;
    Verify        getVerify(PublicKey verKey) throws InvalidParameterException, InvalidKeyException, WCSPException;

    /**
     * The algorithm is a name such as ALGORITHM_SM3. digestShortData hashes one array in a single
     * call instead of update and doFinal.
     */
    Digest        getDigest(String algorithm) throws InvalidParameterException, WCSPException;
    byte[]        digestShortData(String algorithm, byte[] plainData) throws InvalidParameterException, WCSPException;

    byte[]        generateRandom(int randomLength) throws WCSPException;

    /**
     * Uses the same two subject forms as CAService's PKCS10CSRequestBuilder, but offers no way to
     * add attributes.
     */
    byte[]        buildPKCS10CSRequest(KeyPair keyPair, String subjectDN) throws WCSPException;
    byte[]        buildPKCS10CSRequest(KeyPair keyPair, X501DName subjectDN) throws WCSPException;

    /**
     * Certificates are stored and fetched by key pair name, with the signing and the encryption
     * certificate kept separately.
     */
    void          importSignCert(String keyPairName, byte[] cert) throws WCSPException;
    void          importEncCert(String keyPairName, byte[] cert) throws WCSPException;
    byte[]        exportSignCert(String keyPairName) throws WCSPException;
    byte[]        exportEncCert(String keyPairName) throws WCSPException;

    /**
     * CMS calls take and return byte arrays and throw CMSException, not WCSPException. Attached
     * signed data embeds the content and detached data does not, which is why one verify overload
     * takes the plain data back.
     */
    byte[]        generateCMSAttachedSignedData(byte[] plainData, PrivateKey signKey, byte[] signCert) throws CMSException;
    byte[]        generateCMSDetachedSignedData(byte[] plainData, PrivateKey signKey, byte[] signCert) throws CMSException;
    boolean       verifyCMSSignedData(byte[] signedData) throws CMSException;
    boolean       verifyCMSSignedData(byte[] signedData, byte[] plainData) throws CMSException;

    /**
     * Enveloping needs only the recipient certificate, while opening needs the private key
     * together with that certificate.
     */
    byte[]        encryptCMSEnvelopedData(byte[] plainData, byte[] encCert) throws CMSException;
    byte[]        decryptCMSEnvelopedData(byte[] envelopData, PrivateKey decKey, byte[] encCert) throws CMSException;

    /**
     * Combines both steps: the signer's key and certificate plus the recipient certificate go in,
     * and the recipient's private key and certificate are needed to open the result.
     */
    byte[]        encryptCMSSignedAndEnvelopedData(byte[] plainData, PrivateKey signKey, byte[] signCert, byte[] encCert) throws CMSException;
    byte[]        decryptCMSSignedAndEnvelopedData(byte[] signedAndEnvelopedData, PrivateKey decKey, byte[] encCert) throws CMSException;

    /**
     * Redeclared from CryptoService with varargs and no checked exceptions.
     */
    @Override
    void init(Object ... parameters);
}
