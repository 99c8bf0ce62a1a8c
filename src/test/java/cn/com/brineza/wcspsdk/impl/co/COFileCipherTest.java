/*
 * Runs file encryption, decryption and re-encryption to another key through COService's stream
 * objects. Each object is cast to TriStageOperator so that run can drive update, doFinal and close
 * the same way. The output of one operator is collected whole and fed to the next. Round trips are
 * checked under a kept SM2 pair, under an SM4 session key with AES_GCM, and through transforms to
 * RSA, to the secret key and back. The last test expects error codes for an empty stream, a file
 * whose key pair is not kept, and random bytes.
 */
package cn.com.brineza.wcspsdk.impl.co;

import static cn.com.brineza.wcspsdk.impl.co.COSessionKeysTest.known;
import static cn.com.brineza.wcspsdk.impl.co.COSessionKeysTest.random;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.co.KeyPair;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.junit.jupiter.api.Test;

/** File encryptors, decryptors and transformed encryptors through COService, over streams of several sizes. */
class COFileCipherTest extends COServiceTestBase {
    /** Runs a stream through in chunks of 64 KiB. */
    private static byte[] run(TriStageOperator operator, byte[] data) throws Exception {
        // Whole 65536-byte chunks go to update while strictly more than that remains, so doFinal
        // always gets the last 1 to 65536 bytes: 1 MiB makes 15 updates and a doFinal of 65536,
        // and 1 byte makes a single doFinal.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int i = 0;
        for (; data.length - i > 65536; i += 65536)
            out.write(operator.update(data, i, 65536));
        out.write(operator.doFinal(data, i, data.length - i));
        operator.close();
        return out.toByteArray();
    }

    @ParameterizedTest
    @ValueSource(ints = {1, 16, 1 << 20})
    void encryptsAndDecryptsFiles(int size) throws Exception {
        byte[] data = random(size);
        KeyPair kept = co.generateKeyPair("SM2", null, "ENC", "files");
        byte[] file = run((TriStageOperator)co.getFileEncryptor(kept.publicKey(), null, null, null), data);
        // The end of the file, where the data would sit, must not be the plaintext.
        assertFalse(Arrays.equals(data, Arrays.copyOfRange(file, file.length - size, file.length)));
        assertArrayEquals(data, run((TriStageOperator)co.getFileDecryptor(kept.privateKey(), null, null), file));
        // no key: the decryptor takes the key pair the file's header names
        assertArrayEquals(data, run((TriStageOperator)co.getFileDecryptor(null, null, null), file));
    }

    @Test
    void encryptsFilesUnderASecretKeyWithAESGCM() throws Exception {
        byte[] data = random(100000);
        COSessionKeysTest.Known secret = known(co, "SM4", 128);
        // A secret key with AES_GCM as the last argument; decryption has to name the same mode.
        byte[] gcm = run((TriStageOperator)co.getFileEncryptor(secret.key(), null, null, "AES_GCM"), data);
        assertArrayEquals(data, run((TriStageOperator)co.getFileDecryptor(secret.key(), null, "AES_GCM"), gcm));
        // Flipping one bit of the last byte must make GCM decryption fail with the verify-failed
        // code.
        gcm[gcm.length - 1] ^= 1;
        assertEquals(0x000AFF01, assertThrows(WCSPException.class,
                () -> run((TriStageOperator)co.getFileDecryptor(secret.key(), null, "AES_GCM"), gcm)).getErrorCode());
    }

    @Test
    void transformsFilesToAnotherKey() throws Exception {
        byte[] data = random(100000);
        // kept is stored under the name "files", while rsa is temporary.
        KeyPair kept = co.generateKeyPair("SM2", null, "ENC", "files"), rsa = co.generateTempKeyPair("RSA", COAsymmetricTest.parameter("RSA"), "ENC");
        COSessionKeysTest.Known secret = known(co, "SM4", 128);
        byte[] file = run((TriStageOperator)co.getFileEncryptor(kept.publicKey(), null, null, "SM4_CTR"), data);

        // Decrypts with the kept private key and encrypts again under the RSA public key, and the
        // RSA private key alone then recovers the data.
        byte[] toRSA = run((TriStageOperator)co.getFileTransformedEncryptor(rsa.publicKey(), null, kept.privateKey(), null), file);
        assertArrayEquals(data, run((TriStageOperator)co.getFileDecryptor(rsa.privateKey(), null, null), toRSA));
        // no decryption key: the one the header names; then from the secret key back to the kept key pair
        byte[] toSecret = run((TriStageOperator)co.getFileTransformedEncryptor(secret.key(), null, null, null), file);
        assertArrayEquals(data, run((TriStageOperator)co.getFileDecryptor(secret.key(), null, null), toSecret));
        // The file under the secret key is moved back to the kept public key, and the keyless
        // decryptor can find that pair again.
        byte[] back = run((TriStageOperator)co.getFileTransformedEncryptor(kept.publicKey(), null, secret.key(), null), toSecret);
        assertArrayEquals(data, run((TriStageOperator)co.getFileDecryptor(null, null, null), back));
    }

    @Test
    void rejectsEmptyStreamsAndFilesOfUnkeptKeys() throws Exception {
        KeyPair temp = co.generateTempKeyPair("SM2", null, "ENC");
        // A fresh encryptor given no data at all is refused at doFinal with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> co.getFileEncryptor(temp.publicKey(), null, null, null).doFinal());
        byte[] file = run((TriStageOperator)co.getFileEncryptor(temp.publicKey(), null, null, null), random(100));
        // Files under a temporary pair cannot be opened without a key, because nothing kept
        // matches the header; random bytes given to the right key fail with the invalid-parameter
        // code.
        assertEquals(0x000A0070, assertThrows(WCSPException.class, () -> run((TriStageOperator)co.getFileDecryptor(null, null, null), file)).getErrorCode());
        assertEquals(0x000A0004, assertThrows(WCSPException.class,
                () -> run((TriStageOperator)co.getFileDecryptor(temp.privateKey(), null, null), random(100))).getErrorCode());
    }
}
