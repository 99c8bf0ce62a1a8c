/*
 * Declares the operations an HSM front end exposes: symmetric key generation, import and export,
 * MAC and CVN checks, PIN encryption, translation and verification, card cryptogram and card data
 * work, data encryption, and SM2/SM3 signing, hashing and encryption. Nearly every argument,
 * including lengths and numeric flags, is a String. Most methods return a List<String>;
 * HSM_PinBlock_Check and HSM_CheckPIN return boolean. Every method declares throws Exception.
 * HSMUtils in this document holds the converters that map such string codes to FCService enums and
 * decode hex with length checks.
 */
package cn.com.brineza.hsm.service;

import java.util.List;

public interface HSMApiService {
	/**
	 * keyLen is a code, not a bit count: HSMUtils.switchKeyBits maps "1", "2" and "3" to 64, 128
	 * and 192 bits. HSMUtils.yesOrNo accepts 1 or 2 for a type starting with "s", such as
	 * "storeFlag", and 0 or 1 for one starting with "w", such as "winOpt".
	 */
	public List<String> HSM_GenSymKey(String zmkNodeApp, String zmkNodeID, String wkNodeApp, String wkNodeID, String keyType, String keyLen, String algFlag, String storeFlag, String winOpt) throws Exception;

	/**
	 * 
	 * 功能描述: <br>
	 * 导入对称密钥
	 */
	public List<String> HSM_ImportSymKey(String zmkNodeApp, String zmkNodeID, String wkNodeApp, String wkNodeID, String keyType, String keyByZmk, String keyCKV, String algFlag, String storeFlag, String winOpt) throws Exception;

	/**
	 * Unlike the import, this takes only node references and flags, with no key value or check
	 * value as input.
	 */
	public List<String> HSM_ExportSymKey(String zmkNodeApp, String zmkNodeID, String wkNodeApp, String wkNodeID, String keyType, String algFlag) throws Exception;

	/**
	 * HSMUtils.switchMACType maps macFlag "1", "2" and "3" to ANSI99, ANSI919 and PBOC30.
	 * HSMUtils.hexToBytes(hex, len) throws when the decoded macData length differs from
	 * macDataLen.
	 */
	public List<String> HSM_GenMAC(String nodeApp, String nodeID, String algFlag, String macFlag, String keyType, String IV, String macDataLen, String macData) throws Exception;

	/**
	 * Takes the same inputs as HSM_GenMAC plus the MAC to compare against.
	 */
	public List<String> HSM_VerifyMAC(String nodeApp, String nodeID, String algFlag, String macFlag, String keyType, String IV, String macDataLen, String macData, String mac) throws Exception;

	/**
	 * HSMUtils.switchPinFmt accepts only "01", "06" and "07". HSMUtils.isNum accepts a PIN of 4 to
	 * 12 digits, and a PAN of 12 to 19 digits or an empty one.
	 */
	public List<String> HSM_EncryptPIN(String nodeApp, String nodeID, String algFlag, String pinFmt, String pinLen, String pin, String accNum, String weakPinChkFlag) throws Exception;

	/**
	 * The decrypting side and the encrypting side each have their own node, algorithm flag, PIN
	 * format and account number, so all six must be given for both.
	 */
	public List<String> HSM_ConvertPIN(String decKeyNodeApp, String decKeyNodeID, String decKeyAlgFlag, String inPinFmt, String inAccNum, String inPinBlockLen, String inPinBlock, String encKeyNodeApp, String encKeyNodeID, String encKeyAlgFlag, String outPinFmt, String outAccNum) throws Exception;

	public List<String> HSM_ConvertPIN_CheckPin(String inKeyNodeApp, String inKeyNodeID, String inAlgFlag, String inPinFormat, String inAccNum, String checkDataLen, String checkData, String inPinBlockLen, String inPinBlock, String outKeyNodeApp, String outKeyNodeID, String outAlgFlag, String outPinFormat, String outAccNum) throws Exception;

    /**
     * Takes key values such as oldzpk and newzpk directly, plus lmkId, rather than node app/ID
     * pairs as most other methods do.
     */
    public List<String> HSM_SoftConvertPIN(String oldzpk, String newzpk, String pinFmt, String oldPan, String pinLen, String newPan, String oldPIN, String alg, String lmkId, String verifyFlag, String verifyRandom) throws Exception;

    public List<String> HSM_ConvertPINHash(String nodeApp, String nodeID, String algFlag, String pinFmt, String accNum, String pinBlockLen, String pinBlock, String hashFlag, String randNum) throws Exception;

	public List<String> HSM_GenCVN(String nodeApp, String nodeID, String algFlag, String accNo, String svcCode, String vldTime) throws Exception;

	public List<String> HSM_VerifyCVN(String nodeApp, String nodeID, String algFlag, String accountNo, String srvCode, String vldTime, String CVN) throws Exception;

	/**
	 * Each side carries its own count and factor; HSMUtils.checkDvf returns an empty factor when
	 * the count is "0", whatever the factor string holds.
	 */
	public List<String> HSM_GenDvsKey(String algFlag, String cmkNodeApp, String cmkNodeID, String cmkKeyType, String cmkDvfAlgFlag, String cmkDvfNum, String cmkDvfFactor, String proNodeApp, String proNodeID, String proKeyType, String pkDvfAlgFlag, String pkDvfNum, String pkDvfFactor) throws Exception;

	public List<String> HSM_GenARPC(String nodeApp, String nodeID, String algFlag, String icCardType, String cardDvfFactor, String sessionDvfFactor, String arqcDataLen, String arqcData, String ARQC, String ARC) throws Exception;

	public List<String> HSM_VerifyARQC(String nodeApp, String nodeID, String algFlag, String icCardType, String cardDvfFactor, String sessionDvfFactor, String arqcDataLen, String arqcData, String ARQC) throws Exception;

