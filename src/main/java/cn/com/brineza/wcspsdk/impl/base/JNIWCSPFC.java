/*
 * Declares the Java side of a native service for financial cryptography. Each static native method
 * takes the service handle hFCService first and names stored keys by an appId and nodeId pair.
 * Each returns an int, and its results come back through array parameters (byte[][], String[],
 * int[]) that act as holders. The int constants are the codes passed as the keyType, algorithm,
 * algorithmMode, padding, pinBlockFormat, macType and keyScheme arguments. The class is
 * package-private and has no instances, so only code in impl.base reaches these calls. It keeps no
 * state between calls; any state belongs to the service behind the handle.
 */
package cn.com.brineza.wcspsdk.impl.base;

final class JNIWCSPFC {
    /**
     * Key type codes for keyType arguments. The values do not follow declaration order (ZAK is 3,
     * ZPK is 4), so it is the number, not the position, that reaches the native side.
     */
    static final int WCSP_FC_KT_LMK = 1;
    static final int WCSP_FC_KT_ZMK = 2;
    static final int WCSP_FC_KT_ZPK = 4;
    static final int WCSP_FC_KT_ZAK = 3;
    static final int WCSP_FC_KT_ZEK = 10;
    static final int WCSP_FC_KT_PVK = 6;
    static final int WCSP_FC_KT_CVK = 5;
    static final int WCSP_FC_KT_WWK = 9;
    static final int WCSP_FC_KT_VIPK = 7;
    static final int WCSP_FC_KT_DPMAK = 8;
    static final int WCSP_FC_KT_MDKAC = 11;
    static final int WCSP_FC_KT_MKENC = 12;
    static final int WCSP_FC_KT_MKMAC = 13;
    static final int WCSP_FC_KT_KMC = 14;
    /**
     * Cipher codes. TripleDES shares value 1 with SHA1 below, and SM4 shares value 2 with MD5, so
     * an algorithm int only has meaning together with the method it is passed to.
     */
    static final int WCSP_FC_ALG_TripleDES = 1;
    static final int WCSP_FC_ALG_SM4 = 2;
    /**
     * The Hash methods below choose their digest by method name and take no algorithm argument, so
     * these codes only serve methods that do take one.
     */
    static final int WCSP_FC_ALG_SHA1 = 1;
    static final int WCSP_FC_ALG_MD5 = 2;
    static final int WCSP_FC_ALG_SM3 = 5;
    /**
     * Block modes for algorithmMode. ECB is 0, so a zeroed int selects ECB; CBC is the mode that
     * needs the iv argument.
     */
    static final int WCSP_FC_AM_ECB = 0;
    static final int WCSP_FC_AM_CBC = 1;
    /**
     * Padding codes. With 0 (no padding), a block cipher needs data that is already a whole number
     * of blocks.
     */
    static final int WCSP_FC_AP_NOPadding = 0;
    static final int WCSP_FC_AP_PKCS1Padding = 1;
    /**
     * PKCS7Padding has the same value 1 as PKCS1Padding, so the native side receives the same code
     * for both.
     */
    static final int WCSP_FC_AP_PKCS7Padding = 1;
    /**
     * PIN block format codes for pinBlockFormat and pinFormat. The values 1, 6 and 7 are not
     * contiguous, so a range check such as 1..3 would reject valid codes.
     */
    static final int WCSP_FC_PF_ANSI98withPAN = 1;
    static final int WCSP_FC_PF_ANSI98withoutPAN = 6;
    static final int WCSP_FC_PF_PBOC30 = 7;
    /**
     * MAC type codes for macType in GenerateMac and VerifyMac, numbered 10 to 13.
     */
    static final int WCSP_FC_MT_ANSI99 = 10;
    static final int WCSP_FC_MT_ANSI919 = 11;
    static final int WCSP_FC_MT_PBOC30 = 12;
    static final int WCSP_FC_MT_XOR = 13;
    /**
     * Key scheme codes for the keyScheme arguments of GenerateAndExportWorkkey and
     * TransformWorkkeyAndImport. 3DES_1 is 3, after 3DES_2 and 3DES_3.
     */
    static final int WCSP_FC_KEY_SCHEME_3DES_2 = 1;
    static final int WCSP_FC_KEY_SCHEME_3DES_3 = 2;
    static final int WCSP_FC_KEY_SCHEME_3DES_1 = 3;
    static final int WCSP_FC_KEY_SCHEME_SM4 = 4;

    /**
     * Creates a key of keyType and keyBits named by appId and nodeId, with a second key named by
     * zmkAppId and zmkNodeId. Three holders receive the results: pWrappedKeyDataByLMK,
     * pWrappedKeyDataByZMK and pCKV.
     */
    static native int WCSP_FC_GenerateKey(long hFCService, String appId, String nodeId, int keyType, int keyBits, String zmkAppId, String zmkNodeId, int algorithm, int storeFlag, byte[][] pWrappedKeyDataByLMK, byte[][] pWrappedKeyDataByZMK, byte[][] pCKV);

