/*
 * Declares native entry points of the WCSP library for platform setup, service lookup, connection
 * settings, authentication, and the CO, KM and KE operations. Every non-int argument is a JNA
 * Pointer, so callers must supply native memory for strings, buffers and out-values. Each method
 * returns an int status code, except WCSP_GetErrMessage. The class is final with a private
 * constructor, so it serves only as a static holder.
 */
package cn.com.brineza.wcspsdk.impl.base;

import com.sun.jna.Pointer;

final class JNAWCSPSDK {
    /**
     * WCSP_Init is the only entry here whose first argument is not a handle, and all four of its
     * arguments are Pointers.
     */
    static native int WCSP_Init(Pointer pszConfigFile, Pointer pszLogPath, Pointer pszLogLevel, Pointer phHandle);
    static native int WCSP_Finalize(Pointer hHandle);
    static native int WCSP_GetService(Pointer hHandle, int nServiceType, Pointer phHandle);
    static native int WCSP_SetUrl(Pointer hHandle, Pointer pszUrl);

    /**
     * A Pointer carries no size, so the certificate buffer is paired with an explicit int length.
     * The HTTP version, by contrast, is a plain int.
     */
    static native int WCSP_SetHttpVersion(Pointer hHandle, int nVersion);
    static native int WCSP_SetHttpsCert(Pointer hHandle, Pointer pbCert, int nCertLength);

    /**
     * Follows the same pattern as the certificate setter: a Pointer buffer plus an int length.
     */
    static native int WCSP_SetHsmInfo(Pointer hHandle, Pointer pszHsmInfo, int nHsmInfoLength);

    static native int WCSP_AuthSecret(Pointer hHandle, Pointer pszSecret);
    static native int WCSP_AuthAppUser(Pointer hHandle, Pointer pszAppId, Pointer pszUserId);
    /**
     * This is the only method here that returns a Pointer rather than an int status. It maps an
     * error code to native memory that the caller must read as text.
     */
    static native Pointer WCSP_GetErrMessage(int iError);
    static native int WCSP_CO_VerifyPin(Pointer hHandle, Pointer pszPin);
    static native int WCSP_CO_GenerateKeyPair(Pointer hHandle, int nAlgId, Pointer phHandle);
    /**
     * The import calls take the certificate length as a plain int.
     */
    static native int WCSP_CO_ImportKeyPair(Pointer hHandle, int nAlgId, Pointer pszAlias, Pointer pbCert, int lCertLen);
    static native int WCSP_CO_ImportSignCert(Pointer hHandle, Pointer pszAlias, Pointer pbCert, int lCertLen);
    static native int WCSP_CO_ImportEncCert(Pointer hHandle, Pointer pszAlias, Pointer pbCert, int lCertLen);
    /**
     * The export calls pass the certificate length as a Pointer instead of an int, so the length
     * travels by reference.
     */
    static native int WCSP_CO_ExportSignCert(Pointer hHandle, Pointer pszAlias, Pointer pbCert, Pointer plCertLen);
    static native int WCSP_CO_ExportEncCert(Pointer hHandle, Pointer pszAlias, Pointer pbCert, Pointer plCertLen);

    /**
     * The list lookups use the same buffer-plus-Pointer-length shape as the certificate exports.
     */
    static native int WCSP_KM_GetKeyPairListByAlias(Pointer hHandle, Pointer pszAlias, Pointer pszKeyPairList, Pointer plKeyPairListLen);
    static native int WCSP_KM_GetSecretKeyListByAlias(Pointer hHandle, Pointer pszAlias, Pointer pszSecretKeyList, Pointer plSecretKeyListLen);
    static native int WCSP_KM_GetWrappedSecretKey(Pointer hHandle, Pointer pszKeyNo, Pointer pszAppId, int nAlgId, Pointer pszWrappedKeyBuf, Pointer pnWrappedKeyBufLen);
    /**
     * Takes the secret key bytes with an int length, and returns output through a buffer paired
     * with a Pointer length.
     */
    static native int WCSP_KM_GetWrappedSecretKeyBySecretKey(Pointer hHandle, Pointer pszKeyNo, Pointer pszAppId, Pointer pbSecretKey, int lSecrectKeyLen, Pointer pbWrappedKeyBuf, Pointer pnWrappedKeyBufLen);
    static native int WCSP_KM_UpdateAppKeyAuthority(Pointer hHandle, Pointer pszAppId, int nValidTime);
    static native int WCSP_KM_RemoveKeyAuthority(Pointer hHandle, Pointer pszAppId);

