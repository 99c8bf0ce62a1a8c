/*
 * Tests the FC service's work-key, IC-card, CVV and z-prefixed functions by recomputing each
 * expected value locally and comparing it with what the service returns. The local values come
 * from the base-class helpers (load, crypt, kcv, x919, format0, hex, text) and from the private
 * derive below. Before each test a double-length TDES ZMK is loaded as "zmk", and its clear value
 * is kept in zmk to unwrap or wrap keys locally. Failures are checked through assertFails with the
 * numeric codes held as constants. The card functions are called on fc cast to FCServiceImpl.
 */
package cn.com.brineza.wcspsdk.impl.fc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.com.brineza.wcspsdk.baseservice.fc.FCService.Algorithm;
import cn.com.brineza.wcspsdk.baseservice.fc.FCService.AlgorithmMode;
import cn.com.brineza.wcspsdk.baseservice.fc.FCService.AlgorithmPadding;
import cn.com.brineza.wcspsdk.baseservice.fc.FCService.KeyScheme;
import cn.com.brineza.wcspsdk.baseservice.fc.FCService.KeyType;
import cn.com.brineza.wcspsdk.baseservice.fc.FCService.PINBlockFormat;
import cn.com.brineza.wcspsdk.baseservice.fc.FCService.WrappedKeyDataHolder;
import cn.com.brineza.wcspsdk.util.CertFixtures;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.util.Arrays;

import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Work keys, IC card (PBOC/EMV) functions, the Visa CVV and the legacy z* functions through FCService. */
class FCCardsAndWorkKeysTest extends FCServiceTestBase {
    /**
     * Codes assertFails expects: a rejected argument, an alias with no stored key, and a failed
     * check.
     */
    private static final int INVALID_PARAMETER = 0x000A0004, KEY_NOTFOUND = 0x000A0070, VERIFY_FAILED = 0x000AFF01;
    private byte[] zmk;

    @BeforeEach
    void loadZmk() throws Exception {
        // The returned bytes serve as the clear ZMK in local crypt calls, so keys the service
        // wraps under "zmk" can be checked.
        zmk = load("zmk", KeyType.ZMK, KeyScheme.TDES_2, "0123456789ABCDEFFEDCBA9876543210");
    }

    /** A work key under an outside SM2 public key; SM2 data and keys into the HSM, and a key from under one key to under another. */
    @Test
    void workKeys() throws Exception {
        KeyPair outside = CertFixtures.sm2KeyPair();
        WrappedKeyDataHolder holder = fc.generateAndExportWorkkey(APP, "wk", KeyType.ZPK, KeyScheme.TDES_2,
                CertFixtures.rawPublicKey(outside), 1, 0);
        // byZMK holds hex text of the SM2 ciphertext without its leading 04 byte, so "04" is put
        // back before the outside private key decrypts it.
        byte[] key = CertFixtures.sm2Decrypt(outside, Hex.decode("04" + text(holder.byZMK())));
        assertEquals(kcv(key, KeyScheme.TDES_2), text(holder.ckv()));
        // A double-length key under the LMK comes back as 32 bytes.
        assertEquals(32, holder.byLMK().length);
        byte[] block = new byte[8];
        // An all-zero block encrypted by the service under "wk" must equal local 3DES under the
        // unwrapped key, so the stored key and the exported key are the same.
        assertArrayEquals(crypt("DESede/ECB/NoPadding", key, null, block, true),
                fc.encryptData(APP, "wk", KeyType.ZPK, Algorithm.TripleDES, AlgorithmMode.ECB, AlgorithmPadding.NOPadding, null, block));
        // With 0 in place of the earlier 1 the key is not kept under its alias, so encrypting with
        // "temporary" fails as KEY_NOTFOUND.
        fc.generateAndExportWorkkey(APP, "temporary", KeyType.ZPK, KeyScheme.SM4, CertFixtures.rawPublicKey(outside), 0, 0);
        assertFails(KEY_NOTFOUND, () -> fc.encryptData(APP, "temporary", KeyType.ZPK, Algorithm.SM4, AlgorithmMode.ECB,
                AlgorithmPadding.NOPadding, null, block));

        // Prepending 0x04 turns the public key the service returns into the uncompressed point
        // form that sm2Encrypt takes.
        byte[] publicKey = org.bouncycastle.util.Arrays.prepend(fc.generateKeyPairSM2(APP, "sk"), (byte) 4);
        // The work key goes in as hex ASCII text of its SM2 ciphertext under "sk".
        byte[] wrapped = Hex.toHexString(CertFixtures.sm2Encrypt(publicKey, key)).getBytes(StandardCharsets.US_ASCII);
        // "123456" is not the key's check value, so the import fails as VERIFY_FAILED.
        assertFails(VERIFY_FAILED, () -> fc.transformWorkkeyAndImport(APP, "sk", APP, "wk2", KeyType.ZPK, KeyScheme.TDES_2,
                wrapped, "123456".getBytes(StandardCharsets.US_ASCII), 1, 0));
        // A triple-length scheme for this double-length key, with a blank check value, is rejected
        // as INVALID_PARAMETER.
        assertFails(INVALID_PARAMETER, () -> fc.transformWorkkeyAndImport(APP, "sk", APP, "wk2", KeyType.ZPK, KeyScheme.TDES_3,
                wrapped, " ".getBytes(StandardCharsets.US_ASCII), 1, 0));

        byte[] sm4 = load("zek", KeyType.ZEK, KeyScheme.SM4, "00112233445566778899AABBCCDDEEFF");
        byte[] data = "data under SM2".getBytes(StandardCharsets.US_ASCII), iv = new byte[16];
        byte[] underZek = fc.transformAsym2Symm(APP, "sk", APP, "zek", KeyType.ZEK, AlgorithmMode.CBC, iv,
                AlgorithmPadding.PKCS7Padding, CertFixtures.sm2Encrypt(publicKey, data));
        assertArrayEquals(data, crypt("SM4/CBC/PKCS7Padding", sm4, iv, underZek, false));

        byte[] zmk2 = load("zmk2", KeyType.ZMK, KeyScheme.TDES_3, "0123456789ABCDEF1111111111111111FEDCBA9876543210");
        // The 16-byte SM4 key wrapped under zmk by two-block ECB, as hex text; transformWorkKey
        // rewraps it under the triple-length zmk2.
        byte[] underZmk = hex(crypt("DESede/ECB/NoPadding", zmk, null, sm4, true)).getBytes(StandardCharsets.US_ASCII);
        byte[] underZmk2 = fc.transformWorkKey(underZmk, APP, "zmk", null, APP, "zmk2");
        assertArrayEquals(sm4, crypt("DESede/ECB/NoPadding", zmk2, null, Hex.decode(text(underZmk2)), false));
    }

