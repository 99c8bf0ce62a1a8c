package cn.com.brineza.wcspsdk.baseservice.co;

import cn.com.brineza.wcspsdk.CryptoService;
import cn.com.brineza.wcspsdk.CryptoServicePlatform;
import cn.com.brineza.wcspsdk.InvalidKeyException;
import cn.com.brineza.wcspsdk.InvalidParameterException;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.impl.PlatformImpl;
import cn.com.brineza.wcspsdk.impl.co.COServiceImpl;
import cn.com.brineza.wcspsdk.util.cert.CertificateException;
import cn.com.brineza.wcspsdk.util.cert.X501DName;
import cn.com.brineza.wcspsdk.util.cert.X509Certificate;

/**
 * Cryptographic operation service with secure device (e.g. USB-Key) or external
 * secure environment (e.g. com server)
 */
public interface COService extends CryptoService {
	
	/*
	 * SERVICE TYPE
	 */
	public static final String SERVICE_TYPE_CO1_LOCAL = "CO1-LOCAL";
	
	/**
	 * The CO1 types (this one and SERVICE_TYPE_CO1_COS) are served by the impl.co1 implementation.
	 * The other service types go to impl.co.
	 */
	public static final String SERVICE_TYPE_CO_LOCAL = "CO-LOCAL";
	public static final String SERVICE_TYPE_CO1_COS = "CO1-COS";
	public static final String SERVICE_TYPE_CO_COS = "CO-COS";
	
	public static final String SERVICE_TYPE_CO_SVS = "CO-SVS";
	/**
	 * This is an alias, not a separate type. It holds the same string as SERVICE_TYPE_CO_COS, so
	 * getInstance(type, platform) treats both alike and sends them to the impl.co implementation.
	 * If it is given a value of its own, getInstance will throw InvalidParameterException for it
	 * until a matching case is added.
	 */
	public static final String SERVICE_TYPE_CO_REMOTE = SERVICE_TYPE_CO_COS;
	
	/*
	 * KEY USAGE
	 */
	public static final String KEY_USAGE_ENC = "ENC";
	/**
	 * The usage strings are passed as the usage argument of the key pair, certificate and KCC
	 * methods.
	 */
	public static final String KEY_USAGE_SIGN = "SIGN";
	public static final String KEY_USAGE_ALL = "ALL";
	
	/*
	 * KEY ALGORITHM
	 */
	public static final String ALGORITHM_SM2 = "SM2";
	public static final String ALGORITHM_EC = "EC";
	public static final String ALGORITHM_RSA = "RSA";
	public static final String ALGORITHM_SM9 = "SM9";
	public static final String ALGORITHM_SM4 = "SM4";
	public static final String ALGORITHM_AES = "AES";
	public static final String ALGORITHM_DESede = "DESede";
	public static final String ALGORITHM_SECRET = "Secret";
	public static final String ALGORITHM_TLSv12 = "TLSv12";
	public static final String ALGORITHM_HKDF_SM3 = "HKDF_SM3";
	public static final String ALGORITHM_HKDF_SHA1 = "HKDF_SHA1";
	public static final String ALGORITHM_HKDF_SHA256 = "HKDF_SHA256";
	public static final String ALGORITHM_HKDF_SHA512 = "HKDF_SHA512";
	public static final String ALGORITHM_GPKDF_SM4_ECB = "GPKDF_SM4_ECB";
	public static final String ALGORITHM_GPKDF_SM4_CBC = "GPKDF_SM4_CBC";
	public static final String ALGORITHM_GPKDF_AES_ECB = "GPKDF_AES_ECB";
	public static final String ALGORITHM_GPKDF_AES_CBC = "GPKDF_AES_CBC";
	public static final String ALGORITHM_GPKDF_DESede_ECB = "GPKDF_DESede_ECB";
	public static final String ALGORITHM_GPKDF_DESede_CBC = "GPKDF_DESede_CBC";	
	public static final String ALGORITHM_PBKDF_SM3 = "PBKDF_SM3";
	public static final String ALGORITHM_PBKDF_SHA1 = "PBKDF_SHA1";
	public static final String ALGORITHM_PBKDF_SHA256 = "PBKDF_SHA256";
	public static final String ALGORITHM_PBKDF_SHA512 = "PBKDF_SHA512";
	
	/*
	 * CRYPTO ALGORITHM
	 */
	public static final String ALGORITHM_SM2_2 = "SM2_2";
	/**
	 * ECDH and ECDHE are the derivation algorithm names listed in deriveSessionKeyDCI's docs.
	 */
	public static final String ALGORITHM_ECDH = "ECDH";
	public static final String ALGORITHM_ECDHE = "ECDHE";
	public static final String ALGORITHM_DH = "DH";
	public static final String ALGORITHM_DHE = "DHE";
	public static final String ALGORITHM_SM9_2 = "SM9_2";

	public static final String ALGORITHM_SM3 = "SM3";
	
	public static final String ALGORITHM_SHA1 = "SHA1";
	
	public static final String ALGORITHM_SHA256 = "SHA256";
	public static final String ALGORITHM_SHA512 = "SHA512";

	
	public static final String ALGORITHM_SM2_SM3 = "SM2_SM3";
	public static final String ALGORITHM_RSA_SM3 = "RSA_SM3";

	public static final String ALGORITHM_SM2_3 = "SM2_3";
	/**
	 * This is an alias of ALGORITHM_SM2_3. Both hold "SM2_3", so equals() cannot tell them apart
	 * and either may be passed. The _3 suffix is the encryption form; ALGORITHM_SM2_1 below is the
	 * signing form.
	 */
	public static final String ALGORITHM_SM2_ENC = ALGORITHM_SM2_3;
	public static final String ALGORITHM_ECIES_SHA256 = "ECIES_SHA256";
	/**
	 * The value has an underscore between AES and CBC that the identifier lacks, and the GCM
	 * constant on the next line is the same. Always use the constant, not a string derived from
	 * its name.
	 */
	public static final String ALGORITHM_ECIES_SHA256_AESCBC = "ECIES_SHA256_AES_CBC";
	public static final String ALGORITHM_ECIES_SHA256_AESGCM = "ECIES_SHA256_AES_GCM";
	/**
	 * The EC encryption alias points to the plain ECIES_SHA256 value, not to either variant with a
	 * symmetric mode in its name.
	 */
	public static final String ALGORITHM_EC_ENC = ALGORITHM_ECIES_SHA256;
	/**
	 * The value is written "v1.5" with a dot, while the identifier uses an underscore. Compare
	 * against the constant rather than building the string from the identifier. The same applies
	 * to the RSASSA values below.
	 */
	public static final String ALGORITHM_RSAES_PKCS1_v1_5 = "RSAES_PKCS1_v1.5";
	public static final String ALGORITHM_RSAES_OAEP = "RSAES_OAEP";
	/**
	 * The RSA encryption alias is OAEP, while the RSA signing aliases below use PKCS#1 v1.5.
	 */
	public static final String ALGORITHM_RSA_ENC = ALGORITHM_RSAES_OAEP;
	public static final String ALGORITHM_SM9_3 = "SM9_3";
	public static final String ALGORITHM_SM9_ENC = ALGORITHM_SM9_3;
	
	/**
	 * The symmetric values name the key algorithm and the mode joined by an underscore. They are
	 * the algorithm argument of the encryptor and decryptor methods.
	 */
	public static final String ALGORITHM_SM4_ECB = "SM4_ECB";
	public static final String ALGORITHM_SM4_CBC = "SM4_CBC";
	public static final String ALGORITHM_SM4_CFB = "SM4_CFB";
	public static final String ALGORITHM_SM4_OFB = "SM4_OFB";
	public static final String ALGORITHM_SM4_CTR = "SM4_CTR";
	public static final String ALGORITHM_SM4_GCM = "SM4_GCM";

	public static final String ALGORITHM_AES_ECB = "AES_ECB";
	public static final String ALGORITHM_AES_CBC = "AES_CBC";
	public static final String ALGORITHM_AES_CFB = "AES_CFB";
	public static final String ALGORITHM_AES_OFB = "AES_OFB";
	public static final String ALGORITHM_AES_CTR = "AES_CTR";
	public static final String ALGORITHM_AES_GCM = "AES_GCM";

	public static final String ALGORITHM_DESede_ECB = "DESede_ECB";
	public static final String ALGORITHM_DESede_CBC = "DESede_CBC";
	public static final String ALGORITHM_DESede_CFB = "DESede_CFB";
	public static final String ALGORITHM_DESede_OFB = "DESede_OFB";
	public static final String ALGORITHM_DESede_CTR = "DESede_CTR";
	public static final String ALGORITHM_DESede_GCM = "DESede_GCM";
	
	
	public static final String ALGORITHM_SM2_1 = "SM2_1";
	public static final String ALGORITHM_SM3_SM2_1 = "SM3_SM2_1";
	/**
	 * This is an alias of ALGORITHM_SM2_1, with the same value. The _1 suffix is the signing form,
	 * and the SM3-prefixed constant is its hashed variant.
	 */
	public static final String ALGORITHM_SM2_SIGN = ALGORITHM_SM2_1;
	public static final String ALGORITHM_SM3_SM2_SIGN = ALGORITHM_SM3_SM2_1;
	public static final String ALGORITHM_ECDSA = "ECDSA";
	public static final String ALGORITHM_SHA1_ECDSA = "SHA1_ECDSA";
	public static final String ALGORITHM_SHA256_ECDSA = "SHA256_ECDSA";
	public static final String ALGORITHM_SHA512_ECDSA = "SHA512_ECDSA";
	/**
	 * These EC signing aliases resolve to the ECDSA values. The unprefixed one points to plain
	 * ECDSA with no digest in its name.
	 */
	public static final String ALGORITHM_EC_SIGN = ALGORITHM_ECDSA;
	public static final String ALGORITHM_SHA1_EC_SIGN = ALGORITHM_SHA1_ECDSA;
	public static final String ALGORITHM_SHA256_EC_SIGN = ALGORITHM_SHA256_ECDSA;
	public static final String ALGORITHM_SHA512_EC_SIGN = ALGORITHM_SHA512_ECDSA;
	public static final String ALGORITHM_RSASSA_PKCS1_v1_5 = "RSASSA_PKCS1_v1.5";
	public static final String ALGORITHM_SM3_RSASSA_PKCS1_v1_5 = "SM3_RSASSA_PKCS1_v1.5";
	public static final String ALGORITHM_SHA1_RSASSA_PKCS1_v1_5 = "SHA1_RSASSA_PKCS1_v1.5";
	public static final String ALGORITHM_SHA256_RSASSA_PKCS1_v1_5 = "SHA256_RSASSA_PKCS1_v1.5";
	public static final String ALGORITHM_SHA512_RSASSA_PKCS1_v1_5 = "SHA512_RSASSA_PKCS1_v1.5";
	public static final String ALGORITHM_RSASSA_PSS = "RSASSA_PSS";
	public static final String ALGORITHM_SM3_RSASSA_PSS = "SM3_RSASSA_PSS";
	public static final String ALGORITHM_SHA1_RSASSA_PSS = "SHA1_RSASSA_PSS";
	public static final String ALGORITHM_SHA256_RSASSA_PSS = "SHA256_RSASSA_PSS";
	public static final String ALGORITHM_SHA512_RSASSA_PSS = "SHA512_RSASSA_PSS";
	/**
	 * All RSA signing aliases resolve to the PKCS#1 v1.5 values, never to PSS.
	 */
	public static final String ALGORITHM_RSA_SIGN = ALGORITHM_RSASSA_PKCS1_v1_5;
	public static final String ALGORITHM_SM3_RSA_SIGN = ALGORITHM_SM3_RSASSA_PKCS1_v1_5;
	public static final String ALGORITHM_SHA1_RSA_SIGN = ALGORITHM_SHA1_RSASSA_PKCS1_v1_5;
	public static final String ALGORITHM_SHA256_RSA_SIGN = ALGORITHM_SHA256_RSASSA_PKCS1_v1_5;
	public static final String ALGORITHM_SHA512_RSA_SIGN = ALGORITHM_SHA512_RSASSA_PKCS1_v1_5;
	public static final String ALGORITHM_SM9_1 = "SM9_1";
	public static final String ALGORITHM_SM3_SM9_1 = "SM3_SM9_1";
	/**
	 * The SM9 aliases follow the SM2 numbering: _1 for signing, and _3 for encryption as above.
	 */
	public static final String ALGORITHM_SM9_SIGN = ALGORITHM_SM9_1;
	public static final String ALGORITHM_SM3_SM9_SIGN = ALGORITHM_SM3_SM9_1;
	
