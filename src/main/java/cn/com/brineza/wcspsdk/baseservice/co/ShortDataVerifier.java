/*
 * Declares one-shot verification of a signature over a byte range in a single array, returning a
 * boolean instead of signature bytes, together with the identifiers accepted for verification. The
 * identifier values match those of the signing interfaces in this package, so one string names the
 * same scheme on both sides. The two-array overload fills in offset 0 and the full data length and
 * passes signatureData through unchanged.
 */
package cn.com.brineza.wcspsdk.baseservice.co;

import cn.com.brineza.wcspsdk.InvalidParameterException;
import cn.com.brineza.wcspsdk.WCSPException;

public interface ShortDataVerifier extends COObject {
    /**
     * SGD_SM2_1 算法名称: SM2, 数字签名 不含摘要算法的签名算法标识
     */
    String ALGORITHM_SM2_1 = "SM2_1";
    String ALGORITHM_SM3_SM2_1 = "SM3_SM2_1";
    /**
     * Alias with the same value as ALGORITHM_SM2_1; the next line likewise mirrors
     * ALGORITHM_SM3_SM2_1.
     */
    String ALGORITHM_SM2_SIGN = "SM2_1";
    String ALGORITHM_SM3_SM2_SIGN = "SM3_SM2_1";

    /**
     * SGD_ECC 算法名称: Elliptic Curve Cryptography , 实现 ECDSA 算法数字签名 不含摘要算法的签名算法标识
     */
    String ALGORITHM_ECDSA = "ECDSA";
    String ALGORITHM_SHA1_ECDSA = "SHA1_ECDSA";
    String ALGORITHM_SHA256_ECDSA = "SHA256_ECDSA";
    String ALGORITHM_SHA512_ECDSA = "SHA512_ECDSA";
    String ALGORITHM_EC_SIGN = "ECDSA";
    String ALGORITHM_SHA1_EC_SIGN = "SHA1_ECDSA";
    String ALGORITHM_SHA256_EC_SIGN = "SHA256_ECDSA";
    String ALGORITHM_SHA512_EC_SIGN = "SHA512_ECDSA";

    /**
     * SGD_RSA_SIGN_PKCS1_v1_5 算法名称: RSA, 数字签名 不含摘要算法的签名算法标识
     */
    String ALGORITHM_RSASSA_PKCS1_v1_5 = "RSASSA_PKCS1_v1.5";
    String ALGORITHM_SM3_RSASSA_PKCS1_v1_5 = "SM3_RSASSA_PKCS1_v1.5";
    String ALGORITHM_SHA1_RSASSA_PKCS1_v1_5 = "SHA1_RSASSA_PKCS1_v1.5";
    String ALGORITHM_SHA256_RSASSA_PKCS1_v1_5 = "SHA256_RSASSA_PKCS1_v1.5";
    String ALGORITHM_SHA512_RSASSA_PKCS1_v1_5 = "SHA512_RSASSA_PKCS1_v1.5";
    String ALGORITHM_RSASSA_PSS = "RSASSA_PSS";
    String ALGORITHM_SM3_RSASSA_PSS = "SM3_RSASSA_PSS";
    String ALGORITHM_SHA1_RSASSA_PSS = "SHA1_RSASSA_PSS";
    String ALGORITHM_SHA256_RSASSA_PSS = "SHA256_RSASSA_PSS";
    String ALGORITHM_SHA512_RSASSA_PSS = "SHA512_RSASSA_PSS";
    /**
     * Generic RSA names resolve to the PKCS#1 v1.5 identifiers; PSS is chosen only through its
     * explicit constants.
     */
    String ALGORITHM_RSA_SIGN = "RSASSA_PKCS1_v1.5";
    String ALGORITHM_SM3_RSA_SIGN = "SM3_RSASSA_PKCS1_v1.5";
    String ALGORITHM_SHA1_RSA_SIGN = "SHA1_RSASSA_PKCS1_v1.5";
    String ALGORITHM_SHA256_RSA_SIGN = "SHA256_RSASSA_PKCS1_v1.5";
    String ALGORITHM_SHA512_RSA_SIGN = "SHA512_RSASSA_PKCS1_v1.5";

    /**
     * SGD_SM9_1 算法名称: SM9, 数字签名 不含摘要算法的签名算法标识
     */
    String ALGORITHM_SM9_1 = "SM9_1";
    String ALGORITHM_SM3_SM9_1 = "SM3_SM9_1";
    String ALGORITHM_SM9_SIGN = "SM9_1";
    String ALGORITHM_SM3_SM9_SIGN = "SM3_SM9_1";

    boolean verify(byte[] data, int offset, int length, byte[] signatureData)
            throws InvalidParameterException, WCSPException;

    /**
     * For 20 bytes of data this becomes verify(data, 0, 20, signatureData); a null data array
     * throws NullPointerException here, while signatureData is not read by this default.
     */
    default boolean verify(byte[] data, byte[] signatureData)
            throws InvalidParameterException, WCSPException {
        return this.verify(data, 0, data.length, signatureData);
    }

    /**
     * 获取签名值长度.
     *
     * @return 签名值长度.
     */
    int getSignatureLength();

    PublicKey publicKey();
}
