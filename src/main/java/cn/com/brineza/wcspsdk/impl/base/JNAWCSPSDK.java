/*
 * Native bindings declared as static native methods, one for each library function. Every string,
 * byte buffer, handle and output slot is a raw Pointer, and every length, flag or selector passed
 * by value is a Java int. Each function returns an int status code except WCSP_GetErrMessage. The
 * names fall into prefix groups: WCSP_ for platform setup and authentication, then CO_, CO2_, KM_,
 * KE_ and UTIL_. Many KE_ calls come in pairs: one names the key by ID and a ByKeyLabel twin names
 * it by label.
 */
package cn.com.brineza.wcspsdk.impl.base;

import com.sun.jna.Pointer;

final class JNAWCSPSDK {
    /**
     * phHandle is an output slot: the caller passes native memory and the new handle is written
     * into it.
     */
    static native int WCSP_Init(Pointer strTenantID, Pointer strAppID, Pointer phHandle, Pointer strHost);

    /**
     * The handle itself is passed here, not the address of a slot holding it.
     */
    static native int WCSP_Finalize(Pointer hHandle);

    /**
     * The caller-chosen type ID selects the service, and the service handle comes back through
     * phHandle.
     */
    static native int WCSP_GetService(Pointer hPlatformHandle, int iTypeID, Pointer phHandle);

    static native int WCSP_SetUrl(Pointer hHandle, Pointer pszUrl);

    static native int WCSP_SetHttpVersion(Pointer hHandle, int iHttpVersion);

    /**
     * The certificate goes in as a buffer pointer followed by its length as an int.
     */
    static native int WCSP_SetHttpsCert(Pointer hHandle, Pointer pbHttpsCert, int ulHttpsCertLen);

    static native int WCSP_SetLocalCoType(Pointer hHandle, int iCoType);

    static native int WCSP_SetHsmInfo(Pointer hHandle, Pointer pbHsmInfo, int ulHsmInfoLen);

    static native int WCSP_SetBusinessLog(Pointer hHandle, int iFlag);

    static native int WCSP_AuthSecret(Pointer hHandle, Pointer pszSecret);

    static native int WCSP_AuthAppUser(Pointer hHandle, Pointer pszAppUser, Pointer pszUserPwd);

    /**
     * Maps an int error code to a message pointer that the caller reads as a string; this is the
     * only binding that takes no handle.
     */
    static native Pointer WCSP_GetErrMessage(int iErrorCode);

    static native int WCSP_CO_VerifyPin(Pointer hHandle, Pointer pszPIN);

    static native int WCSP_CO2_UnblockPIN(Pointer hHandle, Pointer pszAdminPIN, Pointer pszUserPIN, Pointer pszType);

    static native int WCSP_CO2_ChangePIN(Pointer hHandle, Pointer pszAdminPIN, Pointer pszUserPIN, Pointer pszType, Pointer ulRetryNum);

    static native int WCSP_CO2_GetPinInfo(Pointer hHandle, Pointer pszType, Pointer pulRetryNum, Pointer pulDefRetryNum);

    /**
     * The generated key's ID comes back through the pszKeyID buffer.
     */
    static native int WCSP_CO_GenerateKeyPair(Pointer hHandle, int iAlgorithm, Pointer pszKeyID);

    static native int WCSP_CO_ImportKeyPair(Pointer hHandle, int iAlgorithm, Pointer pbKeyData, Pointer pszKeyID, int ulKEKLen);

    static native int WCSP_CO_ImportSignCert(Pointer hHandle, Pointer pszKeyID, Pointer pbCert, int ulCertLen);

    static native int WCSP_CO_ImportEncCert(Pointer hHandle, Pointer pszKeyID, Pointer pbCert, int ulCertLen);

    /**
     * Export calls pair an output buffer with a length pointer instead of an int length.
     */
    static native int WCSP_CO_ExportSignCert(Pointer hHandle, Pointer pszKeyID, Pointer pbCert, Pointer pulCertLen);

    static native int WCSP_CO_ExportEncCert(Pointer hHandle, Pointer pszKeyID, Pointer pbCert, Pointer pulCertLen);

    static native int WCSP_CO2_VerifyPin(Pointer hHandle, Pointer pszPIN);

    static native int WCSP_CO2_GenerateKeyPair(Pointer hHandle, Pointer pszKeyLabel, int iAlgorithm, int iKeyLen, Pointer pszKeyID);

    static native int WCSP_CO2_GenerateKeyPairEC(Pointer hHandle, Pointer pszKeyLabel, int iCurve, int iKeyLen, Pointer pszKeyID);

