/*
 * Compares each block cipher mode of COService with BouncyCastle's result for the same key bytes,
 * using keys from COSessionKeysTest.known. parameter builds the device-side spec and jce the
 * expected ciphertext, and both read the per-instance aad, so GCM sees one AAD on both sides. Each
 * case is checked in one-shot and streamed form, after reset, and under a second key and a second
 * IV. Further tests cover batch calls, tag and AAD failures in GCM, and refused parameters.
 */
package cn.com.brineza.wcspsdk.impl.co;

import static cn.com.brineza.wcspsdk.impl.co.COSessionKeysTest.known;
import static cn.com.brineza.wcspsdk.impl.co.COSessionKeysTest.random;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cn.com.brineza.wcspsdk.InvalidKeyException;
import cn.com.brineza.wcspsdk.InvalidParameterException;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.co.AEADParameterSpec;
import cn.com.brineza.wcspsdk.baseservice.co.AlgorithmParameterSpec;
import cn.com.brineza.wcspsdk.baseservice.co.BlockPaddingParameterSpec;
import cn.com.brineza.wcspsdk.baseservice.co.COService;
import cn.com.brineza.wcspsdk.baseservice.co.Decryptor;
import cn.com.brineza.wcspsdk.baseservice.co.Encryptor;
import cn.com.brineza.wcspsdk.baseservice.co.IVParameterSpec;
import cn.com.brineza.wcspsdk.baseservice.co.SecretKey;
import cn.com.brineza.wcspsdk.baseservice.co.ShortDataDecryptor;
import cn.com.brineza.wcspsdk.baseservice.co.ShortDataEncryptor;

import java.util.Arrays;
import java.util.stream.Stream;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.MethodSource;

/** SM4, AES and DESede ciphers through COService against the JCE (BouncyCastle) with the same key bytes. */
class COSymmetricCipherTest extends COServiceTestBase {
    /**
     * Twenty random bytes, made anew for each test instance, used as GCM additional data by
     * parameter and jce alike.
     */
    private final byte[] aad = random(20);

    /**
     * Key size per family, so DESede gets 192 bits (24 bytes) and SM4 128; the same number feeds
     * both known and the JCE key.
     */
    private static int keyBits(String family) {
        return "AES".equals(family) ? 256 : "DESede".equals(family) ? 192 : 128;
    }

    /**
     * ECB carries only the padding; GCM carries padding, IV, a 128-bit tag and the AAD; every
     * other mode carries padding and IV.
     */
    private AlgorithmParameterSpec parameter(String mode, String padding, byte[] iv) {
        return "ECB".equals(mode) ? new BlockPaddingParameterSpec(padding)
                : "GCM".equals(mode) ? new AEADParameterSpec(padding, iv, 128, aad) : new IVParameterSpec(padding, iv);
    }

    /** The expected encryption: padding for ECB and CBC only, the other modes are stream modes; GCM text || tag. */
    private byte[] jce(String family, String mode, String padding, byte[] key, byte[] iv, byte[] data) throws Exception {
        // Only ECB and CBC pad in the JCE call, while CFB, OFB, CTR and GCM always use NoPadding,
        // so the test expects unpadded device output in those modes even when PKCS7Padding is
        // named.
        boolean block = "ECB".equals(mode) || "CBC".equals(mode);
        Cipher cipher = Cipher.getInstance(family + "/" + mode + "/" + (block ? padding : "NoPadding"), "BC");
        SecretKeySpec spec = new SecretKeySpec(key, family);
        if ("ECB".equals(mode)) {
            cipher.init(Cipher.ENCRYPT_MODE, spec);
        } else if ("GCM".equals(mode)) {
            cipher.init(Cipher.ENCRYPT_MODE, spec, new GCMParameterSpec(128, iv));
            cipher.updateAAD(aad);
        } else {
            cipher.init(Cipher.ENCRYPT_MODE, spec, new IvParameterSpec(iv));
        }
        return cipher.doFinal(data);
    }

    /**
     * Three families times six modes times two paddings, less DESede with GCM, gives 34 cases.
     */
    static Stream<Arguments> ciphers() {
        return Stream.of("SM4", "AES", "DESede").flatMap(family -> Stream.of("ECB", "CBC", "CFB", "OFB", "CTR", "GCM")
                .filter(mode -> !("DESede".equals(family) && "GCM".equals(mode)))
                .flatMap(mode -> Stream.of("PKCS7Padding", "NoPadding").map(padding -> Arguments.of(family, mode, padding))));
    }

