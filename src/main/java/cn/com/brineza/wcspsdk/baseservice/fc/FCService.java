package cn.com.brineza.wcspsdk.baseservice.fc;

import cn.com.brineza.wcspsdk.CryptoService;
import cn.com.brineza.wcspsdk.CryptoServicePlatform;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.impl.PlatformImpl;
import cn.com.brineza.wcspsdk.impl.fc.FCServiceImpl;
import cn.com.brineza.wcspsdk.util.cert.X501DName;

/**
 * 加密机服务
 * 提供密钥生成、加解密、PIN生成、计算MAC 以及密钥托管等服务
 * 密钥托管：分配密钥资源、导入导出密钥、委托使用密钥，委托授权
 */
public interface FCService extends CryptoService{

    /**
     * 加密机服务类型-FC
     */
    String SERVICE_TYPE_FC = "FC";

    /**
     * Constants carry no explicit codes. Anything keyed on ordinal() shifts when a constant is
     * inserted or reordered, and anything keyed on name() breaks when one is renamed. This holds
     * for every enum here except KeyBits and RSAExponent, whose value fields do not move. The
     * trailing comma after KMC lets a constant be appended without editing that line.
     */
    enum KeyType{
        LMK,// Local Master Key
        ZMK,// Zone Master Key
        ZPK,// Zone PIN Key
        ZAK,// Zone Authorization Key
        ZEK,// Zone Encryption Key
        PVK,// PIN Verification Key
        CVK,// Card Verification Key
        WWK,// Watch Word Key
        VIPK,//VIP Terminal Master Key
        DPMAK,//DPMAK: Derivation MAC Key for DUKPT
        MDKAC,//MDK-AC: MDK for Transaction Cryptograms
        MKENC,//Master Key Encryption Key
        MKMAC,//Master Key MAC Key
        KMC,
    }
    /**
     * The work-key methods take a KeyScheme instead of a KeyBits, so the size of those keys is not
     * given as a bit count.
     */
    enum KeyScheme{
        TDES_1,
        TDES_2,
        TDES_3,
        /**
         * KeyScheme.SM4 and Algorithm.SM4 belong to different enums; they never compare equal and
         * cannot stand in for each other.
         */
        SM4,
    }
    /**
     * value is the size in bits and is independent of ordinal(): BIT128.ordinal() is 1 while its
     * value is 128. The byte length is value / 8, so BIT128 is 16 bytes, BIT1152 is 144 and
     * BIT2048 is 256. The same enum sizes keys in generateKey and moduli in generateKeyPairRSA,
     * and the type itself does not tie a size to an algorithm.
     */
    enum KeyBits{
        BIT64(64),
        BIT128(128),
        BIT192(192),
        /**
         * The bracketed figures are value / 1024: 1152 / 1024 = 1.125 and 1984 / 1024 = 1.9375.
         */
        BIT1024(1024), //1K
        BIT1152(1152), //1.125K
        BIT1408(1408), //1.375K
        BIT1984(1984), //1.9375K
        /**
         * The semicolon after the last constant is required because a field and a constructor
         * follow.
         */
        BIT2048(2048);
        /**
         * Read directly as KeyBits.BIT128.value; it is set once per constant and cannot be
         * reassigned.
         */
        public final int value;
        /**
         * Enum constructors are implicitly private, so the only KeyBits values are the eight
         * constants above.
         */
        KeyBits(int value){
            this.value = value;
        }
    }

    /**
     * One type covers both ciphers (TripleDES, SM4) and digests (SHA1, SHA256, MD5, SM3). hash()
     * expects a digest and the encrypt methods a cipher, but the compiler checks neither.
     */
    enum Algorithm{
        TripleDES,
        SM4,
        /**
         * Digest lengths: MD5 gives 16 bytes, SHA1 20, and SHA256 and SM3 32 each.
         */
        SHA1,
        SHA256,
        MD5,
        SM3
    }
    /**
     * ECB by definition uses no IV. Under CBC, the same key and data with a different IV give a
     * different ciphertext.
     */
    enum AlgorithmMode{
        ECB,
        CBC,
    }
    /**
     * PKCS1Padding is an RSA padding. Under PKCS#1 v1.5 a k-byte modulus carries at most k - 11
     * bytes of data, so the 117 in encryptDataRSA's note is 128 - 11 for a 1024-bit key. A
     * 2048-bit key allows 256 - 11 = 245.
     */
    enum AlgorithmPadding{
        /**
         * With NOPadding the data must already be a whole number of cipher blocks: 8 bytes for
         * TripleDES or 16 for SM4. A 20-byte input fits neither.
         */
        NOPadding,
        PKCS1Padding,
        /**
         * PKCS7Padding always adds between 1 byte and a full block. A 16-byte SM4 plaintext
         * becomes 32 bytes of ciphertext, and a 10-byte one becomes 16.
         */
        PKCS7Padding
    }
    /**
     * The PIN transform methods take a source and a target format separately, so one call can
     * re-encrypt a block and also change its format.
     */
    enum PINBlockFormat{
        ANSI98withPAN,
        ANSI98withoutPAN,
        PBOC30
    }
    /**
     * PBOC30 is also a PINBlockFormat constant. MACType.PBOC30 is a different value, and static
     * imports of both make the bare name PBOC30 ambiguous.
     */
    enum MACType{
        ANSI99,
        ANSI919,
        PBOC30,
        XOR
    }
    /**
     * value is the RSA public exponent. 65537 is 2^16 + 1, encoded big-endian as the three bytes
     * 01 00 01, while 3 needs one byte. Through this enum, generateKeyPairRSA can receive only
     * these two exponents.
     */
    enum RSAExponent{
        Exponent3(3),
        Exponent65537(65537);
        public final int value;
        RSAExponent(int value){
            this.value = value;
        }
    }