	public static final String ALGORITHM_HMAC_SM3 = "HMAC_SM3";
	public static final String ALGORITHM_HMAC_SHA1 = "HMAC_SHA1";
	public static final String ALGORITHM_HMAC_SHA256 = "HMAC_SHA256";
	public static final String ALGORITHM_HMAC_SHA512 = "HMAC_SHA512";
	
	/**
	 * These MAC values sit beside the HMAC names above and are passed as the algorithm of getMac
	 * or getShortDataMac.
	 */
	public static final String ALGORITHM_SM4_MAC = "SM4_MAC";
	public static final String ALGORITHM_MAC_ISO8583 = "MAC_ISO8583";

	
	/*
	 * BLOCK PADDING
	 */
	public static final String BLOCK_PADDING_NO = "NoPadding";
	/**
	 * These padding names are the padding argument of the getEncryptor, short-data and CBC-MAC
	 * overloads, which wrap them in a parameter spec.
	 */
	public static final String BLOCK_PADDING_PKCS7 = "PKCS7Padding";
	

	
	/**
	 * Returns an instance of COService implementation for specific Platform.
	 * 
	 * @param platform An object with must be an instance of PlatformImpl for specified implementation.
	 * @return An object which implements COService interface.
	 */
	public static COService getInstance(CryptoServicePlatform platform) {
		// A null platform is reported as IllegalArgumentException. A non-null platform of any
		// other class gets UnsupportedOperationException below.
		if(null == platform) {
			throw new IllegalArgumentException("Argument \"platform\" is null");
		}
		if(platform instanceof PlatformImpl) {
			// This overload takes no type and always uses the impl.co implementation. The CO1
			// implementations can be reached only through getInstance(type, platform).
			return COServiceImpl.getInstance((PlatformImpl)platform);
		} else {
			throw new UnsupportedOperationException("Unsupport CryptoServicePlatform");
		}
	}
	
	/**
	 * Returns an instance of COService implementation for specific Platform.
	 * 
	 * @param type The type of CO service implementation.
	 * @param platform An object with must be an instance of PlatformImpl for specified implementation.
	 * @return An object which implements COService interface.
	 */
	public static COService getInstance(String type, CryptoServicePlatform platform) throws InvalidParameterException {
		// An empty type is rejected here together with null, with the same unchecked
		// IllegalArgumentException. This happens before the platform class is checked.
		if(null == type || type.isEmpty() || null == platform) {
			throw new IllegalArgumentException("Argument \"type\" or \"platform\" is null");
		}
		// The platform check runs before the type is looked at. A platform that is not a
		// PlatformImpl gets UnsupportedOperationException even when the type is also unknown.
		if(platform instanceof PlatformImpl) {
			// String switch labels must be compile-time constants with distinct values.
			// SERVICE_TYPE_CO_REMOTE therefore cannot be listed as its own case, because it equals
			// SERVICE_TYPE_CO_COS and would be a duplicate label. It is still routed, through the
			// CO-COS case.
			switch(type) {
			case SERVICE_TYPE_CO1_LOCAL:
			case SERVICE_TYPE_CO1_COS:
				// The full package name is needed because the imported COServiceImpl is the
				// impl.co class. Both classes share the simple name, and only the two CO1 types
				// come here.
				return cn.com.brineza.wcspsdk.impl.co1.COServiceImpl.getInstance(type, (PlatformImpl)platform);
			case SERVICE_TYPE_CO_LOCAL:
			case SERVICE_TYPE_CO_COS:
			case SERVICE_TYPE_CO_SVS:
				return COServiceImpl.getInstance(type, (PlatformImpl)platform);
			default:
				// A non-empty type that matches no case gets the checked
				// InvalidParameterException, unlike null or empty types above. Matching uses
				// String equality and is case-sensitive, so "co-cos" ends up here.
				throw new InvalidParameterException("Invalid type: " + type);
			}
		} else {
			throw new UnsupportedOperationException("Unsupport CryptoServicePlatform");
		}
	}
	
	/**
	 * Initializes the service. 
	 * 
	 * If the service has been already initialized, this operation will do nothing
	 * and return right now.
	 * 
	 * @param initOptions A list of variable options.
	 */
	@Override
	void init(Object... initOptions);
	
	/**
	 * Verifies specified security's PIN.
	 * 
	 * @param pin Security's PIN.
	 * @throws WCSPException 
	 */
	void verifyPIN(String pin) throws WCSPException;

	/**
	 * Gets device operation instance.
	 * 
	 * @return DeviceOperation instance.
	 */
	DeviceOperation getDeviceOperation();
	
	/**
	 * Generates random data.
	 * 
	 * @param length Length of random data (in byte).
	 * @return Random data.
	 * @throws WCSPException 
	 */
	byte[] generateRandom(int length) throws WCSPException;
	
	
	
	/*
	 * KEY PAIR
	 */
	
	/**
	 * Generates key pair.
	 * 
	 * @param algorithm Key Pair Algorithm.
	 * @param usage Key Pair Usage.
	 * @param name Key Pair Name.
	 * @return Key Pair Instance.
	 * @throws InvalidParameterException
	 * @throws WCSPException 
	 */
	default KeyPair generateKeyPair(String algorithm, String usage, String name) 
			throws InvalidParameterException, WCSPException {
		// The algorithm parameter is null. The name is still passed, unlike in
		// generateTempKeyPair, which takes none.
		return generateKeyPair(algorithm, null, usage, name);
	}
	
	/**
	 * Generates key pair with algorithm parameter.
	 * 
	 * @param algorithm Key Pair Algorithm.
	 * @param algorithmParameter Algorithm Parameter.
	 * @param usage Key Pair Usage.
	 * @param name Key Pair Name.
	 * @return Key Pair Instance.
	 * @throws InvalidParameterException
	 * @throws WCSPException 
	 */
	KeyPair generateKeyPair(String algorithm, AlgorithmParameterSpec algorithmParameter, 
			String usage, String name) throws InvalidParameterException, WCSPException;
	
	/**
	 * Generates temporary key pair.
	 * 
	 * @param algorithm Key Pair Algorithm.
	 * @param usage Key Pair Usage.
	 * @return Key Pair Instance.
	 * @throws InvalidParameterException
	 * @throws WCSPException 
	 */
	default KeyPair generateTempKeyPair(String algorithm, String usage) 
			throws InvalidParameterException, WCSPException {
		// The algorithm parameter is null. The temporary form takes no name at all.
		return generateTempKeyPair(algorithm, null, usage);
	}
	
	/**
	 * Generates temporary key pair with algorithm parameter.
	 * 
	 * @param algorithm Key Pair Algorithm.
	 * @param algorithmParameter Algorithm Parameter.
	 * @param usage Key Pair Usage.
	 * @return Key Pair Instance.
	 * @throws InvalidParameterException
	 * @throws WCSPException 
	 */
	KeyPair generateTempKeyPair(String algorithm, AlgorithmParameterSpec algorithmParameter, 
			String usage) throws InvalidParameterException, WCSPException;
	
	/**
	 * Imports key pair.
	 * 
	 * @param algorithm Key Pair Algorithm.
	 * @param usage Key Pair Usage.
	 * @param envelopedKeyPairData Enveloped Key Pair Data.
	 * @param deprotectionKey Deprotection Private key.
	 * @return Key Pair Instance.
	 * @throws InvalidParameterException
	 * @throws InvalidKeyException
	 * @throws WCSPException 
	 */
	default KeyPair importKeyPair(String algorithm, String usage, byte[] envelopedKeyPairData, 
			PrivateKey deprotectionKey) throws InvalidParameterException, InvalidKeyException, WCSPException {
		// In the full form, name is the third argument, between usage and the enveloped data. The
		// null goes there, so the imported pair is unnamed.
		return importKeyPair(algorithm, usage, null, envelopedKeyPairData, deprotectionKey);
	}
	
	/**
	 * Imports key pair.
	 * 
	 * @param algorithm Key Pair Algorithm.
	 * @param usage Key Pair Usage.
	 * @param name Key Pair Name.
	 * @param envelopedKeyPairData Enveloped Key Pair Data.
	 * @param deprotectionKey Deprotection Private key.
	 * @return Key Pair Instance.
	 * @throws InvalidParameterException
	 * @throws InvalidKeyException
	 * @throws WCSPException 
	 */
	KeyPair importKeyPair(String algorithm, String usage, String name, byte[] envelopedKeyPairData, 
			PrivateKey deprotectionKey) throws InvalidParameterException, InvalidKeyException, WCSPException;
	
	/**
	 * Gets Key Pair by specified algorithm and usage.
	 * 
	 * @param algorithm Key Pair Algorithm.
	 * @param usage Key Pair Usage.
	 * @return Key Pair Instance.
	 * @throws InvalidParameterException
	 * @throws WCSPException 
	 */
	default KeyPair getKeyPair(String algorithm, String usage) 
			throws InvalidParameterException, WCSPException {
		// The name is null. Which pair matches the algorithm and usage without a name is decided
		// by the implementation.
		return getKeyPair(algorithm, usage, null);
	}
	
	/**
	 * Gets Key Pair by specified algorithm, usage and name.
	 * 
	 * @param algorithm Key Pair Algorithm.
	 * @param usage Key Pair Usage.
	 * @param name Key Pair Name.
	 * @return Key Pair Instance.
	 * @throws InvalidParameterException
	 * @throws WCSPException 
	 */
	KeyPair getKeyPair(String algorithm, String usage, String name) 
			throws InvalidParameterException, WCSPException;
	
	/**
	 * Imports certificate by specified usage.
	 * 
	 * @param usage Key Pair Usage.
	 * @param certData Certificate DER data.
	 * @throws InvalidParameterException
	 * @throws WCSPException 
	 */
	default void importCertificate(String usage, byte[] certData) 
			throws InvalidParameterException, WCSPException {
		// The name is null, so the certificate is bound by usage only.
		importCertificate(usage, null, certData);
	}
	
	/**
	 * Imports certificate by specified usage and name.
	 * 
	 * @param usage Key Pair Usage.
	 * @param name Key Pair Name.
	 * @param certData Certificate DER data.
	 * @throws InvalidParameterException
	 * @throws WCSPException 
	 */
	void importCertificate(String usage, String name, byte[] certData) 
			throws InvalidParameterException, WCSPException;
	
	/**
	 * Exports certificate of specified usage.
	 * 
	 * @param usage Key Pair Usage.
	 * @return Certificate data.
	 * @throws InvalidParameterException
	 * @throws WCSPException 
	 */
	default byte[] exportCertificate(String usage) 
			throws InvalidParameterException, WCSPException {
		// The name is null. The certificate is looked up by usage only.
		return exportCertificate(usage, null);
	}
	
	/**
	 * Exports certificate of specified usage and name.
	 * 
	 * @param usage Key Pair Usage.
	 * @param name Key Pair Name.
	 * @return Certificate data.
	 * @throws InvalidParameterException
	 * @throws WCSPException 
	 */
	byte[] exportCertificate(String usage, String name) 
			throws InvalidParameterException, WCSPException;
	
	
	
	/*
	 * SESSION KEY
	 */

