/*
 * Provides the crypto-operation service on top of a native library: it looks up, generates and
 * imports SM2 key pairs, wraps and unwraps session keys, and builds ready-to-use cipher, MAC,
 * signer, verifier and digest objects bound to this service. It also offers one-shot short-data
 * helpers, PKCS#10 requests, certificate import and export, and CMS signed and enveloped data.
 * Native work goes through the inherited handle(), either via the WCSPCO wrappers or directly via
 * COServiceJNI, with WCSP_CHECK and debug logging around each call. Most factory methods construct
 * an object, initialise it, close it if initialisation throws, and hand ownership to the caller.
 * The CMS methods give lambdas to the CMS generators and parsers, which call back into the
 * signing, verifying and session-key methods here.
 */
package cn.com.brineza.wcspsdk.impl.co;

import cn.com.brineza.wcspsdk.InvalidKeyException;
import cn.com.brineza.wcspsdk.InvalidParameterException;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.co.COService;
import cn.com.brineza.wcspsdk.baseservice.co.Identifier;
import cn.com.brineza.wcspsdk.baseservice.co.KeyPair;
import cn.com.brineza.wcspsdk.baseservice.co.PrivateKey;
import cn.com.brineza.wcspsdk.baseservice.co.PublicKey;
import cn.com.brineza.wcspsdk.baseservice.co.SecretKey;
import cn.com.brineza.wcspsdk.baseservice.km.KMPrivateKey;
import cn.com.brineza.wcspsdk.baseservice.km.KMPublicKey;
import cn.com.brineza.wcspsdk.impl.PlatformImpl;
import cn.com.brineza.wcspsdk.impl.ServiceImpl;
import cn.com.brineza.wcspsdk.impl.base.WCSPCO;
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
 * Both constructors are private, so instances come only from the two getInstance factories. Each
 * call builds a new service object; nothing is cached or shared between calls.
 */
public class COServiceImpl extends ServiceImpl implements COService {
	/**
	 * Equivalent to getInstance("CO", platform): the service gets id 3 and type "CO", which passes
	 * every local-only check below.
	 */
	public static COServiceImpl getInstance(PlatformImpl platform) throws WCSPException {
		if (null == platform) {
			throw new IllegalArgumentException("Argument \"platform\" is null");
		}
		return new COServiceImpl(platform);
	}

	// type: "CO", "CO-LOCAL", "CO-REMOTE"
	public static COServiceImpl getInstance(String type, PlatformImpl platform) throws InvalidParameterException, WCSPException {
		// The type check runs before the switch, so a null or empty type gives
		// IllegalArgumentException rather than InvalidParameterException.
		if (null == type || type.isEmpty() || null == platform) {
			throw new IllegalArgumentException("Argument \"type\" or \"platform\" is null");
		}
		int serviceId;
		// The switch on a String is case-sensitive, so "co" or "co-local" fall to the default
		// branch. "CO" and "CO-LOCAL" share id 3 but keep their own type string, which is why each
		// local-only guard tests for both names. For example, getInstance("CO-REMOTE", p) yields
		// id 4, and generateKeyPair on it throws UnsupportedOperationException.
		switch (type) {
		case "CO":
		case "CO-LOCAL":
			serviceId = 3;
			break;

		case "CO-REMOTE":
			serviceId = 4;
			break;

		default:
			throw new InvalidParameterException("Invalid type: " + type);
		}

		return new COServiceImpl(serviceId, type, platform);
	}

	/**
	 * Does nothing; the instance is ready as soon as the constructor returns, and any arguments
	 * are ignored.
	 */
	@Override
	public void init(Object... args) {
	}

	@Override
	public void verifyPIN(String pin) throws WCSPException {
		if (null == pin || pin.isEmpty()) {
			throw new IllegalArgumentException("Argument \"pin\" is null");
		}

		// The PIN goes straight to the native service handle. Any failure is raised by the WCSPCO
		// wrapper, and no verified state is kept on the Java side.
		WCSPCO.WCSP_CO_VerifyPin(handle(), pin);
	}

	@Override
	public KeyPairImpl generateKeyPair(String algorithm, String usage, String name) throws InvalidParameterException, WCSPException {
		if (null == algorithm || algorithm.isEmpty() || null == usage || usage.isEmpty() || null == name || name.isEmpty()) {
			throw new IllegalArgumentException("Argument \"algorithm\" or \"usage\" or \"name\" is null");
		}
		// The local-only guard runs after the null checks, so on a remote service a null argument
		// still produces IllegalArgumentException first.
		if (!type().equals("CO") && !type().equals("CO-LOCAL")) {
			throw new UnsupportedOperationException("Only support Local COService");
		}

		// Generation accepts only SM2 with SIGN usage. Any other usage, including ENC, throws
		// InvalidParameterException, so ENC pairs enter through importKeyPair.
		switch (algorithm) {
		case "SM2":
			switch (usage) {
			case "SIGN":
				// This algorithm id goes to the native call exactly as written, and it differs
				// from the id importKeyPair uses for ENC pairs.
				int algorithmId = 131584;
				WCSPCO.WCSP_CO_GenerateKeyPair(handle(), algorithmId, name);
				break;

			default:
				throw new InvalidParameterException("Invalid usage: " + usage);
			}
			break;

		default:
			throw new InvalidParameterException("Invalid algorithm: " + algorithm);
		}

		// The native call only creates the pair under the given name. Reading it back through
		// getKeyPair gives the caller fresh public and private handles for that name.
		return getKeyPair(algorithm, usage, name);
	}

	@Override
	public KeyPairImpl importKeyPair(String algorithm, String usage, byte[] envelopedKeyPairData, PrivateKey deprotectionKey)
			throws InvalidParameterException, InvalidKeyException, WCSPException {
		if (null == algorithm || algorithm.isEmpty() || null == usage || usage.isEmpty() || null == envelopedKeyPairData
				|| envelopedKeyPairData.length < 1 || null == deprotectionKey) {
			throw new IllegalArgumentException(
					"Argument \"algorithm\" or \"usage\" or \"envelopedKeyPairData\" or \"deprotectionKey\" is null");
		}
		if (!type().equals("CO") && !type().equals("CO-LOCAL")) {
			throw new UnsupportedOperationException("Only support Local COService");
		}

		// Only SM2 pairs with ENC usage can be imported. The enveloped data is opened natively
		// with the deprotection key.
		switch (algorithm) {
		case "SM2":
			switch (usage) {
			case "ENC":
				int algorithmId = 133120;
				long hDeprotectionKey = 0L;
				// The deprotection key must be a PrivateKeyImpl whose algorithm is SM2 and whose
				// usage is SIGN or ENC. Every other object, algorithm or usage throws
				// InvalidKeyException before any native call is made.
				if (deprotectionKey instanceof PrivateKeyImpl) {
					switch (deprotectionKey.algorithm()) {
					case "SM2":
						switch (deprotectionKey.usage()) {
						case "SIGN":
						case "ENC":
							// The handle is borrowed from the key object, which keeps ownership of
							// it; the import itself does not release it.
							hDeprotectionKey = ((PrivateKeyImpl) deprotectionKey).handle();
							break;

						default:
							throw new InvalidKeyException("Invalid deprotectionKey usage: " + deprotectionKey.usage());
						}
						break;

					default:
						throw new InvalidKeyException("Invalid deprotectionKey algorithm: " + deprotectionKey.algorithm());
					}
				} else {
					throw new InvalidKeyException("Invalid deprotectionKey object");
				}
				try {
					WCSPCO.WCSP_CO_ImportKeyPair(handle(), algorithmId, hDeprotectionKey, envelopedKeyPairData);
				} finally {
					try {
						if (!(deprotectionKey instanceof PrivateKeyImpl)) {
							WCSPCO.WCSP_CO_CloseHandle(hDeprotectionKey);
						}
					} catch (Exception e) {
					}
				}
				break;

			default:
				throw new InvalidParameterException("Invalid usage: " + usage);
			}
			break;

		default:
			throw new InvalidParameterException("Invalid algorithm: " + algorithm);
		}

		// The new pair is looked up under the deprotection key's name, because the method takes no
		// name argument. The result is a lookup by that name with the usage passed in, which here
		// is ENC.
		return getKeyPair(algorithm, usage, deprotectionKey.name());
	}

