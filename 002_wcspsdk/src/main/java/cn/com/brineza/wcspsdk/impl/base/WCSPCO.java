/*
 * Wraps a native cryptographic service for Java callers as static methods: PIN check, key-pair
 * creation and import, session-key import, key wrapping, symmetric and asymmetric encryption, MAC,
 * signing, format-preserving encryption, stream encryption and certificate storage. Most methods
 * log their inputs, forward handles and Java arrays to JNIWCSPCO, and pass the native return code
 * to Utils.WCSP_CHECK with 0 as the expected value; results come back in element 0 of a
 * one-element out array the caller supplies. Seven methods (PIN check, key-pair generation and
 * import, and certificate import and export) go through JNAWCSPSDK instead and lay their arguments
 * out in JNA native memory themselves. Multi-step operations run Init, then Update, then Final,
 * with the context handle written by Init passed to the later calls and to WCSP_CO_FreeContext.
 */
package cn.com.brineza.wcspsdk.impl.base;

import cn.com.brineza.wcspsdk.WCSPException;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

/**
 *  COService接口类
 *<p>提供的功能包括：设备安全性验证，非对称密钥对操作，对称加密解密，哈希MAC运算，签名验签运算，FPE加解密，流式运算，证书操作
 */
@SuppressWarnings({"JavaDoc", "CStyleArrayDeclaration", "SameParameterValue"})
public final class WCSPCO {

    // Algorithm identifiers handed to native code unchanged as algorithmId. Per the method docs
    // below, the SM2 group is what key-pair generation and import accept and the SMS4 group is
    // what session-key import accepts; nothing in this class checks the value against the list.
    public static final int WCSP_CO_SGD_SM3 = 0x00000001;
    public static final int WCSP_CO_SGD_SMS4_ECB = 0x00000401;
    public static final int WCSP_CO_SGD_SMS4_CBC = 0x00000402;
    public static final int WCSP_CO_SGD_SMS4_MAC = 0x00000410;
    public static final int WCSP_CO_SGD_SM2 = 0x00020100;
    public static final int WCSP_CO_SGD_SM2_1 = 0x00020200;
    public static final int WCSP_CO_SGD_SM2_2 = 0x00020400;
    public static final int WCSP_CO_SGD_SM2_3 = 0x00020800;
    public static final int WCSP_CO_SGD_SM9 = 0x00040100;
    public static final int WCSP_CO_SGD_SM9_1 = 0x00040200;
    public static final int WCSP_CO_SGD_SM9_2 = 0x00040400;
    public static final int WCSP_CO_SGD_SM9_3 = 0x00040800;
    public static final int WCSP_CO_SGD_SM9_3_ECB = 0x00040801;

    // Padding selector for the symmetric and MAC calls. Under PKCS#7 with the 16-byte block size
    // below, a 20-byte input is padded to 32 bytes and an exact 32-byte input gains a whole extra
    // block, giving 48.
    public static final int WCSP_CO_PADDING_NO = 0;
    public static final int WCSP_CO_PADDING_PKCS7 = 1;

    public static final int WCSP_CO_USAGE_SIGN = 0;
    public static final int WCSP_CO_USAGE_ENC = 1;

    // Sizes in bytes. The SM2 ciphertext header length of 164 plus the 255-byte plaintext limit in
    // WCSP_CO_AsymEncrypt equals 419, the ciphertext limit checked in WCSP_CO_AsymDecrypt.
    public static final int WCSP_CO_SM4_KEY_LENGTH = 16;
    public static final int WCSP_CO_SM2_PUBLIC_KEY_LENGTH = 132;
    public static final int WCSP_CO_SM2_PRIVATE_KEY_LENGTH = 68;
    public static final int WCSP_CO_SM3_DIGEST_LENGTH = 32;
    public static final int WCSP_CO_SM4_BLOCK_LENGTH = 16;
    public static final int WCSP_CO_SM2_SIGNATURE_LENGTH = 128;
    public static final int WCSP_CO_SM2_CIPHER_HEADER_LENGTH = 164;

    // Byte limits for data lengths. The only length checks made in this class are the asymmetric
    // ones at 255 and 419, so symmetric, MAC, sign and stream inputs reach native code at whatever
    // length the caller passes.
    public static final int WCSP_CO_MAX_SHORT_DATA_LENGTH = 1023;
    public static final int WCSP_CO_MAX_DATA_LENGTH = 64512;

    /**
     * 安全认证
     * @param   hCOService      COService对象句柄
     * @param   pin             PIN码
     */
    public static void WCSP_CO_VerifyPin(long hCOService, String pin) throws WCSPException {
        // Only the handle is logged here; the PIN string is not passed to the logger.
        Utils.WCSP_LOG_D("IN hCOService[{}{}]", "0x", hCOService);
        // The JNAWCSPSDK binding takes pointers where the JNI binding takes plain longs, so the
        // raw handle value is wrapped as a JNA Pointer.
        Pointer jnahCOService = new Pointer(hCOService);
        // Native.toByteArray returns the encoded PIN followed by a terminating NUL, so the count
        // includes that byte: a six-digit PIN under a single-byte or UTF-8 encoding gives 7.
        int PIN_SIZE = Native.toByteArray(pin).length;
        // JNA Memory is native memory whose initial contents are undefined; it is released when
        // the Memory object is garbage-collected, so it must stay referenced until the native call
        // returns.
        Memory jnaMemory = new Memory(PIN_SIZE);
        long offset = 0;
        // A view over the whole block from offset 0; the offset variable follows the same layout
        // pattern as the certificate methods, where a second region comes after the string.
        Pointer jnaPIN = jnaMemory.share(offset, PIN_SIZE);
        // Zeroes the region before writing, so no leftover allocation bytes remain in it.
        jnaPIN.clear(PIN_SIZE);
        // Writes the encoded PIN and its NUL terminator, which exactly fills the region sized from
        // Native.toByteArray.
        jnaPIN.setString(0, pin);

        // No length is passed for the PIN, so native code relies on the NUL terminator written
        // above to find its end.
        Utils.WCSP_CHECK(JNAWCSPSDK.WCSP_CO_VerifyPin(jnahCOService, jnaPIN), 0);
    }

    /**
     * 生成密钥对。
     *
     * @param   hCOService              COService对象句柄
     * @param   algorithmId             算法ID. 其值可以为:
     *                                  {@link #WCSP_CO_SGD_SM2},
     *                                  {@link #WCSP_CO_SGD_SM2_1},
     *                                  {@link #WCSP_CO_SGD_SM2_2},
     *                                  {@link #WCSP_CO_SGD_SM2_3}
     * @param   name                    密钥对名称
     */
    public static void WCSP_CO_GenerateKeyPair(long hCOService, int algorithmId, String name) throws WCSPException {
        // Logs handle and algorithm with a 0x prefix argument, and the key-pair name as given.
        Utils.WCSP_LOG_D("IN hCOService[{}{}] algorithmId[{}{}] name[{}]", "0x", hCOService, "0x", algorithmId, name);
        Pointer jnahCOService = new Pointer(hCOService);
        // Name is sized, cleared and written the same way as the PIN in WCSP_CO_VerifyPin: encoded
        // bytes plus one NUL, so a five-character ASCII name takes 6 bytes.
        int NAME_SIZE = Native.toByteArray(name).length;
        Memory jnaMemory = new Memory(NAME_SIZE);
        long offset = 0;
        Pointer jnaName = jnaMemory.share(offset, NAME_SIZE);
        jnaName.clear(NAME_SIZE);
        jnaName.setString(0, name);

        // algorithmId is passed through without checking; the name is read by native code as a
        // NUL-terminated string.
        Utils.WCSP_CHECK(JNAWCSPSDK.WCSP_CO_GenerateKeyPair(jnahCOService, algorithmId, jnaName), 0);
    }

    /**
     * 导入密钥对。
     *
     * @param   hCOService              COService对象句柄
     * @param   algorithmId             算法ID. 其值可以为:
     *                                  {@link #WCSP_CO_SGD_SM2},
     *                                  {@link #WCSP_CO_SGD_SM2_1},
     *                                  {@link #WCSP_CO_SGD_SM2_2},
     *                                  {@link #WCSP_CO_SGD_SM2_3}
     * @param   hDeprotectionKey        解保护密钥句柄
     * @param   envelopedKeyPairData    待导入保护密钥对信封
     */
    public static void WCSP_CO_ImportKeyPair(long hCOService, int algorithmId, long hDeprotectionKey, byte[] envelopedKeyPairData) throws WCSPException {
        // The envelope contents are not logged, only the two handles and the algorithm.
        Utils.WCSP_LOG_D("IN hCOService[{}{}] algorithmId[{}{}] hDeprotectionKey[{}{}]", "0x", hCOService, "0x", algorithmId, "0x", hDeprotectionKey);
        Pointer jnahCOService = new Pointer(hCOService);
        // The deprotection key handle is wrapped as a Pointer too, because this binding takes both
        // handles as pointers.
        Pointer jnahDeprotectionKey = new Pointer(hDeprotectionKey);
        // The envelope is binary, so unlike the string arguments no NUL is appended and the byte
        // count is passed explicitly alongside the pointer.
        int KEYPAIRDATA_SIZE = envelopedKeyPairData.length;
        // An empty envelope makes this allocation throw IllegalArgumentException, since JNA
        // rejects Memory sizes of zero or less; that happens before any native call.
        Memory jnaMemory = new Memory(KEYPAIRDATA_SIZE);
        long offset = 0;
        Pointer jnaEnvelopedKeyPairData = jnaMemory.share(offset, KEYPAIRDATA_SIZE);
        // Copies the whole Java array into native memory; the native function sees only this copy.
        jnaEnvelopedKeyPairData.write(0, envelopedKeyPairData, 0, KEYPAIRDATA_SIZE);

        // A 120-byte envelope is sent as the pointer to the copy plus the count 120.
        Utils.WCSP_CHECK(JNAWCSPSDK.WCSP_CO_ImportKeyPair(jnahCOService, algorithmId, jnahDeprotectionKey, jnaEnvelopedKeyPairData, KEYPAIRDATA_SIZE), 0);
    }

