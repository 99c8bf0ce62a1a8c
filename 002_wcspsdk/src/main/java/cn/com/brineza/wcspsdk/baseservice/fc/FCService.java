package cn.com.brineza.wcspsdk.baseservice.fc;

import cn.com.brineza.wcspsdk.CryptoService;
import cn.com.brineza.wcspsdk.CryptoServicePlatform;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.impl.PlatformImpl;
import cn.com.brineza.wcspsdk.impl.fc.FCServiceImpl;

/**
 * 加密机服务.
 */
public interface FCService extends CryptoService {
    /**
     * Service type tag for this interface; KMService uses "KM" in the same role. Interface fields
     * are implicitly public static final, so writing the modifiers changes nothing.
     */
    public static final String SERVICE_TYPE_FC = "FC";

    /**
     * 密钥类型.
     */
    public enum KeyType {
        /**
         * LMK is the key that the lmk* parameters of the first generateKey overload select, and
         * the key that WrappedKeyDataHolder.byLMK is encrypted under.
         */
        LMK,
        /// <summary>
        /// TMK
        /// </summary>
        ZMK,
        /// <summary>
        /// PIN加密密钥
        /// </summary>
        ZPK,
        /// <summary>
        /// MAC密钥
        /// </summary>
        ZAK,
        /// <summary>
        /// 数据加密密钥
        /// </summary>
        ZEK,
        /// <summary>
        /// PVV密钥
        /// </summary>
        PVK,
        /// <summary>
        /// CVV密钥
        /// </summary>
        CVK,
        /// <summary>
        /// 数字钱包密钥
        /// </summary>
        WWK;
    }

    /**
     * 密钥位长.
     */
    public enum KeyBits {
        /// <summary>
        /// 64
        /// </summary>
        BIT64(64),
        /// <summary>
        /// 128
        /// </summary>
        BIT128(128),
        /// <summary>
        /// 192
        /// </summary>
        BIT192(192),
        /**
         * generateKeyPairRSA takes its key length from this same enum. One type therefore covers
         * both symmetric key lengths and RSA lengths, and the compiler accepts any constant in
         * either place.
         */
        BIT1024(1024),
        BIT1152(1152),
        BIT1408(1408),
        BIT1984(1984),
        BIT2048(2048),
        ;
        /**
         * This is the bit count itself. Use it rather than ordinal(), which runs 0..7 and would
         * shift if constants were inserted. For example, BIT128.value is 128, a 16-byte key.
         */
        public final int value;
        private KeyBits(int value) {
            this.value = value;
        }
    }

    /**
     * 加解密算法.
     */
    public enum Algorithm {
        /// <summary>
        /// 3DES
        /// </summary>
        TripleDES, SM4,
        /// <summary>
        /// SHA1 (不作为密钥算法)
        /// </summary>
        SHA1,
        /// <summary>
        /// SHA256 (不作为密钥算法)
        /// </summary>
        SHA256,
        /// <summary>
        /// MD5（不作为密钥算法）
        /// </summary>
        MD5,
        /// <summary>
        /// SM3（不作为密钥算法）
        /// </summary>
        SM3
    }

    /**
     * 加解模式.
     */
    public enum AlgorithmMode {
        /// <summary>
        /// 生效
        /// </summary>
        ECB,

        /// <summary>
        /// 生效
        /// </summary>
        CBC;
    }

    /**
     * 填充模式.
     */
    public enum AlgorithmPadding {
        /**
         * The RSA methods document only NOPadding and PKCS1Padding. PKCS7Padding is the
         * block-cipher choice for encryptData and decryptData: 20 bytes pad to 32 under SM4
         * (16-byte block) and to 24 under TripleDES (8-byte block). With NOPadding, block-cipher
         * input must already be a whole number of blocks.
         */
        NOPadding,
        PKCS1Padding,
        PKCS7Padding
    }