	@Override
	public KeyPairImpl getKeyPair(String algorithm, String usage, String name) throws InvalidParameterException, WCSPException {
		if (null == algorithm || algorithm.isEmpty() || null == usage || usage.isEmpty() || null == name || name.isEmpty()) {
			throw new IllegalArgumentException("Argument \"algorithm\" or \"usage\" or \"name\" is null");
		}

		// Usage maps to the native usage id: SIGN becomes 0 and ENC becomes 1. For example,
		// getKeyPair("SM2", "ENC", "default") asks native code for the "default" keys with usage
		// id 1. Unlike generation and import, this method has no local-only guard and also runs on
		// a remote service.
		switch (algorithm) {
		case "SM2":
			int usageId;
			switch (usage) {
			case "SIGN":
				usageId = 0;
				break;

			case "ENC":
				usageId = 1;
				break;

			default:
				throw new InvalidParameterException("Invalid usage: " + usage);
			}
			// The single-element array is the out-parameter the native call writes the new handle
			// into. It starts at 0 and is read only after WCSP_CHECK has accepted the return code.
			long[] phPublicKey = new long[] { 0L };
			JNIUtils.WCSP_LOG_D("WCSP_CO_GetPublicKeyHandle IN hCOService[{}{}] name[{}] usageId[{}]",
					"0x", handle(), name, usageId);
			JNIUtils.WCSP_CHECK("WCSP_CO_GetPublicKeyHandle", COServiceJNI.wcsp_CO_GetPublicKeyHandle(handle(), name, usageId, phPublicKey));
			JNIUtils.WCSP_LOG_D("WCSP_CO_GetPublicKeyHandle OUT hPublicKey[{}{}]", "0x", phPublicKey[0]);

			long[] phPrivateKey = new long[] { 0L };
			// The public handle is obtained first, so if the private lookup fails, that public
			// handle must be closed here or it would stay open with nothing referring to it.
			try {
				JNIUtils.WCSP_LOG_D("WCSP_CO_GetPrivateKeyHandle IN hCOService[{}{}] name[{}] usageId[{}]",
						"0x", handle(), name, usageId);
				JNIUtils.WCSP_CHECK("WCSP_CO_GetPrivateKeyHandle",
						COServiceJNI.wcsp_CO_GetPrivateKeyHandle(handle(), name, usageId, phPrivateKey));
				JNIUtils.WCSP_LOG_D("WCSP_CO_GetPrivateKeyHandle OUT hPrivateKey{}{}]", "0x", phPrivateKey[0]);
			} catch (Exception e) {
				// Errors from closing are swallowed so that the original lookup failure, not a
				// close failure, is what reaches the caller.
				try {
					WCSPCO.WCSP_CO_CloseHandle(phPublicKey[0]);
				} catch (Exception ex) {
				}
				// A precise rethrow: e is effectively final, so the compiler accepts the throw
				// against the declared exception list.
				throw e;
			}
			// From here the two handles belong to the new key objects. Each key also keeps this
			// service, together with its usage, name and algorithm.
			return new KeyPairImpl(
					new PublicKeyImpl(phPublicKey[0], usage, name, algorithm, this),
					new PrivateKeyImpl(phPrivateKey[0], usage, name, algorithm, this));

		default:
			throw new InvalidParameterException("Invalid algorithm: " + algorithm);
		}
	}

	@Override
	public KeyPair getKeyPair(String algorithm, String usage) throws InvalidParameterException, WCSPException {
		// name: "1"(REMOTE) | "default"
		return type().equals("CO-REMOTE") ? getKeyPair(algorithm, usage, "1") : getKeyPair(algorithm, usage, "default");
	}

	@Override
	public SessionKeyImpl generateSessionKey(String algorithm, PublicKey protectionKey)
			throws InvalidParameterException, InvalidKeyException, WCSPException {
		if (null == algorithm || algorithm.isEmpty() || null == protectionKey) {
			throw new IllegalArgumentException("Argument \"algorithm\" or \"protectionKey\" is null");
		}

		// Only these three session-key names are accepted, and each maps to a native algorithm id
		// passed through unchanged. importSessionKey uses the same table, so a name means the same
		// algorithm in both directions.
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
			throw new InvalidParameterException("Invalid algorithm: " + algorithm);
		}

		// The protection key is turned into a native handle in one of four ways. A PublicKeyImpl
		// lends its own handle. A KMPublicKey is fetched by key id. An Identifier is resolved as
		// an SM9 identity by version. Any other PublicKey is loaded from its raw key data. Only
		// the first way leaves the handle with its owner; the other three create a temporary
		// handle that the finally block below closes.
		long hProtectionKey = 0L;
		if (protectionKey instanceof PublicKeyImpl) {
			switch (protectionKey.algorithm()) {
			case "SM2":
				switch (protectionKey.usage()) {
				case "ENC":
					// Only SM2 ENC keys can wrap a session key; a SIGN key is rejected here.
					hProtectionKey = ((PublicKeyImpl) protectionKey).handle();
					break;

				default:
					throw new InvalidKeyException("Invalid protectionKey usage: " + protectionKey.usage());
				}
				break;

			default:
				throw new InvalidKeyException("Invalid protectionKey algorithm: " + protectionKey.algorithm());
			}
		} else if (protectionKey instanceof KMPublicKey) {
			switch (protectionKey.algorithm()) {
			case "SM2":
				switch (protectionKey.usage()) {
				case "ENC":
					long[] phPublicKey = new long[] { 0L };
					JNIUtils.WCSP_LOG_D("WCSP_CO_GetPublicKeyHandleFromKms IN hCOService[{}{}] publicKeyId[{}]",
							"0x", handle(), ((KMPublicKey) protectionKey).keyId());
					JNIUtils.WCSP_CHECK("WCSP_CO_GetPublicKeyHandleFromKms",
							COServiceJNI.wcsp_CO_GetPublicKeyHandleFromKms(handle(), ((KMPublicKey) protectionKey).keyId(), phPublicKey));
					JNIUtils.WCSP_LOG_D("WCSP_CO_GetPublicKeyHandleFromKms OUT hPublicKey[{}{}]", "0x", phPublicKey[0]);
					hProtectionKey = phPublicKey[0];
					break;

				default:
					throw new InvalidKeyException("Invalid protectionKey usage: " + protectionKey.usage());
				}
				break;

			default:
				throw new InvalidKeyException("Invalid protectionKey algorithm: " + protectionKey.algorithm());
			}
		} else if (protectionKey instanceof Identifier) {
			switch (protectionKey.algorithm()) {
			case "SM9":
				switch (protectionKey.usage()) {
				case "ENC":
					long[] phPublicKey = new long[] { 0L };
					// The SM9 algorithm id and usage value are passed as literals. They must stay
					// identical to the ones used in importSessionKey's SM9 branch, or a key
					// wrapped here could not be opened there.
					JNIUtils.WCSP_LOG_D(
							"WCSP_CO_GetPublicKeyHandleFromSM9IdByVersion IN hCOService[{}{}] algorithmId[{}{}] usage[{}] version[{}] identity[{}]",
							"0x", handle(),
							"0x", 264192,
							1,
							((Identifier) protectionKey).version(), ((Identifier) protectionKey).identity());
					JNIUtils.WCSP_CHECK("WCSP_CO_GetPublicKeyHandleFromSM9IdByVersion",
							COServiceJNI.wcsp_CO_GetPublicKeyHandleFromSM9IdByVersion(handle(), 264192,
									1,
									((Identifier) protectionKey).version(), ((Identifier) protectionKey).identity(), phPublicKey));
					JNIUtils.WCSP_LOG_D("WCSP_CO_GetPublicKeyHandleFromSM9IdByVersion OUT hPublicKey[{}{}]", "0x", phPublicKey[0]);
					hProtectionKey = phPublicKey[0];
					break;

				default:
					throw new InvalidKeyException("Invalid protectionKey usage: " + protectionKey.usage());
				}
				break;

			default:
				throw new InvalidKeyException("Invalid protectionKey algorithm: " + protectionKey.algorithm());
			}
		} else {
			// This branch takes any other PublicKey implementation. It is still checked to be SM2
			// ENC, and its getKeyData() bytes are loaded into a temporary native public key.
			switch (protectionKey.algorithm()) {
			case "SM2":
				switch (protectionKey.usage()) {
				case "ENC":
					long[] phPublicKey = new long[] { 0L };
					JNIUtils.WCSP_LOG_D("WCSP_CO_GetPublicKeyHandleFromData IN hCOService[{}{}] publicKeyData[{}]",
							"0x", handle(), protectionKey.getKeyData());
					JNIUtils.WCSP_CHECK("WCSP_CO_GetPublicKeyHandleFromData",
							COServiceJNI.wcsp_CO_GetPublicKeyHandleFromData(handle(), protectionKey.getKeyData(), phPublicKey));
					JNIUtils.WCSP_LOG_D("WCSP_CO_GetPublicKeyHandleFromData OUT hPublicKey[{}{}]", "0x", phPublicKey[0]);
					hProtectionKey = phPublicKey[0];
					break;

				default:
					throw new InvalidKeyException("Invalid protectionKey usage: " + protectionKey.usage());
				}
				break;

			default:
				throw new InvalidKeyException("Invalid protectionKey algorithm: " + protectionKey.algorithm());
			}
		}