    /**
     * Unlike its EC and plain siblings, the RSA variant also takes a public exponent as a Java
     * long.
     */
    static native int WCSP_CO2_GenerateKeyPairRSA(Pointer hHandle, Pointer pszKeyLabel, int iAlgorithm, int iKeyLen, long ulExponent, Pointer pszKeyID);

    static native int WCSP_CO2_ImportKeyPair(Pointer hHandle, Pointer pbKeyData, int ulKeyDataLen, int iAlgorithm, Pointer pbCertData, int ulCertDataLen, Pointer pszKeyLabel, int iCvcEnable, Pointer pszKeyID);

    static native int WCSP_CO2_ImportCert(Pointer hHandle, Pointer pszKeyID, int iCertType, Pointer pbCertData, int ulCertDataLen);

    static native int WCSP_CO2_ExportCert(Pointer hHandle, Pointer pszKeyLabel, int iSignOrEnc, Pointer pbCertData, Pointer pulCertDataLen);

    /**
     * Lists matching key pairs into pbKeyPairList and reports how many through pulKeyPairCnt.
     */
    static native int WCSP_KM_GetKeyPairListByAlias(Pointer hHandle, Pointer pszAlias, Pointer pbKeyPairList, Pointer pulKeyPairCnt);

    static native int WCSP_KM_ImportCert(Pointer hHandle, Pointer pszKeyID, int iCertType, Pointer pbCertData, Pointer ulCertDataLen);

    static native int WCSP_KM_ExportCert(Pointer hHandle, int iSignOrEnc, Pointer pszKeyID, Pointer pbCertData, Pointer pulCertDataLen);

    static native int WCSP_KM_GetSecretKeyListByAlias(Pointer hHandle, Pointer pszAlias, Pointer pbSecretKeyList, Pointer pulSecretKeyCnt);

    static native int WCSP_KM_WrapSecretKey(Pointer hHandle, int iKeyType, Pointer pszKeyID, int iWrapAlgorithm, Pointer pbKEK, int ulKEKLen, Pointer pbWrappedKeyData, Pointer pulWrappedKeyLen);

    static native int WCSP_KM_GetWrappedSecretKey(Pointer hHandle, Pointer pszKeyID, Pointer pszKeyAlias, int iWrapAlgorithm, Pointer pbWrappedKeyData, Pointer pulWrappedKeyLen);

    static native int WCSP_KM_ExportPublicKey(Pointer hHandle, int iKeyType, Pointer pszKeyID, Pointer pszKeyAlias, Pointer pbPublicKeyData, Pointer pulPublicKeyLen, Pointer pulKeyBits, Pointer pulKeyUsage);

    static native int WCSP_KM_UpdateAppKeyAuthority(Pointer hHandle, Pointer pszKeyID, int iKeyAuthority);

    static native int WCSP_KM_RemoveKeyAuthority(Pointer hHandle, Pointer pszKeyID);

    static native int WCSP_KM_GrantKeyPrivilege(Pointer hHandle, Pointer pszUserInitAppID, Pointer pszUserKeyID, Pointer pszUserID, int iKeyAlgorithm, int iKeyLen);

    static native int WCSP_KM_RemoveKeyPrivilege(Pointer hHandle, Pointer pszUser, Pointer pszKeyID, Pointer pszUserID, int iPrivilege);

    static native int WCSP_KM_UnwrapSecretKey(Pointer hHandle, Pointer pszKeyID, int iKeyAlgorithm, int iKeyAttribute, int ulWrapAlgorithm, Pointer pbKEK, int ulKEKLen, int ulWrappedKeyLen, Pointer pbWrappedKeyData, int iCertType, Pointer pszKeyAlias);

    /**
     * Both the old key ID and the PIN go in as strings, and the new key's ID comes back through
     * pszNewKeyID.
     */
    static native int WCSP_KE_RequestSignKeyPair(Pointer hHandle, Pointer pszOldKeyID, Pointer pszPIN, Pointer pszNewKeyID);

    static native int WCSP_KE_RequestSignKeyPairByKeyLabel(Pointer hHandle, Pointer pszOldKeyLabel, Pointer pszPIN, Pointer pszNewKeyLabel, Pointer pszNewKeyID);

    /**
     * Besides a new key ID, this form also returns signing certificate data in a buffer with a
     * length pointer.
     */
    static native int WCSP_KE_RequestSignKeyPairWithP10(Pointer hHandle, Pointer pszOldKeyID, Pointer pszPIN, Pointer pszP10, Pointer iCertType, Pointer pszNewKeyID, Pointer pbSignCertData, Pointer pulSignCertDataLen);

    static native int WCSP_KE_RequestSignKeyPairWithP10ByKeyLabel(Pointer hHandle, Pointer pszOldKeyLabel, Pointer pszPIN, Pointer pszNewKeyLabel, Pointer pszP10, Pointer pszNewKeyID, Pointer pbSignCertData, Pointer pulSignCertDataLen, Pointer iCertType);

