/*
 * Declares a one-shot operation that takes an input byte range, named as already-encrypted data,
 * and returns new bytes, plus a batch form over several arrays. Besides the key exposed by
 * cipherKey, implementations expose a second key, an algorithm identifier and a parameter spec
 * through the dec* accessors. The constants are the algorithm identifiers, covering public-key
 * schemes and the SM4, AES and DESede block modes; some are aliases that share one string value.
 */
package cn.com.brineza.wcspsdk.baseservice.co;

import cn.com.brineza.wcspsdk.InvalidParameterException;
import cn.com.brineza.wcspsdk.WCSPException;

public interface ShortDataTransformedEncryptor extends COObject {
    /**
     * SGD_SM2_3 算法名称：SM2，公钥加密。
     */
    String ALGORITHM_SM2_3 = "SM2_3";
    /**
     * Alias holding the same string as ALGORITHM_SM2_3.
     */
    String ALGORITHM_SM2_ENC = "SM2_3";

    /**
     * SGD_ECC 算法名称：ECIES算法，公钥加密。
     */
    String ALGORITHM_ECIES_SHA256 = "ECIES_SHA256";
    String ALGORITHM_ECIES_SHA256_AESCBC = "ECIES_SHA256_AES_CBC";
    String ALGORITHM_ECIES_SHA256_AESGCM = "ECIES_SHA256_AES_GCM";
    /**
     * The generic EC alias selects plain ECIES_SHA256, not either of the AES-combined variants.
     */
    String ALGORITHM_EC_ENC = "ECIES_SHA256";

    /**
     * SGD_RSA_ENC_PKCS1_V1_5 算法名称：RSA，公钥密钥对加密。
     */
    String ALGORITHM_RSAES_PKCS1_v1_5 = "RSAES_PKCS1_v1.5";
    String ALGORITHM_RSAES_OAEP = "RSAES_OAEP";
    /**
     * The generic RSA alias maps to OAEP, unlike the signing interfaces, where the generic RSA
     * name maps to PKCS#1 v1.5.
     */
    String ALGORITHM_RSA_ENC = "RSAES_OAEP";

    /**
     * SGD_SM9_3 算法名称：SM9，公钥密钥对加密。
     */
    String ALGORITHM_SM9_3 = "SM9_3";
    String ALGORITHM_SM9_ENC = "SM9_3";

    /**
     * SM4 加密,ECB模式
     */
    String ALGORITHM_SM4_ECB = "SM4_ECB";
    /**
     * SM4 加密,CBC模式
     */
    String ALGORITHM_SM4_CBC = "SM4_CBC";
    /**
     * SM4 加密,CFB模式
     */
    String ALGORITHM_SM4_CFB = "SM4_CFB";
    /**
     * SM4 加密,OFB模式
     */
    String ALGORITHM_SM4_OFB = "SM4_OFB";
    /**
     * SM4 加密,CTR模式
     */
    String ALGORITHM_SM4_CTR = "SM4_CTR";
    /**
     * SM4 加密,GCM模式
     */
    String ALGORITHM_SM4_GCM = "SM4_GCM";

    /**
     * AES 加密,ECB模式
     */
    String ALGORITHM_AES_ECB = "AES_ECB";
    /**
     * AES 加密,CBC模式
     */
    String ALGORITHM_AES_CBC = "AES_CBC";
    /**
     * AES 加密,CFB模式
     */
    String ALGORITHM_AES_CFB = "AES_CFB";
    /**
     * AES 加密,OFB模式
     */
    String ALGORITHM_AES_OFB = "AES_OFB";
    /**
     * AES 加密,CTR模式
     */
    String ALGORITHM_AES_CTR = "AES_CTR";
    /**
     * AES 加密,GCM模式
     */
    String ALGORITHM_AES_GCM = "AES_GCM";

    /**
     * DESede 加密,ECB模式
     */
    String ALGORITHM_DESede_ECB = "DESede_ECB";
    /**
     * DESede 加密,CBC模式
     */
    String ALGORITHM_DESede_CBC = "DESede_CBC";
    /**
     * DESede 加密,CFB模式
     */
    String ALGORITHM_DESede_CFB = "DESede_CFB";
    /**
     * DESede 加密,OFB模式
     */
    String ALGORITHM_DESede_OFB = "DESede_OFB";
    /**
     * DESede 加密,CTR模式
     */
    String ALGORITHM_DESede_CTR = "DESede_CTR";
    /**
     * DESede 加密,GCM模式
     */
    String ALGORITHM_DESede_GCM = "DESede_GCM";

    byte[] transformEncrypt(byte[] encData, int offset, int length) throws InvalidParameterException, WCSPException;

    /**
     * Processes the whole array as one range: a 48-byte array becomes transformEncrypt(encData, 0,
     * 48); a null array throws NullPointerException before delegating.
     */
    default byte[] transformEncrypt(byte[] encData) throws InvalidParameterException, WCSPException {
        return this.transformEncrypt(encData, 0, encData.length);
    }

    /**
     * The batch form has no default built on the single-range method, so each implementation
     * supplies it; it returns one byte array per input array.
     */
    byte[][] transformEncrypt(byte[][] encDatas) throws InvalidParameterException, WCSPException;

    CipherKey cipherKey();

    CipherKey decKey();

    String decAlgorithm();

    AlgorithmParameterSpec decParameter();
}
