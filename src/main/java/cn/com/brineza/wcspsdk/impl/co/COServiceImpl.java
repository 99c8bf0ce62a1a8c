/*
 * Implements the cryptographic-operation service. Most methods check their arguments, turn
 * algorithm names into Utils.AlgorithmVO descriptors, and call native WCSPCO functions with the
 * service handle from ServiceImpl, passing one-element arrays that the native side fills with
 * handles or bytes. Returned key objects are built from those handles together with this service.
 * Methods that wrap or unwrap key material first set up a short-lived CipherImpl, pass its key
 * handle and descriptor to the native call, and then call updateKMKeyVersion before
 * try-with-resources closes it. The CMS methods either call native message functions or, for
 * specific algorithm ids, run software generators whose callbacks call back into this service to
 * sign, generate session keys and encrypt.
 */
package cn.com.brineza.wcspsdk.impl.co;

import cn.com.brineza.wcspsdk.InvalidKeyException;
import cn.com.brineza.wcspsdk.InvalidParameterException;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.co.AlgorithmParameterSpec;
import cn.com.brineza.wcspsdk.baseservice.co.CMSSignParameterSpec;
import cn.com.brineza.wcspsdk.baseservice.co.COService;
import cn.com.brineza.wcspsdk.baseservice.co.CipherKey;
import cn.com.brineza.wcspsdk.baseservice.co.DeviceOperation;
import cn.com.brineza.wcspsdk.baseservice.co.IVParameterSpec;
import cn.com.brineza.wcspsdk.baseservice.co.KDFParameterSpec;
import cn.com.brineza.wcspsdk.baseservice.co.KeyPair;
import cn.com.brineza.wcspsdk.baseservice.co.PBKDFParameterSpec;
import cn.com.brineza.wcspsdk.baseservice.co.PrivateKey;
import cn.com.brineza.wcspsdk.baseservice.co.PublicKey;
import cn.com.brineza.wcspsdk.baseservice.co.SecretKey;
import cn.com.brineza.wcspsdk.baseservice.co.SessionKey;
import cn.com.brineza.wcspsdk.impl.PlatformImpl;
import cn.com.brineza.wcspsdk.impl.ServiceImpl;
import cn.com.brineza.wcspsdk.impl.base.Utils;
import cn.com.brineza.wcspsdk.impl.base.WCSP;
import cn.com.brineza.wcspsdk.impl.base.WCSPCO;
import cn.com.brineza.wcspsdk.impl.km.KMInternalKey;
import cn.com.brineza.wcspsdk.util.KeyUtils;
import cn.com.brineza.wcspsdk.util.SignatureUtils;
import cn.com.brineza.wcspsdk.util.cert.CertificateException;
import cn.com.brineza.wcspsdk.util.cert.PKCS10CSRequest;
import cn.com.brineza.wcspsdk.util.cert.X501DName;
import cn.com.brineza.wcspsdk.util.cert.X509Certificate;
import cn.com.brineza.wcspsdk.util.cms.CMSEnvelopedData;
import cn.com.brineza.wcspsdk.util.cms.CMSException;
import cn.com.brineza.wcspsdk.util.cms.CMSSignedAndEnvelopedData;
import cn.com.brineza.wcspsdk.util.cms.CMSSignedData;

/**
 * One instance is bound to one service id and type string, which ServiceImpl keeps. handle() and
 * type() read them back. getName uses type() to pick default key names.
 */
public class COServiceImpl extends ServiceImpl implements COService {
	
	/**
	 * Picks the variant from the platform. A server SDK gets service id 4 with type "CO-COS". Any
	 * other platform gets service id 3 with type "CO-LOCAL". The "CO-SVS" variant is reachable
	 * only through the typed overload below.
	 */
	public static COServiceImpl getInstance(PlatformImpl platform) {
		if (platform.isServerSDK()) {
			return new COServiceImpl(4, "CO-COS", platform);
		} else {
			return new COServiceImpl(3, "CO-LOCAL", platform);
		}
	}
	
	/**
	 * Maps the type string to its service id: "CO-LOCAL" to 3, "CO-COS" to 4, "CO-SVS" to 9. A
	 * null type makes the String switch throw NullPointerException. Any other string is rejected
	 * with InvalidParameterException. The type string passed in is stored as is, so getName later
	 * matches against the same literals.
	 */
	public static COServiceImpl getInstance(String type, PlatformImpl platform) throws InvalidParameterException {
		int serviceId;
		switch (type) {
		case "CO-LOCAL":
			serviceId = 3;
			break;
		case "CO-COS":
			serviceId = 4;
			break;
		case "CO-SVS":
			serviceId = 9;
			break;
		default:
			throw new InvalidParameterException("Invalid type: " + type);
		}
		return new COServiceImpl(serviceId, type, platform);
	}

	/**
	 * Accepts and ignores any arguments. Construction through getInstance is all the setup this
	 * class performs.
	 */
	@Override
	public void init(Object ...args) {
		
	}

	@Override
	public void verifyPIN(String pin) throws WCSPException {
		// An empty PIN is rejected the same way as null, before any native call is made.
		if (null == pin || pin.isEmpty())
			throw new IllegalArgumentException("Argument \"pin\" is null");
		// The native PIN check runs while holding the class-wide lock on PlatformImpl. Calls from
		// other threads that take the same lock are serialized with it.
		synchronized (PlatformImpl.class) {
			WCSPCO.WCSP_CO_VerifyPin(handle(), pin);
		}
	}

	@Override
	public DeviceOperation getDeviceOperation() {
		return new DeviceOperationImpl(this);
	}

	@Override
	public byte[] generateRandom(int length) throws WCSPException {
		// Zero or negative lengths are rejected. The native call fills a fresh array of exactly
		// the requested size, for example 16 bytes for an IV.
		if (length < 1)
			throw new IllegalArgumentException("Argument \"length\" is illegal");
		byte[] random = new byte[length];
		WCSPCO.WCSP_CO_GenerateRandom(handle(), random);
		return random;
	}

	@Override
	public KeyPairImpl generateKeyPair(
			String algorithm, AlgorithmParameterSpec algorithmParameter, String usage, String name
			) throws InvalidParameterException, WCSPException {
		// A persistent key pair needs a non-empty name. generateTempKeyPair below takes no name
		// and calls the unnamed KeyPairImpl constructor.
		if (null == name || name.isEmpty())
			throw new IllegalArgumentException("Argument \"name\" is null");
		Utils.AlgorithmVO algorithmVO = Utils.newAsymmetricKeyAlgorithmVO(algorithm, algorithmParameter);
		int usageId = Utils.getUsageId(usage);
		// The native call writes the new key-pair handle into element 0. The KeyPairImpl is built
		// only after the call returns without throwing, so a failure leaves no wrapper around a
		// zero handle.
		long[] phKeyPair = new long[] {0L};
		WCSPCO.WCSP_CO_GenerateKeyPair(handle(), name, algorithmVO, usageId, phKeyPair);
		return new KeyPairImpl(phKeyPair[0], name, algorithm, algorithmParameter, this);
	}

	@Override
	public KeyPairImpl generateTempKeyPair(String algorithm, AlgorithmParameterSpec algorithmParameter, String usage
			) throws InvalidParameterException, WCSPException {
		Utils.AlgorithmVO algorithmVO = Utils.newAsymmetricKeyAlgorithmVO(algorithm, algorithmParameter);
		int usageId = Utils.getUsageId(usage);
		long[] phKeyPair = new long[] {0L};
		WCSPCO.WCSP_CO_GenerateTempKeyPair(handle(), algorithmVO, usageId, phKeyPair);
		return new KeyPairImpl(phKeyPair[0], algorithm, algorithmParameter, this);
	}

	@Override
	public KeyPairImpl importKeyPair(String algorithm, String usage, String name,
			byte[] envelopedKeyPairData, PrivateKey deprotectionKey
			) throws InvalidParameterException, InvalidKeyException, WCSPException {
		if (null == envelopedKeyPairData || envelopedKeyPairData.length < 1 || null == deprotectionKey)
			throw new IllegalArgumentException("Argument \"envelopedKeyPairData\" or \"deprotectionKey\" is null");
		// A null name becomes the empty string here. getName is not used, so no type-specific
		// default applies to imports.
		if (null == name)
			name = "";
		Utils.AlgorithmVO algorithmVO = Utils.newAsymmetricKeyAlgorithmVO(algorithm, null);
		// Only asymmetric algorithm id 131328 is accepted. Further down, only a deprotection
		// cipher whose algorithm id is 133120 is accepted. Every other combination throws
		// UnsupportedOperationException.
		switch (algorithmVO.id) {
		case 131328:
			int usageId = Utils.getUsageId(usage);
			// The empty braces create an anonymous subclass of CipherImpl. A null algorithm is
			// passed, so the cipher's algorithm comes from init with the deprotection key.
			// Try-with-resources closes the deprotector on every path, including the throws inside
			// the inner switch.
			try (CipherImpl deprotector = new CipherImpl(null, this) {}) {
				deprotector.init(deprotectionKey, null);
				switch (deprotector.algorithmVO().id) {
				case 133120:
					long[] phKeyPair = new long[] {0L};
					WCSPCO.WCSP_CO_ImportKeyPair(
							handle(), name, algorithmVO, usageId, envelopedKeyPairData, deprotector.hCipherKey(), deprotector.algorithmVO(), phKeyPair);
					// Runs only after a successful import, and before the deprotector is closed.
					deprotector.updateKMKeyVersion();
					return new KeyPairImpl(phKeyPair[0], name, algorithm, (AlgorithmParameterSpec)null, this);
				default:
					throw new UnsupportedOperationException();
				}
			}
		default:
			throw new UnsupportedOperationException();
		}
	}