		// There are two out-parameters: the handle of the new secret key, and the session key
		// wrapped under the protection key. Both are filled by the same native call.
		long[] phSecretKey = new long[] { 0L };
		byte[][] pWrappedKeyData = new byte[][] { null };
		try {
			JNIUtils.WCSP_LOG_D("WCSP_CO_GenerateAndExportSessionKey IN hCOService[{}{}] algorithmId[{}{}] hProtectionKey[{}{}]",
					"0x", handle(), "0x", algorithmId, "0x", hProtectionKey);
			JNIUtils.WCSP_CHECK("WCSP_CO_GenerateAndExportSessionKey", COServiceJNI.wcsp_CO_GenerateAndExportSessionKey(handle(),
					algorithmId, hProtectionKey, phSecretKey, pWrappedKeyData));
			JNIUtils.WCSP_LOG_D("WCSP_CO_GenerateAndExportSessionKey OUT hSecretKey[{}{}] wrappedKeyData[{}]",
					"0x", phSecretKey[0], pWrappedKeyData[0]);
		} finally {
			try {
				// This runs whether or not generation succeeded, so a temporary protection handle
				// is released on both paths. A handle lent by a PublicKeyImpl is skipped because
				// that object still owns it.
				if (!(protectionKey instanceof PublicKeyImpl)) {
					WCSPCO.WCSP_CO_CloseHandle(hProtectionKey);
				}
			} catch (Exception e) {
			}
		}