    /**
     * Only the references are fixed. The constructor stores the caller's arrays and each accessor
     * returns that same array, with no copy either way. Writing into an array after construction,
     * or into one obtained from an accessor, changes it for everyone holding this object.
     */
    final class WrappedKeyDataHolder{
        private final byte[] byLMK;
        private final byte[] byZMK;
        private final byte[] ckv;

        /**
         * Accessors have no get prefix, so JavaBeans-based tools that look for getX() find no
         * properties here.
         */
        public byte[] byLMK() {
            return byLMK;
        }
        public byte[] byZMK() {
            return byZMK;
        }
        public byte[] ckv() {
            return ckv;
        }

        /**
         * No argument is checked. A null passed here comes back as null from its accessor, so
         * callers test each array before use.
         */
        public WrappedKeyDataHolder(byte[] byLMK, byte[] byZMK, byte[] ckv) {
            this.byLMK = byLMK;
            this.byZMK = byZMK;
            this.ckv = ckv;
        }
    }

    /**
     * Static interface method: call it as FCService.getInstance(platform), because implementing
     * classes do not inherit it. Only PlatformImpl is accepted; any other CryptoServicePlatform
     * gets UnsupportedOperationException. Both failures are unchecked, unlike the WCSPException
     * declared by the service methods.
     */
    static FCService getInstance(CryptoServicePlatform platform){
        // The null test must come first. null fails instanceof, so without this test a null
        // platform would be reported as an unsupported type instead of a missing argument.
        if(null == platform){
            throw new IllegalArgumentException("Argument \"platform\" is null");
        }
        // The cast follows the instanceof test, so it cannot throw ClassCastException.
        if(platform instanceof PlatformImpl){
            return FCServiceImpl.getInstance((PlatformImpl)platform);
        }
        else{
            throw new UnsupportedOperationException("Unsupport CryptoServicePlatform");
        }
    }

    /**
     * 初始化
     * @param args 初始化参数
     */
    @Override
    void init(Object...args);

    /**
     * 生成密钥并分配到加密机
     * @param keyType 密钥类型
     * @param keyBits 密钥位数
     * @param appId 本地密钥分配服务应用ID
     * @param alias 密钥持久化别名
     * @param algorithm 密钥内容算法
     * @return 生成并导出的密钥数据
     * @throws WCSPException 异常
     */
    WrappedKeyDataHolder generateKey(KeyType keyType, KeyBits keyBits, String appId, String alias, Algorithm algorithm) throws WCSPException;

    /**
     * 生成密钥并托管至加密机
     * @param appId 密钥托管服务应用ID
     * @param alias 密钥持久化别名
     * @param keyType 密钥类型
     * @param keyBits 密钥位数
     * @param zmkAppId ZMK应用ID
     * @param zmkAlias ZMK持久化别名
     * @param algorithm 密钥内容算法
     * @return 生成并导出的密钥数据
     * @throws WCSPException 异常
     */
    WrappedKeyDataHolder generateKey(String appId,String alias,KeyType keyType,KeyBits keyBits,String zmkAppId,String zmkAlias,Algorithm algorithm) throws WCSPException;

    /**
     * 导入密钥至加密机
     * @param appId 应用ID
     * @param alias 密钥数据持久化别名
     * @param keyType 密钥类型
     * @param isStore 是否存储(1:存储 0:临时)
     * @param zmkAppId ZMK应用ID
     * @param zmkAlias ZMK持久化别名
     * @param keyAlgorithm 密钥内容算法
     * @param importKeyData 导入密钥数据
     * @param checkValue 密钥校验值 [可选] 若提供，则进行密钥校验
     * @return 导入完成的密钥在加密机中预留位置的标识(检验值)
     * @throws InvalidParameterException 参数无效
     * @throws WCSPException 异常
     */
    byte[] importKey(String appId,String alias,KeyType keyType,int isStore,String zmkAppId,String zmkAlias,Algorithm keyAlgorithm,byte[] importKeyData,byte[] checkValue) throws WCSPException;

    /**
     * 从加密机中导出密钥
     * @param appId 应用ID
     * @param alias 密钥数据持久化别名
     * @param keyType 密钥类型
     * @param zmkAppId ZMK应用ID
     * @param zmkAlias ZMK持久化别名
     * @param keyAlgorithm 密钥内容算法
     * @return 密钥在{@code targetApp}的应用环境下加密后的内容
     * @throws WCSPException 异常
     */
    WrappedKeyDataHolder exportKey(String appId,String alias,KeyType keyType,String zmkAppId,String zmkAlias,Algorithm keyAlgorithm) throws WCSPException;

    /**
     * 数据加密
     * @param appId 应用ID
     * @param alias 密钥持久化别名
     * @param keyType 密钥类型
     * @param keyAlgorithm 密钥内容算法
     * @param mode 模式
     * @param padding 填充模式
     * @param iv 初始向量
     * @param plainData 明文数据
     * @return 密文数据
     * @throws InvalidParameterException 参数无效
     * @throws NoSuchAlgorithmException 算法无效
     * @throws WCSPException 异常
     */
    byte[] encryptData(String appId,String alias,KeyType keyType,Algorithm keyAlgorithm,AlgorithmMode mode,AlgorithmPadding padding,byte[] iv,byte[] plainData) throws WCSPException;