	@Override
	public KeyPairImpl getKeyPair(String algorithm, String usage, String name
			) throws InvalidParameterException, WCSPException {
		Utils.AlgorithmVO algorithmVO = Utils.newAsymmetricKeyAlgorithmVO(algorithm, null);
		int usageId = Utils.getUsageId(usage);
		// A null or empty name is replaced by the type's default. For example, a "CO-LOCAL"
		// service looks up "default" and a "CO-COS" service looks up "1".
		name = getName(name);
		long[] phKeyPair = new long[] {0L};
		WCSPCO.WCSP_CO_GetKeyPairHandle(handle(), name, algorithmVO, usageId, phKeyPair);
		return new KeyPairImpl(phKeyPair[0], name, algorithm, (AlgorithmParameterSpec)null, this);
	}

	@Override
	public void importCertificate(String usage, String name, byte[] certData
			) throws InvalidParameterException, WCSPException {
		if (null == certData || certData.length < 1)
			throw new IllegalArgumentException("Argument \"name\" or \"certData\" is null");
		// The usage is resolved before the name, so an invalid usage fails before any default name
		// is chosen.
		int usageId = Utils.getUsageId(usage);
		name = getName(name);
		WCSPCO.WCSP_CO_ImportCert(handle(), name, usageId, certData);
	}

	@Override
	public byte[] exportCertificate(String usage, String name) throws InvalidParameterException, WCSPException {
		int usageId = Utils.getUsageId(usage);
		name = getName(name);
		// The native call stores the certificate bytes in element 0, and that array is returned
		// directly.
		byte[][] pCertData = new byte[][] {null};
		WCSPCO.WCSP_CO_ExportCert(handle(), name, usageId, pCertData);
		return pCertData[0];
	}

	@Override
	public SessionKeyImpl generateSessionKey(String algorithm, AlgorithmParameterSpec algorithmParameter,
			CipherKey protectionKey, String protectionAlgorithm, AlgorithmParameterSpec protectionParameter
			) throws InvalidParameterException, InvalidKeyException, WCSPException {
		// The wrapping key is mandatory here, unlike deriveSessionKey, where a null protection key
		// is replaced.
		if (null == protectionKey)
			throw new IllegalArgumentException("Argument \"protectionKey\" is null");
		Utils.AlgorithmVO algorithmVO = Utils.newSecretKeyAlgorithmVO(algorithm, algorithmParameter);
		try (CipherImpl protector = new CipherImpl(protectionAlgorithm, this) {}) {
			// A public key is used with the protection parameter as given. A secret key first has
			// its parameter passed through Utils.getSymmWrapperParameter. Any other CipherKey
			// type, for example a PrivateKey, is rejected before any native call.
			if (protectionKey instanceof PublicKey)
				protector.init((PublicKey)protectionKey, protectionParameter);
			else if (protectionKey instanceof SecretKey)
				protector.init((SecretKey)protectionKey, Utils.getSymmWrapperParameter(protectionParameter));
			else
				throw new InvalidKeyException("Invalid protectionKey object");
			long[] phSecretKey = new long[] {0L};
			byte[][] pWrappedKeyData = new byte[][] {null};
			// One native call creates the session key and also returns it wrapped under the
			// protector's key. The handle and the wrapped bytes come back together and are both
			// stored in the SessionKeyImpl.
			WCSPCO.WCSP_CO_GenerateAndExportSessionKey(
					handle(), algorithmVO, protector.hCipherKey(), protector.algorithmVO(), phSecretKey, pWrappedKeyData);
			protector.updateKMKeyVersion();
			return new SessionKeyImpl(phSecretKey[0], algorithm, algorithmParameter, this, pWrappedKeyData[0]);
		}
	}

	@Override
	public SessionKeyImpl deriveSessionKey(String algorithm, AlgorithmParameterSpec algorithmParameter,
			String derivationAlgorithm, AlgorithmParameterSpec derivationParameter,
			CipherKey protectionKey, String protectionAlgorithm, AlgorithmParameterSpec protectionParameter
			) throws InvalidParameterException, InvalidKeyException, WCSPException {
		// The derivation parameter decides the branch below. Null is rejected first, so it never
		// reaches the instanceof chain.
		if (null == derivationParameter)
			throw new IllegalArgumentException("Argument \"derivationParameter\" is null");
		Utils.AlgorithmVO algorithmVO = Utils.newSecretKeyAlgorithmVO(algorithm, algorithmParameter);
		// With no protection key, a SecretKeyImpl with handle 0 and null algorithm is put in its
		// place. The protection algorithm and parameter are cleared so they match that
		// placeholder. The protector init below then takes the SecretKey branch.
		if (null == protectionKey) {
			protectionKey = new SecretKeyImpl(0L, null, null, null, this) {};
			protectionAlgorithm = null;
			protectionParameter = null;
		}
		if (derivationParameter instanceof KDFParameterSpec) {
			Utils.AlgorithmVO derivationAlgorithmVO = Utils.newDeriveSecretKeyAlgorithmVO(
					derivationAlgorithm, (KDFParameterSpec)derivationParameter);
			// The KDF input key may be an already open SecretKeyImpl or a KMInternalKey. A null
			// key matches neither branch and ends in InvalidKeyException.
			SecretKey secretKey = ((KDFParameterSpec)derivationParameter).secretKey();
			long hSecretKey;
			boolean unknownSecretKMKeyVersion = false;
			// An existing SecretKeyImpl lends its own handle. The finally block below therefore
			// skips closing it, because the caller still owns it.
			if (secretKey instanceof SecretKeyImpl)
				hSecretKey = ((SecretKeyImpl)secretKey).handle();
			else if (secretKey instanceof KMInternalKey) {
				KMInternalKey secretKMInternalKey = (KMInternalKey)secretKey;
				long[] phSecretKey = new long[] {0L};
				WCSPCO.WCSP_CO_GetSecretKeyHandleFromKM(
						handle(),
						secretKMInternalKey.nameTypeId(), secretKMInternalKey.name(), secretKMInternalKey.version(), phSecretKey);
				hSecretKey = phSecretKey[0];
				// A version below 1 marks the version as unknown. After derivation, the version
				// the native side actually used is read from the handle and written back to the
				// caller's KMInternalKey.
				unknownSecretKMKeyVersion = secretKMInternalKey.version() < 1;
			}
			else
				throw new InvalidKeyException("Invalid key derivation parameter: secretKey");
			// From here on, any exception, including a protector init failure, still reaches the
			// finally block that releases the temporary KM handle.
			try (CipherImpl protector = new CipherImpl(protectionAlgorithm, this) {}) {
				if (protectionKey instanceof PublicKey)
					protector.init((PublicKey)protectionKey, protectionParameter);
				else if (protectionKey instanceof SecretKey)
					protector.init((SecretKey)protectionKey, Utils.getSymmWrapperParameter(protectionParameter));
				else
					throw new InvalidKeyException("Invalid protectionKey object");
				long[] phSecretKey = new long[] {0L};
				byte[][] pWrappedKeyData = new byte[][] {null};
				WCSPCO.WCSP_CO_DeriveSessionKey(handle(), algorithmVO, derivationAlgorithmVO, hSecretKey,
						protector.hCipherKey(), protector.algorithmVO(), phSecretKey, pWrappedKeyData);
				protector.updateKMKeyVersion();
				if (unknownSecretKMKeyVersion) {
					int[] pVersion = new int[] {0};
					WCSPCO.WCSP_CO_GetKMKeyVersion(hSecretKey, pVersion); // 回填实际使用的KM密钥版本
					((KMInternalKey)secretKey).version(pVersion[0]);
				}
				return new SessionKeyImpl(phSecretKey[0], algorithm, algorithmParameter, this, pWrappedKeyData[0]);
			} finally {
				try {
					if (!(secretKey instanceof SecretKeyImpl))
						WCSPCO.WCSP_CO_CloseKeyHandle(hSecretKey);
				} catch (Exception e) {
				}
			}
		} else if (derivationParameter instanceof PBKDFParameterSpec) {
			// The password-based branch has no input key handle and uses the
			// WCSP_CO_DeriveSessionKey overload without hSecretKey. There is no KM handle to
			// release and no version to write back.
			Utils.AlgorithmVO derivationAlgorithmVO = Utils.newDeriveSecretKeyAlgorithmVO(
					derivationAlgorithm, (PBKDFParameterSpec)derivationParameter);
			try (CipherImpl protector = new CipherImpl(protectionAlgorithm, this) {}) {
				if (protectionKey instanceof PublicKey)
					protector.init((PublicKey)protectionKey, protectionParameter);
				else if (protectionKey instanceof SecretKey)
					protector.init((SecretKey)protectionKey, Utils.getSymmWrapperParameter(protectionParameter));
				else
					throw new InvalidKeyException("Invalid protectionKey object");
				long[] phSecretKey = new long[] {0L};
				byte[][] pWrappedKeyData = new byte[][] {null};
				WCSPCO.WCSP_CO_DeriveSessionKey(handle(), algorithmVO, derivationAlgorithmVO, protector.hCipherKey(),
						protector.algorithmVO(), phSecretKey, pWrappedKeyData);
				protector.updateKMKeyVersion();
				return new SessionKeyImpl(phSecretKey[0], algorithm, algorithmParameter, this, pWrappedKeyData[0]);
			}
		} else
			throw new InvalidParameterException("Invalid key derivation parameter");
	}