    /**
     * 导出公钥
     * @param   hPublicKey              待导出公钥句柄
     * @param   pPublicKeyData          输出公钥数据
     */
    public static void WCSP_CO_ExportPublicKey(long hPublicKey, byte[][] pPublicKeyData) throws WCSPException {

        // From here the calls use the JNI binding, which takes the handle as a long and Java
        // arrays directly, with native code filling element 0 of the out array.
        Utils.WCSP_LOG_D("IN hPublicKey[{}{}]", "0x", hPublicKey);
        // pPublicKeyData needs at least one element, since element 0 is read right after the call
        // for logging.
        Utils.WCSP_CHECK(JNIWCSPCO.WCSP_CO_ExportPublicKey(hPublicKey, pPublicKeyData), 0);
        // Logs the exported key bytes that native code placed in element 0.
        Utils.WCSP_LOG_D("OUT publicKeyData[{}]", (Object) pPublicKeyData[0]);
    }

    /**
     * 从KMS导入会话密钥
     * @param   hCOService              COService对象句柄
     * @param   algorithmId             算法ID. 其值可以为:
     *                                  {@link #WCSP_CO_SGD_SMS4_ECB},
     *                                  {@link #WCSP_CO_SGD_SMS4_CBC},
     *                                  {@link #WCSP_CO_SGD_SMS4_MAC}
     * @param   secretKeyId             密钥ID
     * @param   phSecretKey             输出密钥句柄指针
     */
    public static void WCSP_CO_ImportSessionKeyFromKms(long hCOService, int algorithmId, String secretKeyId, long phSecretKey[]) throws WCSPException {

        // The key identifier is logged as given; the key material itself is only reachable through
        // the returned handle.
        Utils.WCSP_LOG_D("IN hCOService[{}{}] algorithmId[{}{}] secretKeyId[{}]", "0x", hCOService, "0x", algorithmId, secretKeyId);
        // secretKeyId goes to JNI as a Java String, unlike the JNA methods above that build their
        // own NUL-terminated copy.
        Utils.WCSP_CHECK(JNIWCSPCO.WCSP_CO_ImportSessionKeyFromKms(hCOService, algorithmId, secretKeyId, phSecretKey), 0);
        // phSecretKey[0] now holds the new key handle, which the symmetric and MAC calls take as
        // hSecretKey and WCSP_CO_CloseHandle takes as hKey.
        Utils.WCSP_LOG_D("OUT hSecretKey[{}{}]", "0x", phSecretKey[0]);
    }

    /**
     * 密钥保护输出
     * @param   hDeprotectionKey        用于加密保护的密钥句柄
     * @param   wrappedKeyData          待输出保护密钥数据
     * @param   hProtectionKey          保护密钥句柄
     * @param   pWrappedKeyData         输出加密保护密钥数据
     */
    public static void WCSP_CO_WrapKey(long hDeprotectionKey, byte[] wrappedKeyData,
                                long hProtectionKey, byte[][] pWrappedKeyData) throws WCSPException {

        // Logs both handles but not the key data being wrapped.
        Utils.WCSP_LOG_D("IN hDeprotectionKey[{}{}] hProtectionKey[{}{}]", "0x", hDeprotectionKey, "0x", hProtectionKey);
        // Argument order is the deprotection key handle, the data, then the protection key handle;
        // both handles are long, so swapping them still compiles.
        Utils.WCSP_CHECK(JNIWCSPCO.WCSP_CO_WrapKey(hDeprotectionKey, wrappedKeyData, hProtectionKey, pWrappedKeyData), 0);
        // Element 0 of pWrappedKeyData carries the wrapped output produced by native code.
        Utils.WCSP_LOG_D("OUT pWrappedKeyData[{}{}]", "0x", pWrappedKeyData[0]);
    }

    /**
     * 释放密钥句柄
     * @param   hKey          密钥或密钥对句柄
     */
    public static void WCSP_CO_CloseHandle(long hKey) throws WCSPException {

        // Accepts key or key-pair handles; context handles from the Init calls are released
        // through WCSP_CO_FreeContext instead.
        Utils.WCSP_LOG_D("IN hKey[{}{}]", "0x", hKey);
        // The handle is passed as a plain long to JNI with no Java-side validation.
        Utils.WCSP_CHECK(JNIWCSPCO.WCSP_CO_CloseHandle(hKey), 0);
    }

    /**
     * 非对称加密运算
     * @param   hPublicKey              密钥句柄
     * @param   data                    输入明文数据
     * @param   pEncryptedData          输出密文数据
     */
    public static void WCSP_CO_AsymEncrypt(long hPublicKey, byte[] data, byte[][] pEncryptedData) throws WCSPException {
        // Rejects input over 255 bytes before logging or any native call: 255 bytes pass, 256
        // throw a WCSPException carrying only a message.
        if (data.length > 255) {
            throw new WCSPException("Input data is too long");
        }

        // The plaintext is not logged, only the key handle.
        Utils.WCSP_LOG_D("IN hPublicKey[{}{}]", "0x", hPublicKey);
        // Ciphertext is written to pEncryptedData[0]; the array must have at least one element.
        Utils.WCSP_CHECK(JNIWCSPCO.WCSP_CO_AsymEncrypt(hPublicKey, data, pEncryptedData), 0);
        Utils.WCSP_LOG_D("OUT encryptedData[{}]", (Object) pEncryptedData[0]);
    }

    /**
     * 非对称解密运算
     * @param   hPrivateKey             密钥句柄
     * @param   encryptedData           待解密数据
     * @param   pData                   输出明文数据
     */
    public static void WCSP_CO_AsymDecrypt(long hPrivateKey, byte[] encryptedData, byte[][] pData) throws WCSPException {
        // Limit of 419 equals WCSP_CO_SM2_CIPHER_HEADER_LENGTH (164) plus the 255-byte plaintext
        // limit of WCSP_CO_AsymEncrypt; a 420-byte input throws before native code is reached.
        if (encryptedData.length > 419) {
            throw new WCSPException("Input data is too long");
        }

        // Logs the ciphertext; the decrypted output in pData is not logged.
        Utils.WCSP_LOG_D("IN hPrivateKey[{}{}] encryptedData[{}]", "0x", hPrivateKey, encryptedData);
        Utils.WCSP_CHECK(JNIWCSPCO.WCSP_CO_AsymDecrypt(hPrivateKey, encryptedData, pData), 0);
    }

    /**
     * 对称加密运算
     * @param   hSecretKey              密钥句柄
     * @param   iv                      加解密运算所需的IV数据，无需IV的算法，保证数据长度为0
     * @param   paddingType             填充方式。其值可以为:
     *                                  {@link #WCSP_CO_PADDING_NO},
     *                                  {@link #WCSP_CO_PADDING_PKCS7}
     * @param   data                    输入明文数据
     * @param   pEncryptedData          输出密文数据
     */
    public static void WCSP_CO_SymmEncrypt(long hSecretKey, byte[] iv, int paddingType, byte[] data, byte[][] pEncryptedData) throws WCSPException {

        // iv must be a non-null array, zero-length for modes that use no IV per the javadoc; it is
        // logged with the padding type, but the plaintext is not.
        Utils.WCSP_LOG_D("IN hSecretKey[{}{}] iv[{}] paddingType[{}]", "0x", hSecretKey, iv, paddingType);
        // One-shot encryption of the whole buffer; data arriving in pieces goes through the Init,
        // Update and Final methods below.
        Utils.WCSP_CHECK(JNIWCSPCO.WCSP_CO_SymmEncrypt(hSecretKey, iv, paddingType, data, pEncryptedData), 0);
        Utils.WCSP_LOG_D("OUT encryptedData[{}]", (Object) pEncryptedData[0]);
    }

