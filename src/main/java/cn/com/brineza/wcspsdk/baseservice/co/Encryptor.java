package cn.com.brineza.wcspsdk.baseservice.co;

import cn.com.brineza.wcspsdk.WCSPException;

/**
 * 加密算法
 *
 */
public interface Encryptor extends COObject {
    /** XOR 模式 */
    public static final String ALGORITHM_MODE_XOR = "XOR";
    /** ECB 工作模式 */
    public static final String ALGORITHM_MODE_ECB = "ECB";
    /** CBC 工作模式 */
    public static final String ALGORITHM_MODE_CBC = "CBC";
    /** CFB 工作模式 */
    public static final String ALGORITHM_MODE_CFB = "CFB";
    /** OFB 工作模式 */
    public static final String ALGORITHM_MODE_OFB = "OFB";
    /** CTR 工作模式 */
    public static final String ALGORITHM_MODE_CTR = "CTR";
    /** GCM 工作模式 */
    public static final String ALGORITHM_MODE_GCM = "GCM";

    /** SM2 算法 */
    public static final String ALGORITHM_SM2_3 = "SM2_3";
    /** SM2 算法 */
    public static final String ALGORITHM_SM2_ENC = ALGORITHM_SM2_3;
    /** ECIES_SHA256 算法 */
    public static final String ALGORITHM_ECIES_SHA256 = "ECIES_SHA256";
    /** ECIES_SHA256_AES_CBC 算法 */
    public static final String ALGORITHM_ECIES_SHA256_AESCBC = "ECIES_SHA256_AES_CBC";
    /** ECIES_SHA256_AES_GCM 算法 */
    public static final String ALGORITHM_ECIES_SHA256_AESGCM = "ECIES_SHA256_AES_GCM";
    /** ECIES 算法 */
    public static final String ALGORITHM_EC_ENC = ALGORITHM_ECIES_SHA256;
    /** PKCS#1 v1.5 算法 */
    public static final String ALGORITHM_RSAES_PKCS1_v1_5 = "RSAES_PKCS1_v1.5";
    /** RSA-OAEP 算法 */
    public static final String ALGORITHM_RSAES_OAEP = "RSAES_OAEP";
    /** RSA 算法 */
    public static final String ALGORITHM_RSA_ENC = ALGORITHM_RSAES_OAEP;
    /** SM9 算法 */
    public static final String ALGORITHM_SM9_3 = "SM9_3";
    /** SM9 算法 */
    public static final String ALGORITHM_SM9_ENC = ALGORITHM_SM9_3;
    /** SM4_ECB 算法 */
    public static final String ALGORITHM_SM4_ECB = "SM4_ECB";
    /** SM4_CBC 算法 */
    public static final String ALGORITHM_SM4_CBC = "SM4_CBC";
    /** SM4_CFB 算法 */
    public static final String ALGORITHM_SM4_CFB = "SM4_CFB";
    /** SM4_OFB 算法 */
    public static final String ALGORITHM_SM4_OFB = "SM4_OFB";
    /** SM4_CTR 算法 */
    public static final String ALGORITHM_SM4_CTR = "SM4_CTR";
    /** SM4_GCM 算法 */
    public static final String ALGORITHM_SM4_GCM = "SM4_GCM";
    /** AES_ECB 算法 */
    public static final String ALGORITHM_AES_ECB = "AES_ECB";
    /** AES_CBC 算法 */
    public static final String ALGORITHM_AES_CBC = "AES_CBC";
    /** AES_CFB 算法 */
    public static final String ALGORITHM_AES_CFB = "AES_CFB";
    /** AES_OFB 算法 */
    public static final String ALGORITHM_AES_OFB = "AES_OFB";
    /** AES_CTR 算法 */
    public static final String ALGORITHM_AES_CTR = "AES_CTR";
    /** AES_GCM 算法 */
    public static final String ALGORITHM_AES_GCM = "AES_GCM";
    /** DESede_ECB 算法 */
    public static final String ALGORITHM_DESede_ECB = "DESede_ECB";
    /** DESede_CBC 算法 */
    public static final String ALGORITHM_DESede_CBC = "DESede_CBC";
    /** DESede_CFB */
    public static final String ALGORITHM_DESede_CFB = "DESede_CFB";
    /** DESede_OFB */
    public static final String ALGORITHM_DESede_OFB = "DESede_OFB";
    /** DESede_CTR */
    public static final String ALGORITHM_DESede_CTR = "DESede_CTR";
    /** DESede_GCM */
    public static final String ALGORITHM_DESede_GCM = "DESede_GCM";

