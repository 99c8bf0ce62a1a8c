package cn.com.brineza.wcspsdk.impl.base;

import static cn.com.brineza.wcspsdk.impl.base.Utils.WCSP_CHECK;
import static cn.com.brineza.wcspsdk.impl.base.Utils.WCSP_LOG_D;

import cn.com.brineza.wcspsdk.WCSPException;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

/** 密码服务模块相关接口实现 1 */
public final class WCSPCO1 {

  public static final int WCSP_CO_SGD_SM3 = 1; /**< SM3算法的OID   */

  /**
   * In hex these identifiers are 0x401 for ECB, 0x402 for CBC and 0x410 for MAC.
   */
  public static final int WCSP_CO_SGD_SM4_ECB =
      1025; /**< SM4算法ECB模式的OID ECB：电码本(Electronic Code Book)   */
  public static final int WCSP_CO_SGD_SM4_CBC =
      1026; /**< SM4算法CBC模式的OID  CBC：密码分组链接(Cipher Block Chaining)   */
  public static final int WCSP_CO_SGD_SM4_MAC = 1040; /**< 基于SM4算法的MAC算法的OID   */

  /**
   * The SM2 identifiers share one high half. The low bits mark the variant: 0x100 for the base
   * algorithm, then one bit each for signing, key exchange and encryption.
   */
  public static final int WCSP_CO_SGD_SM2 = 0x00020100; /**< SM2算法   */
  public static final int WCSP_CO_SGD_SM2_1 =
      0x00020200; /**< SM2签名算法 （SM2签名+SM3摘要）   */
  public static final int WCSP_CO_SGD_SM2_2 = 0x00020400; /**< SM2密钥交换协议   */
  public static final int WCSP_CO_SGD_SM2_3 = 0x00020800; /**< SM2非对称加密算法   */
  /**
   * The SM9 identifiers follow the same bit pattern as the SM2 ones under a different high half.
   */
  public static final int WCSP_CO_SGD_SM9 = 0x00040100; /**< SM9算法   */
  public static final int WCSP_CO_SGD_SM9_1 =
      0x00040200; /**< SM9签名算法 （SM9签名算法+SM3摘要）   */
  public static final int WCSP_CO_SGD_SM9_2 = 0x00040400; /**< SM9密钥交换协议   */
  public static final int WCSP_CO_SGD_SM9_3 = 0x00040800; /**< SM9非对称加密算法   */
  /**
   * This is the SM9 encryption identifier with the lowest bit set (0x00040800 | 1).
   */
  public static final int WCSP_CO_SGD_SM9_3_ECB =
      0x00040801; /**< SM9非对称加密算法ECB模式   */

  public static final int WCSP_CO_PADDING_NO = 0x00000000; /**< 不填充。 */
  public static final int WCSP_CO_PADDING_PKCS7 =
      0x00000001; /**< PKCS#7 填充算法。
 */

  public static final int WCSP_CO_USAGE_SIGN = 0x00000000; /**< 签名用途。 */
  public static final int WCSP_CO_USAGE_ENC =
      0x00000001; /**< 加密用途 */

  public static final int WCSP_CO_SM4_KEY_LENGTH = 16; /**< SM4密钥长度 */

  public static final int WCSP_CO_SM2_PUBLIC_KEY_LENGTH = 132; /**< SM2公钥长度 */
  public static final int WCSP_CO_SM2_PRIVATE_KEY_LENGTH = 68; /**< SM2私钥长度 */

  public static final int WCSP_CO_SM3_DIGEST_LENGTH = 32; /**< SM3摘要长度 */

  public static final int WCSP_CO_SM4_BLOCK_LENGTH = 16; /**< SM4加密块长度 */

  public static final int WCSP_CO_SM2_SIGNATURE_LENGTH = 128; /**< SM2签名长度 */

  public static final int WCSP_CO_SM2_CIPHER_HEADER_LENGTH =
      164; /**< SM2加密头长度 */

  /**
   * 1023 is one less than 1024.
   */
  public static final int WCSP_CO_MAX_SHORT_DATA_LENGTH = 1023; /**< 数据类接口短数据的最大长度 */

  /**
   * 64512 is 63 × 1024.
   */
  public static final int WCSP_CO_MAX_DATA_LENGTH = 64512; /**< 数据类接口最大数据的长度 */

  /**
   * 校验PIN码
   *
   * @param pin PIN码。
   */
  public static void WCSP_CO1_VerifyPin(long hCOService, String pin) throws WCSPException {
    // The PIN is never written to the log. A fixed mask stands in for it, so debug logging cannot
    // leak it.
    WCSP_LOG_D("IN hCOService[{}{}] pin[{}]", "0x", hCOService, "******");
    Pointer jnahCOService = new Pointer(hCOService);

    // Native.toByteArray encodes with JNA's default string encoding and appends a terminating zero
    // byte. The size therefore covers the encoded PIN plus its NUL, and setString below writes
    // exactly that many bytes. An empty PIN still gives a size of 1, which matters because JNA's
    // Memory rejects a size of zero.
    int PIN_SIZE = Native.toByteArray(pin).length;
    // The buffer is sized exactly, with no slack. If the encoding used here and the one used by
    // setString ever differ, the string write can overrun the allocation.
    Memory jnaMemory = new Memory(PIN_SIZE);
    long offset = 0;
    Pointer jnaPIN = jnaMemory.share(offset, PIN_SIZE);
    // JNA does not zero Memory on allocation. Clearing first means no leftover heap bytes sit in
    // the buffer handed to the native side.
    jnaPIN.clear(PIN_SIZE);
    jnaPIN.setString(0, pin);

    WCSP_CHECK(JNAWCSPSDK.WCSP_CO_VerifyPin(jnahCOService, jnaPIN));
  }

  /**
   * 生成指定算法的密钥对
   *
   * @param hCOService 密码服务句柄。
   * @param algorithmId 密钥对应的算法标识。
   * @param name 容器名称。
   */
  public static void WCSP_CO1_GenerateKeyPair(long hCOService, int algorithmId, String name)
      throws WCSPException {
    WCSP_LOG_D("IN hCOService[{}{}] algorithmId[{}{}] name[{}]", "0x", hCOService, "0x", algorithmId, name);
    Pointer jnahCOService = new Pointer(hCOService);
    // As with the PIN, this size includes the trailing NUL. An empty container name yields a
    // one-byte buffer holding only the terminator.
    int NAME_SIZE = Native.toByteArray(name).length;
    Memory jnaMemory = new Memory(NAME_SIZE);
    long offset = 0;
    Pointer jnaName = jnaMemory.share(offset, NAME_SIZE);
    jnaName.clear(NAME_SIZE);
    jnaName.setString(0, name);

    WCSP_CHECK(
        JNAWCSPSDK.WCSP_CO_GenerateKeyPair(jnahCOService, algorithmId, jnaName));
  }

  /**
   * 导入加保护的密钥对
   *
   * @param hCOService 密码服务句柄。
   * @param algorithmId 密钥对应的算法标识。
   * @param hDeprotectionKey 密钥解保护密钥句柄。
   * @param envelopedKeyPairData 加保护密钥对数据。
   */
  public static void WCSP_CO1_ImportKeyPair(
      long hCOService,
      int algorithmId,
      long hDeprotectionKey,
      final byte[] envelopedKeyPairData)
      throws WCSPException {
    WCSP_LOG_D(
        "IN hCOService[{}{}] algorithmId[{}{}] hDeprotectionKey[{}{}] envelopedKeyPairData[{}]",
        "0x",
        hCOService,
        "0x",
        algorithmId,
        "0x",
        hDeprotectionKey,
        envelopedKeyPairData);
    Pointer jnahCOService = new Pointer(hCOService);
    Pointer jnahDeprotectionKey = new Pointer(hDeprotectionKey);

    // The native side gets the length explicitly rather than relying on a terminator, because key
    // material may contain zero bytes. An empty array gives a size of zero, and JNA's Memory
    // constructor throws IllegalArgumentException for that before any native call.
    int KEYPAIRDATA_SIZE = envelopedKeyPairData.length;
    Memory jnaMemory = new Memory(KEYPAIRDATA_SIZE);
    long offset = 0;
    Pointer jnaEnvelopedKeyPairData = jnaMemory.share(offset, KEYPAIRDATA_SIZE);
    jnaEnvelopedKeyPairData.write(0, envelopedKeyPairData, 0, KEYPAIRDATA_SIZE);

    WCSP_CHECK(
        JNAWCSPSDK.WCSP_CO_ImportKeyPair(
            jnahCOService, algorithmId, jnahDeprotectionKey, jnaEnvelopedKeyPairData, KEYPAIRDATA_SIZE));
  }

