/*
 * Tests four file-cipher services: encrypting into a file through chunked writes, reading an
 * encrypted file back as decrypted chunks, reading a plain file as encrypted chunks, and writing
 * encrypted chunks out as a decrypted file. Each encrypted form is opened with BouncyCastle, using
 * key bytes fetched for a KM key. The second test checks failures at construction: an unknown key
 * id, a missing input file and an empty output path.
 */
package cn.com.brineza.wcspsdk.typicalservice;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cn.com.brineza.wcspsdk.CryptoServicePlatform;
import cn.com.brineza.wcspsdk.TestPlatforms;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.km.KMService;
import cn.com.brineza.wcspsdk.util.CertFixtures;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * EncryptFileOutputService, DecryptFileInputService, EncryptFileInputService and DecryptFileOutputService:
 * a file encrypted and read back decrypted, both ways. The encrypted form (the stand-in's: a 16-byte IV,
 * then SM4-CTR under the KM key) is opened here with BouncyCastle.
 */
class FileCipherServicesTest {
    @TempDir
    Path workdir;

    static byte[] sm4Ctr(byte[] key, byte[] encrypted) throws Exception {
        // CTR needs no padding, so the encrypted form is always exactly 16 bytes (the IV) longer
        // than the plaintext.
        Cipher cipher = Cipher.getInstance("SM4/CTR/NoPadding", "BC");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "SM4"), new IvParameterSpec(encrypted, 0, 16));
        return cipher.doFinal(encrypted, 16, encrypted.length - 16);
    }

    @Test
    void encryptsFilesAndReadsThemBackDecryptedBothWays() throws Exception {
        CryptoServicePlatform platform = TestPlatforms.start(workdir);
        try {
            String keyId = KMService.getInstance(platform).createSecretKey("SM4", null, null).keyId();
            // 70001 bytes fits neither the 16-byte SM4 block nor the read sizes. 4096-byte reads
            // give 17 full parts and a 369-byte tail; 5000-byte reads leave 1 byte over.
            byte[] key = KeyGenerateServiceTest.secret(platform, keyId), data = new byte[70001];
            // A fixed seed makes the data the same on every run.
            new Random(5).nextBytes(data);
            String encFile = workdir.resolve("data.enc").toString(), plainFile = workdir.resolve("data").toString();

            EncryptFileOutputService encryptOut = EncryptFileOutputService.getInstance(platform, keyId, encFile);
            // Covers both write overloads. The split at 1000 falls mid-block (1000 = 62*16 + 8),
            // so the service must carry a partial block across calls.
            encryptOut.encryptWrite(data, 0, 1000);
            encryptOut.encryptWrite(Arrays.copyOfRange(data, 1000, data.length));
            encryptOut.doFinal();
            assertArrayEquals(data, sm4Ctr(key, Files.readAllBytes(Path.of(encFile))));
            DecryptFileInputService decryptIn = DecryptFileInputService.getInstance(platform, keyId, encFile);
            ByteArrayOutputStream read = new ByteArrayOutputStream();
            // A null part marks the end of the file.
            for (byte[] part; null != (part = decryptIn.decryptRead(4096)); )
                read.write(part);
            assertArrayEquals(data, read.toByteArray());
            // Once at the end, further reads keep returning null until doFinal. After doFinal,
            // reads throw IllegalStateException.
            assertNull(decryptIn.decryptRead(1));
            decryptIn.doFinal();
            assertThrows(IllegalStateException.class, () -> decryptIn.decryptRead(1));

            Files.write(Path.of(plainFile), data);
            EncryptFileInputService encryptIn = EncryptFileInputService.getInstance(platform, keyId, plainFile);
            read.reset();
            for (byte[] part; null != (part = encryptIn.encryptRead(5000)); )
                read.write(part);
            encryptIn.doFinal();
            assertThrows(IllegalStateException.class, () -> encryptIn.encryptRead(1));
            byte[] encrypted = read.toByteArray();
            // The parts read from encryptIn join into the same layout as the written file: an IV
            // followed by the ciphertext.
            assertArrayEquals(data, sm4Ctr(key, encrypted));
            // The plain file is deleted so the assertion below shows that decryptOut wrote all of
            // its content.
            Files.delete(Path.of(plainFile));
            DecryptFileOutputService decryptOut = DecryptFileOutputService.getInstance(platform, keyId, plainFile);
            // A 7-byte first write ends inside the 16-byte IV, so the service must buffer the IV
            // until the rest of it arrives.
            decryptOut.decryptWrite(encrypted, 0, 7);
            decryptOut.decryptWrite(Arrays.copyOfRange(encrypted, 7, encrypted.length));
            decryptOut.doFinal();
            assertArrayEquals(data, Files.readAllBytes(Path.of(plainFile)));
        } finally {
            platform.finalize();
        }
    }

    @Test
    void startsFromSecretAndFailsOnMissingFilesAndKeys() throws Exception {
        Path file = Files.write(workdir.resolve("plain"), new byte[] {1, 2, 3});
        // the platform is made by getInstance: its KM has no key yet
        assertEquals(0x000A0070, assertThrows(WCSPException.class, () -> EncryptFileInputService.getInstance("tenant", "app",
                TestPlatforms.params(workdir), "secret", "00", file.toString())).getErrorCode());
        CryptoServicePlatform platform = TestPlatforms.start(workdir);
        try {
            String keyId = KMService.getInstance(platform).createSecretKey("SM4", null, null).keyId();
            // A missing input file is reported by getInstance itself, not on the first read.
            assertThrows(WCSPException.class, () -> DecryptFileInputService.getInstance(platform, keyId, workdir.resolve("none").toString()));
            // An empty output path is rejected with IllegalArgumentException before any file is
            // opened.
            assertThrows(IllegalArgumentException.class, () -> EncryptFileOutputService.getInstance(platform, keyId, ""));
        } finally {
            platform.finalize();
        }
    }
}
