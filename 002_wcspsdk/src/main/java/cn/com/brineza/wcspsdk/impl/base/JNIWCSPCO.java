/*
 * Declares the JNI entry points of the native CO service, along with its algorithm ids, padding
 * and usage flags, and length limits. Every method returns an int status and hands results back
 * through one-element arrays that the caller allocates and reads at index 0. Multi-part operations
 * run Init, then Update, then Final. Init writes a context handle into long[] phCtx, and Update
 * and Final take that hCtx in place of the service handle.
 */
package cn.com.brineza.wcspsdk.impl.base;

final class JNIWCSPCO {
    static final int WCSP_CO_SGD_SM3 = 0x00000001;

    static final int WCSP_CO_SGD_SMS4_ECB = 0x00000401;
    static final int WCSP_CO_SGD_SMS4_CBC = 0x00000402;
    static final int WCSP_CO_SGD_SMS4_MAC = 0x00000410;

    static final int WCSP_CO_SGD_SM2 = 0x00020100;
    static final int WCSP_CO_SGD_SM2_1 = 0x00020200;
    static final int WCSP_CO_SGD_SM2_2 = 0x00020400;
    static final int WCSP_CO_SGD_SM2_3 = 0x00020800;

    static final int WCSP_CO_SGD_SM9 = 0x00040100;
    static final int WCSP_CO_SGD_SM9_1 = 0x00040200;
    static final int WCSP_CO_SGD_SM9_2 = 0x00040400;
    static final int WCSP_CO_SGD_SM9_3 = 0x00040800;

    static final int WCSP_CO_SGD_SM9_3_ECB = 0x00040801;

    static final int WCSP_CO_PADDING_NO = 0;
    static final int WCSP_CO_PADDING_PKCS7 = 1;

    static final int WCSP_CO_USAGE_SIGN = 0;
    static final int WCSP_CO_USAGE_ENC = 1;

    static final int WCSP_CO_SM4_KEY_LENGTH = 16;
    /**
     * 64 * 2 + 4 gives 132 bytes.
     */
    static final int WCSP_CO_SM2_PUBLIC_KEY_LENGTH = 64 * 2 + 4;
    /**
     * 32 * 2 + 4 gives 68 bytes.
     */
    static final int WCSP_CO_SM2_PRIVATE_KEY_LENGTH = 32 * 2 + 4;

    static final int WCSP_CO_SM3_DIGEST_LENGTH = 32;
    static final int WCSP_CO_SM4_BLOCK_LENGTH = 16;
    /**
     * 64 * 2 gives 128 bytes.
     */
    static final int WCSP_CO_SM2_SIGNATURE_LENGTH = 64 * 2;

    static final int WCSP_CO_SM2_CIPHER_HEADER_LENGTH  = 164;
    static final int WCSP_CO_MAX_SM2_CIPHER_TEXT_LENGTH = 255;

    /**
     * 1024 - 1 gives 1023 bytes.
     */
    static final int WCSP_CO_MAX_SHORT_DATA_LENGTH = (1024 - 1);

    /**
     * 32 * 7 gives 224 bytes, seven SM3 digest lengths.
     */
    static final int WCSP_CO_MAX_STREAM_HEADER_LENGTH = (WCSP_CO_SM3_DIGEST_LENGTH * 7);
    /**
     * 63 * 1024 gives 64512 bytes.
     */
    static final int WCSP_CO_MAX_DATA_LENGTH = (63 * 1024);

    static native int WCSP_CO_ExportPublicKey(long hHandle, byte[][] pbPublicKey);

    /**
     * The new handle comes back through phKey. WrapKey then takes a long handle as hWrappedKey and
     * returns the wrapped bytes in pbWrappedKey[0].
     */
    static native int WCSP_CO_ImportSessionKeyFromKms(long hHandle, int nAlgId, String pszKeyNo, long[] phKey);
    static native int WCSP_CO_WrapKey(long hHandle, byte[] pbPublicKey, long hWrappedKey, byte[][] pbWrappedKey);

    /**
     * Takes a long handle. Contexts created by the Init calls have their own release call,
     * WCSP_CO_FreeContext.
     */
    static native int WCSP_CO_CloseHandle(long hHandle);

