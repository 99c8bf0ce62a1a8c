/*
 * Declares a helper that exposes a protection public key and imports an enveloped key pair as a
 * managed key pair.
 */
package cn.com.brineza.wcspsdk.baseservice.km;

import cn.com.brineza.wcspsdk.InvalidParameterException;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.co.PublicKey;

/**
 * KeyPair import helper.
 */
public interface KMKeyPairImportHelper {

    /**
     * Values a caller can pass as algorithm and keyUsage to importEnvelopedKeyPair.
     */
    public static final String ALGORITHM_SM2 = "SM2";
    public static final String KEY_USAGE_ENC = "ENC";

    PublicKey protectionKey();

    KMKeyPair importEnvelopedKeyPair(String keyId, String alias, String keyUsage, String algorithm, int keyBits, byte[] envelopedKeyPair) throws InvalidParameterException, WCSPException;

}
