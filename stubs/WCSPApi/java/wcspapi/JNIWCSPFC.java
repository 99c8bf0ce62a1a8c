/*
 * Stand-in of the maker's native library libWCSPApi (see README): the Java side of the JNI functions of
 * impl/base/JNIWCSPFC, each with the same name and arguments, taken in the order impl/base/WCSPFC passes
 * them. It plays the HSM of the FC service: the keys are kept by app and alias in the platform's key
 * store (CODevice), with a local master key (LMK) of its own, 16 random bytes used as DESede or SM4 key.
 * Symmetric keys, PIN blocks, MACs, KCVs and the values the SDK reads as text go out as hex text (upper
 * case), and come back in that way (a leading key scheme tag such as X or S is skipped); SM2 public keys
 * are X||Y (64 bytes, 04||X||Y taken too), SM2 cipher texts C1C3C2 with C1 = X||Y (04||X||Y taken too), SM2
 * signatures r||s. The banking algorithms are FCBank's.
 */
package wcspapi;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.interfaces.RSAKey;
import java.util.Arrays;
import java.util.Map;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.encoders.Hex;

final class JNIWCSPFC {
    /* ---- keys ---- */

    /** The key store of the platform of a service handle: the FC keys as "FC:" + app + "/" + alias, the LMK as "FC:LMK". */
    private static Map<String, COKey> store(long hService) {
        CODevice device = CODevice.of(hService);
        if (null == device)
            throw new COCrypto.Fault(WCSPApi.WCSP_RC_INVALID_HANDLE);
        return device.keyPairs;
    }

    private static String name(String app, String alias) {
        return "FC:" + app + "/" + alias;
    }

    private static COKey stored(long hService, String app, String alias) {
        COKey key = store(hService).get(name(app, alias));
        if (null == key)
            throw new COCrypto.Fault(WCSPApi.WCSP_RC_KEY_NOTFOUND);
        return key;
    }

    private static COKey secretKey(long hService, String app, String alias) {
        COKey key = stored(hService, app, alias);
        if (null == key.secret)
            throw new COCrypto.Fault(WCSPApi.WCSP_RC_INVALID_PARAMETER);
        return key;
    }

    private static COKey keyPair(long hService, String app, String alias, int algorithm) {
        COKey key = stored(hService, app, alias);
        if (algorithm != key.algorithm)
            throw new COCrypto.Fault(WCSPApi.WCSP_RC_INVALID_PARAMETER);
        return key;
    }

    /** Keeps a key by app and alias when asked (1). */
    private static void keep(long hService, int store, String app, String alias, COKey key) {
        if (1 == store)
            store(hService).put(name(app, alias), key);
    }

    /** The LMK, as a key of the family. */
    private static COKey lmk(long hService, int family) {
        return new COKey(family, store(hService).computeIfAbsent("FC:LMK", n -> new COKey(FCBank.SM4, COKey.random(16))).secret);
    }

    /** FC algorithm codes: 1 3DES, 2 SM4. */
    private static int family(int algorithm) {
        if (1 != algorithm && 2 != algorithm)
            throw new COCrypto.Fault(WCSPApi.WCSP_RC_UNSUPPORTED_OPERATION);
        return 1 == algorithm ? FCBank.DESEDE : FCBank.SM4;
    }

    /** A key of the family: DESede 8, 16 or 24 bytes, SM4 16. */
    private static COKey secretKey(int family, byte[] secret) {
        if (FCBank.SM4 == family ? 16 != secret.length : 8 != secret.length && 16 != secret.length && 24 != secret.length)
            throw new COCrypto.Fault(WCSPApi.WCSP_RC_INVALID_PARAMETER);
        return new COKey(family, secret);
    }

    /** A random key of the scheme: 1 3DES double, 2 triple, 3 single length, 4 SM4. */
    private static COKey newKey(int scheme) {
        if (scheme < 1 || scheme > 4)
            throw new COCrypto.Fault(WCSPApi.WCSP_RC_INVALID_PARAMETER);
        return secretKey(4 == scheme ? FCBank.SM4 : FCBank.DESEDE, COKey.random(new int[] { 16, 24, 8, 16 }[scheme - 1]));
    }

    private static byte[] text(byte[] raw) {
        return Hex.toHexString(raw).toUpperCase().getBytes(StandardCharsets.US_ASCII);
    }

    /** Hex text; a leading key scheme tag (odd length) is skipped. */
    private static byte[] hex(byte[] text) {
        String hex = new String(text, StandardCharsets.US_ASCII).trim();
        return Hex.decode(1 == hex.length() % 2 ? hex.substring(1) : hex);
    }

    /** A key under the LMK and under a ZMK (when given), and its check value, as hex text. */
    private static void export(long hService, COKey key, COKey zmk, byte[][] byLMK, byte[][] byZMK, byte[][] kcv)
            throws GeneralSecurityException {
        byLMK[0] = text(FCBank.ecb(lmk(hService, key.algorithm), key.secret, true));
        if (null != zmk)
            byZMK[0] = text(FCBank.ecb(zmk, key.secret, true));
        kcv[0] = text(FCBank.kcv(key));
    }

