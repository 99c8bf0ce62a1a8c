/*
 * Declares the constants and native entry points for cryptographic operations on key and context
 * handles, which are passed as long values. Every native method returns an int status code, and
 * most hand their result back through an array argument such as byte[][], long[], int[], double[]
 * or String[]. Multi-part operations follow an Init, Update, Final pattern. Init places a context
 * handle in its long[] argument, and the Update and Final calls then take that handle. A private
 * constructor keeps the class to static use.
 */
package cn.com.brineza.wcspsdk.impl.base;

final class JNIWCSPCO {
	
	/* Digest algorithm */
	static final int WCSP_CO_SGD_SM3 = 0x00000001;
	/* Symmetric encryption algorithms */
	static final int WCSP_CO_SGD_SM4_ECB = 0x401;
	/**
	 * These ids have the same values as their JNIWCSP counterparts: 0x401 for SM4-ECB, 0x402 for
	 * SM4-CBC and 0x410 for the SM4 MAC.
	 */
	static final int WCSP_CO_SGD_SM4_CBC = 0x402;
	static final int WCSP_CO_SGD_SM4_MAC = 0x410;	
	/* SM2 algorithms */
	static final int WCSP_CO_SGD_SM2 = 0x00020100;
	static final int WCSP_CO_SGD_SM2_1 = 0x00020200;     /* SM2 Signature */
	static final int WCSP_CO_SGD_SM2_2 = 0x00020400;      /* SM2 key exchange protocol */
	static final int WCSP_CO_SGD_SM2_3 = 0x00020800;      /* SM2 encrypt/Decrypt */
	/* SM9 algorithms */
	static final int WCSP_CO_SGD_SM9 = 0x00040100;
	static final int WCSP_CO_SGD_SM9_1 = 0x00040200;      /* SM9 Signature algorithm */
	static final int WCSP_CO_SGD_SM9_2 = 0x00040400;      /* SM9 密钥交换协议 */
	static final int WCSP_CO_SGD_SM9_3 = 0x00040800;      /* SM9 加密算法 */
	/**
	 * The value is WCSP_CO_SGD_SM9_3 plus 1, the same ECB suffix that the symmetric mode codes
	 * use.
	 */
	static final int WCSP_CO_SGD_SM9_3_ECB = 0x00040801;  /* SM9 基于ECB模式的加密算法 */
    /* Padding */
	static final int WCSP_CO_PADDING_NO = 0x00000000;
	/**
	 * No padding is 0 and PKCS7 is 1, the reverse of JNIWCSP's block padding codes, so the two
	 * sets cannot be mixed.
	 */
	static final int WCSP_CO_PADDING_PKCS7 = 0x00000001;
	/* Key usage */
	static final int WCSP_CO_USAGE_SIGN = 0x00000000; // default
	/**
	 * Sign is the zero default and encrypt is 1, unlike JNIWCSP, where sign is 1 and encrypt is 2.
	 */
	static final int WCSP_CO_USAGE_ENC  = 0x00000001;
	/* Length of SM4 key */
	static final int WCSP_CO_SM4_KEY_LENGTH = 0x00000010;
	/* Length of SM2 public key and private key */
	static final int WCSP_CO_SM2_PUBLIC_KEY_LENGTH = 0x00000084;
	/**
	 * These sizes differ from JNIWCSP's SM2 sizes. The public key is 0x84 (132 bytes) and the
	 * private key 0x44 (68 bytes), against 65 and 32 there, so buffers must use the values from
	 * the matching class.
	 */
	static final int WCSP_CO_SM2_PRIVATE_KEY_LENGTH = 0x00000044;
	/* Length of an SM3 message digest result */
	static final int WCSP_CO_SM3_DIGEST_LENGTH = 0x00000020;
	/* Block size of encryption algorithms */
	static final int WCSP_CO_SM4_BLOCK_LENGTH = 0x00000010;
	/* Invariable length of SM2 signature */
	static final int WCSP_CO_SM2_SIGNATURE_LENGTH = 0x00000080;
	/* Length of SM2 cipher header */
	static final int WCSP_CO_SM2_CIPHER_HEADER_LENGTH = 0x000000A4;
	/* Max cipher length */
	static final int WCSP_CO_MAX_SM2_CIPHER_TEXT_LENGTH = 0x000000FF;
	/**
	 * These limits are in bytes: 255 for SM2 ciphertext, 1023 for short data, 224 for a stream
	 * header and 0xFC00 (64512, which is 63 × 1024) for data.
	 */
	static final int WCSP_CO_MAX_SHORT_DATA_LENGTH = 0x000003FF;
	static final int WCSP_CO_MAX_STREAM_HEADER_LENGTH = 0x000000E0;
	static final int WCSP_CO_MAX_DATA_LENGTH = 0x0000FC00;


