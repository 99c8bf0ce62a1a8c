/*
 * Imports an enveloped key pair into the key service under a keyId and token fixed when the helper
 * is built. protectionKey returns the public key whose data is sent with the import.
 * importEnvelopedKeyPair validates and maps its arguments to native codes, calls
 * WCSP_KM_ImportKeyPair, then returns a KMKeyPairImpl for that keyId.
 */
package cn.com.brineza.wcspsdk.impl.km;

import cn.com.brineza.wcspsdk.InvalidParameterException;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.co.PublicKey;
import cn.com.brineza.wcspsdk.baseservice.km.KMKeyPairImportHelper;
import cn.com.brineza.wcspsdk.impl.base.WCSPKM;

public class KMKeyPairImportHelperImpl implements KMKeyPairImportHelper {

    @Override
    public PublicKey protectionKey() {
        return publicKey;
    }

    @Override
    public KMKeyPairImpl importEnvelopedKeyPair(String algorithm, String usage, String alias, String description,
                                                int expiryInDays, byte[] envelopedKeyPairData)
            throws InvalidParameterException, WCSPException {

        // Missing or empty algorithm, usage or enveloped data raises IllegalArgumentException
        // before any native work.
        if (null == algorithm || algorithm.isEmpty() || null == usage || usage.isEmpty()
                || null == envelopedKeyPairData || envelopedKeyPairData.length < 1) {
            throw new IllegalArgumentException("Argument \"algorithm\" or \"usage\" or \"wrappedKeyData\" is null");
        }
        // The bounds are inclusive: 0 and 36500 are accepted, -1 and 36501 are rejected.
        if(expiryInDays < 0||expiryInDays>36500){
            throw new IllegalArgumentException("expiryInDays invalid,it should be 0～36500");
        }

        // Null alias and description are sent to the native call as empty strings.
        if(alias == null){
            alias = "";
        }

        if(description == null){
            description = "";
        }
        int nAlgorithm;
        int nUsage;
        // Only "SM2" is accepted, as code 2, the same code KMKeyImpl.getMetadata expects for SM2.
        switch (algorithm) {
            case "SM2":
                nAlgorithm = 2;
                break;

            default:
                throw new InvalidParameterException("Invalid algorithm: " + algorithm);
        }

        // Only "ENC" is accepted, as code 1, which is also the only usage getMetadata lets
        // through.
        switch (usage) {
            case "ENC":
                nUsage = 1;
                break;
                
            default:
                throw new InvalidParameterException("Invalid usage: " + usage);
        }
        // Any error from the native import propagates, and in that case no key object is returned.
        WCSPKM.WCSP_KM_ImportKeyPair(tKmService.handle(),keyId,token,publicKey.getKeyData(),nAlgorithm,nUsage,
                alias,description,expiryInDays,envelopedKeyPairData);
        // The returned pair uses the keyId supplied at construction, not a value read back from
        // the service.
        return new KMKeyPairImpl(keyId, usage, algorithm, tKmService);
    }

    KMKeyPairImportHelperImpl(long hKMService, String keyId, String token, PublicKey publicKey, KMServiceImpl kmService) {
        this.keyId = keyId;
        this.token = token;
        this.publicKey = publicKey;
        this.tKmService = kmService;
    }

    private String keyId;
    private String token;
    private PublicKey publicKey;
    private final KMServiceImpl tKmService;
}
