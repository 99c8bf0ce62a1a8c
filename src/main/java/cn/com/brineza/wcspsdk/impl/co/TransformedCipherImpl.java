/*
 * Extends CipherImpl with a second key used for decryption inside transform operations, and keeps
 * that key's handle, algorithm descriptor and parameters alongside the base cipher key. Each init
 * overload first sets up the base cipher key and then resolves the decryption key to a WCSPCO
 * handle. It either takes the handle from a key object that already holds one or fetches it from
 * the key manager by name type, name and version. Handles fetched from the key manager belong to
 * this object and are released on close, and a version left unknown at fetch time is read back
 * later through updateDecKMKeyVersion.
 */
package cn.com.brineza.wcspsdk.impl.co;

import cn.com.brineza.wcspsdk.InvalidKeyException;
import cn.com.brineza.wcspsdk.InvalidParameterException;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.co.AlgorithmParameterSpec;
import cn.com.brineza.wcspsdk.baseservice.co.CipherKey;
import cn.com.brineza.wcspsdk.baseservice.co.Identifier;
import cn.com.brineza.wcspsdk.baseservice.co.PrivateKey;
import cn.com.brineza.wcspsdk.baseservice.co.PublicKey;
import cn.com.brineza.wcspsdk.baseservice.co.SecretKey;
import cn.com.brineza.wcspsdk.impl.base.Utils;
import cn.com.brineza.wcspsdk.impl.base.WCSPCO;
import cn.com.brineza.wcspsdk.impl.km.KMInternalKey;

public class TransformedCipherImpl extends CipherImpl {

	/* (non-Javadoc)
	 * @see cn.com.brineza.wcspsdk.baseservice.co.TransformedDecipher#decKey()
	 */
	public CipherKey decKey() {
		return decKey;
	}

	/* (non-Javadoc)
	 * @see cn.com.brineza.wcspsdk.baseservice.co.TransformedDecipher#decAlgorithm()
	 */
	public String decAlgorithm() {
		return decAlgorithm;
	}

	/* (non-Javadoc)
	 * @see cn.com.brineza.wcspsdk.baseservice.co.TransformedDecipher#decParameter()
	 */
	public AlgorithmParameterSpec decParameter() {
		return decParameter;
	}

	/* (non-Javadoc)
	 * @see java.lang.AutoCloseable#close()
	 */
	@Override
	public void close() {
		if (0 != hDecKey) {
			try {
				// Handles borrowed from AsymmetricKeyImpl or SecretKeyImpl stay open, because
				// initDec took them from those objects; only handles fetched from the key manager
				// are closed here, and any error is swallowed so that super.close still runs.
				if (!(decKey instanceof AsymmetricKeyImpl) && !(decKey instanceof SecretKeyImpl))
					WCSPCO.WCSP_CO_CloseKeyHandle(hDecKey);
			} catch (Exception ignore) {}
			hDecKey = 0;
		}
		super.close();
	}
	
	TransformedCipherImpl(String algorithm, String decAlgorithm, COServiceImpl coService) {
		super(algorithm, coService);
		this.decAlgorithm = decAlgorithm;
	}
	
	/**
	 * The four init overloads cover each pairing of a public or secret cipher key with a private
	 * or secret decryption key; the static type of decKey picks the initDec overload.
	 */
	void init(PublicKey cipherKey, AlgorithmParameterSpec parameter, PrivateKey decKey, AlgorithmParameterSpec decParameter) throws InvalidParameterException, InvalidKeyException, WCSPException {
		super.init(cipherKey, parameter);
		initDec(decKey, decParameter);
	}

	void init(PublicKey cipherKey, AlgorithmParameterSpec parameter, SecretKey decKey, AlgorithmParameterSpec decParameter) throws InvalidParameterException, InvalidKeyException, WCSPException {
		super.init(cipherKey, parameter);
		initDec(decKey, decParameter);
	}