    /**
     * 加密待加密数据.
     *
     * <p>
     * 此方法会更新加密上下文，随后可调用update(byte[], int, int)再次更新加密上下文，或调用doFinal(byte[])完成加密操作，并终止加密上下文。
     * </p>
     *
     * @param input 加密输入数据
     * @return 返回本次加密运算输出的剩余密文，密文存放于新建byte数组中
     * @throws WCSPException 操作异常
     * @see #update(byte[], int, int)
     */
    public default byte[] update(final byte[] input) throws WCSPException {
        // Whole-array shortcut: offset 0, length input.length. A null input throws
        // NullPointerException here before any implementation code runs, and an empty array goes
        // on as length 0. Each call returns a new array with only the ciphertext produced by this
        // step. The complete ciphertext is all update outputs concatenated, then the doFinal
        // output, so dropping any of them loses data.
        return this.update(input, 0, input.length);
    }

    /**
     * 加密待加密数据.
     *
     * <p>
     * 此方法会更新加密上下文，随后可再次调用update(byte[], int, int)再次更新加密上下文，或调用doFinal(byte[])完成加密操作，并终止加密上下文。
     * </p>
     *
     * @param in     加密输入数据
     * @param offset 加密输入数据的起始位置
     * @param length 加密输入数据的长度
     * @return 返回本次加密运算输出的剩余密文，密文存放于新建byte数组中
     * @throws WCSPException 操作异常
     * @see #update(byte[])
     */
    public abstract byte[] update(byte[] in, int offset, int length) throws WCSPException;

    /**
     * 获取加密待加密数据结束后的剩余密文，并清空加密上下文.
     *
     * @return 返回剩余密文，密文存放于新建byte数组中
     * @throws WCSPException 操作异常
     * @see #doFinal(byte[], int, int)
     */
    public abstract byte[] doFinal() throws WCSPException;

    /**
     * 加密待加密数据结束并清空加密上下文.
     *
     * @param input 待加密数据
     * @return 返回剩余密文，密文存放于新建byte数组中
     * @throws WCSPException 操作异常
     */
    public default byte[] doFinal(final byte[] input) throws WCSPException {
        // Same shortcut for the last step, with the same null and empty handling. doFinal closes
        // the context; after it, or after reset(), a new encryption has to start over with update.
        // The ALGORITHM_MODE_* strings are mode names only, while full identifiers such as
        // ALGORITHM_SM4_CBC ("SM4_CBC") combine cipher and mode. ALGORITHM_SM2_ENC,
        // ALGORITHM_EC_ENC, ALGORITHM_RSA_ENC and ALGORITHM_SM9_ENC are aliases of SM2_3,
        // ECIES_SHA256, RSAES_OAEP and SM9_3.
        return this.doFinal(input, 0, input.length);
    }

    /**
     * 加密待加密数据，结束后，清除加密上下文.
     *
     * @param input  待加密数据
     * @param offset 待加密数据的起始位置
     * @param length 待加密数据的长度
     * @return 返回剩余密文，密文存放于新建byte数组中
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
     * 加密运算所使用的CipherKey
     *
     * @return 返回加密运算所使用的CipherKey
     */
    public abstract CipherKey cipherKey();
}