	/**
	 * Generates session key in secure device.
	 * 
	 * @param algorithm Session Key Algorithm.
	 * @param protectionKey Protection Secret key.
	 * @return Session Key Instance.
	 * @throws InvalidParameterException
	 * @throws InvalidKeyException
	 * @throws WCSPException 
	 */
	default SessionKey generateSessionKey(String algorithm, CipherKey protectionKey) 
			throws InvalidParameterException, InvalidKeyException, WCSPException {
		// Both short forms end in the five-argument form with a null working algorithm and
		// parameter. Implementations of that form must accept nulls in its last two positions.
		return generateSessionKey(algorithm, null, protectionKey, null, null);
	}
	
	/**
	 * Generates session key in secure device.
	 * 
	 * @param algorithm Session Key Algorithm.
	 * @param algorithmParameter Session Key Algorithm Parameter.
	 * @param protectionKey Protection Secret key.
	 * @return Session Key Instance.
	 * @throws InvalidParameterException
	 * @throws InvalidKeyException
	 * @throws WCSPException 
	 */
	default SessionKey generateSessionKey(String algorithm, 
			AlgorithmParameterSpec algorithmParameter, 
			CipherKey protectionKey) throws InvalidParameterException, InvalidKeyException, WCSPException {
		// The caller's algorithm parameter is passed through. Only the working algorithm and
		// working parameter are left null.
		return generateSessionKey(algorithm, algorithmParameter, protectionKey, null, null);
	}
	
	/**
	 * Generates session key in secure device.
	 * 
	 * @param algorithm Session Key Algorithm.
	 * @param algorithmParameter Session Key Algorithm Parameter.
	 * @param protectionKey Protection Secret key.
	 * @param workingAlgorithm Working Algorithm.
	 * @param workingParameter Working Algorithm Parameter.
	 * @return Session Key Instance.
	 * @throws InvalidParameterException
	 * @throws InvalidKeyException
	 * @throws WCSPException 
	 */
	SessionKey generateSessionKey(String algorithm, 
			AlgorithmParameterSpec algorithmParameter, 
			CipherKey protectionKey, 
			String workingAlgorithm, 
			AlgorithmParameterSpec workingParameter) throws InvalidParameterException, InvalidKeyException, WCSPException;
	
	/**
	 * Derives session key.
	 * 
	 * @param algorithm Session Key Algorithm.
	 * @param derivationAlgorithm Derivation Algorithm.
	 * @param derivationParameter Derivation Algorithm Parameter.
	 * @return Session Key.
	 * @throws InvalidParameterException
	 * @throws InvalidKeyException
	 * @throws WCSPException 
	 */
	default SessionKey deriveSessionKey(String algorithm, String derivationAlgorithm, 
			AlgorithmParameterSpec derivationParameter) throws InvalidParameterException, InvalidKeyException, WCSPException {
		// This passes null for algorithmParameter and for all three protection arguments.
		// Implementations of the seven-argument form must accept those nulls.
		return deriveSessionKey(algorithm, null, derivationAlgorithm, derivationParameter, null, null, null);
	}
	
	/**
	 * Derives session key.
	 * 
	 * @param algorithm Session Key Algorithm.
	 * @param algorithmParameter Session Key Algorithm Parameter.
	 * @param derivationAlgorithm Derivation Algorithm.
	 * @param derivationParameter Derivation Algorithm Parameter.
	 * @return Session Key.
	 * @throws InvalidParameterException
	 * @throws InvalidKeyException
	 * @throws WCSPException 
	 */
	default SessionKey deriveSessionKey(String algorithm, 
			AlgorithmParameterSpec algorithmParameter, 
			String derivationAlgorithm, 
			AlgorithmParameterSpec derivationParameter) throws InvalidParameterException, InvalidKeyException, WCSPException {
		// The protection key, algorithm and parameter are all null, so the derived key is produced
		// without a protection key.
		return deriveSessionKey(algorithm, algorithmParameter, derivationAlgorithm, derivationParameter, null, null, null);
	}
	
	/**
	 * Derives session key.
	 * 
	 * @param algorithm Session Key Algorithm.
	 * @param algorithmParameter Session Key Algorithm Parameter.
	 * @param derivationAlgorithm Derivation Algorithm.
	 * @param derivationParameter Derivation Algorithm Parameter.
	 * @param protectionKey Protection Secret key.
	 * @param protectionAlgorithm Protection Algorithm.
	 * @param protectionParameter Protection Algorithm Parameter.
	 * @return Session Key.
	 * @throws InvalidParameterException
	 * @throws InvalidKeyException
	 * @throws WCSPException 
	 */
	SessionKey deriveSessionKey(String algorithm, 
			AlgorithmParameterSpec algorithmParameter, 
			String derivationAlgorithm, 
			AlgorithmParameterSpec derivationParameter, 
			CipherKey protectionKey, 
			String protectionAlgorithm, 
			AlgorithmParameterSpec protectionParameter) throws InvalidParameterException, InvalidKeyException, WCSPException;
	
	/**
	 * Derives TLSv12 session keys.
	 * 
	 * @param algorithm Session Key Algorithm.
	 * @param algorithmParameter Session Key Algorithm Parameter.
	 * @param derivationAlgorithm Derivation Algorithm.
	 * @param derivationParameter Derivation Algorithm Parameter.
	 * @param prfAlgorithm PRF Algorithm.
	 * @param masterSecret TLS master secret.
	 * @param clientRandom Client random.
	 * @param serverRandom Server random.
	 * @return Derived Session Keys.
	 * @throws InvalidParameterException
	 * @throws InvalidKeyException
	 * @throws WCSPException 
	 */
	SessionKey[] deriveSessionKeysForTLSv12(String algorithm, 
			AlgorithmParameterSpec algorithmParameter, 
			String derivationAlgorithm, 
			AlgorithmParameterSpec derivationParameter, 
			String prfAlgorithm,
			SecretKey masterSecret,
			byte[] clientRandom,
			byte[] serverRandom) 
			throws InvalidParameterException, InvalidKeyException, WCSPException;
	
	/**
	 * Imports session key.
	 * 
	 * @param algorithm Session Key Algorithm.
	 * @param wrappedKeyData Wrapped session key data.
	 * @param deprotectionKey Protection Secret key.
	 * @return Session Key Instance.
	 * @throws InvalidParameterException
	 * @throws InvalidKeyException
	 * @throws WCSPException 
	 */
	default SessionKey importSessionKey(String algorithm, 
			byte[] wrappedKeyData, 
			CipherKey deprotectionKey) throws InvalidParameterException, InvalidKeyException, WCSPException {
		// The working algorithm and parameter are null. Per the full form's docs, deprotectionKey
		// is then used as the working key.
		return importSessionKey(algorithm, wrappedKeyData, deprotectionKey, null, null);
	}
	
	/**
	 * Imports session key.
	 * 
	 * @param algorithm Session Key algorithm (unwrap key algorithm).
	 * @param wrappedKeyData Wrapped session key data.
	 * @param deprotectionKey Protection/Working (if working algorithm is not specified) Secret key.
	 * @param workingAlgorithm Working Key Algorithm.
	 * @param workingParameter Working Algorithm Parameter.
	 * @return Session Key Instance.
	 * @throws InvalidParameterException
	 * @throws InvalidKeyException
	 * @throws WCSPException 
	 */
	SessionKey importSessionKey(String algorithm, 
			byte[] wrappedKeyData, 
			CipherKey deprotectionKey, 
			String workingAlgorithm, 
			AlgorithmParameterSpec workingParameter) throws InvalidParameterException, InvalidKeyException, WCSPException;
	
	/**
	 * Gets session key agreement instance.
	 * 
	 * @param algorithm Session Key Algorithm.
	 * @param agreementAlgorithm Session Key Agreement Algorithm.
	 * @param agreementParameter Session Key Agreement Parameter.
	 * @return Session Key Agreement Instance.
	 * @throws InvalidParameterException
	 * @throws InvalidKeyException
	 * @throws WCSPException 
	 */
	default SessionKeyAgreement getSessionKeyAgreement(String algorithm, 
			String agreementAlgorithm, 
			AlgorithmParameterSpec agreementParameter) throws InvalidParameterException, InvalidKeyException, WCSPException {
		// The null fills the session key parameter. The agreement algorithm and its parameter keep
		// their positions.
		return getSessionKeyAgreement(algorithm, null, 
				agreementAlgorithm, agreementParameter);
	}
	
	/**
	 * Gets session key agreement instance.
	 * 
	 * @param algorithm Session Key Algorithm.
	 * @param algorithmParameter Session Key Algorithm Parameter.
	 * @param agreementAlgorithm Session Key Agreement Algorithm.
	 * @param agreementParameter Session Key Agreement Parameter.
	 * @return Session Key Agreement Instance.
	 * @throws InvalidParameterException
	 * @throws InvalidKeyException
	 * @throws WCSPException 
	 */
	SessionKeyAgreement getSessionKeyAgreement(String algorithm, 
			AlgorithmParameterSpec algorithmParameter, 
			String agreementAlgorithm, 
			AlgorithmParameterSpec agreementParameter) throws InvalidParameterException, InvalidKeyException, WCSPException;
	
	/**
	 * 从密钥容器获取会话密钥
	 * 
	 *  @param algorithm Session Key algorithm
	 *  @param usage Key Pair usage
	 *  @param name Key Pair name
	 *  @param index Key Encrypt algorithm index
	 */
	SessionKey getSessionKeyFromKCC(String algorithm, String usage, String name,int index) throws WCSPException;
	
	
	
	
	
	
	/*
	 * DIGITAL COMMERCIAL ENVELOPE
	 */
	
	/**
	 * Generates session key in secure device for DCI digital envelope.
	 * 
	 * @param algorithm Encryption algorithm.
	 * @return Session Key Instance.
	 * @throws InvalidParameterException
	 * @throws WCSPException 
	 */
	default SessionKey generateSessionKeyDCI(String algorithm) throws InvalidParameterException, WCSPException {
		// The algorithm parameter is null, so no IV is supplied by the caller.
		return generateSessionKeyDCI(algorithm, null);
	}
	
	/**
	 * Generates session key in secure device for DCI digital envelope.
	 * 
	 * @param algorithm Encryption algorithm.
	 * @param algorithmParameter Session Key Algorithm Parameter (include IV).
	 * @return Session Key Instance.
	 * @throws InvalidParameterException
	 * @throws WCSPException 
	 */
	SessionKey generateSessionKeyDCI(String algorithm, 
			AlgorithmParameterSpec algorithmParameter) throws InvalidParameterException, WCSPException;
	
	/**
	 * Derives session key for DCI digital envelope.
	 * 
	 * @param algorithm Encryption algorithm (unwrap key algorithm).
	 * @param derivationAlgorithm Derivation Algorithm ("ECDH" or "ECDHE").
	 * @param derivationParameter Derivation Algorithm Parameter (Remote EC Public Key).
	 * @return Session Key.
	 * @throws InvalidParameterException
	 * @throws InvalidKeyException
	 * @throws WCSPException 
	 */
	default SessionKey deriveSessionKeyDCI(String algorithm, String derivationAlgorithm, 
			AlgorithmParameterSpec derivationParameter) throws InvalidParameterException, InvalidKeyException, WCSPException {
		// The session key parameter, which carries the IV, is null. The derivation algorithm and
		// remote public key are passed unchanged.
		return deriveSessionKeyDCI(algorithm, null, derivationAlgorithm, derivationParameter);
	}
	
	/**
	 * Derives session key for DCI digital envelope.
	 * 
	 * @param algorithm Encryption algorithm (unwrap key algorithm).
	 * @param algorithmParameter Session Key Algorithm Parameter (include IV).
	 * @param derivationAlgorithm Derivation Algorithm ("ECDH" or "ECDHE").
	 * @param derivationParameter Derivation Algorithm Parameter (Remote EC Public Key).
	 * @return Session Key.
	 * @throws InvalidParameterException
	 * @throws InvalidKeyException
	 * @throws WCSPException 
	 */
	SessionKey deriveSessionKeyDCI(String algorithm, 
			AlgorithmParameterSpec algorithmParameter, 
			String derivationAlgorithm, 
			AlgorithmParameterSpec derivationParameter) throws InvalidParameterException, InvalidKeyException, WCSPException;
	