    /** A check value given as hex text must begin the key's; blank checks nothing. */
    private static void checkKcv(COKey key, byte[] kcv) throws GeneralSecurityException {
        String given = null == kcv ? "" : new String(kcv, StandardCharsets.US_ASCII).trim().toUpperCase();
        if (!new String(text(FCBank.kcv(key)), StandardCharsets.US_ASCII).startsWith(given))
            throw new COCrypto.Fault(WCSPApi.WCSP_RC_VERIFY_FAILED);
    }

    static int WCSP_FC_GenerateKey(long hFCService, String appId, String nodeId, int keyType, int keyBits, String zmkAppId,
            String zmkNodeId, int algorithm, int storeFlag, byte[][] pWrappedKeyDataByLMK, byte[][] pWrappedKeyDataByZMK,
            byte[][] pCKV) {
        return COCrypto.call(() -> {
            COKey zmk = secretKey(hFCService, zmkAppId, zmkNodeId);
            COKey key = secretKey(family(algorithm), COKey.random(keyBits / 8));
            export(hFCService, key, zmk, pWrappedKeyDataByLMK, pWrappedKeyDataByZMK, pCKV);
            keep(hFCService, storeFlag, appId, nodeId, key);
        });
    }

    /** Unwraps a key from under the ZMK, checks its KCV, keeps it when asked; gives it under the LMK. */
    static int WCSP_FC_ImportKey(long hFCService, String appId, String nodeId, int keyType, int isStore, String zmkAppId,
            String zmkNodeId, int algorithm, byte[] wrappedKeyDataByZMK, byte[] ckv, byte[][] pWrappedKeyDataByLMK) {
        return COCrypto.call(() -> {
            COKey key = secretKey(family(algorithm),
                    FCBank.ecb(secretKey(hFCService, zmkAppId, zmkNodeId), hex(wrappedKeyDataByZMK), false));
            checkKcv(key, ckv);
            pWrappedKeyDataByLMK[0] = text(FCBank.ecb(lmk(hFCService, key.algorithm), key.secret, true));
            keep(hFCService, isStore, appId, nodeId, key);
        });
    }

    static int WCSP_FC_ExportKey(long hFCService, String appId, String nodeId, int keyType, String zmkAppId,
            String zmkNodeId, int algorithm, byte[][] pWrappedKeyDataByLMK, byte[][] pWrappedKeyDataByZMK, byte[][] pCKV) {
        return COCrypto.call(() -> export(hFCService, secretKey(hFCService, appId, nodeId),
                secretKey(hFCService, zmkAppId, zmkNodeId), pWrappedKeyDataByLMK, pWrappedKeyDataByZMK, pCKV));
    }

    /* ---- data ---- */

    static int WCSP_FC_SymmEncrypt(long hFCService, String appId, String nodeId, int keyType, int algorithm,
            int algorithmMode, int algorithmPadding, byte[] iv, byte[] data, byte[][] pEncData) {
        return COCrypto.call(() -> pEncData[0] = FCBank.crypt(secretKey(hFCService, appId, nodeId), algorithmMode,
                algorithmPadding, iv, data, true));
    }

    static int WCSP_FC_SymmDecrypt(long hFCService, String appId, String nodeId, int keyType, int algorithm,
            int algorithmMode, int algorithmPadding, byte[] iv, byte[] encData, byte[][] pData) {
        return COCrypto.call(() -> pData[0] = FCBank.crypt(secretKey(hFCService, appId, nodeId), algorithmMode,
                algorithmPadding, iv, encData, false));
    }

    static int WCSP_FC_SymmEncryptConvertData(long hFCService, String decAppId, String decNodeId, int decKeyType,
            int decAlgorithm, int decAlgorithmMode, int decAlgorithmPadding, byte[] decIV, String encAppId, String encNodeId,
            int encKeyType, int encAlgorithm, int encAlgorithmMode, int encAlgorithmPadding, byte[] encIV, byte[] encData,
            byte[][] pEncData) {
        return COCrypto.call(() -> pEncData[0] = FCBank.crypt(secretKey(hFCService, encAppId, encNodeId), encAlgorithmMode,
                encAlgorithmPadding, encIV, FCBank.crypt(secretKey(hFCService, decAppId, decNodeId), decAlgorithmMode,
                        decAlgorithmPadding, decIV, encData, false), true));
    }

    /* ---- PINs ---- */

    /** A PIN block of the PIN under the ZPK, as hex text. */
    private static byte[] pinBlock(long hService, String appId, String nodeId, int format, String pan, String pin)
            throws GeneralSecurityException {
        COKey zpk = secretKey(hService, appId, nodeId);
        return text(FCBank.ecb(zpk, FCBank.pinBlock(format, pin, pan, FCBank.blockSize(zpk)), true));
    }