    /**
     * PIN块格式.
     */
    public enum PINBlockFormat {
        /**
         * PBOC30 also exists in MACType. The two are separate constants of different enum types
         * and cannot stand in for each other.
         */
        ANSI98withPAN,
        ANSI98withoutPAN,
        PBOC30;
    }

    /**
     * MAC计算类型.
     */
    public enum MACType {
        /**
         * calculateMAC and verifyMAC each take the type per call, so verifying only matches when
         * the same MACType, key, iv and data are used as when the MAC was calculated.
         */
        ANSI99,
        ANSI919,
        PBOC30;
    }

    /**
     * Public exponent for generateKeyPairRSA. value holds the number itself, 3 or 65537 (0x10001),
     * not an index.
     */
    public enum RSAExponent {
        /// <summary>
        /// 3.
        /// </summary>
        Exponent3(3),
        /// <summary>
        /// 65537.
        /// </summary>
        Exponent65537(65537);
        public final int value;
        private RSAExponent(int value) {
            this.value = value;
        }

    }

    /**
     * Result of generateKey and exportKey: one key in two wrapped forms plus a check value. The
     * class and fields are final, but the arrays are shared, not copied. The constructor keeps the
     * caller's arrays and the accessors hand out the same ones, so writing into a returned array
     * changes what every other reader sees.
     */
    final class WrappedKeyDataHolder {
        private final byte[] byLMK;
        private final byte[] byZMK;
        private final byte[] ckv;

        /**
         * LMK加密的密钥组成的密钥块，只包含密钥本身
         * @return 
         */
        public byte[] byLMK() {
            return byLMK;
        }

        /**
         * 自定义主密钥加密的密钥组成的密钥块，只包含密钥本身
         * @return 
         */
        public byte[] byZMK() {
            // Pairs with the wrapKey* parameters of generateKey and exportKey, which choose the
            // custom key this block is encrypted under instead of LMK.
            return byZMK;
        }

        /**
         * Check value
         * @return 
         */
        public byte[] ckv() {
            // The same kind of check value that importKey returns and accepts as checkValue.
            return ckv;
        }

        /**
         * There are no null or length checks: any component may be stored as null and is then
         * returned as null.
         */
        public WrappedKeyDataHolder(byte[] byLMK, byte[] byZMK, byte[] ckv) {
            this.byLMK = byLMK;
            this.byZMK = byZMK;
            this.ckv = ckv;
        }

    }

    /**
     * Only PlatformImpl is accepted. Any other CryptoServicePlatform, and null (instanceof is
     * false for null), ends in UnsupportedOperationException. That exception is unchecked and
     * outside the declared WCSPException, so a catch for WCSPException does not see it.
     */
    public static FCService getInstance(CryptoServicePlatform platform) throws WCSPException {
        if (platform instanceof PlatformImpl) {
            return FCServiceImpl.getInstance((PlatformImpl) platform);
        }
        throw new UnsupportedOperationException("Unsupport CryptoServicePlatform");
    }

    /**
     * Untyped varargs: the compiler checks neither the count nor the types of the arguments, and
     * init() with no arguments compiles.
     */
    void init(Object... params);

    /**
     * 生成随机密钥.
     *
     * @param keyType      密钥类型
     * @param keyBits      密钥位长
     * @param lmkKeyId     LMK密钥ID，可空，配置了默认LMK密钥，或使用默认LMK加密密钥
     * @param lmkKeyIndex  LMK密钥索引，可空，配置了默认LMK密钥，或使用默认LMK加密密钥
     * @param lmkAlgorithm LMK加解密算法，可空，配置了默认LMK密钥或配置了默认LMK加密密钥
     * @return
     * @throws WCSPException
     */
    WrappedKeyDataHolder generateKey(KeyType keyType, KeyBits keyBits, String lmkKeyId, String lmkKeyIndex, Algorithm lmkAlgorithm) throws WCSPException;

