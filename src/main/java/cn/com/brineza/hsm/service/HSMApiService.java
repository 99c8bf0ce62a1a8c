package cn.com.brineza.hsm.service;

import java.util.List;

public interface HSMApiService {
	public List<String> HSM_GenSymKey(String keyType, String algFlag, String keyLen, String minPINLen, String maxPINLen, String decFlag, String checkFlag, String lmkID, String pubKey) throws Exception;

	/**
	 * 
	 * 功能描述: <br>
	 * 导入对称密钥
	 */
	public List<String> HSM_ImportSymKey(String keyType, String algFlag, String keyLen, String out_key, String minPINLen, String maxPINLen, String checkFlag, String lmkID, String pn, String pub_key) throws Exception;

	public List<String> HSM_ExportSymKey(String keyType, String algFlag, String keyLen, String srcKey, String encLMK, String desPub_key) throws Exception;

	public List<String> HSM_GenMAC(String mak, String macFlag, String instr, String encodingFlag, String macLen, String pn, String icvFlag, String lmkId) throws Exception;

	public List<String> HSM_VerifyMAC(String mak, String macFlag, String instr, String encodingFlag, String mac, String macLen, String pn, String icvFlag, String lmkId) throws Exception;

	public List<String> HSM_EncryptPIN(String zpk, String pinFmt, String pan, String pinLen, String pin, String defaultVerifyPIN, String pn, String lmkId) throws Exception;

	public List<String> HSM_ConvertPIN(String oldzpk, String newzpk, String pinFmt, String oldPan, String pinLen, String newPan, String oldPIN, String alg, String lmkId, String verifyFlag, String verifyRandom, String verifyFac) throws Exception;

	public List<String> HSM_ConvertPIN_CheckPin(String oldzpk, String newzpk, String pinFmt, String oldPan, String pinLen, String newPan, String oldPIN, String alg, String lmkId, String verifyFlag, String verifyRandom, String verifyFac, String checkLen, String checkFlag) throws Exception;

    public List<String> HSM_SoftConvertPIN(String oldzpk, String newzpk, String pinFmt, String oldPan, String pinLen, String newPan, String oldPIN, String alg, String lmkId, String verifyFlag, String verifyRandom) throws Exception;

    public List<String> HSM_ConvertPINHash(String oldzpk, String newzpk, String pinFmt, String oldPan, String pinLen, String newPan, String oldPIN, String alg, String lmkId) throws Exception;

	public List<String> HSM_GenCVN(String pvk, String cvkFlag, String accountNo, String availDate, String svcCode, String lmkId) throws Exception;

	public List<String> HSM_VerifyCVN(String pvk, String cvkFlag, String cvn, String accountNo, String availDate, String svcCode, String lmkId) throws Exception;

	public List<String> HSM_GenDvsKey(String mdk, String keyMode, String keyAlg, String keyScheme, String scscKeyIndex, String pan, String psn, String keyVersion, String oldTC, String keyTurn, String keyVector, String DDName, String lmkId) throws Exception;

	public List<String> HSM_GenARPC(String mk, String arppcFlag, String pan, String psn, String atc, String arqc, String arc, String csu, String proprietaryData, String lmkId) throws Exception;

	public List<String> HSM_VerifyARQC(String mk, String arppcFlag, String pan, String arqc, String transType, String systemDate, String authAmount, String otherAmount, String lmkId) throws Exception;

	public List<String> HSM_GenICardMAC(String loadKey, String classStr, String insStr, String p1, String p2, String lc, String encData, String pn, String lmkId) throws Exception;

	public List<String> HSM_EncryptDecryptICard(String tmk, String classStr, String insStr, String p1, String p2, String lc, String mode, String algFlag, String iv, String data, String lmkId) throws Exception;

	public List<String> HSM_GenRandomData(String len) throws Exception;

	public List<String> HSM_EncryptDecryptData(String mode, String keyFlag, String key, String algFlag, String algMode, String IV, String padMode, String desData, String lmkId) throws Exception;

	public List<String> HSM_EncryptConvertData(String decKeyFlag, String decKey, String encKeyFlag, String encKey, String algFlag, String algMode, String padMode, String IV, String encAlgMode, String encIV, String alg, String desData, String pan, String lmkId) throws Exception;

	public List<String> HSM_GenerateOffset(String decTable, String pinBlock, String pan, String checkLen, String encKey, String alg, String algMode, String padMode) throws Exception;


	public List<String> HSM_VerifyPIN(String pvk, String decTable, String pinFmt, String pan, String idz, String cvPin, String offset, String pn, String lmkId) throws Exception;

    public List<String> HSM_ChangePIN(String zpk, String decTable, String pinFmt, String pan, String idz, String cvPin, String offset, String newCVPIN, String pn, String lmkId) throws Exception;

    public List<String> HSM_GenPIN(String pvk, String pinFmt, String pan, String idz, String pn, String lmkId) throws Exception;

    public boolean HSM_PinBlock_Check(String pin) throws Exception;

	public List<String> HSM_DecryptPIN(String zpk, String pinFmt, String pan, String ciper, String alg, String lmkId) throws Exception;

	public List<String> HSM_GenTKAndStore(String keyType, String tkIndex, String tkPwd, String tkNewPwd) throws Exception;

	public List<String> HSM_SM2PriKeyDecryptData(String uuidPinCode, String pinCode, String priKeyType, String algFlag, String ciper, String lmkId) throws Exception;

	public List<String> HSM_RSAPriKeyDecryptData(String uuidPinCode, String pinCode, String algFlag, String ciper, String lmkId) throws Exception;

	public boolean HSM_CheckPIN(String uuidPinCode, String pinCode, String pvk, String pinFmt, String pan, String idz, String cvPin, String offset, String lmkId) throws Exception;

	public List<String> HSM_GenWorkKeyAndExport(String keyType, String encLMK, String keyLen, String encFlag, String pub, boolean hasPN, String pn) throws Exception;

	public List<String> HSM_ConvertWorkKeyAndImport(String encLMK, String plain, String cipher, String dvf, String keyLen, String minLen, String maxLen, String checkFlag, boolean hasPN, String pn) throws Exception;

	public List<String> HSM_EncryptPinBlockFromSM2toSM4(String uuidPinCode, String pinCode, String encMode, String pan, String pinBlock, String lmkId) throws Exception;

	public List<String> HSM_EncryptDataFromSM2toSM4(String priKeyType, String symAlg, String encMode, String encPadMode, String iv,String uuidPinCode,String pinCode, String data,String lmkId) throws Exception;

	public List<String> HSM_SM3Digest(String data) throws Exception;

	public List<String> HSM_SM2Sign(String uuidPinCode, String pinCode, int type, String dataBlock, String hashFlag) throws Exception;

	public List<String> HSM_SM2Verify(String pubKey, String da, int pubKeyType, String uniqueID, String dataBlock, String hashFlag) throws Exception;

	public List<String> HSM_SM2PubKeyEncryptData(String publicKey, String symmetryAlg, String data) throws Exception;

    public List<String> HSM_SM2PriKeyDecryptData(String uuidPinCode, String pinCode, String sm2Enc) throws Exception;

    public List<String> HSM_SM2ExternalVerify(String pubKey, int type, String dataBlock, String sign, String hashFlag) throws Exception;

    public List<String> HSM_SM2ExternalEncrypt(String pubKey, String plainText) throws Exception;

    public List<String> HSM_ExportPublicKeySM2(String uuidPinCode, String pinCode) throws Exception;
}
