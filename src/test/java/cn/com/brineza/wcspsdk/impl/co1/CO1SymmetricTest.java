/*
 * Compares each CO1 symmetric operation with BouncyCastle or JCE doing the same work on the raw
 * session-key bytes. Before each test an SM4_CBC session key is generated wrapped under an outside
 * SM2 key, and BouncyCastle's SM2Engine unwraps it into keyBytes, so both sides share one key. The
 * tests then match SM3 digests, SM4 ECB and CBC ciphertexts, CBC-MACs and the FF1 output byte for
 * byte, in short, batch and streamed forms. The other format-preserving encodings are only
 * round-tripped.
 */
package cn.com.brineza.wcspsdk.impl.co1;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.com.brineza.wcspsdk.InvalidParameterException;
import cn.com.brineza.wcspsdk.baseservice.co.BlockPaddingParameterSpec;
import cn.com.brineza.wcspsdk.baseservice.co.Decryptor;
import cn.com.brineza.wcspsdk.baseservice.co.Digest;
import cn.com.brineza.wcspsdk.baseservice.co.Encryptor;
import cn.com.brineza.wcspsdk.baseservice.co.FPEDecryptor;
import cn.com.brineza.wcspsdk.baseservice.co.FPEEncryptor;
import cn.com.brineza.wcspsdk.baseservice.co.IVParameterSpec;
import cn.com.brineza.wcspsdk.baseservice.co.KeyPair;
import cn.com.brineza.wcspsdk.baseservice.co.Mac;
import cn.com.brineza.wcspsdk.baseservice.co.SessionKey;
import cn.com.brineza.wcspsdk.util.CertFixtures;
import cn.com.brineza.wcspsdk.util.ConversionUtils;
import cn.com.brineza.wcspsdk.util.KeyUtils;


import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.fpe.FPEFF1Engine;
import org.bouncycastle.crypto.macs.CBCBlockCipherMac;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.params.FPEParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.jcajce.provider.asymmetric.util.ECUtil;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** SM4 session keys, SM3, SM4 ECB/CBC, SM4_MAC and FPE of the CO1 service, against BouncyCastle with the same key bytes. */
class CO1SymmetricTest extends CO1ServiceTestBase {
    /**
     * Field initializers run per test instance, so data and iv are new in every test.
     */
    private final byte[] data = co1Random(100), iv = co1Random(16);
    private SessionKey key;
    private byte[] keyBytes;

    private static byte[] co1Random(int length) {
        byte[] random = new byte[length];
        new java.security.SecureRandom().nextBytes(random);
        return random;
    }

    /** A session key wrapped under an outside SM2 key, whose bytes are unwrapped here. */
    @BeforeEach
    void sessionKey() throws Exception {
        java.security.KeyPair outside = CertFixtures.sm2KeyPair();
        key = co.generateSessionKey("SM4_CBC", KeyUtils.createPublicKey("SM2", CertFixtures.rawPublicKey(outside)));
        // 164 bytes of overhead plus the 16 key bytes.
        assertEquals(164 + 16, key.getWrapped().length);
        byte[] wrapped = ConversionUtils.SM2CipherData.fromGMT0016(key.getWrapped());
        // The layout fromGMT0016 produced is read in C1C3C2 order, leaving the 16 raw key bytes
        // after decryption.
        SM2Engine sm2 = new SM2Engine(SM2Engine.Mode.C1C3C2);
        sm2.init(false, ECUtil.generatePrivateKeyParameter(outside.getPrivate()));
        keyBytes = sm2.processBlock(wrapped, 0, wrapped.length);
    }

    /**
     * Reference ciphertext: PKCS7 padding in both modes; ECB takes no IV and CBC uses the test's
     * iv.
     */
    private byte[] jce(String mode, int op, byte[] input) throws Exception {
        Cipher cipher = Cipher.getInstance("SM4/" + mode + "/PKCS7Padding", BC);
        if ("ECB".equals(mode))
            cipher.init(op, new SecretKeySpec(keyBytes, "SM4"));
        else
            cipher.init(op, new SecretKeySpec(keyBytes, "SM4"), new IvParameterSpec(iv));
        return cipher.doFinal(input);
    }