    /**
     * The first 21 bytes go through update and the rest through doFinal; 21 is not a multiple of 8
     * or 16, so a partial block must carry over between calls, and the input must be longer than
     * 21 bytes.
     */
    private static byte[] streamed(Encryptor encryptor, byte[] data) throws Exception {
        return org.bouncycastle.util.Arrays.concatenate(encryptor.update(data, 0, 21), encryptor.doFinal(data, 21, data.length - 21));
    }

    /**
     * Same split for decryption, where GCM input includes the 16-byte tag: 48 + 16 = 64 bytes
     * split into 21 and 43.
     */
    private static byte[] streamed(Decryptor decryptor, byte[] data) throws Exception {
        return org.bouncycastle.util.Arrays.concatenate(decryptor.update(data, 0, 21), decryptor.doFinal(data, 21, data.length - 21));
    }

    @ParameterizedTest(name = "{0}_{1} {2}")
    @MethodSource("ciphers")
    void encryptsAsTheStandardAndDecrypts(String family, String mode, String padding) throws Exception {
        // The second key exists only to show that another key changes the ciphertext.
        COSessionKeysTest.Known key = known(co, family, keyBits(family)), other = known(co, family, keyBits(family));
        // The IV is one block: 8 bytes for DESede and 16 otherwise. NoPadding gets 48 bytes, whole
        // blocks for either size, and PKCS7 gets 45, which ECB and CBC pad by 3 bytes to 48.
        byte[] iv = random("DESede".equals(family) ? 8 : 16), data = random("NoPadding".equals(padding) ? 48 : 45);
        String algorithm = family + "_" + mode;
        AlgorithmParameterSpec parameter = parameter(mode, padding, iv);
        byte[] expected = jce(family, mode, padding, key.secret(), iv, data);

        byte[] encrypted = co.encryptShortData(key.key(), algorithm, parameter, data);
        assertArrayEquals(expected, encrypted);
        assertArrayEquals(data, co.decryptShortData(key.key(), algorithm, parameter, encrypted));
        try (Encryptor encryptor = co.getEncryptor(key.key(), algorithm, parameter);
                Decryptor decryptor = co.getDecryptor(key.key(), algorithm, parameter)) {
            assertArrayEquals(expected, streamed(encryptor, data));
            assertArrayEquals(data, streamed(decryptor, encrypted));
            // After reset the encryptor must yield the same ciphertext again, so reset returns it
            // to the starting IV.
            encryptor.reset();
            assertArrayEquals(expected, streamed(encryptor, data));
        }
        assertFalse(Arrays.equals(expected, co.encryptShortData(other.key(), algorithm, parameter, data)));
        // ECB has no IV, so only the other modes must change their output under a fresh random IV.
        if (!"ECB".equals(mode))
            assertFalse(Arrays.equals(expected, co.encryptShortData(key.key(), algorithm, parameter(mode, padding, random(iv.length)), data)));
    }

    @ParameterizedTest
    @CsvSource({"SM4, CBC", "AES, CTR", "DESede, ECB"})
    void encryptsAndDecryptsBatches(String family, String mode) throws Exception {
        COSessionKeysTest.Known key = known(co, family, keyBits(family));
        // Items are 5 bytes, 40 bytes and exactly one block; with PKCS7 in CBC or ECB the last
        // item gains a whole padding block, so SM4's 16 bytes encrypt to 32 and DESede's 8 bytes
        // to 16.
        int block = "DESede".equals(family) ? 8 : 16;
        byte[] iv = random(block), iv2 = random(block);
        byte[][] datas = {random(5), random(40), random(block)};
        AlgorithmParameterSpec parameter = parameter(mode, "PKCS7Padding", iv);
        try (ShortDataEncryptor encryptor = co.getShortDataEncryptor(key.key(), family + "_" + mode, parameter);
                ShortDataDecryptor decryptor = co.getShortDataDecryptor(key.key(), family + "_" + mode, parameter)) {
            // Each item is encrypted on its own from the same starting IV, so each must match a
            // separate JCE call rather than one continuous stream.
            byte[][] encrypted = encryptor.encrypt(datas);
            for (int i = 0; i < datas.length; i++)
                assertArrayEquals(jce(family, mode, "PKCS7Padding", key.secret(), iv, datas[i]), encrypted[i]);
            assertArrayEquals(datas, decryptor.decrypt(encrypted));
            if (!"ECB".equals(mode)) {
                // Item 1 is re-encrypted locally under a second IV, and the per-item IV array lets
                // the decryptor use iv2 for it and iv for the other two.
                encrypted[1] = jce(family, mode, "PKCS7Padding", key.secret(), iv2, datas[1]);
                assertArrayEquals(datas, decryptor.decrypt(encrypted, new byte[][] {iv, iv2, iv}));
            }
        }
    }