  /**
   * 导出指定公钥的值
   *
   * @param hPublicKey 公钥句柄。
   * @param pPublicKeyData 返回公钥二进制值。
   */
  public static void WCSP_CO1_ExportPublicKey(long hPublicKey, byte[][] pPublicKeyData)
      throws WCSPException {
    WCSP_LOG_D("IN hPublicKey[{}{}]", "0x", hPublicKey);
    // The caller supplies an array of at least one element, and the result is returned in element
    // 0. If WCSP_CHECK throws, the OUT log line is skipped and element 0 keeps whatever the native
    // call left there.
    WCSP_CHECK(JNIWCSPCO.WCSP_CO_ExportPublicKey(hPublicKey, pPublicKeyData));
    WCSP_LOG_D("OUT publicKeyData[{}]", (Object) pPublicKeyData[0]);
  }

  /**
   * 向密钥管理系统申请密钥，在设备中产生会话密钥
   *
   * @param hCOService 密码服务句柄。
   * @param algorithmId 密钥对应的算法标识。
   * @param secretKeyId 待协商密钥 ID。
   * @param phSecretKey 返回导入的密钥句柄。
   */
  public static void WCSP_CO1_ImportSessionKeyFromKms(
      long hCOService, int algorithmId, String secretKeyId, long[] phSecretKey)
      throws WCSPException {
    WCSP_LOG_D("IN hCOService[{}{}] algorithmId[{}{}] secretKeyId[{}]", "0x", hCOService, "0x", algorithmId, secretKeyId);
    // The new secret key handle comes back in phSecretKey[0], which therefore needs at least one
    // element.
    WCSP_CHECK(JNIWCSPCO.WCSP_CO_ImportSessionKeyFromKms(hCOService, algorithmId, secretKeyId, phSecretKey));
    WCSP_LOG_D("OUT hSecretKey[{}{}]", "0x", phSecretKey[0]);
  }

  /**
   * 使用指定密钥对指定密钥加密
   *
   * @param hDeprotectionKey 解保护密钥句柄。
   * @param wrappedKeyData 加保护密钥数据。
   * @param hProtectionKey 保护密钥句柄。
   * @param pWrappedKeyData 返回保护过密钥密文。
   */
  public static void WCSP_CO1_WrapKey(
      long hDeprotectionKey, byte[] wrappedKeyData, long hProtectionKey, byte[][] pWrappedKeyData)
      throws WCSPException {
    WCSP_LOG_D("IN hDeprotectionKey[{}{}] wrappedKeyData[{}] hProtectionKey[{}{}]", "0x", hDeprotectionKey,wrappedKeyData, hProtectionKey);
    WCSP_CHECK(JNIWCSPCO.WCSP_CO_WrapKey(hDeprotectionKey, wrappedKeyData, hProtectionKey, pWrappedKeyData));
    WCSP_LOG_D("OUT wrappedKeyData[{}{}]", "0x", pWrappedKeyData[0]);
  }

  /**
   * 关闭密钥句柄
   *
   * @param hKey 被关闭的密钥句柄。
   */
  public static void WCSP_CO1_CloseHandle(long hKey) throws WCSPException {
    WCSP_LOG_D("IN hKey[{}{}]", "0x", hKey);
    // The handle passed here is a key handle, such as the one returned by ImportSessionKeyFromKms.
    WCSP_CHECK(JNIWCSPCO.WCSP_CO_CloseHandle(hKey));
  }

  /**
   * 非对称加密，该函数每次只对一个块（分组）的数据加密。
   *
   * @param hPublicKey 公钥句柄。
   * @param data 待加密的数据，长度不超过255字节。
   * @param pEncData 返回加密后的数据。
   */
  public static void WCSP_CO1_AsymEncrypt(long hPublicKey, final byte[] data, byte[][] pEncData)
      throws WCSPException {
    // Only one block is encrypted per call, so input over 255 bytes is refused here rather than
    // split. An empty array passes the check, and a null array throws NullPointerException at the
    // length access.
    if (data.length > 255) {
      throw new WCSPException("Input data is too long");
    }
    WCSP_LOG_D("IN hPublicKey[{}{}] data[{}]", "0x", hPublicKey, data);
    WCSP_CHECK(JNIWCSPCO.WCSP_CO_AsymEncrypt(hPublicKey, data, pEncData));
    WCSP_LOG_D("OUT encData[{}]", (Object) pEncData[0]);
  }

  /**
   * 非对称解密，该函数每次只对一个块（分组）的数据解密。
   *
   * @param hPrivateKey 私钥句柄。
   * @param encData 待解密的数据，长度不超过419字节。
   * @param pData 返回解密后的数据。
   */
  public static void WCSP_CO1_AsymDecrypt(
      long hPrivateKey, final byte[] encData, byte[][] pData) throws WCSPException {
    // The limit 419 is the encrypt limit of 255 plus WCSP_CO_SM2_CIPHER_HEADER_LENGTH of 164 (255
    // + 164 = 419). This is the largest ciphertext the one-block encrypt can produce. The check
    // runs before logging, so oversized input is neither logged nor passed to native code.
    if (encData.length > 419) {
      throw new WCSPException("Input data is too long");
    }
    WCSP_LOG_D("IN hPrivateKey[{}{}] encData[{}]", "0x", hPrivateKey, encData);
    WCSP_CHECK(JNIWCSPCO.WCSP_CO_AsymDecrypt(hPrivateKey, encData, pData));
    WCSP_LOG_D("OUT data[{}]", (Object) pData[0]);
  }

  /**
   * 对称加密。该函数对数据一次性加密。
   *
   * @param hSecretKey 密钥句柄。
   * @param iv 初始化向量。
   * @param paddingType 填充方法： 0不填充，1PKCS7 填充算法。
   * @param data 待加密的数据。
   * @param pEncData 返回加密后的数据。
   */
  public static void WCSP_CO1_SymmEncrypt(
      long hSecretKey, final byte[] iv, int paddingType, final byte[] data, byte[][] pEncData)
      throws WCSPException {
    WCSP_LOG_D("IN hSecretKey[{}{}] iv[{}] paddingType[{}] data[{}]", "0x", hSecretKey,iv, paddingType, data);
    WCSP_CHECK(JNIWCSPCO.WCSP_CO_SymmEncrypt(hSecretKey, iv, paddingType, data, pEncData));
    WCSP_LOG_D("OUT encData[{}]", (Object) pEncData[0]);
  }

  /**
   * 对称解密。该函数对数据一次性解密。
   *
   * @param hSecretKey 密钥句柄。
   * @param iv 初始化向量。
   * @param paddingType 填充方法： 0不填充，1PKCS7 填充算法。
   * @param encData 待解密数据。
   * @param pData 返回解密后的明文
   */
  public static void WCSP_CO1_SymmDecrypt(
      long hSecretKey, final byte[] iv, int paddingType, final byte[] encData, byte[][] pData)
      throws WCSPException {
    WCSP_LOG_D("IN hSecretKey[{}{}] iv[{}] paddingType[{}] encData[{}]", "0x", hSecretKey,iv, paddingType, encData);
    WCSP_CHECK(JNIWCSPCO.WCSP_CO_SymmDecrypt(hSecretKey, iv, paddingType, encData, pData));
    WCSP_LOG_D("OUT data[{}]", (Object) pData[0]);
  }

