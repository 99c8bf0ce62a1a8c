/*
 * Static Java front end for a native cryptographic service. Each method takes a long service
 * handle (hFCService), key identifiers given as appId/nodeId pairs, and operation arguments, and
 * forwards them unchanged to the JNIWCSPFC native method of the same name. Most methods run the
 * same four steps in order. They log the inputs with secret values replaced by "***", make the
 * native call, hand the returned status to Utils.WCSP_CHECK with 0 as the expected value, and then
 * log the outputs. Results come back through caller-allocated one-element arrays (byte[][], int[],
 * String[]), and slot 0 is read back after the call. A Java method cannot reassign the caller's
 * reference, so this holder pattern is the only way to return several values. The class keeps no
 * state between calls.
 */
package cn.com.brineza.wcspsdk.impl.base;

import cn.com.brineza.wcspsdk.WCSPException;

/**
 * Final and never instantiated, because the constructor at the bottom is private. It holds only
 * constants and static pass-through methods and has no mutable state of its own.
 */
public final class WCSPFC {

	/*密钥创建类别*/
	public static final int WCSP_FC_TEMP = 0;
	public static final int WCSP_FC_STORE = 1;

	/*密钥类型*/
    /* LMK 机内主密钥 */
	public static final int WCSP_FC_KT_LMK = 0x01;
	/* ZMK 区域主密钥 */
	public static final int WCSP_FC_KT_ZMK = 0x02;

	public static final int WCSP_FC_KT_ZPK = 0x04;

	public static final int WCSP_FC_KT_ZAK = 0x03;
	public static final int WCSP_FC_KT_ZEK = 0x0a;
	public static final int WCSP_FC_KT_PVK = 0x06;
	public static final int WCSP_FC_KT_CVK = 0x05;
	/* 工作密钥加密密钥 */
	public static final int WCSP_FC_KT_WWK = 0x09;

	/*算法类型*/
	public static final int WCSP_FC_ALG_TripleDES = 0x01;
	public static final int WCSP_FC_ALG_SM4 = 0x02;

	/*算法模式*/
	public static final int WCSP_FC_AM_ECB = 0x00;
	public static final int WCSP_FC_AM_CBC = 0x01;

	/*算法填充方式*/
	public static final int WCSP_FC_AP_NOPadding = 0x00;
	public static final int WCSP_FC_AP_PKCS1Padding = 0x01;
	public static final int WCSP_FC_AP_PKCS7Padding = 0x01;

	/*PIN块格式*/
	public static final int WCSP_FC_PF_ANSI98withPAN = 0x01;
	public static final int WCSP_FC_PF_ANSI98withoutPAN = 0x06;
	public static final int WCSP_FC_PF_PBOC30 = 0x07;

	/*MAC类型*/
	public static final int WCSP_FC_MT_ANSI99 = 0x0a;
	public static final int WCSP_FC_MT_ANSI919 = 0x0b;
	public static final int WCSP_FC_MT_PBOC30 = 0x0c;
	public static final int WCSP_FC_MT_XOR = 0x0d;

	/*算法标识*/
	public static final int WCSP_FC_ALG_SHA1  = 0x01;
	public static final int WCSP_FC_ALG_MD5   = 0x02;
	public static final int WCSP_FC_ALG_SM3   = 0x05;

	//密钥方案
	public static final int WCSP_FC_KEY_SCHEME_3DES_2 = 1;
	public static final int WCSP_FC_KEY_SCHEME_3DES_3 = 2;
	public static final int WCSP_FC_KEY_SCHEME_3DES_1 = 3;
	public static final int WCSP_FC_KEY_SCHEME_SM4 = 4;

