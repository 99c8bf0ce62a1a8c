package cn.com.brineza.wcspsdk.impl.base;

final class JNIWCSPFC {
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
    static final int WCSP_FC_ALG_TripleDES = 1;
    static final int WCSP_FC_ALG_SM4 = 2;
    static final int WCSP_FC_ALG_SHA1 = 1;
    static final int WCSP_FC_ALG_MD5 = 2;
    static final int WCSP_FC_ALG_SM3 = 5;
    static final int WCSP_FC_AM_ECB = 0;
    static final int WCSP_FC_AM_CBC = 1;
    static final int WCSP_FC_AP_NOPadding = 0;
    static final int WCSP_FC_AP_PKCS1Padding = 1;
    static final int WCSP_FC_AP_PKCS7Padding = 1;
    static final int WCSP_FC_PF_ANSI98withPAN = 1;
    static final int WCSP_FC_PF_ANSI98withoutPAN = 6;
    static final int WCSP_FC_PF_PBOC30 = 7;
    static final int WCSP_FC_MT_ANSI99 = 10;
    static final int WCSP_FC_MT_ANSI919 = 11;
    static final int WCSP_FC_MT_PBOC30 = 12;
    static final int WCSP_FC_MT_XOR = 13;
    static final int WCSP_FC_KEY_SCHEME_3DES_2 = 1;
    static final int WCSP_FC_KEY_SCHEME_3DES_3 = 2;
    static final int WCSP_FC_KEY_SCHEME_3DES_1 = 3;
    static final int WCSP_FC_KEY_SCHEME_SM4 = 4;

    static native int WCSP_FC_GenerateKey(long context, String zoneId, String keyName, int keyType, int keyUsage, String keySchemeTag, String keyLMKTag, int keySuitableAlgorithm, int keySuitableUsages, byte[][] keyHandle, byte[][] keyValue, byte[][] checkValue);

    static native int WCSP_FC_ImportKey(long context, String zoneId, String keyName, int keyType, int keyUsage, String keySchemeTag, String keyLMKTag, int keySuitableAlgorithm, byte[] keyHandle, byte[] keyData, byte[][] keyInfo);

    static native int WCSP_FC_ExportKey(long context, String zoneId, String keyName, int keyType, String destKeyName, String dataEncryptionKeyName, int algorithmType, byte[][] keyData, byte[][] keyInfo, byte[][] iv);

    static native int WCSP_FC_SymmEncrypt(long context, String zoneId, String keyName, int keyType, int keySchemeType, int algorithmType, int padding, byte[] sourceData, byte[] sourceIv, byte[][] destData);

    static native int WCSP_FC_SymmDecrypt(long context, String zoneId, String keyName, int keyType, int keySchemeType, int algorithmType, int padding, byte[] data, byte[] iv, byte[][] destData);

    static native int WCSP_FC_SymmEncryptConvertData(long context, String zoneId, String keyName, int keyType, int keySchemeType, int algorithmType, int padding, byte[] iv, String destZoneId, String destKeyName, int destKeyType, int destKeySchemeType, int destAlgorithmType, int destPadding, byte[] destIv, byte[] data, byte[][] destData);

    static native int WCSP_FC_GeneratePin(long context, int pinBlockStringId, String pinBlock, String accountNumber, int accountNumberLength, int balance, String signatureKeyId, byte[][] publicKeyData);

    static native int WCSP_FC_EncryptPin(long context, String zoneId, String keyName, int keyTag, int keySchemeType, String accountNumber, String signatureKeyId, byte[][] publicKeyData);

    static native int WCSP_FC_DecryptPin(long context, String zoneId, String keyName, int keyTag, int keySchemeType, String accountNumber, byte[] key, String[] pinBlock);

    static native int WCSP_FC_EncryptConvertPin(long context, String zoneId, String keyName, int keyTag, int keySchemeType, String destZoneId, String destKeyName, String accountNumber, int destKeyTag, int destKeySchemeType, String destAccountNumber, byte[] pinBlock, byte[][] destPinBlock);

    static native int WCSP_FC_GeneratePinOffset(long context, String keyName, String destKeyName, String accountNumber, String decimalizationTable, int keySize, int keyValue, String validationData, byte[] pinBlock, byte[][] offset);