    /**
     * 对称解密运算
     * @param   hSecretKey              密钥句柄
     * @param   iv                      加解密运算所需的IV数据，无需IV的算法，保证数据长度为0
     * @param   paddingType             填充方式。其值可以为:
     *                                  {@link #WCSP_CO_PADDING_NO},
     *                                  {@link #WCSP_CO_PADDING_PKCS7}
     * @param   encryptedData           待解密数据
     * @param   pData                   输出明文数据
     */
    public static void WCSP_CO_SymmDecrypt(long hSecretKey, byte[] iv, int paddingType, byte[] encryptedData, byte[][] pData) throws WCSPException {

        // Logs the ciphertext input along with IV and padding type.
        Utils.WCSP_LOG_D("IN hSecretKey[{}{}] iv[{}] paddingType[{}] encryptedData[{}]", "0x", hSecretKey, iv, paddingType, encryptedData);
        // The plaintext result in pData[0] is not logged after the call.
        Utils.WCSP_CHECK(JNIWCSPCO.WCSP_CO_SymmDecrypt(hSecretKey, iv, paddingType, encryptedData, pData), 0);
    }

    /**
     * 对称加密累积加密初始化
     * @param   hSecretKey              密钥句柄
     * @param   iv                      加解密运算所需的IV数据，无需IV的算法，保证数据长度为0
     * @param   paddingType             填充方式。其值可以为:
     *                                  {@link #WCSP_CO_PADDING_NO},
     *                                  {@link #WCSP_CO_PADDING_PKCS7}
     * @param   phContext               输出运算上下文句柄
     */
    public static void WCSP_CO_SymmEncryptInit(long hSecretKey, byte[] iv, int paddingType, long phContext[]) throws WCSPException {

        // Same IV and padding rules as WCSP_CO_SymmEncrypt; they are fixed for the whole context
        // at this point.
        Utils.WCSP_LOG_D("IN hSecretKey[{}{}] iv[{}] paddingType[{}]", "0x", hSecretKey, iv, paddingType);
        // Native code writes the new context handle into phContext[0].
        Utils.WCSP_CHECK(JNIWCSPCO.WCSP_CO_SymmEncryptInit(hSecretKey, iv, paddingType, phContext), 0);
        // The logged handle is what WCSP_CO_SymmEncryptUpdate and WCSP_CO_SymmEncryptFinal take as
        // hContext.
        Utils.WCSP_LOG_D("OUT hContext[{}{}]", "0x", phContext[0]);
    }

    /**
     * 对称加密累积加密
     * @param   hContext                运算上下文句柄
     * @param   data                    输入明文数据
     * @param   pEncryptedData          输出密文数据
     */
    public static void WCSP_CO_SymmEncryptUpdate(long hContext, byte[] data, byte[][] pEncryptedData) throws WCSPException {

        // Only the context handle is logged, not the plaintext chunk.
        Utils.WCSP_LOG_D("IN hContext[{}{}]", "0x", hContext);
        // Each call hands one chunk to the context and returns the ciphertext native code produced
        // for it in pEncryptedData[0].
        Utils.WCSP_CHECK(JNIWCSPCO.WCSP_CO_SymmEncryptUpdate(hContext, data, pEncryptedData), 0);
        Utils.WCSP_LOG_D("OUT encryptedData[{}]", (Object) pEncryptedData[0]);
    }

    /**
     * 对称加密累积加密完成
     * @param   hContext                运算上下文句柄
     * @param   pEncryptedData          输出密文数据
     */
    public static void WCSP_CO_SymmEncryptFinal(long hContext, byte[][] pEncryptedData) throws WCSPException {

        Utils.WCSP_LOG_D("IN hContext[{}{}]", "0x", hContext);
        // An empty array stands for the final data, so this overload matches calling the
        // three-argument one with no trailing plaintext.
        Utils.WCSP_CHECK(JNIWCSPCO.WCSP_CO_SymmEncryptFinal(hContext, new byte[] {}, pEncryptedData), 0);
        Utils.WCSP_LOG_D("OUT encryptedData[{}]", (Object) pEncryptedData[0]);
    }

    /**
     * 对称加密累积加密完成
     * @param   hContext                运算上下文句柄
     * @param   data                    输入明文数据
     * @param   pEncryptedData          输出密文数据
     */
    public static void WCSP_CO_SymmEncryptFinal(long hContext, byte[] data, byte[][] pEncryptedData) throws WCSPException {

        Utils.WCSP_LOG_D("IN hContext[{}{}]", "0x", hContext);
        // The last plaintext chunk is processed together with finishing, so a separate final
        // Update is not needed.
        Utils.WCSP_CHECK(JNIWCSPCO.WCSP_CO_SymmEncryptFinal(hContext, data, pEncryptedData), 0);
        Utils.WCSP_LOG_D("OUT encryptedData[{}]", (Object) pEncryptedData[0]);
    }

    /**
     * 对称解密累积解密初始化
     * @param   hSecretKey              密钥句柄
     * @param   iv                      加解密运算所需的IV数据，无需IV的算法，保证数据长度为0
     * @param   paddingType             填充方式。其值可以为:
     *                                  {@link #WCSP_CO_PADDING_NO},
     *                                  {@link #WCSP_CO_PADDING_PKCS7}
     * @param   phContext               输出运算上下文句柄
     */
    public static void WCSP_CO_SymmDecryptInit(long hSecretKey, byte[] iv, int paddingType, long phContext[]) throws WCSPException {

        // Opens a decryption context; iv and padding must match those used when the data was
        // encrypted.
        Utils.WCSP_LOG_D("IN hSecretKey[{}{}] iv[{}] paddingType[{}]", "0x", hSecretKey, iv, paddingType);
        // Context handle arrives in phContext[0] for the Update and Final calls below.
        Utils.WCSP_CHECK(JNIWCSPCO.WCSP_CO_SymmDecryptInit(hSecretKey, iv, paddingType, phContext), 0);
        Utils.WCSP_LOG_D("OUT hContext[{}{}]", "0x", phContext[0]);
    }

    /**
     * 对称加密累积解密
     * @param   hContext                运算上下文句柄
     * @param   encryptedData           待解密数据
     * @param   pData                  输出明文数据
     */
    public static void WCSP_CO_SymmDecryptUpdate(long hContext, byte[] encryptedData, byte[][] pData) throws WCSPException {

        // Logs the ciphertext chunk; the resulting plaintext is not logged.
        Utils.WCSP_LOG_D("IN hContext[{}{}] encryptedData[{}]", "0x", hContext, encryptedData);
        // Plaintext produced for this chunk lands in pData[0].
        Utils.WCSP_CHECK(JNIWCSPCO.WCSP_CO_SymmDecryptUpdate(hContext, encryptedData, pData), 0);
    }

    /**
     * 对称加密累积解密完成
     * @param   hContext                运算上下文句柄
     * @param   pData                   输出明文数据
     */
    public static void WCSP_CO_SymmDecryptFinal(long hContext, byte[][] pData) throws WCSPException {

        // Finishes the context with no further ciphertext.
        Utils.WCSP_LOG_D("IN hContext[{}{}]", "0x", hContext);
        // Passes an empty array as the last chunk, matching the four-argument overload with no
        // trailing data.
        Utils.WCSP_CHECK(JNIWCSPCO.WCSP_CO_SymmDecryptFinal(hContext, new byte[] {}, pData), 0);
    }

    /**
     * 对称加密累积解密完成
     * @param   hContext                运算上下文句柄
     * @param   encryptedData           待解密数据
     * @param   pData                   输出明文数据
     */
    public static void WCSP_CO_SymmDecryptFinal(long hContext, byte[] encryptedData, byte[][] pData) throws WCSPException {

        // The final ciphertext chunk is logged before being decrypted together with finishing.
        Utils.WCSP_LOG_D("IN hContext[{}{}] encryptedData[{}]", "0x", hContext, encryptedData);
        // Remaining plaintext is returned in pData[0] and is not logged.
        Utils.WCSP_CHECK(JNIWCSPCO.WCSP_CO_SymmDecryptFinal(hContext, encryptedData, pData), 0);
    }

    /**
     * 使用FPE加密一个手机号
     * @param   hSecretKey              密钥句柄
     * @param   style                   加密手机号类型：0代表中国大陆手机号码中定义的模式加密；1代表区域代码加密，保留前3位；2代表区域代码加密，保留前4位
     * @param   input                   输入手机号
     * @param   pOutput                 输出密文手机号
     */
    public static void WCSP_CO_FPE_Phone_Encrypt(long hSecretKey, int style, String input, String[] pOutput) throws WCSPException {

        // Logs style and, after the call, the encrypted phone number, but not the plaintext
        // number.
        Utils.WCSP_LOG_D("IN hSecretKey[{}{}] style[{}]", "0x", hSecretKey, style);
        // style picks one of the three phone formats listed in the javadoc and is passed through
        // without a range check here.
        Utils.WCSP_CHECK(JNIWCSPCO.WCSP_CO_FPE_Phone_Encrypt(hSecretKey, style, input, pOutput), 0);
        Utils.WCSP_LOG_D("OUT output[{}]", pOutput[0]);
    }

