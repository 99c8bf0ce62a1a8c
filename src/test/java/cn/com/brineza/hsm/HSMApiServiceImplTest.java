/*
 * Drives HSMApiServiceImpl end to end and compares its outputs with values computed independently
 * through BouncyCastle and the JCE. start builds one shared service from ini and weak-PIN files it
 * writes, and reaches the service's FC instance by reflection. It then loads the keys the tests
 * use: each symmetric key is generated inside the HSM and exported under an SM2 key pair of the
 * test, so the test knows its value. With those values it recomputes MACs, PIN blocks, card keys
 * and ciphertexts, using helpers for KCVs, cipher calls, X9.19 MACs and key diversification.
 */
package cn.com.brineza.hsm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.com.brineza.hsm.service.impl.HSMApiServiceImpl;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.fc.FCService;
import cn.com.brineza.wcspsdk.util.CertFixtures;
import cn.com.brineza.wcspsdk.util.SignatureUtils;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.macs.ISO9797Alg3Mac;
import org.bouncycastle.crypto.paddings.ISO7816d4Padding;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithID;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.signers.PlainDSAEncoding;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.pkcs.RSAPublicKey;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The HSM API built from an ini file the test writes, on the stand-in. Symmetric keys reach the HSM
 * through HSM_GenWorkKeyAndExport under an SM2 key pair of the test, which so learns their values; the
 * HSM's own SM2 and RSA key pairs are made through its FC service. Results are checked against
 * BouncyCastle/JDK computations or round trips.
 */
class HSMApiServiceImplTest {
    /**
     * APP is the application id in every call. PAN has 16 digits, and the PIN and CVN tests take
     * fixed slices of it.
     */
    static final String APP = "app", PAN = "6225881234567890";

    @TempDir
    static Path dir;
    static HSMApiServiceImpl hsm;
    static FCService fc;
    /**
     * The test's own SM2 key pair; work keys exported under its public key can be decrypted here.
     */
    static KeyPair loader;
    /**
     * Key values learnt at load time. zmk wraps exported keys, zak makes MACs, zpk and zpkSm4
     * protect PIN blocks, zek and zekSm4 encrypt data, and mdk is the master for card key
     * derivation.
     */
    static byte[] zmk, zak, zpk, zpkSm4, zek, zekSm4, mdk;
    /**
     * Hex public key of the HSM's SM2 pair "sm2", without the leading 04 byte, which the tests put
     * back where they need it.
     */
    static String sm2PublicKey;

    @BeforeAll
    static void start() throws Exception {
        // The ini supplies url, tenant, app id and secret. The weak-PIN file lists two PINs, and
        // the check tests use 135790.
        Path ini = Files.write(dir.resolve("hsm.ini"), List.of("url = https://127.0.0.1:8443", "tenantId=tenant", "appid=app", "Secret=secret"));
        Path weakPins = Files.write(dir.resolve("weak.conf"), List.of("001=135790", "002=246800"));
        hsm = new HSMApiServiceImpl(ini.toString(), dir.toString(), weakPins.toString());
        // fcService is private in HSMApiServiceImpl, so reflection is the test's route to the FC
        // instance that creates the HSM's SM2 and RSA key pairs.
        Field field = HSMApiServiceImpl.class.getDeclaredField("fcService");
        field.setAccessible(true);
        fc = (FCService) field.get(hsm);
        loader = CertFixtures.sm2KeyPair();
        // All keys are loaded before any test runs. pvk's value is never needed, because PIN
        // offsets are only checked through the HSM by alias.
        zmk = load("zmk", "X", "2");
        zak = load("zak", "X", "3");
        zpk = load("zpk", "X", "4");
        zpkSm4 = load("zpkSm4", "S", "4");
        load("pvk", "X", "6");
        zek = load("zek", "X", "A");
        zekSm4 = load("zekSm4", "S", "A");
        mdk = load("mdk", "X", "2");
        sm2PublicKey = Hex.toHexString(fc.generateKeyPairSM2(APP, "sm2"));
    }

