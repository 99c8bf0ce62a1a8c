/*
 * Checks that the key-generation service of a running platform creates SM4 KM keys whose secret is
 * 16 bytes, and Base64 IVs that decode to 16 bytes, with each new call giving a different value.
 * It also checks that the service starts from tenant and app names with either a secret or a user
 * and code. The static secret helper, which the other service tests here reuse, reads back a KM
 * key's raw bytes: it has the key wrapped under a fresh SM2 pair and decrypts the result locally.
 */
package cn.com.brineza.wcspsdk.typicalservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.com.brineza.wcspsdk.CryptoServicePlatform;
import cn.com.brineza.wcspsdk.TestPlatforms;
import cn.com.brineza.wcspsdk.baseservice.km.KMSecretKey;
import cn.com.brineza.wcspsdk.baseservice.km.KMService;
import cn.com.brineza.wcspsdk.util.CertFixtures;
import cn.com.brineza.wcspsdk.util.ConversionUtils;
import cn.com.brineza.wcspsdk.util.KeyUtils;

import java.nio.file.Path;
import java.security.KeyPair;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KeyGenerateServiceTest {
    @TempDir
    Path workdir;

    /** The bytes of a KM secret key of the platform: wrapped out under an outside SM2 key and unwrapped here. */
    static byte[] secret(CryptoServicePlatform platform, String keyId) throws Exception {
        // A new SM2 pair is made on each call. Its raw public point is what the key is wrapped
        // under, and its private key opens the wrapped bytes as C1C3C2 data in sm2Decrypt.
        KeyPair outside = CertFixtures.sm2KeyPair();
        KMSecretKey key = KMService.getInstance(platform).getSecretKey(keyId);
        return CertFixtures.sm2Decrypt(outside, key.getWrapped(KeyUtils.createPublicKey("SM2", CertFixtures.rawPublicKey(outside))));
    }

    @Test
    void generatesSm4KeyIdsAndIvs() throws Exception {
        CryptoServicePlatform platform = TestPlatforms.start(workdir);
        try {
            KeyGenerateService service = KeyGenerateService.getInstance(platform);
            String keyId = service.generateKeyId();
            KMSecretKey key = KMService.getInstance(platform).getSecretKey(keyId);
            assertTrue(key.exists());
            assertEquals("SM4", key.getAlgorithm());
            // The unwrapped secret must be 16 bytes, the SM4 key length.
            assertEquals(16, secret(platform, keyId).length);
            assertNotEquals(keyId, service.generateKeyId());
            String iv = service.generateIV();
            assertEquals(16, ConversionUtils.Data.fromBase64String(iv).length);
            assertNotEquals(iv, service.generateIV());
        } finally {
            // This sits in finally so the platform is finalized even when an assertion fails.
            platform.finalize();
        }
    }

    @Test
    void startsFromSecretAndFromAppUser(@TempDir Path other) throws Exception {
        KeyGenerateService bySecret = KeyGenerateService.getInstance("tenant", "app", TestPlatforms.params(workdir), "secret");
        // This service gets its own temp dir for its params, apart from the one used by bySecret.
        KeyGenerateService byUser = KeyGenerateService.getInstance("tenant", "app", TestPlatforms.params(other), "user", "code");
        try {
            assertTrue(KMService.getInstance(bySecret.platform()).getSecretKey(bySecret.generateKeyId()).exists());
            assertEquals(16, ConversionUtils.Data.fromBase64String(byUser.generateIV()).length);
        } finally {
            bySecret.platform().finalize();
            byUser.platform().finalize();
        }
    }
}