	public List<String> HSM_GenICardMAC(String nodeApp, String nodeID, String keyType, String algFlag, String icCardType, String cardDvfFactor, String sessionDvfFactor, String macDataLen, String macData) throws Exception;

	public List<String> HSM_EncryptDecryptICard(String encDecFlag, String nodeApp, String nodeID, String algFlag, String algMode, String icCardType, String cardDvfFactor, String sessionDvfFactor, String iv, String inDataLen, String inData) throws Exception;

	/**
	 * len is the only input, passed as a decimal string.
	 */
	public List<String> HSM_GenRandomData(String len) throws Exception;

	/**
	 * With HSMUtils.hexToBytes(IV, algFlag, algMode, true) an IV is decoded only for algMode "2"
	 * or "CBC" and is null otherwise. HSMUtils.isMultiple requires dataLen to be a multiple of 8
	 * for 3DES and of 16 for SM4.
	 */
	public List<String> HSM_EncryptDecryptData(String keyType, String encDecFlag, String nodeApp, String nodeID, String algFlag, String algMode, String IV, String dataLen, String data) throws Exception;

	public List<String> HSM_EncryptConvertData(String decNodeApp, String decNodeID, String decKeyType, String decAlgFlag, String decAlgMode, String encNodeApp, String encNodeID, String encKeyType, String encAlgFlag, String encAlgMode, String inIV, String inDataLen, String inData, String outIV) throws Exception;

	public List<String> HSM_GenerateOffset(String nodeApp, String nodeID, String pkNodeApp, String pkNodeID, String algFlag, String pan, String pinBlock, String pinFmt) throws Exception;


	public List<String> HSM_VerifyPIN(String nodeApp, String nodeID, String pkNodeApp, String pkNodeID, String algFlag, String pan, String pinBlock, String pinFmt, String offset) throws Exception;

    public List<String> HSM_ChangePIN(String nodeApp, String nodeID, String pkNodeApp, String pkNodeID, String algFlag, String pan, String oldPinBlock, String newPinBlock, String pinFmt, String oldOffset) throws Exception;

    public List<String> HSM_GenPIN(String nodeApp, String nodeID, String algFlag, String pan, String pinFmt, String pinLen) throws Exception;

    /**
     * Returns a plain yes/no instead of a result list.
     */
    public boolean HSM_PinBlock_Check(String pin) throws Exception;

	public List<String> HSM_DecryptPIN(String nodeApp, String nodeID, String algFlag, String pPinBlock, String pan, String pinFmt) throws Exception;

	public List<String> HSM_GenTKAndStore(String keyType, String tkIndex, String tkPwd, String tkNewPwd) throws Exception;

	public List<String> HSM_SM2PriKeyDecryptData(String uuidPinCode, String pinCode, String nodeApp, String nodeID, String inDataLen, String inData) throws Exception;

	public List<String> HSM_RSAPriKeyDecryptData(String uuidPinCode, String nodeApp, String nodeID, String inDataLen, String inData) throws Exception;

	public boolean HSM_CheckPIN(String decKeyNodeApp, String decKeyNodeID, String decKeyAlgFlag, String inPinFmt, String inAccNum, String checkDataLen, String checkData, String inPinBlockLen, String inPinBlock) throws Exception;

	/**
	 * The store choice is a boolean here, not a flag string. HSMUtils.switchKeyScheme maps
	 * keyScheme "X", "Y", "Z" and "S" to TDES_2, TDES_3, TDES_1 and SM4.
	 */
	public List<String> HSM_GenWorkKeyAndExport(String nodeApp, String nodeId, String keyScheme, String keyType, String pub, boolean isStore, String winOpt) throws Exception;

	public List<String> HSM_ConvertWorkKeyAndImport(String skNodeApp, String skNodeId, String wkNodeApp, String wkNodeId, String keyScheme, String keyType, String keyByPk, String inKcv, boolean isStore, String winOpt) throws Exception;

	/**
	 * HSMUtils.switchAlgorithmPadding maps padMode "0" to no padding and "1" to PKCS7.
	 */
	public List<String> HSM_EncryptPinBlockFromSM2toSM4(String skNodeApp, String skNodeId, String pikNodeApp, String pikNodeId, String padMode, String pinBlockByPk) throws Exception;

	public List<String> HSM_EncryptDataFromSM2toSM4(String skNodeApp, String skNodeId, String pikNodeApp, String pikNodeId, String keyType,String encryptMode,String iv, String padMode,String dataByPk) throws Exception;

	public List<String> HSM_SM3Digest(String data) throws Exception;

	/**
	 * hashFlag is an int here, while the other flags in this interface are strings.
	 */
	public List<String> HSM_SM2Sign(String nodeApp, String nodeID, int hashFlag, String userId, String data) throws Exception;

	public List<String> HSM_SM2Verify(String nodeApp, String nodeID, int hashFlag, String userId, String data, String signature) throws Exception;

	public List<String> HSM_SM2PubKeyEncryptData(String nodeApp, String nodeID, String data) throws Exception;

    /**
     * Overloads the six-argument HSM_SM2PriKeyDecryptData; the two are told apart only by argument
     * count.
     */
    public List<String> HSM_SM2PriKeyDecryptData(String nodeApp, String nodeID, String sm2Enc) throws Exception;

    /**
     * The public key is passed in directly rather than looked up by node.
     */
    public List<String> HSM_SM2ExternalVerify(String pubKey, int hashFlag, String userId, String data, String signData) throws Exception;

    public List<String> HSM_SM2ExternalEncrypt(String pubKey, String plainText) throws Exception;

    public List<String> HSM_ExportPublicKeySM2(String appId, String nodeId) throws Exception;
}