    /**
     * 数据解密
     * @param appId 应用ID
     * @param alias 密钥持久化别名
     * @param keyType 密钥类型
     * @param keyAlgorithm 密钥内容算法
     * @param mode 模式
     * @param padding 填充模式
     * @param iv 初始向量
     * @param cipherData 密文数据
     * @return 明文数据
     * @throws InvalidParameterException 参数无效
     * @throws NoSuchAlgorithmException 算法无效
     * @throws WCSPException 异常
     */
    byte[] decryptData(String appId,String alias,KeyType keyType,Algorithm keyAlgorithm,AlgorithmMode mode,AlgorithmPadding padding,byte[] iv,byte[] cipherData) throws WCSPException;

    /**
     * 密文数据转加密：使用源加密密钥对数据进行解密并使用目标密钥加密
     * @param appId app id
     * @param alias 源密钥内部别名
     * @param keyType 源密钥类型
     * @param keyAlgorithm 源密钥内容算法
     * @param mode 源模式
     * @param padding 源填充模式
     * @param iv 源初始向量
     * @param targetAppId 目标app id
     * @param targetAlias 目标密钥内部别名
     * @param targetKeyType 目标密钥类型
     * @param targetKeyAlgorithm 目标密钥内容算法
     * @param targetMode 目标模式
     * @param targetPadding 目标填充模式
     * @param targetIv 目标初始向量
     * @param cipherData 密文数据
     * @return 转加密后的密文数据
     * @throws InvalidParameterException 异常
     * @throws NoSuchAlgorithmException 异常
     * @throws WCSPException 异常
     */
    byte[] transformEncryptData(String appId,String alias,KeyType keyType,Algorithm keyAlgorithm,AlgorithmMode mode,AlgorithmPadding padding,byte[] iv,String targetAppId,String targetAlias,KeyType targetKeyType,Algorithm targetKeyAlgorithm,AlgorithmMode targetMode,AlgorithmPadding targetPadding,byte[] targetIv,byte[] cipherData) throws WCSPException;

    /**
     * 生成PIN码
     * @param pinLength 密码长度
     * @param zpkAppId ZPK应用ID
     * @param zpkAlias ZPK持久化别名
     * @param zpkAlg 密钥算法
     * @param pinBlockFmt PINBlock格式
     * @param pan PAN
     * @return PINBlock
     * @throws InvalidParameterException 异常
     * @throws NoSuchAlgorithmException 异常
     * @throws WCSPException 异常
     */
    byte[] generatePIN(int pinLength,String zpkAppId,String zpkAlias,Algorithm zpkAlg,PINBlockFormat pinBlockFmt,String pan) throws WCSPException;

    /**
     * PIN加密
     * @param zpkAppId ZPK应用ID
     * @param zpkAlias ZPK持久化别名
     * @param zpkAlg 密钥算法
     * @param pinBlockFmt PINBlock格式
     * @param pin PIN码
     * @param pan PAN
     * @return PINBlock
     * @throws InvalidParameterException 异常
     * @throws NoSuchAlgorithmException 异常
     * @throws WCSPException 异常
     */
    byte[] encryptPIN(String zpkAppId,String zpkAlias,Algorithm zpkAlg,PINBlockFormat pinBlockFmt,String pan,String pin) throws WCSPException;

    /**
     * PIN解密
     * @param zpkAppId ZPK应用ID
     * @param zpkAlias ZPK持久化别名
     * @param zpkAlg 密钥算法
     * @param pinBlockFmt PINBlock格式
     * @param pan PAN
     * @param pinBlock PINBlock
     * @return PIN码
     * @throws InvalidParameterException 异常
     * @throws NoSuchAlgorithmException 异常
     * @throws WCSPException 异常
     */
    String decryptPIN(String zpkAppId,String zpkAlias,Algorithm zpkAlg,PINBlockFormat pinBlockFmt,String pan,byte[] pinBlock) throws WCSPException;

    /**
     * PINBlock转加密：使用源密钥对PIN进行解密并使用目标密钥加密
     * @param zpkAppId ZPK应用ID
     * @param zpkAlias ZPK持久化别名
     * @param zpkAlg 密钥算法
     * @param pinBlockFmt PINBlock格式
     * @param pan PAN
     * @param oldPinBlock PINBlock
     * @param targetZpkAlias 目标ZPK持久化别名
     * @param targetZpkAlg 目标ZPK算法
     * @param targetPinBlockFmt 目标PINBlock格式
     * @param targetPan 目标PAN
     * @param targetZpkAppId 目标ZPK应用ID
     * @return 目标PINBlock
     * @throws InvalidParameterException 异常
     * @throws NoSuchAlgorithmException 异常
     * @throws WCSPException 异常
     */
    byte[] transformEncryptPIN(String zpkAppId,String zpkAlias,Algorithm zpkAlg,PINBlockFormat pinBlockFmt,String pan,String targetZpkAppId,String targetZpkAlias,Algorithm targetZpkAlg,PINBlockFormat targetPinBlockFmt,String targetPan,byte[] oldPinBlock) throws WCSPException;

    /**
     * 计算PIN OFFSET
     * @param zpkAppId PIN 应用ID
     * @param zpkAlias ZPK持久化别名
     * @param zpkAlg 密钥算法
     * @param pinBlockFmt PIN block格式
     * @param pan PAN
     * @param pvkAppId PVK应用ID
     * @param pvkAlias PVK持久化别名
     * @param pin pin(可选参数，若指定，则直接使用此PIN码计算)
     * @param pinBlock PINBlock(可选参数，若指定，则直接使用此PIN码计算)
     * @return OFFSET长度为12或16字节，实际长度由PVKI决定
     * @throws InvalidParameterException 异常
     * @throws NoSuchAlgorithmException 异常
     * @throws WCSPException 异常
     */
    byte[] calculatePINOffset(String pvkAppId,String pvkAlias,String zpkAppId,String zpkAlias,Algorithm zpkAlg,PINBlockFormat pinBlockFmt,String pan,byte[] pinBlock) throws WCSPException;