    static native int WCSP_FC_ChangePin(long context, String keyName, String destKeyName, String encryptedPinBlock, String destEncryptedPinBlock, int keyTag, int keySchemeType, String accountNumber, byte[] decimalizationTable, byte[] encryptedData, byte[] destEncryptedData, byte[][] keyInfo);

    static native int WCSP_FC_VerifyPin(long context, String keyName, String destKeyName, String encryptedPinBlock, String keyValue, int keyTag, int keySchemeType, String accountNumber, byte[] decimalizationTable, byte[] encryptedData, int[] result);

    static native int WCSP_FC_CheckPin(long context, String keyName, String destKeyName, int keyTag, int keySchemeType, String accountNumber, byte[] encryptedPinBlock, String destEncryptedPinBlock, int[] result);

    static native int WCSP_FC_GenerateMac(long context, String zoneId, String keyName, int macType, int algorithmType, byte[] iv, byte[] data, byte[][] mac);

    static native int WCSP_FC_VerifyMac(long context, String zoneId, String keyName, int macType, int algorithmType, byte[] iv, byte[] data, byte[] mac, int[] result);

    static native int WCSP_FC_HashSha1(long context, byte[] keyHandle, byte[][] keyData);

    static native int WCSP_FC_HashSha256(long context, byte[] keyHandle, byte[][] keyData);

    static native int WCSP_FC_HashMd5(long context, byte[] keyHandle, byte[][] keyData);

    static native int WCSP_FC_HashSm3(long context, byte[] keyHandle, byte[][] keyData);

    static native int WCSP_FC_HashSm2(long context, String zoneId, String keyName, byte[] data, byte[][] digest);

    static native int WCSP_FC_GenerateKeyPairSm2(long context, String zoneId, String keyName, byte[][] publicKey);

    static native int WCSP_FC_EncryptSm2(long context, String zoneId, String keyName, byte[] data, byte[][] destData);

    static native int WCSP_FC_DecryptSm2(long context, String zoneId, String keyName, byte[] data, byte[][] destData);

    static native int WCSP_FC_SignSm2(long context, String zoneId, String keyName, byte[] data, byte[][] signature);

    static native int WCSP_FC_VerifySm2(long context, String zoneId, String keyName, byte[] data, byte[] signature, int[] result);

    static native int WCSP_FC_ExportPublicKeySm2(long context, String zoneId, String keyName, byte[][] publicKey);

    static native int WCSP_FC_GenerateKeyPairRsa(long context, String zoneId, String keyName, int keySize, int publicExponent, byte[][] publicKey);

    static native int WCSP_FC_EncryptRsa(long context, String zoneId, String keyName, int padding, byte[] data, byte[][] destData);

    static native int WCSP_FC_DecryptRsa(long context, String zoneId, String keyName, int padding, byte[] data, byte[][] destData);

    static native int WCSP_FC_SignRsa(long context, String zoneId, String keyName, byte[] data, byte[][] signature);

    static native int WCSP_FC_VerifyRsa(long context, String zoneId, String keyName, byte[] data, byte[] signature, int[] result);

    static native int WCSP_FC_ExportPublicKeyRsa(long context, String zoneId, String keyName, byte[][] publicKey);

    private JNIWCSPFC() {
    }

