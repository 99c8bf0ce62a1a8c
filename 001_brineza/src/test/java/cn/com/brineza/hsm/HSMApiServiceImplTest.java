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

import org.bouncycastle.crypto.digests.NullDigest;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.macs.ISO9797Alg3Mac;
import org.bouncycastle.crypto.paddings.ISO7816d4Padding;
import org.bouncycastle.crypto.params.KeyParameter;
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
    static final String APP = "app", PAN = "6225881234567890";

    @TempDir
    static Path dir;
    static HSMApiServiceImpl hsm;
    static FCService fc;
    static KeyPair loader;
    static byte[] zmk, zak, zpk, zpkSm4, zek, zekSm4, mdk;
    static String sm2PublicKey;

    @BeforeAll
    static void start() throws Exception {
        Path ini = Files.write(dir.resolve("hsm.ini"), List.of("url = https://127.0.0.1:8443", "tenantId=tenant", "appid=app", "Secret=secret"));
        Path weakPins = Files.write(dir.resolve("weak.conf"), List.of("001=135790", "002=246800"));
        hsm = new HSMApiServiceImpl(ini.toString(), dir.toString(), weakPins.toString());
        Field field = HSMApiServiceImpl.class.getDeclaredField("fcService");
        field.setAccessible(true);
        fc = (FCService) field.get(hsm);
        loader = CertFixtures.sm2KeyPair();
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
        List<String> out = hsm.HSM_GenWorkKeyAndExport(APP, alias, scheme, keyType, Hex.toHexString(CertFixtures.rawPublicKey(loader)), true, "0");
        byte[] key = CertFixtures.sm2Decrypt(loader, Hex.decode(out.get(1)));
        assertEquals(kcv(key, scheme.equals("S")), out.get(2));
        return key;
    }

    static String kcv(byte[] key, boolean sm4) throws Exception {
        return hex(Arrays.copyOf(crypt(sm4 ? "SM4/ECB/NoPadding" : "DESede/ECB/NoPadding", key, null, new byte[sm4 ? 16 : 8], true), 8));
    }

    static String hex(byte[] data) {
        return Hex.toHexString(data).toUpperCase();
    }

    /** JCE with BouncyCastle; a DESede key of 16 bytes is K1 K2 K1. */
    static byte[] crypt(String transformation, byte[] key, byte[] iv, byte[] data, boolean encrypt) throws Exception {
        String algorithm = transformation.substring(0, transformation.indexOf('/'));
        if (16 == key.length && algorithm.equals("DESede"))
            key = org.bouncycastle.util.Arrays.concatenate(key, Arrays.copyOf(key, 8));
        Cipher cipher = Cipher.getInstance(transformation, "BC");
        int mode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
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
        for (int i = 1; i <= factor.length; i++)
            right[8 - i] = (byte) ~(left[8 - i] = factor[factor.length - i]);
        return org.bouncycastle.util.Arrays.concatenate(des(key, left), des(key, right));
    }

    /** An ISO 9564 format 0 PIN block of 6 digits under a 3DES ZPK, as the HSM gives it. */
    static String pinBlock(String pin) throws Exception {
        List<String> out = hsm.HSM_EncryptPIN(APP, "zpk", "1", "01", "6", pin, PAN, "0");
        assertEquals("08", out.get(0));
        return out.get(1);
    }

    @Test
    void startsFromItsIniFileAndChecksPinsAgainstTheWeakPinList() throws Exception {
        assertTrue(hsm.HSM_PinBlock_Check("135790"));
        assertFalse(hsm.HSM_PinBlock_Check("135791"));
        assertThrows(IllegalArgumentException.class, () -> hsm.HSM_PinBlock_Check(""));
        // the shipped ini/hsmapi.ini and ini/weakpin.conf
        HSMApiServiceImpl byDefault = new HSMApiServiceImpl(null, dir.resolve("default").toString());
        assertEquals(64, byDefault.HSM_GenRandomData("32").get(0).length());
        assertTrue(byDefault.HSM_PinBlock_Check("123456"));
        assertFalse(byDefault.HSM_PinBlock_Check("135790"));
    }

    @Test
    void generatesAndImportsWorkKeysUnderSm2() throws Exception {
        List<String> generated = hsm.HSM_GenWorkKeyAndExport(APP, "", "S", "A", Hex.toHexString(CertFixtures.rawPublicKey(loader)), false, "0");
        byte[] key = CertFixtures.sm2Decrypt(loader, Hex.decode(generated.get(1)));
        assertEquals(kcv(key, true), generated.get(2));
        String byPk = hex(CertFixtures.sm2Encrypt(Hex.decode("04" + sm2PublicKey), key));
        List<String> imported = hsm.HSM_ConvertWorkKeyAndImport(APP, "sm2", APP, "workKey", "S", "A", byPk, kcv(key, true), true, "0");
        assertEquals(kcv(key, true), imported.get(1));
        assertEquals(hex(crypt("DESede/ECB/NoPadding", zmk, null, key, true)),
                hsm.HSM_ExportSymKey(APP, "zmk", APP, "workKey", "A", "2").get(0).substring(1));
        assertThrows(WCSPException.class,
                () -> hsm.HSM_ConvertWorkKeyAndImport(APP, "sm2", APP, "workKey", "S", "A", byPk, "0000000000000000", true, "0"));
    }

    @Test
    void refusesIllegalKeyTypesAlgorithmsAndPinFormats() {
        assertThrows(IllegalArgumentException.class, () -> hsm.HSM_GenSymKey(APP, "zmk", APP, "", "F", "2", "1", "1", "0"));
        assertThrows(IllegalArgumentException.class, () -> hsm.HSM_GenMAC(APP, "zak", "3", "2", "3", "0000000000000000", "8", "0011223344556677"));
        assertThrows(IllegalArgumentException.class, () -> hsm.HSM_EncryptPIN(APP, "zpk", "1", "02", "6", "135792", PAN, "0"));
    }
}