	void init(SecretKey cipherKey, AlgorithmParameterSpec parameter, PrivateKey decKey, AlgorithmParameterSpec decParameter) throws InvalidParameterException, InvalidKeyException, WCSPException {
		super.init(cipherKey, parameter);
		initDec(decKey, decParameter);
	}

	void init(SecretKey cipherKey, AlgorithmParameterSpec parameter, SecretKey decKey, AlgorithmParameterSpec decParameter) throws InvalidParameterException, InvalidKeyException, WCSPException {
		super.init(cipherKey, parameter);
		initDec(decKey, decParameter);
	}
	
	void updateDecKMKeyVersion() throws WCSPException {
		// Runs at most once per fetched key: it reads the version from the open handle, stores it
		// into the KMInternalKey and clears the flag. Only the KMInternalKey branches set the
		// flag, so the cast holds whenever this body runs.
		if (unknownDecKMKeyVersion) {
			int[] pVersion = new int[1];
			WCSPCO.WCSP_CO_GetKMKeyVersion(hDecKey, pVersion);
			((KMInternalKey) decKey).version(pVersion[0]);
			unknownDecKMKeyVersion = false;
		}
	}
	
	long hDecKey() {
		return hDecKey;
	}

	Utils.AlgorithmVO decAlgorithmVO() {
		return decAlgorithmVO;
	}
	
	private void initDec(PrivateKey decKey, AlgorithmParameterSpec decParameter) throws InvalidParameterException, InvalidKeyException, WCSPException {
		// Parameter, key and descriptor are stored before the key type is checked, so a rejected
		// key still replaces the earlier values.
		this.decParameter = decParameter;
		this.decKey = decKey;
		decAlgorithmVO = Utils.newCipherAlgorithmVO(decKey, decAlgorithm, decParameter);
		if (decKey instanceof AsymmetricKeyImpl) {
			hDecKey = ((AsymmetricKeyImpl) decKey).handle();
		} else if (decKey instanceof Identifier) {
			throw new UnsupportedOperationException();
		} else if (decKey instanceof KMInternalKey) {
			KMInternalKey kmInternalKey = (KMInternalKey) decKey;
			long[] phKeyPair = new long[1];
			WCSPCO.WCSP_CO_GetKeyPairHandleFromKM(service().handle(), kmInternalKey.nameTypeId(), kmInternalKey.name(), kmInternalKey.version(), phKeyPair);
			hDecKey = phKeyPair[0];
			// A requested version below 1 marks the version as unknown, to be read back from the
			// handle by updateDecKMKeyVersion.
			unknownDecKMKeyVersion = kmInternalKey.version() < 1;
		} else {
			throw new InvalidKeyException("Invalid asymmetricKey object");
		}
	}

	private void initDec(SecretKey decKey, AlgorithmParameterSpec decParameter) throws InvalidParameterException, InvalidKeyException, WCSPException {
		this.decParameter = decParameter;
		this.decKey = decKey;
		decAlgorithmVO = Utils.newCipherAlgorithmVO(decKey, decAlgorithm, decParameter);
		if (decKey instanceof SecretKeyImpl) {
			hDecKey = ((SecretKeyImpl) decKey).handle();
		} else if (decKey instanceof KMInternalKey) {
			KMInternalKey kmInternalKey = (KMInternalKey) decKey;
			long[] phSecretKey = new long[1];
			WCSPCO.WCSP_CO_GetSecretKeyHandleFromKM(service().handle(), kmInternalKey.nameTypeId(), kmInternalKey.name(), kmInternalKey.version(), phSecretKey);
			hDecKey = phSecretKey[0];
			unknownDecKMKeyVersion = kmInternalKey.version() < 1;
		} else {
			throw new InvalidKeyException("Invalid secretKey object");
		}
	}
	
	private boolean unknownDecKMKeyVersion = false;
	private long hDecKey = 0;
	private Utils.AlgorithmVO decAlgorithmVO = null;
	private CipherKey decKey = null;
	private AlgorithmParameterSpec decParameter = null;
	private final String decAlgorithm;
}