  /**
   * 分组加密，初始化，可多次调用update函数加密数据，最后调用final完成加密过程。
   * @param hSecretKey 密钥句柄。
   * @param iv 初始化向量。
   * @param paddingType 填充方法： 0不填充，1PKCS7 填充算法。
   * @param phContext 上下文句柄，用于update和final方法。
   */
  public static void WCSP_CO1_SymmEncryptInit(
      long hSecretKey, final byte[] iv, int paddingType, long[] phContext) throws WCSPException {
    WCSP_LOG_D("IN hSecretKey[{}{}] iv[{}] paddingType[{}]", "0x", hSecretKey, iv, paddingType);
    // The context handle returned in phContext[0] is the one to pass to the matching update and
    // final calls.
    WCSP_CHECK(JNIWCSPCO.WCSP_CO_SymmEncryptInit(hSecretKey, iv, paddingType, phContext));
    WCSP_LOG_D("OUT hContext[{}{}]", "0x", phContext[0]);
  }

  /**
   * 分组加密，更新。
   * @param hContext 加密运算上下文句柄。
   * @param data 待加密的数据。
   * @param pEncData 返回加密后的数据。
   */
  public static void WCSP_CO1_SymmEncryptUpdate(long hContext, final byte[] data, byte[][] pEncData)
      throws WCSPException {
    WCSP_LOG_D("IN hContext[{}{}] data[{}]", "0x", hContext, data);
    WCSP_CHECK(JNIWCSPCO.WCSP_CO_SymmEncryptUpdate(hContext, data, pEncData));
    WCSP_LOG_D("OUT encData[{}]", (Object) pEncData[0]);
  }

  /**
   * 分组加密，结束。
   * @param hContext 加密运算上下文句柄。
   * @param pEncData 返回加密后的数据。
   */
  public static void WCSP_CO1_SymmEncryptFinal(long hContext, byte[][] pEncData)
      throws WCSPException {
    WCSP_LOG_D("IN hContext[{}{}]", "0x", hContext);
    // Passing an empty array rather than null makes this overload behave exactly like the data
    // overload called with zero trailing bytes.
    WCSP_CHECK(JNIWCSPCO.WCSP_CO_SymmEncryptFinal(hContext, new byte[0], pEncData));
    WCSP_LOG_D("OUT encData[{}]", (Object) pEncData[0]);
  }

  /**
   * 分组加密，结束。
   * @param hContext 加密运算上下文句柄。
   * @param data 待加密的数据。
   * @param pEncData 返回加密后的数据。
   */
  public static void WCSP_CO1_SymmEncryptFinal(long hContext, byte[] data, byte[][] pEncData)
          throws WCSPException {
    WCSP_LOG_D("IN hContext[{}{}] data[{}]", "0x", hContext, data);
    WCSP_CHECK(JNIWCSPCO.WCSP_CO_SymmEncryptFinal(hContext, data, pEncData));
    WCSP_LOG_D("OUT encData[{}]", (Object) pEncData[0]);
  }

  /**
   * 分组解密，初始化
   * @param hSecretKey 密钥句柄。
   * @param iv 初始化向量。
   * @param paddingType 填充方法： 0不填充，1PKCS7 填充算法。
   * @param phContext 上下文句柄，用于update和final方法。
   */
  public static void WCSP_CO1_SymmDecryptInit(
      long hSecretKey, final byte[] iv, int paddingType, long[] phContext) throws WCSPException {
    WCSP_LOG_D("IN hSecretKey[{}{}] iv[{}] paddingType[{}]", "0x", hSecretKey, iv, paddingType);
    WCSP_CHECK(JNIWCSPCO.WCSP_CO_SymmDecryptInit(hSecretKey, iv, paddingType, phContext));
    WCSP_LOG_D("OUT hContext[{}{}]", "0x", phContext[0]);
  }

  /**
   * 分组解密，更新。
   * @param hContext 解密运算上下文句柄。
   * @param encData 待解密的密文数据。
   * @param pData 返回解密后的明文。
   */
  public static void WCSP_CO1_SymmDecryptUpdate(
      long hContext, final byte[] encData, byte[][] pData) throws WCSPException {
    WCSP_LOG_D("IN hContext[{}{}] encData[{}]", "0x", hContext, encData);
    WCSP_CHECK(JNIWCSPCO.WCSP_CO_SymmDecryptUpdate(hContext, encData, pData));
    WCSP_LOG_D("OUT data[{}]", (Object) pData[0]);
  }

  /**
   * 分组解密，结束。
   * @param hContext 解密运算上下文句柄。
   * @param pData 返回解密后的数据。
   */
  public static void WCSP_CO1_SymmDecryptFinal(long hContext, byte[][] pData)
      throws WCSPException {
    WCSP_LOG_D("IN hContext[{}{}]", "0x", hContext);
    // Passing an empty array rather than null makes this overload behave exactly like the data
    // overload called with zero trailing bytes.
    WCSP_CHECK(JNIWCSPCO.WCSP_CO_SymmDecryptFinal(hContext, new byte[0], pData));
    WCSP_LOG_D("OUT data[{}]", (Object) pData[0]);
  }

  /**
   * 分组解密，结束。
   * @param hContext 解密运算上下文句柄。
   * @param encData 待解密的密文数据。
   * @param pData 返回解密后的数据。
   */
  public static void WCSP_CO1_SymmDecryptFinal(long hContext, byte[] encData, byte[][] pData)
          throws WCSPException {
    WCSP_LOG_D("IN hContext[{}{}] encData[{}]", "0x", hContext, encData);
    WCSP_CHECK(JNIWCSPCO.WCSP_CO_SymmDecryptFinal(hContext, encData, pData));
    WCSP_LOG_D("OUT data[{}]", (Object) pData[0]);
  }

  /**
   * 手机号加密
   *
   * @param hSecretKey 对称密钥句柄。
   * @param style 模式。
   * @param input 输入值。
   * @param pOutput 返回加密值。
   */
  public static void WCSP_CO1_FPE_Phone_Encrypt(
      long hSecretKey, int style, final String input, String[] pOutput) throws WCSPException {
    WCSP_LOG_D("IN hSecretKey[{}{}] style[{}] input[{}]", "0x", hSecretKey,style, input);
    // The result string is returned in pOutput[0], which must exist. The input is logged in full
    // at debug level.
    WCSP_CHECK(JNIWCSPCO.WCSP_CO_FPE_Phone_Encrypt(hSecretKey, style, input, pOutput));
    WCSP_LOG_D("OUT output[{}]", (Object) pOutput[0]);
  }

  /**
   * 手机号解密
   *
   * @param hSecretKey 对称密钥句柄。
   * @param style 模式。
   * @param input 输入值。
   * @param pOutput 返回解密值。
   */
  public static void WCSP_CO1_FPE_Phone_Decrypt(
      long hSecretKey, int style, final String input, String[] pOutput) throws WCSPException {
    WCSP_LOG_D("IN hSecretKey[{}{}] style[{}] input[{}]", "0x", hSecretKey,style, input);
    WCSP_CHECK(JNIWCSPCO.WCSP_CO_FPE_Phone_Decrypt(hSecretKey, style, input, pOutput));
    WCSP_LOG_D("OUT output[{}]", (Object) pOutput[0]);
  }

  /**
   * 身份证号加密
   *
   * @param hSecretKey 对称密钥句柄。
   * @param style 模式。
   * @param input 输入值。
   * @param pOutput 返回加密值。
   */
  public static void WCSP_CO1_FPE_IdCard_Encrypt(
      long hSecretKey, int style, final String input, String[] pOutput) throws WCSPException {
    WCSP_LOG_D("IN hSecretKey[{}{}] style[{}] input[{}]", "0x", hSecretKey,style, input);
    WCSP_CHECK(JNIWCSPCO.WCSP_CO_FPE_IdCard_Encrypt(hSecretKey, style, input, pOutput));
    WCSP_LOG_D("OUT output[{}]", (Object) pOutput[0]);
  }