    /**
     * 生成随机密钥.
     *
     * @param keyId         密钥标识
     * @param keyIndex      密钥索引，不指定时，取最新的密钥索引
     * @param keyType       密钥类型
     * @param keyBits       密钥位长
     * @param wrapKeyId     包装密钥ID，指定包装密钥ID或导出自定义的密钥块
     * @param wrapKeyIndex  包装密钥索引，指定包装密钥ID或导出自定义的密钥块
     * @param wrapAlgorithm 包装密钥算法，指定包装密钥ID或导出自定义的密钥块
     * @return
     * @throws WCSPException
     */
    WrappedKeyDataHolder generateKey(String keyId, String keyIndex, KeyType keyType, KeyBits keyBits, String wrapKeyId, String wrapKeyIndex, Algorithm wrapAlgorithm) throws WCSPException;

    /**
     * 导入密钥.
     *
     * @param keyId         密钥标识
     * @param keyIndex      密钥索引
     * @param keyType       密钥类型
     * @param wrapKeyId     加密密钥密钥ID，指定为null时，使用默认的LMK加密密钥
     * @param wrapKeyIndex  加密密钥密钥索引，指定为null时，使用默认的LMK加密密钥
     * @param wrapAlgorithm 加密密钥算法，指定为null时，使用默认的LMK加密密钥
     * @param wrappedKey    加密密钥后的密钥数据
     * @param checkValue    密钥校验值，可以指定为null
     * @return 密钥校验值
     * @throws WCSPException
     */
    byte[] importKey(String keyId, String keyIndex, KeyType keyType, String wrapKeyId, String wrapKeyIndex, Algorithm wrapAlgorithm, byte[] wrappedKey, byte[] checkValue) throws WCSPException;

    /**
     * 导出密钥.
     *
     * @param keyId         密钥标识
     * @param keyIndex      密钥索引，不指定时，取最新的密钥索引
     * @param keyType       密钥类型
     * @param wrapKeyId     加密密钥密钥ID，指定为null时，使用默认的LMK加密密钥
     * @param wrapKeyIndex  加密密钥密钥索引，指定为null时，使用默认的LMK加密密钥
     * @param wrapAlgorithm 加密密钥算法，指定为null时，使用默认的LMK加密密钥
     * @return
     * @throws WCSPException 
     */
    WrappedKeyDataHolder exportKey(String keyId, String keyIndex, KeyType keyType, String wrapKeyId, String wrapKeyIndex, Algorithm wrapAlgorithm) throws WCSPException;

    /**
     * 密钥加密数据.
     *
     * @param keyId         密钥标识
     * @param keyIndex      密钥索引，不指定时，取最新的密钥索引
     * @param keyType       密钥类型
     * @param encAlgorithm  加解算法
     * @param encMode       加解模式
     * @param encPadding    填充模式
     * @param encIV         密钥向量
     * @param dataToEnc     要加密的数据
     * @return
     * @throws WCSPException
     */
    byte[] encryptData(String keyId, String keyIndex, KeyType keyType, Algorithm encAlgorithm, AlgorithmMode encMode, AlgorithmPadding encPadding, byte[] encIV, byte[] dataToEnc) throws WCSPException;

    /**
     * 密钥解密数据.
     *
     * @param keyId         密钥标识
     * @param keyIndex      密钥索引，不指定时，取最新的密钥索引
     * @param keyType       密钥类型
     * @param encAlgorithm  加解算法
     * @param encMode       加解模式
     * @param encPadding    填充模式
     * @param encIV         密钥向量
     * @param dataToDec     待解密的数据
     * @return 解密后的数据
     * @throws WCSPException
     */
    byte[] decryptData(String keyId, String keyIndex, KeyType keyType, Algorithm encAlgorithm, AlgorithmMode encMode, AlgorithmPadding encPadding, byte[] encIV, byte[] dataToDec) throws WCSPException;