	/**
	 * The key arrives as a long handle, and the exported bytes come back through the byte[][]
	 * argument.
	 */
	static native int WCSP_CO_ExportPublicKey(long key,  byte[][] output);
    /**
     * Takes a service handle, an algorithm id and a key id, and places a new key handle in outKey
     * for use as the key argument of the calls below.
     */
    static native int WCSP_CO_ImportSessionKeyFromKms( long svcHandle,  int algorithmId,  String secretKeyId, long[] outKey);
    /**
     * Takes two key handles and the key data, and returns the wrapped bytes through encWrappedKey.
     */
    static native int WCSP_CO_WrapKey(long hDeprotectionKey,  byte[] wrappedKeyData, long hProtectionKey, byte[][] encWrappedKey);
	/**
	 * Takes only a handle and returns a status, with no output array.
	 */
	static native int WCSP_CO_CloseHandle(long handle);
	
	/**
	 * These are one-shot calls: the whole input goes in as one array, and the whole output comes
	 * back in the byte[][] argument.
	 */
	static native int WCSP_CO_AsymEncrypt( long pubKey,  byte[] plainText, byte[][] cipherText);
	static native int WCSP_CO_AsymDecrypt( long priKey,  byte[] cipherText, byte[][] plainText);
	  
	/**
	 * One-shot symmetric calls take the IV and a padding code together with the whole input.
	 */
	static native int WCSP_CO_SymmEncrypt( long key,  byte[] iv,  int paddingType,  byte[] plainText, byte[][] cipherText);
	static native int WCSP_CO_SymmDecrypt( long key,  byte[] iv,  int paddingType,  byte[] cipherText, byte[][] plainText);
	

	
	
	/**
	 * Init fills phContext with a context handle. Update is then called with that handle and each
	 * chunk, and Final takes the last chunk, so the three calls run in that order on one context.
	 */
	static native int WCSP_CO_SymmEncryptInit( long key,  byte[] iv,  int paddingType, long[] phContext);
	static native int WCSP_CO_SymmEncryptUpdate( long hContext,  byte[] plainText, byte[][] cipherText);
	static native int WCSP_CO_SymmEncryptFinal( long hContext,  byte[] plainText, byte[][] cipherText);

	/**
	 * Decryption keeps the same order, with the same IV and padding arguments as encryption.
	 */
	static native int WCSP_CO_SymmDecryptInit( long key,  byte[] iv,  int paddingType, long[] phContext);
	static native int WCSP_CO_SymmDecryptUpdate( long hContext,  byte[] cipherText, byte[][] plainText);
	static native int WCSP_CO_SymmDecryptFinal( long hContext,  byte[] cipherText, byte[][] plainText);
	
	/* Format Preserving Encrypt 格式保持加密算法 */
	static native int WCSP_CO_FPE_Phone_Encrypt( long key,  int style,  String plainText, String[] cipherText);
	static native int WCSP_CO_FPE_Phone_Decrypt( long key,  int style,  String cipherText, String[] plainText);
	static native int WCSP_CO_FPE_IdCard_Encrypt( long key,  int style,  String plainText, String[] cipherText);
	static native int WCSP_CO_FPE_IdCard_Decrypt( long key,  int style,  String cipherText, String[] plainText);
	static native int WCSP_CO_FPE_Bank_Encrypt( long key,  int style,  String plainText, String[] cipherText);
	static native int WCSP_CO_FPE_Bank_Decrypt( long key,  int style,  String cipherText, String[] plainText);
	static native int WCSP_CO_FPE_IP_Encrypt( long key,  int style,  String plainText, String[] cipherText);
	static native int WCSP_CO_FPE_IP_Decrypt( long key,  int style,  String cipherText, String[] plainText);
	static native int WCSP_CO_FPE_Email_Encrypt( long key,  int style,  String plainText, String[] cipherText);
	static native int WCSP_CO_FPE_Email_Decrypt( long key,  int style,  String cipherText, String[] plainText);
	static native int WCSP_CO_FPE_String_Encrypt( long key,  int style,  String plainText, String[] cipherText);
	static native int WCSP_CO_FPE_String_Decrypt( long key,  int style,  String cipherText, String[] plainText);
	static native int WCSP_CO_FPE_Int_Encrypt( long key,  int plainText, int[] cipherText);
	static native int WCSP_CO_FPE_Int_Decrypt( long key,  int cipherText, int[] plainText);
	static native int WCSP_CO_FPE_Double_Encrypt( long key,  double plainText, double[] cipherText);
	static native int WCSP_CO_FPE_Double_Decrypt( long key,  double cipherText, double[] plainText);
	