    /**
     * 重新计算PIN OFFSET：先解析出旧的PIN码，再使用新PVK计算新的PIN Offset
     * @param zpkAppId PIN 应用ID
     * @param zpkAlias ZPK持久化别名
     * @param zpkAlg 密钥算法
     * @param pinBlockFmt PIN block格式
     * @param pan PAN
     * @param pinBlock 当前PIN的LMK加密实例
     * @param pvkAppId PVK应用ID
     * @param pvkAlias PVK持久化别名
     * @param oldPVKIndex 旧PVK索引
     * @param oldOffset 旧PIN Offset
     * @return 新 PIN Offset
     * @throws InvalidParameterException 异常
     * @throws NoSuchAlgorithmException 异常
     * @throws WCSPException 异常
     */
    byte[] recalculatePINOffset(String pvkAppId,String pvkAlias,String zpkAppId,String zpkAlias,Algorithm zpkAlg,PINBlockFormat pinBlockFmt,String pan,byte[] pinBlock,byte[] oldOffset,byte[] newPinBlock) throws WCSPException;

    /**
     * 验证PIN OFFSET：
     是否由PVKI确定的一组PVK的产生，如果是的，且都有对应的ARQC，返回ture；否则，返回false.
     * @param zpkAppId PIN 应用ID
     * @param zpkAlias ZPK持久化别名
     * @param zpkAlg 密钥算法
     * @param pinBlockFmt PIN block格式
     * @param pan PAN
     * @param pinBlock PIN BLOCK
     * @param offset PINOffset
     * @param pvkAppId PVK应用ID
     * @param pvkAlias PVK持久化别名
     * @return 是否由PVKI确定的一组PVK的产生
     * @throws InvalidParameterException 异常
     * @throws NoSuchAlgorithmException 异常
     * @throws WCSPException 异常
     */
    boolean verifyPINOffset(String pvkAppId,String pvkAlias,String zpkAppId,String zpkAlias,Algorithm zpkAlg,PINBlockFormat pinBlockFmt,String pan,byte[] pinBlock,byte[]offset) throws WCSPException;

    /**
     * 检查弱密码
     * @param zpkAppId PIN 应用ID
     * @param zpkAlias ZPK持久化别名
     * @param zpkAlg 密钥算法
     * @param pinBlockFmt PIN block格式
     * @param pan PAN
     * @param pinBlock 当前PIN的LMK加密实例
     * @param weekPin 弱密码表(不指定,默认采用内置表)
     * @return true:弱密码 false:非弱密码
     * @throws InvalidParameterException 异常
     * @throws NoSuchAlgorithmException 异常
     * @throws WCSPException 异常
     */
    boolean checkWeakPIN(String zpkAppId,String zpkAlias,Algorithm zpkAlg,PINBlockFormat pinBlockFmt,String pan,byte[] pinBlock,String[] weekPin) throws WCSPException;

    /**
     * 计算MAC
     * @param zakAppId ZAK应用ID
     * @param zakAlias ZAK持久化别名
     * @param zakAlg 密钥算法
     * @param macType MAC类型
     * @param iv 初始向量
     * @param plainData 原始数据
     * @return mac
     * @throws InvalidParameterException 异常
     * @throws NoSuchAlgorithmException 异常
     * @throws WCSPException 异常
     */
    byte[] calculateMAC(String zakAppId,String zakAlias, Algorithm zakAlg,MACType macType, byte[] iv, byte[]plainData)throws WCSPException;

    /**
     * 验证MAC
     * @param zakAppId ZAK应用ID
     * @param zakAlias  ZAK持久化别名
     * @param zakAlg 密钥算法
     * @param macType MAC格式类型
     * @param iv 初始向量
     * @param plainData 原始数据
     * @param mac MAC
     * @return 验证结果
     * @throws InvalidParameterException 异常
     * @throws NoSuchAlgorithmException 异常
     * @throws WCSPException 异常
     */
    boolean verifyMAC(String zakAppId,String zakAlias, Algorithm zakAlg,MACType macType, byte[] iv, byte[]plainData,byte[] mac)throws WCSPException;

    /**
     * 获取散列值
     * @param digestAlgorithm 消息摘要算法
     * @param data 待计算摘要的数据
     * @return 摘要的散列值
     * @throws WCSPException 异常
     */
    byte[] hash(Algorithm digestAlgorithm, byte[] data) throws WCSPException;

    /**
     * SM2杂凑算法预处理
     * @param sm2Appid SM2应用ID
     * @param sm2Alias SM2持久化别名
     * @param data 待计算摘要的数据
     * @return 公钥密文解密后的明文原始公钥数据
     * @throws WCSPException 异常
     */
    byte[] hashSM2Preprocess(String sm2Appid,String sm2Alias,byte[] data) throws WCSPException;

    /**
     * 生成SM2密钥对
     * @param sm2Appid SM2应用ID
     * @param sm2Alias SM2持久化别名
     * @return 公钥密文
     * @throws WCSPException 异常
     */
    byte[] generateKeyPairSM2(String sm2Appid,String sm2Alias) throws WCSPException;

    /**
     * 数字信封：SM2加密并使用SM4加密SM2公钥
     * @param sm2Appid SM2应用ID
     * @param sm2Alias SM2持久化别名
     * @param plainData 明文数据
     * @return 密文
     * @throws WCSPException 异常
     */
    byte[] encryptDataSM2(String sm2Appid,String sm2Alias,byte[] plainData) throws WCSPException;

