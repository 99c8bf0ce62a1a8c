/*
 * Declares the JNI entry points of the native FC service, along with int constants for key types,
 * algorithms, modes, padding, PIN formats and MAC methods. Keys are named by string zone ids, key
 * types and key-pair labels; only the service handle is a long. Each method returns an int status,
 * and passes results back through one-element arrays that the caller reads at index 0.
 */
package cn.com.brineza.wcspsdk.impl.base;

final class JNIWCSPFC {
    /**
     * These key type codes are ints, but the native calls below take the key type as a String
     * szKeyType.
     */
    static final int WCSP_FC_KT_LMK = 0x01;
    static final int WCSP_FC_KT_ZMK = 0x02;
    static final int WCSP_FC_KT_ZPK = 0x04;
    static final int WCSP_FC_KT_ZAK = 0x03;
    static final int WCSP_FC_KT_ZEK = 0x0A;
    static final int WCSP_FC_KT_PVK = 0x06;
    static final int WCSP_FC_KT_CVK = 0x05;
    static final int WCSP_FC_KT_WWK = 0x09;

    static final int WCSP_FC_ALG_TripleDES = 0x01;
    static final int WCSP_FC_ALG_SM4 = 0x02;

    static final int WCSP_FC_AM_ECB = 0x00;
    static final int WCSP_FC_AM_CBC = 0x01;

    static final int WCSP_FC_AP_NOPadding = 0x00;
    static final int WCSP_FC_AP_PKCS1Padding = 0x01;
    static final int WCSP_FC_AP_PKCS7Padding = 0x01;

    static final int WCSP_FC_PF_ANSI98withPAN = 0x01;
    static final int WCSP_FC_PF_ANSI98withoutPAN = 0x06;
    static final int WCSP_FC_PF_PBOC30 = 0x07;

    static final int WCSP_FC_MT_ANSI99 = 0x0A;
    static final int WCSP_FC_MT_ANSI919 = 0x0B;
    static final int WCSP_FC_MT_PBOC30 = 0x0C;

    /**
     * Takes two parameter groups: the szOld... and nOld... values, and the nNew... values. It
     * returns three results through separate byte[][] out-arrays: pbAlgParams, pbKcv and
     * pbKeyLabel.
     */
    static native int WCSP_FC_GenerateKey(long hHandle, String szOldZoneId, String szOldKeyType, int nOldAlgId, int nOldMode, String szOldIvLabel, String szOldIvZoneId, int nNewAlgId, int nNewMode, byte[][] pbAlgParams, byte[][] pbKcv, byte[][] pbKeyLabel);
    /**
     * ImportKey takes pbAlgParams and pbKcv as inputs. ExportKey returns those same items as
     * byte[][] outputs, along with the key label.
     */
    static native int WCSP_FC_ImportKey(long hHandle, String szZoneId, String szKeyType, int nAlgId, String szIvLabel, String szIvZoneId, int nMode, byte[] pbAlgParams, byte[] pbKcv, byte[][] pbKeyLabel);
    static native int WCSP_FC_ExportKey(long hHandle, String szZoneId, String szKeyType, int nAlgId, String szIvLabel, String szIvZoneId, int nMode, byte[][] pbAlgParams, byte[][] pbKcv, byte[][] pbKeyLabel);
    /**
     * Beyond algorithm and mode, both calls carry nPadding and nFlag ints and an IV array.
     */
    static native int WCSP_FC_SymmEncrypt(long hHandle, String szZoneId, String szKeyType, int nAlgId, int nMode, int nPadding, int nFlag, byte[] pbIv, byte[] pbPlainData, byte[][] pbCipherData);
    static native int WCSP_FC_SymmDecrypt(long hHandle, String szZoneId, String szKeyType, int nAlgId, int nMode, int nPadding, int nFlag, byte[] pbIv, byte[] pbCipherData, byte[][] pbPlainData);
    /**
     * Repeats the full key and cipher parameter set with a New prefix, one set for each side of
     * the conversion. The converted result comes back in pbOutData[0].
     */
    static native int WCSP_FC_SymmEncryptConvertData(long hHandle, String szZoneId, String szKeyType, int nAlgId, int nMode, int nPadding, int nFlag, byte[] pbIv, String szNewZoneId, String szNewKeyType, int nNewAlgId, int nNewMode, int nNewPadding, int nNewFlag, byte[] pbNewIv, byte[] pbData, byte[][] pbOutData);

