/*
 * Key-pair view of a key held by the key-management service. It reads certificate details through
 * the base class, exports the pair enveloped under external public keys, rotates the key and hands
 * out public-key and private-key views. The key ID is resolved lazily from the alias on first use
 * and cached in the base-class state. updateKey replaces that cached ID and the version with the
 * ones the native service returns. Native calls take the owning service's handle, so that service
 * must stay usable while this object is in use.
 */
package cn.com.brineza.wcspsdk.impl.km;

import cn.com.brineza.wcspsdk.InvalidKeyException;
import cn.com.brineza.wcspsdk.InvalidParameterException;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.co.AlgorithmParameterSpec;
import cn.com.brineza.wcspsdk.baseservice.co.CipherKey;
import cn.com.brineza.wcspsdk.baseservice.co.PublicKey;
import cn.com.brineza.wcspsdk.baseservice.km.KMKeyPair;
import cn.com.brineza.wcspsdk.baseservice.km.KeyUpdateStrategySpec;
import cn.com.brineza.wcspsdk.impl.base.Utils;
import cn.com.brineza.wcspsdk.impl.base.WCSP;
import cn.com.brineza.wcspsdk.impl.base.WCSPKM;
import cn.com.brineza.wcspsdk.impl.jni.JNIUtils;
import cn.com.brineza.wcspsdk.impl.jni.KMServiceJNI;

public class KMKeyPairImpl extends KMKeyImpl implements KMKeyPair {
    @Override
    public String getCertFP() throws WCSPException {
        return super.getCertFP();
    }

    @Override
    public String getCertSN() throws WCSPException {
        return super.getCertSN();
    }

    @Override
    public String getCertAlias() throws WCSPException {
        return super.getCertAlias();
    }

    @Override
    public byte[] getEnveloped(CipherKey protectionKey
            , String protectionAlgorithm
            , AlgorithmParameterSpec protectionParameter
    ) throws InvalidParameterException, InvalidKeyException, WCSPException {
        // A null key is rejected with the unchecked IllegalArgumentException rather than one of
        // the declared checked exceptions.
        if (null == protectionKey) {
            throw new IllegalArgumentException("Argument \"protectionKey\" is null");
        }

		final Utils.AlgorithmVO protectionAlgorithmVO;
		final PublicKey protectionPublicKey;

		// Only a PublicKey that is not a KMInternalKey gets past this block; every other key type
		// ends in InvalidKeyException.
		if(protectionKey instanceof PublicKey) {
			protectionPublicKey = (PublicKey) protectionKey;
			// The algorithm VO is built before the internal-key check, so a bad algorithm or
			// parameter is reported first, even for a service-held key.
			protectionAlgorithmVO = Utils.newCipherAlgorithmVO(protectionPublicKey, protectionAlgorithm, protectionParameter);

			// only external public keys can protect the enveloped key pair
			if(protectionKey instanceof KMInternalKey) {
				throw new InvalidKeyException("Invalid protectionKey object");
			}
		} else {
			if(protectionKey instanceof KMSecretKeyImpl) {
				throw new InvalidKeyException("Invalid protectionKey object");
			} else {
				throw new InvalidKeyException("Invalid protectionKey object");
			}
		}

		// Only an SM2 pair protected with WCSP_SGD_SM2_3 is supported; any other pair algorithm or
		// protection algorithm throws UnsupportedOperationException.
		switch (getAlgorithm()) {
		case "SM2": {
			switch (protectionAlgorithmVO.id) {
			case WCSP.WCSP_SGD_SM2_3: {
				// The single-slot array is an out parameter: the native wrapper fills index 0 with
				// the enveloped pair.
				final byte[][] pEnvelopedKeyPairData = {null};
				WCSPKM.WCSP_KM_GetEnvelopedKeyPair(service().handle(), getKeyId(), protectionPublicKey.getKeyData()
						, pEnvelopedKeyPairData);
				return pEnvelopedKeyPairData[0];
			}
			default:
				throw new UnsupportedOperationException();
			}
		}
		default:
			throw new UnsupportedOperationException();
		}
	}

	@Override
	public byte[][] getEnveloped(PublicKey[] protectionKeys) throws InvalidKeyException, WCSPException {
		// The service does the batch work for the resolved key ID; getKeyId may first query the
		// service by alias.
		return service().getEnvelopedKeyPair(getKeyId(), protectionKeys);
	}

	@Override
	public byte[][] getEnveloped(int[] versions, PublicKey protectionKey) throws InvalidKeyException, WCSPException {
		// Same as above, but for the listed versions of this pair under one protection key.
		return service().getEnvelopedKeyPair(getKeyId(), versions, protectionKey);
	}

	@Override
	public String getKeyId() throws WCSPException {
		// When the object was built without a key ID, the ID is looked up by alias once and
		// cached, and later calls reuse the cached value.
		if(null == keyId()) {
			final String[] pKeyId = {null};
			WCSPKM.WCSP_KM_GetKeyPairByAlias(service().handle(), alias(), pKeyId);
			keyId(pKeyId[0]);
		}
		return keyId();
	}

	@Override
	public void updateKey() throws WCSPException {
		// The current ID goes in and the updated ID comes back in the same array slot.
		String[] pKeyId = {getKeyId()};
		Utils.WCSP_LOG_D("WCSP_KM_UpdateKeyPair IN hKMService[{}{}] keyId[{}]"
				, "0x", service().handle(), pKeyId[0]);
		// Cached state is only changed after this call has returned.
		JNIUtils.WCSP_CHECK("WCSP_KM_UpdateKeyPair", KMServiceJNI.wcsp_KM_UpdateKeyPair(service().handle(), pKeyId));
		Utils.WCSP_LOG_D("WCSP_KM_UpdateKeyPair OUT keyId[{}]", pKeyId[0]);

		int[] pVersion = {0};
		// The new ID is parsed into a name and a version; the name lands in a throwaway array and
		// only the version is kept.
		WCSPKM.WCSP_KM_KeyIdStringToObject(pKeyId[0], /*pKeyPairName*/new String[1], pVersion);
		keyId(pKeyId[0]);
		version(pVersion[0]);
	}

	@Override
	public KMAsymmetricKeyImpl publicKey() {
		// Each call returns a fresh view. For SM2, 65 is the byte length of an uncompressed
		// 256-bit point: one prefix byte plus two 32-byte coordinates. Other algorithms throw.
		return new KMAsymmetricKeyImpl("PublicKey", this) {
			@Override
			public int length() {
				switch (algorithm()) {
				case "SM2":
					return 65;

				default:
					throw new UnsupportedOperationException();
				}
			}
		};
	}

	@Override
	public KMAsymmetricKeyImpl privateKey() {
		// For SM2 the private key is 32 bytes, the size of a 256-bit scalar; other algorithms
		// throw.
		return new KMAsymmetricKeyImpl("PrivateKey", this) {
			@Override
			public int length() {
				switch (algorithm()) {
				case "SM2":
					return 32;

				default:
					throw new UnsupportedOperationException();
				}
			}
		};
	}

	@Override
	public String type() {
		return "KeyPair";
	}

    /**
     * keyId may be null, in which case getKeyId resolves it from alias on first use.
     */
    KMKeyPairImpl(String keyId, String alias, KeyUpdateStrategySpec keyUpdateStrategy, KMServiceImpl kmService) {
        super(keyId, alias, keyUpdateStrategy, kmService);
    }
}
