/*
 * Tests PIN-block encryption and translation, IBM 3624 offsets, weak-PIN checks, PIN conversions
 * and MACs of the FC service, recomputing each expected block or MAC locally. Before each test
 * three keys are loaded: a double-length TDES ZPK, an SM4 ZPK and a double-length TDES PVK. clear
 * decrypts a service PIN block under the TDES ZPK so it can be compared with the format0 output of
 * the base class. Blocks and MACs come back as hex ASCII text, read with text and Hex.decode.
 */
package cn.com.brineza.wcspsdk.impl.fc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.com.brineza.wcspsdk.baseservice.fc.FCService.Algorithm;
import cn.com.brineza.wcspsdk.baseservice.fc.FCService.AlgorithmPadding;
import cn.com.brineza.wcspsdk.baseservice.fc.FCService.KeyScheme;
import cn.com.brineza.wcspsdk.baseservice.fc.FCService.KeyType;
import cn.com.brineza.wcspsdk.baseservice.fc.FCService.MACType;
import cn.com.brineza.wcspsdk.baseservice.fc.FCService.PINBlockFormat;
import cn.com.brineza.wcspsdk.util.CertFixtures;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** PINs and MACs through FCService, against the ISO 9564, IBM 3624 and ANSI X9.9/X9.19 computations made here. */
class FCPinMacTest extends FCServiceTestBase {
    private static final int INVALID_PARAMETER = 0x000A0004, VERIFY_FAILED = 0x000AFF01;
    private byte[] zpk, sm4Zpk, pvk;

    @BeforeEach
    void loadKeys() throws Exception {
        zpk = load("zpk", KeyType.ZPK, KeyScheme.TDES_2, "0123456789ABCDEFFEDCBA9876543210");
        sm4Zpk = load("zpk4", KeyType.ZPK, KeyScheme.SM4, "00112233445566778899AABBCCDDEEFF");
        pvk = load("pvk", KeyType.PVK, KeyScheme.TDES_2, "1C1C1C1C1C1C1C1C2D2D2D2D2D2D2D2D");
    }

    /**
     * Only for blocks under the TDES ZPK; blocks under the SM4 key are checked by round trip
     * instead.
     */
    private byte[] clear(byte[] pinBlock) throws Exception {
        return crypt("DESede/ECB/NoPadding", zpk, null, Hex.decode(text(pinBlock)), false);
    }

    @Test
    void generateEncryptAndDecryptPins() throws Exception {
        byte[] pinBlock = fc.encryptPIN(APP, "zpk", Algorithm.TripleDES, PINBlockFormat.ANSI98withPAN, PAN, "123456");
        assertArrayEquals(format0("123456", PAN), clear(pinBlock));
        assertEquals("123456", fc.decryptPIN(APP, "zpk", Algorithm.TripleDES, PINBlockFormat.ANSI98withPAN, PAN, pinBlock));

        // The generated PIN is unknown, so it is read back with decryptPIN and then rebuilt
        // locally to check the block itself.
        byte[] generated = fc.generatePIN(6, APP, "zpk", Algorithm.TripleDES, PINBlockFormat.ANSI98withPAN, PAN);
        String pin = fc.decryptPIN(APP, "zpk", Algorithm.TripleDES, PINBlockFormat.ANSI98withPAN, PAN, generated);
        assertTrue(pin.matches("[0-9]{6}"));
        assertArrayEquals(format0(pin, PAN), clear(generated));

        // Without the PAN the block is the length 04, the digits and F fill, with no PAN XOR.
        assertArrayEquals(Hex.decode("041234FFFFFFFFFF"), clear(fc.encryptPIN(APP, "zpk", Algorithm.TripleDES,
                PINBlockFormat.ANSI98withoutPAN, PAN, "1234")));
        // PBOC30 takes no PAN; its block starts with 2 where format 0 has 0.
        assertArrayEquals(Hex.decode("241234FFFFFFFFFF"), clear(fc.encryptPIN(APP, "zpk", Algorithm.TripleDES,
                PINBlockFormat.PBOC30, null, "1234")));
        byte[] sm4Block = fc.encryptPIN(APP, "zpk4", Algorithm.SM4, PINBlockFormat.ANSI98withPAN, PAN, "8765");
        // One 16-byte SM4 block comes back as 32 hex characters.
        assertEquals(32, sm4Block.length);
        assertEquals("8765", fc.decryptPIN(APP, "zpk4", Algorithm.SM4, PINBlockFormat.ANSI98withPAN, PAN, sm4Block));

        // Decrypting with a PAN other than the one the block was built with fails as
        // INVALID_PARAMETER instead of returning wrong digits.
        assertFails(INVALID_PARAMETER, () -> fc.decryptPIN(APP, "zpk", Algorithm.TripleDES, PINBlockFormat.ANSI98withPAN,
                "6225880000000001", pinBlock));
        assertFails(INVALID_PARAMETER, () -> fc.encryptPIN(APP, "zpk", Algorithm.TripleDES, PINBlockFormat.ANSI98withPAN, PAN, "12a4"));
    }

