package cn.com.brineza.wcspsdk.impl.km;

import cn.com.brineza.wcspsdk.InvalidParameterException;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.co.PublicKey;
import cn.com.brineza.wcspsdk.baseservice.km.KMSecretKeyImportHelper;
import cn.com.brineza.wcspsdk.impl.base.WCSPKM;

/**
 * Bound to a single key id, token and protection key. Every import through this helper targets
 * that preset key id.
 */
public class KMSecretKeyImportHelperImpl implements KMSecretKeyImportHelper
{
	/**
	 * returns the associated protection key
	 * @return the associated protection key
	 * @official
	 */
	@Override
	public PublicKey protectionKey() 
	{
		return this.publicKey;
		
	}

	/**
	 * import wrapped secret key into key management
	 * @param algorithm - key algorithm
	 * @param usage - key usage
	 * @param alias - alias of target secret key
	 * @param description - description of target secret key
	 * @param expiryInDays - key expiry in days
	 * @param wrappedKeyData - data of wrapped secret key
	 * @return a KMSecretKey instance
	 * @exception InvalidParameterException
	 * @exception WCSPException
	 * @official
	 */
	@Override
	public KMSecretKeyImpl importWrappedKey(String algorithm, String usage, String alias,
			String description, int expiryInDays, byte[] wrappedKeyData) throws InvalidParameterException, WCSPException
	{
		// Empty strings and a zero-length array are rejected like nulls. This throws
		// IllegalArgumentException, not InvalidParameterException.
		if (null == algorithm || algorithm.isEmpty()
			|| null == usage || usage.isEmpty() 
			||null == wrappedKeyData || wrappedKeyData.length < 1)
		    throw new IllegalArgumentException("Argument \"algorithm\" or \"usage\" or \"wrappedKeyData\" is null");
		// Both ends are accepted: 0 and 36500 (100 × 365 days) pass.
		if (expiryInDays < 0 || expiryInDays > 36500) {
			throw new IllegalArgumentException("expiryInDays invalid,it should be 0～36500");
		}
		// Alias and description are optional; null reaches the native call as an empty string.
		if (null == alias)
			alias = "";
		if (null == description)
			description = "";
		int algo, usageCode;
		// Only the pair SM4/ENC is accepted, mapped to codes 1/1. Any other pair throws before the
		// native import runs.
		switch (algorithm) {
		case "SM4":
			algo = 1;
			switch (usage)
			{
			case "ENC":
				usageCode = 1;
				WCSPKM.WCSP_KM_ImportSecretKey(tKmService.handle(), keyId, token, publicKey.getKeyData(),
						algo, usageCode, alias, description, expiryInDays, wrappedKeyData);
				// The returned key carries the helper's preset keyId, so repeated imports yield
				// objects with the same id.
				return new KMSecretKeyImpl(keyId, usage, algorithm, tKmService);
			default:
				throw new InvalidParameterException("Invalid usage: " + usage);
			}
		default:
			throw new InvalidParameterException("Invalid algorithm: " + algorithm);
		}
	}
	
	/**
	 * constructor
	 * @param hKMService - handle of key management service
	 * @param keyId - key id
	 * @param token - token of target secret key
	 * @param publicKey - public key
	 * @param kmService - key management service
	 */
	KMSecretKeyImportHelperImpl(long hKMService, String keyId, String token, PublicKey publicKey, KMServiceImpl kmService)
	{
		this.keyId = keyId;
		this.token = token;
		this.publicKey = publicKey;
		this.tKmService = kmService;
	}
	
	private final KMServiceImpl tKmService;
	private String keyId;
	private String token;
	private PublicKey publicKey;
}