    /** The PIN of a PIN block (hex text) under the ZPK. */
    private static String pin(long hService, String appId, String nodeId, int format, String pan, byte[] pinBlock)
            throws GeneralSecurityException {
        return FCBank.pin(format, FCBank.ecb(secretKey(hService, appId, nodeId), hex(pinBlock), false), pan);
    }

    /** Weak: in the check words ("001:PIN|002:PIN|..."), or by FCBank.weak. */
    private static boolean weak(String pin, String checkWords) {
        for (String word : null == checkWords ? new String[0] : checkWords.split("\\|")) {
            String value = word.substring(word.indexOf(':') + 1);
            if (!value.isEmpty() && value.equals(pin))
                return true;
        }
        return FCBank.weak(pin);
    }

    static int WCSP_FC_GeneratePin(long hFCService, int pinLength, String appId, String nodeId, int algorithm,
            int pinBlockFormat, String pan, byte[][] pEncPINBlock) {
        return COCrypto.call(() -> {
            StringBuilder pin = new StringBuilder();
            for (byte b : COKey.random(Math.max(0, pinLength)))
                pin.append((b & 0xFF) % 10);
            pEncPINBlock[0] = pinBlock(hFCService, appId, nodeId, pinBlockFormat, pan, pin.toString());
        });
    }

    static int WCSP_FC_EncryptPin(long hFCService, String appId, String nodeId, int algorithm, int pinBlockFormat,
            String pan, String pin, byte[][] pEncPINBlock) {
        return COCrypto.call(() -> pEncPINBlock[0] = pinBlock(hFCService, appId, nodeId, pinBlockFormat, pan, pin));
    }

    static int WCSP_FC_DecryptPin(long hFCService, String appId, String nodeId, int algorithm, int pinBlockFormat,
            String pan, byte[] encPINBlock, String[] pPIN) {
        return COCrypto.call(() -> pPIN[0] = pin(hFCService, appId, nodeId, pinBlockFormat, pan, encPINBlock));
    }

    static int WCSP_FC_EncryptConvertPin(long hFCService, String decAppId, String decNodeId, int decAlgorithm,
            int decPINBlockFormat, String decPAN, String encAppId, String encNodeId, int encAlgorithm, int encPINBlockFormat,
            String encPAN, byte[] encPINBlock, byte[][] pEncPINBlock) {
        return COCrypto.call(() -> pEncPINBlock[0] = pinBlock(hFCService, encAppId, encNodeId, encPINBlockFormat, encPAN,
                pin(hFCService, decAppId, decNodeId, decPINBlockFormat, decPAN, encPINBlock)));
    }

    private static byte[] offset(long hService, String pvkAppId, String pvkNodeId, String pan, String pin)
            throws GeneralSecurityException {
        return FCBank.offset(secretKey(hService, pvkAppId, pvkNodeId), pan, pin).getBytes(StandardCharsets.US_ASCII);
    }

    /** An offset matches with or without its F fill. */
    private static boolean matches(byte[] offset, byte[] given) {
        return new String(offset, StandardCharsets.US_ASCII).replaceAll("F+$", "")
                .equals(new String(given, StandardCharsets.US_ASCII).trim().toUpperCase().replaceAll("F+$", ""));
    }

    static int WCSP_FC_GeneratePinOffset(long hFCService, String pvkAppId, String pvkNodeId, String appId, String nodeId,
            int algorithm, int pinBlockFormat, String pan, byte[] encPINBlock, byte[][] pPINOffset) {
        return COCrypto.call(() -> pPINOffset[0] = offset(hFCService, pvkAppId, pvkNodeId, pan,
                pin(hFCService, appId, nodeId, pinBlockFormat, pan, encPINBlock)));
    }

    /** Checks the old PIN against its offset, then gives the new PIN's offset. */
    static int WCSP_FC_ChangePin(long hFCService, String pvkAppId, String pvkNodeId, String appId, String nodeId,
            int algorithm, int pinBlockFormat, String pan, byte[] oldEncPINBlock, byte[] oldPINOffset, byte[] newEncPINBlock,
            byte[][] pNewPINOffset) {
        return COCrypto.call(() -> {
            if (!matches(offset(hFCService, pvkAppId, pvkNodeId, pan,
                    pin(hFCService, appId, nodeId, pinBlockFormat, pan, oldEncPINBlock)), oldPINOffset))
                throw new COCrypto.Fault(WCSPApi.WCSP_RC_VERIFY_FAILED);
            pNewPINOffset[0] = offset(hFCService, pvkAppId, pvkNodeId, pan,
                    pin(hFCService, appId, nodeId, pinBlockFormat, pan, newEncPINBlock));
        });
    }