	/**
	 * Imports session key for DCI digital envelope.
	 * 
	 * @param algorithm Encryption algorithm (unwrap key algorithm).
	 * @param wrappedKeyData Wrapped session key data.
	 * @return Session Key Instance.
	 * @throws InvalidParameterException
	 * @throws WCSPException 
	 */
	SessionKey importSessionKeyDCI(String algorithm, 
			byte[] wrappedKeyData) throws InvalidParameterException, WCSPException;
	
	
	
	
	
	
	
	
	/*
	 * DIGEST
	 */
	
	/**
	 * Gets digest instance.
	 * 
	 * @param algorithm Digest Algorithm.
	 * @return Digest Instance.
	 * @throws InvalidParameterException 
	 * @throws WCSPException 
	 */
	default Digest getDigest(String algorithm) throws InvalidParameterException, WCSPException {
		// The parameter is null; the algorithm name alone selects the digest.
		return getDigest(algorithm, null);
	}
	
	/**
	 * Gets digest instance.
	 * 
	 * @param algorithm Digest Algorithm.
	 * @param parameter Digest Algorithm Parameter.
	 * @return Digest Instance.
	 * @throws InvalidParameterException 
	 * @throws WCSPException 
	 */
	Digest getDigest(String algorithm, AlgorithmParameterSpec parameter) 
			throws InvalidParameterException, WCSPException;
	
	/**
	 * Gets short data digest instance.
	 * 
	 * @param algorithm Digest Algorithm.
	 * @return Digest Instance.
	 * @throws InvalidParameterException 
	 * @throws WCSPException 
	 */
	default ShortDataDigest getShortDataDigest(String algorithm) throws InvalidParameterException, WCSPException {
		// The parameter is null, as in getDigest(algorithm).
		return getShortDataDigest(algorithm, null);
	}
	
	/**
	 * Gets short data digest instance.
	 * 
	 * @param algorithm Digest Algorithm.
	 * @param parameter Digest Algorithm Parameter.
	 * @return Digest Instance.
	 * @throws InvalidParameterException 
	 * @throws WCSPException 
	 */
	ShortDataDigest getShortDataDigest(String algorithm, AlgorithmParameterSpec parameter) 
			throws InvalidParameterException, WCSPException;
	
	/**
	 * Computes digest for short data.
	 * 
	 * @param algorithm Digest Algorithm.
	 * @param data Input data.
	 * @return Digest for short data.
	 * @throws InvalidParameterException 
	 * @throws WCSPException 
	 */
	default byte[] digestShortData(String algorithm, byte[] data) 
			throws InvalidParameterException, WCSPException {
		// This delegates with a null parameter. The three-argument form creates and closes its own
		// digest instance.
		return digestShortData(algorithm, null, data);
	}
	
	/**
	 * Computes digest for short data.
	 * 
	 * @param algorithm Digest Algorithm.
	 * @param parameter Digest Algorithm Parameter.
	 * @param data Input data.
	 * @return Digest for short data.
	 * @throws InvalidParameterException 
	 * @throws WCSPException 
	 */
	default byte[] digestShortData(String algorithm, AlgorithmParameterSpec parameter, byte[] data) 
			throws InvalidParameterException, WCSPException {
		// try-with-resources closes the digest after the single call, even when digest() throws.
		// In that case an exception from close() is attached as suppressed. The instance is never
		// returned, so it is used exactly once.
		try (ShortDataDigest digest = getShortDataDigest(algorithm, parameter)) {
			return digest.digest(data);
		}
	}
	
	
	
	
	
	
	/*
	 * BLOCK ENCRYPT/DECRYPT
	 */
	
	/**
	 * Gets encryptor for encrypting large data using specified key.
	 * 
	 * @param secretKey Secret key for encrypting data.
	 * @param padding Block padding type.
	 * @return Encryptor Instance.
	 * @throws InvalidParameterException 
	 * @throws InvalidKeyException 
	 * @throws WCSPException 
	 */
	default Encryptor getEncryptor(SecretKey secretKey, String padding) 
			throws InvalidParameterException, InvalidKeyException, WCSPException {
		// The padding name is wrapped with no IV and a null algorithm. Use the iv overloads when
		// the cipher mode takes an IV.
		return getEncryptor(secretKey, null, new BlockPaddingParameterSpec(padding));
	}
	
	/**
	 * Gets decryptor for decryption for large data using specified key.
	 * 
	 * @param secretKey Secret key for decrypting data.
	 * @param padding Block padding type.
	 * @return Decryptor Instance.
	 * @throws InvalidParameterException 
	 * @throws InvalidKeyException 
	 * @throws WCSPException 
	 */
	default Decryptor getDecryptor(SecretKey secretKey, String padding) 
			throws InvalidParameterException, InvalidKeyException, WCSPException {
		// This has the same shape as getEncryptor(secretKey, padding): only the padding is set,
		// with no IV and a null algorithm.
		return getDecryptor(secretKey, null, new BlockPaddingParameterSpec(padding));
	}
	
	/**
	 * Gets encryptor for encrypting large data using specified key and IV.
	 * 
	 * @param secretKey Secret key for encrypting data.
	 * @param iv IV (initial vector) for encrypting data.
	 * @param padding Block padding type.
	 * @return Encryptor Instance.
	 * @throws InvalidParameterException 
	 * @throws InvalidKeyException 
	 * @throws WCSPException 
	 */
	default Encryptor getEncryptor(SecretKey secretKey, byte[] iv, String padding) 
			throws InvalidParameterException, InvalidKeyException, WCSPException {
		// IVParameterSpec takes the padding before the IV, the reverse of this method's parameter
		// order. The algorithm is passed as null, so only the padding and IV are fixed by this
		// call.
		return getEncryptor(secretKey, null, new IVParameterSpec(padding, iv));
	}
	
	/**
	 * Gets decryptor for decryption for large data using specified key and IV.
	 * 
	 * @param secretKey Secret key for decrypting data.
	 * @param iv IV (initial vector) for decrypting data.
	 * @param padding Block padding type.
	 * @return Decryptor Instance.
	 * @throws InvalidParameterException 
	 * @throws InvalidKeyException 
	 * @throws WCSPException 
	 */
	default Decryptor getDecryptor(SecretKey secretKey, byte[] iv, String padding) 
			throws InvalidParameterException, InvalidKeyException, WCSPException {
		// This mirrors the encryptor overload. The IV and padding must match the ones used when
		// the data was encrypted.
		return getDecryptor(secretKey, null, new IVParameterSpec(padding, iv));
	}
	
	/**
	 * Gets encryptor for encrypting large data using specified key, algorithm and parameter.
	 * 
	 * @param secretKey Secret key for encrypting data.
	 * @param algorithm Encryption Algorithm.
	 * @param parameter Encryption Algorithm Parameter.
	 * @return Encryptor Instance.
	 * @throws WCSPException 
	 * @throws InvalidKeyException 
	 * @throws InvalidParameterException 
	 */
	Encryptor getEncryptor(SecretKey secretKey, String algorithm, AlgorithmParameterSpec parameter) 
			throws InvalidParameterException, InvalidKeyException, WCSPException;
	
	/**
	 * Gets decryptor for decryption for large data using specified key, algorithm and parameter.
	 * 
	 * @param secretKey Secret key for decrypting data.
	 * @param algorithm Encryption Algorithm.
	 * @param parameter Encryption Algorithm Parameter.
	 * @return Decryptor Instance.
	 * @throws WCSPException 
	 * @throws InvalidKeyException 
	 * @throws InvalidParameterException 
	 */
	Decryptor getDecryptor(SecretKey secretKey, String algorithm, AlgorithmParameterSpec parameter) 
			throws InvalidParameterException, InvalidKeyException, WCSPException;
	
	/**
	 * Gets encryptor for encrypting short data using specified key.
	 * 
	 * @param cipherKey Secret key for encrypting short data.
	 * @return Encryptor Instance.
	 * @throws InvalidParameterException 
	 * @throws InvalidKeyException 
	 * @throws WCSPException 
	 */
	default ShortDataEncryptor getShortDataEncryptor(CipherKey cipherKey) throws InvalidParameterException, InvalidKeyException, WCSPException {
		// The algorithm and parameter are null. Per the full form's docs, a null algorithm means
		// the cipher key's own algorithm.
		return getShortDataEncryptor(cipherKey, null, null);
	}
	
	/**
	 * Gets decryptor for decrypting short data using specified key.
	 * 
	 * @param cipherKey Secret key for decrypting short data.
	 * @return Decryptor Instance.
	 * @throws InvalidParameterException 
	 * @throws InvalidKeyException 
	 * @throws WCSPException 
	 */
	default ShortDataDecryptor getShortDataDecryptor(CipherKey cipherKey) throws InvalidParameterException, InvalidKeyException, WCSPException {
		// This mirrors getShortDataEncryptor(cipherKey): the key's own algorithm is used and no
		// parameter is given.
		return getShortDataDecryptor(cipherKey, null, null);
	}
	
	/**
	 * Gets encryptor for encrypting short data using specified key.
	 * 
	 * @param cipherKey Secret key for encrypting short data.
	 * @param algorithm Encryption Algorithm (if null, using cipher key's algorithm).
	 * @param parameter Encryption Algorithm Parameter.
	 * @return Encryptor Instance.
	 * @throws InvalidParameterException 
	 * @throws InvalidKeyException 
	 * @throws WCSPException 
	 */
	ShortDataEncryptor getShortDataEncryptor(CipherKey cipherKey, String algorithm, AlgorithmParameterSpec parameter) 
			throws InvalidParameterException, InvalidKeyException, WCSPException;
	
	/**
	 * Gets decryptor for decrypting short data using specified key.
	 * 
	 * @param cipherKey Secret key for decrypting data.
	 * @param algorithm Encryption Algorithm (if null, using cipher key's algorithm).
	 * @param parameter Encryption Algorithm Parameter.
	 * @return Decryptor Instance.
	 * @throws InvalidParameterException 
	 * @throws InvalidKeyException 
	 * @throws WCSPException 
	 */
	ShortDataDecryptor getShortDataDecryptor(CipherKey cipherKey, String algorithm, AlgorithmParameterSpec parameter) 
			throws InvalidParameterException, InvalidKeyException, WCSPException;
	
	/**
	 * Encrypts short data.
	 * 
	 * @param cipherKey Secret key for encrypting short data.
	 * @param data Input data.
	 * @return Encrypted data.
	 * @throws InvalidParameterException 
	 * @throws InvalidKeyException 
	 * @throws WCSPException 
	 */
	default byte[] encryptShortData(CipherKey cipherKey, byte[] data) 
			throws InvalidParameterException, InvalidKeyException, WCSPException {
		// The algorithm and parameter are null, so the key's own algorithm is used.
		return encryptShortData(cipherKey, null, null, data);
	}
	
	/**
	 * Decrypts short data.
	 * 
	 * @param cipherKey Secret key for decrypting short data.
	 * @param encData Input encrypted data.
	 * @return Decrypted data.
	 * @throws InvalidParameterException 
	 * @throws InvalidKeyException 
	 * @throws WCSPException 
	 */
	default byte[] decryptShortData(CipherKey cipherKey, byte[] encData) 
			throws InvalidParameterException, InvalidKeyException, WCSPException {
		// This decrypts with the key's own algorithm and no parameter. These must match what was
		// used to encrypt.
		return decryptShortData(cipherKey, null, null, encData);
	}
	
	/**
	 * Encrypts short data.
	 * 
	 * @param secretKey Secret key for encrypting short data.
	 * @param padding Block padding type.
	 * @param data Input data.
	 * @return Encrypted data.
	 * @throws InvalidParameterException 
	 * @throws InvalidKeyException 
	 * @throws WCSPException 
	 */
	default byte[] encryptShortData(SecretKey secretKey, String padding, byte[] data) 
			throws InvalidParameterException, InvalidKeyException, WCSPException {
		// A SecretKey is passed where the four-argument form expects a CipherKey, so this compiles
		// only while SecretKey is a CipherKey. The spec in third position selects the
		// algorithm-and-parameter overload, not the iv-and-padding one, which would need a String
		// there.
		return encryptShortData(secretKey, null, new BlockPaddingParameterSpec(padding), data);
	}
	