  /**
   * 身份证号解密
   *
   * @param hSecretKey 对称密钥句柄。
   * @param style 模式。
   * @param input 输入值。
   * @param pOutput 返回解密值。
   */
  public static void WCSP_CO1_FPE_IdCard_Decrypt(
      long hSecretKey, int style, final String input, String[] pOutput) throws WCSPException {
    WCSP_LOG_D("IN hSecretKey[{}{}] style[{}] input[{}]", "0x", hSecretKey,style, input);
    WCSP_CHECK(JNIWCSPCO.WCSP_CO_FPE_IdCard_Decrypt(hSecretKey, style, input, pOutput));
    WCSP_LOG_D("OUT output[{}]", (Object) pOutput[0]);
  }

  /**
   * 银行卡加密
   *
   * @param hSecretKey 对称密钥句柄。
   * @param style 模式。
   * @param input 输入值。
   * @param pOutput 返回加密值。
   */
  public static void WCSP_CO1_FPE_Bank_Encrypt(
      long hSecretKey, int style, final String input, String[] pOutput) throws WCSPException {
    WCSP_LOG_D("IN hSecretKey[{}{}] style[{}] input[{}]", "0x", hSecretKey,style, input);
    WCSP_CHECK(JNIWCSPCO.WCSP_CO_FPE_Bank_Encrypt(hSecretKey, style, input, pOutput));
    WCSP_LOG_D("OUT output[{}]", (Object) pOutput[0]);
  }

  /**
   * 银行卡解密
   *
   * @param hSecretKey 对称密钥句柄。
   * @param style 模式。
   * @param input 输入值。
   * @param pOutput 返回解密值。
   */
  public static void WCSP_CO1_FPE_Bank_Decrypt(
      long hSecretKey, int style, final String input, String[] pOutput) throws WCSPException {
    WCSP_LOG_D("IN hSecretKey[{}{}] style[{}] input[{}]", "0x", hSecretKey,style, input);
    WCSP_CHECK(JNIWCSPCO.WCSP_CO_FPE_Bank_Decrypt(hSecretKey, style, input, pOutput));
    WCSP_LOG_D("OUT output[{}]", (Object) pOutput[0]);
  }

  /**
   * Ip加密
   *
   * @param hSecretKey 对称密钥句柄。
   * @param style 模式。
   * @param input 输入值。
   * @param pOutput 返回加密值。
   */
  public static void WCSP_CO1_FPE_IP_Encrypt(
      long hSecretKey, int style, final String input, String[] pOutput) throws WCSPException {
    WCSP_LOG_D("IN hSecretKey[{}{}] style[{}] input[{}]", "0x", hSecretKey,style, input);
    WCSP_CHECK(JNIWCSPCO.WCSP_CO_FPE_IP_Encrypt(hSecretKey, style, input, pOutput));
    WCSP_LOG_D("OUT output[{}]", (Object) pOutput[0]);
  }

  /**
   * Ip解密
   *
   * @param hSecretKey 对称密钥句柄。
   * @param style 模式。
   * @param input 输入值。
   * @param pOutput 返回解密值。
   */
  public static void WCSP_CO1_FPE_IP_Decrypt(
      long hSecretKey, int style, final String input, String[] pOutput) throws WCSPException {
    WCSP_LOG_D("IN hSecretKey[{}{}] style[{}] input[{}]", "0x", hSecretKey,style, input);
    WCSP_CHECK(JNIWCSPCO.WCSP_CO_FPE_IP_Decrypt(hSecretKey, style, input, pOutput));
    WCSP_LOG_D("OUT output[{}]", (Object) pOutput[0]);
  }

  /**
   * Email加密
   *
   * @param hSecretKey 对称密钥句柄。
   * @param style 模式。
   * @param input 输入值。
   * @param pOutput 返回加密值。
   */
  public static void WCSP_CO1_FPE_Email_Encrypt(
      long hSecretKey, int style, final String input, String[] pOutput) throws WCSPException {
    WCSP_LOG_D("IN hSecretKey[{}{}] style[{}] input[{}]", "0x", hSecretKey,style, input);
    WCSP_CHECK(JNIWCSPCO.WCSP_CO_FPE_Email_Encrypt(hSecretKey, style, input, pOutput));
    WCSP_LOG_D("OUT output[{}]", (Object) pOutput[0]);
  }

  /**
   * Email解密
   *
   * @param hSecretKey 对称密钥句柄。
   * @param style 模式。
   * @param input 输入值。
   * @param pOutput 返回解密值。
   */
  public static void WCSP_CO1_FPE_Email_Decrypt(
      long hSecretKey, int style, final String input, String[] pOutput) throws WCSPException {
    WCSP_LOG_D("IN hSecretKey[{}{}] style[{}] input[{}]", "0x", hSecretKey,style, input);
    WCSP_CHECK(JNIWCSPCO.WCSP_CO_FPE_Email_Decrypt(hSecretKey, style, input, pOutput));
    WCSP_LOG_D("OUT output[{}]", (Object) pOutput[0]);
  }

  /**
   * String加密。
   *
   * @param hSecretKey 对称密钥句柄。
   * @param style 模式。
   * @param input 输入值。
   * @param pOutput 返回加密值。
   */
  public static void WCSP_CO1_FPE_String_Encrypt(
      long hSecretKey, int style, final String input, String[] pOutput) throws WCSPException {
    WCSP_LOG_D("IN hSecretKey[{}{}] style[{}] input[{}]", "0x", hSecretKey,style, input);
    WCSP_CHECK(JNIWCSPCO.WCSP_CO_FPE_String_Encrypt(hSecretKey, style, input, pOutput));
    WCSP_LOG_D("OUT output[{}]", (Object) pOutput[0]);
  }

  /**
   * String解密。
   *
   * @param hSecretKey 对称密钥句柄。
   * @param style 模式。
   * @param input 输入值。
   * @param pOutput 返回解密值。
   */
  public static void WCSP_CO1_FPE_String_Decrypt(
      long hSecretKey, int style, final String input, String[] pOutput) throws WCSPException {
    WCSP_LOG_D("IN hSecretKey[{}{}] style[{}] input[{}]", "0x", hSecretKey,style, input);
    WCSP_CHECK(JNIWCSPCO.WCSP_CO_FPE_String_Decrypt(hSecretKey, style, input, pOutput));
    WCSP_LOG_D("OUT output[{}]", (Object) pOutput[0]);
  }

  /**
   * int加密。
   *
   * @param hSecretKey 对称密钥句柄。
   * @param input 输入值。
   * @param pOutput 返回加密值。
   */
  public static void WCSP_CO1_FPE_Int_Encrypt(long hSecretKey, int input, int[] pOutput)
      throws WCSPException {
    WCSP_LOG_D("IN hSecretKey[{}{}] input[{}]", "0x", hSecretKey, input);
    WCSP_CHECK(JNIWCSPCO.WCSP_CO_FPE_Int_Encrypt(hSecretKey, input, pOutput));
    // The encrypted value is returned in pOutput[0] as an int.
    WCSP_LOG_D("OUT output[{}]", pOutput[0]);
  }

  /**
   * int解密。
   *
   * @param hSecretKey 对称密钥句柄。
   * @param input 输入值。
   * @param pOutput 返回解密值。
   */
  public static void WCSP_CO1_FPE_Int_Decrypt(long hSecretKey, int input, int[] pOutput)
      throws WCSPException {
    WCSP_LOG_D("IN hSecretKey[{}{}] input[{}]", "0x", hSecretKey, input);
    WCSP_CHECK(JNIWCSPCO.WCSP_CO_FPE_Int_Decrypt(hSecretKey, input, pOutput));
    WCSP_LOG_D("OUT output[{}]", pOutput[0]);
  }