    /** From one ZPK to another, changing the format, the PAN and the algorithm. */
    @Test
    void transformEncryptPin() throws Exception {
        // The SM4 block in PBOC30 needs no PAN; the translation adds otherPan when it builds the
        // format-0 block.
        byte[] sm4Block = fc.encryptPIN(APP, "zpk4", Algorithm.SM4, PINBlockFormat.PBOC30, null, "246810");
        String otherPan = "4123456789012345";
        byte[] translated = fc.transformEncryptPIN(APP, "zpk4", Algorithm.SM4, PINBlockFormat.PBOC30, null,
                APP, "zpk", Algorithm.TripleDES, PINBlockFormat.ANSI98withPAN, otherPan, sm4Block);
        assertArrayEquals(format0("246810", otherPan), clear(translated));
        // Same key and format, only the PAN changes, so only the PAN XOR of the block differs.
        byte[] back = fc.transformEncryptPIN(APP, "zpk", Algorithm.TripleDES, PINBlockFormat.ANSI98withPAN, otherPan,
                APP, "zpk", Algorithm.TripleDES, PINBlockFormat.ANSI98withPAN, PAN, translated);
        assertArrayEquals(format0("246810", PAN), clear(back));
    }

    /** IBM 3624: the PAN field encrypted under the PVK, decimalized, is the natural PIN; the offset is the PIN less it, modulo 10. */
    private String offset(String pin) throws Exception {
        // The PAN field is the 12 digits left of the check digit, prefixed with four zeros to one
        // 8-byte block.
        String natural = Hex.toHexString(crypt("DESede/ECB/NoPadding", pvk, null,
                Hex.decode("0000" + PAN.substring(PAN.length() - 13, PAN.length() - 1)), true));
        StringBuilder offset = new StringBuilder();
        // A hex digit A to F maps to 0 to 5 through the table; for PIN digit 4 and natural digit 7
        // the offset digit is (4 - 7 + 10) % 10 = 7. Char codes subtract like digits since both
        // are digit characters.
        for (int i = 0; i < pin.length(); i++)
            offset.append((pin.charAt(i) - "0123456789012345".charAt(Character.digit(natural.charAt(i), 16)) + 10) % 10);
        // The offset is padded with F to 12 characters; a PIN longer than 12 digits would be cut.
        return (offset + "FFFFFFFFFFFF").substring(0, 12);
    }

    @Test
    void pinOffsets() throws Exception {
        byte[] pinBlock = fc.encryptPIN(APP, "zpk", Algorithm.TripleDES, PINBlockFormat.ANSI98withPAN, PAN, "4321");
        byte[] offset = fc.calculatePINOffset(APP, "pvk", APP, "zpk", Algorithm.TripleDES, PINBlockFormat.ANSI98withPAN, PAN, pinBlock);
        assertEquals(offset("4321"), text(offset));
        assertTrue(fc.verifyPINOffset(APP, "pvk", APP, "zpk", Algorithm.TripleDES, PINBlockFormat.ANSI98withPAN, PAN, pinBlock, offset));
        byte[] other = fc.encryptPIN(APP, "zpk", Algorithm.TripleDES, PINBlockFormat.ANSI98withPAN, PAN, "43210");
        // The five-digit PIN does not match the offset of the four-digit one.
        assertFalse(fc.verifyPINOffset(APP, "pvk", APP, "zpk", Algorithm.TripleDES, PINBlockFormat.ANSI98withPAN, PAN, other, offset));

        // The old block and its offset prove the old PIN, and the new block's PIN gets its own
        // offset.
        byte[] newOffset = fc.recalculatePINOffset(APP, "pvk", APP, "zpk", Algorithm.TripleDES, PINBlockFormat.ANSI98withPAN,
                PAN, pinBlock, offset, other);
        assertEquals(offset("43210"), text(newOffset));
        // The blocks swapped: the block of "43210" does not match the offset of "4321", so this
        // fails.
        assertFails(VERIFY_FAILED, () -> fc.recalculatePINOffset(APP, "pvk", APP, "zpk", Algorithm.TripleDES,
                PINBlockFormat.ANSI98withPAN, PAN, other, offset, pinBlock));
    }

