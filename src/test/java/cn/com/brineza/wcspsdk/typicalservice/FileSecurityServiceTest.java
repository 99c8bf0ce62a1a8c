/*
 * Checks each FileSecurityService entry point: whole-stream encrypt, decrypt and transform, plus
 * their input-stream and output-stream forms. Each produced file is parsed by open and decrypted
 * with key bytes read back from KM. Calls without a key id are expected to use the key labelled
 * TEMPLATE_FILE_ENCRYPT_KEY and calls with one to use that key, so the tests create both keys
 * first. Decryption and transform read files made by encrypt, one of them after the key is
 * updated. The last test repeats encryption on platforms built from a secret and from an app user.
 */
package cn.com.brineza.wcspsdk.typicalservice;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import cn.com.brineza.wcspsdk.CryptoServicePlatform;
import cn.com.brineza.wcspsdk.TestPlatforms;
import cn.com.brineza.wcspsdk.baseservice.km.KMSecretKey;
import cn.com.brineza.wcspsdk.baseservice.km.KMService;
import cn.com.brineza.wcspsdk.util.CertFixtures;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * FileSecurityService's encryption, streams and copies, each file opened here: its header (the CO file
 * cipher's: "WCF1", ids, key reference, working key wrapped under the KM key by SM4_ECB, IV) and its
 * data under the working key by SM4_CBC.
 */
class FileSecurityServiceTest {
    @TempDir
    Path workdir;

    /**
     * Gives the service methods, which take (InputStream, OutputStream) and throw checked
     * exceptions, one shape, so they can be passed as method references or lambdas.
     */
    interface Copy {
        void run(InputStream in, OutputStream out) throws Exception;
    }