  /**
   * double加密。
   *
   * @param hSecretKey 对称密钥句柄。
   * @param input 输入值。
   * @param pOutput 返回加密值。
   */
  public static void WCSP_CO1_FPE_Double_Encrypt(long hSecretKey, double input, double[] pOutput)
      throws WCSPException {
    WCSP_LOG_D("IN hSecretKey[{}{}] input[{}]", "0x", hSecretKey, input);
    // The encrypted value is returned in pOutput[0] as a double.
    WCSP_CHECK(JNIWCSPCO.WCSP_CO_FPE_Double_Encrypt(hSecretKey, input, pOutput));
    WCSP_LOG_D("OUT output[{}]", pOutput[0]);
  }

  /**
   * double解密。
   *
   * @param hSecretKey 对称密钥句柄。
   * @param input 输入值。
   * @param pOutput 返回解密值。
   */
  public static void WCSP_CO1_FPE_Double_Decrypt(long hSecretKey, double input, double[] pOutput)
      throws WCSPException {
    WCSP_LOG_D("IN hSecretKey[{}{}] input[{}]", "0x", hSecretKey, input);
    WCSP_CHECK(JNIWCSPCO.WCSP_CO_FPE_Double_Decrypt(hSecretKey, input, pOutput));
    WCSP_LOG_D("OUT output[{}]", pOutput[0]);
  }

  /**
   * 计算数据的MAC值
   *
   * @param hSecretKey 密钥句柄。
   * @param iv 初始化向量。
   * @param paddingType 填充方法： 0不填充，1PKCS7 填充算法。
   * @param data 待运算数据。
   * @param pMacData 运算得到的MAC值。
   */
  public static void WCSP_CO1_Mac(
      long hSecretKey, final byte[] iv, int paddingType, final byte[] data, byte[][] pMacData)
      throws WCSPException {
    WCSP_LOG_D("IN hSecretKey[{}{}] iv[{}] paddingType[{}] data[{}]", "0x", hSecretKey,iv, paddingType, data);
    WCSP_CHECK(JNIWCSPCO.WCSP_CO_Mac(hSecretKey, iv, paddingType, data, pMacData));
    WCSP_LOG_D("OUT macData[{}{}]", "0x", pMacData[0]);
  }

  /**
   * Mac分组，初始化
   *
   * @param hSecretKey 密钥句柄。
   * @param iv 初始化向量。
   * @param paddingType 填充方法： 0不填充，1PKCS7 填充算法。
   * @param phContext 上下文句柄，用于update和final方法。
   */
  public static void WCSP_CO1_MacInit(
      long hSecretKey, final byte[] iv, int paddingType, long[] phContext) throws WCSPException {
    WCSP_LOG_D("IN hSecretKey[{}{}] iv[{}] paddingType[{}]", "0x", hSecretKey,iv, paddingType);
    WCSP_CHECK(JNIWCSPCO.WCSP_CO_MacInit(hSecretKey, iv, paddingType, phContext));
    WCSP_LOG_D("OUT hContext[{}{}]", "0x", phContext[0]);
  }

  /**
   * Mac分组，更新
   *
   * @param hContext 运算上下文句柄。
   * @param data 待运算的数据。
   */
  public static void WCSP_CO1_MacUpdate(long hContext, final byte[] data) throws WCSPException {
    WCSP_LOG_D("IN hContext[{}{}] data[{}]", "0x", hContext, data);
    // Update returns no output. The MAC value only becomes available from MacFinal.
    WCSP_CHECK(JNIWCSPCO.WCSP_CO_MacUpdate(hContext, data));
  }

  /**
   * Mac分组，结束。
   *
   * @param hContext 运算上下文句柄。
   * @param pMacData 运算得到的MAC值。
   */
  public static void WCSP_CO1_MacFinal(long hContext, byte[][] pMacData) throws WCSPException {
    WCSP_LOG_D("IN hContext[{}{}]", "0x", hContext);
    // Passing an empty array rather than null makes this overload behave exactly like the data
    // overload called with zero trailing bytes.
    WCSP_CHECK(JNIWCSPCO.WCSP_CO_MacFinal(hContext, new byte[0], pMacData));
    WCSP_LOG_D("OUT macData[{}]", (Object) pMacData[0]);
  }

  /**
   * Mac分组，结束。
   *
   * @param hContext 运算上下文句柄。
   * @param data 待运算的数据。
   * @param pMacData 运算得到的MAC值。
   */
  public static void WCSP_CO1_MacFinal(long hContext, byte[] data, byte[][] pMacData)
          throws WCSPException {
    WCSP_LOG_D("IN hContext[{}{}] data[{}]", "0x", hContext, data);
    WCSP_CHECK(JNIWCSPCO.WCSP_CO_MacFinal(hContext, data, pMacData));
    WCSP_LOG_D("OUT macData[{}]", (Object) pMacData[0]);
  }

  /**
   * 对数据进行签名
   *
   * @param hPrivateKey 私钥句柄。
   * @param data 待签名的数据。
   * @param pSignatureData 数据的签名。
   */
  public static void WCSP_CO1_Sign(long hPrivateKey, final byte[] data, byte[][] pSignatureData)
      throws WCSPException {
    WCSP_LOG_D("IN hPrivateKey[{}{}] data[{}]", "0x", hPrivateKey, data);
    WCSP_CHECK(JNIWCSPCO.WCSP_CO_Sign(hPrivateKey, data, pSignatureData));
    WCSP_LOG_D("OUT signatureData[{}]", (Object) pSignatureData[0]);
  }

  /**
   * 对签名进行验证
   *
   * @param hPublicKey 公钥句柄。
   * @param data 待验证签名的数据。
   * @param signatureData 数据的签名。
   * @param pResult 验证结果。
   */
  public static void WCSP_CO1_Verify(
      long hPublicKey, final byte[] data, final byte[] signatureData, int[] pResult)
      throws WCSPException {
    WCSP_LOG_D("IN hPublicKey[{}{}] data[{}] signatureData[{}]", "0x", hPublicKey,data, signatureData);
    WCSP_CHECK(JNIWCSPCO.WCSP_CO_Verify(hPublicKey, data, signatureData, pResult));
    // The verification outcome is returned in pResult[0] as an int.
    WCSP_LOG_D("OUT result[{}]", pResult[0]);
  }

  /**
   * 对数据进行签名初始化
   *
   * @param hPrivateKey 私钥句柄。
   * @param phContext 上下文句柄，用于update和final方法。
   */
  public static void WCSP_CO1_SignInit(long hPrivateKey, long[] phContext) throws WCSPException {
    WCSP_LOG_D("IN hPrivateKey[{}{}]", "0x", hPrivateKey);
    WCSP_CHECK(JNIWCSPCO.WCSP_CO_SignInit(hPrivateKey, phContext));
    WCSP_LOG_D("OUT hContext[{}]", phContext[0]);
  }

  /**
   * 对数据进行签名更新
   *
   * @param hContext 签名运算上下文句柄。
   * @param data 待签名的数据。
   */
  public static void WCSP_CO1_SignUpdate(long hContext, final byte[] data) throws WCSPException {
    WCSP_LOG_D("IN hContext[{}{}] data[{}]", "0x", hContext, data);
    // Update returns no output. The signature only becomes available from SignFinal.
    WCSP_CHECK(JNIWCSPCO.WCSP_CO_SignUpdate(hContext, data));
  }

  /**
   * 对数据进行签名结束
   *
   * @param hContext 签名运算上下文句柄。
   * @param pSignatureData 数据的签名。
   */
  public static void WCSP_CO1_SignFinal(long hContext, byte[][] pSignatureData)
      throws WCSPException {
    WCSP_LOG_D("IN hContext[{}{}]", "0x", hContext);
    // Passing an empty array rather than null makes this overload behave exactly like the data
    // overload called with zero trailing bytes.
    WCSP_CHECK(JNIWCSPCO.WCSP_CO_SignFinal(hContext, new byte[0], pSignatureData));
    WCSP_LOG_D("OUT signatureData[{}]", (Object) pSignatureData[0]);
  }