    /**
     * 使用FPE解密一个手机号
     * @param   hSecretKey              密钥句柄
     * @param   style                   加密手机号类型：0代表中国大陆手机号码中定义的模式加密；1代表区域代码加密，保留前3位；2代表区域代码加密，保留前4位
     * @param   input                   密文手机号
     * @param   pOutput                 输出明文手机号
     */
    public static void WCSP_CO_FPE_Phone_Decrypt(long hSecretKey, int style, String input, String[] pOutput) throws WCSPException {

        // The ciphertext input is logged; the recovered number in pOutput[0] is not.
        Utils.WCSP_LOG_D("IN hSecretKey[{}{}] style[{}] input[{}]", "0x", hSecretKey, style, input);
        // style must be the value used when encrypting, as it selects the same format on the way
        // back.
        Utils.WCSP_CHECK(JNIWCSPCO.WCSP_CO_FPE_Phone_Decrypt(hSecretKey, style, input, pOutput), 0);
    }

    /**
     * 使用FPE加密一个身份证号
     * @param   hSecretKey              密钥句柄
     * @param   style                   加密身份证号种类：1为一代身份证，2为二代身份证
     * @param   input                   输入身份证号
     * @param   pOutput                 输出密文身份证号
     */
    public static void WCSP_CO_FPE_IdCard_Encrypt(long hSecretKey, int style, String input, String[] pOutput) throws WCSPException {

        // Logs only handle and style beforehand, then the encrypted card number.
        Utils.WCSP_LOG_D("IN hSecretKey[{}{}] style[{}]", "0x", hSecretKey, style);
        // style is 1 or 2 per the javadoc for the two card generations; other values go to native
        // code unchecked.
        Utils.WCSP_CHECK(JNIWCSPCO.WCSP_CO_FPE_IdCard_Encrypt(hSecretKey, style, input, pOutput), 0);
        Utils.WCSP_LOG_D("OUT output[{}]", pOutput[0]);
    }

    /**
     * 使用FPE解密一个身份证号
     * @param   hSecretKey              密钥句柄
     * @param   style                   加密身份证号种类：1为一代身份证，2为二代身份证
     * @param   input                   密文身份证号
     * @param   pOutput                 输出明文身份证号
     */
    public static void WCSP_CO_FPE_IdCard_Decrypt(long hSecretKey, int style, String input, String[] pOutput) throws WCSPException {

        // Logs the encrypted ID number as input; the decrypted number is not logged.
        Utils.WCSP_LOG_D("IN hSecretKey[{}{}] style[{}] input[{}]", "0x", hSecretKey, style, input);
        // Result written to pOutput[0]; the array needs at least one element.
        Utils.WCSP_CHECK(JNIWCSPCO.WCSP_CO_FPE_IdCard_Decrypt(hSecretKey, style, input, pOutput), 0);
    }

    /**
     * 使用FPE加密一个银行卡号
     * @param   hSecretKey              密钥句柄
     * @param   style                   加密银行卡号种类：0为借记卡号，1为信用卡号
     * @param   input                   输入银行卡号
     * @param   pOutput                 输出密文银行卡号
     */
    public static void WCSP_CO_FPE_Bank_Encrypt(long hSecretKey, int style, String input, String[] pOutput) throws WCSPException {

        // Plaintext card number is not logged; the ciphertext output is, after the call.
        Utils.WCSP_LOG_D("IN hSecretKey[{}{}] style[{}]", "0x", hSecretKey, style);
        // style 0 selects debit and 1 credit card numbers per the javadoc.
        Utils.WCSP_CHECK(JNIWCSPCO.WCSP_CO_FPE_Bank_Encrypt(hSecretKey, style, input, pOutput), 0);
        Utils.WCSP_LOG_D("OUT output[{}]", pOutput[0]);
    }

    /**
     * 使用FPE解密一个银行卡号
     * @param   hSecretKey              密钥句柄
     * @param   style                   加密银行卡号种类：0为借记卡号，1为信用卡号
     * @param   input                   密文银行卡号
     * @param   pOutput                 输出明文银行卡号
     */
    public static void WCSP_CO_FPE_Bank_Decrypt(long hSecretKey, int style, String input, String[] pOutput) throws WCSPException {

        // Ciphertext input is logged together with handle and style.
        Utils.WCSP_LOG_D("IN hSecretKey[{}{}] style[{}] input[{}]", "0x", hSecretKey, style, input);
        // Decrypted card number lands in pOutput[0] and is not logged.
        Utils.WCSP_CHECK(JNIWCSPCO.WCSP_CO_FPE_Bank_Decrypt(hSecretKey, style, input, pOutput), 0);
    }

    /**
     * 使用FPE加密一个IP地址
     * @param   hSecretKey              密钥句柄
     * @param   style                   加密IP地址种类：0为IPv4地址，1为IPv6地址
     * @param   input                   输入IP地址
     * @param   pOutput                 输出密文IP地址
     */
    public static void WCSP_CO_FPE_IP_Encrypt(long hSecretKey, int style, String input, String[] pOutput) throws WCSPException {

        // Logs handle and style, then the encrypted address, never the plaintext address.
        Utils.WCSP_LOG_D("IN hSecretKey[{}{}] style[{}]", "0x", hSecretKey, style);
        // style 0 is IPv4 and 1 is IPv6 per the javadoc; the input string should be in the
        // matching form.
        Utils.WCSP_CHECK(JNIWCSPCO.WCSP_CO_FPE_IP_Encrypt(hSecretKey, style, input, pOutput), 0);
        Utils.WCSP_LOG_D("OUT output[{}]", pOutput[0]);
    }

    /**
     * 使用FPE解密一个IP地址
     * @param   hSecretKey              密钥句柄
     * @param   style                   加密IP地址种类：0为IPv4地址，1为IPv6地址
     * @param   input                   密文IP地址
     * @param   pOutput                 输出明文IP地址
     */
    public static void WCSP_CO_FPE_IP_Decrypt(long hSecretKey, int style, String input, String[] pOutput) throws WCSPException {

        // Encrypted address is logged as input.
        Utils.WCSP_LOG_D("IN hSecretKey[{}{}] style[{}] input[{}]", "0x", hSecretKey, style, input);
        // Plaintext address is written to pOutput[0] without being logged.
        Utils.WCSP_CHECK(JNIWCSPCO.WCSP_CO_FPE_IP_Decrypt(hSecretKey, style, input, pOutput), 0);
    }

    /**
     * 使用FPE加密一个邮箱地址
     * @param   hSecretKey              密钥句柄
     * @param   style                   加密模式，固定填0
     * @param   input                   输入邮箱地址
     * @param   pOutput                 输出密文邮箱地址
     */
    public static void WCSP_CO_FPE_Email_Encrypt(long hSecretKey, int style, String input, String[] pOutput) throws WCSPException {

        // Only handle, style and the encrypted result are logged.
        Utils.WCSP_LOG_D("IN hSecretKey[{}{}] style[{}]", "0x", hSecretKey, style);
        // The javadoc fixes style at 0 for this call; it is still forwarded as given.
        Utils.WCSP_CHECK(JNIWCSPCO.WCSP_CO_FPE_Email_Encrypt(hSecretKey, style, input, pOutput), 0);
        Utils.WCSP_LOG_D("OUT output[{}]", pOutput[0]);
    }

    /**
     * 使用FPE解密一个邮箱地址
     * @param   hSecretKey              密钥句柄
     * @param   style                   加密模式，固定填0
     * @param   input                   密文邮箱地址
     * @param   pOutput                 输出明文邮箱地址
     */
    public static void WCSP_CO_FPE_Email_Decrypt(long hSecretKey, int style, String input, String[] pOutput) throws WCSPException {

        // Logs the encrypted address passed in.
        Utils.WCSP_LOG_D("IN hSecretKey[{}{}] style[{}] input[{}]", "0x", hSecretKey, style, input);
        // Decrypted address arrives in pOutput[0].
        Utils.WCSP_CHECK(JNIWCSPCO.WCSP_CO_FPE_Email_Decrypt(hSecretKey, style, input, pOutput), 0);
    }

    /**
     * 使用FPE加密一个字符串（要求仅包含数字、英文字符与空格）
     * @param   hSecretKey              密钥句柄
     * @param   style                   加密模式，0为不保留空格，1为保留空格
     * @param   input                   输入字符串
     * @param   pOutput                 输出密文字符串
     */
    public static void WCSP_CO_FPE_String_Encrypt(long hSecretKey, int style, String input, String[] pOutput) throws WCSPException {

        // Plaintext string is not logged; the encrypted string is, after the call.
        Utils.WCSP_LOG_D("IN hSecretKey[{}{}] style[{}]", "0x", hSecretKey, style);
        // Per the javadoc the input may hold only digits, English letters and spaces, and style 1
        // keeps spaces in place while 0 does not; no Java-side check enforces this.
        Utils.WCSP_CHECK(JNIWCSPCO.WCSP_CO_FPE_String_Encrypt(hSecretKey, style, input, pOutput), 0);
        Utils.WCSP_LOG_D("OUT output[{}]", pOutput[0]);
    }

