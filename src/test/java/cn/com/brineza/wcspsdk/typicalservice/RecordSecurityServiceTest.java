/*
 * Tests the record MAC service. Each MAC must equal the last 16-byte block of SM4-CBC over the
 * record's fields joined with no separator, Base64-encoded, and computed here with the raw key
 * from KeyGenerateServiceTest.secret. A service with no key ID uses the key created with the
 * log-protect template, and an all-zero IV unless an IV is given. The batch forms work record by
 * record.
 */
package cn.com.brineza.wcspsdk.typicalservice;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.com.brineza.wcspsdk.CryptoServicePlatform;
import cn.com.brineza.wcspsdk.TestPlatforms;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.km.KMService;
import cn.com.brineza.wcspsdk.util.CertFixtures;
import cn.com.brineza.wcspsdk.util.ConversionUtils;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RecordSecurityServiceTest {
    @TempDir
    Path workdir;

    /** SM4 CBC-MAC (PKCS#7 padding) computed here: the last block of SM4_CBC. */
    static String mac(byte[] key, byte[] iv, String record) throws Exception {
        // PKCS padding adds at least one byte, so enc holds at least one block. For 5000 bytes enc
        // is 5008 bytes, and the MAC is bytes 4992 to 5007.
        byte[] enc = CertFixtures.sm4(true, key, iv, record.getBytes(StandardCharsets.UTF_8));
        return ConversionUtils.Data.toBase64String(Arrays.copyOfRange(enc, enc.length - 16, enc.length));
    }

    @Test
    void calculatesAndVerifiesMacsWithTheTemplateKey() throws Exception {
        CryptoServicePlatform platform = TestPlatforms.start(workdir);
        try {
            String keyId = KMService.getInstance(platform).createSecretKey("SM4", "TEMPLATE_LOG_PROTECT_KEY", null).keyId();
            byte[] key = KeyGenerateServiceTest.secret(platform, keyId), zero = new byte[16];
            RecordSecurityService service = RecordSecurityService.getInstance(platform);
            String mac = service.calculateMAC("2024-01-01", "alice", "login");
            // The three fields are joined with nothing between them before the MAC is computed.
            assertEquals(mac(key, zero, "2024-01-01alicelogin"), mac);
            assertTrue(service.verifyMAC(mac, "2024-01-01", "alice", "login"));
            // Changing a single field must make verification fail.
            assertFalse(service.verifyMAC(mac, "2024-01-01", "alice", "logout"));
            String large = "x".repeat(5000);
            assertEquals(mac(key, zero, large), service.calculateMAC(large));

            String[] macs = service.calculateMAC(new String[][] {{"a", "b"}, {large}});
            assertArrayEquals(new String[] {mac(key, zero, "ab"), mac(key, zero, large)}, macs);
            // The second record gets an extra field, so its MAC no longer matches.
            assertArrayEquals(new boolean[] {true, false}, service.verifyMAC(macs, new String[][] {{"a", "b"}, {large, "!"}}));
            // At least one field is required.
            assertThrows(IllegalArgumentException.class, () -> service.calculateMAC());
        } finally {
            platform.finalize();
        }
    }

    @Test
    void startsFromSecretAndFromAppUserWithKeyIdsAndIvs(@TempDir Path other) throws Exception {
        byte[] iv = new byte[16];
        Arrays.fill(iv, (byte) 7);
        String ivText = ConversionUtils.Data.toBase64String(iv);
        RecordSecurityService bySecret = RecordSecurityService.getInstance("tenant", "app", TestPlatforms.params(workdir), "secret");
        RecordSecurityService byUser = RecordSecurityService.getInstance("tenant", "app", TestPlatforms.params(other), "user", "code",
                null, ivText);
        try {
            // Before any template key exists, the MAC cannot be computed.
            assertThrows(WCSPException.class, () -> bySecret.calculateMAC("r"));
            for (RecordSecurityService service : new RecordSecurityService[] {bySecret, byUser}) {
                CryptoServicePlatform platform = service.platform();
                String keyId = KMService.getInstance(platform).createSecretKey("SM4", "TEMPLATE_LOG_PROTECT_KEY", null).keyId();
                byte[] key = KeyGenerateServiceTest.secret(platform, keyId);
                // byUser was given the IV of 7s and bySecret none, so bySecret falls back to the
                // zero IV.
                assertEquals(mac(key, service == byUser ? iv : new byte[16], "record"), service.calculateMAC("record"));
            }
            // This key is created without a template and is used by naming it and the IV directly.
            String keyId = KMService.getInstance(bySecret.platform()).createSecretKey("SM4", null, null).keyId();
            assertEquals(mac(KeyGenerateServiceTest.secret(bySecret.platform(), keyId), iv, "record"),
                    RecordSecurityService.getInstance(bySecret.platform(), keyId, ivText).calculateMAC("record"));
        } finally {
            bySecret.platform().finalize();
            byUser.platform().finalize();
        }
    }
}