	/**
	 * Decrypts short data.
	 * 
	 * @param secretKey Secret key for decrypting short data.
	 * @param padding Block padding type.
	 * @param encData Input encrypted data.
	 * @return Decrypted data.
	 * @throws InvalidParameterException 
	 * @throws InvalidKeyException 
	 * @throws WCSPException 
	 */
	default byte[] decryptShortData(SecretKey secretKey, String padding, byte[] encData) 
			throws InvalidParameterException, InvalidKeyException, WCSPException {
		// This resolves the same way as the encrypt counterpart: a null algorithm and a spec in
		// third position reach the CipherKey form.
		return decryptShortData(secretKey, null, new BlockPaddingParameterSpec(padding), encData);
	}
	
	/**
	 * Encrypts short data.
	 * 
	 * @param secretKey Secret key for encrypting short data.
	 * @param iv IV (initial vector) for encrypting data.
	 * @param padding Block padding type.
	 * @param data Input data.
	 * @return Encrypted data.
	 * @throws InvalidParameterException 
	 * @throws InvalidKeyException 
	 * @throws WCSPException 
	 */
	default byte[] encryptShortData(SecretKey secretKey, byte[] iv, String padding, byte[] data) 
			throws InvalidParameterException, InvalidKeyException, WCSPException {
		// IVParameterSpec takes the padding before the IV, the reverse of this method's parameter
		// order. Swapping them would not compile, since the types differ.
		return encryptShortData(secretKey, null, new IVParameterSpec(padding, iv), data);
	}
	
	/**
	 * Decrypts short data.
	 * 
	 * @param secretKey Secret key for decrypting short data.
	 * @param iv IV (initial vector) for decrypting data.
	 * @param padding Block padding type.
	 * @param encData Input encrypted data.
	 * @return Decrypted data.
	 * @throws InvalidParameterException 
	 * @throws InvalidKeyException 
	 * @throws WCSPException 
	 */
	default byte[] decryptShortData(SecretKey secretKey, byte[] iv, String padding, byte[] encData) 
			throws InvalidParameterException, InvalidKeyException, WCSPException {
		// The padding comes first in the spec, as in the encrypt overload. Decryption must use the
		// same IV and padding that produced encData.
		return decryptShortData(secretKey, null, new IVParameterSpec(padding, iv), encData);
	}
	
	/**
	 * Encrypts short data.
	 * 
	 * @param cipherKey Secret key for encrypting short data.
	 * @param algorithm Encryption algorithm (if null, using cipherKey's algorithm).
	 * @param parameter Encryption algorithm parameter.
	 * @param data Input data.
	 * @return Encrypted data.
	 * @throws WCSPException 
	 * @throws InvalidKeyException 
	 * @throws InvalidParameterException 
	 */
	default byte[] encryptShortData(CipherKey cipherKey, 
			String algorithm, 
			AlgorithmParameterSpec parameter, 
			byte[] data) 
			throws InvalidParameterException, InvalidKeyException, WCSPException {
		// The encryptor lives only for this call and is closed even if encrypt() throws. Use
		// getShortDataEncryptor directly to encrypt several inputs with one instance.
		try (ShortDataEncryptor encryptor = getShortDataEncryptor(cipherKey, algorithm, parameter)) {
			return encryptor.encrypt(data);
		}
	}
	
	/**
	 * Decrypts short data.
	 * 
	 * @param cipherKey Secret key for decrypting short data.
	 * @param algorithm Encryption algorithm (if null, using cipherKey's algorithm).
	 * @param parameter Encryption algorithm parameter.
	 * @param encData Input encrypted data.
	 * @return Decrypted data.
	 * @throws WCSPException 
	 * @throws InvalidKeyException 
	 * @throws InvalidParameterException 
	 */
	default byte[] decryptShortData(CipherKey cipherKey, 
			String algorithm, 
			AlgorithmParameterSpec parameter, 
			byte[] encData) 
			throws InvalidParameterException, InvalidKeyException, WCSPException {
		// The decryptor is closed after one decrypt() call, including on failure. A close()
		// failure after a successful decrypt propagates instead of the result.
		try (ShortDataDecryptor decryptor = getShortDataDecryptor(cipherKey, algorithm, parameter)) {
			return decryptor.decrypt(encData);
		}
	}
	
	/**
	 * Gets transformed encryptor instance.
	 * 
	 * @param secretKey Secret key for data encryption.
	 * @param algorithm Encryption algorithm.
	 * @param parameter Encryption algorithm parameter.
	 * @param decKey Secret key for decryption.
	 * @param decAlgorithm Decryption algorithm.
	 * @param decParameter Decryption algorithm parameter.
	 * @return TransformedEncryptor instance.
	 * @throws WCSPException 
	 * @throws InvalidKeyException 
	 * @throws InvalidParameterException 
	 */
	TransformedEncryptor getTransformedEncryptor(SecretKey secretKey, 
			String algorithm, 
			AlgorithmParameterSpec parameter, 
			SecretKey decKey, 
			String decAlgorithm, 
			AlgorithmParameterSpec decParameter) 
			throws InvalidParameterException, InvalidKeyException, WCSPException;
	
	/**
	 * Gets short data transformed encryptor instance.
	 * 
	 * @param cipherKey Secret key for data encryption.
	 * @param decKey Secret key for decryption.
	 * @return ShortDataTransformedEncryptor instance.
	 * @throws WCSPException 
	 * @throws InvalidKeyException 
	 * @throws InvalidParameterException 
	 */
	default ShortDataTransformedEncryptor getShortDataTransformedEncryptor(CipherKey cipherKey, 
			CipherKey decKey) 
			throws InvalidParameterException, InvalidKeyException, WCSPException {
		// Both keys are passed with null algorithms and parameters. Each side then relies on its
		// key's own settings.
		return getShortDataTransformedEncryptor(cipherKey, null, null, decKey, null, null);
	}
	
	/**
	 * Gets short data transformed encryptor instance.
	 * 
	 * @param cipherKey Secret key for data encryption.
	 * @param algorithm Encryption algorithm.
	 * @param parameter Encryption algorithm parameter.
	 * @param decKey Secret key for decryption.
	 * @param decAlgorithm Decryption algorithm.
	 * @param decParameter Decryption algorithm parameter.
	 * @return ShortDataTransformedEncryptor instance.
	 * @throws WCSPException 
	 * @throws InvalidKeyException 
	 * @throws InvalidParameterException 
	 */
	ShortDataTransformedEncryptor getShortDataTransformedEncryptor(CipherKey cipherKey, 
			String algorithm, 
			AlgorithmParameterSpec parameter, 
			CipherKey decKey, 
			String decAlgorithm, 
			AlgorithmParameterSpec decParameter) 
			throws InvalidParameterException, InvalidKeyException, WCSPException;
	
	/**
	 * Transform and encrypts short data.
	 * 
	 * @param cipherKey Secret key for data encryption.
	 * @param decKey Secret key for decryption.
	 * @param encData Input encrypted data.
	 * @return Transformed and encrypted input data.
	 * @throws WCSPException 
	 * @throws InvalidKeyException 
	 * @throws InvalidParameterException 
	 */
	default byte[] transformEncryptShortData(CipherKey cipherKey, 
			CipherKey decKey, 
			byte[] encData) 
			throws InvalidParameterException, InvalidKeyException, WCSPException {
		// The two null pairs sit after cipherKey and after decKey. encData is always last.
		return transformEncryptShortData(cipherKey, null, null, decKey, null, null, encData);
	}
	
	/**
	 * Transform and encrypts short data.
	 * 
	 * @param cipherKey Secret key for data encryption.
	 * @param algorithm Encryption algorithm (if null, using cipherKey's algorithm).
	 * @param parameter Encryption algorithm parameter.
	 * @param decKey Secret key for decryption.
	 * @param decAlgorithm Decryption algorithm.
	 * @param decParameter Decryption algorithm parameter.
	 * @param encData Input encrypted data.
	 * @return Transformed and encrypted input data.
	 * @throws WCSPException 
	 * @throws InvalidKeyException 
	 * @throws InvalidParameterException 
	 */
	default byte[] transformEncryptShortData(CipherKey cipherKey, 
			String algorithm, 
			AlgorithmParameterSpec parameter, 
			CipherKey decKey, 
			String decAlgorithm, 
			AlgorithmParameterSpec decParameter, 
			byte[] encData) 
			throws InvalidParameterException, InvalidKeyException, WCSPException {
		// The transformed encryptor is opened and closed around a single transformEncrypt() call.
		// The decryption and encryption settings are fixed for that one call.
		try (ShortDataTransformedEncryptor transformedEncryptor = getShortDataTransformedEncryptor(cipherKey, algorithm, parameter, decKey, decAlgorithm, decParameter)) {
			return transformedEncryptor.transformEncrypt(encData);
		}
	}
	
	/**
	 * FPE加密器。
	 * 
	 * @param secretKey: 初始化该加密器所使用对称密钥。
	 * @return: 该加密器实例。
	 * @throws WCSPException 
	 * @throws InvalidKeyException 
	 */
	FPEEncryptor getFPEEncryptor(SecretKey secretKey) throws InvalidKeyException, WCSPException;
	
	/**
	 * FPE解密器。
	 * 
	 * @param secretKey: 初始化该解密器所使用对称密钥。
	 * @return: 该解密器实例。
	 * @throws WCSPException 
	 * @throws InvalidKeyException 
	 */
	FPEDecryptor getFPEDecryptor(SecretKey secretKey) throws InvalidKeyException, WCSPException;
	
	/**
	 * 获取基于指定的对称密钥，使用简单结构的文件加密器。
	 * 
	 * @param cipherKey 加密密钥。
	 * @return 该文件加密器实例。
	 */
	default FileEncryptor getFileEncryptor(CipherKey cipherKey) throws InvalidKeyException, WCSPException {
		try {
			// The all-null options are not expected to be rejected, so an
			// InvalidParameterException is treated as impossible and rethrown unchecked. That
			// keeps it out of this overload's throws clause. An implementation that does reject
			// the nulls surfaces here as a RuntimeException with the original exception as cause.
			return getFileEncryptor(cipherKey, null, null, null);
		} catch (InvalidParameterException e) {
			throw new RuntimeException("Unexpected exception", e);
		}
	}
	
	/**
	 * This is the file encryptor with an explicit protection and working algorithm and no
	 * protection parameter. Unlike the one-argument form, it passes InvalidParameterException
	 * through.
	 */
	default FileEncryptor getFileEncryptor(CipherKey cipherKey, String protectionAlgorithm,
			String workingAlgorithm) throws InvalidParameterException, InvalidKeyException, WCSPException {
		// The null goes into the third position, the protection parameter, between the two
		// algorithm names.
		return getFileEncryptor(cipherKey, protectionAlgorithm, null, workingAlgorithm);
	}
	
	/**
	 * 获取基于指定的对称密钥，使用简单结构的文件加密器。
	 * 
	 * @param cipherKey 加密密钥。
	 * @param protectionAlgorithm: 文件加密算法。
	 * @param protectionParameter: 文件加密算法参数。
	 * @param workingAlgorithm: 工作密钥算法。
	 * @return 该文件加密器实例。
	 * @throws InvalidKeyException 
	 * @throws InvalidParameterException 
	 * @throws WCSPException 
	 */
	FileEncryptor getFileEncryptor(CipherKey cipherKey, String protectionAlgorithm, 
			AlgorithmParameterSpec protectionParameter, String workingAlgorithm) 
					throws InvalidParameterException, InvalidKeyException, WCSPException;
	
	/**
	 * 获取不指定密钥、使用简单结构的文件解密器。
	 * 
	 * @return: 该文件解密器实例。
	 */
	default FileDecryptor getFileDecryptor() throws WCSPException  {
		try {
			// The key and both algorithms are null. Both checked exceptions that the
			// three-argument form declares are turned into RuntimeException, so this overload
			// declares only WCSPException.
			return getFileDecryptor(null, null, null);
		} catch (InvalidParameterException | InvalidKeyException e) {
			throw new RuntimeException("Unexpected exception", e);
		}
	}
	