    static native int WCSP_FC_GenerateRandom(long context, byte[] random);
    static native int WCSP_FC_GenerateAndExportWorkkey(long context, String zoneId, String workKeyName, int workKeyLen, int workKeyAlgName, byte[] workKeyValue, int workKeyUsage, int workKeyEncryptMode, byte[][] srcKeyHandle, byte[][] keyData, byte[][] plainTextData);
    static native int WCSP_FC_TransformWorkkeyAndImport(long context, String srcZoneId, String srcKeyName, String destZoneId, String destKeyName, int workKeyUsage, int workKeyEncryptMode, byte[] srcKeyData, byte[] iv, int keyType, int algorithmType, byte[][] keyData, byte[][] keyData2);
    static native int WCSP_FC_TransformAsym2Symm(long context, String srcZoneId, String srcKeyName, String destZoneId, String destKeyName, int keyType, int algorithmType, byte[] data, int padding, byte[] iv, byte[][] keyData);
    static native int WCSP_FC_EncryptSm2ByPublicKey(long context, byte[] publicKeyData, byte[] sourceData, byte[][] encryptedData);
    static native int WCSP_FC_VerifySm2ByPublicKey(long context, byte[] publicKeyData, byte[] sourceData, byte[] signatureData, int[] result);
    static native int WCSP_FC_ConvertPinHash(long context, String zoneId, String keyName, int keyTag, String accountNumber, int hashAlgorithm, byte[] pinData, int pinFormat, byte[] salt, byte[][] encryptedPinData);
    static native int WCSP_FC_ConvertPinWithCheck(long context, String zoneId, String keyName, int keyTag, int keySchemeType, String accountNumber, byte[] pinData, String checkValue, String destZoneId, String destKeyName, int destKeyTag, int destKeySchemeType, String destAccountNumber, byte[][] output);
    static native int WCSP_FC_ConvertPinBlock(long context, String keyName, String keyName2, String destKeyName, String destKey, int pinFormat, byte[] destKeyData, byte[][] destKeyHandle);
    static native int WCSP_FC_GenerateDvsKey(long context, int keyType, String keyName, String destKeyName, int keySize, int keySize2, int keySize3, byte[] key, String destKey, String destKey2, int destKeySize, int destKeySize2, int destKeySize3, byte[] destKeyData, byte[][] destKeyHandle, byte[][] srcKeyData);
    static native int WCSP_FC_CheckAndGenerateArpc(long context, String keyName, String keyName2, int keyTag, int keySchemeType, byte[] arqcKeyHandle, byte[] arqcKeyIndex, byte[] arqcData, byte[] arqcKeyData, byte[] arqcKeyData2, byte[][] arpcKeyData);
    static native int WCSP_FC_CheckArqc(long context, String keyName, String keyName2, int keyTag, int keySchemeType, byte[] pinData, byte[] pinData2, byte[] pinData3, byte[] arqcData, int[] result);
    static native int WCSP_FC_GenerateCardMac(long context, String keyName, String keyName2, int keyTag, int keySchemeType, byte[] pinData, byte[] pinData2, byte[] pinData3, byte[][] keyData);
    static native int WCSP_FC_EncryptCardData(long context, String keyName, String keyName2, int keyTag, int keySchemeType, int algorithmType, byte[] pinData, byte[] pinData2, byte[] pinData3, byte[] pinData4, byte[][] keyData);
    static native int WCSP_FC_DecryptCardData(long context, String keyName, String keyName2, int keyTag, int keySchemeType, int algorithmType, byte[] pinData, byte[] pinData2, byte[] pinData3, byte[] pinData4, byte[][] keyData);
    static native int WCSP_FC_GenerateCvn(long context, String keyName, String keyName2, int keyTag, String accountNumber, String pinData, String serviceCode, byte[][] arpcKeyHandle);
    static native int WCSP_FC_VerifyCvn(long context, String keyName, String keyName2, String keyName3, int keyTag, String accountNumber, String arqcKeyData, String arqcKeyData2);
    static native int WCSP_FC_ZOldSystemSoftVerifyPIN(long context, String keyName, String keyName2, int keyTag, byte[] keyValue, byte[] keyValueDest, String accountNumber, int pinData, byte[] encryptedPinData);
    static native int WCSP_FC_ZEncryptPIN(long context, String pin, byte[][] keyData);
    static native int WCSP_FC_ZTransformPIN(long context, String keyName, String keyName2, int keyTag, byte[] srcKeyValue, String accountNumber, int srcKeyValueDest, byte[] srcKeyName, byte[][] destKeyHandle);
    static native int WCSP_FC_ZCalculateCVN(long context, byte[] keyName, int keyName2, byte[][] keyHandle);
    static native int WCSP_FC_TransformWorkKeyByIndex(long context, byte[] plainTextData, int plainTextLength, byte[] plainTextData2, byte[] iv, int iv2, byte[] data, byte[][] keyData);
    static native int WCSP_FC_TransformWorkKey(long context, byte[] plainTextData, String plainTextLength, String keyName, byte[] plainTextData2, String plainTextLength3, String keyName2, byte[][] keyHandle);
}
