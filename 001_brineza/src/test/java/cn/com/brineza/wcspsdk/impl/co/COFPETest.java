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
        byte[] in = new byte[digits.length()], out = new byte[in.length];
        for (int i = 0; i < in.length; i++)
            in[i] = (byte)(digits.charAt(i) - '0');
        FPEFF1Engine engine = new FPEFF1Engine(new SM4Engine());
        engine.init(true, new FPEParameters(new KeyParameter(key), 10, new byte[4]));
        engine.processBlock(in, 0, in.length, out, 0);
        StringBuilder s = new StringBuilder();
        for (byte b : out)
            s.append((char)('0' + b));
        return s.toString();
    }

    private static boolean luhn(String card) {
        int sum = 0;
        for (int i = card.length() - 1, twice = 0; i >= 0; i--, twice ^= 1) {
            int d = (card.charAt(i) - '0') << twice;
            sum += d > 9 ? d - 9 : d;
        }
        return 0 == sum % 10;
    }

    private static boolean idCardValid(String id) {
        int[] weights = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++)
            sum += (id.charAt(i) - '0') * weights[i];
        return "10X98765432".charAt(sum % 11) == id.charAt(17);
    }

    @Test
    void encryptsKeepingTheFormatAndDecrypts() throws Exception {
        COSessionKeysTest.Known key = known(co, "SM4", 128);
        try (FPEEncryptor encryptor = co.getFPEEncryptor(key.key()); FPEDecryptor decryptor = co.getFPEDecryptor(key.key())) {
            String phone = encryptor.encryptPhoneNumber("13812345678", 0);
            assertEquals("138" + ff1(key.secret(), "12345678"), phone);
            assertEquals("13812345678", decryptor.decryptPhoneNumber(phone, 0));
            String phone1 = encryptor.encryptPhoneNumber("+86 138-1234-5678", 1);
            assertTrue(phone1.matches("\\+[0-9]{2} [0-9]{3}-[0-9]{4}-[0-9]{4}") && !phone1.equals("+86 138-1234-5678"), phone1);
            assertEquals("+86 138-1234-5678", decryptor.decryptPhoneNumber(phone1, 1));

            String id = encryptor.encryptIDCardNumber("11010519491231002X", 0);
            assertTrue(id.startsWith("110105") && id.matches("[0-9]{17}[0-9X]") && idCardValid(id) && !id.equals("11010519491231002X"), id);
            assertEquals("11010519491231002X", decryptor.decryptIDCardNumber(id, 0));

            String card = encryptor.encryptBankCardNumber("4111111111111111", 0);
            assertTrue(card.startsWith("411111") && card.matches("[0-9]{16}") && luhn(card) && !card.equals("4111111111111111"), card);
            assertEquals("4111111111111111", decryptor.decryptBankCardNumber(card, 0));

            String ip = encryptor.encryptIPAddress("192.168.1.20", 0);
            assertTrue(ip.matches("(25[0-5]|2[0-4][0-9]|1?[0-9]{1,2})(\\.(25[0-5]|2[0-4][0-9]|1?[0-9]{1,2})){3}") && !ip.equals("192.168.1.20"), ip);
            assertEquals("192.168.1.20", decryptor.decryptIPAddress(ip, 0));

            String email = encryptor.encryptEmailAddress("john.smith2024@example.com", 0);
            assertTrue(email.matches("[0-9A-Za-z]{4}\\.[0-9A-Za-z]{9}@example\\.com") && !email.startsWith("john"), email);
            assertEquals("john.smith2024@example.com", decryptor.decryptEmailAddress(email, 0));

            String string = encryptor.encryptString("Order-12345-abc", 0);
            assertTrue(string.matches("[0-9A-Za-z]{5}-[0-9A-Za-z]{5}-[0-9A-Za-z]{3}") && !string.equals("Order-12345-abc"), string);
            assertEquals("Order-12345-abc", decryptor.decryptString(string, 0));
            assertNotEquals(string, encryptor.encryptString("Order-12345-abc", 7));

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
            assertEquals(0x000A0004, assertThrows(WCSPException.class, () -> encryptor.encryptPhoneNumber("12345", 0)).getErrorCode());
            assertEquals(0x000A0004, assertThrows(WCSPException.class, () -> encryptor.encryptIPAddress("192.168.1.256", 0)).getErrorCode());
            // FF1 needs a million possible inputs: three letters and digits are too few
            assertEquals(0x000A0004, assertThrows(WCSPException.class, () -> encryptor.encryptEmailAddress("abc@example.com", 0)).getErrorCode());
        }
    }
}