	/**
	 * 获取基于指定的对称密钥，使用简单结构的文件解密器。
	 * 
	 * @param cipherKey: 解密密钥。
	 * @return: 该文件解密器实例。
	 */
	default FileDecryptor getFileDecryptor(CipherKey cipherKey) throws InvalidKeyException, WCSPException {
		try {
			// Only the key is passed on. InvalidKeyException still propagates as declared; only
			// InvalidParameterException is wrapped.
			return getFileDecryptor(cipherKey, null, null);
		} catch (InvalidParameterException e) {
			throw new RuntimeException("Unexpected exception", e);
		}
	}
	
	/**
	 * 获取基于指定的对称密钥，使用简单结构的文件解密器。
	 * 
	 * @param cipherKey: 解密密钥。
	 * @param protectionAlgorithm: 文件加密算法。
	 * @param workingAlgorithm: 工作密钥算法。
	 * @return: 该文件解密器实例。
	 * @throws InvalidKeyException 
	 * @throws InvalidParameterException 
	 * @throws WCSPException 
	 */
	FileDecryptor getFileDecryptor(CipherKey cipherKey, String protectionAlgorithm, String workingAlgorithm) 
			throws InvalidParameterException, InvalidKeyException, WCSPException;
	
	/**
	 * 获取基于指定的对称密钥，使用简单结构的文件加密转换器。
	 * 
	 * @param cipherKey: 加密密钥。
	 * @return: 该文件加密转换器实例。
	 */
	default FileTransformedEncryptor getFileTransformedEncryptor(CipherKey cipherKey) throws InvalidKeyException, WCSPException {
		try {
			// The protection algorithm, decryption key and decryption algorithm are all null. An
			// InvalidParameterException here is treated as unexpected and wrapped.
			return getFileTransformedEncryptor(cipherKey, null, null, null);
		} catch (InvalidParameterException e) {
			throw new RuntimeException("Unexpected exception", e);
		}
	}
	
	/**
	 * 获取基于指定的对称密钥，使用简单结构的文件加密转换器。
	 * 
	 * @param cipherKey: 加密密钥。
	 * @param decKey: 解密密钥。
	 * @return: 该文件加密转换器实例。
	 * @throws InvalidKeyException 
	 * @throws WCSPException 
	 */
	default FileTransformedEncryptor getFileTransformedEncryptor(CipherKey cipherKey, 
			CipherKey decKey) throws InvalidKeyException, WCSPException {
		try {
			// decKey goes in the third position, between the two algorithm names, matching the
			// four-argument signature.
			return getFileTransformedEncryptor(cipherKey, null, decKey, null);
		} catch (InvalidParameterException e) {
			throw new RuntimeException("Unexpected exception", e);
		}
	}
	
	/**
	 * 获取基于指定的对称密钥，使用简单结构的文件加密转换器。
	 * 
	 * @param cipherKey: 加密密钥。
	 * @param protectionAlgorithm: 文件保护密钥算法。
	 * @param decKey: 解密密钥。
	 * @param decAlgorithm: 文件解密密钥算法。
	 * @return: 该文件加密转换器实例。
	 * @throws InvalidKeyException 
	 * @throws InvalidParameterException 
	 * @throws WCSPException 
	 */
	FileTransformedEncryptor getFileTransformedEncryptor(CipherKey cipherKey, 
			String protectionAlgorithm, CipherKey decKey, String decAlgorithm) 
			throws InvalidParameterException, InvalidKeyException, WCSPException;
	
	
	
	
	/*
	 * ASYMMETRIC DIGITAL SIGNATURE
	 */
	
	/**
	 * Gets signer by specified key.
	 * 
	 * @param privateKey Signature Private key by COService.
	 * @return Signer instance.
	 * @throws InvalidParameterException
	 * @throws InvalidKeyException
	 * @throws WCSPException
	 */
	default Signer getSigner(PrivateKey privateKey) 
			throws InvalidParameterException, InvalidKeyException, WCSPException {
		// The null algorithm goes to getSigner(privateKey, algorithm). The two-argument form
		// decides how a null algorithm is handled.
		return getSigner(privateKey, null);
	}
	
	/**
	 * Gets verifier by specified certificate data.
	 * 
	 * @param certData Signature Certificate data.
	 * @return Verifier instance.
	 * @throws InvalidParameterException 
	 * @throws InvalidKeyException 
	 * @throws WCSPException 
	 */
	default Verifier getVerifier(byte[] certData) 
			throws InvalidParameterException, InvalidKeyException, WCSPException {
		// The null algorithm goes through the certificate overload, which parses certData and
		// delegates to the public-key form.
		return getVerifier(certData, null);
	}
	
	/**
	 * Gets verifier by specified public key.
	 * 
	 * @param publicKey Signature Public Key.
	 * @return Verifier instance.
	 * @throws InvalidParameterException 
	 * @throws InvalidKeyException 
	 * @throws WCSPException 
	 */
	default Verifier getVerifier(PublicKey publicKey) 
			throws InvalidParameterException, InvalidKeyException, WCSPException {
		// The algorithm is null; the two-argument form decides how that is handled.
		return getVerifier(publicKey, null);
	}
	
	/**
	 * Gets signer by specified key and algorithm.
	 * 
	 * @param privateKey Signature Private key by COService.
	 * @param algorithm Signature Algorithm.
	 * @return Signer instance.
	 * @throws InvalidParameterException
	 * @throws InvalidKeyException
	 * @throws WCSPException
	 */
	Signer getSigner(PrivateKey privateKey, String algorithm) 
			throws InvalidParameterException, InvalidKeyException, WCSPException;
	
	/**
	 * Gets verifier by specified algorithm and certificate data.
	 * 
	 * @param certData Signature Certificate data.
	 * @param algorithm Signature Algorithm.
	 * @return Verifier instance.
	 * @throws InvalidParameterException 
	 * @throws InvalidKeyException 
	 * @throws WCSPException 
	 */
	default Verifier getVerifier(byte[] certData, String algorithm) 
			throws InvalidParameterException, InvalidKeyException, WCSPException {
		try {
			// The certificate is parsed only to take its public key, and no validation of the
			// certificate happens here. A parse failure comes back as InvalidParameterException
			// with the CertificateException as cause, not as InvalidKeyException.
			return getVerifier(X509Certificate.getInstance(certData).toPublicKey(), algorithm);
		} catch (CertificateException e) {
			throw new InvalidParameterException("Parse certData failed", e);
		}
	}
	
	/**
	 * Gets verifier by specified algorithm and public key.
	 * 
	 * @param publicKey Signature Public Key.
	 * @param algorithm Signature Algorithm.
	 * @return Verifier instance.
	 * @throws InvalidParameterException 
	 * @throws InvalidKeyException 
	 * @throws WCSPException 
	 */
	Verifier getVerifier(PublicKey publicKey, String algorithm) 
			throws InvalidParameterException, InvalidKeyException, WCSPException;
	
	/**
	 * Gets short data signer by specified key.
	 * 
	 * @param privateKey Signature Private key by COService.
	 * @return Short data signer instance.
	 * @throws InvalidParameterException
	 * @throws InvalidKeyException
	 * @throws WCSPException
	 */
	default ShortDataSigner getShortDataSigner(PrivateKey privateKey) 
			throws InvalidParameterException, InvalidKeyException, WCSPException {
		// The algorithm is null. The docs of signShortData describe null as using the private
		// key's algorithm.
		return getShortDataSigner(privateKey, null);
	}
	
	/**
	 * Gets short data verifier by specified certificate data.
	 * 
	 * @param certData Signature Certificate data.
	 * @return Short data verifier instance.
	 * @throws InvalidParameterException 
	 * @throws InvalidKeyException 
	 * @throws WCSPException 
	 */
	default ShortDataVerifier getShortDataVerifier(byte[] certData) 
			throws InvalidParameterException, InvalidKeyException, WCSPException {
		// The null algorithm goes through the certificate overload, which parses certData before
		// any verifier is created.
		return getShortDataVerifier(certData, null);
	}
	
	/**
	 * Gets short data verifier by specified public key.
	 * 
	 * @param publicKey Signature Public Key.
	 * @return Short data verifier instance.
	 * @throws InvalidParameterException 
	 * @throws InvalidKeyException 
	 * @throws WCSPException 
	 */
	default ShortDataVerifier getShortDataVerifier(PublicKey publicKey) 
			throws InvalidParameterException, InvalidKeyException, WCSPException {
		// The algorithm is null; the two-argument form decides how that is handled.
		return getShortDataVerifier(publicKey, null);
	}
	
	/**
	 * Gets short data signer by specified key and algorithm.
	 * 
	 * @param privateKey Signature Private key by COService.
	 * @param algorithm Signature Algorithm.
	 * @return Short data signer instance.
	 * @throws InvalidParameterException
	 * @throws InvalidKeyException
	 * @throws WCSPException
	 */
	ShortDataSigner getShortDataSigner(PrivateKey privateKey, String algorithm) 
			throws InvalidParameterException, InvalidKeyException, WCSPException;
	
	/**
	 * Gets short data verifier by specified algorithm and certificate data.
	 * 
	 * @param certData Signature Certificate data.
	 * @param algorithm Signature Algorithm.
	 * @return Short data verifier instance.
	 * @throws InvalidParameterException 
	 * @throws InvalidKeyException 
	 * @throws WCSPException 
	 */
	default ShortDataVerifier getShortDataVerifier(byte[] certData, 
			String algorithm) throws InvalidParameterException, 
			InvalidKeyException, WCSPException {
		try {
			// This is the same certificate handling as getVerifier(byte[], String): only the
			// public key is used, and a parse failure becomes InvalidParameterException.
			return getShortDataVerifier(X509Certificate.getInstance(certData).toPublicKey(), algorithm);
		} catch (CertificateException e) {
			throw new InvalidParameterException("Parse certData failed", e);
		}
	}
	
	/**
	 * Gets short data verifier by specified algorithm and public key.
	 * 
	 * @param publicKey Signature Public Key.
	 * @param algorithm Signature Algorithm.
	 * @return Short data verifier instance.
	 * @throws InvalidParameterException 
	 * @throws InvalidKeyException 
	 * @throws WCSPException 
	 */
	ShortDataVerifier getShortDataVerifier(PublicKey publicKey, 
			String algorithm) throws InvalidParameterException, 
			InvalidKeyException, WCSPException;
	/**
	 * Signs short data.
	 * 
	 * @param privateKey The private key for signing short data.
	 * @param data Input short data.
	 * @return Signature.
	 * @throws InvalidParameterException 
	 * @throws InvalidKeyException 
	 * @throws WCSPException 
	 */
	default byte[] signShortData(PrivateKey privateKey, byte[] data)
			throws InvalidParameterException, InvalidKeyException, WCSPException {
		// The algorithm is null, which per the three-argument form's docs means the private key's
		// own algorithm.
		return signShortData(privateKey, null, data);
	}
	
	/**
	 * Verifies short data.
	 * 
	 * @param certData Certificate data for verifying short data.
	 * @param data Input short data.
	 * @param signatureData Input signature data.
	 * @return true for verifying succeed, false for failed.
	 * @throws InvalidParameterException 
	 * @throws InvalidKeyException 
	 * @throws WCSPException 
	 */
	default boolean verifyShortData(byte[] certData, byte[] data, byte[] signatureData) 
			throws InvalidParameterException, InvalidKeyException, WCSPException {
		// The algorithm is null. The certificate is parsed further down before verification.
		return verifyShortData(certData, null, data, signatureData);
	}
	