    /**
     * 解密并重新加密数据.
     *
     * @param keyIdSource         原密钥标识
     * @param keyIndexSource      原密钥索引，不指定时，取最新的密钥索引
     * @param keyTypeSource       原密钥类型
     * @param encAlgorithmSource  原加解算法
     * @param encModeSource       原加解模式
     * @param encPaddingSource    原填充模式
     * @param encIVSource         原密钥向量
     * @param keyIdDest           新密钥标识
     * @param keyIndexDest        新密钥索引，不指定时，取最新的密钥索引
     * @param keyTypeDest         新密钥类型
     * @param encAlgorithmDest    新加解算法
     * @param encModeDest         新加解模式
     * @param encPaddingDest      新填充模式
     * @param encIVDest           新密钥向量
     * @param dataToDec           待解密的数据
     * @return 新密钥加密后的数据
     * @throws WCSPException 
     */
    byte[] transformEncryptData(String keyIdSource, String keyIndexSource, KeyType keyTypeSource, Algorithm encAlgorithmSource, AlgorithmMode encModeSource, AlgorithmPadding encPaddingSource, byte[] encIVSource,
            String keyIdDest, String keyIndexDest, KeyType keyTypeDest, Algorithm encAlgorithmDest, AlgorithmMode encModeDest, AlgorithmPadding encPaddingDest, byte[] encIVDest,
            byte[] dataToDec) throws WCSPException;

    /**
     * 生成PIN.
     *
     * @param pinLen     PIN长度
     * @param pinKeyId   PIN密钥标识，需要类型为PIN加密密钥，不指定时，根据默认或者类型获取最近的密钥标识
     * @param keyIndex   密钥索引，不指定时，根据类型获取最新的密钥版本
     * @param pinBlockFormat   PIN块格式
     * @param userData   随加密密钥和PIN块格式不同变化，根据编码，类型可以为PAN/账号等。
     * @return PIN块数据。
     * @throws WCSPException
     */
    byte[] generatePIN(int pinLen, String pinKeyId, String keyIndex, Algorithm pinKeyAlgorithm, PINBlockFormat pinBlockFormat, String userData) throws WCSPException;

    /**
     * 加密PIN明文.
     *
     * @param pinKeyId       PIN密钥标识，需要类型为PIN加密密钥，不指定时，根据默认或者类型获取最近的密钥标识
     * @param keyIndex       密钥索引，不指定时，根据类型获取最新的密钥版本
     * @param pinBlockFormat PIN块格式
     * @param clearPin       明文PIN
     * @param userData       随加密密钥和PIN块格式不同变化，根据编码，类型可以为PAN/账号等。
     * @return 加密后的PIN块数据。
     * @throws WCSPException
     */
    byte[] encryptPIN(String pinKeyId, String keyIndex, Algorithm pinKeyAlgorithm, PINBlockFormat pinBlockFormat, String clearPin, String userData) throws WCSPException;

    /**
     * 解密PIN密文.
     *
     * @param pinKeyId       PIN密钥标识，需要类型为PIN加密密钥，不指定时，根据默认或者类型获取最近的密钥标识
     * @param keyIndex       密钥索引，不指定时，根据类型获取最新的密钥版本
     * @param pinBlockFormat PIN块格式
     * @param encryptedPin       PIN块密文
     * @param userData       随加密密钥和PIN块格式不同变化，根据编码，类型可以为PAN/账号等。
     * @return PIN明文
     * @throws WCSPException
     */
    String decryptPIN(String pinKeyId, String keyIndex, Algorithm pinKeyAlgorithm, PINBlockFormat pinBlockFormat, String encryptedPin, byte[] userData) throws WCSPException;