    /**
     * 数字信封：SM4解密并使用SM2解密
     * @param sm2Appid SM2应用ID
     * @param sm2Alias SM2持久化别名
     * @param encryptedCipher 公钥密文
     * @return 解密后的公钥原文
     * @throws WCSPException 异常
     */
    byte[] decryptDataSM2(String sm2Appid,String sm2Alias,byte[] encryptedCipher) throws WCSPException;

    /**
     * 签名SM2摘要
     * @param sm2Appid SM2应用ID
     * @param sm2Alias SM2持久化别名
     * @param digestHash 经过SM3散列算法的数据摘要
     * @return 加密过的签名
     * @throws NoSuchAlgorithmException 异常
     * @throws WCSPException 异常
     */
    byte[] signHashSM2(String sm2Appid,String sm2Alias,byte[]digestHash)throws  WCSPException;

    /**
     * 验证SM2摘要签名
     * @param sm2Appid SM2应用ID
     * @param sm2Alias SM2持久化别名
     * @param digestHash 经过SM3散列算法的数据摘要
     * @param encryptedSign 加密过的签名
     * @return 验证结果
     * @throws InvalidParameterException 异常
     * @throws NoSuchAlgorithmException 异常
     * @throws WCSPException 异常
     */
    boolean verifyHashSM2(String sm2Appid,String sm2Alias,byte[]digestHash, byte[]encryptedSign)throws  WCSPException;

    /**
     * 获取SM2公钥
     * @param sm2Appid SM2应用ID
     * @param sm2Alias SM2持久化别名
     * @return 公钥密文
     * @throws WCSPException 异常
     */
    byte[] exportPublicKeySM2(String sm2Appid,String sm2Alias) throws WCSPException;

    /**
     * 生成RSA密钥对
     * @param rsaAppid RSA应用ID
     * @param rsaAlias RSA持久化别名
     * @param keyBits 加密位数
     * @param exponent 指数 3或65537
     * @return 公钥
     * @throws WCSPException 异常
     */
    byte[] generateKeyPairRSA(String rsaAppid,String rsaAlias,KeyBits keyBits,RSAExponent exponent) throws WCSPException;

    /**
     * 数字信封：RSA加密
     * @param rsaAppid RSA应用ID
     * @param rsaAlias RSA持久化别名
     * @param padding 填充模式
     * @param dataToEncrypt 待加密数据(备注:PKCS1Padding模式下，明文长度不超过117)
     * @return 加密数据
     * @throws WCSPException 异常
     */
    byte[] encryptDataRSA(String rsaAppid,String rsaAlias,AlgorithmPadding padding,byte[] dataToEncrypt) throws WCSPException;

    /**
     * 数字信封：解密RSA加密数据
     * @param rsaAppid RSA应用ID
     * @param rsaAlias RSA持久化别名
     * @param padding 填充模式
     * @param  dataEncrypted 加密数据
     * @return 解密数据
     * @throws WCSPException 异常
     */
    byte[] decryptDataRSA(String rsaAppid,String rsaAlias,AlgorithmPadding padding,byte[] dataEncrypted) throws WCSPException;

    /**
     * 签名RSA摘要
     * @param rsaAppid RSA应用ID
     * @param rsaAlias RSA持久化别名
     * @param digestHash 数据摘要(备注：采用SHA1算法获取摘要)
     * @return 签名
     * @throws WCSPException 异常
     */
    byte[] signHashRSA(String rsaAppid,String rsaAlias,byte[]digestHash)throws  WCSPException;

    /**
     * 验签RSA摘要
     * @param rsaAppid RSA应用ID
     * @param rsaAlias RSA持久化别名
     * @param digestHash 数据摘要(备注：采用SHA1算法获取摘要)
     * @param signature 签名
     * @return 验证结果
     * @throws InvalidParameterException 异常
     * @throws NoSuchAlgorithmException 异常
     * @throws WCSPException 异常
     */
    boolean verifyHashRSA(String rsaAppid,String rsaAlias, byte[]digestHash, byte[]signature)throws  WCSPException;

    /**
     * 获取RSA公钥
     * @param rsaAppid RSA应用ID
     * @param rsaAlias RSA持久化别名
     * @return 公钥
     * @throws WCSPException 异常
     */
    byte[] exportPublicKeyRSA(String rsaAppid,String rsaAlias) throws WCSPException;

    /**
     * 生成一段随机数
     * @param length 随机数位数
     * @return 随机数
     */
    byte[] generateRandom(int length) throws WCSPException;

    /**
     * 生成并导出工作密钥
     * @param appId 应用ID
     * @param alias 原服务持久化别名
     * @param keyType 密钥类型
     * @param keyScheme 密钥结构
     * @param isStore 是否存储(1:存储 0:临时)
     * @param checkValue 输出校验值
     * @return 工作密钥(LMK加密)
     * @throws WCSPException 异常
     */
    WrappedKeyDataHolder generateAndExportWorkkey(String appId, String alias, KeyType keyType, KeyScheme keyScheme, byte[] publicKey, int isStore, int extra) throws WCSPException;

    /**
     * 转加密工作密钥并导入
     * @param appId 原服务应用ID
     * @param alias 原服务持久化别名
     * @param targetAppId 目标密钥分配服务应用ID
     * @param targetAlias 目标密钥持久化别名
     * @param keyType 密钥类型
     * @param keyScheme 密钥结构
     * @param keyData 加密工作密钥(LMK加密)
     * @param checkValue 密钥校验数据
     * @param isStore 是否存储(1:存储 0:临时)
     * @param extra 可选参数
     * @return 源服务的校验值
     * @throws WCSPException 异常
     */
    WrappedKeyDataHolder transformWorkkeyAndImport(String appId,String alias,String targetAppId,String targetAlias,KeyType keyType,KeyScheme keyScheme,byte[]keyData,byte[]checkValue,int isStore,int extra) throws WCSPException;