    /**
     * MacUpdate has no output array. Only MacFinal returns the MAC, once, after the last chunk.
     */
    static native int WCSP_CO_Mac( long key, byte[] iv,  int paddingType,  byte[] text, byte[][] mac);
	static native int WCSP_CO_MacInit( long key,  byte[] iv,  int paddingType, long[] phContext);
	static native int WCSP_CO_MacUpdate( long hContext,  byte[] text);
	static native int WCSP_CO_MacFinal( long hContext,  byte[] text, byte[][] mac);
  
	/**
	 * Verify reports its outcome through the int[] result in addition to the returned status code,
	 * so a caller has to check both.
	 */
	static native int WCSP_CO_Sign( long key,  byte[] plainText, byte[][] signValue);
	static native int WCSP_CO_Verify( long key,  byte[] plainText, byte[] signValue, int[] result);
	/**
	 * SignUpdate and VerifyUpdate only feed data. The signature comes from SignFinal, and the
	 * verification outcome from the result argument of VerifyFinal.
	 */
	static native int WCSP_CO_SignInit( long key, long[] phContext);
	static native int WCSP_CO_SignUpdate( long hContext,  byte[] plainText);
	static native int WCSP_CO_SignFinal( long hContext,  byte[] data, byte[][] signValue);
	static native int WCSP_CO_VerifyInit( long key, long[] phContext);
	static native int WCSP_CO_VerifyUpdate( long hContext,  byte[] plainText);
	static native int WCSP_CO_VerifyFinal( long hContext,  byte[] data, byte[] sig, int[] result);
	/**
	 * The digest forms take a digest that has already been computed, in place of the message.
	 */
	static native int WCSP_CO_DigestSign( long key,  byte[] digest, byte[][] sig);
	static native int WCSP_CO_DigestVerify( long key,  byte[] digest,  byte[] sig, int[] result);
	
	/**
	 * SM4 message encryptor 流式加解密接口（对称）
	 */
	static native int WCSP_CO_Stream_EncryptInit( long key, long[] phContext);
	/**
	 * Stream calls take an offset and a length into the input array, so a caller can pass a slice
	 * of a larger buffer without copying it.
	 */
	static native int WCSP_CO_Stream_EncryptUpdate( long hContext,  byte[] plainText,  int inputOffset,  int inputLength, byte[][] cipherText);
	static native int WCSP_CO_Stream_EncryptFinal( long hContext,  byte[] plainText,  int inputOffset,  int inputLength, byte[][] cipherText);
	/**
	 * Stream_EncryptInit takes a key, but Stream_DecryptInit takes the handle named hCOService.
	 */
	static native int WCSP_CO_Stream_DecryptInit( long hCOService, long[] phContext);
	static native int WCSP_CO_Stream_DecryptUpdate( long hContext,  byte[] cipherText,  int inputOffset,  int inputLength, byte[][] plainText);
	static native int WCSP_CO_Stream_DecryptFinal( long hContext,  byte[] cipherText,  int inputOffset,  int inputLength, byte[][] plainText);
	
	/**
	 * SM2 message crypto engine 流式加解密接口（非对称）
	 */
	static native int WCSP_CO_Stream_TransformInit( long hTransformKey, long[] phContext);
	static native int WCSP_CO_Stream_TransformUpdate( long hContext,  byte[] in,  int inputOffset,  int inputLength, byte[][] output);
	static native int WCSP_CO_Stream_TransformFinal( long hContext,  byte[] in,  int inputOffset,  int inputLength, byte[][] output);
	
	/**  Generic destructor to free the allocated handle
	 *   @param handle The opened handle
	 *   @return    WCSP_OK or other error code
	 */
    
    static native int WCSP_CO_FreeContext(long handle);
    
	/**
	 * The class is used only through its static members.
	 */
	private JNIWCSPCO() {}
}