    /** A new key stored in the HSM, exported under the loader's public key; checked by its KCV. */
    static byte[] load(String alias, String scheme, String keyType) throws Exception {
        // Output 1 is the new key encrypted under the loader's SM2 public key, and output 2 is its
        // KCV; the tests afterwards address the key by alias.
        List<String> out = hsm.HSM_GenWorkKeyAndExport(APP, alias, scheme, keyType, Hex.toHexString(CertFixtures.rawPublicKey(loader)), true, "0");
        // Output 1 lacks the leading 04 byte of the ciphertext's point, so it is put back before
        // BouncyCastle decrypts.
        byte[] key = CertFixtures.sm2Decrypt(loader, Hex.decode("04" + out.get(1)));
        // A KCV mismatch stops start, so no test runs with a key value the test has wrong.
        assertEquals(kcv(key, scheme.equals("S")), out.get(2));
        return key;
    }

    static String kcv(byte[] key, boolean sm4) throws Exception {
        // KCV: a zero block encrypted in ECB mode (16 bytes for SM4, 8 for 3DES), cut to its first
        // 8 bytes and printed as 16 upper-case hex digits.
        return hex(Arrays.copyOf(crypt(sm4 ? "SM4/ECB/NoPadding" : "DESede/ECB/NoPadding", key, null, new byte[sm4 ? 16 : 8], true), 8));
    }

    static String hex(byte[] data) {
        return Hex.toHexString(data).toUpperCase();
    }