    static native int WCSP_KE_ModifyPin(Pointer hHandle, Pointer pszKeyID, Pointer pszNewPin, Pointer otpData);

    static native int WCSP_KE_ModifyPinByKeyLabel(Pointer hHandle, Pointer pszOldKeyLabel, Pointer pszNewKeyLabel, Pointer otpData);

    static native int WCSP_KE_UploadCert(Pointer hHandle, Pointer pszKeyID, Pointer pbCertData, int ulCertDataLen);

    static native int WCSP_KE_UploadCertByKeyLabel(Pointer hHandle, Pointer pszKeyLabel, Pointer pbCertData, int ulCertDataLen);

    /**
     * Only the encryption certificate and key data carry explicit lengths; the signing certificate
     * buffer has none, and an IV buffer with its own length follows.
     */
    static native int WCSP_KE_UploadSignAndEncCert(Pointer hHandle, Pointer pszKeyID, Pointer pbSignCertData, Pointer pbEncCertData, int ulEncCertDataLen, Pointer pbEncKeyData, int ulEncKeyDataLen, Pointer pbIV, int ulIVLen);

    static native int WCSP_KE_UploadSignAndEncCertByKeyLabel(Pointer hHandle, Pointer pszKeyLabel, Pointer pbSignCertData, Pointer pbEncCertData, int ulEncCertDataLen, Pointer pbEncKeyData, int ulEncKeyDataLen, Pointer pbIV, int ulIVLen);

    /**
     * The data to sign goes in as a buffer plus an int length, alongside the PIN and OTP strings.
     */
    static native int WCSP_KE_Sign(Pointer hHandle, Pointer pszKeyID, Pointer pszPIN, Pointer pbData, int ulDataLen, Pointer pszOTPData);

    static native int WCSP_KE_SignByKeyLabel(Pointer hHandle, Pointer pszKeyLabel, Pointer pszPIN, Pointer pbData, int ulDataLen, Pointer pszOTPData);

    /**
     * The digest is passed without a length argument.
     */
    static native int WCSP_KE_SignDigest(Pointer hHandle, Pointer pszKeyID, Pointer pszPIN, Pointer pbDigest, Pointer pszOTPData);

    static native int WCSP_KE_SignDigestByKeyLabel(Pointer hHandle, Pointer pszKeyLabel, Pointer pszPIN, Pointer pbDigest, Pointer pszOTPData);

    /**
     * Ciphertext is written to pbCipherData, and pulCipherDataLen points to its length.
     */
    static native int WCSP_KE_Encrypt(Pointer hHandle, Pointer pszKeyID, Pointer pbPlainData, int ulPlainDataLen, Pointer pbCipherData, Pointer pulCipherDataLen);

    static native int WCSP_KE_EncryptByKeyLabel(Pointer hHandle, Pointer pszKeyLabel, Pointer pbPlainData, int ulPlainDataLen, Pointer pbCipherData, Pointer pulCipherDataLen);

    /**
     * Decrypt also needs the PIN, which Encrypt does not.
     */
    static native int WCSP_KE_Decrypt(Pointer hHandle, Pointer pszKeyID, Pointer pszPIN, Pointer pbCipherData, int ulCipherDataLen, Pointer pbPlainData, Pointer pulPlainDataLen);

    static native int WCSP_KE_DecryptByKeyLabel(Pointer hHandle, Pointer pszKeyLabel, Pointer pszPIN, Pointer pbCipherData, int ulCipherDataLen, Pointer pbPlainData, Pointer pulPlainDataLen);

    /**
     * Returns both certificates at once, each in its own buffer with a length pointer.
     */
    static native int WCSP_KE_GetCert(Pointer hHandle, Pointer pszKeyID, Pointer pbSignCertData, Pointer pulSignCertDataLen, Pointer pbEncCertData, Pointer pulEncCertDataLen);

    /**
     * The label form adds one more output, pulSignType.
     */
    static native int WCSP_KE_GetCertByKeyLabel(Pointer hHandle, Pointer pszKeyLabel, Pointer pbSignCertData, Pointer pulSignCertDataLen, Pointer pbEncCertData, Pointer pulEncCertDataLen, Pointer pulSignType);

    /**
     * The count comes back through a pointer, not as the return value, which stays the status
     * code.
     */
    static native int WCSP_KE_GetCertCount(Pointer hHandle, Pointer pulCertCount);

    static native int WCSP_UTIL_GenSoftData(Pointer hHandle, Pointer pszParam, Pointer pbData, Pointer pulDataLen);

    /**
     * Only static bindings; no instances.
     */
    private JNAWCSPSDK() {}
}