	@Override
	public SessionKey[] deriveSessionKeysForTLSv12(String keyAlgorithm, AlgorithmParameterSpec keyAlgorithmParameter, String macKeyAlgorithm, AlgorithmParameterSpec macKeyAlgorithmParameter, String prfAlgorithm, SecretKey preMasterkey, byte[] serverRandom, byte[] clientRandom
			) throws InvalidParameterException, InvalidKeyException, WCSPException {
		// The algorithm names and both randoms must be present. A null preMasterkey is not caught
		// here; it fails the instanceof tests below and raises InvalidKeyException.
		if (null == keyAlgorithm || null == macKeyAlgorithm || null == prfAlgorithm || null == serverRandom || null == clientRandom)
			throw new IllegalArgumentException("Argument \"derivationParameter\" is null");
		Utils.AlgorithmVO algorithmVO = Utils.newSecretKeyAlgorithmVO(keyAlgorithm, keyAlgorithmParameter);
		Utils.AlgorithmVO macAlg = Utils.newSecretKeyAlgorithmVO(macKeyAlgorithm, macKeyAlgorithmParameter);
		// Only the id of the PRF descriptor is sent to the native call. The descriptor is built
		// through the MAC-algorithm factory.
		Utils.AlgorithmVO prfAlg = Utils.newMacAlgorithmVO(null, prfAlgorithm, null);
		long hSecretKey;
		// Handle ownership follows the same rule as deriveSessionKey: a SecretKeyImpl's handle is
		// borrowed, while a KM key is opened here and closed in the finally block.
		if (preMasterkey instanceof SecretKeyImpl)
			hSecretKey = ((SecretKeyImpl)preMasterkey).handle();
		else if (preMasterkey instanceof KMInternalKey) {
			KMInternalKey secretKMInternalKey = (KMInternalKey)preMasterkey;
			long[] phSecretKey = new long[] {0L};
			WCSPCO.WCSP_CO_GetSecretKeyHandleFromKM(
					handle(),
					secretKMInternalKey.nameTypeId(), secretKMInternalKey.name(), secretKMInternalKey.version(), phSecretKey);
			hSecretKey = phSecretKey[0];
		} else
			throw new InvalidKeyException("Invalid key derivation parameter: secretKey");
		// Five output slots receive the master key, the server and client encryption keys, and the
		// server and client MAC keys. The wrappers are built in that order.
		long[] phMasterkey = new long[] {0L};
		long[] phServerKey = new long[] {0L};
		long[] phClientKey = new long[] {0L};
		long[] phServerMacKey = new long[] {0L};
		long[] phClientMacKey = new long[] {0L};
		// The temporary KM handle is released right after the native call, whether it succeeded or
		// threw. Wrappers are built only on success.
		try {
			WCSPCO.WCSP_CO2_DeriveSessionKeyForTLSv12(
					handle(), algorithmVO, macAlg, prfAlg.id, hSecretKey, serverRandom, clientRandom,
					phMasterkey, phServerKey, phClientKey, phServerMacKey, phClientMacKey
					);
		} finally {
			try {
				if (!(preMasterkey instanceof SecretKeyImpl))
					WCSPCO.WCSP_CO_CloseKeyHandle(hSecretKey);
			} catch (Exception e) {
			}
		}
		// Array order is fixed: index 0 is the master key, 1 the server key, 2 the client key, 3
		// the server MAC key, 4 the client MAC key. Callers index into it by these positions.
		SessionKeyImpl[] sessionKeys = new SessionKeyImpl[5];
		// The master key takes the pre-master key's algorithm name. The others take keyAlgorithm
		// or macKeyAlgorithm. None carries wrapped data.
		SessionKeyImpl masterSessionKey = new SessionKeyImpl(phMasterkey[0], preMasterkey.algorithm(), (AlgorithmParameterSpec)null, this,
				(byte[])null);
		SessionKeyImpl phServerKeySessionKey = new SessionKeyImpl(phServerKey[0], keyAlgorithm, (AlgorithmParameterSpec)null, this,
				(byte[])null);
		SessionKeyImpl phClientKeySessionKey = new SessionKeyImpl(phClientKey[0], keyAlgorithm, (AlgorithmParameterSpec)null, this,
				(byte[])null);
		SessionKeyImpl phServerMacKeySessionKey = new SessionKeyImpl(phServerMacKey[0], macKeyAlgorithm, (AlgorithmParameterSpec)null, this,
				(byte[])null);
		SessionKeyImpl phClientMacKeySessionKey = new SessionKeyImpl(phClientMacKey[0], macKeyAlgorithm, (AlgorithmParameterSpec)null, this,
				(byte[])null);
		sessionKeys[0] = masterSessionKey;
		sessionKeys[1] = phServerKeySessionKey;
		sessionKeys[2] = phClientKeySessionKey;
		sessionKeys[3] = phServerMacKeySessionKey;
		sessionKeys[4] = phClientMacKeySessionKey;
		return sessionKeys;

	}

	@Override
	public SessionKeyImpl importSessionKey(String algorithm, byte[] wrappedKeyData,
			CipherKey deprotectionKey, String deprotectionAlgorithm, AlgorithmParameterSpec deprotectionParameter
			) throws InvalidParameterException, InvalidKeyException, WCSPException {
		// Empty wrapped data is rejected along with null. Only PrivateKey and SecretKey
		// deprotection keys pass the type check below, mirroring the PublicKey/SecretKey choice in
		// generateSessionKey.
		if (null == wrappedKeyData || wrappedKeyData.length < 1 || null == deprotectionKey)
			throw new IllegalArgumentException("Argument \"wrappedKeyData\" or \"deprotectionKey\" is null");
		// The algorithm parameter is not taken from the caller here, so the descriptor is built
		// with null.
		Utils.AlgorithmVO algorithmVO = Utils.newSecretKeyAlgorithmVO(algorithm, null);
		try (CipherImpl deprotector = new CipherImpl(deprotectionAlgorithm, this) {}) {
			if (deprotectionKey instanceof PrivateKey)
				deprotector.init((PrivateKey)deprotectionKey, deprotectionParameter);
			else if (deprotectionKey instanceof SecretKey)
				deprotector.init((SecretKey)deprotectionKey, Utils.getSymmWrapperParameter(deprotectionParameter));
			else
				throw new InvalidKeyException("Invalid deprotectionKey object");
			long[] phSecretKey = new long[] {0L};
			WCSPCO.WCSP_CO_ImportSessionKey(handle(), algorithmVO,
					wrappedKeyData, deprotector.hCipherKey(), deprotector.algorithmVO(), phSecretKey);
			deprotector.updateKMKeyVersion();
			// The returned key keeps the caller's wrappedKeyData array as its wrapped form,
			// instead of bytes produced by the native side.
			return new SessionKeyImpl(phSecretKey[0], algorithm, (AlgorithmParameterSpec)null, this, wrappedKeyData);
		}
	}

	@Override
	public SessionKeyAgreementImpl getSessionKeyAgreement(String algorithm, AlgorithmParameterSpec algorithmParameter,
			String agreementAlgorithm, AlgorithmParameterSpec agreementParameter
			) throws InvalidParameterException, InvalidKeyException, WCSPException {
		// Construct, initialize, and close on failure. The same pattern is used by every factory
		// method below. It keeps a half-initialized object from leaking when init throws.
		SessionKeyAgreementImpl keyAgreement = new SessionKeyAgreementImpl(agreementAlgorithm, this);
		try {
			keyAgreement.init(agreementParameter, algorithm, algorithmParameter);
			return keyAgreement;
		} catch (Exception e) {
			keyAgreement.close();
			// Rethrowing the caught Exception compiles because Java's precise rethrow limits it to
			// the checked exceptions the try body can throw, plus unchecked ones.
			throw e;
		}
	}

	@Override
	public SessionKeyImpl getSessionKeyFromKCC(String ccId, String tenantId, String appId, int version)
			 throws WCSPException {
		// Only tenantId and appId are null-checked. ccId and version go to the native call as
		// given.
		if (null == tenantId || null == appId)
			throw new IllegalArgumentException("Argument  is null");
		long[] phSecretKey = new long[] {0L};
		WCSPCO.WCSP_CO2_GetSecretKeyHandleFromKCC(handle(), ccId, tenantId, appId, version ,phSecretKey);
		// The returned key has no algorithm, parameter or wrapped data on the Java side. Only the
		// native handle identifies it.
		return new SessionKeyImpl(phSecretKey[0], (String)null, (AlgorithmParameterSpec)null, this, (byte[])null);
	}

