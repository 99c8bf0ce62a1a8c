/*
 * Tests FcCoService against results computed locally with BouncyCastle: a PIN block converted from
 * one SM4 session key to another, and an SM2 key pair imported with its private key encrypted
 * under a session key. Each session key is derived on the device by PBKDF, and the same derivation
 * is repeated with the JDK so the test knows the raw key bytes. A second test sets a local PIN in
 * the init parameters, changes the user PIN to match, and expects FcCoService to start.
 */
package cn.com.brineza.wcspsdk.typicalservice;

import static cn.com.brineza.wcspsdk.baseservice.co.DeviceOperation.PinTypeEnum.USER_TYPE;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cn.com.brineza.wcspsdk.AuthSecretParameterSpec;
import cn.com.brineza.wcspsdk.CryptoServicePlatform;
import cn.com.brineza.wcspsdk.TestPlatforms;
import cn.com.brineza.wcspsdk.baseservice.co.COService;
import cn.com.brineza.wcspsdk.baseservice.co.KeyBitsAlgorithmParameterSpec;
import cn.com.brineza.wcspsdk.baseservice.co.PBKDFParameterSpec;
import cn.com.brineza.wcspsdk.baseservice.co.SessionKey;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.BigIntegers;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FcCoServiceTest {
    @TempDir
    Path workdir;

    /** An SM4 key derived on the device by PBKDF2-HMAC-SHA256; its bytes computed here go to bytes[0]. */
    static SessionKey sm4Key(COService co, String password, byte[][] bytes) throws Exception {
        // The salt is the password's own ASCII bytes. The JDK and device derivations must use the
        // same salt, 1024 iterations and 128 output bits (a 16-byte SM4 key), or the expected
        // values will not match what the device computes.
        byte[] salt = password.getBytes(StandardCharsets.US_ASCII);
        bytes[0] = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec(password.toCharArray(), salt, 1024, 128)).getEncoded();
        return co.deriveSessionKey("SM4", new KeyBitsAlgorithmParameterSpec(128), "PBKDF_SHA256",
                new PBKDFParameterSpec(password.getBytes(StandardCharsets.US_ASCII), salt, 1024));
    }

    /**
     * ECB without padding, so data must be a whole number of 16-byte blocks.
     */
    static byte[] sm4(int mode, byte[] key, byte[] data) throws Exception {
        return sm4("NoPadding", mode, key, data);
    }

    static byte[] sm4(String padding, int mode, byte[] key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("SM4/ECB/" + padding, new BouncyCastleProvider());
        cipher.init(mode, new SecretKeySpec(key, "SM4"));
        return cipher.doFinal(data);
    }

    @Test
    void convertsPinBlocksAndImportsSm2KeyPairs() throws Exception {
        CryptoServicePlatform platform = TestPlatforms.start(workdir);
        try {
            FcCoService fcCo = FcCoService.getInstance("CO-LOCAL", platform);
            COService co = COService.getInstance(platform);
            byte[][] decBytes = new byte[1][], encBytes = new byte[1][];
            SessionKey decKey = sm4Key(co, "dec", decBytes), encKey = sm4Key(co, "enc", encBytes);
            byte[] pinBlock = new byte[16];
            new SecureRandom().nextBytes(pinBlock);
            // Expected result: the block decrypted under the "dec" key, then encrypted under the
            // "enc" key. 16 random bytes is exactly one SM4 block.
            assertArrayEquals(sm4(Cipher.ENCRYPT_MODE, encBytes[0], sm4(Cipher.DECRYPT_MODE, decBytes[0], pinBlock)),
                    fcCo.pinConvert(pinBlock, decKey, encKey));
            // 15 bytes is not a whole SM4 block, so the conversion is expected to fail.
            assertThrows(RuntimeException.class, () -> fcCo.pinConvert(new byte[15], decKey, encKey));

            X9ECParameters sm2 = GMNamedCurves.getByName("sm2p256v1");
            // The private scalar d is drawn from [1, n-1], the valid range for a key on the curve.
            BigInteger d = BigIntegers.createRandomInRange(BigInteger.ONE, sm2.getN().subtract(BigInteger.ONE), new SecureRandom());
            // The uncompressed encoding is 0x04 followed by X and Y, 65 bytes in all.
            // copyOfRange(1, 65) drops the prefix and passes the 64-byte X||Y, and the returned
            // public key is expected to carry the full 65-byte form.
            byte[] point = sm2.getG().multiply(d).getEncoded(false);
            // d is written as 32 big-endian bytes. PKCS7 adds a full padding block, so the
            // ciphertext is 48 bytes.
            byte[] privateKeyCipher = sm4("PKCS7Padding", Cipher.ENCRYPT_MODE, decBytes[0], BigIntegers.asUnsignedByteArray(32, d));
            assertArrayEquals(point, fcCo.importSm2KeyPair(Arrays.copyOfRange(point, 1, 65), privateKeyCipher, decKey)
                    .publicKey().getKeyData());
            // Flipping the low bit of Y's last byte gives a public key that no longer matches d,
            // and the import must then throw.
            point[64] ^= 1;
            assertThrows(RuntimeException.class, () -> fcCo.importSm2KeyPair(Arrays.copyOfRange(point, 1, 65), privateKeyCipher, decKey));
        } finally {
            // Runs in finally, so the platform is finalized even when an assertion fails.
            platform.finalize();
        }
    }

    @Test
    void verifiesTheLocalPinThatTheInitParametersGive() throws Exception {
        Map<String, Object> params = TestPlatforms.params(workdir);
        // The local PIN given here must equal the new PIN set by ChangePIN below.
        params.put(CryptoServicePlatform.INIT_PARAM_COSVC_LOCAL_PIN, "654321");
        CryptoServicePlatform platform = CryptoServicePlatform.getInstance();
        platform.init("tenant", "app", params);
        platform.authorize(new AuthSecretParameterSpec.Builder().setSecret("secret").build());
        try {
            // The user PIN is changed from "123456" to the configured value.
            // FcCoService.getInstance must then complete without throwing, and that is the whole
            // check.
            COService.getInstance("CO-LOCAL", platform).getDeviceOperation().ChangePIN(USER_TYPE, "123456", "654321");
            FcCoService.getInstance("CO-LOCAL", platform);
        } finally {
            platform.finalize();
        }
    }
}
