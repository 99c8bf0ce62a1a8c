package cn.com.brineza.wcspsdk.baseservice.co;

import cn.com.brineza.wcspsdk.WCSPException;

/**
 * 解密算法
 *
 */
public interface Decryptor extends COObject {
    /** SM2算法标识. */
    public static final String ALGORITHM_SM2_3 = "SM2_3";
    /** SM2算法标识. */
    public static final String ALGORITHM_SM2_ENC = ALGORITHM_SM2_3;
    /** ECIES_SHA256算法标识. */
    public static final String ALGORITHM_ECIES_SHA256 = "ECIES_SHA256";
    /** ECIES_SHA256_AESCBC算法标识. */
    public static final String ALGORITHM_ECIES_SHA256_AESCBC = "ECIES_SHA256_AES_CBC";
    /** ECIES_SHA256_AESGCM算法标识. */
    public static final String ALGORITHM_ECIES_SHA256_AESGCM = "ECIES_SHA256_AES_GCM";
    /** ECIES算法标识. */
    public static final String ALGORITHM_EC_ENC = ALGORITHM_ECIES_SHA256;
    /** PKCS#1 v1.5算法标识. */
    public static final String ALGORITHM_RSAES_PKCS1_v1_5 = "RSAES_PKCS1_v1.5";
    /** RSA-OAEP算法标识. */
    public static final String ALGORITHM_RSAES_OAEP = "RSAES_OAEP";
    /** RSA算法标识 */
    public static final String ALGORITHM_RSA_ENC = ALGORITHM_RSAES_OAEP;
    /** SM9算法标识. */
    public static final String ALGORITHM_SM9_3 = "SM9_3";
    /** SM9算法标识. */
    public static final String ALGORITHM_SM9_ENC = ALGORITHM_SM9_3;
    /** SM4_ECB算法标识. */
    public static final String ALGORITHM_SM4_ECB = "SM4_ECB";
    /** SM4_CBC算法标识. */
    public static final String ALGORITHM_SM4_CBC = "SM4_CBC";
    /** SM4_CFB算法标识. */
    public static final String ALGORITHM_SM4_CFB = "SM4_CFB";
    /** SM4_OFB算法标识. */
    public static final String ALGORITHM_SM4_OFB = "SM4_OFB";
    /** SM4_CTR算法标识. */
    public static final String ALGORITHM_SM4_CTR = "SM4_CTR";
    /** SM4_GCM算法标识. */
    public static final String ALGORITHM_SM4_GCM = "SM4_GCM";
    /** AES_ECB算法标识. */
    public static final String ALGORITHM_AES_ECB = "AES_ECB";
    /** AES_CBC算法标识. */
    public static final String ALGORITHM_AES_CBC = "AES_CBC";
    /** AES_CFB算法标识. */
    public static final String ALGORITHM_AES_CFB = "AES_CFB";
    /** AES_OFB算法标识. */
    public static final String ALGORITHM_AES_OFB = "AES_OFB";
    /** AES_CTR算法标识. */
    public static final String ALGORITHM_AES_CTR = "AES_CTR";
    /** AES_GCM算法标识. */
    public static final String ALGORITHM_AES_GCM = "AES_GCM";
    /** DESede_ECB算法标识. */
    public static final String ALGORITHM_DESede_ECB = "DESede_ECB";
    /** DESede_CBC算法标识. */
    public static final String ALGORITHM_DESede_CBC = "DESede_CBC";
    /** DESede_CFB算法标识 */
    public static final String ALGORITHM_DESede_CFB = "DESede_CFB";
    /** DESede_OFB算法标识 */
    public static final String ALGORITHM_DESede_OFB = "DESede_OFB";
    /** DESede_CTR算法标识 */
    public static final String ALGORITHM_DESede_CTR = "DESede_CTR";
    /** DESede_GCM算法标识 */
    public static final String ALGORITHM_DESede_GCM = "DESede_GCM";

    /**
     * 解密数据
     *
     * @param input 待解密数据
     * @return 返回解密后数据，数据存放于新建byte数组中
     * @throws WCSPException 操作异常
     * @see #update(byte[] ,int, int)
     */
    public default byte[] update(final byte[] input) throws WCSPException {
        // Whole-array shortcut: offset 0, length input.length. A null input throws
        // NullPointerException here before any implementation code runs, and an empty array is
        // passed on as length 0. Each call returns a new array holding only the plaintext produced
        // by this step. The full plaintext is all update results concatenated, followed by the
        // doFinal result.
        return this.update(input, 0, input.length);
    }

    /**
     * 解密数据
     *
     * @param input  待解密数据
     * @param offset 待解密数据的起始位置
     * @param length 待解密数据的长度
     * @return 返回解密后数据，数据存放于新建byte数组中
     * @throws WCSPException 操作异常
     */
    public abstract byte[] update(byte[] input, int offset, int length) throws WCSPException;

    /**
     * 解密数据结束，清除上下文信息（context negative）
     *
     * <p>不更新解密内容，直接结束解密步骤。</p>
     *
     * @return 返回剩余明文，明文存放于新建byte数组中
     * @throws WCSPException 操作异常
     * @see #doFinal(byte[], int, int)
     */
    public abstract byte[] doFinal() throws WCSPException;

    /**
     * 解密数据结束，清除上下文信息（context negative）
     *
     * @param input 待解密数据
     * @return 返回剩余明文，明文存放于新建byte数组中
     * @throws WCSPException 操作异常
     */
    public default byte[] doFinal(byte[] input) throws WCSPException {
        // Same shortcut for the final step, with the same null and empty handling. doFinal ends
        // the context. reset() drops a context midway without finishing it, after which the
        // instance is back in its uninitialized state.
        return this.doFinal(input, 0, input.length);
    }

    /**
     * 解密数据结束，清除上下文信息（context negative）
     *
     * @param input  待解密数据
     * @param offset 待解密数据的起始位置
     * @param length 待解密数据的长度
     * @return 返回剩余明文，明文存放于新建byte数组中
     * @throws WCSPException 操作异常
     */
    public abstract byte[] doFinal(byte[] input, int offset, int length) throws WCSPException;

    /**
     * 终止加解密上下文
     *
     * <p>
     * 加解密上下文终止，丢弃运算的中间结果，回归未初始化状态（context negative）。
     * </p>
     *
     * @throws WCSPException 操作异常
     */
    public abstract void reset() throws WCSPException;

    /**
     * 解密运算所使用的CipherKey
     *
     * @return 返回解密运算所使用的CipherKey
     */
    public abstract CipherKey cipherKey();
}