	@Deprecated
	@Override
	public SessionKeyImpl generateSessionKeyDCI(String algorithm, AlgorithmParameterSpec algorithmParameter
			) throws InvalidParameterException, WCSPException {
		Utils.AlgorithmVO algorithmVO = Utils.newSecretKeyAlgorithmVO(algorithm, algorithmParameter);
		long[] phSecretKey = new long[] {0L};
		byte[][] pWrappedKeyData = new byte[][] {null};
		// Long.MAX_VALUE takes the place of a protector key handle, and Utils.dciAlgorithmVO takes
		// the place of its descriptor. No CipherImpl is created, so updateKMKeyVersion is not
		// called.
		WCSPCO.WCSP_CO_GenerateAndExportSessionKey(
				handle(), algorithmVO,
				Long.MAX_VALUE, Utils.dciAlgorithmVO, // DCI 方式保护
				phSecretKey, pWrappedKeyData);
		return new SessionKeyImpl(phSecretKey[0], algorithm, algorithmParameter, this, pWrappedKeyData[0]);
	}

	@Deprecated
	@Override
	public SessionKeyImpl deriveSessionKeyDCI(String algorithm, AlgorithmParameterSpec algorithmParameter,
			String derivationAlgorithm, AlgorithmParameterSpec derivationParameter
			) throws InvalidParameterException, InvalidKeyException, WCSPException {
		if (null == derivationParameter)
			throw new IllegalArgumentException("Argument \"derivationParameter\" is null");
		Utils.AlgorithmVO algorithmVO = Utils.newSecretKeyAlgorithmVO(algorithm, algorithmParameter);
		// Only KDFParameterSpec is accepted here. The password-based derivation supported by
		// deriveSessionKey has no DCI counterpart in this method.
		if (derivationParameter instanceof KDFParameterSpec) {
			Utils.AlgorithmVO derivationAlgorithmVO = Utils.newDeriveSecretKeyAlgorithmVO(
					derivationAlgorithm, (KDFParameterSpec)derivationParameter);
			SecretKey secretKey = ((KDFParameterSpec)derivationParameter).secretKey();
			long hSecretKey;
			boolean unknownSecretKMKeyVersion = false;
			if (secretKey instanceof SecretKeyImpl)
				hSecretKey = ((SecretKeyImpl)secretKey).handle();
			else if (secretKey instanceof KMInternalKey) {
				KMInternalKey secretKMInternalKey = (KMInternalKey)secretKey;
				long[] phSecretKey = new long[] {0L};
				WCSPCO.WCSP_CO_GetSecretKeyHandleFromKM(
						handle(),
						secretKMInternalKey.nameTypeId(), secretKMInternalKey.name(), secretKMInternalKey.version(), phSecretKey);
				hSecretKey = phSecretKey[0];
				unknownSecretKMKeyVersion = secretKMInternalKey.version() < 1;
			}
			else
				throw new InvalidKeyException("Invalid key derivation parameter: secretKey");
			// Same ownership and version write-back as the KDF branch of deriveSessionKey. The
			// only difference is the fixed Long.MAX_VALUE handle and DCI descriptor used as
			// protection.
			try {
				long[] phSecretKey = new long[] {0L};
				byte[][] pWrappedKeyData = new byte[][] {null};
				WCSPCO.WCSP_CO_DeriveSessionKey(handle(), algorithmVO, derivationAlgorithmVO,
						hSecretKey, Long.MAX_VALUE, Utils.dciAlgorithmVO, // DCI 方式保护
						phSecretKey, pWrappedKeyData);
				if (unknownSecretKMKeyVersion) {
					int[] pVersion = new int[] {0};
					WCSPCO.WCSP_CO_GetKMKeyVersion(hSecretKey, pVersion); // 回填实际使用的KM密钥版本
					((KMInternalKey)secretKey).version(pVersion[0]);
				}
				return new SessionKeyImpl(phSecretKey[0], algorithm, algorithmParameter, this, pWrappedKeyData[0]);
			} finally {
				try {
					if (!(secretKey instanceof SecretKeyImpl))
						WCSPCO.WCSP_CO_CloseKeyHandle(hSecretKey);
				} catch (Exception e) {
				}
			}
		} else
			throw new InvalidParameterException("Invalid key derivation parameter");
	}

	@Deprecated
	@Override
	public SessionKeyImpl importSessionKeyDCI(String algorithm, byte[] wrappedKeyData
			) throws InvalidParameterException, WCSPException {
		if (null == wrappedKeyData || wrappedKeyData.length < 1)
			throw new IllegalArgumentException("Argument \"wrappedKeyData\" is null");
		Utils.AlgorithmVO algorithmVO = Utils.newSecretKeyAlgorithmVO(algorithm, null);
		long[] phSecretKey = new long[] {0L};
		// Unwraps with the same fixed handle and DCI descriptor that generateSessionKeyDCI uses to
		// wrap. The result stores the caller's wrapped bytes.
		WCSPCO.WCSP_CO_ImportSessionKey(handle(), algorithmVO,
				wrappedKeyData, Long.MAX_VALUE, Utils.dciAlgorithmVO, // DCI 方式保护
				phSecretKey);
		return new SessionKeyImpl(phSecretKey[0], algorithm, (AlgorithmParameterSpec)null, this, wrappedKeyData);
	}