    static int WCSP_FC_VerifyPin(long hFCService, String pvkAppId, String pvkNodeId, String appId, String nodeId,
            int algorithm, int pinBlockFormat, String pan, byte[] encPINBlock, byte[] pinOffset, int[] pResult) {
        return COCrypto.call(() -> pResult[0] = matches(offset(hFCService, pvkAppId, pvkNodeId, pan,
                pin(hFCService, appId, nodeId, pinBlockFormat, pan, encPINBlock)), pinOffset) ? 1 : 0);
    }

    /** Result 1 when the PIN is weak. */
    static int WCSP_FC_CheckPin(long hFCService, String appId, String nodeId, int algorithm, int pinBlockFormat,
            String pan, byte[] encPINBlock, String checkWords, int[] pResult) {
        return COCrypto.call(() -> pResult[0] = weak(pin(hFCService, appId, nodeId, pinBlockFormat, pan, encPINBlock),
                checkWords) ? 1 : 0);
    }

    /** A weak PIN fails; another is translated to the second ZPK. */
    static int WCSP_FC_ConvertPinWithCheck(long hFCService, String appId, String nodeId, int decAlgType, int inPinFormat,
            String inPan, byte[] inPinBlock, String checkWords, String encAppId, String encNodeId, int encAlgType,
            int outPinFormat, String outPan, byte[][] outPinBlock) {
        return COCrypto.call(() -> {
            String pin = pin(hFCService, appId, nodeId, inPinFormat, inPan, inPinBlock);
            if (weak(pin, checkWords))
                throw new COCrypto.Fault(WCSPApi.WCSP_RC_VERIFY_FAILED);
            outPinBlock[0] = pinBlock(hFCService, encAppId, encNodeId, outPinFormat, outPan, pin);
        });
    }

    /** The digest (1 SHA-1, 2 MD5, 5 SM3) of the PIN's digits followed by the random data. */
    static int WCSP_FC_ConvertPinHash(long hFCService, String appId, String nodeId, int algType, String pan,
            int pinFormat, byte[] pinBlock, int hashFlag, byte[] random, byte[][] pinHash) {
        return COCrypto.call(() -> {
            String pin = pin(hFCService, appId, nodeId, pinFormat, pan, pinBlock);
            if (1 != hashFlag && 2 != hashFlag && 5 != hashFlag)
                throw new COCrypto.Fault(WCSPApi.WCSP_RC_UNSUPPORTED_OPERATION);
            MessageDigest digest = MessageDigest.getInstance(1 == hashFlag ? "SHA-1" : 2 == hashFlag ? "MD5" : "SM3", COKey.BC);
            digest.update(pin.getBytes(StandardCharsets.US_ASCII));
            pinHash[0] = digest.digest(null == random ? new byte[0] : random);
        });
    }

    /** A PIN block under an SM2 key pair (C1C3C2) to under the PIK (ECB), padding 0 none or 1 PKCS. */
    static int WCSP_FC_ConvertPinBlock(long hFCService, String skAppId, String skNodeId, String pikAppId,
            String pikNodeId, int paddingMode, byte[] inPinBlock, byte[][] newPinBlock) {
        return WCSP_FC_TransformAsym2Symm(hFCService, skAppId, skNodeId, pikAppId, pikNodeId, 0, 0, null, paddingMode,
                inPinBlock, newPinBlock);
    }

    /** Soft PIN (the clear PIN digits, as FCServiceImpl passes them): result 0 when the ZPK's PIN block holds the same PIN. */
    static int WCSP_FC_ZOldSystemSoftVerifyPIN(long hFCService, String appId, String nodeId, int algType, byte[] pin,
            byte[] pinBlock, String pan, int checkflag, byte[] checkvalue) {
        return COCrypto.call(() -> {
            if (!new String(pin, StandardCharsets.US_ASCII).equals(pin(hFCService, appId, nodeId,
                    pan.isEmpty() ? FCBank.ANSI98_WITHOUT_PAN : FCBank.ANSI98_WITH_PAN, pan, pinBlock)))
                throw new COCrypto.Fault(WCSPApi.WCSP_RC_VERIFY_FAILED);
        });
    }

    /** A PIN under the LMK: its PIN field (ANSI X9.8 without PAN) encrypted under the LMK's DESede, as hex text. */
    static int WCSP_FC_ZEncryptPIN(long hFCService, String pin, byte[][] pinBlock) {
        return COCrypto.call(() -> pinBlock[0] = text(FCBank.ecb(lmk(hFCService, FCBank.DESEDE),
                FCBank.pinBlock(FCBank.ANSI98_WITHOUT_PAN, pin, "", 8), true)));
    }

    /** A PIN under the LMK (ZEncryptPIN) to a PIN block of the format (checkflag) under the ZPK. */
    static int WCSP_FC_ZTransformPIN(long hFCService, String appId, String nodeId, int flag, byte[] pinBlock, String pan,
            int checkflag, byte[] checkvalue, byte[][] outData) {
        return COCrypto.call(() -> outData[0] = pinBlock(hFCService, appId, nodeId, checkflag, pan, FCBank.pin(
                FCBank.ANSI98_WITHOUT_PAN, FCBank.ecb(lmk(hFCService, FCBank.DESEDE), hex(pinBlock), false), "")));
    }