    static native int WCSP_CO_AsymEncrypt(long hHandle, byte[] pbPlainData, byte[][] pbCipherData);
    static native int WCSP_CO_AsymDecrypt(long hHandle, byte[] pbCipherData, byte[][] pbPlainData);
    /**
     * The one-shot calls take nPadding before pbIv, while the Init calls below take pbIv before
     * nPadding. Swapping them still compiles, because one is int and the other byte[], only where
     * the positions line up.
     */
    static native int WCSP_CO_SymmEncrypt(long hHandle, byte[] pbPlainData, int nPadding, byte[] pbIv, byte[][] pbCipherData);
    static native int WCSP_CO_SymmDecrypt(long hHandle, byte[] pbCipherData, int nPadding, byte[] pbIv, byte[][] pbPlainData);
    static native int WCSP_CO_SymmEncryptInit(long hHandle, byte[] pbIv, int nPadding, long[] phCtx);
    static native int WCSP_CO_SymmEncryptUpdate(long hCtx, byte[] pbPlainData, byte[][] pbCipherData);
    /**
     * Final takes an input array as well as an output array, so the last chunk of data can go with
     * the closing call.
     */
    static native int WCSP_CO_SymmEncryptFinal(long hCtx, byte[] pbPlainData, byte[][] pbCipherData);
    static native int WCSP_CO_SymmDecryptInit(long hHandle, byte[] pbIv, int nPadding, long[] phCtx);
    static native int WCSP_CO_SymmDecryptUpdate(long hCtx, byte[] pbCipherData, byte[][] pbPlainData);
    static native int WCSP_CO_SymmDecryptFinal(long hCtx, byte[] pbCipherData, byte[][] pbPlainData);

    /**
     * Each string variant takes an int format flag and returns its result in a String[] of length
     * one.
     */
    static native int WCSP_CO_FPE_Phone_Encrypt(long hHandle, int nPaddingFormatFlag, String bstrPlainText, String[] bstrCipherText);
    static native int WCSP_CO_FPE_Phone_Decrypt(long hHandle, int nPaddingFormatFlag, String bstrCipherText, String[] bstrPlainText);
    static native int WCSP_CO_FPE_IdCard_Encrypt(long hHandle, int nPaddingFormatFlag, String bstrPlainText, String[] bstrCipherText);
    static native int WCSP_CO_FPE_IdCard_Decrypt(long hHandle, int nPaddingFormatFlag, String bstrCipherText, String[] bstrPlainText);
    static native int WCSP_CO_FPE_Bank_Encrypt(long hHandle, int nPaddingFormatFlag, String bstrPlainText, String[] bstrCipherText);
    static native int WCSP_CO_FPE_Bank_Decrypt(long hHandle, int nPaddingFormatFlag, String bstrCipherText, String[] bstrPlainText);
    static native int WCSP_CO_FPE_IP_Encrypt(long hHandle, int nPaddingFormatFlag, String bstrPlainText, String[] bstrCipherText);
    static native int WCSP_CO_FPE_IP_Decrypt(long hHandle, int nPaddingFormatFlag, String bstrCipherText, String[] bstrPlainText);
    static native int WCSP_CO_FPE_Email_Encrypt(long hHandle, int nPaddingFormatFlag, String bstrPlainText, String[] bstrCipherText);
    static native int WCSP_CO_FPE_Email_Decrypt(long hHandle, int nPaddingFormatFlag, String bstrCipherText, String[] bstrPlainText);
    static native int WCSP_CO_FPE_String_Encrypt(long hHandle, int nPaddingFormatFlag, String bstrPlainText, String[] bstrCipherText);
    static native int WCSP_CO_FPE_String_Decrypt(long hHandle, int nPaddingFormatFlag, String bstrCipherText, String[] bstrPlainText);
    /**
     * The Int and Double variants take no format flag, and return through int[] and double[]
     * respectively.
     */
    static native int WCSP_CO_FPE_Int_Encrypt(long hHandle, int nPlainValue, int[] nCipherValue);
    static native int WCSP_CO_FPE_Int_Decrypt(long hHandle, int nCipherValue, int[] nPlainValue);
    static native int WCSP_CO_FPE_Double_Encrypt(long hHandle, double dbPlainValue, double[] dbCipherValue);
    static native int WCSP_CO_FPE_Double_Decrypt(long hHandle, double dbCipherValue, double[] dbPlainValue);

