/*
 * Checks that transformed encryptors turn ciphertext under a source key into ciphertext under a
 * target key. Each result is decrypted under the target, either locally or by the device, and
 * compared with the original data. The getters take the target key, algorithm and parameter first
 * and the source triple last. Secret keys come from COSessionKeysTest.known so their side can be
 * computed with the JCE, and key pairs are temporary device pairs. Short-data transforms cover all
 * four pairings of secret key and key pair, and the stream transform is checked across uneven
 * chunks and after reset.
 */
package cn.com.brineza.wcspsdk.impl.co;

import static cn.com.brineza.wcspsdk.impl.co.COSessionKeysTest.DATA;
import static cn.com.brineza.wcspsdk.impl.co.COSessionKeysTest.cipher;
import static cn.com.brineza.wcspsdk.impl.co.COSessionKeysTest.known;
import static cn.com.brineza.wcspsdk.impl.co.COSessionKeysTest.random;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.co.IVParameterSpec;
import cn.com.brineza.wcspsdk.baseservice.co.KeyPair;
import cn.com.brineza.wcspsdk.baseservice.co.ShortDataTransformedEncryptor;
import cn.com.brineza.wcspsdk.baseservice.co.TransformedEncryptor;

import javax.crypto.Cipher;

import org.junit.jupiter.api.Test;

/** Transformed encryptors through COService: data encrypted under key A comes out encrypted under key B. */
class COTransformedEncryptorTest extends COServiceTestBase {
    @Test
    void transformsShortDataBetweenSecretKeysAndKeyPairs() throws Exception {
        COSessionKeysTest.Known a = known(co, "SM4", 128), b = known(co, "AES", 256);
        // An SM2 pair with no parameter and an RSA pair built with COAsymmetricTest's RSA
        // parameter, both for encryption.
        KeyPair pairA = co.generateTempKeyPair("SM2", null, "ENC"), pairB = co.generateTempKeyPair("RSA", COAsymmetricTest.parameter("RSA"), "ENC");
        byte[] ivA = random(16), ivB = random(16);
        IVParameterSpec parameterA = new IVParameterSpec(ivA), parameterB = new IVParameterSpec(ivB);
        // The source ciphertext is made locally with SM4 CBC and PKCS7 under A's bytes and ivA,
        // the same key and IV that the transform is told to decrypt with.
        byte[] underA = cipher("SM4/CBC/PKCS7Padding", Cipher.ENCRYPT_MODE, a.secret(), ivA, DATA);

        // secret key to secret key: the result decrypts outside under B
        try (ShortDataTransformedEncryptor transform = co.getShortDataTransformedEncryptor(b.key(), "AES_CBC", parameterB, a.key(), "SM4_CBC", parameterA)) {
            assertArrayEquals(DATA, cipher("AES/CBC/PKCS7Padding", Cipher.DECRYPT_MODE, b.secret(), ivB, transform.transformEncrypt(underA)));
        }
        // key pair to secret key, and secret key (ECB, the only mode the asymmetric transform's call carries) to key pair
        byte[] toPairA = co.encryptShortData(pairA.publicKey(), "SM2_3", null, DATA);
        // The SM2 private key is the source and key B the target, so SM2 ciphertext from the
        // device must come out as AES CBC data that decrypts locally with ivB.
        try (ShortDataTransformedEncryptor transform = co.getShortDataTransformedEncryptor(b.key(), "AES_CBC", parameterB, pairA.privateKey(), "SM2_3", null)) {
            assertArrayEquals(DATA, cipher("AES/CBC/PKCS7Padding", Cipher.DECRYPT_MODE, b.secret(), ivB, transform.transformEncrypt(toPairA)));
        }
        try (ShortDataTransformedEncryptor transform = co.getShortDataTransformedEncryptor(pairB.publicKey(), "RSAES_OAEP", null, a.key(), "SM4_ECB", null)) {
            // The source uses ECB with PKCS7 and no IV, and the RSA result is opened by the
            // device's private key through decryptShortData.
            byte[] underECB = cipher("SM4/ECB/PKCS7Padding", Cipher.ENCRYPT_MODE, a.secret(), null, DATA);
            assertArrayEquals(DATA, co.decryptShortData(pairB.privateKey(), "RSAES_OAEP", null, transform.transformEncrypt(underECB)));
        }
        // key pair to key pair
        try (ShortDataTransformedEncryptor transform = co.getShortDataTransformedEncryptor(pairB.publicKey(), "RSAES_PKCS1_v1.5", null, pairA.privateKey(), "SM2_3", null)) {
            assertArrayEquals(DATA, co.decryptShortData(pairB.privateKey(), "RSAES_PKCS1_v1.5", null, transform.transformEncrypt(toPairA)));
            // The byte is flipped only after the successful transform, because toPairA is changed
            // in place; the altered SM2 ciphertext must then make the transform throw.
            toPairA[toPairA.length - 1] ^= 1;
            assertThrows(WCSPException.class, () -> transform.transformEncrypt(toPairA));
        }
    }

    @Test
    void transformsStreams() throws Exception {
        COSessionKeysTest.Known a = known(co, "SM4", 128), b = known(co, "AES", 128);
        // Encrypting 1000 bytes with PKCS7 gives 1008 bytes, or 63 SM4 blocks, here under an
        // all-zero 16-byte IV.
        byte[] data = random(1000), zero = new byte[16];
        byte[] underA = cipher("SM4/CBC/PKCS7Padding", Cipher.ENCRYPT_MODE, a.secret(), zero, data);
        // the stream call carries no IV or padding: the SDK's defaults (zero IV, PKCS7) on both sides
        try (TransformedEncryptor transform = co.getTransformedEncryptor(b.key(), "AES_CBC", null, a.key(), "SM4_CBC", null)) {
            // The chunks are 100, 500 and 408 bytes, none a multiple of 16, so partial blocks must
            // be held between calls; the joined output must be one AES CBC ciphertext of the data
            // under B.
            byte[] out = org.bouncycastle.util.Arrays.concatenate(transform.update(underA, 0, 100), transform.update(underA, 100, 500),
                    transform.doFinal(underA, 600, underA.length - 600));
            assertArrayEquals(data, cipher("AES/CBC/PKCS7Padding", Cipher.DECRYPT_MODE, b.secret(), zero, out));
            // After reset the same input, now split into 3 and 1005 bytes, must again decrypt to
            // the data, so reset must drop the state left by the earlier run.
            transform.reset();
            out = org.bouncycastle.util.Arrays.concatenate(transform.update(underA, 0, 3), transform.doFinal(underA, 3, underA.length - 3));
            assertArrayEquals(data, cipher("AES/CBC/PKCS7Padding", Cipher.DECRYPT_MODE, b.secret(), zero, out));
        }
    }
}