  /**
   * 对数据进行签名结束
   *
   * @param hContext 签名运算上下文句柄。
   * @param data 待签名的数据。
   * @param pSignatureData 数据的签名。
   */
  public static void WCSP_CO1_SignFinal(long hContext, byte[] data, byte[][] pSignatureData)
          throws WCSPException {
    WCSP_LOG_D("IN hContext[{}{}] data[{}]", "0x", hContext, data);
    WCSP_CHECK(JNIWCSPCO.WCSP_CO_SignFinal(hContext, data, pSignatureData));
    WCSP_LOG_D("OUT signatureData[{}]", (Object) pSignatureData[0]);
  }

  /**
   * 对签名进行验证初始化
   *
   * @param hPublicKey 公钥句柄。
   * @param phContext 上下文句柄，用于update和final方法。
   */
  public static void WCSP_CO1_VerifyInit(long hPublicKey, long[] phContext) throws WCSPException {
    WCSP_LOG_D("IN hPublicKey[{}{}]", "0x", hPublicKey);
    WCSP_CHECK(JNIWCSPCO.WCSP_CO_VerifyInit(hPublicKey, phContext));
    WCSP_LOG_D("OUT hContext[{}]", phContext[0]);
  }

  /**
   * 对签名进行验证更新
   *
   * @param hContext 验签运算上下文句柄。
   * @param data 待验签的数据。
   */
  public static void WCSP_CO1_VerifyUpdate(long hContext, final byte[] data) throws WCSPException {
    WCSP_LOG_D("IN hContext[{}{}] data[{}]", "0x", hContext, data);
    // Update returns no output. The verification result only becomes available from VerifyFinal.
    WCSP_CHECK(JNIWCSPCO.WCSP_CO_VerifyUpdate(hContext, data));
  }

  /**
   * 对签名进行验证结束
   *
   * @param hContext 验签运算上下文句柄。
   * @param signatureData 数据的签名。
   * @param pResult 验证结果。
   */
  public static void WCSP_CO1_VerifyFinal(long hContext, final byte[] signatureData, int[] pResult)
      throws WCSPException {
    WCSP_LOG_D("IN hContext[{}{}] signatureData[{}]", "0x", hContext, signatureData);
    // An empty data array is passed in place of trailing data. Only the signature is supplied at
    // this final step.
    WCSP_CHECK(JNIWCSPCO.WCSP_CO_VerifyFinal(hContext, new byte[0], signatureData, pResult));
    WCSP_LOG_D("OUT result[{}]", pResult[0]);
  }

  /**
   * 对签名进行验证结束
   *
   * @param hContext 验签运算上下文句柄。
   * @param data 待验签的数据。
   * @param signatureData 数据的签名。
   * @param pResult 验证结果。
   */
  public static void WCSP_CO1_VerifyFinal(long hContext, final byte[] data, final byte[] signatureData, int[] pResult)
          throws WCSPException {
    WCSP_LOG_D("IN hContext[{}{}] data[{}] signatureData[{}]", "0x", hContext, data, signatureData);
    WCSP_CHECK(JNIWCSPCO.WCSP_CO_VerifyFinal(hContext, data, signatureData, pResult));
    WCSP_LOG_D("OUT result[{}]", pResult[0]);
  }

  /**
   * 对数字摘要值进行签名
   *
   * @param hPrivateKey 私钥句柄。
   * @param digestData 待签名的数字摘要数据。
   * @param pSignatureData 数字摘要数据的签名。
   */
  public static void WCSP_CO1_DigestSign(
          long hPrivateKey, final byte[] digestData, byte[][] pSignatureData)
          throws WCSPException {
    WCSP_LOG_D("IN hPrivateKey[{}{}] digestData[{}]", "0x", hPrivateKey, digestData);
    // The input here is a digest already computed by the caller, not the raw data.
    WCSP_CHECK(JNIWCSPCO.WCSP_CO_DigestSign(hPrivateKey, digestData, pSignatureData));
    WCSP_LOG_D("OUT signatureData[{}]", (Object) pSignatureData[0]);
  }

  /**
   * 对数字摘要值的签名进行验证
   *
   * @param hPublicKey 公钥句柄。
   * @param digestData 待验证签名的数字摘要数据。
   * @param signatureData 数字摘要数据的签名。
   * @param pResult 验证结果。
   */
  public static void WCSP_CO1_DigestVerify(
          long hPublicKey, final byte[] digestData, final byte[] signatureData, int[] pResult)
          throws WCSPException {
    WCSP_LOG_D("IN hPublicKey[{}{}] digestData[{}] signatureData[{}]", "0x", hPublicKey, digestData, signatureData);
    WCSP_CHECK(JNIWCSPCO.WCSP_CO_DigestVerify(hPublicKey, digestData, signatureData, pResult));
    WCSP_LOG_D("OUT result[{}]", pResult[0]);
  }

  /**
   * 流加密，初始化
   *
   * @param hKey 密钥句柄。
   * @param phContext 上下文句柄，用于update和final方法。
   */
  public static void WCSP_CO1_Stream_EncryptInit(long hKey, long[] phContext)throws WCSPException {
    WCSP_LOG_D("IN hKey[{}{}]", "0x", hKey);
    WCSP_CHECK(JNIWCSPCO.WCSP_CO_Stream_EncryptInit(hKey, phContext));
    WCSP_LOG_D("OUT hContext[{}{}]", "0x", phContext[0]);
  }

  /**
   * 流加密，更新
   *
   * @param hContext 加密运算上下文句柄。
   * @param input 待加密的明文。
   * @param inputOffset 起始偏移。
   * @param inputLength 待加密数据的长度。
   * @param pOutput 返回加密后的密文。
   */
  public static void WCSP_CO1_Stream_EncryptUpdate(
      long hContext, final byte[] input, int inputOffset, int inputLength, byte[][] pOutput)
      throws WCSPException {
    WCSP_LOG_D("IN hContext[{}{}] input[{}] inputOffset[{}] inputLength[{}]", "0x", hContext,input, inputOffset, inputLength);
    // The offset and length are forwarded unchanged. Only the native call decides which slice of
    // input is consumed.
    WCSP_CHECK(JNIWCSPCO.WCSP_CO_Stream_EncryptUpdate(hContext, input, inputOffset, inputLength, pOutput));
    WCSP_LOG_D("OUT output[{}]", (Object) pOutput[0]);
  }

  /**
   * 流加密，结束。
   *
   * @param hContext 加密运算上下文句柄。
   * @param pOutput 返回加密后的尾部数据。
   */
  public static void WCSP_CO1_Stream_EncryptFinal(long hContext, byte[][] pOutput)
      throws WCSPException {
    WCSP_LOG_D("IN hContext[{}{}]", "0x", hContext);
    // An empty array with offset 0 and length 0 stands for "no trailing input". The final step
    // then only flushes what the context still holds.
    WCSP_CHECK(JNIWCSPCO.WCSP_CO_Stream_EncryptFinal(hContext, new byte[0], 0, 0, pOutput));
    WCSP_LOG_D("OUT output[{}]", (Object) pOutput[0]);
  }

  /**
   * 流加密，结束。
   *
   * @param hContext 加密运算上下文句柄。
   * @param input 待加密的明文。
   * @param inputOffset 起始偏移。
   * @param inputLength 待加密数据的长度。
   * @param pOutput 返回加密后的尾部数据。
   */
  public static void WCSP_CO1_Stream_EncryptFinal(
          long hContext, final byte[] input, int inputOffset, int inputLength, byte[][] pOutput)
          throws WCSPException {
    WCSP_LOG_D("IN hContext[{}{}] input[{}] inputOffset[{}] inputLength[{}]", "0x", hContext,input, inputOffset, inputLength);
    WCSP_CHECK(JNIWCSPCO.WCSP_CO_Stream_EncryptFinal(hContext, input, inputOffset, inputLength, pOutput));
    WCSP_LOG_D("OUT output[{}]", (Object) pOutput[0]);
  }