    /** JCE with BouncyCastle; a DESede key of 16 bytes is K1 K2 K1. */
    static byte[] crypt(String transformation, byte[] key, byte[] iv, byte[] data, boolean encrypt) throws Exception {
        String algorithm = transformation.substring(0, transformation.indexOf('/'));
        // Example: 16 bytes K1 K2 become 24 bytes K1 K2 K1, the three-part key that the JCE DESede
        // cipher takes.
        if (16 == key.length && algorithm.equals("DESede"))
            key = org.bouncycastle.util.Arrays.concatenate(key, Arrays.copyOf(key, 8));
        // The provider is requested by name, so BouncyCastle must be registered with the JCE
        // before the tests run; SM4 and SM3 come from it.
        Cipher cipher = Cipher.getInstance(transformation, "BC");
        int mode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
        // A null IV selects the initialization without parameters, which is the form the ECB
        // transformations need.
        if (null == iv)
            cipher.init(mode, new SecretKeySpec(key, algorithm));
        else
            cipher.init(mode, new SecretKeySpec(key, algorithm), new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }

    static byte[] des(byte[] key, byte[] data) throws Exception {
        return crypt("DESede/ECB/NoPadding", key, null, data, true);
    }

    /** ANSI X9.19 (zero IV), with ISO 9797-1 padding method 2 where asked. */
    static byte[] x919(byte[] key, byte[] data, boolean pad) {
        // ISO9797Alg3Mac over DES with a double-length key gives the X9.19 MAC. The padded form
        // appends 80 and then zero bytes, and is the form the ARQC and card MAC tests use.
        ISO9797Alg3Mac mac = pad ? new ISO9797Alg3Mac(new DESEngine(), new ISO7816d4Padding()) : new ISO9797Alg3Mac(new DESEngine());
        mac.init(new KeyParameter(key));
        mac.update(data, 0, data.length);
        byte[] out = new byte[8];
        mac.doFinal(out, 0);
        return out;
    }

    /** PBOC diversification of a double-length key: the factor (8 bytes, or the ATC) and its complement, zero-filled on the left. */
    static byte[] derive(byte[] key, byte[] factor) throws Exception {
        byte[] left = new byte[8], right = new byte[8];
        // Factor bytes are copied right-aligned into left, and their complements into right;
        // unfilled leading bytes stay 00 in both. The factor must be at most 8 bytes. Example: ATC
        // 0012 gives left 000000000000 0012 and right 000000000000 FFED, while an 8-byte PAN fills
        // both halves completely.
        for (int i = 1; i <= factor.length; i++)
            right[8 - i] = (byte) ~(left[8 - i] = factor[factor.length - i]);
        // Each half is 3DES-encrypted under the master key, and the two results together form the
        // 16-byte derived key.
        return org.bouncycastle.util.Arrays.concatenate(des(key, left), des(key, right));
    }

    /** An ISO 9564 format 0 PIN block of 6 digits under a 3DES ZPK, as the HSM gives it. */
    static String pinBlock(String pin) throws Exception {
        // Every 6-digit PIN under zpk in format 01 must give the first output 08, as in
        // encryptsDecryptsAndGeneratesPins.
        List<String> out = hsm.HSM_EncryptPIN(APP, "zpk", "1", "01", "6", pin, PAN, "0");
        assertEquals("08", out.get(0));
        return out.get(1);
    }

    @Test
    void startsFromItsIniFileAndChecksPinsAgainstTheWeakPinList() throws Exception {
        // 135790 is on the weak list written by start and 135791 is not; an empty PIN is refused
        // outright.
        assertTrue(hsm.HSM_PinBlock_Check("135790"));
        assertFalse(hsm.HSM_PinBlock_Check("135791"));
        assertThrows(IllegalArgumentException.class, () -> hsm.HSM_PinBlock_Check(""));
        // the shipped ini/hsmapi.ini and ini/weakpin.conf
        HSMApiServiceImpl byDefault = new HSMApiServiceImpl(null, dir.resolve("default").toString());
        // 32 random bytes come back as 64 hex characters.
        assertEquals(64, byDefault.HSM_GenRandomData("32").get(0).length());
        // For the service built from its default files, 123456 is reported as listed, while
        // 135790, listed for the main service, is not.
        assertTrue(byDefault.HSM_PinBlock_Check("123456"));
        assertFalse(byDefault.HSM_PinBlock_Check("135790"));
    }

    @Test
    void generatesSymmetricKeysTemporaryAndStored() throws Exception {
        // Without an alias the key is only returned: outputs 1 and 2 are the key under zmk with an
        // X prefix, and its 3DES KCV.
        List<String> temporary = hsm.HSM_GenSymKey(APP, "zmk", APP, "", "4", "2", "1", "1", "0");
        assertTrue(temporary.get(0).startsWith("X") && temporary.get(1).startsWith("X"));
        byte[] key = crypt("DESede/ECB/NoPadding", zmk, null, Hex.decode(temporary.get(1).substring(1)), false);
        assertEquals(kcv(key, false), temporary.get(2));
        // Here the KCV is in SM4 form while the wrapping under zmk is still 3DES, so the key is
        // unwrapped with DESede and checked with kcv(key, true).
        List<String> stored = hsm.HSM_GenSymKey(APP, "zmk", APP, "generated", "A", "2", "2", "2", "0");
        key = crypt("DESede/ECB/NoPadding", zmk, null, Hex.decode(stored.get(1).substring(1)), false);
        assertEquals(kcv(key, true), stored.get(2));
        // Exporting the stored key under zmk reproduces the wrapped key and KCV returned at
        // generation.
        assertEquals(stored.subList(1, 3), hsm.HSM_ExportSymKey(APP, "zmk", APP, "generated", "A", "2"));
    }

    @Test
    void importsAndExportsSymmetricKeys() throws Exception {
        byte[] key = Hex.decode("0123456789ABCDEFFEDCBA9876543210");
        // The test wraps a known key under zmk itself, adding the X prefix the service expects.
        String byZmk = "X" + hex(des(zmk, key));
        assertEquals(1, hsm.HSM_ImportSymKey(APP, "zmk", APP, "imported", "A", byZmk, kcv(key, false), "1", "2", "0").size());
        assertEquals(List.of(byZmk, kcv(key, false)), hsm.HSM_ExportSymKey(APP, "zmk", APP, "imported", "A", "1"));
        // A zero KCV does not match the key, so the import is refused with WCSPException.
        assertThrows(WCSPException.class,
                () -> hsm.HSM_ImportSymKey(APP, "zmk", APP, "imported", "A", byZmk, "0000000000000000", "1", "2", "0"));
    }

    @Test
    void generatesAndImportsWorkKeysUnderSm2() throws Exception {
        // The test decrypts the exported key to learn its value, then checks it against the SM4
        // KCV.
        List<String> generated = hsm.HSM_GenWorkKeyAndExport(APP, "", "S", "A", Hex.toHexString(CertFixtures.rawPublicKey(loader)), false, "0");
        byte[] key = CertFixtures.sm2Decrypt(loader, Hex.decode("04" + generated.get(1)));
        assertEquals(kcv(key, true), generated.get(2));
        // The same key is then wrapped under the HSM's own SM2 public key and imported as workKey,
        // with its SM4 KCV.
        String byPk = hex(CertFixtures.sm2Encrypt(Hex.decode("04" + sm2PublicKey), key));
        List<String> imported = hsm.HSM_ConvertWorkKeyAndImport(APP, "sm2", APP, "workKey", "S", "A", byPk, kcv(key, true), true, "0");
        assertEquals(kcv(key, true), imported.get(1));
        // Exporting workKey under zmk must give the test's own 3DES ECB encryption of the key once
        // the X prefix is stripped.
        assertEquals(hex(crypt("DESede/ECB/NoPadding", zmk, null, key, true)),
                hsm.HSM_ExportSymKey(APP, "zmk", APP, "workKey", "A", "2").get(0).substring(1));
        assertThrows(WCSPException.class,
                () -> hsm.HSM_ConvertWorkKeyAndImport(APP, "sm2", APP, "workKey", "S", "A", byPk, "0000000000000000", true, "0"));
    }

    @Test
    void generatesAndVerifiesMacs() throws Exception {
        String data = "0123456789ABCDEF0011223344556677";
        // The data is 16 bytes, exactly two DES blocks, with a zero IV, so the MAC must equal
        // BouncyCastle's unpadded X9.19 result.
        List<String> mac = hsm.HSM_GenMAC(APP, "zak", "1", "2", "3", "0000000000000000", "16", data);
        assertEquals(hex(x919(zak, Hex.decode(data), false)), mac.get(0));
        // Verification answers 0 for a match and 1 for changed data, rather than throwing.
        assertEquals(List.of("0"), hsm.HSM_VerifyMAC(APP, "zak", "1", "2", "3", "0000000000000000", "16", data, mac.get(0)));
        assertEquals(List.of("1"), hsm.HSM_VerifyMAC(APP, "zak", "1", "2", "3", "0000000000000000", "16", data.replace('0', '1'), mac.get(0)));
    }

    @Test
    void encryptsDecryptsAndGeneratesPins() throws Exception {
        // The 7-digit PIN with length 6 is cut to 135792. The clear block must be 06135792FFFFFFFF
        // XORed with 0000 plus 588123456789, the PAN without its first three digits and its last
        // digit.
        List<String> encrypted = hsm.HSM_EncryptPIN(APP, "zpk", "1", "01", "6", "1357924", PAN, "1");
        byte[] clear = crypt("DESede/ECB/NoPadding", zpk, null, Hex.decode(encrypted.get(1)), false);
        byte[] expected = Hex.decode("06135792FFFFFFFF");
        byte[] panField = Hex.decode("0000" + PAN.substring(3, 15));
        for (int i = 0; i < 8; i++)
            expected[i] ^= panField[i];
        assertArrayEquals(expected, clear);
        // The third output is 0 here; for 111111 below it is 1.
        assertEquals(List.of("08", encrypted.get(1), "0"), encrypted);
        assertEquals(List.of("06", "135792"), hsm.HSM_DecryptPIN(APP, "zpk", "1", encrypted.get(1), PAN, "01"));
        assertEquals("1", hsm.HSM_EncryptPIN(APP, "zpk", "1", "01", "6", "111111", PAN, "1").get(2));
        String generated = hsm.HSM_GenPIN(APP, "zpkSm4", "2", PAN, "07", "6").get(0);
        String pin = hsm.HSM_DecryptPIN(APP, "zpkSm4", "2", generated, PAN, "07").get(1);
        assertTrue(pin.matches("[0-9]{6}"));
        // The clear SM4 block starts with 26, followed by the six generated digits.
        assertEquals("26" + pin, hex(crypt("SM4/ECB/NoPadding", zpkSm4, null, Hex.decode(generated), false)).substring(0, 8));
    }

    @Test
    void convertsPinsWithAndWithoutCheckAndToHashes() throws Exception {
        String block = pinBlock("135792");
        // The PIN block is moved from 3DES under zpk to zpkSm4 in format 07, and the first output
        // is then 16.
        List<String> converted = hsm.HSM_ConvertPIN(APP, "zpk", "1", "01", PAN, "08", block, APP, "zpkSm4", "2", "07", PAN);
        assertEquals("16", converted.get(0));
        assertEquals("135792", hsm.HSM_DecryptPIN(APP, "zpkSm4", "2", converted.get(1), PAN, "07").get(1));
        // The check data lists 111111 and 135790. A PIN found in it makes the checked conversion
        // throw; a PIN not found converts as normal.
        String checkData = "1:111111|2:135790";
        converted = hsm.HSM_ConvertPIN_CheckPin(APP, "zpk", "1", "01", PAN, "17", checkData, "8", block, APP, "zpkSm4", "2", "07", PAN);
        assertEquals("135792", hsm.HSM_DecryptPIN(APP, "zpkSm4", "2", converted.get(1), PAN, "07").get(1));
        String weak = pinBlock("135790");
        assertThrows(WCSPException.class, () -> hsm.HSM_ConvertPIN_CheckPin(APP, "zpk", "1", "01", PAN, "17", checkData, "8", weak,
                APP, "zpkSm4", "2", "07", PAN));
        // Expected hash: SM3 over the PIN's ASCII digits followed by the bytes A1B2C3D4, in that
        // order, with 32 as the first output.
        List<String> hash = hsm.HSM_ConvertPINHash(APP, "zpk", "1", "01", PAN, "08", block, "3", "A1B2C3D4");
        MessageDigest sm3 = MessageDigest.getInstance("SM3", "BC");
        sm3.update("135792".getBytes());
        assertEquals(List.of("32", Hex.toHexString(sm3.digest(Hex.decode("A1B2C3D4")))), hash);
    }

    @Test
    void generatesVerifiesAndChangesPinOffsets() throws Exception {
        String block = pinBlock("135792"), other = pinBlock("246802");
        // Verification with this offset answers 0 for the right PIN and 1 for another PIN.
        String offset = hsm.HSM_GenerateOffset(APP, "zpk", APP, "pvk", "1", PAN, block, "01").get(0);
        assertEquals(List.of("0"), hsm.HSM_VerifyPIN(APP, "zpk", APP, "pvk", "1", PAN, block, "01", offset));
        assertEquals(List.of("1"), hsm.HSM_VerifyPIN(APP, "zpk", APP, "pvk", "1", PAN, other, "01", offset));
        // Changing from 135792 to 246802 gives the same offset as generating one for 246802
        // directly.
        String changed = hsm.HSM_ChangePIN(APP, "zpk", APP, "pvk", "1", PAN, block, other, "01", offset).get(0);
        assertEquals(List.of("0"), hsm.HSM_VerifyPIN(APP, "zpk", APP, "pvk", "1", PAN, other, "01", changed));
        assertEquals(changed, hsm.HSM_GenerateOffset(APP, "zpk", APP, "pvk", "1", PAN, other, "01").get(0));
    }

    @Test
    void checksPinsAgainstCheckData() throws Exception {
        // HSM_CheckPIN returns true when the PIN is in the check data, false otherwise.
        assertTrue(hsm.HSM_CheckPIN(APP, "zpk", "1", "01", PAN, "17", "1:111111|2:135790", "8", pinBlock("135790")));
        assertFalse(hsm.HSM_CheckPIN(APP, "zpk", "1", "01", PAN, "17", "1:111111|2:135790", "8", pinBlock("135792")));
    }

    @Test
    void convertsAPinBlockFromSm2ToSm4() throws Exception {
        // A 16-byte clear block, one SM4 block, is encrypted under the HSM's SM2 key and must come
        // out SM4-ECB encrypted under zpkSm4.
        byte[] clear = Hex.decode("06135792FFFFFFFFFFFFFFFFFFFFFFFF");
        String byPk = Hex.toHexString(CertFixtures.sm2Encrypt(Hex.decode("04" + hsm.HSM_ExportPublicKeySM2(APP, "sm2").get(0)), clear));
        String bySm4 = hsm.HSM_EncryptPinBlockFromSM2toSM4(APP, "sm2", APP, "zpkSm4", "0", byPk).get(0);
        assertArrayEquals(clear, crypt("SM4/ECB/NoPadding", zpkSm4, null, Hex.decode(bySm4), false));
    }

    @Test
    void generatesAndVerifiesCvns() throws Exception {
        String cvn = hsm.HSM_GenCVN(APP, "zak", "1", PAN, "101", "2512").get(0);
        // CVN input: PAN, expiry 2512 and service code 101, padded with nine 0 digits to 32 hex
        // digits, then MACed with X9.19.
        String mac = Hex.toHexString(x919(zak, Hex.decode(PAN + "2512101" + "0".repeat(9)), false));
        StringBuilder visa = new StringBuilder(mac.replaceAll("[a-f]", ""));
        // The MAC's decimal digits are taken in order, then each letter a to f is appended as 0 to
        // 5. Example: MAC a1b2c3d4e5f60718 gives 1234560718 then 012345, and the CVN is its first
        // three digits, 123.
        mac.replaceAll("[0-9]", "").chars().forEach(c -> visa.append(c - 'a'));
        assertEquals(visa.substring(0, 3), cvn);
        assertEquals(List.of("0"), hsm.HSM_VerifyCVN(APP, "zak", "1", PAN, "101", "2512", cvn));
        // The next value modulo 1000 (e.g. 999 becomes 000). A wrong CVN makes the verify call
        // throw rather than answer 1.
        String wrong = String.format("%03d", (Integer.parseInt(cvn) + 1) % 1000);
        assertThrows(WCSPException.class, () -> hsm.HSM_VerifyCVN(APP, "zak", "1", PAN, "101", "2512", wrong));
    }

    @Test
    void diversifiesCardKeysAndChecksArqcsAndArpcs() throws Exception {
        String factor = PAN;
        // The card key diversified from mdk by the PAN comes back wrapped under zmk, together with
        // its 3DES KCV.
        List<String> dvs = hsm.HSM_GenDvsKey("1", APP, "mdk", "2", "1", "1", factor, APP, "zmk", "2", "1", "0", "");
        byte[] cardKey = derive(mdk, Hex.decode(factor));
        assertArrayEquals(cardKey, crypt("DESede/ECB/NoPadding", zmk, null, Hex.decode(dvs.get(0)), false));
        assertEquals(kcv(cardKey, false), dvs.get(1));
        String data = "000000001000000000000000015600000000000156201031";
        // ARQC: the padded X9.19 MAC of the 24-byte transaction data under the card key.
        String arqc = hex(x919(cardKey, Hex.decode(data), true));
        assertEquals(List.of("0"), hsm.HSM_VerifyARQC(APP, "mdk", "1", "1", factor, "", "24", data, arqc));
        assertEquals(List.of("1"), hsm.HSM_VerifyARQC(APP, "mdk", "1", "1", factor, "", "24", data.replace('1', '2'), arqc));
        // The ARC 3030 is filled to 8 bytes with zeros. The ARPC is the 3DES encryption of ARQC
        // XOR this block under the card key.
        byte[] arc = Hex.decode("30300000" + "00000000");
        byte[] block = Hex.decode(arqc);
        for (int i = 0; i < 8; i++)
            block[i] ^= arc[i];
        assertEquals(Hex.toHexString(des(cardKey, block)),
                hsm.HSM_GenARPC(APP, "mdk", "1", "1", factor, "", "24", data, arqc, "30300000").get(0));
        // With changed data the ARQC no longer checks, and GenARPC throws instead of answering.
        assertThrows(WCSPException.class, () -> hsm.HSM_GenARPC(APP, "mdk", "1", "1", factor, "", "24", data.replace('1', '2'), arqc, "30300000"));
    }

    @Test
    void macsAndCiphersCardData() throws Exception {
        String factor = PAN, atc = "0012";
        // Session key: the card key from the PAN, diversified again by the ATC 0012.
        byte[] sessionKey = derive(derive(mdk, Hex.decode(factor)), Hex.decode(atc));
        String data = "84DA00001A0102030405060708";
        assertEquals(hex(x919(sessionKey, Hex.decode(data), true)),
                hsm.HSM_GenICardMAC(APP, "mdk", "2", "1", "1", factor, atc, "13", data).get(0));
        List<String> encrypted = hsm.HSM_EncryptDecryptICard("1", APP, "mdk", "1", "1", "1", factor, atc, "", "13", data);
        // Encryption zero-fills the 13 data bytes to 16. Decryption returns all 16 bytes, fill
        // included, with length 0016.
        byte[] filled = Arrays.copyOf(Hex.decode(data), 16);
        assertEquals(List.of("0016", Hex.toHexString(crypt("DESede/ECB/NoPadding", sessionKey, null, filled, true))), encrypted);
        assertEquals(List.of("0016", Hex.toHexString(filled)),
                hsm.HSM_EncryptDecryptICard("2", APP, "mdk", "1", "1", "1", factor, atc, "", "16", encrypted.get(1)));
    }

    @Test
    void encryptsDecryptsAndConvertsData() throws Exception {
        String data = hsm.HSM_GenRandomData("32").get(0), iv = "0102030405060708";
        assertNotEquals(data, hsm.HSM_GenRandomData("32").get(0));
        // 3DES CBC under zek with the given IV over 32 random bytes; no padding is needed since 32
        // is a multiple of 8.
        List<String> encrypted = hsm.HSM_EncryptDecryptData("A", "1", APP, "zek", "1", "2", iv, "32", data);
        assertEquals(List.of("0032", Hex.toHexString(crypt("DESede/CBC/NoPadding", zek, Hex.decode(iv), Hex.decode(data), true))), encrypted);
        assertEquals(List.of("0032", data), hsm.HSM_EncryptDecryptData("A", "2", APP, "zek", "1", "2", iv, "32", encrypted.get(1)));
        // Re-encrypting to zekSm4 yields SM4 ECB of the original clear data.
        List<String> converted = hsm.HSM_EncryptConvertData(APP, "zek", "A", "1", "02", APP, "zekSm4", "A", "2", "1", iv, "32",
                encrypted.get(1), "");
        assertEquals(data, Hex.toHexString(crypt("SM4/ECB/NoPadding", zekSm4, null, Hex.decode(converted.get(1)), false)));
    }

    @Test
    void encryptsDataFromSm2ToSm4() throws Exception {
        byte[] data = Hex.decode("00112233445566778899AABBCCDDEEFF0011");
        byte[] iv = Hex.decode("000102030405060708090A0B0C0D0E0F");
        String byPk = Hex.toHexString(CertFixtures.sm2Encrypt(Hex.decode("04" + sm2PublicKey), data));
        // With option 1 the result decrypts back to the 18 bytes through CertFixtures.sm4 with the
        // same IV.
        String bySm4 = hsm.HSM_EncryptDataFromSM2toSM4(APP, "sm2", APP, "zekSm4", "A", "1", Hex.toHexString(iv), "1", byPk).get(0);
        assertArrayEquals(data, CertFixtures.sm4(false, zekSm4, iv, Hex.decode(bySm4)));
        byte[] blocks = org.bouncycastle.util.Arrays.concatenate(iv, iv);
        // Two SM4 blocks are encrypted by the HSM under its own SM2 key. With option 0 the
        // converted result is plain SM4 CBC without padding.
        byPk = hsm.HSM_SM2PubKeyEncryptData(APP, "sm2", Hex.toHexString(blocks)).get(0);
        bySm4 = hsm.HSM_EncryptDataFromSM2toSM4(APP, "sm2", APP, "zekSm4", "A", "1", Hex.toHexString(iv), "0", byPk).get(0);
        assertArrayEquals(blocks, crypt("SM4/CBC/NoPadding", zekSm4, iv, Hex.decode(bySm4), false));
    }

    @Test
    void digestsWithSm3() throws Exception {
        byte[] data = "abc".getBytes();
        assertEquals(List.of(Hex.toHexString(MessageDigest.getInstance("SM3", "BC").digest(data))), hsm.HSM_SM3Digest(Hex.toHexString(data)));
    }

    @Test
    void signsAndVerifiesWithSm2() throws Exception {
        String data = "616263";
        // Mode 3 is called without a user ID and mode 2 with ALICE; with a null ID, BouncyCastle
        // uses its default ID when verifying.
        String signature = hsm.HSM_SM2Sign(APP, "sm2", 3, null, data).get(0);
        assertTrue(sm2Verify(null, data, signature));
        assertEquals(List.of("1"), hsm.HSM_SM2Verify(APP, "sm2", 3, null, "616264", signature));
        String alice = hsm.HSM_SM2Sign(APP, "sm2", 2, "ALICE", data).get(0);
        assertTrue(sm2Verify("ALICE", data, alice));
        assertEquals(List.of("0"), hsm.HSM_SM2Verify(APP, "sm2", 2, "ALICE", data, alice));
        // The same signature fails under BOB, because the user ID enters the signed hash.
        assertEquals(List.of("1"), hsm.HSM_SM2Verify(APP, "sm2", 2, "BOB", data, alice));
        // The loader's raw key without its leading 04 byte, the form the external verify calls
        // take.
        String loaderKey = Hex.toHexString(CertFixtures.rawPublicKey(loader)).substring(2);
        String byBc = Hex.toHexString(CertFixtures.sm2Sign(loader, Hex.decode(data)));
        assertEquals(List.of("0"), hsm.HSM_SM2ExternalVerify(loaderKey, 3, null, data, byBc));
        // Mode 1 takes the preprocessed SM3 value e instead of the message, and the same signature
        // must still verify.
        byte[] e = SignatureUtils.sm2PreprocessSM3(CertFixtures.rawPublicKey(loader), Hex.decode(data));
        assertEquals(List.of("0"), hsm.HSM_SM2ExternalVerify(loaderKey, 1, null, Hex.toHexString(e), byBc));
    }

    /** BouncyCastle's SM2 verification with the user ID (null: the default) against HSM_ExportPublicKeySM2's key. */
    static boolean sm2Verify(String userId, String data, String signature) throws Exception {
        // PlainDSAEncoding reads the HSM's signature as r followed by s, each of fixed length.
        SM2Signer signer = new SM2Signer(PlainDSAEncoding.INSTANCE);
        ECDomainParameters sm2 = new ECDomainParameters(GMNamedCurves.getByName("sm2p256v1"));
        byte[] point = Hex.decode("04" + hsm.HSM_ExportPublicKeySM2(APP, "sm2").get(0));
        ECPublicKeyParameters key = new ECPublicKeyParameters(sm2.getCurve().decodePoint(point), sm2);
        signer.init(false, null == userId ? key : new ParametersWithID(key, userId.getBytes()));
        signer.update(Hex.decode(data), 0, Hex.decode(data).length);
        return signer.verifySignature(Hex.decode(signature));
    }

    @Test
    void encryptsAndDecryptsWithSm2() throws Exception {
        String data = "00112233445566778899";
        assertEquals(List.of(sm2PublicKey), hsm.HSM_ExportPublicKeySM2(APP, "sm2"));
        String byBc = Hex.toHexString(CertFixtures.sm2Encrypt(Hex.decode("04" + sm2PublicKey), Hex.decode(data)));
        assertEquals(List.of(data), hsm.HSM_SM2PriKeyDecryptData(APP, "sm2", byBc));
        String byKey = hsm.HSM_SM2PubKeyEncryptData(APP, "sm2", data).get(0);
        assertEquals(List.of(data), hsm.HSM_SM2PriKeyDecryptData(APP, "sm2", byKey));
        String external = hsm.HSM_SM2ExternalEncrypt(sm2PublicKey, data).get(0);
        // The 6-argument decrypt overload is given the ciphertext length in bytes, which is half
        // its hex length.
        assertEquals(List.of(data), hsm.HSM_SM2PriKeyDecryptData("1", "", APP, "sm2", String.valueOf(external.length() / 2), external));
    }

    @Test
    void decryptsWithRsa() throws Exception {
        RSAPublicKey publicKey = RSAPublicKey.getInstance(fc.generateKeyPairRSA(APP, "rsa", FCService.KeyBits.BIT2048,
                FCService.RSAExponent.Exponent65537));
        PKCS1Encoding rsa = new PKCS1Encoding(new RSAEngine());
        rsa.init(true, new ParametersWithRandom(new RSAKeyParameters(false, publicKey.getModulus(), publicKey.getPublicExponent())));
        // 10^30 in big-endian bytes fits in one PKCS#1 v1.5 block under the 2048-bit key; 256 is
        // that modulus length in bytes.
        byte[] data = BigInteger.TEN.pow(30).toByteArray();
        byte[] cipher = rsa.processBlock(data, 0, data.length);
        assertEquals(List.of(Hex.toHexString(data)), hsm.HSM_RSAPriKeyDecryptData("1", APP, "rsa", "256", Hex.toHexString(cipher)));
    }

    @Test
    void refusesIllegalKeyTypesAlgorithmsAndPinFormats() {
        // Key type F, MAC algorithm 3 and PIN format 02 are each refused with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> hsm.HSM_GenSymKey(APP, "zmk", APP, "", "F", "2", "1", "1", "0"));
        assertThrows(IllegalArgumentException.class, () -> hsm.HSM_GenMAC(APP, "zak", "3", "2", "3", "0000000000000000", "8", "0011223344556677"));
        assertThrows(IllegalArgumentException.class, () -> hsm.HSM_EncryptPIN(APP, "zpk", "1", "02", "6", "135792", PAN, "0"));
    }
}
