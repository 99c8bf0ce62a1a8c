/*
 * Checks COService digests and MACs against reference values computed here with JDK/BouncyCastle
 * primitives and the static helpers of COSessionKeysTest (random, known, hmac, cipher). Each
 * algorithm is tried up to three ways: the short-data call, a streaming object fed in pieces, and
 * for MACs the batch ShortDataMac. All of them must give the reference bytes. The 45-byte data
 * field is split at offsets that fall inside blocks, so buffering across update calls is
 * exercised. A last test lists the algorithm, parameter, length and key combinations the service
 * refuses.
 */
package cn.com.brineza.wcspsdk.impl.co;

import static cn.com.brineza.wcspsdk.impl.co.COSessionKeysTest.cipher;
import static cn.com.brineza.wcspsdk.impl.co.COSessionKeysTest.hmac;
import static cn.com.brineza.wcspsdk.impl.co.COSessionKeysTest.known;
import static cn.com.brineza.wcspsdk.impl.co.COSessionKeysTest.random;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cn.com.brineza.wcspsdk.InvalidKeyException;
import cn.com.brineza.wcspsdk.InvalidParameterException;
import cn.com.brineza.wcspsdk.baseservice.co.COService;
import cn.com.brineza.wcspsdk.baseservice.co.Digest;
import cn.com.brineza.wcspsdk.baseservice.co.IVParameterSpec;
import cn.com.brineza.wcspsdk.baseservice.co.Mac;
import cn.com.brineza.wcspsdk.baseservice.co.ShortDataMac;
import cn.com.brineza.wcspsdk.baseservice.co.SignPreprocessParameterSpec;
import cn.com.brineza.wcspsdk.util.CertFixtures;
import cn.com.brineza.wcspsdk.util.SignatureUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** Digests and MACs through COService, each against the same computation made here with the JDK/BouncyCastle. */
class CODigestMacTest extends COServiceTestBase {
    /**
     * Fresh random bytes for each test instance; 45 is a multiple of neither 8 nor 16, so the
     * NoPadding MAC cases go through the zero fill in padded().
     */
    private final byte[] data = random(45);

    /** Short data, and a stream in pieces after a reset. */
    private void assertDigest(byte[] expected, String algorithm, SignPreprocessParameterSpec parameter) throws Exception {
        // In the streaming part, the 10 bytes sent before reset must be dropped, otherwise the
        // result would differ; then 20 bytes go through update and the remaining 25 through
        // doFinal.
        assertArrayEquals(expected, co.digestShortData(algorithm, parameter, data));
        try (Digest digest = co.getDigest(algorithm, parameter)) {
            digest.update(random(10));
            digest.reset();
            digest.update(data, 0, 20);
            assertArrayEquals(expected, digest.doFinal(data, 20, data.length - 20));
        }
    }

    @ParameterizedTest
    @CsvSource({"SM3, SM3", "SHA1, SHA-1", "SHA256, SHA-256", "SHA512, SHA-512"})
    void digests(String algorithm, String jceName) throws Exception {
        // The second CSV column maps the service's algorithm names to the names the registered
        // BouncyCastle "BC" provider knows.
        assertDigest(MessageDigest.getInstance(jceName, "BC").digest(data), algorithm, null);
    }

    @Test
    void digestsWithTheSM2Preprocessing() throws Exception {
        byte[] publicKeyData = CertFixtures.rawPublicKey(CertFixtures.sm2KeyPair());
        // SM2_SM3 hashes the SM2 preprocessing of public key and data; it is checked once with the
        // overload that takes no ID and once with explicit ID bytes, with SignatureUtils as the
        // reference.
        assertDigest(SignatureUtils.sm2PreprocessSM3(publicKeyData, data), "SM2_SM3", new SignPreprocessParameterSpec(publicKeyData));
        assertDigest(SignatureUtils.sm2PreprocessSM3(publicKeyData, "alice@example.com", data), "SM2_SM3",
                new SignPreprocessParameterSpec(publicKeyData, "alice@example.com".getBytes(StandardCharsets.UTF_8)));
    }