    /**
     * The ByKeyLabel forms add a pszKeyLabel Pointer to the plain forms. In the P10 forms,
     * lPkcs10RequestLen is a Pointer rather than an int. The two P10 forms also order pszPin and
     * pbPkcs10Request differently, so arguments must be placed by position for each one.
     */
    static native int WCSP_KE_RequestSignKeyPair(Pointer hHandle, Pointer pszPin, Pointer pszSubjectName, Pointer phContainer);
    static native int WCSP_KE_RequestSignKeyPairByKeyLabel(Pointer hHandle, Pointer pszPin, Pointer pszSubjectName, Pointer pszKeyLabel, Pointer phContainer);
    static native int WCSP_KE_RequestSignKeyPairWithP10(Pointer hHandle, Pointer pbPkcs10Request, Pointer lPkcs10RequestLen, Pointer pszPin, Pointer phContainer, Pointer ppbPkcs7Response, Pointer plPkcs7ResponseLen, Pointer pvReserved);
    static native int WCSP_KE_RequestSignKeyPairWithP10ByKeyLabel(Pointer hHandle, Pointer pszPin, Pointer pbPkcs10Request, Pointer lPkcs10RequestLen, Pointer pszKeyLabel, Pointer phContainer, Pointer ppbPkcs7Response, Pointer plPkcs7ResponseLen, Pointer pvReserved);
    /**
     * ModifyPinByKeyLabel puts pszKeyLabel in the slot where ModifyPin takes phContainer.
     */
    static native int WCSP_KE_ModifyPin(Pointer hHandle, Pointer pszOldPin, Pointer pszNewPin, Pointer phContainer);
    static native int WCSP_KE_ModifyPinByKeyLabel(Pointer hHandle, Pointer pszOldPin, Pointer pszNewPin, Pointer pszKeyLabel);
    static native int WCSP_KE_UploadCert(Pointer hHandle, Pointer phContainer, Pointer pbCert, int lCertLen);
    static native int WCSP_KE_UploadCertByKeyLabel(Pointer hHandle, Pointer pszKeyLabel, Pointer pbCert, int lCertLen);
    /**
     * Only one int length, lSignCertLength, appears for the two certificate buffers. The visit
     * container or label is followed by its own int length.
     */
    static native int WCSP_KE_UploadSignAndEncCert(Pointer hHandle, Pointer phMasterContainer, Pointer pbSignCert, Pointer pbEncCert, int lSignCertLength, Pointer pbEncKey, int lEncKeyLength, Pointer phVisitContainer, int lVisitHandleLength);
    static native int WCSP_KE_UploadSignAndEncCertByKeyLabel(Pointer hHandle, Pointer pszMasterKeyLabel, Pointer pbSignCert, Pointer pbEncCert, int lSignCertLength, Pointer pbEncKey, int lEncKeyLength, Pointer pszVisitKeyLabel, int lVisitHandleLength);
    /**
     * Sign passes the data length as an int. The SignDigest variants below take no length for
     * pbDigest.
     */
    static native int WCSP_KE_Sign(Pointer hHandle, Pointer phContainer, Pointer pszPin, Pointer pbData, int lDataLen, Pointer pbSignature);
    static native int WCSP_KE_SignByKeyLabel(Pointer hHandle, Pointer pszKeyLabel, Pointer pszPin, Pointer pbData, int lDataLen, Pointer pbSignature);
    static native int WCSP_KE_SignDigest(Pointer hHandle, Pointer phContainer, Pointer pszPin, Pointer pbDigest, Pointer pbSignature);
    static native int WCSP_KE_SignDigestByKeyLabel(Pointer hHandle, Pointer pszKeyLabel, Pointer pszPin, Pointer pbDigest, Pointer pbSignature);

    /**
     * The Encrypt calls take no pszPin, while the Decrypt calls below do. Both return output
     * through a buffer paired with a Pointer length.
     */
    static native int WCSP_KE_Encrypt(Pointer hHandle, Pointer phContainer, Pointer pbPlainData, int lPlainDataLen, Pointer pbCipherResponse, Pointer plCipherResponseLen);
    static native int WCSP_KE_EncryptByKeyLabel(Pointer hHandle, Pointer pszKeyLabel, Pointer pbPlainData, int lPlainDataLen, Pointer pbCipherResponse, Pointer plCipherResponseLen);
    static native int WCSP_KE_Decrypt(Pointer hHandle, Pointer phContainer, Pointer pszPin, Pointer pbCipherData, int lCipherDataLen, Pointer pbPlainResponse, Pointer plPlainResponseLen);
    static native int WCSP_KE_DecryptByKeyLabel(Pointer hHandle, Pointer pszKeyLabel, Pointer pszPin, Pointer pbCipherData, int lCipherDataLen, Pointer pbPlainResponse, Pointer plPlainResponseLen);
    /**
     * GetCert and GetCertByKeyLabel order their arguments differently. GetCert puts the
     * certificate buffer second and pszKeyLabel fourth, while GetCertByKeyLabel takes the label
     * right after the handle.
     */
    static native int WCSP_KE_GetCert(Pointer hHandle, Pointer pbCert, Pointer lCertLen, Pointer pszKeyLabel, Pointer pvReserved3, Pointer pbPlainResponse);
    static native int WCSP_KE_GetCertByKeyLabel(Pointer hHandle, Pointer pszKeyLabel, Pointer ppbCert, Pointer plCertLen, Pointer pvReserved1, Pointer pvReserved2, Pointer pvReserved3);
    static native int WCSP_KE_GetCertCount(Pointer hHandle, Pointer pnCount);

    private JNAWCSPSDK() {

    }
}