    /**
     * 解密PIN密文并重新加密.
     *
     * @param pinKeyIdSource       原PIN密钥标识,需要类型为密钥加密密钥，不指定时，根据默认获取最近的密钥标识
     * @param keyIndexSource       原密钥索引，不指定时，根据类型获取最新的密钥版本
     * @param pinKeyAlgorithmSource  原加密密钥算法
     * @param pinBlockFormatSource 原PIN块格式
     * @param userDataSource       随加密密钥和PIN块格式不同变化，根据编码，类型可以为PAN/账号等。
     * @param encryptedPinSource       原PIN块密文
     * @param pinKeyIdDest         新PIN密钥标识，需要类型为PIN加密密钥，不指定时，根据默认或者类型获取最近的密钥标识
     * @param pinKeyAlgorithmDest    新加密密钥算法
     * @param pinBlockFormatDest   新PIN块格式
     * @param userDataDest         新随加密密钥和PIN块格式不同变化，根据编码，类型可以为PAN/账号等。
     * @param encryptedPinDest         新PIN块密文
     * @throws WCSPException
     */
    byte[] transformEncryptPIN(String pinKeyIdSource, String keyIndexSource, Algorithm pinKeyAlgorithmSource, PINBlockFormat pinBlockFormatSource, String userDataSource, String encryptedPinSource,
            String pinKeyIdDest, Algorithm pinKeyAlgorithmDest, PINBlockFormat pinBlockFormatDest, String userDataDest, byte[] encryptedPinDest) throws WCSPException;

    /**
     * 计算PIN偏移量.
     *
     * @param pinKeyId       PIN密钥标识，需要类型为PIN加密密钥，不指定时，根据默认或者类型获取最近的密钥标识
     * @param keyIndex       密钥索引，不指定时，根据类型获取最新的密钥版本
     * @param decKeyId       解密密钥标识
     * @param decKeyIndex    解密密钥索引
     * @param pinKeyAlgorithm  PIN密钥加密算法
     * @param pinBlockFormat PIN块格式
     * @param userData       随加密密钥和PIN块格式不同变化，根据编码，类型可以为PAN/账号等。
     * @param pinBlock       密文PIN块
     * @return PIN偏移量
     * @throws WCSPException
     */
    byte[] calculatePINOffset(String pinKeyId, String keyIndex, String decKeyId, String decKeyIndex, Algorithm pinKeyAlgorithm, PINBlockFormat pinBlockFormat, String userData, byte[] pinBlock) throws WCSPException;

    /**
     * 再计算PIN偏移量.
     *
     * @param pinKeyId       PIN密钥标识，需要类型为PIN加密密钥，不指定时，根据默认PIN密钥或者类型获取最近的密钥标识
     * @param keyIndex       旧密钥索引，不指定时，根据类型获取最新的密钥版本
     * @param pinKeyIdNew    新PIN密钥标识
     * @param keyIndexNew       新密钥索引，不指定时，根据类型获取最新的密钥版本
     * @param pinKeyAlgorithm  PIN密钥加密算法
     * @param pinBlockFormat PIN块格式                       
     * @param userData       随加密密钥和PIN块格式不同变化，根据编码，类型可以为PAN/账号等。
     * @param pinBlock       密文PIN块
     * @param pinOffset      传入旧的PIN偏移量
     * @param maskedPan      脱敏的PAN
     * @return 新的PIN偏移量
     * @throws WCSPException
     */
    byte[] recalculatePINOffset(String pinKeyId, String keyIndex, String pinKeyIdNew, String keyIndexNew, Algorithm pinKeyAlgorithm, PINBlockFormat pinBlockFormat, String userData, byte[] pinBlock, byte[] pinOffset, byte[] maskedPan) throws WCSPException;