    @Test
    void sessionKeysWrapUnderAnSM2KeyAndImportWithItsPrivateKey() throws Exception {
        KeyPair keyPair = co.generateKeyPair("SM2", "SIGN", "kek");
        // Each algorithm must import to a key that encrypts exactly like the generated one; the
        // algorithm name labels a failing assertion.
        for (String algorithm : new String[] { "SM4_ECB", "SM4_CBC", "SM4_MAC" }) {
            SessionKey wrapped = co.generateSessionKey(algorithm, keyPair.publicKey());
            SessionKey imported = co.importSessionKey(algorithm, wrapped.getWrapped(), keyPair.privateKey());
            assertArrayEquals(co.encryptShortData(wrapped, data), co.encryptShortData(imported, data), algorithm);
        }
        // SM4 with no mode is not a valid session-key algorithm.
        assertThrows(InvalidParameterException.class, () -> co.generateSessionKey("SM4", keyPair.publicKey()));
    }

    @Test
    void digestsSM3ShortAndStreamed() throws Exception {
        SM3Digest sm3 = new SM3Digest();
        byte[] expected = new byte[32];
        sm3.update(data, 0, data.length);
        sm3.doFinal(expected, 0);
        // The short-data digest must equal BouncyCastle's SM3 of the same 100 bytes.
        assertArrayEquals(expected, co.digestShortData("SM3", data));
        Digest digest = co.getDigest("SM3");
        digest.update(data, 0, 30);
        assertArrayEquals(expected, digest.doFinal(data, 30, 70));
        // 1024 bytes exceed the short-data limit for digests.
        assertThrows(InvalidParameterException.class, () -> co.digestShortData("SM3", new byte[1024]));
    }

    @Test
    void encryptsAndDecryptsSM4EcbAndCbcShortAndStreamed() throws Exception {
        byte[] ecb = jce("ECB", Cipher.ENCRYPT_MODE, data), cbc = jce("CBC", Cipher.ENCRYPT_MODE, data);
        assertArrayEquals(ecb, co.getShortDataEncryptor(key, "SM4_ECB", new BlockPaddingParameterSpec("PKCS7Padding")).encrypt(data));
        // ECB decrypt with null parameters still strips the padding, so null means PKCS7 here.
        assertArrayEquals(data, co.getShortDataDecryptor(key, "SM4_ECB", null).decrypt(ecb));
        assertArrayEquals(cbc, co.getShortDataEncryptor(key, "SM4_CBC", new IVParameterSpec(iv)).encrypt(data));
        assertArrayEquals(data, co.getShortDataDecryptor(key, "SM4_CBC", new IVParameterSpec(iv)).decrypt(cbc));
        Encryptor encryptor = co.getEncryptor(key, "SM4_CBC", new IVParameterSpec(iv));
        assertArrayEquals(cbc, org.bouncycastle.util.Arrays.concatenate(encryptor.update(data, 0, 40), encryptor.doFinal(data, 40, 60)));
        Decryptor decryptor = co.getDecryptor(key, "SM4_CBC", new IVParameterSpec(iv));
        // 100 bytes with PKCS7 padding encrypt to 112, seven blocks, so the decryptor is fed 40
        // bytes and then 72.
        assertArrayEquals(data, org.bouncycastle.util.Arrays.concatenate(decryptor.update(cbc, 0, 40), decryptor.doFinal(cbc, 40, 72)));

        // 1023 bytes is accepted and 1024 rejected; with null parameters the output still equals
        // the PKCS7 JCE result.
        assertArrayEquals(jce("ECB", Cipher.ENCRYPT_MODE, new byte[1023]), co.encryptShortData(key, "SM4_ECB", null, new byte[1023]));
        assertEquals("Input data is too long", assertThrows(InvalidParameterException.class,
                () -> co.getShortDataEncryptor(key, "SM4_ECB", null).encrypt(new byte[1024])).getMessage());
    }