    /* ---- MACs, digests, random ---- */

    static int WCSP_FC_GenerateMac(long hFCService, String appId, String nodeId, int algorithm, int macType, byte[] iv,
            byte[] data, byte[][] pMacData) {
        return COCrypto.call(() -> pMacData[0] = text(FCBank.mac(secretKey(hFCService, appId, nodeId), macType, iv, data)));
    }

    static int WCSP_FC_VerifyMac(long hFCService, String appId, String nodeId, int algorithm, int macType, byte[] iv,
            byte[] data, byte[] macData, int[] pResult) {
        return COCrypto.call(() -> pResult[0] = Arrays.equals(FCBank.mac(secretKey(hFCService, appId, nodeId), macType, iv,
                data), hex(macData)) ? 1 : 0);
    }

    private static int digest(long hService, String algorithm, byte[] data, byte[][] pHashData) {
        return COCrypto.call(() -> {
            store(hService);
            pHashData[0] = MessageDigest.getInstance(algorithm, COKey.BC).digest(data);
        });
    }

    static int WCSP_FC_HashSha1(long hFCService, byte[] data, byte[][] pHashData) {
        return digest(hFCService, "SHA-1", data, pHashData);
    }

    static int WCSP_FC_HashSha256(long hFCService, byte[] data, byte[][] pHashData) {
        return digest(hFCService, "SHA-256", data, pHashData);
    }

    static int WCSP_FC_HashMd5(long hFCService, byte[] data, byte[][] pHashData) {
        return digest(hFCService, "MD5", data, pHashData);
    }

    static int WCSP_FC_HashSm3(long hFCService, byte[] data, byte[][] pHashData) {
        return digest(hFCService, "SM3", data, pHashData);
    }

    static int WCSP_FC_GenerateRandom(long hFCService, byte[] random) {
        return COCrypto.call(() -> {
            store(hFCService);
            System.arraycopy(COKey.random(random.length), 0, random, 0, random.length);
        });
    }

    /* ---- SM2 ---- */

    private static COKey sm2(long hService, String appId, String nodeId) {
        return keyPair(hService, appId, nodeId, COKey.WCSP_SGD_SM2);
    }

    /** X||Y, or 04||X||Y. */
    private static COKey sm2PublicKey(byte[] publicKey) throws GeneralSecurityException {
        return COKey.fromPublicKeyData(COKey.WCSP_SGD_SM2,
                64 == publicKey.length ? org.bouncycastle.util.Arrays.prepend(publicKey, (byte) 4) : publicKey);
    }

    private static byte[] sm2PublicKeyData(COKey key) throws Exception {
        byte[] data = key.publicKeyData();
        return Arrays.copyOfRange(data, 1, data.length);
    }

    /** SM2 encryption (C1C3C2, C1 = X||Y) and decryption (C1 = X||Y, or 04||X||Y): COCrypto's protection with SM2_3. */
    private static byte[] sm2Crypt(COKey key, byte[] data, boolean encrypt) throws Exception {
        long hKey = WCSPApi.newHandle(key);
        try {
            if (encrypt)
                return Arrays.copyOfRange(COCrypto.protect(0L, hKey, COCrypto.SM2_3, data, true), 1, 97 + data.length);
            try {
                return COCrypto.protect(0L, hKey, COCrypto.SM2_3, org.bouncycastle.util.Arrays.prepend(data, (byte) 4), false);
            } catch (IllegalArgumentException e) {
                return COCrypto.protect(0L, hKey, COCrypto.SM2_3, data, false);
            }
        } finally {
            WCSPApi.closeHandle(hKey);
        }
    }

    /** SM3 of the data after Z of the key with the default user id (GM/T 0009). */
    static int WCSP_FC_HashSm2(long hFCService, String appId, String nodeId, byte[] data, byte[][] pHashData) {
        return COCrypto.call(() -> {
            long hKey = WCSPApi.newHandle(sm2(hFCService, appId, nodeId));
            try {
                pHashData[0] = COCrypto.finish(COCrypto.sm2Preprocess(COCrypto.SM2_SM3, hKey, COAsym.DEFAULT_USER_ID), data, 0, data.length);
            } finally {
                WCSPApi.closeHandle(hKey);
            }
        });
    }

    static int WCSP_FC_GenerateKeyPairSm2(long hFCService, String appId, String nodeId, byte[][] pPublicKeyData) {
        return COCrypto.call(() -> {
            COKey key = COKey.generate(COKey.WCSP_SGD_SM2, COKey.CURVES[0]);
            keep(hFCService, 1, appId, nodeId, key);
            pPublicKeyData[0] = sm2PublicKeyData(key);
        });
    }

