package cn.com.brineza.wcspsdk.impl.fc;

import cn.com.brineza.wcspsdk.CryptoServicePlatform;
import cn.com.brineza.wcspsdk.TestPlatforms;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.fc.FCService;
import cn.com.brineza.wcspsdk.util.CertFixtures;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.Security;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * A started platform and its FC service for each test, and the computations the tests check the HSM's
 * results against, made here with the JDK/BouncyCastle. Keys of known value reach the HSM the way a
 * remote key load does: wrapped under an SM2 key pair of the HSM (transformWorkkeyAndImport).
 */
abstract class FCServiceTestBase {
    static final String APP = "app";
    /**
     * 16 digits. The last one is the check digit, left out of the PAN field.
     */
    static final String PAN = "6225881234567890";

    @TempDir
    Path workdir;
    CryptoServicePlatform platform;
    FCService fc;
    private byte[] loaderPublicKey;

    static {
        // Registered once per JVM, before any test; the guard avoids adding BC twice.
        if (null == Security.getProvider("BC"))
            Security.addProvider(new BouncyCastleProvider());
    }

    @BeforeEach
    void start() throws Exception {
        platform = TestPlatforms.start(workdir);
        fc = FCService.getInstance(platform);
    }

    @AfterEach
    void stop() {
        platform.finalize();
    }

    /** Loads a key of known value and keeps it under the alias; checks the KCV the HSM gives back. */
    byte[] load(String alias, FCService.KeyType type, FCService.KeyScheme scheme, String hexKey) throws Exception {
        byte[] key = Hex.decode(hexKey);
        // JUnit makes a new test instance per test, so the loader pair is made on each new
        // platform the first time a key is loaded.
        if (null == loaderPublicKey)
            loaderPublicKey = fc.generateKeyPairSM2(APP, "loader");
        // The public point gets back its 04 prefix before SM2 encryption.
        byte[] wrapped = CertFixtures.sm2Encrypt(org.bouncycastle.util.Arrays.prepend(loaderPublicKey, (byte) 4), key);
        // The wrapped key goes as hex text with the computed KCV, so a wrong key value fails with
        // VERIFY_FAILED.
        FCService.WrappedKeyDataHolder holder = fc.transformWorkkeyAndImport(APP, "loader", APP, alias, type, scheme,
                Hex.toHexString(wrapped).getBytes(StandardCharsets.US_ASCII), kcv(key, scheme).getBytes(StandardCharsets.US_ASCII), 1, 0);
        assertEquals(kcv(key, scheme), new String(holder.ckv(), StandardCharsets.US_ASCII));
        return key;
    }

    /** The KCV: the first 8 bytes of a zero block encrypted under the key, as hex text. */
    static String kcv(byte[] key, FCService.KeyScheme scheme) throws Exception {
        // Every scheme but SM4 is taken as DESede.
        String cipher = FCService.KeyScheme.SM4 == scheme ? "SM4" : "DESede";
        // The block is 16 bytes for SM4 and 8 for DES. Only 8 bytes are kept, 16 hex characters
        // either way.
        return hex(Arrays.copyOf(crypt(cipher + "/ECB/NoPadding", key, null, new byte[cipher.equals("SM4") ? 16 : 8], true), 8));
    }

    static String hex(byte[] data) {
        return Hex.toHexString(data).toUpperCase();
    }

    static String text(byte[] data) {
        return new String(data, StandardCharsets.US_ASCII);
    }

    /** JCE with BouncyCastle; a DESede key of 8 or 16 bytes is taken as K K K or K1 K2 K1. */
    static byte[] crypt(String transformation, byte[] key, byte[] iv, byte[] data, boolean encrypt) throws Exception {
        String algorithm = transformation.substring(0, transformation.indexOf('/'));
        // An 8-byte key becomes 24 as K K K; a 16-byte key becomes 24 as K1 K2 K1. A 24-byte key
        // is used as is.
        if (algorithm.equals("DESede") && key.length < 24)
            key = 8 == key.length ? org.bouncycastle.util.Arrays.concatenate(key, key, key)
                    : org.bouncycastle.util.Arrays.concatenate(key, Arrays.copyOf(key, 8));
        Cipher cipher = Cipher.getInstance(transformation, "BC");
        SecretKeySpec spec = new SecretKeySpec(key, algorithm);
        int mode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
        if (null == iv)
            cipher.init(mode, spec);
        else
            cipher.init(mode, spec, new IvParameterSpec(iv));
        // With NoPadding, data not a multiple of the block size throws.
        return cipher.doFinal(data);
    }

    /** ISO 9564 format 0: 0, the PIN length, the PIN, F fill, XORed with 0000 and 12 digits of the PAN before its check digit. */
    static byte[] format0(String pin, String pan) {
        // Example: PIN 123456 gives 06123456FFFFFFFF before the PAN XOR.
        byte[] block = Hex.decode(("0" + pin.length() + pin + "FFFFFFFFFFFFFF").substring(0, 16));
        byte[] panField = Hex.decode("0000" + pan.substring(pan.length() - 13, pan.length() - 1));
        for (int i = 0; i < 8; i++)
            block[i] ^= panField[i];
        return block;
    }

    /** ANSI X9.19: single DES CBC under K1, the last block decrypted under K2 and encrypted under K1. */
    static byte[] x919(byte[] key, byte[] iv, byte[] data) throws Exception {
        // Only the first 16 bytes are used. Data must be a multiple of 8.
        byte[] k1 = Arrays.copyOf(key, 8), k2 = Arrays.copyOfRange(key, 8, 16);
        byte[] cbc = crypt("DES/CBC/NoPadding", k1, iv, data, true);
        byte[] last = Arrays.copyOfRange(cbc, cbc.length - 8, cbc.length);
        return crypt("DES/ECB/NoPadding", k1, null, crypt("DES/ECB/NoPadding", k2, null, last, false), true);
    }

    static void assertFails(int errorCode, Executable executable) {
        // Any exception other than WCSPException, or none, fails the assertion.
        assertEquals(errorCode, assertThrows(WCSPException.class, executable).getErrorCode());
    }
}