	/*WCSP_FC_ GenerateKey.请求该安全模块产生一个密钥，可选择临时生成或保存于设备，返回LMK及ZMK加密的密钥和校验值。*/
public static void WCSP_FC_GenerateKey(long hFCService, String appId, String nodeId, int keyType, int keyBits, String zmkAppId, String zmkNodeId, int algorithm, int storeFlag, byte[][] pWrappedKeyDataByLMK, byte[][] pWrappedKeyDataByZMK, byte[][] pCKV) throws WCSPException{
// Three results come back through holders: the key wrapped under LMK, the key wrapped under the
// ZMK named by zmkAppId/zmkNodeId, and a check value. Each holder needs at least one slot. Only
// the check value appears in the OUT log; both wrapped keys are shown as "***".
Utils.WCSP_LOG_D("IN hFCService[{}{}] appId[{}] nodeId[{}] keyType[{}] keyBits[{}] zmkAppId[{}] zmkNodeId[{}] algorithm[{}] storeFlag[{}]", 
"0x", hFCService, appId, nodeId, keyType, keyBits, zmkAppId, zmkNodeId, algorithm, storeFlag);

// The OUT log runs only after WCSP_CHECK returns, and it reads pCKV[0]. A null or zero-length pCKV
// therefore fails in that log call even when the native status was 0. The same holds for every
// holder whose slot 0 is logged below.
Utils.WCSP_CHECK(JNIWCSPFC.WCSP_FC_GenerateKey(hFCService, appId, nodeId, keyType, keyBits, zmkAppId, zmkNodeId, algorithm, storeFlag, pWrappedKeyDataByLMK, pWrappedKeyDataByZMK, pCKV), 0);
Utils.WCSP_LOG_D("OUT pWrappedKeyDataByLMK[{}] pWrappedKeyDataByZMK[{}] pCKV[{}]", "***", "***", pCKV[0]);

}
	/*WCSP_FC_ ImportKey.该方法装载ZMK加密的密钥到硬件设备，返回LMK加密的密钥。*/
public static void WCSP_FC_ImportKey(long hFCService, String appId, String nodeId, int keyType, int isStore, String zmkAppId, String zmkNodeId, int algorithm, byte[] wrappedKeyDataByZMK, byte[] ckv, byte[][] pWrappedKeyDataByLMK) throws WCSPException{
// The input is a key wrapped under the named ZMK, together with its check value ckv. The result is
// that key rewrapped under LMK, in pWrappedKeyDataByLMK[0]. The wrapped input is masked in the log
// while ckv is printed, and isStore is forwarded as a plain int.
Utils.WCSP_LOG_D("IN hFCService[{}{}] appId[{}] nodeId[{}] keyType[{}] isStore[{}]zmkAppId[{}] zmkNodeId[{}] algorithm[{}] wrappedKeyDataByZMK[{}] ckv[{}]", 
"0x", hFCService, appId, nodeId, keyType, isStore, zmkAppId, zmkNodeId, algorithm, "***", ckv);

Utils.WCSP_CHECK(JNIWCSPFC.WCSP_FC_ImportKey(hFCService, appId, nodeId, keyType, isStore, zmkAppId, zmkNodeId, algorithm, wrappedKeyDataByZMK, ckv, pWrappedKeyDataByLMK), 0);
Utils.WCSP_LOG_D("OUT pWrappedKeyDataByLMK[{}]", "***");

}
	/*WCSP_FC_ ExportKey.从硬件设备中用ZMK加密导出密钥。*/
public static void WCSP_FC_ExportKey(long hFCService, String appId, String nodeId, int keyType, String zmkAppId, String zmkNodeId, int algorithm, byte[][] pWrappedKeyDataByLMK, byte[][] pWrappedKeyDataByZMK, byte[][] pCKV) throws WCSPException{
// Takes no keyBits or store flag, because it works on a key already named by appId/nodeId. It
// fills the same three holders as GenerateKey, and the OUT log again prints only the check value.
Utils.WCSP_LOG_D("IN hFCService[{}{}] appId[{}] nodeId[{}] keyType[{}] zmkAppId[{}] zmkNodeId[{}] algorithm[{}] ", 
"0x", hFCService, appId, nodeId, keyType, zmkAppId, zmkNodeId, algorithm);

Utils.WCSP_CHECK(JNIWCSPFC.WCSP_FC_ExportKey(hFCService, appId, nodeId, keyType, zmkAppId, zmkNodeId, algorithm, pWrappedKeyDataByLMK, pWrappedKeyDataByZMK, pCKV), 0);
Utils.WCSP_LOG_D("OUT pWrappedKeyDataByLMK[{}] pWrappedKeyDataByZMK[{}] pCKV[{}]", "***", "***", pCKV[0]);

}
	/*WCSP_FC_ SymmEncrypt.对数据进行加密。*/
public static void WCSP_FC_SymmEncrypt(long hFCService, String appId, String nodeId, int keyType, int algorithm, int algorithmMode, int algorithmPadding, byte[] iv, byte[] data, byte[][] pEncData) throws WCSPException{
// The plaintext data is masked in the IN log, while iv and the resulting ciphertext in pEncData[0]
// are printed. algorithm, algorithmMode and algorithmPadding correspond by name to the ALG, AM and
// AP constant groups.
Utils.WCSP_LOG_D("IN hFCService[{}{}] appId[{}] nodeId[{}] keyType[{}] algorithm[{}] algorithmMode[{}] algorithmPadding[{}] iv[{}] data[{}] ", 
"0x", hFCService, appId, nodeId, keyType, algorithm, algorithmMode, algorithmPadding, iv, "***");

Utils.WCSP_CHECK(JNIWCSPFC.WCSP_FC_SymmEncrypt(hFCService, appId, nodeId, keyType, algorithm, algorithmMode, algorithmPadding, iv, data, pEncData), 0);
Utils.WCSP_LOG_D("OUT pEncData[{}] ", pEncData[0]);

}
	/*WCSP_FC_ SymmDecrypt.对数据进行解密操作。*/
public static void WCSP_FC_SymmDecrypt(long hFCService, String appId, String nodeId, int keyType, int algorithm, int algorithmMode, int algorithmPadding, byte[] iv, byte[] encData, byte[][] pData) throws WCSPException{
// The masking is the reverse of SymmEncrypt. encData and iv are printed, and the recovered
// plaintext written to pData[0] is shown only as "***".
Utils.WCSP_LOG_D("IN hFCService[{}{}] appId[{}] nodeId[{}] keyType[{}] algorithm[{}] algorithmMode[{}] algorithmPadding[{}] iv[{}] encData[{}] ", 
"0x", hFCService, appId, nodeId, keyType, algorithm, algorithmMode, algorithmPadding, iv, encData);

Utils.WCSP_CHECK(JNIWCSPFC.WCSP_FC_SymmDecrypt(hFCService, appId, nodeId, keyType, algorithm, algorithmMode, algorithmPadding, iv, encData, pData), 0);
Utils.WCSP_LOG_D("OUT pData[{}] ", "***");

}
	/*WCSP_FC_ SymmEncryptConvertData.进行数据的加密转换。*/
public static void WCSP_FC_SymmEncryptConvertData(long hFCService, String decAppId, String decNodeId, int decKeyType, int decAlgorithm, int decAlgorithmMode, int decAlgorithmPadding, byte[] decIV, String encAppId, String encNodeId, int encKeyType, int encAlgorithm, int encAlgorithmMode, int encAlgorithmPadding, byte[] encIV, byte[] encData, byte[][] pEncData) throws WCSPException{
// The dec* arguments describe the key and settings of the incoming ciphertext, and the enc*
// arguments describe those of the result. Only the converted ciphertext comes back, in
// pEncData[0], so no plaintext passes through this Java layer. Both IVs and encData are printed in
// full.
Utils.WCSP_LOG_D("IN hFCService[{}{}] decAppId[{}] decNodeId[{}] decKeyType[{}] decAlgorithm[{}] decAlgorithmMode[{}] decAlgorithmPadding[{}] decIV[{}] encAppId[{}] encNodeId[{}] encKeyType[{}] encAlgorithm[{}] encAlgorithmMode[{}] encAlgorithmPadding[{}] encIV[{}] encData[{}]", 
"0x", hFCService, decAppId, decNodeId, decKeyType, decAlgorithm, decAlgorithmMode, decAlgorithmPadding, decIV, encAppId, encNodeId, encKeyType, encAlgorithm, encAlgorithmMode, encAlgorithmPadding, encIV, encData);

Utils.WCSP_CHECK(JNIWCSPFC.WCSP_FC_SymmEncryptConvertData(hFCService, decAppId, decNodeId, decKeyType, decAlgorithm, decAlgorithmMode, decAlgorithmPadding, decIV, encAppId, encNodeId, encKeyType, encAlgorithm, encAlgorithmMode, encAlgorithmPadding, encIV, encData, pEncData), 0);
Utils.WCSP_LOG_D("OUT pEncData[{}] ", pEncData[0]);

}
	/*WCSP_FC_ GeneratePin.请求设备产生一个随机 PIN，返回加密后的PIN块。*/
public static void WCSP_FC_GeneratePin(long hFCService, int pinLength, String appId, String nodeId, int algorithm, int pinBlockFormat, String pan, byte[][] pEncPINBlock) throws WCSPException{
// pinLength and the protecting key are forwarded and pan is masked. Only the encrypted block is
// returned, in pEncPINBlock[0]; the clear PIN never reaches the caller.
Utils.WCSP_LOG_D("IN hFCService[{}{}] pinLength[{}] appId[{}] nodeId[{}] algorithm[{}] pinBlockFormat[{}] pan[{}]", 
"0x", hFCService, pinLength, appId, nodeId, algorithm, pinBlockFormat, "***");

Utils.WCSP_CHECK(JNIWCSPFC.WCSP_FC_GeneratePin(hFCService, pinLength, appId, nodeId, algorithm, pinBlockFormat, pan, pEncPINBlock), 0);
Utils.WCSP_LOG_D("OUT pEncPINBlock[{}] ", pEncPINBlock[0]);

}
	/*WCSP_FC_ EncryptPin.加密 PIN。将传入的明文 PIN码转换为密文 PIN块。*/
public static void WCSP_FC_EncryptPin(long hFCService, String appId, String nodeId, int algorithm, int pinBlockFormat, String pan, String pin, byte[][] pEncPINBlock) throws WCSPException{
// Both pin and pan are masked in the IN log. The resulting block in pEncPINBlock[0] is printed in
// the OUT log.
Utils.WCSP_LOG_D("IN hFCService[{}{}] appId[{}] nodeId[{}] algorithm[{}] pinBlockFormat[{}] pan[{}] pin[{}]", 
"0x", hFCService, appId, nodeId, algorithm, pinBlockFormat, "***", "***");

Utils.WCSP_CHECK(JNIWCSPFC.WCSP_FC_EncryptPin(hFCService, appId, nodeId, algorithm, pinBlockFormat, pan, pin, pEncPINBlock), 0);
Utils.WCSP_LOG_D("OUT pEncPINBlock[{}] ", pEncPINBlock[0]);

}
	/*WCSP_FC_ DecryptPin.对pin块进行解密后返回明文pin码。*/
public static void WCSP_FC_DecryptPin(long hFCService, String appId, String nodeId, int algorithm, int pinBlockFormat, String pan, byte[] encPINBlock, String[] pPIN) throws WCSPException{
// The clear PIN comes back through a String holder, pPIN[0], rather than a byte-array holder. It
// is masked in the OUT log, while the incoming encPINBlock is printed.
Utils.WCSP_LOG_D("IN hFCService[{}{}] appId[{}] nodeId[{}] algorithm[{}] pinBlockFormat[{}] pan[{}] encPINBlock[{}]", 
"0x", hFCService, appId, nodeId, algorithm, pinBlockFormat, "***", encPINBlock);

Utils.WCSP_CHECK(JNIWCSPFC.WCSP_FC_DecryptPin(hFCService, appId, nodeId, algorithm, pinBlockFormat, pan, encPINBlock, pPIN), 0);
Utils.WCSP_LOG_D("OUT pPIN[{}] ", "***");

}
	/*WCSP_FC_ EncryptConvertPin.对 PIN 进行加密转换，用新密钥加密 PIN。*/
public static void WCSP_FC_EncryptConvertPin(long hFCService, String decAppId, String decNodeId, int decAlgorithm, int decPINBlockFormat, String decPAN, String encAppId, String encNodeId, int encAlgorithm, int encPINBlockFormat, String encPAN, byte[] encPINBlock, byte[][] pEncPINBlock) throws WCSPException{
// This is the PIN-block counterpart of SymmEncryptConvertData. The dec* arguments (key, algorithm,
// format, PAN) describe the incoming encPINBlock and the enc* arguments describe the outgoing
// block, so key, format and PAN can all change in one call. Both PANs are masked.
Utils.WCSP_LOG_D("IN hFCService[{}{}] decAppId[{}] decNodeId[{}] decAlgorithm[{}] decPINBlockFormat[{}] decPAN[{}] encAppId[{}] encNodeId[{}] encAlgorithm[{}] encPINBlockFormat[{}]encPAN[{}] encPINBlock[{}]", 
"0x", hFCService, decAppId, decNodeId, decAlgorithm, decPINBlockFormat, "***", encAppId, encNodeId, encAlgorithm, encPINBlockFormat, "***", encPINBlock);

Utils.WCSP_CHECK(JNIWCSPFC.WCSP_FC_EncryptConvertPin(hFCService, decAppId, decNodeId, decAlgorithm, decPINBlockFormat, decPAN, encAppId, encNodeId, encAlgorithm, encPINBlockFormat, encPAN, encPINBlock, pEncPINBlock), 0);
Utils.WCSP_LOG_D("OUT pEncPINBlock[{}] ", pEncPINBlock[0]);

}
	/*WCSP_FC_ GeneratePinOffset.使用 PVK 计算 PIN 偏移量。*/
public static void WCSP_FC_GeneratePinOffset(long hFCService, String pvkAppId, String pvkNodeId, String appId, String nodeId, int algorithm, int pinBlockFormat, String pan, byte[] encPINBlock, byte[][] pPINOffset) throws WCSPException{
// Two keys are named: pvkAppId/pvkNodeId for the PVK and appId/nodeId for the key that protects
// encPINBlock. The offset comes back as bytes in pPINOffset[0], the same type that VerifyPin takes
// as pinOffset and ChangePin takes as oldPINOffset.
Utils.WCSP_LOG_D("IN hFCService[{}{}] pvkAppId[{}] pvkNodeId[{}] appId[{}] nodeId[{}] algorithm[{}] pinBlockFormat[{}] pan[{}] encPINBlock[{}]", 
"0x", hFCService, pvkAppId, pvkNodeId, appId, nodeId, algorithm, pinBlockFormat, "***", encPINBlock);

Utils.WCSP_CHECK(JNIWCSPFC.WCSP_FC_GeneratePinOffset(hFCService, pvkAppId, pvkNodeId, appId, nodeId, algorithm, pinBlockFormat, pan, encPINBlock, pPINOffset), 0);
Utils.WCSP_LOG_D("OUT pPINOffset[{}] ", pPINOffset[0]);

}
	/*WCSP_FC_ ChangePin.修改 PIN码，返回新的 PIN 偏移量。*/
public static void WCSP_FC_ChangePin(long hFCService, String pvkAppId, String pvkNodeId, String appId, String nodeId, int algorithm, int pinBlockFormat, String pan, byte[] oldEncPINBlock, byte[] oldPINOffset, byte[] newEncPINBlock, byte[][] pNewPINOffset) throws WCSPException{
// Takes the old block and old offset together with the new block, and returns only a fresh offset
// in pNewPINOffset[0]. The two offsets and both blocks are printed in the IN log; only pan is
// masked.
Utils.WCSP_LOG_D("IN hFCService[{}{}] pvkAppId[{}] pvkNodeId[{}] appId[{}] nodeId[{}] algorithm[{}] pinBlockFormat[{}] pan[{}] oldEncPINBlock[{}] oldPINOffset[{}] newEncPINBlock[{}]", 
"0x", hFCService, pvkAppId, pvkNodeId, appId, nodeId, algorithm, pinBlockFormat, "***", oldEncPINBlock, oldPINOffset, newEncPINBlock);

Utils.WCSP_CHECK(JNIWCSPFC.WCSP_FC_ChangePin(hFCService, pvkAppId, pvkNodeId, appId, nodeId, algorithm, pinBlockFormat, pan, oldEncPINBlock, oldPINOffset, newEncPINBlock, pNewPINOffset), 0);
Utils.WCSP_LOG_D("OUT pNewPINOffset[{}] ", pNewPINOffset[0]);

}
	/*WCSP_FC_ VerifyPin.使用 PVK 校验 PIN 和 PIN 偏移量的一致性。*/
public static void WCSP_FC_VerifyPin(long hFCService, String pvkAppId, String pvkNodeId, String appId, String nodeId, int algorithm, int pinBlockFormat, String pan, byte[] encPINBlock, byte[] pinOffset, int[] pResult) throws WCSPException{
// The verdict is an int in pResult[0], separate from the call status. A status of 0 only means the
// call ran and passed WCSP_CHECK; the caller still has to read pResult[0] to learn whether PIN and
// offset agree.
Utils.WCSP_LOG_D("IN hFCService[{}{}] pvkAppId[{}] pvkNodeId[{}] appId[{}] nodeId[{}] algorithm[{}] pinBlockFormat[{}] pan[{}] encPINBlock[{}] pinOffset[{}]", 
"0x", hFCService, pvkAppId, pvkNodeId, appId, nodeId, algorithm, pinBlockFormat, "***", encPINBlock, pinOffset);

Utils.WCSP_CHECK(JNIWCSPFC.WCSP_FC_VerifyPin(hFCService, pvkAppId, pvkNodeId, appId, nodeId, algorithm, pinBlockFormat, pan, encPINBlock, pinOffset, pResult), 0);
Utils.WCSP_LOG_D("OUT pResult[{}] ", pResult[0]);

}
	/*WCSP_FC_ CheckPin.比较指定的校验字和PIN对应的校验字是否一致。*/
public static void WCSP_FC_CheckPin(long hFCService, String appId, String nodeId, int algorithm, int pinBlockFormat, String pan, byte[] encPINBlock, String checkWords, int[] pResult) throws WCSPException{
// Follows the same result pattern as VerifyPin, but the comparison value is checkWords, a String
// printed in the IN log, and no PVK is named.
Utils.WCSP_LOG_D("IN hFCService[{}{}] appId[{}] nodeId[{}] algorithm[{}] pinBlockFormat[{}] pan[{}] encPINBlock[{}] checkWords[{}]", 
"0x", hFCService, appId, nodeId, algorithm, pinBlockFormat, "***", encPINBlock, checkWords);

Utils.WCSP_CHECK(JNIWCSPFC.WCSP_FC_CheckPin(hFCService, appId, nodeId, algorithm, pinBlockFormat, pan, encPINBlock, checkWords, pResult), 0);
Utils.WCSP_LOG_D("OUT pResult[{}] ", pResult[0]);

}
	/*WCSP_FC_ GenerateMac.根据选择的密钥指定算法产生待验数据的 MAC。*/
public static void WCSP_FC_GenerateMac(long hFCService, String appId, String nodeId, int algorithm, int macType, byte[] iv, byte[] data, byte[][] pMacData) throws WCSPException{
// iv and data are both printed in full in the IN log, and the MAC comes back in pMacData[0].
// macType is expected to carry one of the WCSP_FC_MT codes, though nothing here checks that.
Utils.WCSP_LOG_D("IN hFCService[{}{}] appId[{}] nodeId[{}] algorithm[{}] macType[{}] iv[{}] data[{}]", 
"0x", hFCService, appId, nodeId, algorithm, macType, iv, data);

Utils.WCSP_CHECK(JNIWCSPFC.WCSP_FC_GenerateMac(hFCService, appId, nodeId, algorithm, macType, iv, data, pMacData), 0);
Utils.WCSP_LOG_D("OUT pMacData[{}] ", pMacData[0]);

}
	/*WCSP_FC_ VerifyMac.根据选择的密钥指定算法校验待验数据和 MAC 的一致性。*/
public static void WCSP_FC_VerifyMac(long hFCService, String appId, String nodeId, int algorithm, int macType, byte[] iv, byte[] data, byte[] macData, int[] pResult) throws WCSPException{
// As with VerifyPin, a status of 0 does not mean the MAC matched. The match outcome is in
// pResult[0], which the OUT log prints.
Utils.WCSP_LOG_D("IN hFCService[{}{}] appId[{}] nodeId[{}] algorithm[{}] macType[{}] iv[{}] data[{}] macData[{}]", 
"0x", hFCService, appId, nodeId, algorithm, macType, iv, data, macData);

Utils.WCSP_CHECK(JNIWCSPFC.WCSP_FC_VerifyMac(hFCService, appId, nodeId, algorithm, macType, iv, data, macData, pResult), 0);
Utils.WCSP_LOG_D("OUT pResult[{}] ", pResult[0]);

}
	/*WCSP_FC_ HashSha1.使用Sha-1算法对数据进行哈希。*/
public static void WCSP_FC_HashSha1(long hFCService, byte[] data, byte[][] pHashData) throws WCSPException{
// The four keyless hash methods share one shape. Only the handle and data go in, the digest comes
// out in pHashData[0], and the input data is printed unmasked in the IN log.
Utils.WCSP_LOG_D("IN hFCService[{}{}] data[{}]", 
"0x", hFCService, data);

Utils.WCSP_CHECK(JNIWCSPFC.WCSP_FC_HashSha1(hFCService, data, pHashData), 0);
Utils.WCSP_LOG_D("OUT pHashData[{}] ", pHashData[0]);

}
	/*WCSP_FC_ HashSha256.使用Sha-256算法生成哈希值。*/
public static void WCSP_FC_HashSha256(long hFCService, byte[] data, byte[][] pHashData) throws WCSPException{
// Same shape as HashSha1; the native routine called is the SHA-256 one.
Utils.WCSP_LOG_D("IN hFCService[{}{}] data[{}]", 
"0x", hFCService, data);

Utils.WCSP_CHECK(JNIWCSPFC.WCSP_FC_HashSha256(hFCService, data, pHashData), 0);
Utils.WCSP_LOG_D("OUT pHashData[{}] ", pHashData[0]);

}
	/*WCSP_FC_ HashMd5.使用MD5算法进行 HASH 运算。*/
public static void WCSP_FC_HashMd5(long hFCService, byte[] data, byte[][] pHashData) throws WCSPException{
// Same shape as HashSha1; the native routine called is the MD5 one.
Utils.WCSP_LOG_D("IN hFCService[{}{}] data[{}]", 
"0x", hFCService, data);

Utils.WCSP_CHECK(JNIWCSPFC.WCSP_FC_HashMd5(hFCService, data, pHashData), 0);
Utils.WCSP_LOG_D("OUT pHashData[{}] ", pHashData[0]);

}
	/*WCSP_FC_ HashSm3.使用sm3算法生成哈希值。*/
public static void WCSP_FC_HashSm3(long hFCService, byte[] data, byte[][] pHashData) throws WCSPException{
// Same shape as HashSha1; the native routine called is the SM3 one.
Utils.WCSP_LOG_D("IN hFCService[{}{}] data[{}]", 
"0x", hFCService, data);

Utils.WCSP_CHECK(JNIWCSPFC.WCSP_FC_HashSm3(hFCService, data, pHashData), 0);
Utils.WCSP_LOG_D("OUT pHashData[{}] ", pHashData[0]);

}
	/*WCSP_FC_ HashSm2.使用指定SM2密钥计算数据的哈希值。*/
public static void WCSP_FC_HashSm2(long hFCService, String appId, String nodeId, byte[] data, byte[][] pHashData) throws WCSPException{
// Unlike the keyless hashes, this method also forwards the appId/nodeId of an SM2 key alongside
// data, so the native call receives a key reference as well as the input.
Utils.WCSP_LOG_D("IN hFCService[{}{}] appId[{}] nodeId[{}] data[{}]", 
"0x", hFCService, appId, nodeId, data);

Utils.WCSP_CHECK(JNIWCSPFC.WCSP_FC_HashSm2(hFCService, appId, nodeId, data, pHashData), 0);
Utils.WCSP_LOG_D("OUT pHashData[{}] ", pHashData[0]);

}
	/*WCSP_FC_ GenerateKeyPairSm2.产生SM2公私钥对，返回公钥。*/
public static void WCSP_FC_GenerateKeyPairSm2(long hFCService, String appId, String nodeId, byte[][] pPublicKeyData) throws WCSPException{
// Returns only the public key, in pPublicKeyData[0]. The same appId/nodeId pair is what
// EncryptSm2, DecryptSm2, SignSm2, VerifySm2 and ExportPublicKeySm2 take to name this key.
Utils.WCSP_LOG_D("IN hFCService[{}{}] appId[{}] nodeId[{}]", 
"0x", hFCService, appId, nodeId);

Utils.WCSP_CHECK(JNIWCSPFC.WCSP_FC_GenerateKeyPairSm2(hFCService, appId, nodeId, pPublicKeyData), 0);
Utils.WCSP_LOG_D("OUT pPublicKeyData[{}] ", pPublicKeyData[0]);

}
	/*WCSP_FC_ EncryptSm2.SM2非对称密钥公钥加密输入数据。*/
public static void WCSP_FC_EncryptSm2(long hFCService, String appId, String nodeId, byte[] data, byte[][] pEncData) throws WCSPException{
// The plaintext is masked in the IN log and the ciphertext in pEncData[0] is printed in the OUT
// log.
Utils.WCSP_LOG_D("IN hFCService[{}{}] appId[{}] nodeId[{}] data[{}] ", 
"0x", hFCService, appId, nodeId, "***");

Utils.WCSP_CHECK(JNIWCSPFC.WCSP_FC_EncryptSm2(hFCService, appId, nodeId, data, pEncData), 0);
Utils.WCSP_LOG_D("OUT pEncData[{}] ", pEncData[0]);

}
	/*WCSP_FC_ DecryptSm2.私钥解密数据。*/
public static void WCSP_FC_DecryptSm2(long hFCService, String appId, String nodeId, byte[] encData, byte[][] pData) throws WCSPException{
// The ciphertext is printed in the IN log and the recovered plaintext in pData[0] is masked in the
// OUT log.
Utils.WCSP_LOG_D("IN hFCService[{}{}] appId[{}] nodeId[{}] encData[{}] ", 
"0x", hFCService, appId, nodeId, encData);

Utils.WCSP_CHECK(JNIWCSPFC.WCSP_FC_DecryptSm2(hFCService, appId, nodeId, encData, pData), 0);
Utils.WCSP_LOG_D("OUT pData[{}] ", "***");

}
	/*WCSP_FC_ SignSm2.私钥签名。*/
public static void WCSP_FC_SignSm2(long hFCService, String appId, String nodeId, byte[] hashData, byte[][] pSignatureData) throws WCSPException{
// Takes hashData, a digest prepared before the call (for example with WCSP_FC_HashSm2), rather
// than the raw message. The signature is returned in pSignatureData[0].
Utils.WCSP_LOG_D("IN hFCService[{}{}] appId[{}] nodeId[{}] hashData[{}] ", 
"0x", hFCService, appId, nodeId, hashData);

Utils.WCSP_CHECK(JNIWCSPFC.WCSP_FC_SignSm2(hFCService, appId, nodeId, hashData, pSignatureData), 0);
Utils.WCSP_LOG_D("OUT pSignatureData[{}] ", pSignatureData[0]);

}
	/*WCSP_FC_ VerifySm2.公钥验证签名。*/
public static void WCSP_FC_VerifySm2(long hFCService, String appId, String nodeId, byte[] hashData, byte[] signatureData, int[] pResult) throws WCSPException{
// The signature verdict is in pResult[0], separate from the status checked by WCSP_CHECK.
Utils.WCSP_LOG_D("IN hFCService[{}{}] appId[{}] nodeId[{}] hashData[{}] signatureData[{}]", 
"0x", hFCService, appId, nodeId, hashData, signatureData);

Utils.WCSP_CHECK(JNIWCSPFC.WCSP_FC_VerifySm2(hFCService, appId, nodeId, hashData, signatureData, pResult), 0);
Utils.WCSP_LOG_D("OUT pResult[{}] ", pResult[0]);

}
	/*WCSP_FC_ ExportPublicKeySm2.导出SM2公钥。*/
public static void WCSP_FC_ExportPublicKeySm2(long hFCService, String appId, String nodeId, byte[][] pPublicKeyData) throws WCSPException{
// Returns the public key of an existing pair through the same holder shape as GenerateKeyPairSm2,
// without creating a new pair.
Utils.WCSP_LOG_D("IN hFCService[{}{}] appId[{}] nodeId[{}]", 
"0x", hFCService, appId, nodeId);

Utils.WCSP_CHECK(JNIWCSPFC.WCSP_FC_ExportPublicKeySm2(hFCService, appId, nodeId, pPublicKeyData), 0);
Utils.WCSP_LOG_D("OUT pPublicKeyData[{}] ", pPublicKeyData[0]);

}
	/*WCSP_FC_ GenerateKeyPairRsa.产生RSA公私钥对，返回公钥。*/
public static void WCSP_FC_GenerateKeyPairRsa(long hFCService, String appId, String nodeId, int keyBits, int exponent, byte[][] pPublicKeyData) throws WCSPException{
// keyBits and exponent are both plain ints forwarded unchanged. A common public exponent such as
// 65537 fits easily in an int. The public key comes back in pPublicKeyData[0].
Utils.WCSP_LOG_D("IN hFCService[{}{}] appId[{}] nodeId[{}] keyBits[{}] exponent[{}]", 
"0x", hFCService, appId, nodeId, keyBits, exponent);

Utils.WCSP_CHECK(JNIWCSPFC.WCSP_FC_GenerateKeyPairRsa(hFCService, appId, nodeId, keyBits, exponent, pPublicKeyData), 0);
Utils.WCSP_LOG_D("OUT pPublicKeyData[{}] ", pPublicKeyData[0]);

}
	/*WCSP_FC_ EncryptRsa.RSA非对称密钥公钥加密输入数据。*/
public static void WCSP_FC_EncryptRsa(long hFCService, String appId, String nodeId, int algorithmPadding, byte[] data, byte[][] pEncData) throws WCSPException{
// algorithmPadding is the only mode argument for the RSA operations. The plaintext is masked in
// the log and the ciphertext is printed.
Utils.WCSP_LOG_D("IN hFCService[{}{}] appId[{}] nodeId[{}] algorithmPadding[{}] data[{}] ", 
"0x", hFCService, appId, nodeId, algorithmPadding, "***");

Utils.WCSP_CHECK(JNIWCSPFC.WCSP_FC_EncryptRsa(hFCService, appId, nodeId, algorithmPadding, data, pEncData), 0);
Utils.WCSP_LOG_D("OUT pEncData[{}] ", pEncData[0]);

}
	/*WCSP_FC_ DecryptRsa.RSA私钥解密数据。*/
public static void WCSP_FC_DecryptRsa(long hFCService, String appId, String nodeId, int algorithmPadding, byte[] encData, byte[][] pData) throws WCSPException{
// Mirrors EncryptRsa. encData is printed in the IN log and the plaintext in pData[0] is masked.
Utils.WCSP_LOG_D("IN hFCService[{}{}] appId[{}] nodeId[{}] algorithmPadding[{}] encData[{}]", 
"0x", hFCService, appId, nodeId, algorithmPadding, encData);

Utils.WCSP_CHECK(JNIWCSPFC.WCSP_FC_DecryptRsa(hFCService, appId, nodeId, algorithmPadding, encData, pData), 0);
Utils.WCSP_LOG_D("OUT pData[{}] ", "***");

}
	/*WCSP_FC_ SignRsa.RSA私钥签名。*/
public static void WCSP_FC_SignRsa(long hFCService, String appId, String nodeId, byte[] hashData, byte[][] pSignatureData) throws WCSPException{
// Takes no padding or hash-algorithm argument; hashData is forwarded exactly as given, and the
// signature comes back in pSignatureData[0].
Utils.WCSP_LOG_D("IN hFCService[{}{}] appId[{}] nodeId[{}] hashData[{}] ", 
"0x", hFCService, appId, nodeId, hashData);

Utils.WCSP_CHECK(JNIWCSPFC.WCSP_FC_SignRsa(hFCService, appId, nodeId, hashData, pSignatureData), 0);
Utils.WCSP_LOG_D("OUT pSignatureData[{}] ", pSignatureData[0]);

}
	/*WCSP_FC_ VerifyRsa.校验RSA算法生成的数字签名。*/
public static void WCSP_FC_VerifyRsa(long hFCService, String appId, String nodeId, byte[] hashData, byte[] signatureData, int[] pResult) throws WCSPException{
// The verdict arrives in pResult[0]; a status of 0 alone does not mean the signature is valid.
Utils.WCSP_LOG_D("IN hFCService[{}{}] appId[{}] nodeId[{}] hashData[{}] signatureData[{}]", 
"0x", hFCService, appId, nodeId, hashData, signatureData);

Utils.WCSP_CHECK(JNIWCSPFC.WCSP_FC_VerifyRsa(hFCService, appId, nodeId, hashData, signatureData, pResult), 0);
Utils.WCSP_LOG_D("OUT pResult[{}] ", pResult[0]);

}
	/*WCSP_FC_ ExportPublicKeyRsa.导出RSA公钥*/
public static void WCSP_FC_ExportPublicKeyRsa(long hFCService, String appId, String nodeId, byte[][] pPublicKeyData) throws WCSPException{
// Same holder shape as ExportPublicKeySm2, but the key named by appId/nodeId is an RSA key.
Utils.WCSP_LOG_D("IN hFCService[{}{}] appId[{}] nodeId[{}]", 
"0x", hFCService, appId, nodeId);

Utils.WCSP_CHECK(JNIWCSPFC.WCSP_FC_ExportPublicKeyRsa(hFCService, appId, nodeId, pPublicKeyData), 0);
Utils.WCSP_LOG_D("OUT pPublicKeyData[{}] ", pPublicKeyData[0]);

}
	/*WCSP_FC_ GenerateRandom.生成随机数。*/
public static void WCSP_FC_GenerateRandom(long hFCService, byte[] random) throws WCSPException{
Utils.WCSP_LOG_D("IN hFCService[{}{}]signatureData[{}]", 
"0x", hFCService);

// random is a plain array, not a one-element holder. The native side cannot replace the caller's
// reference, so any output must be written into the array the caller allocated.
Utils.WCSP_CHECK(JNIWCSPFC.WCSP_FC_GenerateRandom(hFCService, random), 0);
Utils.WCSP_LOG_D("OUT pResult[{}] ", random);

}
	/*WCSP_FC_ GenerateAndExportWorkkey.生成并导出工作密钥。*/
public static void WCSP_FC_GenerateAndExportWorkkey(long hFCService, String appId, String nodeId, int keyType, int keyScheme, byte[] publicKey, int isStore, int winOpt, byte[][] keyByLMK, byte[][] keyByPk, byte[][] keyKcv) throws WCSPException{
// The new work key comes back twice: wrapped under LMK in keyByLMK[0] and wrapped under the
// caller-supplied publicKey in keyByPk[0]. Its check value is in keyKcv[0]. Only the check value
// is printed in the OUT log, and winOpt is forwarded untouched.
Utils.WCSP_LOG_D("IN hFCService[{}{}] appId[{}] nodeId[{}] keyType[{}] keyScheme[{}] publicKey[{}] isStore[{}] winOpt[{}]", 
"0x", hFCService, appId, nodeId, keyType, keyScheme, publicKey, isStore, winOpt);

Utils.WCSP_CHECK(JNIWCSPFC.WCSP_FC_GenerateAndExportWorkkey(hFCService, appId, nodeId, keyType, keyScheme, publicKey, isStore, winOpt, keyByLMK, keyByPk, keyKcv), 0);
Utils.WCSP_LOG_D("OUT pResult[{}] [{}] [{}] ", "***", "***", keyKcv[0]);

}
	/*WCSP_FC_ TransformWorkkeyAndImport.导入并转换工作密钥到其他角色下*/
public static void WCSP_FC_TransformWorkkeyAndImport(long hFCService, String skAppId, String skNodeId, String appId, String nodeId, int keyType, int keyScheme, byte[] keyByPk, byte[] keyKcv, int isStore, int winOpt, byte[][] keyByLMK, byte[][] keyNewKcv) throws WCSPException{
// Takes keyByPk and keyKcv in the same shapes that GenerateAndExportWorkkey returns. The sk* pair
// names the key handed to the native call with keyByPk, and the result is the key under LMK plus a
// new check value. skAppId and skNodeId are forwarded but left out of the IN log.
Utils.WCSP_LOG_D("IN hFCService[{}{}] appId[{}] nodeId[{}] keyType[{}] keyScheme[{}] keyByPk[{}] isStore[{}] winOpt[{}]", 
"0x", hFCService, appId, nodeId, keyType, keyScheme, "***", isStore, winOpt);

Utils.WCSP_CHECK(JNIWCSPFC.WCSP_FC_TransformWorkkeyAndImport(hFCService, skAppId, skNodeId, appId, nodeId, keyType, keyScheme, keyByPk, keyKcv, isStore, winOpt, keyByLMK, keyNewKcv), 0);
Utils.WCSP_LOG_D("OUT pResult [{}] [{}] ", "***", keyNewKcv[0]);

}
	/*WCSP_FC_ TransformAsym2Symm.将非对称密钥加密的数据转换为对称密钥加密的密文。*/
public static void WCSP_FC_TransformAsym2Symm(long hFCService, String skAppId, String skNodeId, String pikAppId, String pikNodeId, int keyType, int algMode, byte[] iv, int paddingMode, byte[] cipherData, byte[][] newCipherData) throws WCSPException{
// The sk* pair names the asymmetric key that goes with cipherData, and the pik* pair names the
// symmetric key. keyType, algMode, iv and paddingMode are the only mode arguments. The converted
// ciphertext is returned in newCipherData[0].
Utils.WCSP_LOG_D("IN hFCService[{}{}] skAppId[{}] skNodeId[{}] pikAppId[{}] pikNodeId[{}] keyType[{}] algMode[{}] iv[{}] paddingMode[{}] cipherData[{}]", 
"0x", hFCService, skAppId, skNodeId, pikAppId, pikNodeId, keyType, algMode, iv, paddingMode, cipherData);

Utils.WCSP_CHECK(JNIWCSPFC.WCSP_FC_TransformAsym2Symm(hFCService, skAppId, skNodeId, pikAppId, pikNodeId, keyType, algMode, iv, paddingMode, cipherData, newCipherData), 0);
Utils.WCSP_LOG_D("OUT pResult [{}]  ", newCipherData[0]);

}
	/*WCSP_FC_ EncryptSm2ByPublicKey.外部sm2公钥加密。*/
public static void WCSP_FC_EncryptSm2ByPublicKey(long hFCService, byte[] publicKey, byte[] plainData, byte[][] cipherData) throws WCSPException{
// Takes raw public-key bytes instead of an appId/nodeId pair, so no stored key is named. Bytes of
// this type come out of the pPublicKeyData holders of GenerateKeyPairSm2 and ExportPublicKeySm2.
Utils.WCSP_LOG_D("IN hFCService[{}{}] publicKey[{}] plainData[{}] ", 
"0x", hFCService, publicKey, "***");

Utils.WCSP_CHECK(JNIWCSPFC.WCSP_FC_EncryptSm2ByPublicKey(hFCService, publicKey, plainData, cipherData), 0);
Utils.WCSP_LOG_D("OUT pResult [{}]  ", cipherData[0]);

}
	/*WCSP_FC_ VerifySm2ByPublicKey.外部sm2公钥验签。*/
public static void WCSP_FC_VerifySm2ByPublicKey(long hFCService, byte[] publicKey, byte[] data, byte[] signData, int[] verifyRst) throws WCSPException{
// Takes data, not a hashData digest as VerifySm2 does. The verdict is written to verifyRst[0].
Utils.WCSP_LOG_D("IN hFCService[{}{}] publicKey[{}] data[{}] signData[{}] ", 
"0x", hFCService, publicKey, data, signData);

Utils.WCSP_CHECK(JNIWCSPFC.WCSP_FC_VerifySm2ByPublicKey(hFCService, publicKey, data, signData, verifyRst), 0);
Utils.WCSP_LOG_D("OUT pResult [{}] ", verifyRst);

}
	/*WCSP_FC_ ConvertPinHash.PIN 转换为HASH。*/
public static void WCSP_FC_ConvertPinHash(long hFCService, String appId, String nodeId, int algType, String pan, int pinFormat, byte[] pinBlock, int hashFlag, byte[] random, byte[][] pinHash) throws WCSPException{
// hashFlag and random are forwarded together with the PIN block, and the resulting hash comes back
// in pinHash[0]. pan is masked, while pinBlock and random are printed.
Utils.WCSP_LOG_D("IN hFCService[{}{}] appId[{}] nodeId[{}] algType[{}] pan[{}] pinFormat[{}] pinBlock[{}] hashFlag[{}] random[{}]", 
"0x", hFCService, appId, nodeId, algType, "***", pinFormat, pinBlock, hashFlag, random);

Utils.WCSP_CHECK(JNIWCSPFC.WCSP_FC_ConvertPinHash(hFCService, appId, nodeId, algType, pan, pinFormat, pinBlock, hashFlag, random, pinHash), 0);
Utils.WCSP_LOG_D("OUT pResult [{}] [{}] ", pinHash[0]);

}
	/*WCSP_FC_ ConvertPinWithCheck.校验输入PIN密文的合法性，并转换成指定密钥下的PIN密文。*/
public static void WCSP_FC_ConvertPinWithCheck(long hFCService, String appId, String nodeId, int decAlgType, int inPinFormat, String inPan, byte[] inPinBlock, String checkWords, String encAppId, String encNodeId, int encAlgType, int outPinFormat, String outPan, byte[][] outPinBlock) throws WCSPException{
// One call carries the inputs of CheckPin (checkWords, printed in the log) and of
// EncryptConvertPin (separate in* and out* format and PAN values, plus a second key in
// encAppId/encNodeId). The converted block is returned in outPinBlock[0].
Utils.WCSP_LOG_D("IN hFCService[{}{}] appId[{}] nodeId[{}] decAlgType[{}] inPinFormat[{}] inPan[{}] inPinBlock[{}] checkWords[{}] encAppId[{}] encNodeId[{}] encAlgType[{}] outPinFormat[{}] outPan[{}]", 
"0x", hFCService, appId, nodeId, decAlgType, inPinFormat, "***", inPinBlock, checkWords, encAppId, encNodeId, encAlgType, outPinFormat, "***");

Utils.WCSP_CHECK(JNIWCSPFC.WCSP_FC_ConvertPinWithCheck(hFCService, appId, nodeId, decAlgType, inPinFormat, inPan, inPinBlock, checkWords, encAppId, encNodeId, encAlgType, outPinFormat, outPan, outPinBlock), 0);
Utils.WCSP_LOG_D("OUT pResult [{}] [{}] ", outPinBlock[0]);

}
	/*WCSP_FC_ ConvertPinBlock.将非对称密钥加密的PIN密文转换为PIK加密的PIN密文。*/
public static void WCSP_FC_ConvertPinBlock(long hFCService, String skAppId, String skNodeId, String pikAppId, String pikNodeId, int paddingMode, byte[] inPinBlock, byte[][] newPinBlock) throws WCSPException{
// Unlike TransformAsym2Symm, this takes only paddingMode and no algorithm mode or iv. The result
// is returned in newPinBlock[0].
Utils.WCSP_LOG_D("IN hFCService[{}{}] skAppId[{}] skNodeId[{}] pikAppId[{}] pikNodeId[{}] paddingMode[{}] inPinBlock[{}]", 
"0x", hFCService, skAppId, skNodeId, pikAppId, pikNodeId, paddingMode, inPinBlock);

Utils.WCSP_CHECK(JNIWCSPFC.WCSP_FC_ConvertPinBlock(hFCService, skAppId, skNodeId, pikAppId, pikNodeId, paddingMode, inPinBlock, newPinBlock), 0);
Utils.WCSP_LOG_D("OUT pResult [{}] [{}] ", newPinBlock[0]);

}
	/*WCSP_FC_ GenerateDvsKey.密钥分散生成新密钥。*/
public static void WCSP_FC_GenerateDvsKey(long hFCService, int algType, String cmkAppId, String cmkNodeId, int cmkKeyType, int cmkDvfAlgFlag, int cmkDvfNum, byte[] cmkDvfFactor, String pkAppId, String pkNodeId, int pkKeyType, int pkDvfAlgFlag, int pkDvfNum, byte[] pkDvfFactor, byte[][] dvsKeyCipher, byte[][] checkValue) throws WCSPException{
// Two parallel sets of inputs are forwarded, cmk* and pk*, each with its own key pair, KeyType,
// DvfAlgFlag, DvfNum and DvfFactor. The derived key comes back as ciphertext in dvsKeyCipher[0]
// and as a check value in checkValue[0]; only the check value is shown in the OUT log.
Utils.WCSP_LOG_D("IN hFCService[{}{}] algType[{}] cmkAppId[{}] cmkNodeId[{}] cmkKeyType[{}] cmkDvfAlgFlag[{}] cmkDvfNum[{}] cmkDvfFactor[{}] pkAppId[{}] pkNodeId[{}] pkKeyType[{}] pkDvfAlgFlag[{}] pkDvfNum[{}] pkDvfFactor[{}]  dvsKeyCipher[{}]", 
"0x", hFCService, algType, cmkAppId, cmkNodeId, cmkKeyType, cmkDvfAlgFlag, cmkDvfNum, cmkDvfFactor, pkAppId, pkNodeId, pkKeyType, pkDvfAlgFlag, pkDvfNum, pkDvfFactor, dvsKeyCipher, checkValue);

Utils.WCSP_CHECK(JNIWCSPFC.WCSP_FC_GenerateDvsKey(hFCService, algType, cmkAppId, cmkNodeId, cmkKeyType, cmkDvfAlgFlag, cmkDvfNum, cmkDvfFactor, pkAppId, pkNodeId, pkKeyType, pkDvfAlgFlag, pkDvfNum, pkDvfFactor, dvsKeyCipher, checkValue), 0);
Utils.WCSP_LOG_D("OUT pResult [{}] [{}] ", "***", checkValue[0]);

}
	/*WCSP_FC_ CheckAndGenerateArpc.计算检验ARQC，产生ARPC。*/
public static void WCSP_FC_CheckAndGenerateArpc(long hFCService, String appId, String nodeId, int algType, int icCardType, byte[] cardDvfFactor, byte[] sessionDvfFactor, byte[] arqcData, byte[] arqc, byte[] arc, byte[][] arpc) throws WCSPException{
// Takes the card and session factors, arqcData, arqc and arc, and returns the ARPC in arpc[0].
// There is no separate result holder, so any outcome apart from the ARPC can only reach the caller
// through the status.
Utils.WCSP_LOG_D("IN hFCService[{}{}] appId[{}] nodeId[{}] algType[{}] icCardType[{}] cardDvfFactor[{}] sessionDvfFactor[{}] arqcData[{}] arqc[{}] arc[{}]", 
"0x", hFCService, appId, nodeId, algType, icCardType, cardDvfFactor, sessionDvfFactor, arqcData, arqc, arc);

Utils.WCSP_CHECK(JNIWCSPFC.WCSP_FC_CheckAndGenerateArpc(hFCService, appId, nodeId, algType, icCardType, cardDvfFactor, sessionDvfFactor, arqcData, arqc, arc, arpc), 0);
Utils.WCSP_LOG_D("OUT pResult [{}] [{}] ", arc[0]);

}
	/*WCSP_FC_ CheckArqc.计算检验ARQC。*/
public static void WCSP_FC_CheckArqc(long hFCService, String appId, String nodeId, int algType, int icCardType, byte[] cardDvfFactor, byte[] sessionDvfFactor, byte[] arqcData, byte[] arqc, int[] verifyRst) throws WCSPException{
// Takes the same inputs as CheckAndGenerateArpc, minus arc. The outcome is an int in verifyRst[0]
// rather than an ARPC.
Utils.WCSP_LOG_D("IN hFCService[{}{}] appId[{}] nodeId[{}] algType[{}] icCardType[{}] cardDvfFactor[{}] sessionDvfFactor[{}] arqcData[{}] arqc[{}] ", 
"0x", hFCService, appId, nodeId, algType, icCardType, cardDvfFactor, sessionDvfFactor, arqcData, arqc);

Utils.WCSP_CHECK(JNIWCSPFC.WCSP_FC_CheckArqc(hFCService, appId, nodeId, algType, icCardType, cardDvfFactor, sessionDvfFactor, arqcData, arqc, verifyRst), 0);
Utils.WCSP_LOG_D("OUT pResult [{}] [{}] ", verifyRst[0]);

}
	/*WCSP_FC_ GenerateCardMac.计算Ic卡 MAC。*/
public static void WCSP_FC_GenerateCardMac(long hFCService, String appId, String nodeId, int algType, int icCardType, byte[] cardDvfFactor, byte[] sessionDvfFactor, byte[] macData, byte[][] mac) throws WCSPException{
// Uses the card and session factors like the ARQC methods; the MAC over macData is returned in
// mac[0].
Utils.WCSP_LOG_D("IN hFCService[{}{}] appId[{}] nodeId[{}] algType[{}] icCardType[{}] cardDvfFactor[{}] sessionDvfFactor[{}] macData[{}]", 
"0x", hFCService, appId, nodeId, algType, icCardType, cardDvfFactor, sessionDvfFactor, macData);

Utils.WCSP_CHECK(JNIWCSPFC.WCSP_FC_GenerateCardMac(hFCService, appId, nodeId, algType, icCardType, cardDvfFactor, sessionDvfFactor, macData, mac), 0);
Utils.WCSP_LOG_D("OUT pResult [{}] [{}] ", mac[0]);

}
	/*WCSP_FC_ EncryptCardData.计算生成IC卡加密数据。*/
public static void WCSP_FC_EncryptCardData(long hFCService, String appId, String nodeId, int algType, int algMode, int icCardType, byte[] cardDvfFactor, byte[] sessionDvfFactor, byte[] iv, byte[] plain, byte[][] cipher) throws WCSPException{
// algMode is forwarded to the native call but is not part of the IN log. The plaintext is masked
// and the ciphertext in cipher[0] is printed.
Utils.WCSP_LOG_D("IN hFCService[{}{}] appId[{}] nodeId[{}] algType[{}] icCardType[{}] cardDvfFactor[{}] sessionDvfFactor[{}] iv[{}] plain[{}] ", 
"0x", hFCService, appId, nodeId, algType, icCardType, cardDvfFactor, sessionDvfFactor, iv, "***");

Utils.WCSP_CHECK(JNIWCSPFC.WCSP_FC_EncryptCardData(hFCService, appId, nodeId, algType, algMode, icCardType, cardDvfFactor, sessionDvfFactor, iv, plain, cipher), 0);
Utils.WCSP_LOG_D("OUT pResult [{}]", cipher[0]);

}
	/*WCSP_FC_ DecryptCardData.计算生成IC卡解密数据。*/
public static void WCSP_FC_DecryptCardData(long hFCService, String appId, String nodeId, int algType, int algMode, int icCardType, byte[] cardDvfFactor, byte[] sessionDvfFactor, byte[] iv, byte[] data, byte[][] plain) throws WCSPException{
// The mirror of EncryptCardData: data is printed on the way in and the recovered plaintext in
// plain[0] is masked on the way out.
Utils.WCSP_LOG_D("IN hFCService[{}{}] appId[{}] nodeId[{}] algType[{}] icCardType[{}] cardDvfFactor[{}] sessionDvfFactor[{}] iv[{}] data[{}] ", 
"0x", hFCService, appId, nodeId, algType, icCardType, cardDvfFactor, sessionDvfFactor, iv, data);

Utils.WCSP_CHECK(JNIWCSPFC.WCSP_FC_DecryptCardData(hFCService, appId, nodeId, algType, algMode, icCardType, cardDvfFactor, sessionDvfFactor, iv, data, plain), 0);
Utils.WCSP_LOG_D("OUT pResult [{}]  ", "***");

}
	/*WCSP_FC_ GenerateCvn.生成卡片校验值。*/
public static void WCSP_FC_GenerateCvn(long hFCService, String appId, String nodeId, int algType, String pan, String validDate, String srvCode, byte[][] Cvn) throws WCSPException{
// pan and validDate are masked while srvCode is printed. The generated value in Cvn[0] is also
// masked in the OUT log.
Utils.WCSP_LOG_D("IN hFCService[{}{}] appId[{}] nodeId[{}] algType[{}] pan[{}] validDate[{}] srvCode[{}] ", 
"0x", hFCService, appId, nodeId, algType, "***", "***", srvCode);

Utils.WCSP_CHECK(JNIWCSPFC.WCSP_FC_GenerateCvn(hFCService, appId, nodeId, algType, pan, validDate, srvCode, Cvn), 0);
Utils.WCSP_LOG_D("OUT pResult [{}]  ", "***");

}
	/*WCSP_FC_ VerifyCvn.验证CVN（卡验证码）。*/
public static void WCSP_FC_VerifyCvn(long hFCService, String appId, String nodeId, String Cvn, int algType, String pan, String validDate, String srvCode) throws WCSPException{
// Returns nothing and fills no holder, so the outcome of the comparison is conveyed only through
// the status given to WCSP_CHECK. There is no OUT log step.
Utils.WCSP_LOG_D("IN hFCService[{}{}] appId[{}] nodeId[{}]  Cvn[{}] algType[{}] pan[{}] validDate[{}] srvCode[{}] ", 
"0x", hFCService, appId, nodeId, "***", algType, "***", "***", srvCode);

Utils.WCSP_CHECK(JNIWCSPFC.WCSP_FC_VerifyCvn(hFCService, appId, nodeId, Cvn, algType, pan, validDate, srvCode), 0);

}
	/*WCSP_FC_ ZOldSystemSoftVerifyPIN.PIN校验，直接返回校验结果*/
public static int WCSP_FC_ZOldSystemSoftVerifyPIN(long hFCService, String appId, String nodeId, int algType, byte[] pin, byte[] pinBlock, String pan, int checkflag, byte[] checkvalue) throws WCSPException{
Utils.WCSP_LOG_D("IN hFCService[{}{}] appId[{}] nodeId[{}] algType[{}] pin[{}]pinBlock[{}] pan[{}]  checkflag[{}] checkvalue[{}] ", 
"0x", hFCService, appId, nodeId, algType, "***", pinBlock, "***", checkflag, checkvalue);

// This is the only method that skips WCSP_CHECK. The native int is logged and returned as is, so
// the caller receives any nonzero value directly and must interpret it.
int res =JNIWCSPFC.WCSP_FC_ZOldSystemSoftVerifyPIN(hFCService, appId, nodeId, algType, pin, pinBlock, pan, checkflag, checkvalue);
Utils.WCSP_LOG_D("OUT check[{}] ", res);
return res;
}
	/*WCSP_FC_ ZEncryptPin.加密pin*/
public static void WCSP_FC_ZEncryptPin(long hFCService, String pin, byte[][] pinBlock) throws WCSPException{
// Only the handle and the clear pin are forwarded; no key is named. The block is returned in
// pinBlock[0].
Utils.WCSP_LOG_D("IN hFCService[{}{}] pin[{}]", 
"0x", hFCService, "***");

Utils.WCSP_CHECK(JNIWCSPFC.WCSP_FC_ZEncryptPIN(hFCService, pin, pinBlock), 0);
Utils.WCSP_LOG_D("OUT PINBlock[{}] ", pinBlock[0]);

}
	/*WCSP_FC_ ZTransformPIN.pin转换*/
public static void WCSP_FC_ZTransformPIN(long hFCService, String appId, String nodeId, int flag, byte[] pinBlock, String pan, int checkflag, byte[] checkvalue, byte[][] outData) throws WCSPException{
// flag and checkflag are forwarded as plain ints alongside checkvalue. The transformed data comes
// back in outData[0], and pan is the only masked input.
Utils.WCSP_LOG_D("IN hFCService[{}{}] appId[{}] nodeId[{}] flag[{}]  pinBlock[{}]pan[{}] checkflag[{}]  checkvalue[{}]", 
"0x", hFCService, appId, nodeId, flag, pinBlock, "***", checkflag, checkvalue, outData);

Utils.WCSP_CHECK(JNIWCSPFC.WCSP_FC_ZTransformPIN(hFCService, appId, nodeId, flag, pinBlock, pan, checkflag, checkvalue, outData), 0);
Utils.WCSP_LOG_D("OUT outData[{}] ", outData[0]);

}
	/*WCSP_FC_ ZCalculateCVN.计算CVN*/
public static void WCSP_FC_ZCalculateCVN(long hFCService, byte[] data, int keyFlag, byte[][] cvnData) throws WCSPException{
// keyFlag is the only key selector; data and the result in cvnData[0] are both masked in the logs.
Utils.WCSP_LOG_D("IN hFCService[{}{}] data[{}]  keyFlag[{}]", 
"0x", hFCService, "***", keyFlag, cvnData);

Utils.WCSP_CHECK(JNIWCSPFC.WCSP_FC_ZCalculateCVN(hFCService, data, keyFlag, cvnData), 0);
Utils.WCSP_LOG_D("OUT cvnData[{}] ", "***");

}
	/*WCSP_FC_ TransformWorkKeyByIndex.按保护密钥索引转换工作密钥*/
public static void WCSP_FC_TransformWorkKeyByIndex(long hFCService, byte[] wrapkeyData, int protectedkeyIndex, byte[] password, byte[] newProtectedKey, int newProtectedkeyIndex, byte[] newPassword, byte[][] newWrapkeyData) throws WCSPException{
// Keys are named by numeric index plus password, not by appId/nodeId. Both passwords and the
// wrapped key are masked, while newProtectedKey is printed; the result lands in newWrapkeyData[0].
Utils.WCSP_LOG_D("IN hFCService[{}{}] wrapkeyData[{}]  protectedkeyIndex[{}]  password[{}]  newProtectedKey[{}]  newProtectedkeyIndex[{}] newPassword[{}] newWrapkeyData[{}]", 
"0x", hFCService, "***", protectedkeyIndex, "***", newProtectedKey, newProtectedkeyIndex, "***", newWrapkeyData);

Utils.WCSP_CHECK(JNIWCSPFC.WCSP_FC_TransformWorkKeyByIndex(hFCService, wrapkeyData, protectedkeyIndex, password, newProtectedKey, newProtectedkeyIndex, newPassword, newWrapkeyData), 0);
Utils.WCSP_LOG_D("OUT newWrapkeyData[{}] ", "***");

}
	/*WCSP_FC_ TransformWorkKey.导入并转换工作密钥*/
public static void WCSP_FC_TransformWorkKey(long hFCService, byte[] wrapkeyData, String appId, String nodeId, byte[] newProtectedKey, String newAppId, String newNodeId, byte[][] newWrapkeyData) throws WCSPException{
// The name-based form of TransformWorkKeyByIndex. The old and new protecting keys are given as
// appId/nodeId and newAppId/newNodeId pairs, with newProtectedKey forwarded alongside.
Utils.WCSP_LOG_D("IN hFCService[{}{}] wrapkeyData[{}]  appId[{}]  nodeId[{}]  newProtectedKey[{}]  newAppId[{}] newNodeId[{}] newWrapkeyData[{}]", 
"0x", hFCService, "***", appId, nodeId, newProtectedKey, newAppId, newNodeId, newWrapkeyData);

Utils.WCSP_CHECK(JNIWCSPFC.WCSP_FC_TransformWorkKey(hFCService, wrapkeyData, appId, nodeId, newProtectedKey, newAppId, newNodeId, newWrapkeyData), 0);
Utils.WCSP_LOG_D("OUT newWrapkeyData[{}] ", "***");

}
	/**
	 * Private so the class cannot be instantiated; all access goes through the static members.
	 */
	private WCSPFC(){}
}