    /**
     * 使用FPE解密一个字符串（要求仅包含数字、英文字符与空格）
     * @param   hSecretKey              密钥句柄
     * @param   style                   加密模式，0为不保留空格，1为保留空格
     * @param   input                   密文字符串
     * @param   pOutput                 输出明文字符串
     */
    public static void WCSP_CO_FPE_String_Decrypt(long hSecretKey, int style, String input, String[] pOutput) throws WCSPException {

        // Logs the encrypted string and style before the call.
        Utils.WCSP_LOG_D("IN hSecretKey[{}{}] style[{}] input[{}]", "0x", hSecretKey, style, input);
        // The style must match the one used to encrypt so spaces are handled the same way.
        Utils.WCSP_CHECK(JNIWCSPCO.WCSP_CO_FPE_String_Decrypt(hSecretKey, style, input, pOutput), 0);
    }

    /**
     * 使用FPE加密一个32位无符号整型数
     * @param   hSecretKey              密钥句柄
     * @param   input                   输入整型数
     * @param   pOutput                 输出密文整型数
     */
    public static void WCSP_CO_FPE_Int_Encrypt(long hSecretKey, int input, int pOutput[]) throws WCSPException {

        // The plaintext integer is not logged.
        Utils.WCSP_LOG_D("IN hSecretKey[{}{}]", "0x", hSecretKey);
        // Java int is signed while the javadoc describes a 32-bit unsigned value, so an input of
        // -1 carries the bit pattern of 4294967295.
        Utils.WCSP_CHECK(JNIWCSPCO.WCSP_CO_FPE_Int_Encrypt(hSecretKey, input, pOutput), 0);
        Utils.WCSP_LOG_D("OUT output[{}]", pOutput[0]);
    }

    /**
     * 使用FPE解密一个32位无符号整型数
     * @param   hSecretKey              密钥句柄
     * @param   input                   密文整型数
     * @param   pOutput                 输出明文整型数
     */
    public static void WCSP_CO_FPE_Int_Decrypt(long hSecretKey, int input, int pOutput[]) throws WCSPException {

        // Logs the encrypted integer input.
        Utils.WCSP_LOG_D("IN hSecretKey[{}{}] input[{}]", "0x", hSecretKey, input);
        // Decrypted value lands in pOutput[0], read as signed by Java code in the same way as the
        // input.
        Utils.WCSP_CHECK(JNIWCSPCO.WCSP_CO_FPE_Int_Decrypt(hSecretKey, input, pOutput), 0);
    }

    /**
     * 使用FPE加密一个64位浮点型数
     * @param   hSecretKey              密钥句柄
     * @param   input                   输入浮点型数
     * @param   pOutput                 输出密文浮点型数
     */
    public static void WCSP_CO_FPE_Double_Encrypt(long hSecretKey, double input, double pOutput[]) throws WCSPException {

        // The plaintext double is not logged.
        Utils.WCSP_LOG_D("IN hSecretKey[{}{}]", "0x", hSecretKey);
        // Encrypted double is returned in pOutput[0] and logged after the call.
        Utils.WCSP_CHECK(JNIWCSPCO.WCSP_CO_FPE_Double_Encrypt(hSecretKey, input, pOutput), 0);
        Utils.WCSP_LOG_D("OUT output[{}]", pOutput[0]);
    }

    /**
     * 使用FPE解密一个64位浮点型数
     * @param   hSecretKey              密钥句柄
     * @param   input                   密文浮点型数
     * @param   pOutput                 输出明文浮点型数
     */
    public static void WCSP_CO_FPE_Double_Decrypt(long hSecretKey, double input, double pOutput[]) throws WCSPException {

        // Logs the encrypted double passed in.
        Utils.WCSP_LOG_D("IN hSecretKey[{}{}] input[{}]", "0x", hSecretKey, input);
        // Plaintext double is written to pOutput[0] and not logged.
        Utils.WCSP_CHECK(JNIWCSPCO.WCSP_CO_FPE_Double_Decrypt(hSecretKey, input, pOutput), 0);
    }

    /**
     * Mac运算
     * @param   hSecretKey              密钥句柄
     * @param   iv                      加解密运算所需的IV数据
     * @param   paddingType             填充方式。其值可以为:
     *                                  {@link #WCSP_CO_PADDING_NO},
     *                                  {@link #WCSP_CO_PADDING_PKCS7}
     * @param   data                    输入数据
     * @param   pMacData                输出Mac数据
     */
    public static void WCSP_CO_Mac(long hSecretKey, byte[] iv, int paddingType, byte[] data, byte[][] pMacData) throws WCSPException {

        // Unlike the encryption calls, the MAC input data is logged in full along with IV and
        // padding type.
        Utils.WCSP_LOG_D("IN hSecretKey[{}{}] iv[{}] paddingType[{}] data[{}]", "0x", hSecretKey, iv, paddingType, data);
        // One-shot MAC over the whole buffer; the MAC bytes are written to pMacData[0].
        Utils.WCSP_CHECK(JNIWCSPCO.WCSP_CO_Mac(hSecretKey, iv, paddingType, data, pMacData), 0);
        // Logs element 0 with a 0x prefix argument.
        Utils.WCSP_LOG_D("OUT pMacData[{}{}]", "0x", pMacData[0]);
    }

    /**
     * Mac累积计算初始化
     * @param   hSecretKey              密钥句柄
     * @param   iv                      加解密运算所需的IV数据
     * @param   paddingType             填充方式。其值可以为:
     *                                  {@link #WCSP_CO_PADDING_NO},
     *                                  {@link #WCSP_CO_PADDING_PKCS7}
     * @param   phContext               输出运算上下文句柄指针
     */
    public static void WCSP_CO_MacInit(long hSecretKey, byte[] iv, int paddingType, long phContext[]) throws WCSPException {

        // IV and padding are fixed for the context here.
        Utils.WCSP_LOG_D("IN hSecretKey[{}{}] iv[{}] paddingType[{}]", "0x", hSecretKey, iv, paddingType);
        // Context handle for MacUpdate and MacFinal is written to phContext[0].
        Utils.WCSP_CHECK(JNIWCSPCO.WCSP_CO_MacInit(hSecretKey, iv, paddingType, phContext), 0);
        Utils.WCSP_LOG_D("OUT hContext[{}{}]", "0x", phContext[0]);
    }

    /**
     * Mac累积计算
     * @param   hContext                运算上下文句柄
     * @param   data                    输入数据
     */
    public static void WCSP_CO_MacUpdate(long hContext, byte[] data) throws WCSPException {

        // Each chunk of input is logged in full.
        Utils.WCSP_LOG_D("IN hContext[{}{}] data[{}]", "0x", hContext, data);
        // No out array is passed, so this call only feeds the context; the MAC is produced by
        // WCSP_CO_MacFinal.
        Utils.WCSP_CHECK(JNIWCSPCO.WCSP_CO_MacUpdate(hContext, data), 0);
    }

    /**
     * Mac累积计算完成
     * @param   hContext                运算上下文句柄
     * @param   pMacData                输出Mac数据
     */
    public static void WCSP_CO_MacFinal(long hContext, byte[][] pMacData) throws WCSPException {

        // Finishes with no extra data.
        Utils.WCSP_LOG_D("IN hContext[{}{}]", "0x", hContext);
        // An empty array is passed as the last chunk, matching the three-argument overload with no
        // trailing data.
        Utils.WCSP_CHECK(JNIWCSPCO.WCSP_CO_MacFinal(hContext, new byte[] {}, pMacData), 0);
        Utils.WCSP_LOG_D("OUT macData[{}]", (Object) pMacData[0]);
    }

    /**
     * Mac累积计算完成
     * @param   hContext                运算上下文句柄
     * @param   data                    输入数据
     * @param   pMacData                输出Mac数据
     */
    public static void WCSP_CO_MacFinal(long hContext, byte[] data, byte[][] pMacData) throws WCSPException {

        // The last chunk is logged before it is fed in with finishing.
        Utils.WCSP_LOG_D("IN hContext[{}{}] data[{}]", "0x", hContext, data);
        // MAC over every chunk given to this context is returned in pMacData[0].
        Utils.WCSP_CHECK(JNIWCSPCO.WCSP_CO_MacFinal(hContext, data, pMacData), 0);
        Utils.WCSP_LOG_D("OUT macData[{}]", (Object) pMacData[0]);
    }

    /**
     * 完整签名运算
     * @param   hPrivateKey             密钥句柄
     * @param   data                    输入待签名数据
     * @param   pSignatureData          输出签名数据
     */
    public static void WCSP_CO_Sign(long hPrivateKey, byte[] data, byte[][] pSignatureData) throws WCSPException {

        // Logs the full data being signed.
        Utils.WCSP_LOG_D("IN hPrivateKey[{}{}] data[{}]", "0x", hPrivateKey, data);
        // One-shot signing; the signature bytes land in pSignatureData[0].
        Utils.WCSP_CHECK(JNIWCSPCO.WCSP_CO_Sign(hPrivateKey, data, pSignatureData), 0);
        Utils.WCSP_LOG_D("OUT pSignatureData[{}]", (Object) pSignatureData[0]);
    }