	/**
	 * Verifies short data.
	 * 
	 * @param publicKey Public key for verifying short data.
	 * @param data Input short data.
	 * @param signatureData Input signature data.
	 * @return true for verifying succeed, false for failed.
	 * @throws InvalidParameterException 
	 * @throws InvalidKeyException 
	 * @throws WCSPException 
	 */
	default boolean verifyShortData(PublicKey publicKey, byte[] data, byte[] signatureData) 
			throws InvalidParameterException, InvalidKeyException, WCSPException {
		// The algorithm is null; the public key is used as given.
		return verifyShortData(publicKey, null, data, signatureData);
	}
	
	/**
	 * Signs short data.
	 * 
	 * @param privateKey The private key for signing short data.
	 * @param algorithm The signature algorithm (if null, using the algorithm of specified private key).
	 * @param data Input short data.
	 * @return Signature.
	 * @throws InvalidParameterException 
	 * @throws InvalidKeyException 
	 * @throws WCSPException 
	 */
	default byte[] signShortData(PrivateKey privateKey, String algorithm, 
			byte[] data) throws InvalidParameterException, 
			InvalidKeyException, WCSPException {
		// The signer is closed even when sign() throws, so no device-side signing state outlives
		// this call.
		try (ShortDataSigner signer = getShortDataSigner(privateKey, algorithm)) {
			return signer.sign(data);
		}
	}
	
	/**
	 * Verifies short data.
	 * 
	 * @param certData Certificate data for verifying short data.
	 * @param algorithm The signature algorithm.
	 * @param data Input short data.
	 * @param signatureData Input signature data.
	 * @return true for verifying succeed, false for failed.
	 * @throws InvalidParameterException 
	 * @throws InvalidKeyException 
	 * @throws WCSPException 
	 */
	default boolean verifyShortData(byte[] certData, String algorithm, byte[] data, byte[] signatureData) 
			throws InvalidParameterException, InvalidKeyException, WCSPException {
		// The certificate is parsed inside getShortDataVerifier, so a malformed certificate fails
		// before any verify() call. The verifier is closed afterwards.
		try (ShortDataVerifier verifier = getShortDataVerifier(certData, algorithm)) {
			return verifier.verify(data, signatureData);
		}
	}
	
	/**
	 * Verifies short data.
	 * 
	 * @param publicKey Public key for verifying short data.
	 * @param algorithm The signature algorithm.
	 * @param data Input short data.
	 * @param signatureData Input signature data.
	 * @return true for verifying succeed, false for failed.
	 * @throws InvalidParameterException 
	 * @throws InvalidKeyException 
	 * @throws WCSPException 
	 */
	default boolean verifyShortData(PublicKey publicKey, String algorithm, byte[] data,
			byte[] signatureData) throws InvalidParameterException, 
			InvalidKeyException, WCSPException {
		// The verifier is used for one verify() and closed. A false result is returned as is, not
		// turned into an exception.
		try (ShortDataVerifier verifier = getShortDataVerifier(publicKey, algorithm)) {
			return verifier.verify(data, signatureData);
		}
	}
	
	/*
	 * MAC
	 */
	
	/**
	 * Gets CBC-MAC instance with block padding by specified key.
	 * 
	 * @param secretKey Secret key for calculating mac.
	 * @param iv Initial vector.
	 * @param padding Padding type.
	 * @return Mac instance.
	 * @throws InvalidKeyException 
	 * @throws InvalidParameterException 
	 * @throws WCSPException 
	 */
	default Mac getCBCMac(SecretKey secretKey, 
			byte[] iv, String padding) 
			throws InvalidParameterException, InvalidKeyException, WCSPException {
		// The algorithm is null, and only the IVParameterSpec marks this as CBC-MAC. The
		// three-argument getMac must handle a null algorithm together with an IV spec. Argument
		// order inside the spec is padding, then IV.
		return getMac(secretKey, null, new IVParameterSpec(padding, iv));
	}
	
	/**
	 * Gets mac instance by specified key and algorithm.
	 * 
	 * @param secretKey Specified key for mac.
	 * @param algorithm Mac algorithm (such as HMAC_SM3).
	 * @return Mac instance.
	 * @throws InvalidParameterException 
	 * @throws InvalidKeyException 
	 * @throws WCSPException 
	 */
	default Mac getMac(SecretKey secretKey, String algorithm) 
			throws InvalidParameterException, InvalidKeyException, WCSPException {
		// The parameter is null, which the three-argument form documents as "no parameter".
		return getMac(secretKey, algorithm, null);
	}
	
	/**
	 * Gets mac instance by specified key and algorithm.
	 * 
	 * @param secretKey Specified key for mac.
	 * @param algorithm Mac algorithm (such as HMAC_SM3).
	 * @param parameter Mac algorithm parameter, null for no parameter.
	 * @return Mac instance.
	 * @throws InvalidParameterException 
	 * @throws InvalidKeyException 
	 * @throws WCSPException 
	 */
	Mac getMac(SecretKey secretKey, String algorithm, AlgorithmParameterSpec parameter) 
			throws InvalidParameterException, InvalidKeyException, WCSPException;
	
	/**
	 * Gets short data CBC-MAC instance by specified key.
	 * 
	 * @param secretKey Secret key for calculating mac.
	 * @param iv Initial vector.
	 * @param padding Padding type.
	 * @return ShortDataMac instance.
	 * @throws InvalidKeyException 
	 * @throws InvalidParameterException 
	 * @throws WCSPException 
	 */
	default ShortDataMac getShortDataCBCMac(SecretKey secretKey,
			byte[] iv, String padding) throws InvalidParameterException, InvalidKeyException, WCSPException {
		// This has the same shape as getCBCMac: a null algorithm, with padding before the IV
		// inside the spec.
		return getShortDataMac(secretKey, null, new IVParameterSpec(padding, iv));
	}
	
	/**
	 * Gets short data mac instance by specified key and algorithm.
	 * 
	 * @param secretKey Specified key for mac.
	 * @param algorithm Mac algorithm (such as HMAC_SM3).
	 * @return ShortDataMac instance.
	 * @throws InvalidParameterException 
	 * @throws InvalidKeyException 
	 * @throws WCSPException 
	 */
	default ShortDataMac getShortDataMac(SecretKey secretKey, String algorithm) 
			throws InvalidParameterException, InvalidKeyException, WCSPException {
		// The parameter is null; the algorithm name alone selects the MAC.
		return getShortDataMac(secretKey, algorithm, null);
	}
	
	/**
	 * Gets short data mac instance by specified key and algorithm.
	 * 
	 * @param secretKey Specified key for mac.
	 * @param algorithm Mac algorithm (such as HMAC_SM3).
	 * @param parameter Mac algorithm parameter, null for no parameter.
	 * @return ShortDataMac instance.
	 * @throws InvalidParameterException 
	 * @throws InvalidKeyException 
	 * @throws WCSPException 
	 */
	ShortDataMac getShortDataMac(SecretKey secretKey, String algorithm, AlgorithmParameterSpec parameter) 
			throws InvalidParameterException, InvalidKeyException, WCSPException;
	
	/**
	 * Mac short data by specified key.
	 * 
	 * @param secretKey Secret key for mac.
	 * @param algorithm Mac algorithm (such as HMAC_SM3).
	 * @param data Input data.
	 * @return Mac value of data.
	 * @throws InvalidParameterException 
	 * @throws InvalidKeyException 
	 * @throws WCSPException 
	 */
	default byte[] macShortData(SecretKey secretKey, String algorithm, byte[] data) 
			throws InvalidParameterException, InvalidKeyException, WCSPException {
		// This delegates with a null parameter. The four-argument form opens and closes its own
		// MAC instance.
		return macShortData(secretKey, algorithm, null, data);
	}
	
	/**
	 * Mac short data by specified key.
	 * 
	 * @param secretKey Secret key for mac.
	 * @param algorithm Mac algorithm (such as HMAC_SM3).
	 * @param parameter Mac algorithm parameter, null for no parameter.
	 * @param data Input data.
	 * @return Mac value of data.
	 * @throws InvalidParameterException 
	 * @throws InvalidKeyException 
	 * @throws WCSPException 
	 */
	default byte[] macShortData(SecretKey secretKey, 
			String algorithm, 
			AlgorithmParameterSpec parameter, 
			byte[] data) 
			throws InvalidParameterException, InvalidKeyException, WCSPException {
		// The MAC instance is used for a single mac() call and closed, even on failure.
		try (ShortDataMac mac = getShortDataMac(secretKey, algorithm, parameter)) {
			return mac.mac(data);
		}
	}
	
	
	
	
	/*
	 * CMS STANDARD
	 */
	
	/**
	 * Performs CMS signed-data signing and serializes out in DER encoding.
	 * 
	 * @param signerPrivateKey: Signer's private key.
	 * @param cmsSignParameter: CMSSignParameterSpec instance.
	 * @param content: The content to be signed.
	 * @return: DER-encoded CMS SignedData for success.
	 * @throws InvalidParameterException
	 * @throws InvalidKeyException
	 * @throws WCSPException 
	 */
	default byte[] signCMSSignedData(PrivateKey signerPrivateKey,
			AlgorithmParameterSpec cmsSignParameter,
			byte[] content) throws InvalidParameterException, InvalidKeyException, WCSPException {
		// The cast selects the String-algorithm overload. A bare null would fit both this overload
		// and the one taking byte[] signerCertificateData, and the call would fail to compile as
		// ambiguous.
		return signCMSSignedData(signerPrivateKey, (String) null, cmsSignParameter, content);
	}
	
	/**
	 * Performs CMS signed-data signing and serializes out in DER encoding.
	 * 
	 * @param signerPrivateKey: Signer's private key.
	 * @param algorithm: Sign algorithm, if NULL using private key's default algorithm.
	 * @param cmsSignParameter: CMSSignParameterSpec instance.
	 * @param content: The content to be signed.
	 * @return: DER-encoded CMS SignedData for success.
	 * @throws InvalidParameterException
	 * @throws InvalidKeyException
	 * @throws WCSPException 
	 */
	byte[] signCMSSignedData(PrivateKey signerPrivateKey,
			String algorithm,
			AlgorithmParameterSpec cmsSignParameter,
			byte[] content) throws InvalidParameterException, InvalidKeyException, WCSPException;
	
	/**
	 * Performs CMS signed-data signing and serializes out in DER encoding.
	 * 
	 * @param signerPrivateKey: Signer's private key.
	 * @param signerCertificateData: Signer's certificate DER data for signing CMS signed data.
	 * @param cmsSignParameter: CMSSignParameterSpec instance.
	 * @param content: The content to be signed.
	 * @return: DER-encoded CMS SignedData for success.
	 * @throws InvalidParameterException
	 * @throws InvalidKeyException
	 * @throws WCSPException 
	 */
	default byte[] signCMSSignedData(PrivateKey signerPrivateKey,
			byte[] signerCertificateData, 
			AlgorithmParameterSpec cmsSignParameter,
			byte[] content) throws InvalidParameterException, InvalidKeyException, WCSPException {
		// The algorithm is null, which per the docs means the private key's default algorithm. The
		// certificate is passed unchanged.
		return signCMSSignedData(signerPrivateKey, null, signerCertificateData, cmsSignParameter, content);
	}
	
	/**
	 * Performs CMS signed-data signing and serializes out in DER encoding.
	 * 
	 * @param signerPrivateKey: Signer's private key.
	 * @param algorithm: Sign algorithm, if NULL using private key's default algorithm.
	 * @param signerCertificateData: Signer's certificate DER data for signing CMS signed data.
	 * @param cmsSignParameter: CMSSignParameterSpec instance.
	 * @param content: The content to be signed.
	 * @return: DER-encoded CMS SignedData for success.
	 * @throws InvalidParameterException
	 * @throws InvalidKeyException
	 * @throws WCSPException 
	 */
	byte[] signCMSSignedData(PrivateKey signerPrivateKey,
			String algorithm,
			byte[] signerCertificateData, 
			AlgorithmParameterSpec cmsSignParameter,
			byte[] content) throws InvalidParameterException, InvalidKeyException, WCSPException;
	