    /**
     * 验证PIN偏移量.
     *
     * @param pinKeyId       PIN密钥标识，需要类型为PIN加密密钥，不指定时，根据默认或者类型获取最近的密钥标识
     * @param keyIndex       密钥索引，不指定时，根据类型获取最新的密钥版本
     * @param decKeyId       解密密钥标识，为null时，使用默认的解密密钥，或者所有同版本的解密密钥
     * @param decKeyIndex    解密密钥索引，指定时，加密密钥ID一定要指定，不指定则无效。如果未指定，则取最新索引的密钥。
     * @param pinKeyAlgorithm  PIN密钥加密算法
     * @param pinBlockFormat PIN块格式
     * @param userData       随加密密钥和PIN块格式不同变化，根据编码，类型可以为PAN/账号等。
     * @param pinBlock       密文PIN块
     * @param pinOffset      输入的PIN偏移量
     * @return 验证是否通过，true 通过，false 失败
     * @throws WCSPException
     */
    boolean verifyPINOffset(String pinKeyId, String keyIndex, String decKeyId, String decKeyIndex, Algorithm pinKeyAlgorithm, PINBlockFormat pinBlockFormat, String userData, byte[] pinBlock, byte[] pinOffset) throws WCSPException;

    /**
     * 验证弱PIN.
     *
     * @param pinKeyId      PIN密钥标识
     * @param keyIndex      密钥索引
     * @param pinKeyAlgorithm PIN密钥加密算法
     * @param pinBlockFormat  输入PIN块格式
     * @param userData      随PIN块格式不同变化，根据编码，类型可以为PAN/账号等。
     * @param pinBlock      输入PIN块
     * @param pinValueBlackList PIN黑名单，明文的PIN码
     * @return true,正常PIN，false,弱PIN
     * @throws WCSPException
     */
    boolean checkWeakPIN(String pinKeyId, String keyIndex, Algorithm pinKeyAlgorithm, PINBlockFormat pinBlockFormat, String userData, byte[] pinBlock, String[] pinValueBlackList) throws WCSPException;

    /**
     * 计算MAC.
     *
     * @param keyId            密钥标识
     * @param keyIndex         密钥索引，不指定则取最新版本密钥
     * @param macKeyAlgorithm  MAC密钥加密算法
     * @param macType          MAC算法类型
     * @param dataToCalculate  数据
     * @param iv               密钥向量
     * @return MAC
     * @throws WCSPException
     */
    byte[] calculateMAC(String keyId, String keyIndex, Algorithm macKeyAlgorithm, MACType macType, byte[] dataToCalculate, byte[] iv) throws WCSPException;

    /**
     * 验证MAC.
     *
     * @param keyId           密钥标识
     * @param keyIndex        密钥索引，不指定则取最新版本密钥
     * @param macKeyAlgorithm MAC密钥加密算法
     * @param macType         MAC算法类型
     * @param dataToCalculate 数据
     * @param iv              密钥向量
     * @param mac             MAC
     * @return 验证是否通过，true 通过，false 失败
     * @throws WCSPException
     */
    boolean verifyMAC(String keyId, String keyIndex, Algorithm macKeyAlgorithm, MACType macType, byte[] dataToCalculate, byte[] iv, byte[] mac) throws WCSPException;

    /**
     * 计算哈希值.
     *
     * @param algorithm      哈希算法
     * @param dataToHash     待哈希的数据
     * @return
     * @throws WCSPException
     */
    byte[] hash(Algorithm algorithm, byte[] dataToHash) throws WCSPException;
    /**
     * 获取SM2杂凑算法的准备数据.
     *
     * @param keyId  密钥标识
     * @param keyIdx 密钥索引
     * @param userId 用户id
     * @return 计算生成的准备数据
     * @throws WCSPException
     */
    byte[] hashSM2Preprocess(String keyId, String keyIdx, byte[] userId) throws WCSPException;

    /**
     * 密钥对生产.
     *
     * @param keyId     密钥标识
     * @param keyIndex  密钥索引，不指定则自动
     * @return 公钥数据
     * @throws WCSPException
     */
    byte[] generateKeyPairSM2(String keyId, String keyIndex) throws WCSPException;
    
