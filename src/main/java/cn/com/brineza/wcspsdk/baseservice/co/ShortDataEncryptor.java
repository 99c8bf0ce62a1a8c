/*
 * Declares one-shot encryption of short byte arrays. It uses the same asymmetric and symmetric
 * algorithm names as ShortDataDecryptor, and its encrypt overloads mirror that interface's decrypt
 * methods. A single range or a batch of arrays can be encrypted, and cipherKey exposes the key.
 * Several constants are aliases of others, so two names can select one scheme.
 */
package cn.com.brineza.wcspsdk.baseservice.co;

import cn.com.brineza.wcspsdk.InvalidParameterException;
import cn.com.brineza.wcspsdk.WCSPException;

public interface ShortDataEncryptor extends COObject {

    public static final String ALGORITHM_SM2_3 = "SM2_3";

    /**
     * Same string as ALGORITHM_SM2_3.
     */
    public static final String ALGORITHM_SM2_ENC = "SM2_3";

    public static final String ALGORITHM_ECIES_SHA256 = "ECIES_SHA256";

    public static final String ALGORITHM_ECIES_SHA256_AESCBC = "ECIES_SHA256_AES_CBC";

    public static final String ALGORITHM_ECIES_SHA256_AESGCM = "ECIES_SHA256_AES_GCM";

    /**
     * Aliases ALGORITHM_ECIES_SHA256, not the AES-CBC or AES-GCM variants.
     */
    public static final String ALGORITHM_EC_ENC = "ECIES_SHA256";

    public static final String ALGORITHM_RSAES_PKCS1_v1_5 = "RSAES_PKCS1_v1.5";

    public static final String ALGORITHM_RSAES_OAEP = "RSAES_OAEP";

    /**
     * Aliases ALGORITHM_RSAES_OAEP; PKCS#1 v1.5 is reached only through its own constant.
     */
    public static final String ALGORITHM_RSA_ENC = "RSAES_OAEP";

    public static final String ALGORITHM_SM9_3 = "SM9_3";

    /**
     * Same string as ALGORITHM_SM9_3.
     */
    public static final String ALGORITHM_SM9_ENC = "SM9_3";

    public static final String ALGORITHM_SM4_ECB = "SM4_ECB";

    public static final String ALGORITHM_SM4_CBC = "SM4_CBC";

    public static final String ALGORITHM_SM4_CFB = "SM4_CFB";

    public static final String ALGORITHM_SM4_OFB = "SM4_OFB";

    public static final String ALGORITHM_SM4_CTR = "SM4_CTR";

    public static final String ALGORITHM_SM4_GCM = "SM4_GCM";

    public static final String ALGORITHM_AES_ECB = "AES_ECB";

    public static final String ALGORITHM_AES_CBC = "AES_CBC";

    public static final String ALGORITHM_AES_CFB = "AES_CFB";

    public static final String ALGORITHM_AES_OFB = "AES_OFB";

    public static final String ALGORITHM_AES_CTR = "AES_CTR";

    public static final String ALGORITHM_AES_GCM = "AES_GCM";

    public static final String ALGORITHM_DESede_ECB = "DESede_ECB";

    public static final String ALGORITHM_DESede_CBC = "DESede_CBC";

    public static final String ALGORITHM_DESede_CFB = "DESede_CFB";

    public static final String ALGORITHM_DESede_OFB = "DESede_OFB";

    public static final String ALGORITHM_DESede_CTR = "DESede_CTR";

    public static final String ALGORITHM_DESede_GCM = "DESede_GCM";


    /**
     * Passes offset 0 and data.length, so a null array throws NullPointerException before the
     * implementation runs.
     */
    public default byte[] encrypt(byte[] data) throws InvalidParameterException, WCSPException {
        return encrypt(data, 0, data.length);
    }

    public byte[] encrypt(byte[] data, int offset, int length) throws InvalidParameterException, WCSPException;

    public byte[][] encrypt(byte[][] datas) throws InvalidParameterException, WCSPException;

    public CipherKey cipherKey();
}