    /**
     * 使用SM2私钥解密然后使用源对称密钥进行加密并使用目标密钥进行解密然后使用SM4密钥加密
     * @param sm2AppId SM2应用ID
     * @param sm2Alias SM2持久化别名
     * @param targetAppId 目标对称密钥分配服务应用ID
     * @param targetAlias 目标对称密钥持久化别名
     * @param keyType 密钥类型
     * @param padding 目标密钥分配服务填充模式
     * @param iv 目标密钥分配服务初始向量
     * @param cipherData 加密数据
     * @return 转加密后的密文
     * @throws WCSPException 异常
     */
    byte[] transformAsym2Symm(String sm2AppId,String sm2Alias,String targetAppId,String targetAlias,KeyType keyType,AlgorithmMode mode,byte[] iv,AlgorithmPadding padding,byte[] cipherData) throws WCSPException;

    /**
     * 使用公钥对数据进行SM2加密
     * @param publicKey 公钥 HEAD + (64 + 32) * 2OctetBitSize
     * @param plainData 明文数据
     * @return 密文
     * @throws WCSPException 异常
     */
    byte[] encryptSm2ByPublicKey(byte[] publicKey, byte[] plainData) throws WCSPException;

    /**
     * 使用公钥验证摘要签名
     * @param publicKey 公钥 HEAD + (64 + 32) * 2OctetBitSize
     * @param digestHash 经过SM3散列算法的数据摘要
     * @param encryptedSign 加密过的签名
     * @return 验证结果
     * @throws WCSPException 异常
     */
    boolean verifySm2ByPublicKey(byte[] publicKey, byte[] digestHash, byte[] encryptedSign) throws WCSPException;


    /**
     * 获取指定算法的PIN哈希值
     * @param zpkAppId zpk应用id
     * @param zpkAlias zpk持久化别名
     * @param zpkAlg zpk密钥算法
     * @param pan pin
     * @param pinBlockFormat PIN Block 格式
     * @param pinBlock PinBlock
     * @param specifyAlg 指定PIN哈希值算法
     * @return 散列值(LMK)
     * @throws WCSPException 异常
     */
    byte[] convertPinHash(String zpkAppId,String zpkAlias,Algorithm zpkAlg,String pan,PINBlockFormat pinBlockFormat,byte[] pinBlock,Algorithm specifyAlg,byte[]random) throws WCSPException;

    /**
     * PIN转加密校验：将源PINBlock转加密成目标PINBlock，并判断目标PINBlock与短信中的PINBlock是否一致
     * @param zpkAppId zpk应用id
     * @param zpkAlias zpk持久化别名
     * @param zpkAlg zpk密钥算法
     * @param pan pin
     * @param pinBlockFormat PIN Block 格式
     * @param pinBlock PinBlock
     * @param targetZpkAppId 目标zpk应用id
     * @param targetZpkAlias zpk持久化别名
     * @param targetPan 目标pin
     * @param targetZpkAlg 目标zpk密钥算法
     * @param targetPinBlockFormat 目标PIN Block 格式
     * @param checkWords 弱密码表
     * @return 散列值(LMK)
     * @throws WCSPException 异常
     */
    byte[] convertPinWithCheck(String zpkAppId,String zpkAlias,Algorithm zpkAlg,PINBlockFormat pinBlockFormat,String pan,byte[] pinBlock,String checkWords,String targetZpkAppId,String targetZpkAlias,Algorithm targetZpkAlg,PINBlockFormat targetPinBlockFormat,String targetPan) throws WCSPException;

    /**
     * 转加密PinBlock
     * @param sm2AppId SM2应用ID
     * @param sm2Alias SM2持久化别名
     * @param targetZpkAppId 目标zpk应用id
     * @param targetZpkAlias 目标zpk持久化别名
     * @param padding 填充模式
     * @param pinBlock pinBlock
     * @return 散列值(LMK)
     * @throws WCSPException 异常
     */
    byte[] convertPinBlock(String sm2AppId,String sm2Alias,String targetZpkAppId,String targetZpkAlias,AlgorithmPadding padding,byte[] pinBlock) throws WCSPException;

    /**
     * 生成数据验证密钥(DVS)生成下一级密钥
     * @param desType 算法
     * @param zmkAppId 上一级密钥应用id
     * @param zmkAlias 上一级密钥持久化别名
     * @param keySource 密钥来源
     * @param dvfAlgFlag 分散算法标识
     * @param dvfNum 分散级数
     * @param dvfFactor 分散因子
     * @param key2AppId 下一级密钥应用id
     * @param key2Alias 下一级密钥持久化别名
     * @param keySource2 密钥2来源
     * @param dvfAlgFlag2 下一级分散算法标识
     * @param dvfNum2 下一级分散级数
     * @return 散列值(LMK)
     * @throws WCSPException 异常
     */
    WrappedKeyDataHolder generateDvsKey(Algorithm desType, String zmkAppId,String zmkAlias,KeyType keySource,int dvfAlgFlag,int dvfNum,byte[] dvfFactor, String key2AppId,String key2Alias,KeyType keySource2,int dvfAlgFlag2,int dvfNum2,byte[] dvfFactor2) throws WCSPException;