	/**
	 * Performs CMS signed-data verifying.
	 * 
	 * @param signedDataData: DER-encoded CMS SignedData.
	 * @return: true for success, otherwise return false.
	 * @throws WCSPException 
	 */
	default boolean verifyCMSSignedData(byte[] signedDataData) throws WCSPException {
		// The content is null, so the attached form is verified: the content must be inside
		// signedDataData itself.
		return verifyCMSSignedData(signedDataData, null);
	}
	
	/**
	 * Performs detached CMS signed-data verifying.
	 * 
	 * @param signedData: DER-encoded detached CMS SignedData.
	 * @param content: Content in detached CMS SignedData.
	 * @return: true for success, otherwise return false.
	 * @throws WCSPException 
	 */
	boolean verifyCMSSignedData(byte[] signedData, byte[] content) throws WCSPException;
	
	/**
	 * Performs CMS enveloped-data encrypting and serializes out in DER encoding.
	 * 
	 * @param recipientPublicKey: Recipient's ENC public key for enveloping CMS enveloped data.
	 * @param content: The content to be encrypted.
	 * @return: DER-encoded CMS EnvelopedData for success.
	 * @throws InvalidParameterException
	 * @throws InvalidKeyException
	 * @throws WCSPException 
	 */
	default byte[] encryptCMSEnvelopedData(PublicKey recipientPublicKey, 
			byte[] content) 
			throws InvalidParameterException, InvalidKeyException, WCSPException {
		// The protection algorithm, protection parameter and working algorithm are all null. The
		// PublicKey first argument selects the public-key family of overloads.
		return encryptCMSEnvelopedData(recipientPublicKey, null, 
				null, null, content);
	}
	
	/**
	 * Performs CMS enveloped-data encrypting and serializes out in DER encoding.
	 * 
	 * @param recipientPublicKey: Recipient's ENC public key for enveloping CMS enveloped data.
	 * @param protectionAlgorithm: Protection algorithm.
	 * @param workingAlgorithm: Working algorithm.
	 * @param content: The content to be encrypted.
	 * @return: DER-encoded CMS EnvelopedData for success.
	 * @throws InvalidParameterException
	 * @throws InvalidKeyException
	 * @throws WCSPException 
	 */
	default byte[] encryptCMSEnvelopedData(PublicKey recipientPublicKey, 
			String protectionAlgorithm, 
			String workingAlgorithm, 
			byte[] content) 
			throws InvalidParameterException, InvalidKeyException, WCSPException {
		// Only the protection parameter is null. It sits between the two algorithm names.
		return encryptCMSEnvelopedData(recipientPublicKey, protectionAlgorithm, 
				null, workingAlgorithm, content);
	}
	
	/**
	 * Performs CMS enveloped-data encrypting and serializes out in DER encoding.
	 * 
	 * @param recipientPublicKey: Recipient's ENC public key for enveloping CMS enveloped data.
	 * @param protectionAlgorithm: Protection algorithm.
	 * @param protectionParameter: Protection algorithm's parameter.
	 * @param workingAlgorithm: Working algorithm.
	 * @param content: The content to be encrypted.
	 * @return: DER-encoded CMS EnvelopedData for success.
	 * @throws InvalidParameterException
	 * @throws InvalidKeyException
	 * @throws WCSPException 
	 */
	byte[] encryptCMSEnvelopedData(PublicKey recipientPublicKey, 
			String protectionAlgorithm, 
			AlgorithmParameterSpec protectionParameter, 
			String workingAlgorithm, 
			byte[] content) 
			throws InvalidParameterException, InvalidKeyException, WCSPException;
	
	/**
	 * Performs CMS enveloped-data encrypting and serializes out in DER encoding.
	 * 
	 * @param recipientCertificateData: Recipient's ENC certificate data for enveloping CMS enveloped data.
	 * @param content: The content to be encrypted.
	 * @return: DER-encoded CMS EnvelopedData for success.
	 * @throws InvalidParameterException
	 * @throws WCSPException 
	 */
	default byte[] encryptCMSEnvelopedData(byte[] recipientCertificateData, 
			byte[] content) 
			throws InvalidParameterException, WCSPException {
		// The byte[] first argument selects the certificate family. Unlike the public-key family,
		// these overloads do not declare InvalidKeyException.
		return encryptCMSEnvelopedData(recipientCertificateData, null, 
				null, null, content);
	}
	
	/**
	 * Performs CMS enveloped-data encrypting and serializes out in DER encoding.
	 * 
	 * @param recipientCertificateData: Recipient's ENC certificate data for enveloping CMS enveloped data.
	 * @param protectionAlgorithm: Protection algorithm.
	 * @param workingAlgorithm: Working algorithm.
	 * @param content: The content to be encrypted.
	 * @return: DER-encoded CMS EnvelopedData for success.
	 * @throws InvalidParameterException
	 * @throws WCSPException 
	 */
	default byte[] encryptCMSEnvelopedData(byte[] recipientCertificateData, 
			String protectionAlgorithm, 
			String workingAlgorithm, 
			byte[] content) 
			throws InvalidParameterException, WCSPException {
		// The protection parameter is null and sits between the two algorithm names, as in the
		// public-key form.
		return encryptCMSEnvelopedData(recipientCertificateData, protectionAlgorithm, 
				null, workingAlgorithm, content);
	}
	
	/**
	 * Performs CMS enveloped-data encrypting and serializes out in DER encoding.
	 * 
	 * @param recipientCertificateData: Recipient's ENC certificate data for enveloping CMS enveloped data.
	 * @param protectionAlgorithm: Protection algorithm.
	 * @param protectionParameter: Protection algorithm's parameter.
	 * @param workingAlgorithm: Working algorithm.
	 * @param content: The content to be encrypted.
	 * @return: DER-encoded CMS EnvelopedData for success.
	 * @throws InvalidParameterException
	 * @throws WCSPException 
	 */
	byte[] encryptCMSEnvelopedData(byte[] recipientCertificateData, 
			String protectionAlgorithm, 
			AlgorithmParameterSpec protectionParameter, 
			String workingAlgorithm, 
			byte[] content) 
			throws InvalidParameterException, WCSPException;
	
	/**
	 * Performs CMS enveloped-data decrypting.
	 * 
	 * @param recipientPrivateKey: Recipient's private key for deenveloping CMS enveloped data.
	 * @param envelopedDataData: DER-encoded CMS EnvelopedData.
	 * @return: Decrypted content for success.
	 * @throws InvalidParameterException
	 * @throws InvalidKeyException
	 * @throws WCSPException 
	 */
	default byte[] decryptCMSEnvelopedData(PrivateKey recipientPrivateKey,
			byte[] envelopedDataData)
			throws InvalidParameterException, InvalidKeyException, WCSPException {
		// Both algorithms are null. The four-argument form takes the algorithms before the
		// enveloped data.
		return decryptCMSEnvelopedData(recipientPrivateKey, null, 
				null, envelopedDataData);
	}
	
	/**
	 * Performs CMS enveloped-data decrypting.
	 * 
	 * @param recipientPrivateKey: Recipient's private key for deenveloping CMS enveloped data.
	 * @param protectionAlgorithm: Protection algorithm.
	 * @param workingAlgorithm: Working algorithm.
	 * @param envelopedData: DER-encoded CMS EnvelopedData.
	 * @return: Decrypted content for success.
	 * @throws InvalidParameterException
	 * @throws InvalidKeyException
	 * @throws WCSPException 
	 */
	byte[] decryptCMSEnvelopedData(PrivateKey recipientPrivateKey, 
			String protectionAlgorithm, 
			String workingAlgorithm, 
			byte[] envelopedData) 
			throws InvalidParameterException, InvalidKeyException, WCSPException;
	
	/**
	 * Performs CMS enveloped-data decrypting.
	 * 
	 * @param recipientPrivateKey: Recipient's private key for deenveloping CMS enveloped data.
	 * @param recipientCertificateData: Recipient's certificate data.
	 * @param envelopedDataData: DER-encoded CMS EnvelopedData.
	 * @return: Decrypted content for success.
	 * @throws InvalidParameterException
	 * @throws InvalidKeyException
	 * @throws WCSPException 
	 */
	default byte[] decryptCMSEnvelopedData(PrivateKey recipientPrivateKey,
			byte[] recipientCertificateData, 
			byte[] envelopedDataData)
			throws InvalidParameterException, InvalidKeyException, WCSPException {
		// Both algorithms are null. The recipient certificate goes in the fourth position, just
		// before the enveloped data.
		return decryptCMSEnvelopedData(recipientPrivateKey, null, 
				null, recipientCertificateData, envelopedDataData);
	}
	
	/**
	 * Performs CMS enveloped-data decrypting.
	 * 
	 * @param recipientPrivateKey: Recipient's private key for deenveloping CMS enveloped data.
	 * @param protectionAlgorithm: Protection algorithm.
	 * @param workingAlgorithm: Working algorithm.
	 * @param recipientCertificateData: Recipient's certificate data.
	 * @param envelopedData: DER-encoded CMS EnvelopedData.
	 * @return: Decrypted content for success.
	 * @throws InvalidParameterException
	 * @throws InvalidKeyException
	 * @throws WCSPException 
	 */
	byte[] decryptCMSEnvelopedData(PrivateKey recipientPrivateKey, 
			String protectionAlgorithm, 
			String workingAlgorithm, 
			byte[] recipientCertificateData, 
			byte[] envelopedData)
			throws InvalidParameterException, InvalidKeyException, WCSPException;
	
	/**
	 * Performs CMS signed-and-enveloped-data encrypting.
	 * 
	 * @param recipientCertificateData: Recipient's ENC certificate data for enveloping CMS enveloped data.
	 * @param signerPrivateKey: Signer's private key.
	 * @param signerCertificateData: Signer's certificate data.
	 * @param content: The content to be signed.
	 * @return: DER-encoded CMS SignedAndEnvelopedData for success.
	 * @throws InvalidParameterException
	 * @throws InvalidKeyException
	 * @throws WCSPException 
	 */
	byte[] encryptCMSSignedAndEnvelopedData(byte[] recipientCertificateData, 
			PrivateKey signerPrivateKey, 
			byte[] signerCertificateData, 
			byte[] content) 
			throws InvalidParameterException, InvalidKeyException, WCSPException;
	
	/**
	 * Performs CMS signed-and-enveloped-data decrypting.
	 * 
	 * @param recipientPrivateKey: Recipient's private key for deenveloping CMS enveloped data.
	 * @param envelopedData: DER-encoded CMS SignedAndEnvelopedData.
	 * @param signerCertificateData: Signer's certificate data.
	 * @return : Decrypted data for success.
	 * @throws InvalidParameterException
	 * @throws InvalidKeyException
	 * @throws WCSPException 
	 */
	byte[] decryptCMSSignedAndEnvelopedData(PrivateKey recipientPrivateKey, 
			byte[] envelopedData, 
			byte[] signerCertificateData) 
			throws InvalidParameterException, InvalidKeyException, WCSPException;
	
	/*
	 * PKCS#10
	 */
	
	/**
	 * Builds PKCS#10 Certificate Signing Request by specified key pair and subject.
	 * 
	 * @param keyPair Key pair for signing PKCS#10 CSR.
	 * @param subject Subject for signing PKCS#10 CSR.
	 * @return PKCS#10 CSR data.
	 * @throws WCSPException 
	 */
	byte[] buildPKCS10CSRequest(KeyPair keyPair,
			String subject) throws WCSPException;
	
	/**
	 * Builds PKCS#10 Certificate Signing Request by specified key pair and subject.
	 * 
	 * @param keyPair Key pair for signing PKCS#10 CSR.
	 * @param subject Subject for signing PKCS#10 CSR.
	 * @return PKCS#10 CSR data.
	 * @throws WCSPException 
	 */
	byte[] buildPKCS10CSRequest(KeyPair keyPair,
			X501DName subject) throws WCSPException;
	
	/**
	 * Validates certificate.
	 * 
	 * @param certData Certificate DER data.
	 * @return true for success, otherwise return false.
	 * @throws WCSPException 
	 */
	boolean validateCertificate(byte[] certData) throws WCSPException;
}