    /**
     * 完整验签运算
     * @param   hPublicKey              密钥句柄
     * @param   data                    输入待验签数据
     * @param   signatureData           签名数据
     * @param   pResult                 输出验证结果
     */
    public static void WCSP_CO_Verify(long hPublicKey, byte[] data, byte[] signatureData, int pResult[]) throws WCSPException {

        // Logs data and signature before verifying.
        Utils.WCSP_LOG_D("IN hPublicKey[{}{}] data[{}] signatureData[{}]", "0x", hPublicKey, data, signatureData);
        // The outcome is written to pResult[0], separate from the native return code passed to
        // Utils.WCSP_CHECK, so callers read pResult[0] for the verification result.
        Utils.WCSP_CHECK(JNIWCSPCO.WCSP_CO_Verify(hPublicKey, data, signatureData, pResult), 0);
        Utils.WCSP_LOG_D("OUT pResult[{}]", pResult[0]);
    }

    /**
     * 累积签名运算初始化
     * @param   hPrivateKey             密钥句柄
     * @param   phContext               输出运算上下文句柄指针
     */
    public static void WCSP_CO_SignInit(long hPrivateKey, long phContext[]) throws WCSPException {

        // Opens a signing context on the private key.
        Utils.WCSP_LOG_D("IN hPrivateKey[{}{}]", "0x", hPrivateKey);
        // The context handle goes to phContext[0]; it is logged after the call without the 0x
        // prefix used elsewhere.
        Utils.WCSP_CHECK(JNIWCSPCO.WCSP_CO_SignInit(hPrivateKey, phContext), 0);
        Utils.WCSP_LOG_D("OUT phContext[{}]", phContext[0]);
    }

    /**
     * 累积签名
     * @param   hContext                运算上下文句柄
     * @param   data                    输入待签名数据
     */
    public static void WCSP_CO_SignUpdate(long hContext, byte[] data) throws WCSPException {

        // Each chunk to be signed is logged in full.
        Utils.WCSP_LOG_D("IN hContext[{}{}] data[{}]", "0x", hContext, data);
        // No output here; data is accumulated in the context until WCSP_CO_SignFinal.
        Utils.WCSP_CHECK(JNIWCSPCO.WCSP_CO_SignUpdate(hContext, data), 0);
    }

    /**
     * 累积签名完成
     * @param   hContext                运算上下文句柄
     * @param   data                    输入待签名数据
     * @param   pSignatureData          输出签名数据
     */
    public static void WCSP_CO_SignFinal(long hContext, byte[] data, byte[][] pSignatureData) throws WCSPException {

        // Unlike the symmetric and MAC finals, there is no overload that supplies an empty array,
        // so callers pass the data argument themselves.
        Utils.WCSP_LOG_D("IN hContext[{}{}] data[{}]", "0x", hContext, data);
        // Signature over all data given to the context is written to pSignatureData[0].
        Utils.WCSP_CHECK(JNIWCSPCO.WCSP_CO_SignFinal(hContext, data, pSignatureData), 0);
        Utils.WCSP_LOG_D("OUT pSignatureData[{}]", (Object) pSignatureData[0]);
    }

    /**
     * 累积验签运算初始化
     * @param   hPublicKey              密钥句柄
     * @param   phContext               输出运算上下文句柄指针
     */
    public static void WCSP_CO_VerifyInit(long hPublicKey, long phContext[]) throws WCSPException {

        // Opens a verification context on the public key.
        Utils.WCSP_LOG_D("IN hPublicKey[{}{}]", "0x", hPublicKey);
        // Context handle is written to phContext[0] for VerifyUpdate and VerifyFinal.
        Utils.WCSP_CHECK(JNIWCSPCO.WCSP_CO_VerifyInit(hPublicKey, phContext), 0);
        Utils.WCSP_LOG_D("OUT phContext[{}]", phContext[0]);
    }

    /**
     * 累积验签
     * @param   hContext                运算上下文句柄
     * @param   data                    输入待验签数据
     */
    public static void WCSP_CO_VerifyUpdate(long hContext, byte[] data) throws WCSPException {

        // Logs each chunk before feeding it in.
        Utils.WCSP_LOG_D("IN hContext[{}{}] data[{}]", "0x", hContext, data);
        // Only feeds the context; the result comes from WCSP_CO_VerifyFinal.
        Utils.WCSP_CHECK(JNIWCSPCO.WCSP_CO_VerifyUpdate(hContext, data), 0);
    }

    /**
     * 累积验签完成
     * @param   hContext                运算上下文句柄
     * @param   data                    输入待验签数据
     * @param   signatureData           签名数据
     * @param   pResult                 输出验证结果
     */
    public static void WCSP_CO_VerifyFinal(long hContext, byte[] data, byte[] signatureData, int pResult[]) throws WCSPException {

        // The signature is supplied only at this final step, together with any last data.
        Utils.WCSP_LOG_D("IN hContext[{}{}] data[{}] signatureData[{}]", "0x", hContext, data, signatureData);
        // Verification result lands in pResult[0], apart from the native return code.
        Utils.WCSP_CHECK(JNIWCSPCO.WCSP_CO_VerifyFinal(hContext, data, signatureData, pResult), 0);
        Utils.WCSP_LOG_D("OUT pResult[{}]", pResult[0]);
    }

    /**
     * 完整摘要签名运算
     * @param   hPrivateKey             密钥句柄
     * @param   digestData              输入待签名摘要数据
     * @param   pSignatureData          输出签名数据
     */
    public static void WCSP_CO_DigestSign(long hPrivateKey, byte[] digestData, byte[][] pSignatureData) throws WCSPException {

        // Signs a digest the caller has already computed rather than raw data; digestData length
        // is not checked here.
        Utils.WCSP_LOG_D("IN hPrivateKey[{}{}] digestData[{}]", "0x", hPrivateKey, digestData);
        // Signature bytes are written to pSignatureData[0].
        Utils.WCSP_CHECK(JNIWCSPCO.WCSP_CO_DigestSign(hPrivateKey, digestData, pSignatureData), 0);
        Utils.WCSP_LOG_D("OUT pSignatureData[{}]", (Object) pSignatureData[0]);
    }

    /**
     * 完整摘要验签运算
     * @param   hPublicKey              密钥句柄
     * @param   digestData              输入待验签摘要数据
     * @param   signatureData           签名数据
     * @param   pResult                 输出验证结果
     */
    public static void WCSP_CO_DigestVerify(long hPublicKey, byte[] digestData, byte[] signatureData, int pResult[]) throws WCSPException {

        // Takes a precomputed digest and the signature to check against it.
        Utils.WCSP_LOG_D("IN hPublicKey[{}{}] digestData[{}] signatureData[{}]", "0x", hPublicKey, digestData, signatureData);
        // Result is written to pResult[0] and logged after the call.
        Utils.WCSP_CHECK(JNIWCSPCO.WCSP_CO_DigestVerify(hPublicKey, digestData, signatureData, pResult), 0);
        Utils.WCSP_LOG_D("OUT pResult[{}]", pResult[0]);
    }

    /**
     * 流式加密初始化
     * @param   hKey                    密钥句柄
     * @param   phContext               输出运算上下文句柄指针
     */
    public static void WCSP_CO_Stream_EncryptInit(long hKey, long phContext[]) throws WCSPException {

        // Starts stream encryption from a key handle.
        Utils.WCSP_LOG_D("IN hKey[{}{}]", "0x", hKey);
        // Context handle for the Update and Final calls below is written to phContext[0].
        Utils.WCSP_CHECK(JNIWCSPCO.WCSP_CO_Stream_EncryptInit(hKey, phContext), 0);
        Utils.WCSP_LOG_D("OUT hContext[{}{}]", "0x", phContext[0]);
    }

    /**
     * 流式加密数据
     * @param   hContext                运算上下文句柄
     * @param   input                   输入明文数据
     * @param   inputOffset             输入数据起始位置偏移
     * @param   inputLength             输入数据长度
     * @param   pOutput                 输出密文数据
     */
    public static void WCSP_CO_Stream_EncryptUpdate(long hContext, byte[] input, int inputOffset, int inputLength, byte[][] pOutput) throws WCSPException {

        // Logs offset and length but not the plaintext buffer.
        Utils.WCSP_LOG_D("IN hContext[{}{}] inputOffset[{}] inputLength[{}]", "0x", hContext, inputOffset, inputLength);
        // Offset and length select a slice of input: a 4096-byte buffer with inputOffset 1024 and
        // inputLength 512 sends bytes 1024 through 1535; neither bound is checked in Java before
        // the JNI call.
        Utils.WCSP_CHECK(JNIWCSPCO.WCSP_CO_Stream_EncryptUpdate(hContext, input, inputOffset, inputLength, pOutput), 0);
        Utils.WCSP_LOG_D("OUT output[{}]", (Object) pOutput[0]);
    }