    /**
     * SM2平台公钥加密.
     *
     * @param keyId        密钥标识
     * @param keyIndex     密钥索引，不指定则自动
     * @param dataRef      待加密数据
     * @return 密文
     * @throws WCSPException
     */
    byte[] encryptDataSM2(String keyId, String keyIndex, byte[] dataRef) throws WCSPException;

    /**
     * SM2平台私钥解密.
     *
     * @param keyId   密钥标识
     * @param keyIdx  密钥索引，不指定则自动
     * @param dataRef 私钥解密
     * @return 数据
     * @throws WCSPException
     */
    byte[] decryptDataSM2(String keyId, String keyIdx, byte[] dataRef) throws WCSPException;

    /**
     * SM2平台签名.
     *
     * @param keyId   密钥标识
     * @param keyIdx  密钥索引	
     * @param dataRef 签名数据
     * @return 签名
     * @throws WCSPException
     */
    byte[] signHashSM2(String keyId, String keyIdx, byte[] dataRef) throws WCSPException;

    /**
     * SM2平台验签.
     *
     * @param keyId   密钥标识
     * @param keyIdx  密钥索引	
     * @param dataRef 待验证数据
     * @param sign    签名数据
     * @return true/false
     * @throws WCSPException
     */
    boolean verifyHashSM2(String keyId, String keyIdx, byte[] dataRef, byte[] sign) throws WCSPException;

    /**
     * 平台导出SM2公钥.
     *
     * @param keyId   密钥标识
     * @param keyIdx  密钥索引
     * @return 公钥
     * @throws WCSPException
     */
    byte[] exportPublicKeySM2(String keyId, String keyIdx) throws WCSPException;
    
    /**
     * 密钥对生产.
     *
     * @param keyid     密钥标识
     * @param keyIndex  密钥索引，不指定则自动
     * @param keyLen    密钥长度
     * @param exponent  RSA指数3，65537
     * @return 公钥数据
     * @throws WCSPException
     */
    byte[] generateKeyPairRSA(String keyid, String keyIndex, KeyBits keyLen, RSAExponent exponent) throws WCSPException;

    /**
     * 平台公钥加密.
     *
     * @param keyId        密钥标识
     * @param keyIndex     密钥索引，不指定则自动
     * @param padding      加密填充方式:  NOPadding, PKCS1Padding
     * @param dataToEnc    待加密数据
     * @return 密文
     * @throws WCSPException
     */
    byte[] encryptDataRSA(String keyId, String keyIndex, AlgorithmPadding padding, byte[] dataToEnc) throws WCSPException;

    /**
     * 平台私钥解密.
     *
     * @param keyid        密钥标识
     * @param keyIndex     密钥索引，不指定则自动
     * @param padding      加密填充方式:  NOPadding, PKCS1Padding
     * @param dataToDec    私钥解密
     * @return 数据
     * @throws WCSPException
     */
    byte[] decryptDataRSA(String keyid, String keyIndex, AlgorithmPadding padding, byte[] dataToDec) throws WCSPException;

    /**
     * 平台签名.
     *
     * @param keyid     密钥标识
     * @param keyIndex  密钥索引	
     * @param hash      签名数据
     * @return 签名
     * @throws WCSPException
     */
    byte[] signHashRSA(String keyid, String keyIndex, byte[] hash) throws WCSPException;

    /**
     * 平台验签.
     *
     * @param keyid     密钥标识
     * @param keyIndex  密钥索引	
     * @param hash      待验证数据
     * @param sign      签名数据
     * @return true/false
     * @throws WCSPException
     */
    boolean verifyHashRSA(String keyid, String keyIndex, byte[] hash, byte[] sign) throws WCSPException;

    /**
     * 平台导出RSA公钥.
     *
     * @param keyid     密钥标识
     * @param keyIndex  密钥索引
     * @return 公钥
     * @throws WCSPException
     */
    byte[] exportPublicKeyRSA(String keyid, String keyIndex) throws WCSPException;

}