  /**
   * 流解密，初始化
   *
   * @param hCOService 密码服务句柄。
   * @param phContext 上下文句柄，用于update和final方法。
   */
  public static void WCSP_CO1_Stream_DecryptInit(long hCOService, long[] phContext)
          throws WCSPException {
    WCSP_LOG_D("IN hCOService[{}{}]", "0x", hCOService);
    // Unlike the encrypt and transform inits, this one takes the service handle rather than a key
    // handle.
    WCSP_CHECK(JNIWCSPCO.WCSP_CO_Stream_DecryptInit(hCOService, phContext));
    WCSP_LOG_D("OUT hContext[{}{}]", "0x", phContext[0]);
  }

  /**
   * 流解密，更新
   *
   * @param hContext 解密运算上下文句柄。
   * @param input 待解密的密文。
   * @param inputOffset 起始偏移。
   * @param inputLength 待解密的数据长度。
   * @param pOutput 返回解密后的明文。
   */
  public static void WCSP_CO1_Stream_DecryptUpdate(
          long hContext, final byte[] input, int inputOffset, int inputLength, byte[][] pOutput)
          throws WCSPException {
    WCSP_LOG_D("IN hContext[{}{}] input[{}] inputOffset[{}] inputLength[{}]", "0x", hContext,input, inputOffset, inputLength);
    WCSP_CHECK(JNIWCSPCO.WCSP_CO_Stream_DecryptUpdate(hContext, input, inputOffset, inputLength, pOutput));
    WCSP_LOG_D("OUT output[{}]", (Object) pOutput[0]);
  }

  /**
   * 流解密，结束。
   *
   * @param hContext 解密运算上下文句柄。
   * @param pOutput 返回解密后的尾部数据。
   */
  public static void WCSP_CO1_Stream_DecryptFinal(long hContext, byte[][] pOutput)
          throws WCSPException {
    WCSP_LOG_D("IN hContext[{}{}]", "0x", hContext);
    // An empty array with offset 0 and length 0 stands for "no trailing input". The final step
    // then only flushes what the context still holds.
    WCSP_CHECK(JNIWCSPCO.WCSP_CO_Stream_DecryptFinal(hContext, new byte[0], 0, 0, pOutput));
    WCSP_LOG_D("OUT output[{}]", (Object) pOutput[0]);
  }

  /**
   * 流解密，结束。
   *
   * @param hContext 解密运算上下文句柄。
   * @param input 待解密的密文。
   * @param inputOffset 起始偏移。
   * @param inputLength 待解密数据的长度。
   * @param pOutput 返回解密后的尾部数据。
   */
  public static void WCSP_CO1_Stream_DecryptFinal(
          long hContext, final byte[] input, int inputOffset, int inputLength, byte[][] pOutput)
          throws WCSPException {
    WCSP_LOG_D("IN hContext[{}{}] input[{}] inputOffset[{}] inputLength[{}]", "0x", hContext,input, inputOffset, inputLength);
    WCSP_CHECK(JNIWCSPCO.WCSP_CO_Stream_DecryptFinal(hContext, input, inputOffset, inputLength, pOutput));
    WCSP_LOG_D("OUT output[{}]", (Object) pOutput[0]);
  }

  /**
   * 流转加密，初始化
   *
   * @param hTransformKey 转加密密钥句柄。
   * @param phContext 上下文句柄，用于update和final方法。
   */
  public static void WCSP_CO1_Stream_TransformInit(long hTransformKey, long[] phContext)
          throws WCSPException {
    WCSP_LOG_D("IN hTransformKey[{}{}]", "0x", hTransformKey);
    WCSP_CHECK(JNIWCSPCO.WCSP_CO_Stream_TransformInit(hTransformKey, phContext));
    WCSP_LOG_D("OUT hContext[{}{}]", "0x", phContext[0]);
  }

  /**
   * 流转加密，更新
   *
   * @param hContext 转加密运算上下文句柄。
   * @param input 待转加密的数据。
   * @param inputOffset 起始偏移。
   * @param inputLength 待转加密数据的长度。
   * @param pOutput 返回转加密后的数据。
   */
  public static void WCSP_CO1_Stream_TransformUpdate(
          long hContext, final byte[] input, int inputOffset, int inputLength, byte[][] pOutput)
          throws WCSPException {
    WCSP_LOG_D("IN hContext[{}{}] input[{}] inputOffset[{}] inputLength[{}]", "0x", hContext,input, inputOffset, inputLength);
    WCSP_CHECK(JNIWCSPCO.WCSP_CO_Stream_TransformUpdate(hContext, input, inputOffset, inputLength, pOutput));
    WCSP_LOG_D("OUT output[{}]", (Object) pOutput[0]);
  }

  /**
   * 流转加密，结束。
   *
   * @param hContext 转加密运算上下文句柄。
   * @param pOutput 返回转加密后的尾部数据。
   */
  public static void WCSP_CO1_Stream_TransformFinal(long hContext, byte[][] pOutput)
          throws WCSPException {
    WCSP_LOG_D("IN hContext[{}{}]", "0x", hContext);
    // An empty array with offset 0 and length 0 stands for "no trailing input". The final step
    // then only flushes what the context still holds.
    WCSP_CHECK(JNIWCSPCO.WCSP_CO_Stream_TransformFinal(hContext, new byte[0], 0, 0, pOutput));
    WCSP_LOG_D("OUT output[{}]", (Object) pOutput[0]);
  }

  /**
   * 流转加密，结束。
   *
   * @param hContext 转加密运算上下文句柄。
   * @param input 待转加密的数据。
   * @param inputOffset 起始偏移。
   * @param inputLength 待转加密数据的长度。
   * @param pOutput 返回转加密后的尾部数据。
   */
  public static void WCSP_CO1_Stream_TransformFinal(
          long hContext, final byte[] input, int inputOffset, int inputLength, byte[][] pOutput)
          throws WCSPException {
    WCSP_LOG_D("IN hContext[{}{}] input[{}] inputOffset[{}] inputLength[{}]", "0x", hContext,input, inputOffset, inputLength);
    WCSP_CHECK(JNIWCSPCO.WCSP_CO_Stream_TransformFinal(hContext, input, inputOffset, inputLength, pOutput));
    WCSP_LOG_D("OUT output[{}]", (Object) pOutput[0]);
  }

  /**
   * 释放分组运算上下文
   *
   * @param hContext 运算上下文句柄。
   */
  public static void WCSP_CO1_FreeContext(long hContext) throws WCSPException {
    WCSP_LOG_D("IN hContext[{}{}]", "0x", hContext);
    // The handle passed here is one returned through phContext by one of the init methods.
    WCSP_CHECK(JNIWCSPCO.WCSP_CO_FreeContext(hContext));
  }

  /**
   * 导入指定公钥对的签名证书
   *
   * @param hCOService 密码服务句柄。
   * @param name 容器名称。
   * @param signCertData 待导入签名证书二进制值
   */
  public static void WCSP_CO1_ImportSignCert(
          long hCOService, final String name, final byte[] signCertData) throws WCSPException {
    WCSP_LOG_D("IN hCOService[{}{}] name[{}] signCertData[{}]", "0x", hCOService, name, signCertData);
    Pointer jnahCOService = new Pointer(hCOService);

    int NAME_SIZE = Native.toByteArray(name).length;
    int SIGNCERTDATA_SIZE = signCertData.length;

    // Name and certificate share one native block, with the name (including its NUL) first and the
    // certificate bytes right after it. For example, name "c1" takes 3 bytes and a 1000-byte
    // certificate then starts at offset 3, giving a 1003-byte allocation.
    Memory jnaMemory = new Memory(NAME_SIZE + SIGNCERTDATA_SIZE);

    long offset = 0;
    Pointer jnaName = jnaMemory.share(offset, NAME_SIZE);
    // The offset is advanced right after the name slice is taken, so the certificate slice below
    // starts just past the name's terminator. Moving this line after the share call for the
    // certificate would overlap the two regions.
    offset += NAME_SIZE;
    jnaName.clear(NAME_SIZE);
    jnaName.setString(0, name);

    Pointer jnaSignCertData = jnaMemory.share(offset, SIGNCERTDATA_SIZE);
    jnaSignCertData.write(0, signCertData, 0, SIGNCERTDATA_SIZE);

    WCSP_CHECK(
        JNAWCSPSDK.WCSP_CO_ImportSignCert(
            jnahCOService, jnaName, jnaSignCertData, SIGNCERTDATA_SIZE));
  }