		// The wrapped bytes travel with the session key, so a caller can later send them to a
		// holder of the matching private key, who opens them with importSessionKey.
		return new SessionKeyImpl(phSecretKey[0], algorithm, this, pWrappedKeyData[0], protectionKey);
	}

	@Override
	public SessionKeyImpl importSessionKey(String algorithm, byte[] wrappedKeyData, PrivateKey deprotectionKey)
			throws InvalidParameterException, InvalidKeyException, WCSPException {
		if (null == algorithm || algorithm.isEmpty() || null == wrappedKeyData || wrappedKeyData.length < 1 || null == deprotectionKey) {
			throw new IllegalArgumentException(
					"Argument \"algorithm\" or \"wrappedKeyData\" or \"deprotectionKey\" is null");
		}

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
			throw new InvalidParameterException("Invalid algorithm: " + algorithm);
		}

		// Three kinds of deprotection key are accepted: a PrivateKeyImpl (its handle is borrowed),
		// a KMPrivateKey (fetched by key id) and an SM9 Identifier. Unlike generateSessionKey, raw
		// key data is not accepted, and any other object throws InvalidKeyException.
		long hDeprotectionKey = 0L;
		if (deprotectionKey instanceof PrivateKeyImpl) {
			switch (deprotectionKey.algorithm()) {
			case "SM2":
				switch (deprotectionKey.usage()) {
				case "ENC":
					hDeprotectionKey = ((PrivateKeyImpl) deprotectionKey).handle();
					break;

				default:
					throw new InvalidKeyException("Invalid deprotectionKey usage: " + deprotectionKey.usage());
				}
				break;

			default:
				throw new InvalidKeyException("Invalid deprotectionKey algorithm: " + deprotectionKey.algorithm());
			}
		} else if (deprotectionKey instanceof KMPrivateKey) {
			switch (deprotectionKey.algorithm()) {
			case "SM2":
				switch (deprotectionKey.usage()) {
				case "ENC":
					long[] phPrivateKey = new long[] { 0L };
					JNIUtils.WCSP_LOG_D("WCSP_CO_GetPrivateKeyHandleFromKms IN hCOService[{}{}] privateKeyId[{}]",
							"0x", handle(), ((KMPrivateKey) deprotectionKey).keyId());
					JNIUtils.WCSP_CHECK("WCSP_CO_GetPrivateKeyHandleFromKms",
							COServiceJNI.wcsp_CO_GetPrivateKeyHandleFromKms(handle(), ((KMPrivateKey) deprotectionKey).keyId(), phPrivateKey));
					JNIUtils.WCSP_LOG_D("WCSP_CO_GetPrivateKeyHandleFromKms OUT hPrivateKey[{}{}]", "0x", phPrivateKey[0]);
					hDeprotectionKey = phPrivateKey[0];
					break;

				default:
					throw new InvalidKeyException("Invalid deprotectionKey usage: " + deprotectionKey.usage());
				}
				break;

			default:
				throw new InvalidKeyException("Invalid deprotectionKey algorithm: " + deprotectionKey.algorithm());
			}
		} else if (deprotectionKey instanceof Identifier) {
			switch (deprotectionKey.algorithm()) {
			case "SM9":
				switch (deprotectionKey.usage()) {
				case "ENC":
					long[] phPrivateKey = new long[] { 0L };
					JNIUtils.WCSP_LOG_D(
							"WCSP_CO_GetPrivateKeyHandleFromSM9IdByVersion IN hCOService[{}{}] algorithmId[{}{}] usage[{}] version[{}] identity[{}]",
							"0x", handle(),
							"0x", 264192,
							1,
							((Identifier) deprotectionKey).version(), ((Identifier) deprotectionKey).identity());
					JNIUtils.WCSP_CHECK("WCSP_CO_GetPrivateKeyHandleFromSM9IdByVersion",
							COServiceJNI.wcsp_CO_GetPrivateKeyHandleFromSM9IdByVersion(handle(), 264192,
									1,
									((Identifier) deprotectionKey).version(), ((Identifier) deprotectionKey).identity(), phPrivateKey));
					JNIUtils.WCSP_LOG_D("WCSP_CO_GetPrivateKeyHandleFromSM9IdByVersion OUT hPrivateKey[{}{}]", "0x", phPrivateKey[0]);
					hDeprotectionKey = phPrivateKey[0];
					break;

				default:
					throw new InvalidKeyException("Invalid deprotectionKey usage: " + deprotectionKey.usage());
				}
				break;

			default:
				throw new InvalidKeyException("Invalid deprotectionKey algorithm: " + deprotectionKey.algorithm());
			}
		} else {
			throw new InvalidKeyException("Invalid deprotectionKey object");
		}

		long[] phSecretKey = new long[] { 0L };
		try {
			JNIUtils.WCSP_LOG_D(
					"WCSP_CO_ImportSessionKey IN hCOService[{}{}] algorithmId[{}{}] hDeprotectionKey[{}{}] wrappedKeyData[{}]",
					"0x", handle(),
					"0x", algorithmId, "0x", hDeprotectionKey, wrappedKeyData);
			JNIUtils.WCSP_CHECK("WCSP_CO_ImportSessionKey",
					COServiceJNI.wcsp_CO_ImportSessionKey(handle(), algorithmId, hDeprotectionKey, wrappedKeyData, phSecretKey));
			JNIUtils.WCSP_LOG_D("WCSP_CO_ImportSessionKey OUT hSecretKey[{}{}]", "0x", phSecretKey[0]);
		} finally {
			try {
				// Closes only the temporary handles made for KMPrivateKey or Identifier keys. It
				// runs whether or not the import succeeded, and swallows close errors so they
				// cannot hide the import's own exception.
				if (!(deprotectionKey instanceof PrivateKeyImpl)) {
					WCSPCO.WCSP_CO_CloseHandle(hDeprotectionKey);
				}
			} catch (Exception e) {
			}
		}

		// The caller's wrapped bytes are stored on the key, so an imported session key carries the
		// same wrapped form as a generated one.
		return new SessionKeyImpl(phSecretKey[0], algorithm, this, wrappedKeyData, deprotectionKey);
	}

	@Override
	public SymmEncryptorImpl getEncryptor(SecretKey secretKey, String padding)
			throws InvalidParameterException, InvalidKeyException, WCSPException {
		// Short form for ECB, which needs no IV, so an empty IV is passed.
		return getEncryptor(secretKey, new byte[0], "ECB", padding);
	}

	@Override
	public SymmDecryptorImpl getDecryptor(SecretKey secretKey, String padding)
			throws InvalidParameterException, InvalidKeyException, WCSPException {
		return getDecryptor(secretKey, new byte[0], "ECB", padding);
	}

	@Override
	public SymmEncryptorImpl getEncryptor(SecretKey secretKey, byte[] iv, String padding)
			throws InvalidParameterException, InvalidKeyException, WCSPException {
		// Short form for CBC with the caller's IV.
		return getEncryptor(secretKey, iv, "CBC", padding);
	}

	@Override
	public SymmDecryptorImpl getDecryptor(SecretKey secretKey, byte[] iv, String padding)
			throws InvalidParameterException, InvalidKeyException, WCSPException {
		return getDecryptor(secretKey, iv, "CBC", padding);
	}

	@Override
	public SymmEncryptorImpl getEncryptor(SecretKey secretKey, byte[] iv, String mode, String padding)
			throws InvalidParameterException, InvalidKeyException, WCSPException {
		// A null IV becomes an empty array, so init never receives null. This step runs before the
		// key check and has no effect on the null-key error.
		if (null == iv) {
			iv = new byte[0];
		}
		if (null == secretKey) {
			throw new IllegalArgumentException("Argument \"secretKey\" is null");
		}

		// The cipher name is the text before the first underscore of the key's algorithm; for
		// example, "SM4_CBC" gives "SM4". The mode comes from the mode argument, not from the
		// key's suffix, so an SM4_ECB session key can drive a CBC encryptor here.
		SymmEncryptorImpl encryptor = new SymmEncryptorImpl(padding, mode, secretKey.algorithm().split("_", 2)[0], this);
		// If init fails, the partly built encryptor is closed so nothing it already holds is left
		// open, and the original exception is then rethrown. Every factory below repeats this
		// construct, init, close-on-failure pattern.
		try {
			encryptor.init(secretKey, iv);
		} catch (Exception e) {
			encryptor.close();
			throw e;
		}

		return encryptor;
	}

	@Override
	public SymmDecryptorImpl getDecryptor(SecretKey secretKey, byte[] iv, String mode, String padding)
			throws InvalidParameterException, InvalidKeyException, WCSPException {
		if (null == iv) {
			iv = new byte[0];
		}
		if (null == secretKey) {
			throw new IllegalArgumentException("Argument \"secretKey\" is null");
		}

		SymmDecryptorImpl decryptor = new SymmDecryptorImpl(padding, mode, secretKey.algorithm().split("_", 2)[0], this);
		try {
			decryptor.init(secretKey, iv);
		} catch (Exception e) {
			decryptor.close();
			throw e;
		}

		return decryptor;
	}

	@Override
	public AsymEncryptorImpl getEncryptor(PublicKey publicKey) throws InvalidParameterException, InvalidKeyException, WCSPException {
		// For asymmetric ciphers the default mode is "XOR".
		return getEncryptor(publicKey, "XOR");
	}

	@Override
	public AsymDecryptorImpl getDecryptor(PrivateKey privateKey) throws InvalidParameterException, InvalidKeyException, WCSPException {
		return getDecryptor(privateKey, "XOR");
	}

	@Override
	public AsymEncryptorImpl getEncryptor(PublicKey publicKey, String mode) throws InvalidParameterException, InvalidKeyException, WCSPException {
		if (null == publicKey) {
			throw new IllegalArgumentException("Argument \"publicKey\" is null");
		}

		// The algorithm name is the key's algorithm with "_ENC" appended; for example, an SM2 key
		// gives "SM2_ENC".
		AsymEncryptorImpl encryptor = new AsymEncryptorImpl(mode, publicKey.algorithm() + "_" + "ENC", this);
		try {
			encryptor.init(publicKey);
		} catch (Exception e) {
			encryptor.close();
			throw e;
		}

		return encryptor;
	}

	@Override
	public AsymDecryptorImpl getDecryptor(PrivateKey privateKey, String mode) throws InvalidParameterException, InvalidKeyException, WCSPException {
		if (null == privateKey) {
			throw new IllegalArgumentException("Argument \"privateKey\" is null");
		}

		// The decryptor side builds its name the same way as the encryptor, so both ends agree on
		// "SM2_ENC" for SM2 keys.
		AsymDecryptorImpl decryptor = new AsymDecryptorImpl(mode, privateKey.algorithm() + "_" + "ENC", this);
		try {
			decryptor.init(privateKey);
		} catch (Exception e) {
			decryptor.close();
			throw e;
		}

		return decryptor;
	}

	@Override
	public SymmShortDataEncryptorImpl getShortDataEncryptor(SecretKey secretKey, byte[] iv, String mode, String padding)
			throws InvalidParameterException, InvalidKeyException, WCSPException {
		if (null == iv) {
			iv = new byte[0];
		}
		if (null == secretKey) {
			throw new IllegalArgumentException("Argument \"secretKey\" is null");
		}

		// Same cipher-name derivation as getEncryptor, but this object handles data in a single
		// call instead of streaming.
		SymmShortDataEncryptorImpl encryptor = new SymmShortDataEncryptorImpl(padding, mode, secretKey.algorithm().split("_", 2)[0], this);
		try {
			encryptor.init(secretKey, iv);
		} catch (Exception e) {
			encryptor.close();
			throw e;
		}

		return encryptor;
	}

	@Override
	public SymmShortDataDecryptorImpl getShortDataDecryptor(SecretKey secretKey, byte[] iv, String mode, String padding)
			throws InvalidParameterException, InvalidKeyException, WCSPException {
		if (null == iv) {
			iv = new byte[0];
		}
		if (null == secretKey) {
			throw new IllegalArgumentException("Argument \"secretKey\" is null");
		}

		SymmShortDataDecryptorImpl decryptor = new SymmShortDataDecryptorImpl(padding, mode, secretKey.algorithm().split("_", 2)[0], this);
		try {
			decryptor.init(secretKey, iv);
		} catch (Exception e) {
			decryptor.close();
			throw e;
		}

		return decryptor;
	}

	@Override
	public AsymShortDataEncryptorImpl getShortDataEncryptor(PublicKey publicKey, String mode) throws InvalidParameterException, InvalidKeyException, WCSPException {
		if (null == publicKey) {
			throw new IllegalArgumentException("Argument \"publicKey\" is null");
		}

		AsymShortDataEncryptorImpl encryptor = new AsymShortDataEncryptorImpl(mode, publicKey.algorithm() + "_" + "ENC", this);
		try {
			encryptor.init(publicKey);
		} catch (Exception e) {
			encryptor.close();
			throw e;
		}

		return encryptor;
	}

	@Override
	public AsymShortDataDecryptorImpl getShortDataDecryptor(PrivateKey privateKey, String mode) throws InvalidParameterException, InvalidKeyException, WCSPException {
		if (null == privateKey) {
			throw new IllegalArgumentException("Argument \"privateKey\" is null");
		}

		AsymShortDataDecryptorImpl decryptor = new AsymShortDataDecryptorImpl(mode, privateKey.algorithm() + "_" + "ENC", this);
		try {
			decryptor.init(privateKey);
		} catch (Exception e) {
			decryptor.close();
			throw e;
		}

		return decryptor;
	}

	@Override
	public byte[] encryptShortData(SecretKey secretKey, String padding,
			byte[] data) throws InvalidParameterException, InvalidKeyException, WCSPException {
		// ECB short form: an empty IV and the "ECB" mode are filled in before delegating.
		return encryptShortData(secretKey, new byte[0], "ECB", padding, data);
	}

	@Override
	public byte[] decryptShortData(SecretKey secretKey, String padding,
			byte[] encData) throws InvalidParameterException, InvalidKeyException, WCSPException {
		return decryptShortData(secretKey, new byte[0], "ECB", padding, encData);
	}

	@Override
	public byte[] encryptShortData(SecretKey secretKey, byte[] iv, String padding,
			byte[] data) throws InvalidParameterException, InvalidKeyException, WCSPException {
		return encryptShortData(secretKey, iv, "CBC", padding, data);
	}

	@Override
	public byte[] decryptShortData(SecretKey secretKey, byte[] iv, String padding,
			byte[] encData) throws InvalidParameterException, InvalidKeyException, WCSPException {
		return decryptShortData(secretKey, iv, "CBC", padding, encData);
	}

	@Override
	public byte[] encryptShortData(SecretKey secretKey, byte[] iv, String mode, String padding,
			byte[] data) throws InvalidParameterException, InvalidKeyException, WCSPException {
		// The try-with-resources closes the one-shot encryptor as soon as encrypt returns or
		// throws, so no native object outlives the call.
		try (
				SymmShortDataEncryptorImpl encryptor = getShortDataEncryptor(secretKey, iv, mode, padding)) {
			return encryptor.encrypt(data);
		}
	}

	@Override
	public byte[] decryptShortData(SecretKey secretKey, byte[] iv, String mode, String padding,
			byte[] encData) throws InvalidParameterException, InvalidKeyException, WCSPException {
		try (
				SymmShortDataDecryptorImpl decryptor = getShortDataDecryptor(secretKey, iv, mode, padding)) {
			return decryptor.decrypt(encData);
		}
	}

	@Override
	public byte[] encryptShortData(PublicKey publicKey,
			byte[] data) throws InvalidParameterException, InvalidKeyException, WCSPException {
		// Defaults to "XOR" mode, matching the asymmetric getEncryptor overload.
		return encryptShortData(publicKey, "XOR", data);
	}

	@Override
	public byte[] decryptShortData(PrivateKey privateKey,
			byte[] encData) throws InvalidParameterException, InvalidKeyException, WCSPException {
		return decryptShortData(privateKey, "XOR", encData);
	}

	@Override
	public byte[] encryptShortData(PublicKey publicKey, String mode,
			byte[] data) throws InvalidParameterException, InvalidKeyException, WCSPException {
		try (
				AsymShortDataEncryptorImpl encryptor = getShortDataEncryptor(publicKey, mode)) {
			return encryptor.encrypt(data);
		}
	}

	@Override
	public byte[] decryptShortData(PrivateKey privateKey, String mode,
			byte[] encData) throws InvalidParameterException, InvalidKeyException, WCSPException {
		try (
				AsymShortDataDecryptorImpl decryptor = getShortDataDecryptor(privateKey, mode)) {
			return decryptor.decrypt(encData);
		}
	}

	@Override
	public FPEEncryptorImpl getFPEEncryptor(SecretKey secretKey)
			throws InvalidParameterException, InvalidKeyException, WCSPException {
		if (null == secretKey) {
			throw new IllegalArgumentException("Argument \"secretKey\" is null");
		}

		// For keys that are not SecretKeyImpl the mode defaults to "ECB". For a SecretKeyImpl the
		// mode is the text after the first underscore; for example, "SM4_CBC" gives "CBC". Such a
		// key must therefore carry an algorithm of the form cipher_mode, because without an
		// underscore index 1 does not exist.
		String mode = "ECB";
		if (secretKey instanceof SecretKeyImpl) {
			mode = secretKey.algorithm().split("_", 2)[1];
		}
		FPEEncryptorImpl encryptor = new FPEEncryptorImpl(mode, secretKey.algorithm().split("_", 2)[0], this);
		try {
			encryptor.init(secretKey);
		} catch (Exception e) {
			encryptor.close();
			throw e;
		}

		return encryptor;
	}

	@Override
	public FPEDecryptorImpl getFPEDecryptor(SecretKey secretKey)
			throws InvalidParameterException, InvalidKeyException, WCSPException {
		if (null == secretKey) {
			throw new IllegalArgumentException("Argument \"secretKey\" is null");
		}

		// Derives the mode exactly as getFPEEncryptor does, so an encryptor and a decryptor made
		// from the same key run the same mode.
		String mode = "ECB";
		if (secretKey instanceof SecretKeyImpl) {
			mode = secretKey.algorithm().split("_", 2)[1];
		}
		FPEDecryptorImpl decryptor = new FPEDecryptorImpl(mode, secretKey.algorithm().split("_", 2)[0], this);
		try {
			decryptor.init(secretKey);
		} catch (Exception e) {
			decryptor.close();
			throw e;
		}

		return decryptor;
	}

	public FileEncryptorImpl getFileEncryptor(SecretKey secretKey)
			throws InvalidKeyException, WCSPException {
		// The algorithm string is fixed, and the key is not checked here; any rejection of it
		// comes from init.
		FileEncryptorImpl fileEncryptor = new FileEncryptorImpl("SM4_CBC_SM4_MAC", this);
		try {
			fileEncryptor.init(secretKey);
		} catch (Exception e) {
			fileEncryptor.close();
			throw e;
		}

		return fileEncryptor;
	}

	public FileEncryptorImpl getFileEncryptor(PublicKey publicKey)
			throws InvalidKeyException, WCSPException {
		FileEncryptorImpl fileEncryptor = new FileEncryptorImpl("SM4_CBC_SM4_MAC", this);
		try {
			fileEncryptor.init(publicKey);
		} catch (Exception e) {
			fileEncryptor.close();
			throw e;
		}

		return fileEncryptor;
	}

	public FileDecryptorImpl getFileDecryptor()
			throws WCSPException {
		// No key is passed to init here, unlike the two file encryptor factories.
		FileDecryptorImpl fileDecryptor = new FileDecryptorImpl("SM4_CBC_SM4_MAC", this);
		try {
			fileDecryptor.init();
		} catch (Exception e) {
			fileDecryptor.close();
			throw e;
		}

		return fileDecryptor;
	}

	public FileTransformEncryptorImpl getFileTransformEncryptor(SecretKey secretKey)
			throws InvalidKeyException, WCSPException {
		// Uses the same fixed algorithm string as the plain file encryptor and decryptor.
		FileTransformEncryptorImpl fileEncryptor = new FileTransformEncryptorImpl("SM4_CBC_SM4_MAC", this);
		try {
			fileEncryptor.init(secretKey);
		} catch (Exception e) {
			fileEncryptor.close();
			throw e;
		}

		return fileEncryptor;
	}

	public FileTransformEncryptorImpl getFileTransformEncryptor(PublicKey publicKey)
			throws InvalidKeyException, WCSPException {
		FileTransformEncryptorImpl fileEncryptor = new FileTransformEncryptorImpl("SM4_CBC_SM4_MAC", this);
		try {
			fileEncryptor.init(publicKey);
		} catch (Exception e) {
			fileEncryptor.close();
			throw e;
		}

		return fileEncryptor;
	}

	@Override
	public MacImpl getCBCMac(SecretKey secretKey, byte[] iv, String padding)
			throws InvalidParameterException, InvalidKeyException, WCSPException {
		// A null IV becomes an empty array, and the MAC algorithm is fixed to "SM4_MAC" whatever
		// the key's own algorithm. There is no key null check here, so a null key is left for init
		// to handle.
		if (null == iv) {
			iv = new byte[0];
		}

		MacImpl mac = new cn.com.brineza.wcspsdk.impl.co.MacImpl(padding, "SM4_MAC", this);
		try {
			mac.init(secretKey, iv);
		} catch (Exception e) {
			mac.close();
			throw e;
		}

		return mac;
	}

	@Override
	public ShortDataMacImpl getShortDataCBCMac(SecretKey secretKey, byte[] iv, String padding)
			throws InvalidParameterException, InvalidKeyException, WCSPException {
		if (null == iv) {
			iv = new byte[0];
		}

		ShortDataMacImpl mac = new ShortDataMacImpl(padding, "SM4_MAC", this);
		try {
			mac.init(secretKey, iv);
		} catch (Exception e) {
			mac.close();
			throw e;
		}

		return mac;
	}

	@Override
	public SignerImpl getSigner(PrivateKey privateKey) throws InvalidParameterException, InvalidKeyException, WCSPException {
		if (null == privateKey) {
			throw new IllegalArgumentException("Argument \"privateKey\" is null");
		}

		// The name combines the hash, the key algorithm and the usage; for example, an SM2 key
		// gives "SM3_SM2_SIGN".
		SignerImpl signer = new SignerImpl("SM3" + "_" + privateKey.algorithm() + "_" + "SIGN", this);
		try {
			signer.init(privateKey);
		} catch (Exception e) {
			signer.close();
			throw e;
		}

		return signer;
	}

	@Override
	public VerifierImpl getVerifier(PublicKey publicKey) throws InvalidParameterException, InvalidKeyException, WCSPException {
		if (null == publicKey) {
			throw new IllegalArgumentException("Argument \"publicKey\" is null");
		}

		VerifierImpl verifier = new VerifierImpl("SM3" + "_" + publicKey.algorithm() + "_" + "SIGN", this);
		try {
			verifier.init(publicKey);
		} catch (Exception e) {
			verifier.close();
			throw e;
		}

		return verifier;
	}

	@Override
	public ShortDataSignerImpl getShortDataSigner(PrivateKey privateKey) throws InvalidParameterException, InvalidKeyException, WCSPException {
		if (null == privateKey) {
			throw new IllegalArgumentException("Argument \"privateKey\" is null");
		}

		// Uses the same algorithm name as getSigner, but the object signs a whole short message in
		// one call.
		ShortDataSignerImpl shortDataSigner = new ShortDataSignerImpl("SM3" + "_" + privateKey.algorithm() + "_" + "SIGN", this);
		try {
			shortDataSigner.init(privateKey);
		} catch (Exception e) {
			shortDataSigner.close();
			throw e;
		}

		return shortDataSigner;
	}

	@Override
	public ShortDataVerifierImpl getShortDataVerifier(PublicKey publicKey) throws InvalidParameterException, InvalidKeyException, WCSPException {
		if (null == publicKey) {
			throw new IllegalArgumentException("Argument \"publicKey\" is null");
		}

		ShortDataVerifierImpl shortDataVerifier = new ShortDataVerifierImpl("SM3" + "_" + publicKey.algorithm() + "_" + "SIGN", this);
		try {
			shortDataVerifier.init(publicKey);
		} catch (Exception e) {
			shortDataVerifier.close();
			throw e;
		}

		return shortDataVerifier;
	}

	@Override
	public byte[] signShortData(PrivateKey privateKey,
			byte[] data) throws InvalidParameterException, InvalidKeyException, WCSPException {
		try (
				ShortDataSignerImpl shortDataSigner = getShortDataSigner(privateKey)) {
			return shortDataSigner.sign(data);
		}
	}

	@Override
	public boolean verifyShortData(PublicKey publicKey,
			byte[] data, byte[] signatureData) throws InvalidParameterException, InvalidKeyException, WCSPException {
		try (
				ShortDataVerifierImpl shortDataVerifier = getShortDataVerifier(publicKey)) {
			return shortDataVerifier.verify(data, signatureData);
		}
	}

	@Override
	public DigestSignerImpl getDigestSigner(PrivateKey privateKey) throws InvalidParameterException, InvalidKeyException, WCSPException {
		if (null == privateKey) {
			throw new IllegalArgumentException("Argument \"privateKey\" is null");
		}

		// No hash prefix is added: for an SM2 key the name is "SM2_SIGN", because the caller
		// provides an already computed digest.
		DigestSignerImpl digestSigner = new DigestSignerImpl(privateKey.algorithm() + "_" + "SIGN", this);
		try {
			digestSigner.init(privateKey);
		} catch (Exception e) {
			digestSigner.close();
			throw e;
		}

		return digestSigner;
	}

	@Override
	public DigestVerifierImpl getDigestVerifier(PublicKey publicKey) throws InvalidParameterException, InvalidKeyException, WCSPException {
		if (null == publicKey) {
			throw new IllegalArgumentException("Argument \"publicKey\" is null");
		}

		// Matches getDigestSigner: "SM2_SIGN" for an SM2 key and no hash step.
		DigestVerifierImpl digestVerifier = new DigestVerifierImpl(publicKey.algorithm() + "_" + "SIGN", this);
		try {
			digestVerifier.init(publicKey);
		} catch (Exception e) {
			digestVerifier.close();
			throw e;
		}

		return digestVerifier;
	}

	@Override
	public byte[] signDigest(PrivateKey privateKey, byte[] digestData)
			throws InvalidParameterException, InvalidKeyException, WCSPException {
		try (
				DigestSignerImpl digestSigner = getDigestSigner(privateKey)) {
			return digestSigner.signDigest(digestData);
		}
	}

	@Override
	public boolean verifyDigest(PublicKey publicKey, byte[] digestData, byte[] signatureData)
			throws InvalidParameterException, InvalidKeyException, WCSPException {
		try (
				DigestVerifierImpl digestVerifier = getDigestVerifier(publicKey)) {
			return digestVerifier.verifyDigest(digestData, signatureData);
		}
	}

	@Override
	@Deprecated
	public SignImpl getSign(PrivateKey privateKey) throws InvalidParameterException, InvalidKeyException, WCSPException {
		if (null == privateKey) {
			throw new IllegalArgumentException("Argument \"privateKey\" is null");
		}

		// Builds the same "SM3_<alg>_SIGN" name as getSigner, but returns the older SignImpl type.
		SignImpl sign = new SignImpl("SM3" + "_" + privateKey.algorithm() + "_" + "SIGN", this);
		try {
			sign.init(privateKey);
		} catch (Exception e) {
			sign.close();
			throw e;
		}

		return sign;
	}

	@Override
	@Deprecated
	public VerifyImpl getVerify(PublicKey publicKey) throws InvalidParameterException, InvalidKeyException, WCSPException {
		if (null == publicKey) {
			throw new IllegalArgumentException("Argument \"publicKey\" is null");
		}

		VerifyImpl verify = new VerifyImpl("SM3" + "_" + publicKey.algorithm() + "_" + "SIGN", this);
		try {
			verify.init(publicKey);
		} catch (Exception e) {
			verify.close();
			throw e;
		}

		return verify;
	}

	@Override
	public DigestImpl getDigest(String algorithm) throws InvalidParameterException, WCSPException {
		// The algorithm name is not checked here; DigestImpl or its init decides whether it is
		// supported.
		DigestImpl digest = new DigestImpl(algorithm, this);
		try {
			digest.init();
		} catch (Exception e) {
			digest.close();
			throw e;
		}

		return digest;
	}

	@Override
	public byte[] digestShortData(String algorithm, byte[] data) throws InvalidParameterException, WCSPException {
		if (null == algorithm || algorithm.isEmpty()) {
			throw new IllegalArgumentException("Argument \"algorithm\" is null");
		}
		// data must not be null because its length is read directly. At most 1023 bytes are
		// accepted: 1023 passes and 1024 throws InvalidParameterException. This length check runs
		// before the algorithm is checked.
		if (data.length > 1023) {
			throw new InvalidParameterException("Input data is too long");
		}

		switch (algorithm) {
		case "SM3":
			// Only SM3 is accepted, and it is sent to the native call as algorithm id 1. The
			// digest comes back through the single-element out-array.
			int algorithmId = 1;
			byte[][] pDigestData = new byte[][] { null };
			JNIUtils.WCSP_LOG_D("WCSP_CO_Digest IN hCOService[{}{}] algorithmId[{}{}] data[{}]",
					"0x", handle(), "0x", algorithmId, data);
			JNIUtils.WCSP_CHECK("WCSP_CO_Digest",
					COServiceJNI.wcsp_CO_Digest(handle(), algorithmId, data, pDigestData));
			JNIUtils.WCSP_LOG_D("WCSP_CO_Digest OUT digestData[{}]", pDigestData[0]);
			return pDigestData[0];

		default:
			throw new InvalidParameterException("Invalid algorithm: " + algorithm);
		}

	}

	@Override
	public byte[] generateRandom(int length) throws WCSPException {
		if (length < 1) {
			throw new IllegalArgumentException("Argument \"length\" is null");
		}

		// The native call fills this array in place, so the array's size sets how many bytes come
		// back; for example, length 16 returns 16 random bytes.
		byte[] random = new byte[length];
		JNIUtils.WCSP_LOG_D("WCSP_CO_GenerateRandom IN hCOService[{}{}] randomLen[{}]", "0x", handle(), length);
		JNIUtils.WCSP_CHECK("WCSP_CO_GenerateRandom", COServiceJNI.wcsp_CO_GenerateRandom(handle(), random));
		JNIUtils.WCSP_LOG_D("WCSP_CO_GenerateRandom OUT random[{}]", random);

		return random;
	}

	@Override
	public byte[] buildPKCS10CSRequest(KeyPair keyPair, String subjectDN) throws WCSPException {
		if (null == subjectDN || subjectDN.isEmpty()) {
			throw new IllegalArgumentException("Argument \"subjectDN\" is null");
		}
		// The string form is parsed into an X501DName and then handled by the overload below.
		return buildPKCS10CSRequest(keyPair, X501DName.getInstance(subjectDN));
	}

	@Override
	public byte[] buildPKCS10CSRequest(KeyPair keyPair, X501DName subjectDN) throws WCSPException {
		if (null == keyPair || null == keyPair.publicKey() || null == keyPair.privateKey() || null == subjectDN) {
			throw new IllegalArgumentException("Argument \"keyPair\" or \"subjectDN\" is null");
		}
		// The key pair's public key data is converted from the GMT0016 form given by getKeyData
		// into the form the request builder and SM3 preprocessing use. It is final so the signing
		// lambda can capture it.
		final byte[] publicKeyData = ConversionUtils.SM2PublicKeyData
				.fromGMT0016(keyPair.publicKey().getKeyData());
		PKCS10CSRequest pkcs10CSRequest = new PKCS10CSRequest.Builder()
				.build(subjectDN, publicKeyData, keyData -> {
					try {
						return ConversionUtils.SM2SignatureData.fromGMT0016(signDigest(keyPair.privateKey(),
								SignatureUtils.sm2PreprocessSM3(publicKeyData, keyData)));
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				});
		return pkcs10CSRequest.getEncoded();
	}

	@Override
	public void importSignCert(String name, byte[] signCertData) throws WCSPException {
		if (null == name || name.isEmpty() || null == signCertData || signCertData.length < 1) {
			throw new IllegalArgumentException("Argument \"name\" or \"signCertData\" is null");
		}
		if (!type().equals("CO") && !type().equals("CO-LOCAL")) {
			throw new UnsupportedOperationException("Only support Local COService");
		}

		// Importing a certificate is local-only, like key generation; on a remote service the
		// guard above throws first.
		WCSPCO.WCSP_CO_ImportSignCert(handle(), name, signCertData);
	}

	@Override
	public void importEncCert(String name, byte[] encCertData) throws WCSPException {
		if (null == name || name.isEmpty() || null == encCertData || encCertData.length < 1) {
			throw new IllegalArgumentException("Argument \"name\" or \"encCertData\" is null");
		}
		if (!type().equals("CO") && !type().equals("CO-LOCAL")) {
			throw new UnsupportedOperationException("Only support Local COService");
		}

		WCSPCO.WCSP_CO_ImportEncCert(handle(), name, encCertData);
	}

	@Override
	public byte[] exportSignCert(String name) throws WCSPException {
		if (null == name || name.isEmpty()) {
			throw new IllegalArgumentException("Argument \"name\" is null");
		}
		if (!type().equals("CO") && !type().equals("CO-LOCAL")) {
			throw new UnsupportedOperationException("Only support Local COService");
		}

		// The WCSPCO wrapper stores the certificate bytes in slot 0 of this out-array, and that
		// slot is returned as is.
		byte[][] pSignCertData = new byte[][] { null };
		WCSPCO.WCSP_CO_ExportSignCert(handle(), name, pSignCertData);
		return pSignCertData[0];
	}

	@Override
	public byte[] exportEncCert(String name) throws WCSPException {
		if (null == name || name.isEmpty()) {
			throw new IllegalArgumentException("Argument \"name\" is null");
		}
		if (!type().equals("CO") && !type().equals("CO-LOCAL")) {
			throw new UnsupportedOperationException("Only support Local COService");
		}

		byte[][] pEncCertData = new byte[][] { null };
		WCSPCO.WCSP_CO_ExportEncCert(handle(), name, pEncCertData);
		return pEncCertData[0];
	}

	@Override
	public byte[] generateCMSAttachedSignedData(byte[] signerCertificateData, PrivateKey signerPrivateKey,
            byte[] content) throws CMSException {
		// Attached form: the content is embedded in the SignedData.
		return generateCMSSignedData(signerCertificateData, signerPrivateKey, content, true);
	}

	@Override
	public byte[] generateCMSDetachedSignedData(byte[] signerCertificateData, PrivateKey signerPrivateKey,
            byte[] content) throws CMSException {
		// Detached form: the content is left out, so a verifier must supply it through the
		// two-argument verifyCMSSignedData.
		return generateCMSSignedData(signerCertificateData, signerPrivateKey, content, false);
	}

	private byte[] generateCMSSignedData(byte[] signerCertificateData, PrivateKey signerPrivateKey,
            byte[] content, boolean encapsulated) throws CMSException {
		if (null == signerCertificateData || signerCertificateData.length < 1 || null == content || content.length < 1) {
			throw new IllegalArgumentException("Argument \"signerCertificateData\" or \"content\" is null");
		}

		// Exactly one signer certificate is added, so the signing callback always signs for that
		// certificate with signerPrivateKey.
		CMSSignedData.Generator generator = new CMSSignedData.Generator();
		generator.addSigner(signerCertificateData);
		// The callback hashes the whole content with SM2/SM3 preprocessing, using the public key
		// data the generator supplies, then signs the digest through signDigest. The signature is
		// converted from GMT0016 form before the generator encodes it.
		CMSSignedData signedData = generator.generate(content, (signerIndex, publicKeyData) -> {
			try {
				return ConversionUtils.SM2SignatureData.fromGMT0016(signDigest(signerPrivateKey,
						SignatureUtils.sm2PreprocessSM3(publicKeyData, content)));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}, encapsulated);
		return signedData.getEncoded();
	}

	@Override
	public boolean verifyCMSSignedData(byte[] signedDataData) throws CMSException {
		if (null == signedDataData || signedDataData.length < 1) {
			throw new IllegalArgumentException("Argument \"signedDataData\" is null");
		}

		// Only attached data can be checked this way. A detached SignedData has no content, so
		// getContent returns null and a CMSException is thrown.
		CMSSignedData signedData = CMSSignedData.getInstance(signedDataData);
		byte[] content = signedData.getContent();
		if (null == content) {
			throw new CMSException("Content not encapsulated in CMSSignedData");
		}
		return verifyCMSSignedData(signedData, content);
	}

	@Override
	public boolean verifyCMSSignedData(byte[] signedDataData, byte[] content) throws CMSException {
		if (null == signedDataData || signedDataData.length < 1) {
			throw new IllegalArgumentException("Argument \"signedDataData\" is null");
		}

		// Detached check: the caller's content is checked against the parsed structure.
		CMSSignedData signedData = CMSSignedData.getInstance(signedDataData);
		return verifyCMSSignedData(signedData, content);
	}

	private boolean verifyCMSSignedData(CMSSignedData signedData, byte[] content) throws CMSException {
		if (null == content || content.length < 1) {
			throw new IllegalArgumentException("Argument \"content\" is null");
		}

		// Exactly one certificate is required: none or two or more both throw CMSException, so the
		// signer key is always taken from certificates[0].
		byte[][] certificates = signedData.getCertificates();
		if (certificates.length < 1) {
			throw new CMSException("There is no certificate in CMSSignedData");
		}
		if (certificates.length > 1) {
			throw new CMSException("There are too many certificates in CMSSignedData");
		}
		// The verify callback receives three arrays: [0] the signer's public key data, [1] the
		// message passed into the SM3 preprocessing, and [2] the signature. [0] is turned into an
		// SM2 SIGN public key, [1] is preprocessed with it into a digest, and [2] is converted to
		// GMT0016 before verifyDigest runs.
		return signedData.verify(content, certificates[0], verifyParameters -> {
			try {
				return verifyDigest(
						KeyUtils.createPublicKeySM2("SIGN",
								ConversionUtils.SM2PublicKeyData.toGMT0016(verifyParameters[0])),
						SignatureUtils.sm2PreprocessSM3(verifyParameters[0], verifyParameters[1]),
						ConversionUtils.SM2SignatureData.toGMT0016(verifyParameters[2]));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	@Override
	public byte[] encryptCMSEnvelopedData(byte[] recipientCertificateData, byte[] content) throws CMSException {
		if (null == recipientCertificateData || recipientCertificateData.length < 1) {
			throw new IllegalArgumentException("Argument \"recipientCertificateData\" is null");
		}

		// Only the recipient certificate is checked here; content is used only inside the callback
		// below.
		CMSEnvelopedData.Generator generator = new CMSEnvelopedData.Generator();
		generator.addRecipient(recipientCertificateData);
		// For the recipient's public key data, the callback makes a fresh SM4_CBC session key
		// wrapped under that key, draws an IV as long as the session key's length(), and encrypts
		// the content with PKCS7 padding. It returns three arrays in this order: the wrapped key
		// converted from GMT0016, the IV, and the ciphertext.
		CMSEnvelopedData envelopedData = generator.generate(publicKeyData -> {
			try {
				try (
						SessionKeyImpl sessionKey = generateSessionKey("SM4_CBC", KeyUtils
								.createPublicKeySM2("ENC", ConversionUtils.SM2PublicKeyData.toGMT0016(publicKeyData)))) {
					byte[] iv = generateRandom(sessionKey.length());
					// Resources close in reverse order, so the encryptor is closed before the
					// session key it uses.
					try (
							SymmEncryptorImpl encryptor = getEncryptor(sessionKey, iv, "PKCS7Padding")) {
						return new byte[][] {
								ConversionUtils.SM2CipherData.fromGMT0016(sessionKey.getWrapped()),
								iv,
								encryptor.doFinal(content) };
					}
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		return envelopedData.getEncoded();
	}

	@Override
	public byte[] decryptCMSEnvelopedData(byte[] recipientCertificateData, PrivateKey recipientPrivateKey,
            byte[] envelopedDataData) throws CMSException {
		if (null == recipientCertificateData || recipientCertificateData.length < 1
				|| null == envelopedDataData || envelopedDataData.length < 1) {
			throw new IllegalArgumentException("Argument \"recipientCertificateData\" or \"envelopedDataData\" is null");
		}

		CMSEnvelopedData envelopedData = CMSEnvelopedData.getInstance(envelopedDataData);
		// encryptedDatas follows the order produced by encryptCMSEnvelopedData: [0] wrapped key,
		// [1] IV, [2] ciphertext. The key algorithm and padding must stay SM4_CBC and PKCS7Padding
		// here, or data made by the encrypt side would not decrypt.
		return envelopedData.getContent(recipientCertificateData, encryptedDatas -> {
			try {
				try (
						SessionKeyImpl sessionKey = importSessionKey("SM4_CBC",
								ConversionUtils.SM2CipherData.toGMT0016(encryptedDatas[0]), recipientPrivateKey)) {
					try (
							SymmDecryptorImpl decryptor = getDecryptor(sessionKey, encryptedDatas[1], "PKCS7Padding")) {
						return decryptor.doFinal(encryptedDatas[2]);
					}
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	@Override
	public byte[] encryptCMSSignedAndEnvelopedData(byte[] signerCertificateData, PrivateKey signerPrivateKey,
            byte[] recipientCertificateData, byte[] content) throws CMSException {
		if (null == recipientCertificateData || recipientCertificateData.length < 1
				|| null == signerCertificateData || signerCertificateData.length < 1
				|| null == content || content.length < 1) {
			throw new IllegalArgumentException(
					"Argument \"recipientCertificateData\" or \"signerCertificateData\" or \"content\" is null");
		}

		CMSSignedAndEnvelopedData.Generator generator = new CMSSignedAndEnvelopedData.Generator();
		// Adds one recipient and one signer. These match the single-certificate check in
		// decryptCMSSignedAndEnvelopedData.
		generator.addRecipient(recipientCertificateData).addSigner(signerCertificateData);
		// There are two callbacks. The first signs the content as in generateCMSSignedData. The
		// second takes the recipient's public key data and the signature, and returns four arrays:
		// the wrapped session key, the IV, the encrypted content, and the signature encrypted with
		// the same session key and IV.
		CMSSignedAndEnvelopedData signedAndEnvelopedData = generator.generate(content,
				publicKeyData -> {
					try {
						return ConversionUtils.SM2SignatureData.fromGMT0016(signDigest(signerPrivateKey,
								SignatureUtils.sm2PreprocessSM3(publicKeyData, content)));
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				}, (publicKeyData, signatureData) -> {
					try {
						try (
								SessionKeyImpl sessionKey = generateSessionKey("SM4_CBC", KeyUtils
										.createPublicKeySM2("ENC",
												ConversionUtils.SM2PublicKeyData.toGMT0016(publicKeyData)))) {
							byte[] iv = generateRandom(sessionKey.length());
							try (
									SymmEncryptorImpl encryptor = getEncryptor(sessionKey, iv, "PKCS7Padding")) {
								return new byte[][] {
										ConversionUtils.SM2CipherData.fromGMT0016(sessionKey.getWrapped()),
										iv,
										encryptor.doFinal(content),
										encryptShortData(sessionKey, iv, "PKCS7Padding", signatureData) };
							}
						}
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				});
		return signedAndEnvelopedData.getEncoded();
	}

	@Override
	public byte[] decryptCMSSignedAndEnvelopedData(byte[] recipientCertificateData, PrivateKey recipientPrivateKey,
            byte[] signedAndEnvelopedDataData) throws CMSException {
		if (null == recipientCertificateData || recipientCertificateData.length < 1
				|| null == signedAndEnvelopedDataData || signedAndEnvelopedDataData.length < 1) {
			throw new IllegalArgumentException(
					"Argument \"recipientCertificateData\" or \"signedAndEnvelopedDataData\" is null");
		}

		CMSSignedAndEnvelopedData signedAndEnvelopedData = CMSSignedAndEnvelopedData
				.getInstance(signedAndEnvelopedDataData);
		// Exactly one certificate must be present; it is passed to getContent as the signer
		// certificate, next to the recipient certificate.
		byte[][] certificates = signedAndEnvelopedData.getCertificates();
		if (certificates.length < 1) {
			throw new CMSException("There is no certificate in CMSSignedAndEnvelopedData");
		}
		if (certificates.length > 1) {
			throw new CMSException("There are too many certificates in CMSSignedAndEnvelopedData");
		}
		return signedAndEnvelopedData.getContent(certificates[0], recipientCertificateData,
				verifyParameters -> {
					try {
						return verifyDigest(
								KeyUtils.createPublicKeySM2("SIGN",
										ConversionUtils.SM2PublicKeyData.toGMT0016(verifyParameters[0])),
								SignatureUtils.sm2PreprocessSM3(verifyParameters[0], verifyParameters[1]),
								ConversionUtils.SM2SignatureData.toGMT0016(verifyParameters[2]));
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				}, encryptedDatas -> {
					try {
						try (
								SessionKeyImpl sessionKey = importSessionKey("SM4_CBC",
										ConversionUtils.SM2CipherData.toGMT0016(encryptedDatas[0]),
										recipientPrivateKey)) {
							try (
									SymmDecryptorImpl decryptor = getDecryptor(sessionKey, encryptedDatas[1], "PKCS7Padding")) {
								return new byte[][] {
										decryptor.doFinal(encryptedDatas[2]),
										decryptShortData(sessionKey, encryptedDatas[1], "PKCS7Padding", encryptedDatas[3]) };
							}
						}
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				});
	}

	public FileIOCipherImpl getFileIOCipher(SecretKey secretKey, String fileName, FileIOCipherImpl.OPMode opMode)
			throws InvalidKeyException, WCSPException {
		// Same construct, init, close-on-failure pattern as the other factories. File name and
		// operation mode are given at init.
		FileIOCipherImpl fileCipher = new FileIOCipherImpl(this);
		try {
			fileCipher.init(secretKey, fileName, opMode);
		} catch (Exception e) {
			fileCipher.close();
			throw e;
		}

		return fileCipher;
	}

	@Override
    protected StateKeeper keepState() {
    	return super.keepState();
    }

	@Override
    protected long handle() {
    	return super.handle();
    }

	/**
	 * Matches getInstance(platform): service id 3 with type "CO".
	 */
	private COServiceImpl(PlatformImpl platform) throws WCSPException {
		super(3, "CO", platform);
	}

	private COServiceImpl(int serviceId, String type, PlatformImpl platform) throws WCSPException {
		super(serviceId, type, platform);
	}
}
