/*
 * Tests key generation, import and export, symmetric encryption and its translation, digests and
 * random numbers of the FC service against JDK or BouncyCastle results. Before each test a
 * double-length TDES key is loaded as "zmk"; underZmk unwraps the hex text of any byZMK field with
 * it, so a generated key's clear value can be recovered and used to recompute ciphertexts and
 * check values. Service errors are checked by code through assertFails, and bad arguments as
 * IllegalArgumentException.
 */
package cn.com.brineza.wcspsdk.impl.fc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cn.com.brineza.wcspsdk.baseservice.fc.FCService.Algorithm;
import cn.com.brineza.wcspsdk.baseservice.fc.FCService.AlgorithmMode;
import cn.com.brineza.wcspsdk.baseservice.fc.FCService.AlgorithmPadding;
import cn.com.brineza.wcspsdk.baseservice.fc.FCService.KeyBits;
import cn.com.brineza.wcspsdk.baseservice.fc.FCService.KeyScheme;
import cn.com.brineza.wcspsdk.baseservice.fc.FCService.KeyType;
import cn.com.brineza.wcspsdk.baseservice.fc.FCService.WrappedKeyDataHolder;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Keys, data encryption, digests and random numbers through FCService, against the JDK/BouncyCastle. */
class FCKeysTest extends FCServiceTestBase {
    private static final int KEY_NOTFOUND = 0x000A0070, VERIFY_FAILED = 0x000AFF01;
    private byte[] zmk;

    @BeforeEach
    void loadZmk() throws Exception {
        zmk = load("zmk", KeyType.ZMK, KeyScheme.TDES_2, "0123456789ABCDEFFEDCBA9876543210");
    }

    /**
     * byZMK is hex ASCII of the key under ECB with the ZMK; NoPadding means the decoded length
     * must be a multiple of 8.
     */
    private byte[] underZmk(byte[] byZMK) throws Exception {
        return crypt("DESede/ECB/NoPadding", zmk, null, Hex.decode(text(byZMK)), false);
    }

    /** Temporary or kept, a key comes under the LMK and under the ZMK, with its KCV; every key type of the SDK is taken. */
    @Test
    void generateKeyAndExportIt() throws Exception {
        WrappedKeyDataHolder temporary = fc.generateKey(KeyType.ZPK, KeyBits.BIT128, APP, "zmk", Algorithm.TripleDES);
        byte[] key = underZmk(temporary.byZMK());
        assertEquals(16, key.length);
        assertEquals(32, temporary.byLMK().length);
        assertEquals(kcv(key, KeyScheme.TDES_2), text(temporary.ckv()));

        WrappedKeyDataHolder kept = fc.generateKey(APP, "zek", KeyType.ZEK, KeyBits.BIT128, APP, "zmk", Algorithm.SM4);
        byte[] sm4 = underZmk(kept.byZMK());
        assertEquals(kcv(sm4, KeyScheme.SM4), text(kept.ckv()));
        byte[] data = "sixteen byte blk".getBytes(StandardCharsets.US_ASCII);
        assertArrayEquals(crypt("SM4/ECB/NoPadding", sm4, null, data, true),
                fc.encryptData(APP, "zek", KeyType.ZEK, Algorithm.SM4, AlgorithmMode.ECB, AlgorithmPadding.NOPadding, null, data));
        // Exporting the kept key again gives the same three fields byte for byte, so wrapping
        // under the LMK and the ZMK gives the same result each time.
        WrappedKeyDataHolder exported = fc.exportKey(APP, "zek", KeyType.ZEK, APP, "zmk", Algorithm.SM4);
        assertArrayEquals(kept.byLMK(), exported.byLMK());
        assertArrayEquals(kept.byZMK(), exported.byZMK());
        assertArrayEquals(kept.ckv(), exported.ckv());

        for (KeyType type : new KeyType[] {KeyType.VIPK, KeyType.DPMAK, KeyType.MDKAC, KeyType.MKENC, KeyType.MKMAC, KeyType.KMC})
            assertEquals(8, underZmk(fc.generateKey(type, KeyBits.BIT64, APP, "zmk", Algorithm.TripleDES).byZMK()).length);
        // No key was stored under "none".
        assertFails(KEY_NOTFOUND, () -> fc.exportKey(APP, "none", KeyType.ZEK, APP, "zmk", Algorithm.SM4));
    }

    /** A key under the ZMK goes in with its KCV checked, and comes back under the LMK as exportKey gives it; a wrong KCV fails. */
    @Test
    void importKeyFromUnderTheZmk() throws Exception {
        byte[] key = Hex.decode("00112233445566778899AABBCCDDEEFF");
        byte[] byZmk = hex(crypt("DESede/ECB/NoPadding", zmk, null, key, true)).getBytes(StandardCharsets.US_ASCII);
        // Only the first six hex characters of the check value are passed, and the service checks
        // them against the unwrapped key.
        byte[] byLmk = fc.importKey(APP, "zek", KeyType.ZEK, 1, APP, "zmk", Algorithm.SM4, byZmk,
                kcv(key, KeyScheme.SM4).substring(0, 6).getBytes(StandardCharsets.US_ASCII));
        // The returned LMK form is the same one exportKey later gives for the stored key.
        assertArrayEquals(fc.exportKey(APP, "zek", KeyType.ZEK, APP, "zmk", Algorithm.SM4).byLMK(), byLmk);
        byte[] data = new byte[16];
        assertArrayEquals(crypt("SM4/ECB/NoPadding", key, null, data, true),
                fc.encryptData(APP, "zek", KeyType.ZEK, Algorithm.SM4, AlgorithmMode.ECB, AlgorithmPadding.NOPadding, null, data));

        assertFails(VERIFY_FAILED, () -> fc.importKey(APP, "other", KeyType.ZEK, 1, APP, "zmk", Algorithm.SM4, byZmk,
                "000000".getBytes(StandardCharsets.US_ASCII)));
        // After the failed check nothing was stored under "other", so using it fails as
        // KEY_NOTFOUND.
        assertFails(KEY_NOTFOUND, () -> fc.encryptData(APP, "other", KeyType.ZEK, Algorithm.SM4, AlgorithmMode.ECB,
                AlgorithmPadding.NOPadding, null, data));
        // A null check value is thrown as IllegalArgumentException, not returned as a service
        // code.
        assertThrows(IllegalArgumentException.class, () -> fc.importKey(APP, "zek", KeyType.ZEK, 1, APP, "zmk",
                Algorithm.SM4, byZmk, null));
    }