    @Test
    void macsSM4ShortBatchAndStreamed() throws Exception {
        // Reference is BouncyCastle's CBC-MAC over SM4 with a 128-bit output and PKCS7 padding.
        byte[] expected = sm4Mac(iv, data);
        assertArrayEquals(expected, co.getShortDataMac(key, "SM4_MAC", new IVParameterSpec(iv)).mac(data));
        Mac mac = co.getMac(key, "SM4_MAC", new IVParameterSpec(iv));
        mac.update(data, 0, 50);
        assertArrayEquals(expected, mac.doFinal(data, 50, 50));

        // In the batch form each message pairs with the IV at the same index, not with the spec's
        // IV, and the loop checks every pair against its own reference.
        byte[][] datas = { data, "second".getBytes(), new byte[32] }, ivs = { new byte[16], iv, co1Random(16) };
        byte[][] macs = co.getShortDataMac(key, "SM4_MAC", new IVParameterSpec(iv)).mac(datas, ivs);
        assertEquals(3, macs.length);
        for (int i = 0; i < 3; i++)
            assertArrayEquals(sm4Mac(ivs[i], datas[i]), macs[i]);
    }

    private byte[] sm4Mac(byte[] macIv, byte[] macData) {
        // 128 is the MAC size in bits, which matches the 16-byte output buffer.
        CBCBlockCipherMac sm4Mac = new CBCBlockCipherMac(new SM4Engine(), 128, new PKCS7Padding());
        sm4Mac.init(new ParametersWithIV(new KeyParameter(keyBytes), macIv));
        byte[] out = new byte[16];
        sm4Mac.update(macData, 0, macData.length);
        sm4Mac.doFinal(out, 0);
        return out;
    }

    @Test
    void encryptsAndDecryptsKeepingTheFormat() throws Exception {
        FPEEncryptor encryptor = co.getFPEEncryptor(key);
        FPEDecryptor decryptor = co.getFPEDecryptor(key);
        // The digits of 13812345678 as byte values 0 to 9, the input shape FF1 takes with radix
        // 10.
        byte[] digits = { 1, 3, 8, 1, 2, 3, 4, 5, 6, 7, 8 }, ff1 = new byte[11];
        FPEFF1Engine engine = new FPEFF1Engine(new SM4Engine());
        // FF1 over SM4 with radix 10 and a 4-byte tweak gives the expected phone-number output.
        engine.init(true, new FPEParameters(new KeyParameter(keyBytes), 10, new byte[4]));
        engine.processBlock(digits, 0, 11, ff1, 0);
        StringBuilder phone = new StringBuilder();
        // Each output digit is appended as its decimal value, so the result is again an 11-digit
        // string.
        for (byte digit : ff1)
            phone.append(digit);
        assertEquals(phone.toString(), encryptor.encryptPhoneNumber("13812345678", 0));
        assertEquals("13812345678", decryptor.decryptPhoneNumber(phone.toString(), 0));
        String id = encryptor.encryptIDCardNumber("11010519491231002X", 0), card = encryptor.encryptBankCardNumber("4111111111111111", 0),
                ip = encryptor.encryptIPAddress("192.168.1.20", 0), email = encryptor.encryptEmailAddress("john.smith@example.com", 0),
                string = encryptor.encryptString("Order-12345-abc", 1);
        int integer = encryptor.encryptInteger(123456789);
        double real = encryptor.encryptDouble(-3.14159);
        // These encodings have no reference, so they are only checked to change the value and to
        // round-trip below.
        assertTrue(!id.equals("11010519491231002X") && !card.equals("4111111111111111") && !ip.equals("192.168.1.20")
                && !email.equals("john.smith@example.com") && !string.equals("Order-12345-abc") && 123456789 != integer && -3.14159 != real);
        assertEquals("11010519491231002X", decryptor.decryptIDCardNumber(id, 0));
        assertEquals("4111111111111111", decryptor.decryptBankCardNumber(card, 0));
        assertEquals("192.168.1.20", decryptor.decryptIPAddress(ip, 0));
        assertEquals("john.smith@example.com", decryptor.decryptEmailAddress(email, 0));
        assertEquals("Order-12345-abc", decryptor.decryptString(string, 1));
        assertEquals(123456789, decryptor.decryptInteger(integer));
        // An exact double match is required after decryption.
        assertEquals(-3.14159, decryptor.decryptDouble(real));
    }
}