    /** EMV option A / PBOC: factor and complement, zero-filled on the left to 8 bytes, each encrypted under the key. */
    private static byte[] derive(byte[] key, byte[] factor) throws Exception {
        // Worked example for factor 0021: left becomes 0000000000000021 and right
        // 000000000000FFDE. Only the last factor.length bytes are written, so bytes to their left
        // stay zero in both halves. A factor over 8 bytes makes the index negative and throws.
        byte[] left = new byte[8], right = new byte[8];
        for (int i = 1; i <= factor.length; i++)
            right[8 - i] = (byte) ~(left[8 - i] = factor[factor.length - i]);
        // Two 8-byte results give a 16-byte double-length key.
        return org.bouncycastle.util.Arrays.concatenate(crypt("DESede/ECB/NoPadding", key, null, left, true),
                crypt("DESede/ECB/NoPadding", key, null, right, true));
    }

    /** ARQC, ARPC, IC card MAC and data, and a diversified key, against the PBOC/EMV computations made here. */
    @Test
    void icCards() throws Exception {
        byte[] mdk = load("mdk", KeyType.MDKAC, KeyScheme.TDES_2, "9E15204313F7318ACB79B90BD986AD29");
        byte[] cardFactor = Hex.decode("2588123456789001"), atc = Hex.decode("0021");
        // The card key is derived from the MDK by the card factor, then the session key from the
        // card key by the ATC.
        byte[] cardKey = derive(mdk, cardFactor), sessionKey = derive(cardKey, atc);
        byte[] arqcData = Hex.decode("000000001000000000000000015600000000000156230101003C9F8A5D1E0021039000");
        // arqcData is 35 bytes; 0x80 goes at index 35 and zeros fill to 40, a multiple of the
        // 8-byte block.
        byte[] padded = Arrays.copyOf(arqcData, 40);
        padded[arqcData.length] = (byte) 0x80;
        // The ARQC is the X9.19 MAC of the padded data under the session key with a zero IV.
        byte[] arqc = x919(sessionKey, new byte[8], padded);
        byte[] arqcText = hex(arqc).getBytes(StandardCharsets.US_ASCII);

        FCServiceImpl impl = (FCServiceImpl) fc;
        assertTrue(impl.checkArqc(APP, "mdk", Algorithm.TripleDES, 1, cardFactor, atc, arqcData, arqcText));
        // Another ATC gives another session key, so the same ARQC no longer matches.
        assertFalse(impl.checkArqc(APP, "mdk", Algorithm.TripleDES, 1, cardFactor, Hex.decode("0022"), arqcData, arqcText));
        byte[] arc = Hex.decode("3030"), arqcAndArc = arqc.clone();
        arqcAndArc[0] ^= arc[0];
        arqcAndArc[1] ^= arc[1];
        assertArrayEquals(crypt("DESede/ECB/NoPadding", sessionKey, null, arqcAndArc, true), impl.checkAndGenerateArpc(APP, "mdk", Algorithm.TripleDES, 1, cardFactor, atc, arqcData, arqcText, arc));
        // Truncated data does not give the sent ARQC; here the mismatch is an error, not false.
        assertFails(VERIFY_FAILED, () -> impl.checkAndGenerateArpc(APP, "mdk", Algorithm.TripleDES, 1, cardFactor, atc,
                Arrays.copyOf(arqcData, 8), arqcText, arc));

        // generateCardMac and the card-data calls take factor and ATC as hex text, not raw bytes
        // as checkArqc does.
        byte[] hexCard = hex(cardFactor).getBytes(StandardCharsets.US_ASCII), hexAtc = hex(atc).getBytes(StandardCharsets.US_ASCII);
        assertEquals(hex(arqc), text(impl.generateCardMac(APP, "mdk", KeyType.MDKAC, Algorithm.TripleDES, 1, hexCard, hexAtc, arqcData)));
        byte[] plain = "PIN change data.".getBytes(StandardCharsets.US_ASCII);
        // The 16-byte plain text is two whole DES blocks, so ECB needs no padding.
        byte[] cipher = impl.encryptCardData(APP, "mdk", Algorithm.TripleDES, AlgorithmMode.ECB, 1, hexCard, hexAtc, null, plain);
        assertArrayEquals(crypt("DESede/ECB/NoPadding", sessionKey, null, plain, true), cipher);
        assertArrayEquals(plain, impl.decryptCardData(APP, "mdk", Algorithm.TripleDES, AlgorithmMode.ECB, 1, hexCard, hexAtc, null, cipher));

        WrappedKeyDataHolder dvs = impl.generateDvsKey(Algorithm.TripleDES, APP, "mdk", KeyType.MDKAC, 1, 1, cardFactor,
                APP, "zmk", KeyType.ZMK, 0, 0, null);
        // The DVS key under the ZMK is the card key, derived once from the MDK, not the session
        // key.
        assertArrayEquals(crypt("DESede/ECB/NoPadding", zmk, null, cardKey, true), Hex.decode(text(dvs.byZMK())));
        assertEquals(kcv(cardKey, KeyScheme.TDES_2), text(dvs.ckv()));
        // Changing the second of the two 1s to 2 is rejected as INVALID_PARAMETER.
        assertFails(INVALID_PARAMETER, () -> impl.generateDvsKey(Algorithm.TripleDES, APP, "mdk", KeyType.MDKAC, 1, 2,
                cardFactor, APP, "zmk", KeyType.ZMK, 0, 0, null));
    }