    /**
     * Takes a key in its ZMK-wrapped form together with its ckv and gives back the LMK-wrapped
     * form. isStore is an int, not a boolean.
     */
    static native int WCSP_FC_ImportKey(long hFCService, String appId, String nodeId, int keyType, int isStore, String zmkAppId, String zmkNodeId, int algorithm, byte[] wrappedKeyDataByZMK, byte[] ckv, byte[][] pWrappedKeyDataByLMK);

    /**
     * keyData is declared byte[][], the holder shape used for results elsewhere, not the byte[]
     * used for inputs.
     */
    static native int WCSP_FC_ExportKey(long hFCService, String appId, String nodeId, int keyType, String zmkAppId, String zmkNodeId, int algorithm, byte[][] keyData, byte[][] pWrappedKeyDataByZMK, byte[][] pCKV);

    /**
     * SymmDecrypt must receive the same key, algorithm, algorithmMode, padding and iv to undo
     * this.
     */
    static native int WCSP_FC_SymmEncrypt(long hFCService, String appId, String nodeId, int keyType, int algorithm, int algorithmMode, int padding, byte[] iv, byte[] data, byte[][] pEncData);

    static native int WCSP_FC_SymmDecrypt(long hFCService, String appId, String nodeId, int keyType, int algorithm, int algorithmMode, int padding, byte[] iv, byte[] encData, byte[][] pData);

    /**
     * Decrypts under the dec key and settings, then encrypts under the enc ones, in one native
     * call. Only pEncData comes back, so the intermediate plain data never reaches Java. The
     * decrypt side takes keyType and padding, not dec-prefixed names.
     */
    static native int WCSP_FC_SymmEncryptConvertData(long hFCService, String decAppId, String decNodeId, int keyType, int decAlgorithm, int decAlgorithmMode, int padding, byte[] iv, String encAppId, String encNodeId, int encKeyType, int encAlgorithm, int encAlgorithmMode, int encAlgorithmPadding, byte[] encIV, byte[] data, byte[][] pEncData);

    /**
     * Only the encrypted PIN block comes back; the clear PIN of pinLength is not returned.
     */
    static native int WCSP_FC_GeneratePin(long hFCService, int pinLength, String appId, String nodeId, int algorithm, int pinBlockFormat, String pan, byte[][] pEncPINBlock);

    static native int WCSP_FC_EncryptPin(long hFCService, String appId, String nodeId, int algorithm, int pinBlockFormat, String pan, String pin, byte[][] pEncPINBlock);

    /**
     * The clear PIN comes back as a String through the pPIN holder.
     */
    static native int WCSP_FC_DecryptPin(long hFCService, String appId, String nodeId, int algorithm, int pinBlockFormat, String pan, byte[] encPINBlock, String[] pPIN);

    /**
     * Moves a PIN block from one key, format and pan to another in one call, without returning the
     * clear PIN.
     */
    static native int WCSP_FC_EncryptConvertPin(long hFCService, String decAppId, String decNodeId, int decAlgorithm, int decPINBlockFormat, String decPAN, String encAppId, String encNodeId, int encAlgorithm, int encPINBlockFormat, String encPAN, byte[] pinBlock, byte[][] pEncPINBlock);

    /**
     * Takes two key names, the pvk pair and the appId/nodeId pair. ChangePin and VerifyPin take
     * the same two, plus the offset this returns.
     */
    static native int WCSP_FC_GeneratePinOffset(long hFCService, String pvkAppId, String pvkNodeId, String appId, String nodeId, int algorithm, int pinBlockFormat, String pan, byte[] pinBlock, byte[][] offset);

    static native int WCSP_FC_ChangePin(long hFCService, String pvkAppId, String pvkNodeId, String appId, String nodeId, int algorithm, int pinBlockFormat, String pan, byte[] oldEncPINBlock, byte[] oldPINOffset, byte[] newEncPINBlock, byte[][] pNewPINOffset);

    /**
     * The outcome comes back in result, separate from the int return. The int return and the
     * result holder must therefore be read separately.
     */
    static native int WCSP_FC_VerifyPin(long hFCService, String pvkAppId, String pvkNodeId, String appId, String nodeId, int algorithm, int pinBlockFormat, String pan, byte[] encPINBlock, byte[] pinOffset, int[] result);

    /**
     * Uses the same result holder as VerifyPin, but checks against checkWords instead of an
     * offset.
     */
    static native int WCSP_FC_CheckPin(long hFCService, String appId, String nodeId, int algorithm, int pinBlockFormat, String pan, byte[] encPINBlock, String checkWords, int[] result);