    static native int WCSP_CO_Mac(long hHandle, byte[] pbIv, int nUsage, byte[] pbData, byte[][] pbMac);
    static native int WCSP_CO_MacInit(long hHandle, byte[] pbIv, int nUsage, long[] phCtx);
    /**
     * MacUpdate produces no output array. Only MacFinal, or the one-shot WCSP_CO_Mac, yields the
     * MAC bytes.
     */
    static native int WCSP_CO_MacUpdate(long hCtx, byte[] pbData);
    static native int WCSP_CO_MacFinal(long hCtx, byte[] pbData, byte[][] pbMac);

    static native int WCSP_CO_Sign(long hHandle, byte[] pbDigest, byte[][] pbSignature);
    /**
     * The verification outcome comes back through int[] lResult, separate from the returned status
     * code.
     */
    static native int WCSP_CO_Verify(long hHandle, byte[] pbDigest, byte[] pbSignature, int[] lResult);
    static native int WCSP_CO_SignInit(long hHandle, long[] phCtx);
    /**
     * SignUpdate and VerifyUpdate produce no output. The signature is produced or checked only in
     * the Final calls.
     */
    static native int WCSP_CO_SignUpdate(long hCtx, byte[] pbData);
    static native int WCSP_CO_SignFinal(long hCtx, byte[] pbSignature, byte[][] pbSignature2);
    static native int WCSP_CO_VerifyInit(long hHandle,long[] phCtx);
    static native int WCSP_CO_VerifyUpdate(long hCtx, byte[] pbData);
    static native int WCSP_CO_VerifyFinal(long hCtx, byte[] pbSignature, byte[] pbSignature2, int[] lResult);
    static native int WCSP_CO_DigestSign(long hHandle, byte[] pbDigert, byte[][] pbSignature);
    static native int WCSP_CO_DigestVerify(long hHandle, byte[] pbDigert, byte[] pbSignature, int[] lResult);

    static native int WCSP_CO_Stream_EncryptInit(long hHandle, long[] phCtx);
    /**
     * The Stream calls take lDataStart and lDataLen, so a slice of the array is processed without
     * copying. For example, start 1024 with length 512 uses bytes 1024 to 1535. Both Update and
     * Final return output.
     */
    static native int WCSP_CO_Stream_EncryptUpdate(long hCtx, byte[] pbPlainData, int lDataStart, int lDataLen, byte[][] pbCipherData);
    static native int WCSP_CO_Stream_EncryptFinal(long hCtx, byte[] pbPlainData, int lDataStart, int lDataLen, byte[][] pbCipherData);

    static native int WCSP_CO_Stream_DecryptInit(long hHandle, long[] phCtx);
    static native int WCSP_CO_Stream_DecryptUpdate(long hCtx, byte[] pbCipherData, int lDataStart, int lDataLen, byte[][] pbPlainData);
    static native int WCSP_CO_Stream_DecryptFinal(long hCtx, byte[] pbCipherData, int lDataStart, int lDataLen, byte[][] pbPlainData);

    /**
     * Transform follows the same Init, Update, Final and slice pattern as stream encrypt and
     * decrypt.
     */
    static native int WCSP_CO_Stream_TransformInit(long hHandle, long[] phCtx);
    static native int WCSP_CO_Stream_TransformUpdate(long hCtx, byte[] pbCipherData, int lDataStart, int lDataLen, byte[][] pbPlainData);
    static native int WCSP_CO_Stream_TransformFinal(long hCtx, byte[] pbCipherData, int lDataStart, int lDataLen, byte[][] pbPlainData);

    /**
     * Takes a context handle from one of the Init calls, not a service handle.
     */
    static native int WCSP_CO_FreeContext(long hCtx);

    private JNIWCSPCO() {

    }
}