    @ParameterizedTest
    @CsvSource({"HMAC_SM3, SM3", "HMAC_SHA1, SHA1", "HMAC_SHA256, SHA256", "HMAC_SHA512, SHA512"})
    void macsByHMAC(String algorithm, String hash) throws Exception {
        // Key handle paired with its raw secret, so hmac can recompute the expected value outside
        // the service.
        COSessionKeysTest.Known key = known(co, "Secret", 200);
        assertArrayEquals(hmac(hash, key.secret(), data), co.macShortData(key.key(), algorithm, data));
        try (Mac mac = co.getMac(key.key(), algorithm)) {
            mac.update(data, 0, 30);
            assertArrayEquals(hmac(hash, key.secret(), data), mac.doFinal(data, 30, data.length - 30));
        }
        try (ShortDataMac mac = co.getShortDataMac(key.key(), algorithm)) {
            // The batch call returns one MAC for each input, in input order.
            byte[][] macs = mac.mac(new byte[][] {data, DATA_2});
            assertArrayEquals(hmac(hash, key.secret(), data), macs[0]);
            assertArrayEquals(hmac(hash, key.secret(), DATA_2), macs[1]);
        }
    }

    /**
     * Exactly 16 bytes, one SM4 block or two DES blocks, so NoPadding leaves it as it is while
     * PKCS7 adds a whole extra block.
     */
    private static final byte[] DATA_2 = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);

    /** PKCS7, or zero fill without padding, as the banking MACs do. */
    private static byte[] padded(byte[] data, int block, String padding) {
        // Rounds up to the next block strictly above the length: 45 with block 16 gives 48, and 16
        // gives 32.
        int length = (data.length / block + 1) * block;
        if ("NoPadding".equals(padding))
            return Arrays.copyOf(data, 0 == data.length % block ? data.length : length);
        byte[] padded = Arrays.copyOf(data, length);
        // Each PKCS7 pad byte holds the pad count: 45 with block 16 gets three bytes of 3, and 16
        // gets sixteen bytes of 16.
        Arrays.fill(padded, data.length, length, (byte) (length - data.length));
        return padded;
    }

    /** SM4_MAC: the last block of SM4-CBC; MAC_ISO8583: ANSI X9.19, DES-CBC under K1, then D(K2), E(K3 or K1). */
    private static byte[] expectedMac(String algorithm, byte[] key, byte[] iv, String padding, byte[] data) throws Exception {
        if ("SM4_MAC".equals(algorithm)) {
            // SM4_MAC reference: CBC-encrypt the padded data under key and IV and keep only the
            // last 16-byte block.
            byte[] cbc = cipher("SM4/CBC/NoPadding", Cipher.ENCRYPT_MODE, key, iv, padded(data, 16, padding));
            return Arrays.copyOfRange(cbc, cbc.length - 16, cbc.length);
        }
        // MAC_ISO8583 reference: DES-CBC under key bytes 0–8, then the last block is decrypted
        // with bytes 8–16 and encrypted with bytes 16–24 for a 24-byte key, or with bytes 0–8
        // again for a 16-byte key.
        byte[] cbc = cipher("DES/CBC/NoPadding", Cipher.ENCRYPT_MODE, Arrays.copyOf(key, 8), iv, padded(data, 8, padding));
        byte[] mac = cipher("DES/ECB/NoPadding", Cipher.DECRYPT_MODE, Arrays.copyOfRange(key, 8, 16), null,
                Arrays.copyOfRange(cbc, cbc.length - 8, cbc.length));
        return cipher("DES/ECB/NoPadding", Cipher.ENCRYPT_MODE, Arrays.copyOfRange(key, 24 == key.length ? 16 : 0, 24 == key.length ? 24 : 8), null, mac);
    }

    @ParameterizedTest
    @CsvSource({"SM4_MAC, SM4, 128, PKCS7Padding", "SM4_MAC, SM4, 128, NoPadding",
            "MAC_ISO8583, DESede, 128, NoPadding", "MAC_ISO8583, DESede, 192, PKCS7Padding"})
    void macsByBlockCipher(String algorithm, String keyAlgorithm, int keyBits, String padding) throws Exception {
        COSessionKeysTest.Known key = known(co, keyAlgorithm, keyBits);
        // The block size follows the key algorithm, 16 for SM4 and 8 for DESede, and the IVs are
        // drawn to that length.
        int block = "SM4".equals(keyAlgorithm) ? 16 : 8;
        byte[] iv = random(block), iv2 = random(block);
        IVParameterSpec parameter = new IVParameterSpec(padding, iv);
        // Computed once with iv and reused for the short-data call, the stream and the first batch
        // entry, so all three paths must agree.
        byte[] expected = expectedMac(algorithm, key.secret(), iv, padding, data);
        assertArrayEquals(expected, co.macShortData(key.key(), algorithm, parameter, data));
        try (Mac mac = co.getMac(key.key(), algorithm, parameter)) {
            // The split at 11 lies inside the first block for both block sizes.
            mac.update(data, 0, 11);
            assertArrayEquals(expected, mac.doFinal(data, 11, data.length - 11));
        }
        try (ShortDataMac mac = co.getShortDataMac(key.key(), algorithm, parameter)) {
            byte[][] macs = mac.mac(new byte[][] {data, DATA_2});
            assertArrayEquals(expected, macs[0]);
            assertArrayEquals(expectedMac(algorithm, key.secret(), iv, padding, DATA_2), macs[1]);
            // This overload pairs iv2 with data and iv with DATA_2, so each MAC must use its own
            // IV rather than the one in the parameter.
            macs = mac.mac(new byte[][] {data, DATA_2}, new byte[][] {iv2, iv});
            assertArrayEquals(expectedMac(algorithm, key.secret(), iv2, padding, data), macs[0]);
            assertArrayEquals(expectedMac(algorithm, key.secret(), iv, padding, DATA_2), macs[1]);
        }
    }

    @Test
    void rejectsWrongAlgorithmsParametersAndKeys() throws Exception {
        COSessionKeysTest.Known sm4 = known(co, "SM4", 128);
        byte[] publicKeyData = CertFixtures.rawPublicKey(CertFixtures.sm2KeyPair());
        // Refused as parameter errors: MD5, SM3 given a preprocessing parameter, SM2_SM3 without a
        // public key, and short-data digesting of 4097 bytes.
        assertThrows(InvalidParameterException.class, () -> co.digestShortData("MD5", data));
        assertThrows(InvalidParameterException.class, () -> co.getDigest("SM3", new SignPreprocessParameterSpec(publicKeyData)));
        assertThrows(InvalidParameterException.class, () -> co.getDigest("SM2_SM3"));
        assertThrows(InvalidParameterException.class, () -> co.digestShortData("SHA256", new byte[4097]));
        assertThrows(InvalidParameterException.class, () -> co.macShortData(sm4.key(), "HMAC_MD5", data));
        // HMAC accepts no IV parameter, and SM4_MAC refuses an 8-byte IV; a PKCS7 SM4 MAC over
        // 4096 bytes is refused as too long for short data.
        assertThrows(InvalidParameterException.class,
                () -> co.getMac(sm4.key(), "HMAC_SM3", new IVParameterSpec(random(16))));
        assertThrows(InvalidParameterException.class,
                () -> co.getShortDataMac(sm4.key(), "SM4_MAC", new IVParameterSpec(random(8))));
        assertThrows(InvalidParameterException.class,
                () -> co.macShortData(sm4.key(), "SM4_MAC", new IVParameterSpec("PKCS7Padding", random(16)), new byte[4096]));
        // Here the algorithm and IV are valid for MAC_ISO8583 but the key is SM4, so the failure
        // is reported as a key error rather than a parameter error.
        assertThrows(InvalidKeyException.class,
                () -> co.getShortDataMac(sm4.key(), "MAC_ISO8583", new IVParameterSpec(random(8))));
    }
}
