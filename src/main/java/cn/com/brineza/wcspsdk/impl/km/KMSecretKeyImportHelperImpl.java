/*
 * Imports a secret key, wrapped under a captured protection public key, into the key-management
 * service under a key ID and token supplied at construction. Callers read protectionKey() to wrap
 * the key, then call importWrappedKey. That method validates the input, maps the algorithm name to
 * its id, runs the native import and returns a secret-key object for the same key ID.
 */
package cn.com.brineza.wcspsdk.impl.km;

import cn.com.brineza.wcspsdk.InvalidParameterException;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.co.PublicKey;
import cn.com.brineza.wcspsdk.baseservice.km.KMSecretKeyImportHelper;
import cn.com.brineza.wcspsdk.impl.base.Utils;
import cn.com.brineza.wcspsdk.impl.base.WCSPKM;

public class KMSecretKeyImportHelperImpl implements KMSecretKeyImportHelper {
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
	public KMSecretKeyImpl importWrappedKey(final String algorithm
			, String alias
			, String description
			, int expiryInDays
			, final byte[] wrappedKeyData
	) throws InvalidParameterException, WCSPException {
		// A null or zero-length blob is rejected. expiryInDays of 0 passes, while a negative value
		// is rejected. A null alias or description becomes an empty string before the native call.
		if (null == wrappedKeyData || wrappedKeyData.length < 1) {
			throw new IllegalArgumentException("Argument \"wrappedKeyData\" is null");
		}

		if (expiryInDays < 0) {
			throw new IllegalArgumentException("Argument \"expiryInDays\" is illegal");
		}

		if (null == alias) {
			alias = "";
		}

		if (null == description) {
			description = "";
		}

		// There is no algorithm allow-list here; any name that newSecretKeyAlgorithmVO accepts is
		// passed on to the import.
		Utils.AlgorithmVO algorithmVO = Utils.newSecretKeyAlgorithmVO(algorithm, null);

        // The import reuses the captured key ID and token, so every call on one helper targets the
        // same key ID.
        WCSPKM.WCSP_KM_ImportSecretKey(/*in*/ kmService.handle()
				, /*in*/ keyId
				, /*in*/ token
				, /*in*/ publicKey.getKeyData()
				, algorithmVO.id
                , alias
                , description
                , expiryInDays
                , wrappedKeyData
        );

		// The result has no update strategy; its description and algorithm come from the
		// arguments, not from the service.
		KMSecretKeyImpl kmSecretKey = new KMSecretKeyImpl(keyId, alias, null, kmService);
		kmSecretKey.description(description);
		kmSecretKey.algorithm(algorithm);
		return kmSecretKey;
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

    KMSecretKeyImportHelperImpl(String keyId, String token, PublicKey publicKey, KMServiceImpl kmService) {
        super();
        this.keyId = keyId;
		this.token = token;
		this.publicKey = publicKey;
        this.kmService = kmService;
    }
}