    static int WCSP_FC_EncryptSm2(long hFCService, String appId, String nodeId, byte[] data, byte[][] pEncData) {
        return COCrypto.call(() -> pEncData[0] = sm2Crypt(sm2(hFCService, appId, nodeId), data, true));
    }

    static int WCSP_FC_DecryptSm2(long hFCService, String appId, String nodeId, byte[] encData, byte[][] pData) {
        return COCrypto.call(() -> pData[0] = sm2Crypt(sm2(hFCService, appId, nodeId), encData, false));
    }

    static int WCSP_FC_SignSm2(long hFCService, String appId, String nodeId, byte[] hashData, byte[][] pSignatureData) {
        return COCrypto.call(() -> pSignatureData[0] = COAsym.sign(sm2(hFCService, appId, nodeId), COAsym.SM2_1, hashData));
    }

    static int WCSP_FC_VerifySm2(long hFCService, String appId, String nodeId, byte[] hashData, byte[] signatureData,
            int[] pResult) {
        return COCrypto.call(() -> pResult[0] = COAsym.verify(sm2(hFCService, appId, nodeId), COAsym.SM2_1, hashData,
                signatureData) ? 1 : 0);
    }

    static int WCSP_FC_ExportPublicKeySm2(long hFCService, String appId, String nodeId, byte[][] pPublicKeyData) {
        return COCrypto.call(() -> pPublicKeyData[0] = sm2PublicKeyData(sm2(hFCService, appId, nodeId)));
    }

    static int WCSP_FC_EncryptSm2ByPublicKey(long hFCService, byte[] publicKey, byte[] plainData, byte[][] cipherData) {
        return COCrypto.call(() -> {
            store(hFCService);
            cipherData[0] = sm2Crypt(sm2PublicKey(publicKey), plainData, true);
        });
    }

    static int WCSP_FC_VerifySm2ByPublicKey(long hFCService, byte[] publicKey, byte[] data, byte[] signData,
            int[] verifyRst) {
        return COCrypto.call(() -> {
            store(hFCService);
            verifyRst[0] = COAsym.verify(sm2PublicKey(publicKey), COAsym.SM2_1, data, signData) ? 1 : 0;
        });
    }

    /* ---- RSA ---- */

    private static COKey rsa(long hService, String appId, String nodeId) {
        return keyPair(hService, appId, nodeId, COKey.WCSP_SGD_RSA);
    }