    /**
     * 验证ARQC，并生成ARPC
     * @param zakAppId zak应用id
     * @param zakAlias zak持久化别名
     * @param desType 算法
     * @param icCardType IC卡类型
     * @param cardDvfFactor 卡片分散因子
     * @param sessionDvfFactor 会话分散因子
     * @param arqcData 计算ARQC的数据
     * @param arqc arqc
     * @param arc arc
     * @return arpc
     * @throws WCSPException 异常
     */
    byte[] checkAndGenerateArpc(String zakAppId,String zakAlias,Algorithm desType,int icCardType,byte[] cardDvfFactor,byte[] sessionDvfFactor,byte[] arqcData,byte[] arqc,byte[] arc) throws WCSPException;

    /**
     * 验证ARQC
     * @param zakAppId zak应用id
     * @param zakAlias zak持久化别名
     * @param desType 算法
     * @param icCardType IC卡类型
     * @param cardDvfFactor 卡片分散因子
     * @param sessionDvfFactor 会话分散因子
     * @param arqcData 计算ARQC的数据
     * @param arqc arqc
     * @return 验证结果
     * @throws WCSPException 异常
     */
    boolean checkArqc(String zakAppId,String zakAlias,Algorithm desType,int icCardType,byte[] cardDvfFactor,byte[] sessionDvfFactor,byte[] arqcData,byte[] arqc) throws WCSPException;
    /**
     * 计算MAC
     * @param zakAppId zak应用id
     * @param zakAlias zpk持久化别名
     * @param keyType 密钥类型
     * @param icCardType IC卡类型
     * @param desType 算法类型
     * @param cardDvfFactor 卡片分散因子
     * @param plainData 待计算数据
     * @return 散列值(LMK)
     * @throws WCSPException 异常
     */
    byte[] generateCardMac(String zakAppId,String zakAlias,KeyType keyType,Algorithm desType,int icCardType,byte[] cardDvfFactor,byte[] sessionDvfFactor,byte[] plainData)  throws WCSPException;

    /**
     * 加密数据
     * @param zekAppId 加密机ZEK应用ID
     * @param zekAlias 加密机ZEK值
     * @param desType 算法类型
     * @param desMode 加密模式
     * @param icCardType IC卡类型
     * @param cardDvfFactor 卡片分散因子
     * @param sessionDvfFactor 会话分散因子
     * @param iv 初始向量
     * @param plainData 原始数据
     * @return 加密值
     * @throws WCSPException 异常
     */
    byte[] encryptCardData(String zekAppId,String zekAlias,Algorithm desType,AlgorithmMode desMode,int icCardType,byte[] cardDvfFactor,byte[] sessionDvfFactor,byte[] iv,byte[] plainData)  throws WCSPException;

    /**
     * 解密数据
     * @param zekAppId 加密机ZEK应用ID
     * @param zekAlias 加密机ZEK值
     * @param desType 算法类型
     * @param desMode 加密模式
     * @param icCardType IC卡类型
     * @param sessionDvfFactor 会话分散因子
     * @param cardDvfFactor 卡片分散因子
     * @param iv 初始向量
     * @param cipherData 加密数据
     * @return 解密值
     * @throws WCSPException 异常
     */
    byte[] decryptCardData(String zekAppId,String zekAlias,Algorithm desType,AlgorithmMode desMode,int icCardType,byte[] cardDvfFactor,byte[] sessionDvfFactor,byte[] iv,byte[] cipherData)  throws WCSPException;

    /**
     * 生成CVN
     * @param zekAppId 加密机ZEK应用ID
     * @param zekAlias ZEK值
     * @param desType 算法类型
     * @param pan PAN
     * @param expiryDate 到期日期
     * @param serviceCode 服务代码
     * @return 散列值
     * @throws WCSPException 异常
     */
    byte[] generateCvn(String zekAppId,String zekAlias,Algorithm desType,String pan,String serviceCode,String expiryDate)  throws WCSPException;

    /**
     * 验证CVN
     * @param zekAppId 加密机ZEK应用ID
     * @param zekAlias ZEK值
     * @param desType 算法类型
     * @param pan PAN
     * @param expiryDate 到期日期
     * @param serviceCode 服务代码
     * @return 应答码
     * @throws WCSPException 异常
     */
    boolean verifyCVN(String zekAppId,String zekAlias,Algorithm desType,String pan,String serviceCode,String expiryDate,String cvn)  throws WCSPException;

    /**
     * 签名SM2P1摘要
     * @param sm2Appid SM2应用ID
     * @param sm2Alias SM2持久化别名
     * @param digestHash 数据摘要
     * @return 签名
     * @throws NoSuchAlgorithmException 异常
     * @throws WCSPException 异常
     */
    byte[] signHashSM2P1(String sm2Appid,String sm2Alias,byte[]digestHash)throws  WCSPException;

    /**
     * 验证SM2P1摘要签名
     * @param publicKey 公钥
     * @param digestHash 经过SM3散列算法的数据摘要
     * @param encryptedSign 加密过的签名
     * @return 验证结果
     * @throws InvalidParameterException 异常
     * @throws NoSuchAlgorithmException 异常
     * @throws WCSPException 异常
     */
    boolean verifyHashSM2P1(byte[] publicKey,byte[]digestHash, byte[]encryptedSign)throws  WCSPException;

    /**
     * 签名SM2P1
     * @param sm2Appid SM2应用ID
     * @param sm2Alias SM2持久化别名
     * @param rawData 待签名数据
     * @param publicKey 公钥
     * @return 签名
     * @throws NoSuchAlgorithmException 异常
     * @throws WCSPException 异常
     */
    byte[] signSM2P1(String sm2Appid,String sm2Alias,byte[]publicKey,byte[]rawData)throws  WCSPException;

