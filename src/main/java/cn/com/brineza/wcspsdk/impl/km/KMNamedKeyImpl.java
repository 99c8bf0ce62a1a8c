/*
 * Holds state shared by named keys in the key-management service. The name type and owning service
 * are fixed at construction. Version, description, status, times, algorithm and its parameter
 * start empty and are filled through package setters. nameTypeId() and name() identify the key to
 * the native export calls for public key data and certificates. getPublicKeyData also reconciles
 * the cached algorithm and parameter with what the service reports: it fills them when unset and
 * throws when they differ. close() does nothing.
 */
package cn.com.brineza.wcspsdk.impl.km;

import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.co.AlgorithmParameterSpec;
import cn.com.brineza.wcspsdk.baseservice.co.ECNamedAlgorithmParameterSpec;
import cn.com.brineza.wcspsdk.baseservice.co.RSAAlgorithmParameterSpec;
import cn.com.brineza.wcspsdk.baseservice.km.KMNamedKey;
import cn.com.brineza.wcspsdk.impl.base.Utils;
import cn.com.brineza.wcspsdk.impl.base.WCSP;
import cn.com.brineza.wcspsdk.impl.base.WCSPKM;

import java.time.Instant;

public abstract class KMNamedKeyImpl implements KMInternalKey {
	/* ***********************************************************************
	 *
	 * Public
	 *
	 *********************************************************************** */
	@Override
	public String nameType() {
		return nameType;
	}

	@Override
	public int version() {
		return this.version;
	}

	@Override
	public void version(int version) {
		this.version = version;
	}

	String description() {
		return description;
	}

	void description(String description) {
		this.description = description;
	}

	KMNamedKey.KeyStatus status() {
		return status;
	}

	void status(KMNamedKey.KeyStatus status) {
		this.status = status;
	}

	Instant createTime() {
		return createTime;
	}

	void createTime(Instant createTime) {
		this.createTime = createTime;
	}

	Instant destroyTime() {
		return destroyTime;
	}

	void destroyTime(Instant destroyTime) {
		this.destroyTime = destroyTime;
	}

	@Override
	public String algorithm() {
		return algorithm;
	}

	void algorithm(String algorithm) {
		this.algorithm = algorithm;
	}

	@Override
	public AlgorithmParameterSpec algorithmParameter() {
		return algorithmParameter;
	}

	void algorithmParameter(AlgorithmParameterSpec algorithmParameter) {
		this.algorithmParameter = algorithmParameter;
	}

	@Override
	public KMServiceImpl service() {
		return kmService;
	}

	@Override
	public void close() {
		// nop
	}

	/**
	 * The single-slot arrays are out parameters that the native export fills with the reported
	 * algorithm and the key bytes.
	 */
	byte[] getPublicKeyData() throws WCSPException {
		final Utils.AlgorithmVO[] pAlgorithmVO = {null};
		final byte[][] pPublicKeyData = {null};
		WCSPKM.WCSP_KM_ExportPublicKey(kmService.handle(), nameTypeId(), name(), /*out*/pAlgorithmVO, pPublicKeyData);

		// For example, if the service reports RSA with 2048 modulus bits and nothing is cached,
		// the algorithm becomes "RSA" and the parameter becomes RSAAlgorithmParameterSpec(2048,
		// 0L). If a cached parameter says 1024 bits, the call throws "Error algorithmParameter"
		// instead.
		switch (pAlgorithmVO[0].id) {
		case WCSP.WCSP_SGD_RSA: {
			if (null == algorithm) {
				algorithm = "RSA";
			} else if (!algorithm.equals("RSA")) {
				throw new WCSPException("Error algorithm");
			}
			// Casting a null parameter succeeds, so an unset cache reaches the null branch; a set
			// parameter of another spec type throws ClassCastException here.
			RSAAlgorithmParameterSpec parm1 = (RSAAlgorithmParameterSpec) algorithmParameter;
			if (null == algorithmParameter) {
				algorithmParameter = new RSAAlgorithmParameterSpec(pAlgorithmVO[0].modulusBits, 0L);
			} else if (parm1.modulusBits() != pAlgorithmVO[0].modulusBits) {
				throw new WCSPException("Error algorithmParameter");
			}
			break;
		}
		case WCSP.WCSP_SGD_SM2: {
			if (null == algorithm) {
				algorithm = "SM2";
			} else if (!algorithm.equals("SM2")) {
				throw new WCSPException("Error algorithm");
			}
			// SM2 takes no parameter, so any cached parameter is treated as a mismatch.
			if (null != algorithmParameter) {
				throw new WCSPException("Error algorithmParameter");
			}
			break;
		}
		case WCSP.WCSP_ALG_EC: {
			if (null == algorithm) {
				algorithm = "EC";
			} else if (!algorithm.equals("EC")) {
				throw new WCSPException("Error algorithm");
			}
			ECNamedAlgorithmParameterSpec parm1 = (ECNamedAlgorithmParameterSpec) algorithmParameter;
			// The reported curve id maps to a fixed curve name; an id outside the three known ones
			// throws with the id in the message.
			switch (pAlgorithmVO[0].ecNameId) {
			case WCSP.WCSP_EC_NAME_SM2P256V1: {
				if (null == algorithmParameter) {
					algorithmParameter = new ECNamedAlgorithmParameterSpec("sm2p256v1");
				} else if (!parm1.ecName().equals("sm2p256v1")) {
					throw new WCSPException("Error algorithmParameter");
				}
				break;
			}
			case WCSP.WCSP_EC_NAME_SECP256K1: {
				if (null == algorithmParameter) {
					algorithmParameter = new ECNamedAlgorithmParameterSpec("secp256k1");
				} else if (!parm1.ecName().equals("secp256k1")) {
					throw new WCSPException("Error algorithmParameter");
				}
				break;
			}
			case WCSP.WCSP_EC_NAME_SECP256R1: {
				if (null == algorithmParameter) {
					algorithmParameter = new ECNamedAlgorithmParameterSpec("secp256r1");
				} else if (!parm1.ecName().equals("secp256r1")) {
					throw new WCSPException("Error algorithmParameter");
				}
				break;
			}
			default: {
				throw new WCSPException("Unknown ecNameId: " + pAlgorithmVO[0].ecNameId);
			}
			}
			break;
		}
		default:
			throw new WCSPException("Unknown algorithmId");
		}
		// Fields filled earlier in this call stay set even when a later check throws. For example,
		// "EC" remains cached after an unknown curve id.
		return pPublicKeyData[0];
	}

	public byte[] getCertData() throws WCSPException {
		final byte[][] pCertData = {null};
		// Exports the certificate for the cached version, which is 0 until version(int) sets it.
		WCSPKM.WCSP_KM_ExportCert(kmService.handle(), nameTypeId(), name(), version, pCertData);
		return pCertData[0];
	}

	/* ***********************************************************************
	 *
	 * Internal
	 *
	 *********************************************************************** */
	private final String nameType;

	/**
	 * Metadata fields start unset and are filled later through the package setters or
	 * getPublicKeyData.
	 */
	KMNamedKeyImpl(String nameType, KMServiceImpl kmService) {
		super();
		this.nameType = nameType;
		this.kmService = kmService;
	}


	private int version = 0;
	private String description = null;
	private KMNamedKey.KeyStatus status = null;
	private Instant createTime = null;
	private Instant destroyTime = null;
	private String algorithm = null;
	private AlgorithmParameterSpec algorithmParameter = null;
	private final KMServiceImpl kmService;
}
