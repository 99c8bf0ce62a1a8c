/*
 * Holds the state shared by the MAC classes: a padding name fixed at construction, plus a key
 * handle, IV and padding code that init sets. init checks the padding, then checks the key and IV
 * against the algorithm. A key object the service already holds lends its handle; a key in the key
 * management service is imported by key id. Subclasses read these values through package accessors
 * to drive native MAC calls, and close releases only a handle that init imported.
 */
package cn.com.brineza.wcspsdk.impl.co;

import cn.com.brineza.wcspsdk.InvalidKeyException;
import cn.com.brineza.wcspsdk.InvalidParameterException;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.co.SecretKey;
import cn.com.brineza.wcspsdk.baseservice.km.KMSecretKey;
import cn.com.brineza.wcspsdk.impl.base.WCSPCO;

/**
 * Mac（MSG）的基础接口<br>
 */
public class MacBaseImpl extends COObjectImpl {

	/**
	 * 返回MAC长度（16字节）
	 */
	public int getMacLength() {
		return 16;
	}

	/**
	 * 返回生成MAC的密钥标识
	 */
	public SecretKey key() {
		return this.secretKey;
	}

	/**
	 * 返回生成MAC的向量IV
	 */
	public byte[] iv() {
		return this.iv;
	}

	/**
	 * 返回生成MAC的填充方式
	 */
	public String padding() {
		return this.padding;
	}

	/**
	 * Only a null or empty padding is rejected here; whether the name is supported is checked
	 * later, in init.
	 */
	MacBaseImpl(String padding, String algorithm, COServiceImpl coService) {
		super(algorithm, coService);
		if(null == padding || padding.isEmpty()) {
			throw new IllegalArgumentException("Argument \"padding\" is null");
		}
		this.padding = padding;
	}

	/**
	 * Mac（MSG）计算的初始化接口<br>
	 * @param secretKey 指定生成MAC的密钥标识
	 * @param iv 指定生成MAC的向量IV
	 * @throws InvalidParameterException 如果出现非法运算参数，将引发此异常
	 * @throws InvalidKeyException 如果运算中出现的数据无法找到或创建对应的密钥，将引发此异常<br>
	 * @throws WCSPException
	 */
	void init(SecretKey secretKey, byte[] iv)
			throws InvalidParameterException, InvalidKeyException, WCSPException {
		if(null == secretKey || null == iv) {
			throw new IllegalArgumentException("Argument \"secretKey\"" + " or \"iv\" is null");
		}
		// Padding is mapped to its native code before any key handle is obtained, so an
		// unsupported name fails without importing anything.
		switch(this.padding) {
		case "NoPadding":
			this.paddingType = 0;
			break;
		case "PKCS7Padding":
			this.paddingType = 1;
			break;
		default:
			throw new InvalidParameterException("Invalid padding: " + this.padding);
		}

		// A SecretKeyImpl already has a native handle, so it is borrowed; the id from
		// getAlgorithmId is discarded and the call is made only for its checks.
		if(secretKey instanceof SecretKeyImpl) {
			getAlgorithmId(secretKey, iv);
			this.hSecretKey = ((SecretKeyImpl)secretKey).handle();
		} else if(secretKey instanceof KMSecretKey) {
			// A key management service key has no local handle yet, so it is imported under the
			// checked algorithm id, and this object owns the new handle until close.
			int algorithmId = getAlgorithmId((KMSecretKey)secretKey, iv);
			long[] phSecretKey = new long[] {0};
			WCSPCO.WCSP_CO_ImportSessionKeyFromKms(this.service().handle(), algorithmId, ((KMSecretKey)secretKey).keyId(), phSecretKey);
			this.hSecretKey = phSecretKey[0];
		} else {
			throw new InvalidKeyException("Invalid secretKey object");
		}

		this.secretKey = secretKey;
		this.iv = iv;
	}

	long hSecretKey() {
		return this.hSecretKey;
	}

	int paddingType() {
		return this.paddingType;
	}

	@Override
	void close() {
		if(0L != this.hSecretKey) {
			try {
				// A handle borrowed from a SecretKeyImpl stays open for that key object, and a
				// failed close is ignored so super.close still runs.
				if(!(this.secretKey instanceof SecretKeyImpl)) {
					WCSPCO.WCSP_CO_CloseHandle(this.hSecretKey);
				}
			} catch (Exception e) {
			}
			this.hSecretKey = 0L;
		}
		super.close();
	}

	/**
	 * Only SM4_MAC is accepted, and the key length must equal the IV length: a SecretKeyImpl
	 * reports 16, so a 16-byte IV passes and a 12-byte IV throws InvalidKeyException.
	 */
	private int getAlgorithmId(final SecretKey secretKey, final byte[] iv)
			throws InvalidParameterException, InvalidKeyException {
		int algorithmId;

		switch (algorithm()) {
		case "SM4_MAC":
			algorithmId = 1040;
			if(secretKey.length() != iv.length) {
				throw new InvalidKeyException("Invalid iv");
			}
			switch (secretKey.algorithm()) {
			case "SM4_MAC":
				break;
			default:
				throw new InvalidKeyException("Invalid secretKey algorithm: " + secretKey.algorithm());
			}
			break;
		default:
			throw new InvalidParameterException("Invalid algorithm: " + algorithm());
		}
		return algorithmId;
	}

	/**
	 * Makes the same checks for a key management service key, except that this key must report the
	 * algorithm "SM4" rather than "SM4_MAC".
	 */
	private int getAlgorithmId(final KMSecretKey secretKey, final byte[] iv)
			throws InvalidParameterException, InvalidKeyException {
		int algorithmId;

		switch (algorithm()) {
		case "SM4_MAC":
			algorithmId = 1040;
			if(secretKey.length() != iv.length) {
				throw new InvalidKeyException("Invalid iv");
			}
			switch (secretKey.algorithm()) {
			case "SM4":
				break;
			default:
				throw new InvalidKeyException("Invalid secretKey algorithm: " + secretKey.algorithm());
			}
			break;
		default:
			throw new InvalidParameterException("Invalid algorithm: " + algorithm());
		}
		return algorithmId;
	}

	
	private long hSecretKey = 0L;
	private SecretKey secretKey = null;
	private byte[] iv = null;
	private int paddingType = 0;
	private final String padding;
}
