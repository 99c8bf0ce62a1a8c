/*
 * Imports a key pair, enveloped under a captured protection public key, into the key-management
 * service using a key ID and token fixed at construction. Callers read protectionKey() to build
 * the envelope and then pass it to importEnvelopedKeyPair. That method validates the inputs,
 * accepts only SM2, makes the native import call and returns a key-pair object bound to the same
 * captured key ID.
 */
package cn.com.brineza.wcspsdk.impl.km;

import cn.com.brineza.wcspsdk.InvalidParameterException;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.co.PublicKey;
import cn.com.brineza.wcspsdk.baseservice.km.KMKeyPairImportHelper;
import cn.com.brineza.wcspsdk.impl.base.Utils;
import cn.com.brineza.wcspsdk.impl.base.WCSP;
import cn.com.brineza.wcspsdk.impl.base.WCSPKM;

/**
 * 密钥对导入助手实现类
 */
public class KMKeyPairImportHelperImpl implements KMKeyPairImportHelper {
    /* ***********************************************************************
     *
     * Public
     *
     *********************************************************************** */
    @Override
    public PublicKey protectionKey() {
        return publicKey;
    }

	@Override
	public KMKeyPairImpl importEnvelopedKeyPair(final String algorithm
			, String alias
			, String description
			, int expiryInDays
			, final byte[] envelopedKeyPairData
	) throws InvalidParameterException, WCSPException {
		// A null or zero-length envelope is rejected. expiryInDays of 0 passes, while a negative
		// value is rejected. A null alias or description becomes an empty string, so the native
		// call always receives strings.
		if (null == envelopedKeyPairData || envelopedKeyPairData.length < 1) {
			throw new IllegalArgumentException("Argument \"envelopedKeyPairData\" is null");
		} else {
			if (expiryInDays < 0) {
				throw new IllegalArgumentException("Argument \"expiryInDays\" is illegal");
			}
			if (null == alias) {
				alias = "";
			}
			if (null == description) {
				description = "";
			}
			// No parameter spec is passed, and the switch lets through only WCSP_SGD_SM2.
			Utils.AlgorithmVO algorithmVO = Utils.newAsymmetricKeyAlgorithmVO(algorithm, null);

			switch (algorithmVO.id) {
				case WCSP.WCSP_SGD_SM2:
					break;
				default:
					throw new UnsupportedOperationException();
			}

			// The import reuses the key ID and token captured by the constructor, so every call on
			// one helper targets the same key ID.
			WCSPKM.WCSP_KM_ImportKeyPair(kmService.handle(), keyId, token, publicKey.getKeyData()
					, algorithmVO.id
					, alias
					, description
					, expiryInDays
					, envelopedKeyPairData);

			// The result has no update strategy; its description and algorithm come from the
			// arguments here, not from the service.
			final KMKeyPairImpl kmKeyPair = new KMKeyPairImpl(keyId, alias, null, kmService);
			kmKeyPair.description(description);
			kmKeyPair.algorithm(algorithm);
			return kmKeyPair;
		}
	}
    /* ***********************************************************************
     *
     * Internal
     *
     *********************************************************************** */
    private final KMServiceImpl kmService;
    private final String keyId;
    private final PublicKey publicKey;
	private final String token;

    KMKeyPairImportHelperImpl(String keyId, String token, PublicKey publicKey, KMServiceImpl kmService) {
        super();
        this.keyId = keyId;
		this.token = token;
		this.publicKey = publicKey;
        this.kmService = kmService;
    }
}
