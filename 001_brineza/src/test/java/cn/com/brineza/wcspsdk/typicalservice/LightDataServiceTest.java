package cn.com.brineza.wcspsdk.typicalservice;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cn.com.brineza.wcspsdk.CryptoServicePlatform;
import cn.com.brineza.wcspsdk.TestPlatforms;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.km.KMService;
import cn.com.brineza.wcspsdk.util.CertFixtures;
import cn.com.brineza.wcspsdk.util.ConversionUtils;

import java.nio.file.Path;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LightDataServiceTest {
    @TempDir
    Path workdir;

    static byte[] sm4Ecb(byte[] key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("SM4/ECB/PKCS7Padding", "BC");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "SM4"));
        return cipher.doFinal(data);
    }

    @Test
    void encryptsWithSm4CbcAndTheDeprecatedEcbAndCbcForms() throws Exception {
        CryptoServicePlatform platform = TestPlatforms.start(workdir);
        try {
            String keyId = KMService.getInstance(platform).createSecretKey("SM4", "TEMPLATE_DATA_PROTECT_KEY", null).keyId();
            byte[] key = KeyGenerateServiceTest.secret(platform, keyId), zero = new byte[16], iv = new byte[16];
            Arrays.fill(iv, (byte) 5);
            byte[] small = "13800138000".getBytes(), large = new byte[100];
            Arrays.fill(large, (byte) 'x');
            LightDataService byAlias = LightDataService.getInstance(platform);
            LightDataService byKeyId = LightDataService.getInstance(platform, keyId, ConversionUtils.Data.toBase64String(iv));

            byte[] cbc = byAlias.encrypt(small);
            assertArrayEquals(CertFixtures.sm4(true, key, zero, small), cbc);
            assertArrayEquals(small, byAlias.decrypt(cbc));
            byte[][] encs = byKeyId.encrypt(new byte[][] {small, "x".getBytes()});
            assertArrayEquals(CertFixtures.sm4(true, key, iv, "x".getBytes()), encs[1]);
            assertArrayEquals(small, byKeyId.decrypt(encs)[0]);
            assertThrows(WCSPException.class, () -> byKeyId.decrypt(cbc)); // other IV: the padding breaks

            byte[] enc = byAlias.encryptDeprecated(small);
            assertArrayEquals(sm4Ecb(key, small), enc);
            assertArrayEquals(small, byAlias.decryptDeprecated(enc));
            enc = byKeyId.encryptDeprecated(large);
            assertArrayEquals(CertFixtures.sm4(true, key, iv, large), enc);
            assertArrayEquals(large, byKeyId.decryptDeprecated(enc));
        } finally {
            platform.finalize();
        }
    }

    @Test
    void startsFromSecretAndFromAppUser(@TempDir Path other) throws Exception {
        LightDataService bySecret = LightDataService.getInstance("tenant", "app", TestPlatforms.params(workdir), "secret");
        LightDataService byUser = LightDataService.getInstance("tenant", "app", TestPlatforms.params(other), "user", "code", null, null);
        try {
            for (LightDataService service : new LightDataService[] {bySecret, byUser}) {
                assertThrows(WCSPException.class, () -> service.encrypt(new byte[1]));
                String keyId = KMService.getInstance(service.platform()).createSecretKey("SM4", "TEMPLATE_DATA_PROTECT_KEY", null).keyId();
                assertArrayEquals(CertFixtures.sm4(true, KeyGenerateServiceTest.secret(service.platform(), keyId), new byte[16], new byte[3]),
                        service.encrypt(new byte[3]));
            }
        } finally {
            bySecret.platform().finalize();
            byUser.platform().finalize();
        }
    }
}