    /**
     * 验证SM2P1签名
     * @param publicKey 公钥
     * @param rawData 待验证数据
     * @param encryptedSign 加密过的签名
     * @return 验证结果
     * @throws InvalidParameterException 异常
     * @throws NoSuchAlgorithmException 异常
     * @throws WCSPException 异常
     */
    boolean verifySM2P1(byte[] publicKey,byte[]rawData, byte[]encryptedSign)throws  WCSPException;

    /**
     * 签名SM2P7摘要
     * @param sm2Appid SM2应用ID
     * @param sm2Alias SM2持久化别名
     * @param hashData 数据摘要
     * @param signerCertificate 签名者证书
     * @return 签名
     * @throws NoSuchAlgorithmException 异常
     * @throws WCSPException 异常
     */
    byte[] signHashSM2P7(String sm2Appid,String sm2Alias,byte[]signerCertificate,byte[]hashData)throws  WCSPException;

    /**
     * 验证SM2P7摘要签名
     * @param signatureData 签名数据
     * @param hashData 原始摘要
     * @return 验证结果
     * @throws InvalidParameterException 异常
     * @throws NoSuchAlgorithmException 异常
     * @throws WCSPException 异常
     */
    boolean verifyHashSM2P7(byte[] hashData,byte[]signatureData)throws  WCSPException;
    /**
     * 签名SM2P7
     * @param sm2Appid SM2应用ID
     * @param sm2Alias SM2持久化别名
     * @param plainData 原始数据
     * @param signerCertificate 签名者证书
     * @return 签名
     * @throws NoSuchAlgorithmException 异常
     * @throws WCSPException 异常
     */
    byte[] signSM2P7(String sm2Appid,String sm2Alias,byte[]signerCertificate,byte[]plainData,boolean attach)throws  WCSPException;

    /**
     *  验证SM2P7签名
     * @param publicKey 公钥
     * @param rawData 待验证数据
     * @param encryptedSign 加密过的签名
     * @param signerCertificate 签名者证书
     * @return 验证结果
     */
    boolean verifySM2P7(byte[] rawData,byte[]encryptedSign, byte[]publicKey,byte[]signerCertificate);


    /**
     * 验证SM2P7签名
     * @param publicKey 公钥
     * @param signerCertificate 签名者证书
     * @param encryptedSign 加密过的签名
     * @return 验证结果
     */
    boolean verifySM2P7(byte[] encryptedSign, byte[]publicKey, byte[]signerCertificate);

    /**
     * 软密验证在磁条卡上使用旧算法的密码
     * @param zpkAppId ZPK应用ID
     * @param zpkAlias ZPK持久化别名
     * @param pinLength PIN实际长度
     * @param pinBlock 软密上生成的PIN Block
     * @param pan PAN
     * @param offset PIN Offset
     * @param pin PIN码
     * @param offsetLength 旧算法PVK PIN Offset长度
     * @return 是否符合数据，符合返回true，不符合返回false
     * @throws InvalidParameterException 异常
     * @throws NoSuchAlgorithmException 异常
     * @throws WCSPException 异常
     */
    boolean zOldSystemSoftVerifyPIN(String zpkAppId,String zpkAlias,int pinLength,String pin,byte[] pinBlock,String pan,int offsetLength) throws WCSPException;


    /**
     * 软密加密PIN
     * @param pin 明文密码
     * @return PIN Block
     * @throws InvalidParameterException 异常
     * @throws NoSuchAlgorithmException 异常
     * @throws WCSPException 异常
     */
    byte[] zEncryptPIN(String pin) throws WCSPException;

    /**
     * 软密转加密PIN
     * @param zpkAppId ZPK应用ID
     * @param zpkAlias ZPK持久化别名
     * @param pinLength PIN实际长度
     * @param pinBlock 软密上生成的PIN Block
     * @param pan PAN
     * @param targetFmt 目标PIN Block格式
     * @return PIN Block
     * @throws InvalidParameterException 异常
     * @throws NoSuchAlgorithmException 异常
     * @throws WCSPException 异常
     */
    byte[] zTransformPIN(String zpkAppId,String zpkAlias,int pinLength,byte[] pinBlock,String pan,int targetFmt) throws WCSPException;

    /**
     * 联模计算CVN
     * @param data 数据
     * @return cvn
     * @throws InvalidParameterException 异常
     * @throws NoSuchAlgorithmException 异常
     * @throws WCSPException 异常
     */
    byte[] zCalculateCVN(byte[] data, int version) throws WCSPException;

    /**
     * 按密钥索引转加密工作密钥
     */
    byte[] transformWorkKeyByIndex(byte[] keyData,int srcKeyIndex,byte[] srcPassword,byte[] macData,int dstKeyIndex,byte[] dstPassword) throws WCSPException;

    /**
     * 转加密工作密钥
     *  返回值：转密钥
     * @param srcAppid 源密钥应用id
     * @param srcPdkAlias 源密钥持久化别名
     * @param macData macData
     * @param desAppid 目标密钥应用id
     * @param desAlias 目标密钥持久化别名
     * @return 转密钥
     * @throws InvalidParameterException 异常
     * @throws NoSuchAlgorithmException 异常
     * @throws WCSPException 异常
     */
    byte[] transformWorkKey(byte[] keyData,String srcAppid,String srcPdkAlias,byte[] macData,String desAppid,String desAlias) throws WCSPException;

    /**
     * 生成证书请求
     * @param pfxAppId pfx应用id
     * @param pfxAlias pfx持久化别名
     * @param dName 证书主题名称
     * @return 证书请求
     */
    byte[] buildPKCS10CSRequest(String pfxAppId,String pfxAlias,X501DName dName);

}