    /**
     * 完成流式加密数据
     * @param   hContext                运算上下文句柄
     * @param   pOutput                 输出密文数据
     */
    public static void WCSP_CO_Stream_EncryptFinal(long hContext, byte[][] pOutput) throws WCSPException {

        // Finishes the stream with no further plaintext.
        Utils.WCSP_LOG_D("IN hContext[{}{}]", "0x", hContext);
        // Passes an empty array with offset 0 and length 0, matching the five-argument overload
        // with no trailing data.
        Utils.WCSP_CHECK(JNIWCSPCO.WCSP_CO_Stream_EncryptFinal(hContext, new byte[] {}, 0, 0, pOutput), 0);
        Utils.WCSP_LOG_D("OUT output[{}]", (Object) pOutput[0]);
    }

    /**
     * 完成流式加密数据
     * @param   hContext                运算上下文句柄
     * @param   input                   输入明文数据
     * @param   inputOffset             输入数据起始位置偏移
     * @param   inputLength             输入数据长度
     * @param   pOutput                 输出密文数据
     */
    public static void WCSP_CO_Stream_EncryptFinal(long hContext, byte[] input, int inputOffset, int inputLength, byte[][] pOutput) throws WCSPException {

        // The last plaintext slice is processed together with finishing.
        Utils.WCSP_LOG_D("IN hContext[{}{}] inputOffset[{}] inputLength[{}]", "0x", hContext, inputOffset, inputLength);
        // Remaining ciphertext is written to pOutput[0].
        Utils.WCSP_CHECK(JNIWCSPCO.WCSP_CO_Stream_EncryptFinal(hContext, input, inputOffset, inputLength, pOutput), 0);
        Utils.WCSP_LOG_D("OUT output[{}]", (Object) pOutput[0]);
    }

    /**
     * 流式解密初始化
     * @param   hCOService              COService对象句柄
     * @param   phContext               输出运算上下文句柄指针
     */
    public static void WCSP_CO_Stream_DecryptInit(long hCOService, long phContext[]) throws WCSPException {

        // Takes the service handle rather than a key handle as WCSP_CO_Stream_EncryptInit does, so
        // the caller names no key here.
        Utils.WCSP_LOG_D("IN hCOService[{}{}]", "0x", hCOService);
        // Context handle for decryption updates is written to phContext[0].
        Utils.WCSP_CHECK(JNIWCSPCO.WCSP_CO_Stream_DecryptInit(hCOService, phContext), 0);
        Utils.WCSP_LOG_D("OUT hContext[{}{}]", "0x", phContext[0]);
    }

    /**
     * 流式解密数据
     * @param   hContext                运算上下文句柄
     * @param   input                   输入密文数据
     * @param   inputOffset             输入数据起始位置偏移
     * @param   inputLength             输入数据长度
     * @param   pOutput                 输出明文数据
     */
    public static void WCSP_CO_Stream_DecryptUpdate(long hContext, byte[] input, int inputOffset, int inputLength, byte[][] pOutput) throws WCSPException {

        // Logs the ciphertext buffer along with the slice bounds.
        Utils.WCSP_LOG_D("IN hContext[{}{}] input[{}] inputOffset[{}] inputLength[{}]", "0x", hContext, input, inputOffset, inputLength);
        // Plaintext for this slice is written to pOutput[0] and not logged.
        Utils.WCSP_CHECK(JNIWCSPCO.WCSP_CO_Stream_DecryptUpdate(hContext, input, inputOffset, inputLength, pOutput), 0);
    }

    /**
     * 完成流式解密数据
     * @param   hContext                运算上下文句柄
     * @param   pOutput                 输出明文数据
     */
    public static void WCSP_CO_Stream_DecryptFinal(long hContext, byte[][] pOutput) throws WCSPException {

        // Finishes decryption with no further ciphertext.
        Utils.WCSP_LOG_D("IN hContext[{}{}]", "0x", hContext);
        // Empty array with zero offset and length stands in for a missing last slice.
        Utils.WCSP_CHECK(JNIWCSPCO.WCSP_CO_Stream_DecryptFinal(hContext, new byte[] {}, 0, 0, pOutput), 0);
    }

    /**
     * 完成流式解密数据
     * @param   hContext                运算上下文句柄
     * @param   input                   输入密文数据
     * @param   inputOffset             输入数据起始位置偏移
     * @param   inputLength             输入数据长度
     * @param   pOutput                 输出明文数据
     */
    public static void WCSP_CO_Stream_DecryptFinal(long hContext, byte[] input, int inputOffset, int inputLength, byte[][] pOutput) throws WCSPException {

        // The last ciphertext slice is logged before being decrypted with finishing.
        Utils.WCSP_LOG_D("IN hContext[{}{}] input[{}] inputOffset[{}] inputLength[{}]", "0x", hContext, input, inputOffset, inputLength);
        // Remaining plaintext lands in pOutput[0].
        Utils.WCSP_CHECK(JNIWCSPCO.WCSP_CO_Stream_DecryptFinal(hContext, input, inputOffset, inputLength, pOutput), 0);
    }

    /**
     * 流式转加密初始化
     * @param   hTransformKey           加密保护转密钥句柄
     * @param   phContext               输出运算上下文句柄指针
     */
    public static void WCSP_CO_Stream_TransformInit(long hTransformKey, long phContext[]) throws WCSPException {

        // Starts a transform context from the key handle given as hTransformKey.
        Utils.WCSP_LOG_D("IN hTransformKey[{}{}]", "0x", hTransformKey);
        // Context handle for TransformUpdate and TransformFinal is written to phContext[0].
        Utils.WCSP_CHECK(JNIWCSPCO.WCSP_CO_Stream_TransformInit(hTransformKey, phContext), 0);
        Utils.WCSP_LOG_D("OUT hContext[{}{}]", "0x", phContext[0]);
    }

    /**
     * 流式转加密
     * @param   hContext                运算上下文句柄
     * @param   input                   输入密文数据
     * @param   inputOffset             输入数据起始位置偏移
     * @param   inputLength             输入数据长度
     * @param   pOutput                 输出密文数据
     */
    public static void WCSP_CO_Stream_TransformUpdate(long hContext, byte[] input, int inputOffset, int inputLength, byte[][] pOutput) throws WCSPException {

        // Input here is ciphertext, so the whole buffer is logged along with the slice bounds.
        Utils.WCSP_LOG_D("IN hContext[{}{}] input[{}] inputOffset[{}] inputLength[{}]", "0x", hContext, input, inputOffset, inputLength);
        // The re-encrypted output for the selected slice comes back in pOutput[0].
        Utils.WCSP_CHECK(JNIWCSPCO.WCSP_CO_Stream_TransformUpdate(hContext, input, inputOffset, inputLength, pOutput), 0);
        Utils.WCSP_LOG_D("OUT output[{}]", (Object) pOutput[0]);
    }

    /**
     * 流式转加密完成
     * @param   hContext                运算上下文句柄
     * @param   pOutput                 输出密文数据
     */
    public static void WCSP_CO_Stream_TransformFinal(long hContext, byte[][] pOutput) throws WCSPException {

        // Finishes the transform with no further input.
        Utils.WCSP_LOG_D("IN hContext[{}{}]", "0x", hContext);
        // Passes an empty array with offset 0 and length 0, as the other stream finals do.
        Utils.WCSP_CHECK(JNIWCSPCO.WCSP_CO_Stream_TransformFinal(hContext, new byte[] {}, 0, 0, pOutput), 0);
        Utils.WCSP_LOG_D("OUT output[{}]", (Object) pOutput[0]);
    }

    /**
     * 流式转加密完成
     * @param   hContext                运算上下文句柄
     * @param   input                   输入密文数据
     * @param   inputOffset             输入数据起始位置偏移
     * @param   inputLength             输入数据长度
     * @param   pOutput                 输出密文数据
     */
    public static void WCSP_CO_Stream_TransformFinal(long hContext, byte[] input, int inputOffset, int inputLength, byte[][] pOutput) throws WCSPException {

        // The last input slice is logged before it is handled with finishing.
        Utils.WCSP_LOG_D("IN hContext[{}{}] input[{}] inputOffset[{}] inputLength[{}]", "0x", hContext, input, inputOffset, inputLength);
        // Remaining output is written to pOutput[0] and logged.
        Utils.WCSP_CHECK(JNIWCSPCO.WCSP_CO_Stream_TransformFinal(hContext, input, inputOffset, inputLength, pOutput), 0);
        Utils.WCSP_LOG_D("OUT output[{}]", (Object) pOutput[0]);
    }

    /**
     * 释放运算上下文句柄
     * @param   hContext                运算上下文句柄
     */
    public static void WCSP_CO_FreeContext(long hContext) throws WCSPException {

        // Takes a context handle from any of the Init calls; the key handle used to open it is
        // released separately through WCSP_CO_CloseHandle.
        Utils.WCSP_LOG_D("IN hContext[{}{}]", "0x", hContext);
        Utils.WCSP_CHECK(JNIWCSPCO.WCSP_CO_FreeContext(hContext), 0);
    }