    /**
     * Every PIN call takes an int format flag and a szPanBlock string alongside the key
     * identifiers.
     */
    static native int WCSP_FC_GeneratePin(long hHandle, int nPinFormatFlag, String szPanBlock, String szPinKeyType, int nAlgId, int nPinLength, String szNewPinZoneId, byte[][] pbEncPin);
    static native int WCSP_FC_EncryptPin(long hHandle, String szZoneId, String szPinKeyType, int nAlgId, int nPinFormatFlag, String szPanBlock, String szPin, byte[][] pbEncPin);
    /**
     * DecryptPin is the only PIN call returning a String, in bsPin[0]. The others return encrypted
     * blocks or offsets as bytes.
     */
    static native int WCSP_FC_DecryptPin(long hHandle, String szZoneId, String szPinKeyType, int nAlgId, int nPinFormatFlag, String szPanBlock, byte[] pbEncPin, String[] bsPin);
    static native int WCSP_FC_EncryptConvertPin(long hHandle, String szZoneId, String szPinKeyType, int nAlgId, int nPinFormatFlag, String szPanBlock, String szNewZoneId, String szNewPinKeyType, int nNewAlgId, int nNewPinFormatFlag, String szNewPanBlock, byte[] pbOldEncPin, byte[][] pbNewEncPin);
    /**
     * GeneratePinOffset returns an offset. ChangePin takes the current offset and returns a new
     * one. VerifyPin checks against a given offset and reports the outcome through lResult.
     */
    static native int WCSP_FC_GeneratePinOffset(long hHandle, String szZoneId, String szPinKeyType, String szPvkZoneId, String szPvkKeyType, int nAlgId, int nPinFormatFlag, String szPanBlock, byte[] pbEncPin, byte[][] pbPinOffset);
    static native int WCSP_FC_ChangePin(long hHandle, String szZoneId, String szPinKeyType, String szPvkZoneId, String szPvkKeyType, int nAlgId, int nPinFormatFlag, String szPanBlock, byte[] pbCurrentEncPin, byte[] pbPinOffset, byte[] pbEncNewPin, byte[][] pbNewPinOffset);
    static native int WCSP_FC_VerifyPin(long hHandle, String szZoneId, String szPinKeyType, String szPvkZoneId, String szPvkKeyType, int nAlgId, int nPinFormatFlag, String szPanBlock, byte[] pbEncPin, byte[] pbPinOffset, int[] lResult);
    /**
     * CheckPin takes an extra szDecTable string and reports through lResult.
     */
    static native int WCSP_FC_CheckPin(long hHandle, String szZoneId, String szPinKeyType, int nAlgId, int nPinFormatFlag, String szPanBlock, byte[] pbEncPin, String szDecTable, int[] lResult);

    static native int WCSP_FC_GenerateMac(long hHandle, String szZoneId, String szKeyType, int nAlgId, int nMacFlag, byte[] pbIv, byte[] pbMacBlock, byte[][] pbMac);
    /**
     * As with the other verify calls, the match outcome comes back through int[] lResult, not
     * through the status code.
     */
    static native int WCSP_FC_VerifyMac(long hHandle, String szZoneId, String szKeyType, int nAlgId, int nMacFlag, byte[] pbIv, byte[] pbData, byte[] pbMac, int[] lResult);

    /**
     * Four of the five hash calls take only the data. HashSm2 also needs a zone id and a key-pair
     * name.
     */
    static native int WCSP_FC_HashSha1(long hHandle, byte[] pbData, byte[][] pbHash);
    static native int WCSP_FC_HashSha256(long hHandle, byte[] pbData, byte[][] pbHash);
    static native int WCSP_FC_HashMd5(long hHandle, byte[] pbData, byte[][] pbHash);
    static native int WCSP_FC_HashSm3(long hHandle, byte[] pbData, byte[][] pbHash);
    static native int WCSP_FC_HashSm2(long hHandle, String szZoneId, String szKeyPair, byte[] pbData, byte[][] pbHash);

    /**
     * The SM2 operations name their key by szZoneId plus szKeyPair. Generation returns the new
     * key-pair label in pbKeyPairLabel[0].
     */
    static native int WCSP_FC_GenerateKeyPairSm2(long hHandle, String szZoneId, String szKeyType, byte[][] pbKeyPairLabel);
    static native int WCSP_FC_EncryptSm2(long hHandle, String szZoneId, String szKeyPair, byte[] pbPlainData, byte[][] pbCipherData);
    static native int WCSP_FC_DecryptSm2(long hHandle, String szZoneId, String szKeyPair, byte[] pbCipherData, byte[][] pbPlainData);
    static native int WCSP_FC_SignSm2(long hHandle, String szZoneId, String szKeyPair, byte[] pbData, byte[][] pbSignData);
    static native int WCSP_FC_VerifySm2(long hHandle, String szZoneId, String szKeyPair, byte[] pbData, byte[] pbSignature, int[] lResult);
    static native int WCSP_FC_ExportPublicKeySm2(long hHandle, String szZoneId, String szKeyPair, byte[][] pbPublicKey);

    /**
     * RSA generation takes the modulus size in bits and the public exponent as ints, and returns
     * the key-pair label.
     */
    static native int WCSP_FC_GenerateKeyPairRsa(long hHandle, String szZoneId, String szKeyType, int nModulusBits, int nPubExp, byte[][] pbKeyPairLabel);
    /**
     * Unlike the SM2 calls, RSA encrypt and decrypt carry an int nPadding.
     */
    static native int WCSP_FC_EncryptRsa(long hHandle, String szZoneId, String szKeyPair, int nPadding, byte[] pbPlainData, byte[][] pbCipherData);
    static native int WCSP_FC_DecryptRsa(long hHandle, String szZoneId, String szKeyPair, int nPadding, byte[] pbCipherData, byte[][] pbPlainData);
    static native int WCSP_FC_SignRsa(long hHandle, String szZoneId, String szKeyPair, byte[] pbData, byte[][] pbSignData);
    /**
     * The outcome comes back through lResult.
     */
    static native int WCSP_FC_VerifyRsa(long hHandle, String szZoneId, String szKeyPair, byte[] pbData, byte[] pbData2, int[] lResult);
    static native int WCSP_FC_ExportPublicKeyRsa(long hHandle, String szZoneId, String szKeyPair, byte[][] pbPublicKey);

    /**
     * The private constructor blocks instantiation; all members are static.
     */
    private JNIWCSPFC() {

    }
}