    /** Padding 0 none, 1 PKCS#1 v1.5 (COAsym's RSAES). */
    private static byte[] rsaCrypt(COKey key, int padding, byte[] data, boolean encrypt) throws Exception {
        if (1 == padding)
            return encrypt ? COAsym.encrypt(key, COAsym.RSAES_PKCS1_V1_5, data) : COAsym.decrypt(key, COAsym.RSAES_PKCS1_V1_5, data);
        if (0 != padding)
            throw new COCrypto.Fault(WCSPApi.WCSP_RC_INVALID_PARAMETER);
        Cipher cipher = Cipher.getInstance("RSA/ECB/NoPadding", COKey.BC);
        cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, encrypt ? key.keyPair.getPublic() : key.keyPair.getPrivate());
        byte[] out = cipher.doFinal(data);
        int length = (((RSAKey) key.keyPair.getPublic()).getModulus().bitLength() + 7) / 8;
        return BigIntegers.asUnsignedByteArray(length, new BigInteger(1, out)); // no padding: whole blocks
    }

    /** The PKCS#1 v1.5 signature input: the DigestInfo of a SHA-1 (20 bytes) or SHA-256 (32 bytes) digest, other data as it is. */
    private static byte[] digestInfo(byte[] hashData) throws IOException {
        return 20 != hashData.length && 32 != hashData.length ? hashData : new DigestInfo(new AlgorithmIdentifier(
                20 == hashData.length ? OIWObjectIdentifiers.idSHA1 : NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE),
                hashData).getEncoded();
    }

    static int WCSP_FC_GenerateKeyPairRsa(long hFCService, String appId, String nodeId, int keyBits, int exponent,
            byte[][] pPublicKeyData) {
        return COCrypto.call(() -> {
            COKey key = COKey.generateRSA(keyBits, exponent);
            keep(hFCService, 1, appId, nodeId, key);
            pPublicKeyData[0] = key.publicKeyData();
        });
    }

    static int WCSP_FC_EncryptRsa(long hFCService, String appId, String nodeId, int algorithmPadding, byte[] data,
            byte[][] pEncData) {
        return COCrypto.call(() -> pEncData[0] = rsaCrypt(rsa(hFCService, appId, nodeId), algorithmPadding, data, true));
    }

    static int WCSP_FC_DecryptRsa(long hFCService, String appId, String nodeId, int algorithmPadding, byte[] encData,
            byte[][] pData) {
        return COCrypto.call(() -> pData[0] = rsaCrypt(rsa(hFCService, appId, nodeId), algorithmPadding, encData, false));
    }

    static int WCSP_FC_SignRsa(long hFCService, String appId, String nodeId, byte[] hashData, byte[][] pSignatureData) {
        return COCrypto.call(() -> pSignatureData[0] = COAsym.sign(rsa(hFCService, appId, nodeId), COAsym.RSASSA_PKCS1,
                digestInfo(hashData)));
    }

    static int WCSP_FC_VerifyRsa(long hFCService, String appId, String nodeId, byte[] hashData, byte[] signatureData,
            int[] pResult) {
        return COCrypto.call(() -> pResult[0] = COAsym.verify(rsa(hFCService, appId, nodeId), COAsym.RSASSA_PKCS1,
                digestInfo(hashData), signatureData) ? 1 : 0);
    }

    static int WCSP_FC_ExportPublicKeyRsa(long hFCService, String appId, String nodeId, byte[][] pPublicKeyData) {
        return COCrypto.call(() -> pPublicKeyData[0] = rsa(hFCService, appId, nodeId).publicKeyData());
    }

    /* ---- work keys ---- */

    /** A new key of the scheme, under the LMK, under the SM2 public key (hex text of C1C3C2), and its KCV. */
    static int WCSP_FC_GenerateAndExportWorkkey(long hFCService, String appId, String nodeId, int keyType, int keyScheme,
            byte[] publicKey, int isStore, int winOpt, byte[][] keyByLMK, byte[][] keyByPk, byte[][] keyKcv) {
        return COCrypto.call(() -> {
            COKey key = newKey(keyScheme);
            keyByPk[0] = text(sm2Crypt(sm2PublicKey(publicKey), key.secret, true));
            export(hFCService, key, null, keyByLMK, null, keyKcv);
            keep(hFCService, isStore, appId, nodeId, key);
        });
    }

    /** A key of the scheme under the SM2 key pair (hex text of C1C3C2), checked by its KCV, kept when asked; gives it under the LMK. */
    static int WCSP_FC_TransformWorkkeyAndImport(long hFCService, String skAppId, String skNodeId, String appId,
            String nodeId, int keyType, int keyScheme, byte[] keyByPk, byte[] keyKcv, int isStore, int winOpt,
            byte[][] keyByLMK, byte[][] keyNewKcv) {
        return COCrypto.call(() -> {
            COKey ofScheme = newKey(keyScheme);
            COKey key = new COKey(ofScheme.algorithm, sm2Crypt(sm2(hFCService, skAppId, skNodeId), hex(keyByPk), false));
            if (ofScheme.secret.length != key.secret.length)
                throw new COCrypto.Fault(WCSPApi.WCSP_RC_INVALID_PARAMETER);
            checkKcv(key, keyKcv);
            export(hFCService, key, null, keyByLMK, null, keyNewKcv);
            keep(hFCService, isStore, appId, nodeId, key);
        });
    }

    /** Data under the SM2 key pair (C1C3C2) to under the symmetric key, in the mode (0 ECB, 1 CBC) and padding. */
    static int WCSP_FC_TransformAsym2Symm(long hFCService, String skAppId, String skNodeId, String pikAppId,
            String pikNodeId, int keyType, int algMode, byte[] iv, int paddingMode, byte[] cipherData, byte[][] newCipherData) {
        return COCrypto.call(() -> newCipherData[0] = FCBank.crypt(secretKey(hFCService, pikAppId, pikNodeId), algMode,
                paddingMode, iv, sm2Crypt(sm2(hFCService, skAppId, skNodeId), cipherData, false), true));
    }

    /** A key (hex text) under one stored key to under another, ECB both. */
    static int WCSP_FC_TransformWorkKey(long hFCService, byte[] wrapkeyData, String appId, String nodeId,
            byte[] newProtectedKey, String newAppId, String newNodeId, byte[][] newWrapkeyData) {
        return COCrypto.call(() -> newWrapkeyData[0] = text(FCBank.ecb(secretKey(hFCService, newAppId, newNodeId),
                FCBank.ecb(secretKey(hFCService, appId, nodeId), hex(wrapkeyData), false), true)));
    }

    /* ---- cards ---- */

    /** The session key: the card key diversified from the key by the card factor, then by the session factor (the ATC); empty factors skip. */
    private static COKey sessionKey(long hService, String appId, String nodeId, byte[] cardDvfFactor, byte[] sessionDvfFactor)
            throws GeneralSecurityException {
        COKey key = secretKey(hService, appId, nodeId);
        if (null != cardDvfFactor && 0 != cardDvfFactor.length)
            key = FCBank.derive(key, cardDvfFactor);
        return null == sessionDvfFactor || 0 == sessionDvfFactor.length ? key : FCBank.derive(key, sessionDvfFactor);
    }

    /** The key of the CMK diversified by its factors, under the protection key diversified by its own, as hex text; its KCV. */
    static int WCSP_FC_GenerateDvsKey(long hFCService, int algType, String cmkAppId, String cmkNodeId, int cmkKeyType,
            int cmkDvfAlgFlag, int cmkDvfNum, byte[] cmkDvfFactor, String pkAppId, String pkNodeId, int pkKeyType,
            int pkDvfAlgFlag, int pkDvfNum, byte[] pkDvfFactor, byte[][] dvsKeyCipher, byte[][] checkValue) {
        return COCrypto.call(() -> {
            COKey key = FCBank.derive(secretKey(hFCService, cmkAppId, cmkNodeId), cmkDvfNum, cmkDvfFactor);
            COKey pk = FCBank.derive(secretKey(hFCService, pkAppId, pkNodeId), pkDvfNum, pkDvfFactor);
            dvsKeyCipher[0] = text(FCBank.ecb(pk, key.secret, true));
            checkValue[0] = text(FCBank.kcv(key));
        });
    }

    /** Factors as bytes, the ARQC as hex text; result 1 when it is the card MAC of the data under the session key. */
    static int WCSP_FC_CheckArqc(long hFCService, String appId, String nodeId, int algType, int icCardType,
            byte[] cardDvfFactor, byte[] sessionDvfFactor, byte[] arqcData, byte[] arqc, int[] verifyRst) {
        return COCrypto.call(() -> verifyRst[0] = Arrays.equals(FCBank.cardMac(sessionKey(hFCService, appId, nodeId,
                cardDvfFactor, sessionDvfFactor), arqcData), hex(arqc)) ? 1 : 0);
    }

    /** A wrong ARQC fails; the ARPC of the ARC (bytes) follows. */
    static int WCSP_FC_CheckAndGenerateArpc(long hFCService, String appId, String nodeId, int algType, int icCardType,
            byte[] cardDvfFactor, byte[] sessionDvfFactor, byte[] arqcData, byte[] arqc, byte[] arc, byte[][] arpc) {
        return COCrypto.call(() -> {
            COKey key = sessionKey(hFCService, appId, nodeId, cardDvfFactor, sessionDvfFactor);
            if (!Arrays.equals(FCBank.cardMac(key, arqcData), hex(arqc)))
                throw new COCrypto.Fault(WCSPApi.WCSP_RC_VERIFY_FAILED);
            arpc[0] = FCBank.arpc(key, hex(arqc), arc);
        });
    }

    /** Factors as hex text (as the HSM API passes them); the MAC as hex text. */
    static int WCSP_FC_GenerateCardMac(long hFCService, String appId, String nodeId, int algType, int icCardType,
            byte[] cardDvfFactor, byte[] sessionDvfFactor, byte[] macData, byte[][] mac) {
        return COCrypto.call(() -> mac[0] = text(FCBank.cardMac(sessionKey(hFCService, appId, nodeId, hex(cardDvfFactor),
                hex(sessionDvfFactor)), macData)));
    }

    /** Factors as hex text; the data zero-filled to whole blocks, in the mode (0 ECB, 1 CBC). */
    static int WCSP_FC_EncryptCardData(long hFCService, String appId, String nodeId, int algType, int algMode,
            int icCardType, byte[] cardDvfFactor, byte[] sessionDvfFactor, byte[] iv, byte[] plain, byte[][] cipher) {
        return COCrypto.call(() -> {
            COKey key = sessionKey(hFCService, appId, nodeId, hex(cardDvfFactor), hex(sessionDvfFactor));
            cipher[0] = FCBank.crypt(key, algMode, 0, iv, FCBank.zeroFill(plain, FCBank.blockSize(key)), true);
        });
    }

    static int WCSP_FC_DecryptCardData(long hFCService, String appId, String nodeId, int algType, int algMode,
            int icCardType, byte[] cardDvfFactor, byte[] sessionDvfFactor, byte[] iv, byte[] data, byte[][] plain) {
        return COCrypto.call(() -> plain[0] = FCBank.crypt(sessionKey(hFCService, appId, nodeId, hex(cardDvfFactor),
                hex(sessionDvfFactor)), algMode, 0, iv, data, false));
    }

    /** The CVV of the CVK, as digits. */
    static int WCSP_FC_GenerateCvn(long hFCService, String appId, String nodeId, int algType, String pan, String validDate,
            String srvCode, byte[][] Cvn) {
        return COCrypto.call(() -> Cvn[0] = FCBank.cvv(secretKey(hFCService, appId, nodeId), pan, validDate, srvCode)
                .getBytes(StandardCharsets.US_ASCII));
    }

    /** A wrong CVV fails. */
    static int WCSP_FC_VerifyCvn(long hFCService, String appId, String nodeId, String Cvn, int algType, String pan,
            String validDate, String srvCode) {
        return COCrypto.call(() -> {
            if (!FCBank.cvv(secretKey(hFCService, appId, nodeId), pan, validDate, srvCode).equals(Cvn))
                throw new COCrypto.Fault(WCSPApi.WCSP_RC_VERIFY_FAILED);
        });
    }

    private JNIWCSPFC() {}
}