	@Override
	public DigestImpl getDigest(String algorithm, AlgorithmParameterSpec parameter) throws InvalidParameterException, WCSPException {
		DigestImpl digest = new DigestImpl(algorithm, this);
		// The digest needs no key. Only construction and init with the parameter can fail, and the
		// digest is closed if init does.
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
	public SymmEncryptorImpl getEncryptor(SecretKey cipherKey,
			String algorithm, AlgorithmParameterSpec parameter) throws InvalidParameterException, InvalidKeyException, WCSPException {
		// Symmetric streaming ciphers accept only SecretKey, so the null check is the only type
		// validation needed.
		if (null == cipherKey)
			throw new IllegalArgumentException("Argument \"cipherKey\" is null");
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
	public SymmDecryptorImpl getDecryptor(SecretKey cipherKey,
			String algorithm, AlgorithmParameterSpec parameter) throws InvalidParameterException, InvalidKeyException, WCSPException {
		if (null == cipherKey)
			throw new IllegalArgumentException("Argument \"cipherKey\" is null");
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
	public ShortDataEncryptorImpl getShortDataEncryptor(CipherKey cipherKey,
			String algorithm, AlgorithmParameterSpec parameter) throws InvalidParameterException, InvalidKeyException, WCSPException {
		if (null == cipherKey)
			throw new IllegalArgumentException("Argument \"cipherKey\" is null");
		// Starts as null because the implementation class depends on the key type. The catch block
		// closes the encryptor only if one was constructed.
		ShortDataEncryptorImpl encryptor = null;
		try {
			// A PublicKey selects the asymmetric implementation and a SecretKey selects the
			// symmetric one. Any other CipherKey type throws InvalidKeyException, which the catch
			// rethrows without anything to close.
			if (cipherKey instanceof PublicKey) {
				encryptor = new AsymShortDataEncryptorImpl(algorithm, this);
				encryptor.init((PublicKey)cipherKey, parameter);
			} else if (cipherKey instanceof SecretKey) {
				encryptor = new SymmShortDataEncryptorImpl(algorithm, this);
				encryptor.init((SecretKey)cipherKey, parameter);
			} else
				throw new InvalidKeyException("Invalid cipherKey object");
			return encryptor;
		} catch (Exception e) {
			if (null != encryptor)
				encryptor.close();
			throw e;
		}
	}

	@Override
	public ShortDataDecryptorImpl getShortDataDecryptor(CipherKey cipherKey,
			String algorithm, AlgorithmParameterSpec parameter) throws InvalidParameterException, InvalidKeyException, WCSPException {
		if (null == cipherKey)
			throw new IllegalArgumentException("Argument \"cipherKey\" is null");
		ShortDataDecryptorImpl decryptor = null;
		try {
			// Decryption checks for PrivateKey where encryption checks for PublicKey. A PublicKey
			// passed here is rejected as an invalid cipherKey object.
			if (cipherKey instanceof PrivateKey) {
				decryptor = new AsymShortDataDecryptorImpl(algorithm, this);
				decryptor.init((PrivateKey)cipherKey, parameter);
			} else if (cipherKey instanceof SecretKey) {
				decryptor = new SymmShortDataDecryptorImpl(algorithm, this);
				decryptor.init((SecretKey)cipherKey, parameter);
			} else
				throw new InvalidKeyException("Invalid cipherKey object");
			return decryptor;
		} catch (Exception e) {
			if (null != decryptor)
				decryptor.close();
			throw e;
		}
	}

	@Override
	public SymmTransformedEncryptorImpl getTransformedEncryptor(
			SecretKey cipherKey, String algorithm, AlgorithmParameterSpec parameter,
			SecretKey decKey, String decAlgorithm, AlgorithmParameterSpec decParameter
			) throws InvalidParameterException, InvalidKeyException, WCSPException {
		if (null == cipherKey || null == decKey)
			throw new IllegalArgumentException("Argument \"cipherKey\" or \"decKey\" is null");
		// Both keys are set on one object. cipherKey with its parameter goes on the encrypting
		// side, and decKey with decParameter on the decrypting side.
		SymmTransformedEncryptorImpl transformedEncryptor = new SymmTransformedEncryptorImpl(algorithm, decAlgorithm, this);
		try {
			transformedEncryptor.init(cipherKey, parameter, decKey, decParameter);
			return transformedEncryptor;
		} catch (Exception e) {
			transformedEncryptor.close();
			throw e;
		}
	}

	@Override
	public ShortDataTransformedEncryptorImpl getShortDataTransformedEncryptor(
			CipherKey cipherKey, String algorithm, AlgorithmParameterSpec parameter,
			CipherKey decKey, String decAlgorithm, AlgorithmParameterSpec decParameter
			) throws InvalidParameterException, InvalidKeyException, WCSPException {
		if (null == cipherKey || null == decKey)
			throw new IllegalArgumentException("Argument \"cipherKey\" or \"decKey\" is null");
		ShortDataTransformedEncryptorImpl transformedEncryptor = null;
		try {
			// The implementation class follows cipherKey: asymmetric for a PublicKey, symmetric
			// for a SecretKey. Within each, decKey may be a PrivateKey or a SecretKey, which gives
			// four init overloads in total.
			if (cipherKey instanceof PublicKey) {
				transformedEncryptor = new AsymShortDataTransformedEncryptorImpl(algorithm, decAlgorithm, this);
				if (decKey instanceof PrivateKey)
					transformedEncryptor.init((PublicKey)cipherKey, parameter, (PrivateKey)decKey, decParameter);
				else if (decKey instanceof SecretKey)
					transformedEncryptor.init((PublicKey)cipherKey, parameter, (SecretKey)decKey, decParameter);
				else
					throw new InvalidKeyException("Invalid decKey object");
			} else if (cipherKey instanceof SecretKey) {
				transformedEncryptor = new SymmShortDataTransformedEncryptorImpl(algorithm, decAlgorithm, this);
				if (decKey instanceof PrivateKey)
					transformedEncryptor.init((SecretKey)cipherKey, parameter, (PrivateKey)decKey, decParameter);
				else if (decKey instanceof SecretKey)
					transformedEncryptor.init((SecretKey)cipherKey, parameter, (SecretKey)decKey, decParameter);
				else
					throw new InvalidKeyException("Invalid decKey object");
			} else
				throw new InvalidKeyException("Invalid cipherKey object");
			return transformedEncryptor;
		} catch (Exception e) {
			if (null != transformedEncryptor)
				transformedEncryptor.close();
			throw e;
		}
	}

	@Override
	public FPEEncryptorImpl getFPEEncryptor(SecretKey secretKey) throws InvalidKeyException, WCSPException {
		if (null == secretKey)
			throw new IllegalArgumentException("Argument \"secretKey\" is null");
		// FPE objects take no algorithm name or parameter. Only the key is passed to init.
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
		if (null == secretKey)
			throw new IllegalArgumentException("Argument \"secretKey\" is null");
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
	public FileEncryptorImpl getFileEncryptor(CipherKey cipherKey, String protectionAlgorithm,
			AlgorithmParameterSpec workingKeyAlgorithmParameter, String workingAlgorithm
			) throws InvalidParameterException, InvalidKeyException, WCSPException {
		if (null == cipherKey)
			throw new IllegalArgumentException("Argument \"cipherKey\" is null");
		FileEncryptorImpl encryptor = null;
		try {
			// The protection algorithm is resolved against the concrete key type through
			// Utils.getEnvelopedCipherAlgorithm before construction. A null algorithm name is
			// handed to that helper to resolve.
			if (cipherKey instanceof PublicKey) {
				encryptor = new FileEncryptorImpl(
						Utils.getEnvelopedCipherAlgorithm((PublicKey)cipherKey, protectionAlgorithm), this);
				encryptor.init((PublicKey)cipherKey, workingKeyAlgorithmParameter, workingAlgorithm);
			} else if (cipherKey instanceof SecretKey){
				encryptor = new FileEncryptorImpl(
						Utils.getEnvelopedCipherAlgorithm((SecretKey)cipherKey, protectionAlgorithm), this);
				encryptor.init((SecretKey)cipherKey, workingKeyAlgorithmParameter, workingAlgorithm);
			} else
				throw new InvalidKeyException("Invalid cipherKey object");
			return encryptor;
		} catch (Exception e) {
			if (null != encryptor)
				encryptor.close();
			throw e;
		}
	}

	@Override
	public FileDecryptorImpl getFileDecryptor(CipherKey cipherKey, String deprotectionAlgorithm,
			String workingAlgorithm
			) throws InvalidParameterException, InvalidKeyException, WCSPException {
		FileDecryptorImpl decryptor = null;
		try {
			// A null cipherKey is accepted only here. The deprotection algorithm is then used
			// unchanged and init receives only the working algorithm, with no key.
			if (null == cipherKey) {
				decryptor = new FileDecryptorImpl(deprotectionAlgorithm, this);
				decryptor.init(workingAlgorithm);
			} else if (cipherKey instanceof PrivateKey) {
				decryptor = new FileDecryptorImpl(
						Utils.getEnvelopedCipherAlgorithm((PrivateKey)cipherKey, deprotectionAlgorithm), this);
				decryptor.init((PrivateKey)cipherKey, workingAlgorithm);
			} else if (cipherKey instanceof SecretKey){
				decryptor = new FileDecryptorImpl(
						Utils.getEnvelopedCipherAlgorithm((SecretKey)cipherKey, deprotectionAlgorithm), this);
				decryptor.init((SecretKey)cipherKey, workingAlgorithm);
			} else
				throw new InvalidKeyException("Invalid cipherKey object");
			return decryptor;
		} catch (Exception e) {
			if (null != decryptor)
				decryptor.close();
			throw e;
		}
	}

	@Override
	public FileTransformedEncryptorImpl getFileTransformedEncryptor(
			CipherKey cipherKey, String protectionAlgorithm,
			CipherKey decKey, String deprotectionAlgorithm
			) throws InvalidParameterException, InvalidKeyException, WCSPException {
		// Only cipherKey is mandatory. A null decKey picks the branch that uses
		// deprotectionAlgorithm without resolving it against a key.
		if (null == cipherKey)
			throw new IllegalArgumentException("Argument \"cipherKey\" is null");
		FileTransformedEncryptorImpl transformedEncryptor = null;
		try {
			if (cipherKey instanceof PublicKey) {
				// Six combinations are handled: cipherKey is a PublicKey or SecretKey, and decKey
				// is null, a PrivateKey or a SecretKey. Each resolves every algorithm against its
				// own key before construction.
				if (null == decKey) {
					transformedEncryptor = new FileTransformedEncryptorImpl(
							Utils.getEnvelopedCipherAlgorithm((PublicKey)cipherKey, protectionAlgorithm),
							deprotectionAlgorithm, this);
					transformedEncryptor.init((PublicKey)cipherKey);
				} else if (decKey instanceof PrivateKey) {
					transformedEncryptor = new FileTransformedEncryptorImpl(
							Utils.getEnvelopedCipherAlgorithm((PublicKey)cipherKey, protectionAlgorithm),
							Utils.getEnvelopedCipherAlgorithm((PrivateKey)decKey, deprotectionAlgorithm),
							this);
					transformedEncryptor.init((PublicKey)cipherKey, (PrivateKey)decKey);
				} else if (decKey instanceof SecretKey) {
					transformedEncryptor = new FileTransformedEncryptorImpl(
							Utils.getEnvelopedCipherAlgorithm((PublicKey)cipherKey, protectionAlgorithm),
							Utils.getEnvelopedCipherAlgorithm((SecretKey)decKey, deprotectionAlgorithm),
							this);
					transformedEncryptor.init((PublicKey)cipherKey, (SecretKey)decKey);
				} else
					throw new InvalidKeyException("Invalid decKey object");
			} else if (cipherKey instanceof SecretKey) {
				if (null == decKey) {
					transformedEncryptor = new FileTransformedEncryptorImpl(
							Utils.getEnvelopedCipherAlgorithm((SecretKey)cipherKey, protectionAlgorithm),
							deprotectionAlgorithm, this);
					transformedEncryptor.init((SecretKey)cipherKey);
				} else if (decKey instanceof PrivateKey) {
					transformedEncryptor = new FileTransformedEncryptorImpl(
							Utils.getEnvelopedCipherAlgorithm((SecretKey)cipherKey, protectionAlgorithm),
							Utils.getEnvelopedCipherAlgorithm((PrivateKey)decKey, deprotectionAlgorithm),
							this);
					transformedEncryptor.init((SecretKey)cipherKey, (PrivateKey)decKey);
				} else if (decKey instanceof SecretKey) {
					transformedEncryptor = new FileTransformedEncryptorImpl(
							Utils.getEnvelopedCipherAlgorithm((SecretKey)cipherKey, protectionAlgorithm),
							Utils.getEnvelopedCipherAlgorithm((SecretKey)decKey, deprotectionAlgorithm),
							this);
					transformedEncryptor.init((SecretKey)cipherKey, (SecretKey)decKey);
				} else
					throw new InvalidKeyException("Invalid decKey object");
			} else
				throw new InvalidKeyException("Invalid cipherKey object");
			return transformedEncryptor;
		} catch (Exception e) {
			if (null != transformedEncryptor)
				transformedEncryptor.close();
			throw e;
		}
	}

	@Override
	public SignerImpl getSigner(PrivateKey privateKey, String algorithm) throws InvalidParameterException, InvalidKeyException, WCSPException {
		if (null == privateKey)
			throw new IllegalArgumentException("Argument \"privateKey\" is null");
		SignerImpl signer = new SignerImpl(algorithm, this);
		try {
			// Signers and verifiers are initialized with a null parameter. The algorithm name
			// alone selects the scheme.
			signer.init(privateKey, null);
			return signer;
		} catch (Exception e) {
			signer.close();
			throw e;
		}
	}

	@Override
	public VerifierImpl getVerifier(PublicKey publicKey, String algorithm) throws InvalidParameterException, InvalidKeyException, WCSPException {
		if (null == publicKey)
			throw new IllegalArgumentException("Argument \"publicKey\" is null");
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
		if (null == privateKey)
			throw new IllegalArgumentException("Argument \"privateKey\" is null");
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
		if (null == publicKey)
			throw new IllegalArgumentException("Argument \"publicKey\" is null");
		ShortDataVerifierImpl verifier = new ShortDataVerifierImpl(algorithm, this);
		try {
			verifier.init(publicKey, null);
			return verifier;
		} catch (Exception e) {
			verifier.close();
			throw e;
		}
	}

	@Override
	public MacImpl getMac(SecretKey secretKey, 
			String algorithm, AlgorithmParameterSpec parameter) throws InvalidParameterException, InvalidKeyException, WCSPException {
		if (null == secretKey)
			throw new IllegalArgumentException("Argument \"secretKey\" is null");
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
	public ShortDataMacImpl getShortDataMac(SecretKey secretKey, 
			String algorithm, AlgorithmParameterSpec parameter) throws InvalidParameterException, InvalidKeyException, WCSPException {
		if (null == secretKey)
			throw new IllegalArgumentException("Argument \"secretKey\" is null");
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
	public byte[] signCMSSignedData(PrivateKey signerPrivateKey, String algorithm,
			AlgorithmParameterSpec cmsSignParameter, byte[] content
			) throws InvalidParameterException, InvalidKeyException, WCSPException {
		if (null == signerPrivateKey || null == content || content.length < 1)
			throw new IllegalArgumentException("Argument \"signerPrivateKey\" or \"content\" is null");
		// The instanceof check also rejects null, so the explicit null test only makes the intent
		// visible.
		if (null == cmsSignParameter || !(cmsSignParameter instanceof CMSSignParameterSpec))
			throw new InvalidParameterException("Invalid CMS signature parameter");
		CMSSignParameterSpec parm = (CMSSignParameterSpec)cmsSignParameter;
		// The signature object here serves to check the key against the algorithm and to expose
		// its key handle and descriptor. The native SignMessage does the actual signing.
		try (SignatureImpl signature = new SignatureImpl(algorithm, this) {}) {
			signature.init(signerPrivateKey, null);
			// Only algorithm id 131585 is supported. Any other id throws
			// UnsupportedOperationException after the signature has been initialized, and
			// try-with-resources then closes it.
			switch (signature.algorithmVO().id) {
			case 131585:
				byte[][] pSignedMessage = new byte[][] {null};
				// The encapsulated flag from the parameter is passed to the native call. It
				// decides whether the native side embeds the content in the SignedData output.
				WCSPCO.WCSP_CO_SignMessage(
						signature.hAsymmetricKey(), signature.algorithmVO(), parm.encapsulated(), content, pSignedMessage);
				return pSignedMessage[0];
			default:
				throw new UnsupportedOperationException();
			}
		}
	}

	@Override
	public byte[] signCMSSignedData(PrivateKey signerPrivateKey, String algorithm,
			byte[] signerCertificateData,
			AlgorithmParameterSpec cmsSignParameter, byte[] content
			) throws InvalidParameterException, InvalidKeyException, WCSPException {
		if (null == signerPrivateKey || null == signerCertificateData || signerCertificateData.length < 1 || null == content || content.length < 1)
			throw new IllegalArgumentException("Argument \"signerPrivateKey\" or \"signerCertificateData\" or \"content\" is null");
		if (null == cmsSignParameter || !(cmsSignParameter instanceof CMSSignParameterSpec))
			throw new InvalidParameterException("Invalid CMS signature parameter");
		CMSSignParameterSpec parm = (CMSSignParameterSpec)cmsSignParameter;
		try {
			// As in the overload above, the signature object only validates the key and supplies
			// the algorithm id. In this overload the bytes are produced by the software generator,
			// not by a native message call.
			try (SignatureImpl signature = new SignatureImpl(algorithm, this) {}) {
				signature.init(signerPrivateKey, null);
				switch (signature.algorithmVO().id) {
				case 131585:
					CMSSignedData.Generator generator = new CMSSignedData.Generator();
					// The signer certificate is registered before generate. The generator supplies
					// that certificate's public key data to the signing callback.
					generator.addSigner(signerCertificateData);
					return generator.generate(
							content,
							(i, publicKeyData) -> {
								try {
									return signShortData(signerPrivateKey, "SM2_1",
											SignatureUtils.sm2PreprocessSM3(publicKeyData, content));
								} catch (Exception e) {
									// The callback cannot throw checked exceptions, so signing
									// failures are wrapped in RuntimeException.
									throw new RuntimeException(e);
								}
							}, parm.encapsulated())
							.getEncoded();
				default:
					throw new UnsupportedOperationException();
				}
			}
		} catch (CMSException e) {
			throw new WCSPException("signCMSSignedData failed", e);
		}
	}

	@Override
	public boolean verifyCMSSignedData(byte[] signedDataData
			) throws WCSPException {
		if (null == signedDataData || signedDataData.length < 1)
			throw new IllegalArgumentException("Argument \"signedDataData\" is null");
		try {
			int[] pResult = new int[] {0};
			// The first attempt is native, with an empty content array because the content is
			// expected inside the SignedData. A result of 0 means verified, and any other value
			// returns false.
			WCSPCO.WCSP_CO_VerifyMessage(handle(), new byte[] {}, signedDataData, pResult);
			return 0 == pResult[0];
		} catch (WCSPException e) {
			// Only an unsupported-operation error falls through to software verification. Any
			// other native error is rethrown as is.
			if (WCSP.WCSP_RC_UNSUPPORTED_OPERATION != e.getErrorCode())
				throw e;
		}
		try {
			// The software path needs encapsulated content. If the content is missing or empty,
			// CMSException is thrown and then wrapped with every other failure into WCSPException.
			CMSSignedData signedData = CMSSignedData.getInstance(signedDataData);
			byte[] content = signedData.getContent();
			if (null == content || content.length < 1)
				throw new CMSException("Content not encapsulated in CMSSignedData");
			return verifyCMSSignedData(signedData, content);
		} catch (Exception e) {
			throw new WCSPException("verifyCMSSignedData failed", e);
		}
	}

	@Override
	public boolean verifyCMSSignedData(byte[] signedDataData, byte[] content
			) throws WCSPException {
		if (null == signedDataData || signedDataData.length < 1 || null == content || content.length < 1)
			throw new IllegalArgumentException("Argument \"signedDataData\" or \"content\" is null");
		try {
			int[] pResult = new int[] {0};
			// Same native-first order as the single-argument overload, but with detached content.
			// The software fallback verifies the given content against the parsed SignedData.
			WCSPCO.WCSP_CO_VerifyMessage(handle(), content, signedDataData, pResult);
			return 0 == pResult[0];
		} catch (WCSPException e) {
			if (WCSP.WCSP_RC_UNSUPPORTED_OPERATION != e.getErrorCode())
				throw e;
		}
		try {
			CMSSignedData signedData = CMSSignedData.getInstance(signedDataData);
			return verifyCMSSignedData(signedData, content);
		} catch (Exception e) {
			throw new WCSPException("verifyCMSSignedData failed", e);
		}
	}

	@Override
	public byte[] encryptCMSEnvelopedData(PublicKey recipientPublicKey,
			String protectionAlgorithm,
			AlgorithmParameterSpec workingKeyAlgorithmParameter, String workingAlgorithm,
			byte[] content
			) throws InvalidParameterException, InvalidKeyException, WCSPException {
		if (null == recipientPublicKey || null == content || content.length < 1)
			throw new IllegalArgumentException("Argument \"recipientPublicKey\" or \"content\" is null");
		// The recipient's public key decides the enveloping algorithm. Its protector handle and
		// descriptor are combined with the working-key parameter and working algorithm into one
		// descriptor for the native EncryptMessage call.
		try (CipherImpl protector = new CipherImpl(
				Utils.getEnvelopedCipherAlgorithm(recipientPublicKey, protectionAlgorithm), this) {}) {
			protector.init(recipientPublicKey, null);
			// No software fallback exists in this overload. An unsupported-operation error from
			// the native call reaches the caller.
			Utils.AlgorithmVO algorithmVO = Utils.newEnvelopedCipherAlgorithmVO(protector.algorithmVO(),
					workingKeyAlgorithmParameter, workingAlgorithm);
			byte[][] pEncryptedMessage = new byte[][] {null};
			WCSPCO.WCSP_CO_EncryptMessage(protector.hCipherKey(), algorithmVO, content, pEncryptedMessage);
			return pEncryptedMessage[0];
		}
	}

	@Override
	public byte[] encryptCMSEnvelopedData(byte[] recipientCertificateData,
			String protectionAlgorithm,
			AlgorithmParameterSpec workingKeyAlgorithmParameter, String workingAlgorithm,
			byte[] content
			) throws InvalidParameterException, WCSPException {
		if (null == recipientCertificateData || recipientCertificateData.length < 1 || null == content || content.length < 1)
			throw new IllegalArgumentException("Argument \"recipientCertificateData\" or \"content\" is null");
		// The certificate is parsed only to get the public key for the native attempt. The
		// software fallback later receives the raw certificate bytes.
		PublicKey recipientPublicKey;
		try {
			recipientPublicKey = X509Certificate.getInstance(recipientCertificateData).toPublicKey();
		} catch (CertificateException e) {
			// A certificate parse error is reported as an invalid parameter, and the
			// CertificateException is kept as the cause.
			throw new InvalidParameterException("Parse recipientCertificateData failed", e);
		}
		try {
			try (CipherImpl protector = new CipherImpl(
					Utils.getEnvelopedCipherAlgorithm(recipientPublicKey, protectionAlgorithm), this) {}) {
				protector.init(recipientPublicKey, null);
				Utils.AlgorithmVO algorithmVO = Utils.newEnvelopedCipherAlgorithmVO(protector.algorithmVO(),
						workingKeyAlgorithmParameter, workingAlgorithm);
				// A native success returns immediately. Only an unsupported-operation error
				// continues to the algorithm check below, and anything else is rethrown.
				try {
					byte[][] pEncryptedMessage = new byte[][] {null};
					WCSPCO.WCSP_CO_EncryptMessage(protector.hCipherKey(), algorithmVO, content, pEncryptedMessage);
					return pEncryptedMessage[0];
				} catch (WCSPException e) {
					if (WCSP.WCSP_RC_UNSUPPORTED_OPERATION != e.getErrorCode())
						throw e;
				}
				// 设备不支持时，仅对受支持的算法组合改用软件方式生成
				switch (algorithmVO.id) {
				// Only enveloping id 133120 with working id 1026 continues to the software
				// generator. Every other combination throws UnsupportedOperationException. The
				// protector is closed when this try block ends, before the software generation
				// starts.
				case 133120:
					switch (algorithmVO.workingId) {
					case 1026:
						break;
					default:
						throw new UnsupportedOperationException();
					}
					break;
				default:
					throw new UnsupportedOperationException();
				}
			}
		} catch (InvalidKeyException e) {
			// This overload does not declare InvalidKeyException, so a key rejected by protector
			// init is reported as an invalid certificate instead.
			throw new InvalidParameterException("Invalid recipientCertificateData", e);
		}
		try {
			CMSEnvelopedData.Generator generator = new CMSEnvelopedData.Generator();
			generator.addRecipient(recipientCertificateData);
			// The generator calls back with the recipient's public key data. The callback must
			// return {wrapped session key, IV, ciphertext} in that order, which
			// decryptCMSEnvelopedData reads back as indices 0, 1 and 2.
			return generator.generate(publicKeyData -> {
				// A fresh SM4 session key is generated and wrapped under an SM2 public key built
				// from the recipient's key data. Try-with-resources closes the session key once
				// its wrapped bytes and the ciphertext are taken.
				try (SessionKeyImpl sessionKey = generateSessionKey("SM4", null, KeyUtils.createPublicKey("SM2", publicKeyData), null, null)) {
					// A new 16-byte random IV, one SM4 block, is drawn for each message and
					// returned next to the ciphertext so the recipient can decrypt.
					byte[] iv = generateRandom(16);
					try (ShortDataEncryptorImpl encryptor = getShortDataEncryptor(sessionKey, "SM4_CBC", new IVParameterSpec(iv))) {
						return new byte[][] {sessionKey.getWrapped(), iv, encryptor.encrypt(content)};
					}
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}).getEncoded();
		} catch (CMSException e) {
			throw new WCSPException("encryptCMSEnvelopedData failed", e);
		}
	}

	@Override
	public byte[] decryptCMSEnvelopedData(PrivateKey recipientPrivateKey,
			String deprotectionAlgorithm,
			String workingAlgorithm,
			byte[] envelopedDataData
			) throws InvalidParameterException, InvalidKeyException, WCSPException {
		if (null == recipientPrivateKey || null == envelopedDataData || envelopedDataData.length < 1)
			throw new IllegalArgumentException("Argument \"recipientPrivateKey\" or \"envelopedDataData\" is null");
		try (CipherImpl deprotector = new CipherImpl(
				Utils.getEnvelopedCipherAlgorithm(recipientPrivateKey, deprotectionAlgorithm), this) {}) {
			deprotector.init(recipientPrivateKey, null);
			Utils.AlgorithmVO algorithmVO = Utils.newEnvelopedCipherAlgorithmVO(deprotector.algorithmVO(), null, workingAlgorithm);
			byte[][] pMessage = new byte[][] {null};
			// Pure native decryption, with no software fallback. The descriptor carries no
			// working-key parameter, because the algorithm parameter is not taken from the caller
			// when decrypting.
			WCSPCO.WCSP_CO_DecryptMessage(deprotector.hCipherKey(), algorithmVO, envelopedDataData, pMessage);
			return pMessage[0];
		}
	}

	@Override
	public byte[] decryptCMSEnvelopedData(PrivateKey recipientPrivateKey,
			String deprotectionAlgorithm,
			String workingAlgorithm,
			byte[] recipientCertificateData,
			byte[] envelopedDataData
			) throws InvalidParameterException, InvalidKeyException, WCSPException {
		if (null == recipientPrivateKey || null == recipientCertificateData || recipientCertificateData.length < 1 || null == envelopedDataData || envelopedDataData.length < 1)
			throw new IllegalArgumentException("Argument \"recipientPrivateKey\" or \"recipientCertificateData\" or \"envelopedDataData\" is null");
		try {
			try (CipherImpl deprotector = new CipherImpl(
					Utils.getEnvelopedCipherAlgorithm(recipientPrivateKey, deprotectionAlgorithm), this) {}) {
				deprotector.init(recipientPrivateKey, null);
				Utils.AlgorithmVO algorithmVO = Utils.newEnvelopedCipherAlgorithmVO(deprotector.algorithmVO(), null, workingAlgorithm);
				// This overload never tries the native call. It decrypts in software, and only for
				// enveloping id 133120 with working id 1026; any other combination throws
				// UnsupportedOperationException.
				switch (algorithmVO.id) {
				case 133120:
					switch (algorithmVO.workingId) {
					case 1026:
						CMSEnvelopedData envelopedData = CMSEnvelopedData.getInstance(envelopedDataData);
						// The parser looks up the entry for the recipient certificate and passes
						// its encrypted parts to the callback: index 0 is the wrapped SM4 key, 1
						// the IV, 2 the ciphertext. This is the same order encryptCMSEnvelopedData
						// produces.
						return envelopedData.getContent(recipientCertificateData, encryptedDatas -> {
							// The wrapped key is unwrapped with the recipient's private key. Both
							// the session key and the decryptor are closed when the callback
							// returns the plaintext.
							try (SessionKeyImpl sessionKey = importSessionKey("SM4", encryptedDatas[0], recipientPrivateKey, null, null);
									ShortDataDecryptorImpl decryptor = getShortDataDecryptor(sessionKey, "SM4_CBC", new IVParameterSpec(encryptedDatas[1]))) {
								return decryptor.decrypt(encryptedDatas[2]);
							} catch (Exception e) {
								throw new RuntimeException(e);
							}
						});
					default:
						throw new UnsupportedOperationException();
					}
				default:
					throw new UnsupportedOperationException();
				}
			}
		} catch (CMSException e) {
			throw new WCSPException("decryptCMSEnvelopedData failed", e);
		}
	}

	@Override
	public byte[] encryptCMSSignedAndEnvelopedData(byte[] recipientCertificateData,
			PrivateKey signerPrivateKey, byte[] signerCertificateData,
			byte[] content
			) throws InvalidParameterException, InvalidKeyException, WCSPException {
		if (null == recipientCertificateData || recipientCertificateData.length < 1 || null == signerPrivateKey || null == signerCertificateData || signerCertificateData.length < 1 || null == content || content.length < 1)
			throw new IllegalArgumentException("Argument \"recipientCertificateData\" or \"signerPrivateKey\" or \"signerCertificateData\" or \"content\" is null");
		try {
			// The whole operation is software only. The generator first asks for a signature, then
			// for encryption, and each callback reaches back into this service.
			CMSSignedAndEnvelopedData.Generator generator = new CMSSignedAndEnvelopedData.Generator();
			generator.addRecipient(recipientCertificateData).addSigner(signerCertificateData);
			return generator.generate(
					content,
					publicKeyData -> {
						try {
							return signShortData(signerPrivateKey, "SM2_1",
									SignatureUtils.sm2PreprocessSM3(publicKeyData, content));
						} catch (Exception e) {
							throw new RuntimeException(e);
						}
					}, (publicKeyData, signatureData) -> {
						// The encryption callback gets the recipient's public key data and the
						// signature just produced. It returns {wrapped key, IV, encrypted content,
						// encrypted signature}, and the content and the signature are encrypted
						// with the same session key and IV.
						try (SessionKeyImpl sessionKey = generateSessionKey("SM4", null, KeyUtils.createPublicKey("SM2", publicKeyData), null, null)) {
							byte[] iv = generateRandom(16);
							try (ShortDataEncryptorImpl encryptor = getShortDataEncryptor(sessionKey, "SM4_CBC", new IVParameterSpec(iv))) {
								return new byte[][] {sessionKey.getWrapped(), iv, encryptor.encrypt(content), encryptor.encrypt(signatureData)};
							}
						} catch (Exception e) {
							throw new RuntimeException(e);
						}
					}).getEncoded();
		} catch (Exception e) {
			throw new WCSPException("encryptCMSSignedAndEnvelopedData failed", e);
		}
	}

	@Override
	public byte[] decryptCMSSignedAndEnvelopedData(PrivateKey recipientPrivateKey, byte[] recipientCertificateData,
			byte[] signedAndEnvelopedDataData
			) throws InvalidParameterException, InvalidKeyException, WCSPException {
		if (null == recipientPrivateKey || null == recipientCertificateData || recipientCertificateData.length < 1 || null == signedAndEnvelopedDataData || signedAndEnvelopedDataData.length < 1)
			throw new IllegalArgumentException("Argument \"recipientPrivateKey\" or \"recipientCertificateData\" or \"signedAndEnvelopedDataData\" is null");
		try {
			CMSSignedAndEnvelopedData signedAndEnvelopedData = CMSSignedAndEnvelopedData.getInstance(signedAndEnvelopedDataData);
			// The signer is identified by the single certificate embedded in the message. Zero or
			// more than one certificate is rejected before any decryption takes place.
			byte[][] certificates = signedAndEnvelopedData.getCertificates();
			if (certificates.length < 1)
				throw new CMSException("There is no certificate in CMSSignedAndEnvelopedData");
			if (certificates.length > 1)
				throw new CMSException("There are too many certificates in CMSSignedAndEnvelopedData");
			return signedAndEnvelopedData.getContent(
					certificates[0],
					recipientCertificateData,
					verifyParameters -> {
						try {
							// The verify callback gets the signer's public key data at index 0,
							// the data to preprocess at index 1 and the signature at index 2. It
							// builds an SM2 key from index 0 and checks the preprocessed digest
							// with verifyShortData.
							return verifyShortData(KeyUtils.createPublicKey("SM2", verifyParameters[0]), "SM2_1",
									SignatureUtils.sm2PreprocessSM3(verifyParameters[0], verifyParameters[1]), verifyParameters[2]);
						} catch (Exception e) {
							throw new RuntimeException(e);
						}
					},
					encryptedDatas -> {
						// Decryption mirrors the encryption callback: index 0 is unwrapped with
						// the recipient's private key and index 1 is the IV. Indices 2 and 3 are
						// decrypted into {content, signature} for the parser to verify.
						try (SessionKeyImpl sessionKey = importSessionKey("SM4", encryptedDatas[0], recipientPrivateKey, null, null);
								ShortDataDecryptorImpl decryptor = getShortDataDecryptor(sessionKey, "SM4_CBC", new IVParameterSpec(encryptedDatas[1]))) {
							return new byte[][] {decryptor.decrypt(encryptedDatas[2]), decryptor.decrypt(encryptedDatas[3])};
						} catch (Exception e) {
							throw new RuntimeException(e);
						}
					});
		} catch (Exception e) {
			throw new WCSPException("decryptCMSSignedAndEnvelopedData failed", e);
		}
	}

	@Override
	public byte[] buildPKCS10CSRequest(KeyPair keyPair, String subjectDN
			) throws WCSPException {
		if (null == subjectDN || subjectDN.isEmpty())
			throw new IllegalArgumentException("Argument \"subjectDN\" is null");
		// The string DN is parsed into an X501DName before delegating, so both overloads build the
		// request the same way.
		return buildPKCS10CSRequest(keyPair, X501DName.getInstance(subjectDN));
	}

	@Override
	public byte[] buildPKCS10CSRequest(KeyPair keyPair, X501DName subjectDN
			) throws WCSPException {
		if (null == keyPair || null == subjectDN)
			throw new IllegalArgumentException("Argument \"keyPair\" or \"subjectDN\" is null");
		// The public key bytes go both into the request and into the SM3 preprocessing of the
		// signature. The private key of the same pair signs the encoded request data passed to the
		// callback.
		byte[] publicKeyData = keyPair.publicKey().getKeyData();
		return new PKCS10CSRequest.Builder()
				.build(subjectDN, publicKeyData, data -> {
					try {
						return signShortData(keyPair.privateKey(), "SM2_1",
								SignatureUtils.sm2PreprocessSM3(publicKeyData, data));
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				})
				.getEncoded();
	}

	@Override
	public boolean validateCertificate(byte[] certData) throws WCSPException {
		if (null == certData || certData.length < 1)
			throw new IllegalArgumentException("Argument \"certData\" is null");
		int[] pCertStatus = new int[] {0};
		WCSPCO.WCSP_CO_ValidateCert(handle(), certData, pCertStatus);
		// Only a status of exactly 1 counts as valid. Any other status the native side reports
		// returns false instead of throwing.
		return 1 == pCertStatus[0];
	}

	/**
	 * Follows the same construct, init, close-on-failure pattern as the factory methods. There is
	 * no null check on secretKey, so init receives whatever the caller passes.
	 */
	public FileIOCipherImpl getFileIOCipher(SecretKey secretKey, String fileName, FileIOCipherImpl.OPMode opMode)
			throws InvalidKeyException, WCSPException {
		FileIOCipherImpl fileCipher = new FileIOCipherImpl(this);
		try {
			fileCipher.init(secretKey, fileName, opMode);
		} catch (Exception e) {
			fileCipher.close();
			throw e;
		}

		return fileCipher;
	}

	/**
	 * Calls straight through to ServiceImpl. Redeclaring the method in this package makes it
	 * visible to other classes in this package, because a protected member is accessible inside
	 * the package of the class that declares it.
	 */
	@Override
	protected StateKeeper keepState() {
		return super.keepState();
	}

	/**
	 * Same package-visibility effect as keepState. The handle returned here is the first argument
	 * of most native calls in this class.
	 */
	@Override
	protected long handle() throws WCSPException {
		return super.handle();
	}
	
	/**
	 * Private, so instances come only from the two getInstance factories, which keep the service
	 * id and type string in step.
	 */
	private COServiceImpl(int serviceId, String type, PlatformImpl platform) {
		super(serviceId, type, platform);
	}
	
	/**
	 * A caller-supplied non-empty name wins. Otherwise the default depends on the service type:
	 * "default" for "CO-LOCAL" and "1" for both "CO-COS" and "CO-SVS". A type outside these three
	 * throws RuntimeException.
	 */
	private String getName(String name) {
		if (null != name && !name.isEmpty())
			return name;
		switch (type()) {
		case "CO-LOCAL":
			return "default";
		case "CO-COS":
		case "CO-SVS":
			return "1";
		default:
			throw new RuntimeException("Unexpected value");
		}
	}
	
	private boolean verifyCMSSignedData(CMSSignedData signedData, byte[] content
			) throws CMSException {
		if (null == content || content.length < 1)
			throw new IllegalArgumentException("Argument \"content\" is null");
		// Verification relies on exactly one embedded signer certificate. None or several raise
		// CMSException, which the public callers wrap in WCSPException.
		byte[][] certificates = signedData.getCertificates();
		if (certificates.length < 1)
			throw new CMSException("There is no certificate in CMSSignedData");
		if (certificates.length > 1)
			throw new CMSException("There are too many certificates in CMSSignedData");
		// The verify callback receives the signer's public key data, the data to preprocess and
		// the signature, in that order. It returns the verifyShortData result, and checked
		// exceptions are wrapped so they can leave the lambda.
		return signedData.verify(
				content,
				certificates[0],
				verifyParameters -> {
					try {
						return verifyShortData(KeyUtils.createPublicKey("SM2", verifyParameters[0]), "SM2_1", 
								SignatureUtils.sm2PreprocessSM3(verifyParameters[0], verifyParameters[1]), verifyParameters[2]);
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				});
	}
	
}