    /**
     * Runs one copy from an in-memory source into a fresh buffer and returns everything written.
     */
    static byte[] copy(byte[] data, Copy copy) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy.run(new ByteArrayInputStream(data), out);
        return out.toByteArray();
    }

    /**
     * Reads the header fields in order and fails the test on a wrong magic word or id word. It
     * unwraps the working key and returns the decrypted body.
     */
    static byte[] open(byte[] kmKey, byte[] file) throws Exception {
        ByteBuffer buf = ByteBuffer.wrap(file);
        assertEquals(0x57434631, buf.getInt());
        assertEquals(0x401, buf.getInt());
        assertEquals(0x402, buf.getInt());
        // getShort runs before position(), so the skip starts just after the 2-byte length and
        // passes over exactly that many key-reference bytes.
        buf.position(buf.getShort() + buf.position());
        // The wrapped working key carries a 2-byte length. The IV after it has a 1-byte length.
        byte[] wrapped = new byte[buf.getShort()], iv;
        buf.get(wrapped);
        buf.get(iv = new byte[buf.get()]);
        Cipher ecb = Cipher.getInstance("SM4/ECB/NoPadding", "BC");
        // ECB with no padding, so the wrapped key's length must be a multiple of 16.
        ecb.init(Cipher.DECRYPT_MODE, new SecretKeySpec(kmKey, "SM4"));
        // Everything after the IV is the body. It is decrypted with the unwrapped working key and
        // the IV, which is why the result can equal the plaintext.
        return CertFixtures.sm4(false, ecb.doFinal(wrapped), iv, Arrays.copyOfRange(file, buf.position(), file.length));
    }

    @Test
    void encryptsAsStreamsAndCopiesWithAKeyIdAndTheTemplateKey() throws Exception {
        CryptoServicePlatform platform = TestPlatforms.start(workdir);
        try {
            KMService km = KMService.getInstance(platform);
            // The key under the template label, read back as raw bytes, is the one the keyless
            // calls must encrypt under.
            byte[] template = KeyGenerateServiceTest.secret(platform, km.createSecretKey("SM4", "TEMPLATE_FILE_ENCRYPT_KEY", null).keyId());
            String keyId = km.createSecretKey("SM4", null, null).keyId();
            byte[] key = KeyGenerateServiceTest.secret(platform, keyId);
            FileSecurityService service = FileSecurityService.getInstance(platform);
            byte[] data = new byte[150000];
            new Random(4).nextBytes(data);

            // Keyless encrypt must use the template key; encrypt with keyId must use that key's
            // bytes.
            assertArrayEquals(data, open(template, copy(data, service::encrypt)));
            assertArrayEquals(data, open(key, copy(data, (in, out) -> service.encrypt(keyId, in, out))));
            // The encrypting input stream is drained with transferTo, and what it yields must be a
            // complete file.
            assertArrayEquals(data, open(key, copy(data, (in, out) -> service.getEncryptedInputStream(keyId, in).transferTo(out))));
            assertArrayEquals(data, open(template, copy(data, (in, out) -> {
                // Closing the stream in try-with-resources must finish the file. The split at 1000
                // bytes falls mid-block, since 1000 = 62×16 + 8.
                try (OutputStream enc = service.getEncryptedOutputStream(out)) {
                    enc.write(data, 0, 1000);
                    enc.write(data, 1000, data.length - 1000);
                }
            })));
        } finally {
            platform.finalize();
        }
    }

    @Test
    void decryptsAndTransformsAsStreamsAndCopiesWithAKeyIdAndTheTemplateKey() throws Exception {
        CryptoServicePlatform platform = TestPlatforms.start(workdir);
        try {
            KMService km = KMService.getInstance(platform);
            byte[] template = KeyGenerateServiceTest.secret(platform, km.createSecretKey("SM4", "TEMPLATE_FILE_ENCRYPT_KEY", null).keyId());
            KMSecretKey kmKey = km.createSecretKey("SM4", null, null);
            String keyId = kmKey.keyId();
            byte[] key = KeyGenerateServiceTest.secret(platform, keyId);
            FileSecurityService service = FileSecurityService.getInstance(platform);
            byte[] data = new byte[150000];
            new Random(5).nextBytes(data);
            // Both encrypted inputs are made before updateKey, so the decrypting calls below read
            // files that name the older key version.
            byte[] underKey = copy(data, (in, out) -> service.encrypt(keyId, in, out)), underTemplate = copy(data, service::encrypt);
            // the file names its key's version: a newer version of the key leaves it readable
            kmKey.updateKey();

            // No key id is passed: the key is found from the file itself, for files made under
            // keyId and under the template key alike.
            assertArrayEquals(data, copy(underKey, service::decrypt));
            assertArrayEquals(data, copy(underTemplate, (in, out) -> service.getDecryptedInputStream(in).transferTo(out)));
            assertArrayEquals(data, copy(underKey, (in, out) -> {
                try (OutputStream dec = service.getDecryptedOutputStream(out)) {
                    in.transferTo(dec);
                }
            }));
            // Keyless transform re-encrypts under the template key, so the result opens with the
            // template bytes.
            byte[] toTemplate = copy(underKey, service::transform);
            assertArrayEquals(data, open(template, toTemplate));
            // The result opens with the key bytes read before updateKey.
            assertArrayEquals(data, open(key, copy(toTemplate, (in, out) -> service.transform(keyId, in, out))));
            assertArrayEquals(data, open(key, copy(underTemplate, (in, out) -> service.getTransformedInputStream(keyId, in).transferTo(out))));
            assertArrayEquals(data, open(template, copy(underKey, (in, out) -> {
                // Only closing the transforming stream completes the output file.
                try (OutputStream transformed = service.getTransformedOutputStream(out)) {
                    in.transferTo(transformed);
                }
            })));
        } finally {
            platform.finalize();
        }
    }

    @Test
    void startsFromSecretOnTheLocalServiceAndFromAppUser(@TempDir Path other) throws Exception {
        // Two services built by getInstance, one from a secret and one from user and code, each on
        // its own work directory.
        FileSecurityService local = FileSecurityService.getInstance("tenant", "app", TestPlatforms.params(workdir), "secret", true);
        FileSecurityService byUser = FileSecurityService.getInstance("tenant", "app", TestPlatforms.params(other), "user", "code");
        try {
            for (FileSecurityService service : new FileSecurityService[] {local, byUser}) {
                // Each of these platforms starts with an empty KM, so the template key is created
                // before the keyless encrypt.
                String keyId = KMService.getInstance(service.platform()).createSecretKey("SM4", "TEMPLATE_FILE_ENCRYPT_KEY", null).keyId();
                byte[] data = "a line of a file".getBytes();
                assertArrayEquals(data, open(KeyGenerateServiceTest.secret(service.platform(), keyId), copy(data, service::encrypt)));
            }
        } finally {
            // Both platforms were started by getInstance and are finalized here.
            local.platform().finalize();
            byUser.platform().finalize();
        }
    }
}