    /** Visa CVV of the published example: CVK 0123456789ABCDEF FEDCBA9876543210, PAN 4123456789012345, expiry 8701, service code 101. */
    @Test
    void cvv() throws Exception {
        load("cvk", KeyType.CVK, KeyScheme.TDES_2, "0123456789ABCDEFFEDCBA9876543210");
        assertEquals("561", text(fc.generateCvn(APP, "cvk", Algorithm.TripleDES, "4123456789012345", "101", "8701")));
        assertTrue(fc.verifyCVN(APP, "cvk", Algorithm.TripleDES, "4123456789012345", "101", "8701", "561"));
        // A changed expiry gives another CVV, reported as VERIFY_FAILED instead of false.
        assertFails(VERIFY_FAILED, () -> fc.verifyCVN(APP, "cvk", Algorithm.TripleDES, "4123456789012345", "101", "8702", "561"));
    }

    /** A PIN under the LMK to a PIN block under a ZPK; a soft PIN checked against a PIN block. */
    @Test
    void legacyFunctions() throws Exception {
        byte[] zpk = load("zpk", KeyType.ZPK, KeyScheme.TDES_2, "1111111111111111FEDCBA9876543210");
        // The six-digit PIN under the LMK takes 16 bytes.
        byte[] underLmk = fc.zEncryptPIN("123456");
        assertEquals(16, underLmk.length);
        byte[] pinBlock = fc.zTransformPIN(APP, "zpk", 6, underLmk, PAN, 1);
        assertArrayEquals(format0("123456", PAN), crypt("DESede/ECB/NoPadding", zpk, null, Hex.decode(text(pinBlock)), false));

        byte[] encrypted = fc.encryptPIN(APP, "zpk", Algorithm.TripleDES, PINBlockFormat.ANSI98withPAN, PAN, "123456");
        assertTrue(fc.zOldSystemSoftVerifyPIN(APP, "zpk", 1, "123456", encrypted, PAN, 0));
        // The soft check compares a clear PIN with the block's PIN, so another PIN gives false.
        assertFalse(fc.zOldSystemSoftVerifyPIN(APP, "zpk", 1, "654321", encrypted, PAN, 0));
    }
}