    /** 3DES and SM4, ECB and CBC, no padding and PKCS; and the same data from under one key to under another. */
    @Test
    void encryptDecryptAndTransformData() throws Exception {
        byte[] tdes = load("zek3", KeyType.ZEK, KeyScheme.TDES_3, "0123456789ABCDEF23456789ABCDEF0145678901ABCDEF23");
        byte[] sm4 = load("zek4", KeyType.ZEK, KeyScheme.SM4, "FEDCBA98765432100123456789ABCDEF");
        // A SHA-256 digest is 32 bytes, a multiple of both the 8-byte 3DES and the 16-byte SM4
        // block, so NoPadding accepts it for both ciphers.
        byte[] data = MessageDigest.getInstance("SHA-256").digest(new byte[1]);
        for (String cipher : new String[] {"DESede", "SM4"}) {
            String alias = cipher.equals("SM4") ? "zek4" : "zek3";
            Algorithm algorithm = cipher.equals("SM4") ? Algorithm.SM4 : Algorithm.TripleDES;
            byte[] key = cipher.equals("SM4") ? sm4 : tdes, iv = new byte[cipher.equals("SM4") ? 16 : 8];
            // A non-zero IV makes a CBC result that ignored or zeroed the IV differ from the local
            // one.
            iv[0] = 1;
            for (AlgorithmMode mode : AlgorithmMode.values()) {
                for (AlgorithmPadding padding : new AlgorithmPadding[] {AlgorithmPadding.NOPadding, AlgorithmPadding.PKCS7Padding}) {
                    // The JCE transformation relies on each AlgorithmMode's string form being the
                    // JCE mode name.
                    String transformation = cipher + "/" + mode + "/" + (padding == AlgorithmPadding.NOPadding ? "NoPadding" : "PKCS7Padding");
                    // ECB is given a null IV, CBC the one built above.
                    byte[] ivOfMode = mode == AlgorithmMode.CBC ? iv : null;
                    byte[] encrypted = fc.encryptData(APP, alias, KeyType.ZEK, algorithm, mode, padding, ivOfMode, data);
                    assertArrayEquals(crypt(transformation, key, ivOfMode, data, true), encrypted, transformation);
                    assertArrayEquals(data, fc.decryptData(APP, alias, KeyType.ZEK, algorithm, mode, padding, ivOfMode, encrypted));
                }
            }
        }
        // The input is 3DES-CBC with a zero IV, the same IV the service is told to decrypt with
        // before re-encrypting under SM4-ECB-PKCS7.
        byte[] byTdes = crypt("DESede/CBC/NoPadding", tdes, new byte[8], data, true);
        byte[] bySm4 = fc.transformEncryptData(APP, "zek3", KeyType.ZEK, Algorithm.TripleDES, AlgorithmMode.CBC,
                AlgorithmPadding.NOPadding, new byte[8], APP, "zek4", KeyType.ZEK, Algorithm.SM4, AlgorithmMode.ECB,
                AlgorithmPadding.PKCS7Padding, null, byTdes);
        assertArrayEquals(data, crypt("SM4/ECB/PKCS7Padding", sm4, null, bySm4, false));
        // Five bytes with NoPadding are not a whole SM4 block, giving the code the other classes
        // call INVALID_PARAMETER.
        assertFails(0x000A0004, () -> fc.encryptData(APP, "zek4", KeyType.ZEK, Algorithm.SM4, AlgorithmMode.ECB,
                AlgorithmPadding.NOPadding, null, Arrays.copyOf(data, 5)));
    }

    /**
     * Each digest is compared with the JDK for the same input; random output is checked by length
     * and by two draws differing.
     */
    @Test
    void hashesAndRandom() throws Exception {
        byte[] data = "abc".getBytes(StandardCharsets.US_ASCII);
        assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(data), fc.hash(Algorithm.SHA1, data));
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(data), fc.hash(Algorithm.SHA256, data));
        assertArrayEquals(MessageDigest.getInstance("MD5").digest(data), fc.hash(Algorithm.MD5, data));
        // The expected SM3 digest of "abc" is written out because the JDK has no SM3 digest.
        assertArrayEquals(Hex.decode("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0"), fc.hash(Algorithm.SM3, data));
        // SM4 is not a digest algorithm, so hash throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> fc.hash(Algorithm.SM4, data));
        byte[] random = fc.generateRandom(32);
        assertEquals(32, random.length);
        assertFalse(Arrays.equals(random, fc.generateRandom(32)));
    }
}