  /**
   * 导入指定公钥对的加密证书
   *
   * @param hCOService 密码服务句柄。
   * @param name 容器名称。
   * @param encCertData 待导入加密证书二进制值
   */
  public static void WCSP_CO1_ImportEncCert(
          long hCOService, final String name, final byte[] encCertData) throws WCSPException {
    WCSP_LOG_D("IN hCOService[{}{}] name[{}] signCertData[{}]", "0x", hCOService, name, encCertData);
    Pointer jnahCOService = new Pointer(hCOService);

    int NAME_SIZE = Native.toByteArray(name).length;
    int ENCCERTDATA_SIZE = encCertData.length;

    // Same single-block layout as the signing certificate import: the NUL-terminated name first,
    // then the certificate bytes.
    Memory jnaMemory = new Memory(NAME_SIZE + ENCCERTDATA_SIZE);

    long offset = 0;
    Pointer jnaName = jnaMemory.share(offset, NAME_SIZE);
    offset += NAME_SIZE;
    jnaName.clear(NAME_SIZE);
    jnaName.setString(0, name);

    Pointer jnaEncCertData = jnaMemory.share(offset, ENCCERTDATA_SIZE);
    jnaEncCertData.write(0, encCertData, 0, ENCCERTDATA_SIZE);

    WCSP_CHECK(
            JNAWCSPSDK.WCSP_CO_ImportEncCert(
                    jnahCOService, jnaName, jnaEncCertData, ENCCERTDATA_SIZE));
  }

  /**
   * 导出指定公钥对的签名证书
   *
   * @param hCOService 密码服务句柄。
   * @param name 容器名称。
   * @param pSignCertData 返回的已导入签名证书二进制值
   */
  public static void WCSP_CO1_ExportSignCert(
          long hCOService, final String name, byte[][] pSignCertData) throws WCSPException {
    WCSP_LOG_D("IN hCOService[{}{}] name[{}]", "0x", hCOService, name);
    Pointer jnahCOService = new Pointer(hCOService);

    int NAME_SIZE = Native.toByteArray(name).length;
    // The length is read and written as a 4-byte int through getInt. The native length parameter
    // has to be a 32-bit value for this slot to line up.
    int LENGTH_SIZE = 4;
    Memory jnaMemory = new Memory(NAME_SIZE + LENGTH_SIZE);

    long offset = 0;
    Pointer jnaName = jnaMemory.share(offset, NAME_SIZE);
    offset += NAME_SIZE;
    jnaName.clear(NAME_SIZE);
    jnaName.setString(0, name);

    // The length slot lives in the same block, directly after the name. It is passed by pointer so
    // the native call can report the certificate size back through it.
    Pointer jnapSignCertDataLength = jnaMemory.share(offset, LENGTH_SIZE);

    // 第一次调用只取证书长度
    WCSP_CHECK(
        JNAWCSPSDK.WCSP_CO_ExportSignCert(
            jnahCOService, jnaName, null, jnapSignCertDataLength));

    // This is the size reported by the length-only call. If it is zero or negative, JNA's Memory
    // constructor throws IllegalArgumentException here, before the checks further down are
    // reached.
    int SIGNCERTDATA_SIZE = jnapSignCertDataLength.getInt(0);
    Memory jnaOutMemory = new Memory(SIGNCERTDATA_SIZE);

    offset = 0;
    Pointer jnapSignCertData = jnaOutMemory.share(offset, SIGNCERTDATA_SIZE);

    // The second call fills the exact-size buffer and rewrites the length slot with the number of
    // bytes actually produced. That is why the length is read again afterwards instead of reusing
    // the first value.
    WCSP_CHECK(
        JNAWCSPSDK.WCSP_CO_ExportSignCert(
            jnahCOService, jnaName, jnapSignCertData, jnapSignCertDataLength));

    int signCertDataLength = jnapSignCertDataLength.getInt(0);
    // A negative length maps to WCSP_RC_UNKNOWN. A length larger than the buffer handed over maps
    // to WCSP_RC_BUFFER_TOO_SMALL. Either way getByteArray below never reads past the allocation.
    if (signCertDataLength < 0) {
      throw new WCSPException("WCSP_CO_ExportSignCert failed", WCSP.WCSP_RC_UNKNOWN);
    } else if (signCertDataLength > SIGNCERTDATA_SIZE) {
      throw new WCSPException("WCSP_CO_ExportSignCert failed", WCSP.WCSP_RC_BUFFER_TOO_SMALL);
    }

    // Only the reported number of bytes is copied out, which may be fewer than the buffer
    // allocated.
    pSignCertData[0] = jnapSignCertData.getByteArray(0, signCertDataLength);
    WCSP_LOG_D("OUT signCertData[{}]", (Object) pSignCertData[0]);
  }

  /**
   * 导出指定公钥对的加密证书
   *
   * @param hCOService 密码服务句柄。
   * @param name 容器名称。
   * @param pEncCertData 返回的已导入加密证书二进制值
   */
  public static void WCSP_CO1_ExportEncCert(
          long hCOService, final String name, byte[][] pEncCertData) throws WCSPException {
    WCSP_LOG_D("IN hCOService[{}{}] name[{}]", "0x", hCOService, name);
    Pointer jnahCOService = new Pointer(hCOService);

    int NAME_SIZE = Native.toByteArray(name).length;
    // Same layout as the signing certificate export: NUL-terminated name, then a 4-byte length
    // slot.
    int LENGTH_SIZE = 4;
    Memory jnaMemory = new Memory(NAME_SIZE + LENGTH_SIZE);

    long offset = 0;
    Pointer jnaName = jnaMemory.share(offset, NAME_SIZE);
    offset += NAME_SIZE;
    jnaName.clear(NAME_SIZE);
    jnaName.setString(0, name);

    Pointer jnapEncCertDataLength = jnaMemory.share(offset, LENGTH_SIZE);

    // 第一次调用只取证书长度
    WCSP_CHECK(
            JNAWCSPSDK.WCSP_CO_ExportEncCert(
                    jnahCOService, jnaName, null, jnapEncCertDataLength));

    // Same length-query pattern as the signing certificate export. A zero or negative size makes
    // the Memory constructor throw here.
    int ENCCERTDATA_SIZE = jnapEncCertDataLength.getInt(0);
    Memory jnaOutMemory = new Memory(ENCCERTDATA_SIZE);

    offset = 0;
    Pointer jnapEncCertData = jnaOutMemory.share(offset, ENCCERTDATA_SIZE);

    WCSP_CHECK(
            JNAWCSPSDK.WCSP_CO_ExportEncCert(
                    jnahCOService, jnaName, jnapEncCertData, jnapEncCertDataLength));

    // The second call may have reported a different length than the first. This range check is
    // what keeps the copy below inside the buffer.
    int encCertDataLength = jnapEncCertDataLength.getInt(0);
    if (encCertDataLength < 0) {
      throw new WCSPException("WCSP_CO_ExportSignCert failed", WCSP.WCSP_RC_UNKNOWN);
    } else if (encCertDataLength > ENCCERTDATA_SIZE) {
      throw new WCSPException("WCSP_CO_ExportEncCert failed", WCSP.WCSP_RC_BUFFER_TOO_SMALL);
    }

    pEncCertData[0] = jnapEncCertData.getByteArray(0, encCertDataLength);
    WCSP_LOG_D("OUT encCertData[{}]", (Object) pEncCertData[0]);
  }

  /**
   * The class only holds static methods and constants, so no instance is ever created.
   */
  private WCSPCO1() {}
}