    /** Weak PINs by a list or by the built-in rules; a PIN checked and translated; a PIN's digest; a PIN block from under SM2 to under the PIK. */
    @Test
    void weakPinsHashesAndConversions() throws Exception {
        byte[] weak = fc.encryptPIN(APP, "zpk", Algorithm.TripleDES, PINBlockFormat.ANSI98withPAN, PAN, "123456");
        byte[] fine = fc.encryptPIN(APP, "zpk", Algorithm.TripleDES, PINBlockFormat.ANSI98withPAN, PAN, "135792");
        String[] list = {"888888", "135792"};
        assertTrue(fc.checkWeakPIN(APP, "zpk", Algorithm.TripleDES, PINBlockFormat.ANSI98withPAN, PAN, weak, null));
        assertFalse(fc.checkWeakPIN(APP, "zpk", Algorithm.TripleDES, PINBlockFormat.ANSI98withPAN, PAN, fine, null));
        assertTrue(fc.checkWeakPIN(APP, "zpk", Algorithm.TripleDES, PINBlockFormat.ANSI98withPAN, PAN, fine, list));

        FCServiceImpl impl = (FCServiceImpl) fc;
        // The list is id:PIN entries split by "|"; "135792" is not in it, so the PIN is translated
        // to the block without PAN.
        byte[] checked = impl.convertPinWithCheck(APP, "zpk", Algorithm.TripleDES, PINBlockFormat.ANSI98withPAN, PAN, fine,
                "001:888888|002:111111", APP, "zpk", Algorithm.TripleDES, PINBlockFormat.ANSI98withoutPAN, PAN);
        assertArrayEquals(Hex.decode("06135792FFFFFFFF"), clear(checked));
        assertFails(VERIFY_FAILED, () -> impl.convertPinWithCheck(APP, "zpk", Algorithm.TripleDES, PINBlockFormat.ANSI98withPAN,
                PAN, fine, "001:135792", APP, "zpk", Algorithm.TripleDES, PINBlockFormat.ANSI98withoutPAN, PAN));

        byte[] salt = Hex.decode("A1B2C3D4");
        // The expected digest is SHA-1 over the PIN's ASCII digits followed by the salt.
        assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(org.bouncycastle.util.Arrays.concatenate(
                "135792".getBytes(StandardCharsets.US_ASCII), salt)),
                fc.convertPinHash(APP, "zpk", Algorithm.TripleDES, PAN, PINBlockFormat.ANSI98withPAN, fine, Algorithm.SHA1, salt));

        byte[] sk = org.bouncycastle.util.Arrays.prepend(fc.generateKeyPairSM2(APP, "sk"), (byte) 4);
        byte[] pinBlock = Hex.decode("0612345FFFFFFFFF0612345FFFFFFFFF");
        // The 16-byte block is exactly one SM4 block, so NOPadding fits.
        byte[] underPik = fc.convertPinBlock(APP, "sk", APP, "zpk4", AlgorithmPadding.NOPadding, CertFixtures.sm2Encrypt(sk, pinBlock));
        assertArrayEquals(pinBlock, crypt("SM4/ECB/NoPadding", sm4Zpk, null, underPik, false));
    }

    @Test
    void macs() throws Exception {
        // data is 29 bytes; filled zero-pads it to 32, four 8-byte blocks.
        byte[] iv = Hex.decode("0102030405060708"), data = "ISO 8583 message, 30 bytes...".getBytes(StandardCharsets.US_ASCII);
        byte[] filled = Arrays.copyOf(data, 32);
        // ANSI99 expects the last CBC block over the zero-filled data with the given IV.
        byte[] cbc = crypt("DESede/CBC/NoPadding", zpk, iv, filled, true);
        byte[] xor = iv.clone();
        // XOR MAC: the IV XORed with each 8-byte block of the filled data, then encrypted once by
        // ECB.
        for (int i = 0; i < filled.length; i++)
            xor[i % 8] ^= filled[i];
        byte[] pboc = Arrays.copyOf(data, 32);
        // The PBOC30 form puts 0x80 at index 29 and zeros to 32 before X9.19.
        pboc[data.length] = (byte) 0x80;
        // Expected values line up by index with the MAC types on the next line.
        byte[][] expected = {Arrays.copyOfRange(cbc, 24, 32), x919(zpk, iv, filled), x919(zpk, iv, pboc), crypt("DESede/ECB/NoPadding", zpk, null, xor, true)};
        MACType[] types = {MACType.ANSI99, MACType.ANSI919, MACType.PBOC30, MACType.XOR};
        for (int i = 0; i < types.length; i++) {
            byte[] mac = fc.calculateMAC(APP, "zpk", Algorithm.TripleDES, types[i], iv, data);
            assertEquals(hex(expected[i]), text(mac), types[i].name());
            assertTrue(fc.verifyMAC(APP, "zpk", Algorithm.TripleDES, types[i], iv, data, mac));
            byte[] changed = data.clone();
            // Flipping one bit of the data must change each MAC type.
            changed[3] ^= 1;
            assertFalse(fc.verifyMAC(APP, "zpk", Algorithm.TripleDES, types[i], iv, changed, mac));
        }
        // The SM4 ANSI919 MAC is expected to be the last 16-byte block of SM4-CBC with a zero IV,
        // the second of the two blocks.
        byte[] sm4Cbc = crypt("SM4/CBC/NoPadding", sm4Zpk, new byte[16], filled, true);
        assertEquals(hex(Arrays.copyOfRange(sm4Cbc, 16, 32)), text(fc.calculateMAC(APP, "zpk4", Algorithm.SM4, MACType.ANSI919, new byte[16], data)));
    }
}