    /**
     * VerifyMac needs the same algorithm, macType, iv and data to match a MAC made here.
     */
    static native int WCSP_FC_GenerateMac(long hFCService, String appId, String nodeId, int algorithm, int macType, byte[] iv, byte[] data, byte[][] mac);

    static native int WCSP_FC_VerifyMac(long hFCService, String appId, String nodeId, int algorithm, int macType, byte[] iv, byte[] data, byte[] mac, int[] result);

    /**
     * The four plain digests need only the service handle. HashSm2 below instead names a key by
     * appId and nodeId.
     */
    static native int WCSP_FC_HashSha1(long hFCService, byte[] data, byte[][] pHashData);

    static native int WCSP_FC_HashSha256(long hFCService, byte[] data, byte[][] pHashData);

    static native int WCSP_FC_HashMd5(long hFCService, byte[] data, byte[][] pHashData);

    static native int WCSP_FC_HashSm3(long hFCService, byte[] data, byte[][] pHashData);

    static native int WCSP_FC_HashSm2(long hFCService, String appId, String nodeId, byte[] data, byte[][] pHashData);

    /**
     * Only the public key comes back. DecryptSm2 and SignSm2 use the pair by the same appId and
     * nodeId.
     */
    static native int WCSP_FC_GenerateKeyPairSm2(long hFCService, String appId, String nodeId, byte[][] publicKey);

    static native int WCSP_FC_EncryptSm2(long hFCService, String appId, String nodeId, byte[] data, byte[][] pEncData);

    static native int WCSP_FC_DecryptSm2(long hFCService, String appId, String nodeId, byte[] data, byte[][] pData);

    static native int WCSP_FC_SignSm2(long hFCService, String appId, String nodeId, byte[] data, byte[][] signature);

    static native int WCSP_FC_VerifySm2(long hFCService, String appId, String nodeId, byte[] data, byte[] signature, int[] result);

    static native int WCSP_FC_ExportPublicKeySm2(long hFCService, String appId, String nodeId, byte[][] publicKey);

    /**
     * exponent is an int, so the public exponent must fit in 32 bits.
     */
    static native int WCSP_FC_GenerateKeyPairRsa(long hFCService, String appId, String nodeId, int keyBits, int exponent, byte[][] publicKey);

    /**
     * padding takes the AP codes; PKCS1Padding is 1.
     */
    static native int WCSP_FC_EncryptRsa(long hFCService, String appId, String nodeId, int padding, byte[] data, byte[][] pEncData);

    static native int WCSP_FC_DecryptRsa(long hFCService, String appId, String nodeId, int padding, byte[] data, byte[][] pData);

    static native int WCSP_FC_SignRsa(long hFCService, String appId, String nodeId, byte[] data, byte[][] signature);

    static native int WCSP_FC_VerifyRsa(long hFCService, String appId, String nodeId, byte[] data, byte[] signature, int[] result);

    static native int WCSP_FC_ExportPublicKeyRsa(long hFCService, String appId, String nodeId, byte[][] publicKey);

    /**
     * No instances can be made; every member is static.
     */
    private JNIWCSPFC() {
    }