    @ParameterizedTest
    @CsvSource({"SM4", "AES"})
    void failsGCMWithAChangedTagOrAAD(String family) throws Exception {
        SecretKey key = known(co, family, keyBits(family)).key();
        byte[] iv = random(16), data = random(33);
        byte[] encrypted = co.encryptShortData(key, family + "_GCM", new AEADParameterSpec(iv, 128, aad), data);
        byte[] tampered = encrypted.clone();
        // The tag follows the ciphertext, so flipping the last byte changes the tag.
        tampered[tampered.length - 1] ^= 1;
        // A changed tag, a different random AAD and the changed tag fed through the streaming
        // decryptor must each fail with the same error code.
        for (Executable decrypt : new Executable[] {
                () -> co.decryptShortData(key, family + "_GCM", new AEADParameterSpec(iv, 128, aad), tampered),
                () -> co.decryptShortData(key, family + "_GCM", new AEADParameterSpec(iv, 128, random(20)), encrypted),
                () -> {
                    try (Decryptor decryptor = co.getDecryptor(key, family + "_GCM", new AEADParameterSpec(iv, 128, aad))) {
                        streamed(decryptor, tampered);
                    }
                }})
            assertEquals(0x000AFF01, assertThrows(WCSPException.class, decrypt).getErrorCode());
    }

    @Test
    void rejectsWrongIVsAlgorithmsPaddingsAndKeys() throws Exception {
        SecretKey sm4 = known(co, "SM4", 128).key(), des = known(co, "DESede", 192).key();
        // An 8-byte IV for SM4 CBC, a 16-byte IV for DESede, a 12-byte IV for SM4 GCM, the mode
        // XTS, ISO10126 padding and an IV spec for ECB are all refused as parameters, while an SM4
        // key used for AES is refused as a key.
        assertThrows(InvalidParameterException.class, () -> co.getShortDataEncryptor(sm4, "SM4_CBC", new IVParameterSpec(random(8))));
        assertThrows(InvalidParameterException.class, () -> co.getEncryptor(des, "DESede_CBC", new IVParameterSpec(random(16))));
        assertThrows(InvalidParameterException.class, () -> co.getDecryptor(sm4, "SM4_GCM", new AEADParameterSpec(random(12), 128)));
        assertThrows(InvalidParameterException.class, () -> co.getShortDataEncryptor(sm4, "SM4_XTS", null));
        assertThrows(InvalidParameterException.class, () -> co.getEncryptor(sm4, "SM4_ECB", new BlockPaddingParameterSpec("ISO10126Padding")));
        assertThrows(InvalidParameterException.class, () -> co.getEncryptor(sm4, "SM4_ECB", new IVParameterSpec(random(16))));
        assertThrows(InvalidKeyException.class, () -> co.getShortDataEncryptor(sm4, "AES_CBC", new IVParameterSpec(random(16))));
        // DESede_GCM and a 20-byte NoPadding CBC input, which is not a whole number of 16-byte
        // blocks, each fail with a WCSPException whose code is pinned.
        assertEquals(0x000A0010, assertThrows(WCSPException.class,
                () -> co.getEncryptor(des, "DESede_GCM", new AEADParameterSpec(random(8), 64))).getErrorCode());
        assertEquals(0x000A0004, assertThrows(WCSPException.class,
                () -> co.encryptShortData(sm4, "SM4_CBC", new IVParameterSpec("NoPadding", random(16)), random(20))).getErrorCode());
    }
}
