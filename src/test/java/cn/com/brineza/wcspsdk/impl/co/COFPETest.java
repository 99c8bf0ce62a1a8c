/*
 * Checks COService's format-preserving encryption. Each kind of field must encrypt into a value
 * that keeps its format and decrypt back with the same key. The ff1 helper runs BouncyCastle's FF1
 * over SM4 directly, so the style-0 phone result can be compared exactly. For the other fields and
 * styles the test checks only the shape, that the value changed, and the round trip. A second test
 * expects the invalid-parameter code for inputs the format cannot hold.
 */
package cn.com.brineza.wcspsdk.impl.co;

import static cn.com.brineza.wcspsdk.impl.co.COSessionKeysTest.known;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.co.FPEDecryptor;
import cn.com.brineza.wcspsdk.baseservice.co.FPEEncryptor;

import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.fpe.FPEFF1Engine;
import org.bouncycastle.crypto.params.FPEParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.junit.jupiter.api.Test;

/** Format-preserving encryption through COService: the ciphertext keeps its format and decrypts back. */
class COFPETest extends COServiceTestBase {
    /** NIST FF1 with SM4 in radix 10, tweak 0: BouncyCastle's, outside the service. */
    private static String ff1(byte[] key, String digits) {
        // Each character becomes its numeral, so "138" turns into 1, 3, 8; the input is expected
        // to hold digits only.
        byte[] in = new byte[digits.length()], out = new byte[in.length];
        for (int i = 0; i < in.length; i++)
            in[i] = (byte)(digits.charAt(i) - '0');
        FPEFF1Engine engine = new FPEFF1Engine(new SM4Engine());
        // true selects encryption, with radix 10 and a 4-byte zero tweak; the exact match below
        // holds only if the service uses the same settings for style 0.
        engine.init(true, new FPEParameters(new KeyParameter(key), 10, new byte[4]));
        engine.processBlock(in, 0, in.length, out, 0);
        StringBuilder s = new StringBuilder();
        // Numerals are turned back into characters, so the output has as many digits as the input.
        for (byte b : out)
            s.append((char)('0' + b));
        return s.toString();
    }

    @Test
    void encryptsKeepingTheFormatAndDecrypts() throws Exception {
        COSessionKeysTest.Known key = known(co, "SM4", 128);
        // Both are opened from the same key handle inside try-with-resources, so they are closed
        // together when the test ends.
        try (FPEEncryptor encryptor = co.getFPEEncryptor(key.key()); FPEDecryptor decryptor = co.getFPEDecryptor(key.key())) {
            // style 0: every digit; a non-zero style keeps the valid area code, birth date, BIN, segments, domain
            String phone = encryptor.encryptPhoneNumber("13812345678", 0), kept = encryptor.encryptPhoneNumber("13812345678", 1);
            // Only the style-0 phone result is compared with the reference; the other styles are
            // checked by pattern.
            assertEquals(ff1(key.secret(), "13812345678"), phone);
            assertEquals("13812345678", decryptor.decryptPhoneNumber(phone, 0));
            // Style 1 keeps the leading 138 and the length of 11 digits, and the remaining digits
            // must change.
            assertTrue(kept.matches("138[0-9]{8}") && !kept.equals("13812345678"), kept);
            assertEquals("13812345678", decryptor.decryptPhoneNumber(kept, 1));

            String id = encryptor.encryptIDCardNumber("11010519491231002X", 1);
            // The first six digits may change, the middle eight are kept as they are, and the last
            // character may be a digit or X.
            assertTrue(id.matches("[0-9]{6}19491231[0-9]{3}[0-9X]") && !id.equals("11010519491231002X"), id);
            assertEquals("11010519491231002X", decryptor.decryptIDCardNumber(id, 1));

            String card = encryptor.encryptBankCardNumber("4111111111111111", 1);
            // The first six digits are kept and the other ten change.
            assertTrue(card.matches("411111[0-9]{10}") && !card.equals("4111111111111111"), card);
            assertEquals("4111111111111111", decryptor.decryptBankCardNumber(card, 1));

            String ip = encryptor.encryptIPAddress("192.168.1.20", 1);
            // The pattern keeps every octet within 0–255, so the encrypted address is still a
            // valid dotted quad.
            assertTrue(ip.matches("(25[0-5]|2[0-4][0-9]|1?[0-9]{1,2})(\\.(25[0-5]|2[0-4][0-9]|1?[0-9]{1,2})){3}") && !ip.equals("192.168.1.20"), ip);
            assertEquals("192.168.1.20", decryptor.decryptIPAddress(ip, 1));

            String email = encryptor.encryptEmailAddress("john.smith2024@example.com", 1);
            // The local part keeps its segment lengths of 4 and 9 around the dot, and the domain
            // is kept as it is.
            assertTrue(email.matches("[0-9A-Za-z]{4}\\.[0-9A-Za-z]{9}@example\\.com") && !email.startsWith("john"), email);
            assertEquals("john.smith2024@example.com", decryptor.decryptEmailAddress(email, 1));

            String string = encryptor.encryptString("Order-12345-abc", 1);
            // Separators stay in place and the segments keep their lengths of 5, 5 and 3.
            assertTrue(string.matches("[0-9A-Za-z]{5}-[0-9A-Za-z]{5}-[0-9A-Za-z]{3}") && !string.equals("Order-12345-abc"), string);
            assertEquals("Order-12345-abc", decryptor.decryptString(string, 1));

            // Integers and doubles are checked only for change and round trip; the double must
            // also keep its sign and its binary exponent.
            int integer = encryptor.encryptInteger(123456789);
            assertNotEquals(123456789, integer);
            assertEquals(123456789, decryptor.decryptInteger(integer));
            double real = encryptor.encryptDouble(-3.14159);
            assertTrue(real < 0 && Math.getExponent(real) == Math.getExponent(-3.14159) && real != -3.14159, String.valueOf(real));
            assertEquals(-3.14159, decryptor.decryptDouble(real));
        }
    }

    @Test
    void rejectsWhatTheFormatDoesNotHold() throws Exception {
        try (FPEEncryptor encryptor = co.getFPEEncryptor(known(co, "SM4", 128).key())) {
            // An 11-digit phone format cannot hold five digits, and 256 is outside an octet's
            // range.
            assertEquals(0x000A0004, assertThrows(WCSPException.class, () -> encryptor.encryptPhoneNumber("12345", 1)).getErrorCode());
            assertEquals(0x000A0004, assertThrows(WCSPException.class, () -> encryptor.encryptIPAddress("192.168.1.256", 0)).getErrorCode());
            // FF1 needs a million possible inputs: three letters and digits are too few
            assertEquals(0x000A0004, assertThrows(WCSPException.class, () -> encryptor.encryptEmailAddress("abc@example.com", 0)).getErrorCode());
        }
    }
}