    /**
     * random has no holder, so the caller must supply the array at its intended size.
     */
    static native int WCSP_FC_GenerateRandom(long hFCService, byte[] random);
    /**
     * Returns the work key wrapped under LMK and under publicKey, with its check value.
     * TransformWorkkeyAndImport takes keyByPk and keyKcv forms as input.
     */
    static native int WCSP_FC_GenerateAndExportWorkkey(long hFCService, String appId, String nodeId, int keyType, int keyScheme, byte[] publicKey, int isStore, int winOpt, byte[][] keyByLMK, byte[][] keyByPk, byte[][] keyKcv);
    static native int WCSP_FC_TransformWorkkeyAndImport(long hFCService, String skAppId, String skNodeId, String appId, String nodeId, int keyType, int keyScheme, byte[] keyByPk, byte[] keyKcv, int isStore, int winOpt, byte[][] keyByLMK, byte[][] keyNewKcv);
    /**
     * Converts cipherData from the sk key to the pik key, using algMode, iv and padding, in one
     * call.
     */
    static native int WCSP_FC_TransformAsym2Symm(long hFCService, String skAppId, String skNodeId, String pikAppId, String pikNodeId, int keyType, int algMode, byte[] iv, int padding, byte[] cipherData, byte[][] newCipherData);
    static native int WCSP_FC_EncryptSm2ByPublicKey(long hFCService, byte[] publicKey, byte[] plainData, byte[][] cipherData);
    static native int WCSP_FC_VerifySm2ByPublicKey(long hFCService, byte[] publicKey, byte[] data, byte[] signData, int[] verifyRst);
    /**
     * hashFlag and random are extra inputs; the only output is pinHash.
     */
    static native int WCSP_FC_ConvertPinHash(long hFCService, String appId, String nodeId, int algType, String pan, int pinFormat, byte[] pinBlock, int hashFlag, byte[] random, byte[][] pinHash);
    /**
     * Takes the checkWords of CheckPin together with the dec and enc arguments of
     * EncryptConvertPin, and returns only the new block.
     */
    static native int WCSP_FC_ConvertPinWithCheck(long hFCService, String appId, String nodeId, int decAlgType, int inPinFormat, String inPan, byte[] inPinBlock, String checkWords, String encAppId, String encNodeId, int encAlgType, int outPinFormat, String outPan, byte[][] outPinBlock);
    static native int WCSP_FC_ConvertPinBlock(long hFCService, String skAppId, String skNodeId, String pikAppId, String pikNodeId, int paddingMode, byte[] inPinBlock, byte[][] newPinBlock);
    /**
     * Each of the cmk and pk keys comes with its own key type, dvf flag, count and factor bytes.
     * The results are dvsKeyCipher and checkValue.
     */
    static native int WCSP_FC_GenerateDvsKey(long hFCService, int algType, String cmkAppId, String cmkNodeId, int cmkKeyType, int cmkDvfAlgFlag, int cmkDvfNum, byte[] cmkDvfFactor, String pkAppId, String pkNodeId, int pkKeyType, int pkDvfAlgFlag, int pkDvfNum, byte[] pkDvfFactor, byte[][] dvsKeyCipher, byte[][] checkValue);
    /**
     * Returns arpc. CheckArqc below takes the same inputs minus arc and returns only verifyRst.
     */
    static native int WCSP_FC_CheckAndGenerateArpc(long hFCService, String appId, String nodeId, int algType, int icCardType, byte[] cardDvfFactor, byte[] sessionDvfFactor, byte[] arqcData, byte[] arqc, byte[] arc, byte[][] arpc);
    static native int WCSP_FC_CheckArqc(long hFCService, String appId, String nodeId, int algType, int icCardType, byte[] cardDvfFactor, byte[] sessionDvfFactor, byte[] arqcData, byte[] arqc, int[] verifyRst);
    static native int WCSP_FC_GenerateCardMac(long hFCService, String appId, String nodeId, int algType, int icCardType, byte[] cardDvfFactor, byte[] sessionDvfFactor, byte[] macData, byte[][] mac);
    static native int WCSP_FC_EncryptCardData(long hFCService, String appId, String nodeId, int algType, int algMode, int icCardType, byte[] cardDvfFactor, byte[] sessionDvfFactor, byte[] iv, byte[] plain, byte[][] cipher);
    static native int WCSP_FC_DecryptCardData(long hFCService, String appId, String nodeId, int algType, int algMode, int icCardType, byte[] cardDvfFactor, byte[] sessionDvfFactor, byte[] iv, byte[] data, byte[][] plain);
    static native int WCSP_FC_GenerateCvn(long hFCService, String appId, String nodeId, int algType, String pan, String validDate, String srvCode, byte[][] cvn);
    /**
     * Unlike the other verify methods, this one has no result holder, so the int return is its
     * only outcome.
     */
    static native int WCSP_FC_VerifyCvn(long hFCService, String appId, String nodeId, String cvn, int algType, String pan, String validDate, String srvCode);
    static native int WCSP_FC_ZOldSystemSoftVerifyPIN(long hFCService, String appId, String nodeId, int algType, byte[] pin, byte[] pinBlock, String pan, int checkflag, byte[] checkvalue);
    static native int WCSP_FC_ZEncryptPIN(long hFCService, String pin, byte[][] pinBlock);
    static native int WCSP_FC_ZTransformPIN(long hFCService, String appId, String nodeId, int flag, byte[] pinBlock, String pan, int checkflag, byte[] checkvalue, byte[][] outData);
    static native int WCSP_FC_ZCalculateCVN(long hFCService, byte[] data, int keyFlag, byte[][] cvnData);
    /**
     * Names keys by index and password bytes instead of appId/nodeId, unlike TransformWorkKey
     * below.
     */
    static native int WCSP_FC_TransformWorkKeyByIndex(long hFCService, byte[] wrapkeyData, int protectedkeyIndex, byte[] password, byte[] newProtectedKey, int newProtectedkeyIndex, byte[] newPassword, byte[][] keyData);
    static native int WCSP_FC_TransformWorkKey(long hFCService, byte[] wrapkeyData, String appId, String nodeId, byte[] newProtectedKey, String newAppId, String newNodeId, byte[][] newWrapkeyData);
}