    /**
     * 导入验签证书
     * @param   hCOService              COService对象句柄
     * @param   name                    证书项名
     * @param   signCertData            验签证书数据
     */
    public static void WCSP_CO_ImportSignCert(long hCOService, String name, byte[] signCertData) throws WCSPException {

        // Logs the full certificate bytes together with the entry name.
        Utils.WCSP_LOG_D("IN hCOService[{}{}] name[{}] signCertData[{}]", "0x", hCOService, name, signCertData);
        Pointer jnahCOService = new Pointer(hCOService);
        int NAME_SIZE = Native.toByteArray(name).length;
        int SIGNCERTDATA_SIZE = signCertData.length;
        // One native block holds both arguments back to back, name plus NUL first and then the
        // certificate: a four-character ASCII name and a 900-byte certificate give 5 + 900 = 905
        // bytes.
        Memory jnaMemory = new Memory(NAME_SIZE + SIGNCERTDATA_SIZE);
        long offset = 0;

        // Name region at offset 0; offset then advances by its size, so the certificate region
        // starts just past the NUL.
        Pointer jnaName = jnaMemory.share(offset, NAME_SIZE);
        offset += NAME_SIZE;
        jnaName.clear(NAME_SIZE);
        jnaName.setString(0, name);
        // Certificate region at offset NAME_SIZE, exactly SIGNCERTDATA_SIZE bytes long, which
        // reaches the end of the block.
        Pointer jnaSignCertData = jnaMemory.share(offset, SIGNCERTDATA_SIZE);
        jnaSignCertData.write(0, signCertData, 0, SIGNCERTDATA_SIZE);

        // Only the certificate length is passed; the name is read as a NUL-terminated string.
        Utils.WCSP_CHECK(JNAWCSPSDK.WCSP_CO_ImportSignCert(jnahCOService, jnaName, jnaSignCertData, SIGNCERTDATA_SIZE), 0);
    }

    /**
     * 导入加密证书
     * @param   hCOService              COService对象句柄
     * @param   name                    证书项名
     * @param   encCertData             加密证书数据
     */
    public static void WCSP_CO_ImportEncCert(long hCOService, String name, byte[] encCertData) throws WCSPException {

        // Logs the name and the full encryption certificate bytes.
        Utils.WCSP_LOG_D("IN hCOService[{}{}] name[{}] encCertData[{}]", "0x", hCOService, name, encCertData);
        Pointer jnahCOService = new Pointer(hCOService);
        int NAME_SIZE = Native.toByteArray(name).length;
        int ENCCERTDATA_SIZE = encCertData.length;
        // Same layout as the signing certificate import: name with NUL, then the certificate in
        // one allocation.
        Memory jnaMemory = new Memory(NAME_SIZE + ENCCERTDATA_SIZE);
        long offset = 0;

        // Name occupies the first NAME_SIZE bytes; advancing offset places the certificate right
        // after it.
        Pointer jnaName = jnaMemory.share(offset, NAME_SIZE);
        offset += NAME_SIZE;
        jnaName.clear(NAME_SIZE);
        jnaName.setString(0, name);
        Pointer jnaEncCertData = jnaMemory.share(offset, ENCCERTDATA_SIZE);
        // Copies the certificate into its region of the shared block.
        jnaEncCertData.write(0, encCertData, 0, ENCCERTDATA_SIZE);

        // The certificate pointer and its byte count go to native code together with the
        // NUL-terminated name.
        Utils.WCSP_CHECK(JNAWCSPSDK.WCSP_CO_ImportEncCert(jnahCOService, jnaName, jnaEncCertData, ENCCERTDATA_SIZE), 0);
    }

    /**
     * 导出验签证书
     * @param   hCOService              COService对象句柄
     * @param   name                    证书项名
     * @param   pSignCertData           输出验签证书数据
     */
    public static void WCSP_CO_ExportSignCert(long hCOService, String name, byte[][] pSignCertData) throws WCSPException {

        // Logs the lookup name before querying.
        Utils.WCSP_LOG_D("IN hCOService[{}{}] name[{}]", "0x", hCOService, name);
        Pointer jnahCOService = new Pointer(hCOService);
        int NAME_SIZE = Native.toByteArray(name).length;
        // Four bytes hold the native length value, read with getInt as a 32-bit int.
        int LENGTH_SIZE = 4;
        // Name plus NUL, then the 4-byte length slot at offset NAME_SIZE, share one allocation.
        Memory jnaMemory = new Memory(NAME_SIZE + LENGTH_SIZE);
        long offset = 0;

        Pointer jnaName = jnaMemory.share(offset, NAME_SIZE);
        offset += NAME_SIZE;
        jnaName.clear(NAME_SIZE);
        jnaName.setString(0, name);
        // The length slot is passed by pointer so native code can report a size through it.
        Pointer jnapSignCertDataLength = jnaMemory.share(offset, LENGTH_SIZE);
        // first call queries the required length, second call fills the buffer
        Utils.WCSP_CHECK(JNAWCSPSDK.WCSP_CO_ExportSignCert(jnahCOService, jnaName, null, jnapSignCertDataLength), 0);
        // Required size reported by the first call; zero or a negative value makes the next Memory
        // allocation throw IllegalArgumentException before the checks below run.
        int SIGNCERTDATA_SIZE = jnapSignCertDataLength.getInt(0);
        Memory jnaOutMemory = new Memory(SIGNCERTDATA_SIZE);
        offset = 0;
        Pointer jnapSignCertData = jnaOutMemory.share(offset, SIGNCERTDATA_SIZE);
        // Second call with a buffer of that size; the same length slot is read again afterwards as
        // the count actually written.
        Utils.WCSP_CHECK(JNAWCSPSDK.WCSP_CO_ExportSignCert(jnahCOService, jnaName, jnapSignCertData, jnapSignCertDataLength), 0);
        int signCertDataLength = jnapSignCertDataLength.getInt(0);
        // A negative count raises WCSPException with code 655363.
        if (signCertDataLength < 0) {
            throw new WCSPException("WCSP_CO_ExportSignCert failed", 655363);
        } if (signCertDataLength > SIGNCERTDATA_SIZE) {
            throw new WCSPException("WCSP_CO_ExportSignCert failed", 655362);
        }
        // Copies exactly the reported count: if the first call gave 800 and the second 780, the
        // result array is 780 bytes.
        pSignCertData[0] = jnapSignCertData.getByteArray(0, signCertDataLength);
        Utils.WCSP_LOG_D("OUT signCertData[{}]", (Object) pSignCertData[0]);
    }

    /**
     * 导出加密证书
     * @param   hCOService              COService对象句柄
     * @param   name                    证书项名
     * @param   pEncCertData           输出加密证书数据
     */
    public static void WCSP_CO_ExportEncCert(long hCOService, String name, byte[][] pEncCertData) throws WCSPException {

        // Logs the name used to look up the encryption certificate.
        Utils.WCSP_LOG_D("IN hCOService[{}{}] name[{}]", "0x", hCOService, name);
        Pointer jnahCOService = new Pointer(hCOService);
        int NAME_SIZE = Native.toByteArray(name).length;
        // Width of the 32-bit length slot that native code reads and writes.
        int LENGTH_SIZE = 4;
        Memory jnaMemory = new Memory(NAME_SIZE + LENGTH_SIZE);
        long offset = 0;

        Pointer jnaName = jnaMemory.share(offset, NAME_SIZE);
        offset += NAME_SIZE;
        jnaName.clear(NAME_SIZE);
        jnaName.setString(0, name);
        // Slot at offset NAME_SIZE, just past the name's NUL.
        Pointer jnapEncCertDataLength = jnaMemory.share(offset, LENGTH_SIZE);
        // first call queries the required length, second call fills the buffer
        Utils.WCSP_CHECK(JNAWCSPSDK.WCSP_CO_ExportEncCert(jnahCOService, jnaName, null, jnapEncCertDataLength), 0);
        // Size from the first query call; it becomes the buffer size for the second call.
        int ENCCERTDATA_SIZE = jnapEncCertDataLength.getInt(0);
        // JNA rejects a size of zero or less here with IllegalArgumentException.
        Memory jnaOutMemory = new Memory(ENCCERTDATA_SIZE);
        offset = 0;
        Pointer jnapEncCertData = jnaOutMemory.share(offset, ENCCERTDATA_SIZE);
        // Fills the buffer and rewrites the length slot with the count actually produced.
        Utils.WCSP_CHECK(JNAWCSPSDK.WCSP_CO_ExportEncCert(jnahCOService, jnaName, jnapEncCertData, jnapEncCertDataLength), 0);
        int encCertDataLength = jnapEncCertDataLength.getInt(0);
        // Negative count from the second call raises code 655363.
        if (encCertDataLength < 0) {
            throw new WCSPException("WCSP_CO_ExportEncCert failed", 655363);
        } if (encCertDataLength > ENCCERTDATA_SIZE) {
            throw new WCSPException("WCSP_CO_ExportEncCert failed", 655362);
        }
        // Returns a fresh Java array of exactly the reported length in element 0.
        pEncCertData[0] = jnapEncCertData.getByteArray(0, encCertDataLength);
        Utils.WCSP_LOG_D("OUT encCertData[{}]", (Object) pEncCertData[0]);
    }

    // Every member is static, and this private constructor keeps instances from being created
    // outside the class.
    private WCSPCO() {}
}
