/*
 * Stand-in of the maker's native library libWCSPApi (see README): the Java side of the JNI
 * functions of impl/base/JNIWCSPCO and of the WCSP_CO_ JNA functions that WCSPApi has no method
 * for, which the CO1 service (impl/co1, through impl/base/WCSPCO1) calls. The arguments are taken
 * in the order WCSPCO1 passes them. Keys, PINs and crypto are the CO stand-in's (CODevice, COKey,
 * COCrypto): this class converts between their forms and the GM/T 0016 layouts of CO1 (SM2 public
 * key 132 bytes, signature 128, cipher X|Y|HASH|length|C), and CO1's padding (0 none, 1 PKCS#7).
 * SM4 keys have no mode of their own: a call with an IV runs CBC, one without ECB.
 */
package wcspapi;

import com.sun.jna.Pointer;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class JNIWCSPCO {
    /** The SM4 key algorithm of COCrypto, and CO1's SM4_ECB, SM4_CBC and SM4_MAC. */
    static final int SM4 = 0x400, SM4_ECB = 0x401, SM4_CBC = 0x402, SM4_MAC = 0x410, SM3_SM2_1 = COAsym.SM2_1 | 1;
    /** The usages of the CO store (the CO service's ids), which CO1 numbers one less (SIGN 0, ENC 1). */
    static final int SIGN = 1, ENC = 2;

    /** The service of each key handle made for CO1 (a file transform finds the device by it). */
    static final Map<Long, Long> KEY_SERVICES = new ConcurrentHashMap<>();

    /** Records the service of a new key handle when rc is WCSP_RC_OK; gives rc. */
    static int own(int rc, long hService, long[] phKey) {
        if (WCSPApi.WCSP_RC_OK == rc)
            KEY_SERVICES.put(phKey[0], hService);
        return rc;
    }

    static boolean sm4(int algorithm) {
        return SM4_ECB == algorithm || SM4_CBC == algorithm || SM4_MAC == algorithm;
    }

    /* ---- GM/T 0016 layouts ---- */

    /** 04|X|Y from a GM/T 0016 public key: BitLen(4) X[64] Y[64], coordinates right-aligned. */
    static byte[] publicKey(byte[] data) {
        if (132 != data.length)
            throw new IllegalArgumentException("Not a GM/T 0016 public key");
        return org.bouncycastle.util.Arrays.concatenate(new byte[] { 4 }, Arrays.copyOfRange(data, 36, 68),
                Arrays.copyOfRange(data, 100, 132));
    }

    static byte[] toPublicKey(byte[] data) {
        return ByteBuffer.allocate(132).putInt(256).put(new byte[32]).put(data, 1, 32).put(new byte[32]).put(data, 33, 32).array();
    }

    /** SM2 C1C3C2 (04|X|Y|HASH|C) to GM/T 0016: X[64] Y[64] HASH[32] CipherLen(4) C. */
    static byte[] toCipher(byte[] data) {
        return ByteBuffer.allocate(data.length + 67).put(new byte[32]).put(data, 1, 32).put(new byte[32]).put(data, 33, 32)
                .put(data, 65, 32).putInt(data.length - 97).put(data, 97, data.length - 97).array();
    }

    static byte[] fromCipher(byte[] data) {
        if (data.length < 165 || ByteBuffer.wrap(data, 160, 4).getInt() != data.length - 164)
            throw new IllegalArgumentException("Not a GM/T 0016 cipher");
        return org.bouncycastle.util.Arrays.concatenate(new byte[] { 4 }, Arrays.copyOfRange(data, 32, 64),
                Arrays.copyOfRange(data, 96, 160), Arrays.copyOfRange(data, 164, data.length));
    }

    /** r|s to GM/T 0016: r[64] s[64], right-aligned. */
    static byte[] toSignature(byte[] data) {
        return ByteBuffer.allocate(128).put(new byte[32]).put(data, 0, 32).put(new byte[32]).put(data, 32, 32).array();
    }

    /** r|s of a GM/T 0016 signature; any other length stays as it is, and does not verify. */
    static byte[] fromSignature(byte[] data) {
        return 128 != data.length ? data
                : org.bouncycastle.util.Arrays.concatenate(Arrays.copyOfRange(data, 32, 64), Arrays.copyOfRange(data, 96, 128));
    }

    /* ---- key pairs and certificates (JNA) ---- */

    /** The container's name when the SDK gives none: "default" on CO1-LOCAL, "1" on CO1-COS. */
    private static String container(long hService) {
        return 3 == WCSPApi.handle(hService, WCSPApi.Service.class).serviceId ? "default" : "1";
    }

    /** As SKF_GenECCKeyPair: the container's SM2 signing key pair. */
    static int WCSP_CO_GenerateKeyPair(long hService, int algorithm, long name) {
        if (COKey.WCSP_SGD_SM2 != algorithm)
            return WCSPApi.WCSP_RC_UNSUPPORTED_OPERATION;
        return CODevice.make(hService, WCSPApi.string(name), SIGN, () -> COKey.generate(algorithm, COKey.CURVES[0]),
                WCSPApi::closeHandle);
    }

    /** As SKF_ImportECCKeyPair: an SM2 key pair envelope (COKey.openEnvelope) becomes the default container's encryption key pair. */
    static int WCSP_CO_ImportKeyPair(long hService, int algorithm, long hDeprotectionKey, long data, int length) {
        COKey kek = WCSPApi.handle(hDeprotectionKey, COKey.class);
        if (null == CODevice.of(hService) || null == kek || null == kek.keyPair || null == kek.keyPair.getPrivate())
            return WCSPApi.WCSP_RC_INVALID_HANDLE;
        if (COKey.WCSP_SGD_SM2 != algorithm)
            return WCSPApi.WCSP_RC_UNSUPPORTED_OPERATION;
        return CODevice.make(hService, container(hService), ENC, () -> COKey.openEnvelope(WCSPApi.bytes(data, length), kek),
                WCSPApi::closeHandle);
    }

    static int WCSP_CO_ImportSignCert(long hService, long name, long cert, int length) {
        return WCSPApi.WCSP_CO2_ImportCert(hService, name, SIGN, cert, length);
    }

    static int WCSP_CO_ImportEncCert(long hService, long name, long cert, int length) {
        return WCSPApi.WCSP_CO2_ImportCert(hService, name, ENC, cert, length);
    }

    static int WCSP_CO_ExportSignCert(long hService, long name, long cert, long pLength) {
        return exportCert(hService, name, SIGN, cert, pLength);
    }

    static int WCSP_CO_ExportEncCert(long hService, long name, long cert, long pLength) {
        return exportCert(hService, name, ENC, cert, pLength);
    }

    /** Without a buffer, only the certificate's length. */
    private static int exportCert(long hService, long name, int usage, long cert, long pLength) {
        if (0 != cert)
            return WCSPApi.WCSP_CO2_ExportCert(hService, name, usage, cert, pLength);
        CODevice device = CODevice.of(hService);
        if (null == device)
            return WCSPApi.WCSP_RC_INVALID_HANDLE;
        byte[] data = device.certificates.get(CODevice.name(usage, WCSPApi.string(name)));
        if (null == data)
            return WCSPApi.WCSP_RC_KEY_NOTFOUND;
        new Pointer(pLength).setInt(0L, data.length);
        return WCSPApi.WCSP_RC_OK;
    }

    /* ---- keys ---- */

    static int WCSP_CO_ExportPublicKey(long key, byte[][] output) {
        int rc = JNIWCSPCO2.WCSP_CO2_GetPublicKeyData(key, output);
        if (WCSPApi.WCSP_RC_OK == rc)
            output[0] = toPublicKey(output[0]);
        return rc;
    }

    /** A key handle of the KM secret key that keyId names (KMStore). */
    static int WCSP_CO_ImportSessionKeyFromKms(long hService, int usage, String keyId, long[] phKey) {
        return own(KMStore.handleFromKM(hService, KMStore.KEYID, keyId, 0, false, phKey), hService, phKey);
    }

    static int WCSP_CO_CloseHandle(long handle) {
        KEY_SERVICES.remove(handle);
        return JNIWCSPCO2.WCSP_CO2_CloseHandle(handle);
    }

    /* ---- SM2_3 (COAsym) ---- */

    static int WCSP_CO_AsymEncrypt(long pubKey, byte[] plainText, byte[][] cipherText) {
        int rc = JNIWCSPCO2.WCSP_CO2_Encrypt(pubKey, COKey.WCSP_SGD_SM2_3, plainText, cipherText);
        if (WCSPApi.WCSP_RC_OK == rc)
            cipherText[0] = toCipher(cipherText[0]);
        return rc;
    }

    static int WCSP_CO_AsymDecrypt(long priKey, byte[] cipherText, byte[][] plainText) {
        return COCrypto.call(() -> {
            int rc = JNIWCSPCO2.WCSP_CO2_Decrypt(priKey, COKey.WCSP_SGD_SM2_3, fromCipher(cipherText), plainText);
            if (WCSPApi.WCSP_RC_OK != rc)
                throw new COCrypto.Fault(rc);
        });
    }

    /* ---- SM2 signatures (COAsym): SM2_1 on a digest, SM3_SM2_1 on data ---- */

    private static int signed(int rc, byte[][] signValue) {
        if (WCSPApi.WCSP_RC_OK == rc)
            signValue[0] = toSignature(signValue[0]);
        return rc;
    }

    /** A signature that does not verify gives result 0. */
    private static int verified(int rc, int[] result) {
        result[0] = WCSPApi.WCSP_RC_OK == rc ? 1 : 0;
        return WCSPApi.WCSP_RC_VERIFY_FAILED == rc ? WCSPApi.WCSP_RC_OK : rc;
    }

    static int WCSP_CO_Sign(long key, byte[] plainText, byte[][] signValue) {
        return signed(JNIWCSPCO2.WCSP_CO2_Sign(key, SM3_SM2_1, plainText, signValue), signValue);
    }

    static int WCSP_CO_Verify(long key, byte[] plainText, byte[] signValue, int[] result) {
        return verified(JNIWCSPCO2.WCSP_CO2_Verify(key, SM3_SM2_1, plainText, fromSignature(signValue)), result);
    }

    static int WCSP_CO_DigestSign(long key, byte[] digest, byte[][] sig) {
        return signed(JNIWCSPCO2.WCSP_CO2_Sign(key, COAsym.SM2_1, digest, sig), sig);
    }

    static int WCSP_CO_DigestVerify(long key, byte[] digest, byte[] sig, int[] result) {
        return verified(JNIWCSPCO2.WCSP_CO2_Verify(key, COAsym.SM2_1, digest, fromSignature(sig)), result);
    }

    static int WCSP_CO_SignInit(long key, long[] outKey) {
        return JNIWCSPCO2.WCSP_CO2_SignInit(key, SM3_SM2_1, outKey);
    }

    static int WCSP_CO_SignUpdate(long key, byte[] plainText) {
        return JNIWCSPCO2.WCSP_CO2_SignUpdate(key, plainText, 0, plainText.length);
    }

    static int WCSP_CO_SignFinal(long key, byte[] digest, byte[][] signValue) {
        return signed(JNIWCSPCO2.WCSP_CO2_SignFinal(key, digest, 0, digest.length, signValue), signValue);
    }

    static int WCSP_CO_VerifyInit(long key, long[] outKey) {
        return JNIWCSPCO2.WCSP_CO2_VerifyInit(key, SM3_SM2_1, outKey);
    }

    static int WCSP_CO_VerifyUpdate(long key, byte[] plainText) {
        return JNIWCSPCO2.WCSP_CO2_VerifyUpdate(key, plainText, 0, plainText.length);
    }

    static int WCSP_CO_VerifyFinal(long key, byte[] digest, byte[] sig, int[] result) {
        return verified(JNIWCSPCO2.WCSP_CO2_VerifyFinal(key, digest, 0, digest.length, fromSignature(sig)), result);
    }

    /* ---- SM4 ---- */

    private static int mode(byte[] iv) {
        return null == iv || 0 == iv.length ? SM4_ECB : SM4_CBC;
    }

    static int WCSP_CO_SymmEncrypt(long key, byte[] iv, int paddingType, byte[] plainText, byte[][] cipherText) {
        return COCrypto.WCSP_CO2_SymmEncrypt(key, mode(iv), 1 - paddingType, iv, plainText, cipherText);
    }

    static int WCSP_CO_SymmDecrypt(long key, byte[] iv, int paddingType, byte[] cipherText, byte[][] plainText) {
        return COCrypto.WCSP_CO2_SymmDecrypt(key, mode(iv), 1 - paddingType, iv, cipherText, plainText);
    }

    static int WCSP_CO_SymmEncryptInit(long key, byte[] iv, int paddingType, long[] outKey) {
        return COCrypto.WCSP_CO2_SymmEncryptInit(key, mode(iv), 1 - paddingType, iv, outKey);
    }

    static int WCSP_CO_SymmEncryptUpdate(long key, byte[] plainText, byte[][] cipherText) {
        return COCrypto.WCSP_CO2_SymmEncryptUpdate(key, plainText, 0, plainText.length, cipherText);
    }

    static int WCSP_CO_SymmEncryptFinal(long key, byte[] plainText, byte[][] cipherText) {
        return COCrypto.WCSP_CO2_SymmEncryptFinal(key, plainText, 0, plainText.length, cipherText);
    }

    static int WCSP_CO_SymmDecryptInit(long key, byte[] iv, int paddingType, long[] outKey) {
        return COCrypto.WCSP_CO2_SymmDecryptInit(key, mode(iv), 1 - paddingType, iv, outKey);
    }

    static int WCSP_CO_SymmDecryptUpdate(long key, byte[] cipherText, byte[][] plainText) {
        return COCrypto.WCSP_CO2_SymmDecryptUpdate(key, cipherText, 0, cipherText.length, plainText);
    }

    static int WCSP_CO_SymmDecryptFinal(long key, byte[] cipherText, byte[][] plainText) {
        return COCrypto.WCSP_CO2_SymmDecryptFinal(key, cipherText, 0, cipherText.length, plainText);
    }

    /* ---- format-preserving encryption (COFPE, as the CO service's); the SDK passes the style where the native declares a padding ---- */

    static int WCSP_CO_FPE_Phone_Encrypt(long key, int style, String plainText, String[] cipherText) {
        return JNIWCSPCO2.WCSP_CO2_FPE_PhoneEncrypt(key, style, plainText, cipherText);
    }

    static int WCSP_CO_FPE_Phone_Decrypt(long key, int style, String cipherText, String[] plainText) {
        return JNIWCSPCO2.WCSP_CO2_FPE_PhoneDecrypt(key, style, cipherText, plainText);
    }

    static int WCSP_CO_FPE_IdCard_Encrypt(long key, int style, String plainText, String[] cipherText) {
        return JNIWCSPCO2.WCSP_CO2_FPE_IdCardEncrypt(key, style, plainText, cipherText);
    }

    static int WCSP_CO_FPE_IdCard_Decrypt(long key, int style, String cipherText, String[] plainText) {
        return JNIWCSPCO2.WCSP_CO2_FPE_IdCardDecrypt(key, style, cipherText, plainText);
    }

    static int WCSP_CO_FPE_Bank_Encrypt(long key, int style, String plainText, String[] cipherText) {
        return JNIWCSPCO2.WCSP_CO2_FPE_BankCardEncrypt(key, style, plainText, cipherText);
    }

    static int WCSP_CO_FPE_Bank_Decrypt(long key, int style, String cipherText, String[] plainText) {
        return JNIWCSPCO2.WCSP_CO2_FPE_BankCardDecrypt(key, style, cipherText, plainText);
    }

    static int WCSP_CO_FPE_IP_Encrypt(long key, int style, String plainText, String[] cipherText) {
        return JNIWCSPCO2.WCSP_CO2_FPE_IPEncrypt(key, style, plainText, cipherText);
    }

    static int WCSP_CO_FPE_IP_Decrypt(long key, int style, String cipherText, String[] plainText) {
        return JNIWCSPCO2.WCSP_CO2_FPE_IPDecrypt(key, style, cipherText, plainText);
    }

    static int WCSP_CO_FPE_Email_Encrypt(long key, int style, String plainText, String[] cipherText) {
        return JNIWCSPCO2.WCSP_CO2_FPE_EmailEncrypt(key, style, plainText, cipherText);
    }

    static int WCSP_CO_FPE_Email_Decrypt(long key, int style, String cipherText, String[] plainText) {
        return JNIWCSPCO2.WCSP_CO2_FPE_EmailDecrypt(key, style, cipherText, plainText);
    }

    static int WCSP_CO_FPE_String_Encrypt(long key, int style, String plainText, String[] cipherText) {
        return JNIWCSPCO2.WCSP_CO2_FPE_StringEncrypt(key, style, plainText, cipherText);
    }

    static int WCSP_CO_FPE_String_Decrypt(long key, int style, String cipherText, String[] plainText) {
        return JNIWCSPCO2.WCSP_CO2_FPE_StringDecrypt(key, style, cipherText, plainText);
    }

    static int WCSP_CO_FPE_Int_Encrypt(long key, int plainText, int[] cipherText) {
        return JNIWCSPCO2.WCSP_CO2_FPE_IntegerEncrypt(key, plainText, cipherText);
    }

    static int WCSP_CO_FPE_Int_Decrypt(long key, int cipherText, int[] plainText) {
        return JNIWCSPCO2.WCSP_CO2_FPE_IntegerDecrypt(key, cipherText, plainText);
    }

    static int WCSP_CO_FPE_Double_Encrypt(long key, double plainText, double[] cipherText) {
        return JNIWCSPCO2.WCSP_CO2_FPE_DoubleEncrypt(key, plainText, cipherText);
    }

    static int WCSP_CO_FPE_Double_Decrypt(long key, double cipherText, double[] plainText) {
        return JNIWCSPCO2.WCSP_CO2_FPE_DoubleDecrypt(key, cipherText, plainText);
    }

    /* ---- SM4_MAC ---- */

    static int WCSP_CO_Mac(long key, byte[] iv, int paddingType, byte[] text, byte[][] mac) {
        return COCrypto.WCSP_CO2_CMac(key, SM4_MAC, 1 - paddingType, iv, text, mac);
    }

    static int WCSP_CO_MacInit(long key, byte[] iv, int paddingType, long[] outKey) {
        return COCrypto.WCSP_CO2_CMacInit(key, SM4_MAC, 1 - paddingType, iv, outKey);
    }

    static int WCSP_CO_MacUpdate(long key, byte[] text) {
        return COCrypto.WCSP_CO2_MacUpdate(key, text, 0, text.length);
    }

    static int WCSP_CO_MacFinal(long key, byte[] text, byte[][] mac) {
        return COCrypto.WCSP_CO2_MacFinal(key, text, 0, text.length, mac);
    }

    /* ---- file streams (COFile, SM4_CBC under a session key); the wrapper passes the input's offset and length as mode and signLen ---- */

    /** SM2 keys protect the session key with SM2_3, SM4 keys with SM4_ECB. */
    private static int protection(long hKey) {
        COKey key = WCSPApi.handle(hKey, COKey.class);
        return null != key && null != key.secret ? SM4_ECB : COKey.WCSP_SGD_SM2_3;
    }

    static int WCSP_CO_Stream_EncryptInit(long key, long[] outKey) {
        return JNIWCSPCO2.WCSP_CO2_Stream_EncryptInit(key, protection(key), 128, SM4_CBC, outKey);
    }

    static int WCSP_CO_Stream_EncryptUpdate(long key, byte[] plainText, int mode, int signLen, byte[][] cipherText) {
        return JNIWCSPCO2.WCSP_CO2_Stream_EncryptUpdate(key, plainText, mode, signLen, cipherText);
    }

    static int WCSP_CO_Stream_EncryptFinal(long key, byte[] plainText, int mode, int signLen, byte[][] cipherText) {
        return JNIWCSPCO2.WCSP_CO2_Stream_EncryptFinal(key, plainText, mode, signLen, cipherText);
    }

    /** The device decrypts with the key pair the file names. */
    static int WCSP_CO_Stream_DecryptInit(long key, long[] outKey) {
        return JNIWCSPCO2.WCSP_CO2_Stream_DecryptInit(key, 0, 0, outKey);
    }

    static int WCSP_CO_Stream_DecryptUpdate(long key, byte[] cipherText, int mode, int signLen, byte[][] plainText) {
        return JNIWCSPCO2.WCSP_CO2_Stream_DecryptUpdate(key, cipherText, mode, signLen, plainText);
    }

    static int WCSP_CO_Stream_DecryptFinal(long key, byte[] cipherText, int mode, int signLen, byte[][] plainText) {
        return JNIWCSPCO2.WCSP_CO2_Stream_DecryptFinal(key, cipherText, mode, signLen, plainText);
    }

    /** Re-wraps a file that the device of the key's service decrypts under the key. */
    static int WCSP_CO_Stream_TransformInit(long pub_key, long[] out) {
        Long hService = KEY_SERVICES.get(pub_key);
        return null == hService ? WCSPApi.WCSP_RC_INVALID_HANDLE
                : JNIWCSPCO2.WCSP_CO2_Stream_TransformEncryptInit(pub_key, protection(pub_key), hService, 0, out);
    }

    static int WCSP_CO_Stream_TransformUpdate(long key, byte[] in, int mode, int signLen, byte[][] output) {
        return JNIWCSPCO2.WCSP_CO2_Stream_TransformEncryptUpdate(key, in, mode, signLen, output);
    }

    static int WCSP_CO_Stream_TransformFinal(long key, byte[] in, int mode, int signLen, byte[][] output) {
        return JNIWCSPCO2.WCSP_CO2_Stream_TransformEncryptFinal(key, in, mode, signLen, output);
    }

    static int WCSP_CO_FreeContext(long handle) {
        return COCrypto.WCSP_CO2_FreeContext(handle);
    }

    private JNIWCSPCO() {}
}
