/*
 * Tests the data-protection service against results rebuilt here with BouncyCastle from the raw
 * key that KeyGenerateServiceTest.secret returns. The checks cover SM4-CBC for encrypt and
 * decrypt, ECB or CBC for the deprecated forms, and format-keeping encryption of phone, ID card,
 * bank card, IP, email, string, integer and double values, each of which must decrypt back. A
 * service made without a key ID is expected to use the key created with the data-protect template
 * and an all-zero IV. One made with a key ID and a Base64 IV uses those.
 */
package cn.com.brineza.wcspsdk.typicalservice;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.com.brineza.wcspsdk.CryptoServicePlatform;
import cn.com.brineza.wcspsdk.TestPlatforms;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.km.KMService;
import cn.com.brineza.wcspsdk.util.CertFixtures;
import cn.com.brineza.wcspsdk.util.ConversionUtils;

import java.nio.file.Path;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.fpe.FPEFF1Engine;
import org.bouncycastle.crypto.params.FPEParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LightDataServiceTest {
    @TempDir
    Path workdir;

    /**
     * SM4 in ECB mode with PKCS#7 padding. It gives the bytes that encryptDeprecated must return
     * for a service built without a key ID or IV.
     */
    static byte[] sm4Ecb(byte[] key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("SM4/ECB/PKCS7Padding", "BC");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "SM4"));
        return cipher.doFinal(data);
    }

    @Test
    void encryptsWithSm4CbcAndTheDeprecatedEcbAndCbcForms() throws Exception {
        CryptoServicePlatform platform = TestPlatforms.start(workdir);
        try {
            String keyId = KMService.getInstance(platform).createSecretKey("SM4", "TEMPLATE_DATA_PROTECT_KEY", null).keyId();
            // zero is the IV that a service built from the platform alone is expected to use. iv,
            // filled with 5s, is handed Base64-encoded to byKeyId.
            byte[] key = KeyGenerateServiceTest.secret(platform, keyId), zero = new byte[16], iv = new byte[16];
            Arrays.fill(iv, (byte) 5);
            // small is 11 bytes, which pads to one 16-byte block; large is 100 bytes, which pads
            // to 112.
            byte[] small = "13800138000".getBytes(), large = new byte[100];
            Arrays.fill(large, (byte) 'x');
            LightDataService byAlias = LightDataService.getInstance(platform);
            // byAlias depends on the template key created above; byKeyId names the key and IV
            // explicitly.
            LightDataService byKeyId = LightDataService.getInstance(platform, keyId, ConversionUtils.Data.toBase64String(iv));

            byte[] cbc = byAlias.encrypt(small);
            assertArrayEquals(CertFixtures.sm4(true, key, zero, small), cbc);
            assertArrayEquals(small, byAlias.decrypt(cbc));
            // The batch form encrypts each array on its own. The second entry, one byte long, must
            // equal a single padded CBC block under iv.
            byte[][] encs = byKeyId.encrypt(new byte[][] {small, "x".getBytes()});
            assertArrayEquals(CertFixtures.sm4(true, key, iv, "x".getBytes()), encs[1]);
            assertArrayEquals(small, byKeyId.decrypt(encs)[0]);
            assertThrows(WCSPException.class, () -> byKeyId.decrypt(cbc)); // other IV: the padding breaks

            byte[] enc = byAlias.encryptDeprecated(small);
            // For byAlias, the deprecated form matches ECB rather than CBC with the zero IV.
            assertArrayEquals(sm4Ecb(key, small), enc);
            assertArrayEquals(small, byAlias.decryptDeprecated(enc));
            // Given a key ID and an IV, the deprecated form gives the same bytes as CBC under that
            // IV, here for the 100-byte input.
            enc = byKeyId.encryptDeprecated(large);
            assertArrayEquals(CertFixtures.sm4(true, key, iv, large), enc);
            assertArrayEquals(large, byKeyId.decryptDeprecated(enc));
        } finally {
            platform.finalize();
        }
    }

    @Test
    void encryptsKeepingFormatsAndDecryptsBack() throws Exception {
        CryptoServicePlatform platform = TestPlatforms.start(workdir);
        try {
            String keyId = KMService.getInstance(platform).createSecretKey("SM4", null, null).keyId();
            byte[] key = KeyGenerateServiceTest.secret(platform, keyId);
            LightDataService service = LightDataService.getInstance(platform, keyId);
            // The phone number as digit values in radix 10, to be run through FF1 here; ff1
            // receives the 11 encrypted digits.
            byte[] digits = {1, 3, 8, 1, 2, 3, 4, 5, 6, 7, 8}, ff1 = new byte[11];
            FPEFF1Engine engine = new FPEFF1Engine(new SM4Engine());
            // FF1 over SM4 with the service's key, radix 10 and a 4-byte zero tweak. The service
            // call below, with 0 as its second argument, must give the same digits.
            engine.init(true, new FPEParameters(new KeyParameter(key), 10, new byte[4]));
            engine.processBlock(digits, 0, 11, ff1, 0);
            StringBuilder phone = new StringBuilder();
            // Each output digit is 0 to 9, so appending them gives the expected 11-character
            // string.
            for (byte digit : ff1)
                phone.append(digit);
            assertEquals(phone.toString(), service.encryptPhoneNumber("13812345678", 0));
            assertEquals("13812345678", service.decryptPhoneNumber(phone.toString(), 0));

            String id = service.encryptIDCardNumber("11010519491231002X", 1);
            // With 1 as the second argument, the middle eight characters must stay as they were
            // and the last may be X.
            assertTrue(id.matches("[0-9]{6}19491231[0-9]{3}[0-9X]") && !id.equals("11010519491231002X"), id);
            assertEquals("11010519491231002X", service.decryptIDCardNumber(id, 1));
            String card = service.encryptBankCardNumber("4111111111111111", 1);
            // The first six digits must stay and the whole number must differ.
            assertTrue(card.matches("411111[0-9]{10}") && !card.equals("4111111111111111"), card);
            assertEquals("4111111111111111", service.decryptBankCardNumber(card, 1));
            String ip = service.encryptIPAddress("10.20.30.40", 0);
            assertTrue(ip.matches("[0-9]{1,3}(\\.[0-9]{1,3}){3}") && !ip.equals("10.20.30.40"), ip);
            assertEquals("10.20.30.40", service.decryptIPAddress(ip, 0));
            String email = service.encryptEmailAddress("alice2024@example.com", 0);
            // The local part becomes nine alphanumerics, its original length, before the unchanged
            // domain.
            assertTrue(email.matches("[0-9A-Za-z]{9}@example\\.com") && !email.startsWith("alice"), email);
            assertEquals("alice2024@example.com", service.decryptEmailAddress(email, 0));
            String string = service.encryptString("Order-12345", 0);
            // The hyphen stays in place and both five-character runs remain alphanumeric.
            assertTrue(string.matches("[0-9A-Za-z]{5}-[0-9A-Za-z]{5}") && !string.equals("Order-12345"), string);
            assertEquals("Order-12345", service.decryptString(string, 0));
            int integer = service.encryptInteger(987654321);
            assertNotEquals(987654321, integer);
            assertEquals(987654321, service.decryptInteger(integer));
            double real = service.encryptDouble(2.5e10);
            // The result must be positive, share the input's binary exponent and differ from the
            // input.
            assertTrue(real > 0 && Math.getExponent(real) == Math.getExponent(2.5e10) && real != 2.5e10, String.valueOf(real));
            assertEquals(2.5e10, service.decryptDouble(real));
            // Five digits are not accepted as a phone number, so the service throws.
            assertThrows(WCSPException.class, () -> service.encryptPhoneNumber("12345", 0));
        } finally {
            platform.finalize();
        }
    }

    @Test
    void startsFromSecretAndFromAppUser(@TempDir Path other) throws Exception {
        LightDataService bySecret = LightDataService.getInstance("tenant", "app", TestPlatforms.params(workdir), "secret");
        // The two nulls leave the key ID and IV unset, so this service is expected to behave like
        // bySecret.
        LightDataService byUser = LightDataService.getInstance("tenant", "app", TestPlatforms.params(other), "user", "code", null, null);
        try {
            for (LightDataService service : new LightDataService[] {bySecret, byUser}) {
                // Neither platform has a template key yet, so encrypt must throw until the key is
                // created on the next line.
                assertThrows(WCSPException.class, () -> service.encrypt(new byte[1]));
                String keyId = KMService.getInstance(service.platform()).createSecretKey("SM4", "TEMPLATE_DATA_PROTECT_KEY", null).keyId();
                // Three zero bytes pad to one block, encrypted with SM4-CBC under the new key and
                // an all-zero IV.
                assertArrayEquals(CertFixtures.sm4(true, KeyGenerateServiceTest.secret(service.platform(), keyId), new byte[16], new byte[3]),
                        service.encrypt(new byte[3]));
            }
        } finally {
            bySecret.platform().finalize();
            byUser.platform().finalize();
        }
    }
}
