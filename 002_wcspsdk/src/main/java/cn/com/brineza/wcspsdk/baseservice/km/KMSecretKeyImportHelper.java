/*
 * Declares a helper that exposes a protection public key and imports a wrapped secret key as a
 * managed secret key.
 */
package cn.com.brineza.wcspsdk.baseservice.km;

import cn.com.brineza.wcspsdk.InvalidParameterException;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.co.PublicKey;

/**
 * Secret key import helper.
 */
public interface KMSecretKeyImportHelper {

    /**
     * Values a caller can pass as algorithm and keyUsage to importWrappedKey.
     */
    public static final String ALGORITHM_SM4 = "SM4";
    public static final String KEY_USAGE_ENC = "ENC";

    PublicKey protectionKey();

    KMSecretKey importWrappedKey(String keyId, String alias, String keyUsage, String algorithm, int keyBits, byte[] wrappedKey) throws InvalidParameterException, WCSPException;
}
