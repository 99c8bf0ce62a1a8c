package cn.com.brineza.wcspsdk.impl.ske;

import static cn.com.brineza.wcspsdk.util.CertFixtures.envelope;
import static cn.com.brineza.wcspsdk.typicalservice.EscrowFixtures.issue;
import static cn.com.brineza.wcspsdk.typicalservice.EscrowFixtures.verify;
import static cn.com.brineza.wcspsdk.util.CertFixtures.rawPublicKey;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.com.brineza.wcspsdk.CryptoServicePlatform;
import cn.com.brineza.wcspsdk.TestPlatforms;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.ske.SKEService;
import cn.com.brineza.wcspsdk.baseservice.ske.SKEService.CertInfoHolder;
import cn.com.brineza.wcspsdk.baseservice.ske.SKEService.KeyPairHolder;
import cn.com.brineza.wcspsdk.util.CertFixtures;
import cn.com.brineza.wcspsdk.util.SignatureUtils;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyPair;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** SKEService on the stand-in's key escrow, where its keys have no PIN. */
class SKEServiceTest {
    private static final int KEY_NOTFOUND = 0x000A0070, VERIFY_FAILED = 0x000AFF01;
    private static final byte[] DATA = "cloud key data".getBytes(StandardCharsets.UTF_8);
    @TempDir
    Path workdir;

    @Test
    void servesEachMethodFromGetInstanceOfAPlatform() throws Exception {
        CryptoServicePlatform platform = TestPlatforms.start(workdir);
        try {
            SKEService ske = SKEService.getInstance(platform);
            KeyPairHolder key = ske.requestSignKeyPair(), other = ske.requestSignKeyPair();
            String id = key.keyId();
            byte[] publicKeyData = key.publicKeyData();
            assertNull(key.csrData());
            assertTrue(verify(publicKeyData, DATA, ske.sign(id, DATA)));
            assertTrue(verify(publicKeyData, DATA, ske.signDigest(id, SignatureUtils.sm2PreprocessSM3(publicKeyData, DATA))));
            byte[] cert = issue(publicKeyData, "CN=ske", 1);
            ske.uploadSignCert(id, cert);
            ske.uploadSignCert(other.keyId(), Base64.getEncoder().encodeToString(issue(other.publicKeyData(), "CN=other", 2)));
            assertArrayEquals(cert, ske.getCert(id).signCertData());
            KeyPair enc = CertFixtures.sm2KeyPair();
            byte[] encCert = issue(rawPublicKey(enc), "CN=ske", 3);
            ske.uploadSignAndEncCert(id, cert, encCert, envelope(publicKeyData, enc));
            ske.uploadSignAndEncCert(other.keyId(), Base64.getEncoder().encodeToString(issue(other.publicKeyData(), "CN=other", 4)),
                    Base64.getEncoder().encodeToString(encCert), envelope(other.publicKeyData(), enc));
            assertArrayEquals(encCert, ske.getCert(id).encCertData());
            assertArrayEquals(DATA, CertFixtures.sm2Decrypt(enc, ske.encrypt(id, DATA)));
            assertArrayEquals(DATA, ske.decrypt(id, CertFixtures.sm2Encrypt(rawPublicKey(enc), DATA)));
            assertEquals(2, ske.getCertCount());
            CertInfoHolder[] all = ske.getCertInfoList(), tail = ske.getCertInfoList(1, 1);
            assertEquals(2, all.length);
            assertEquals(id, all[0].keyId());
            assertEquals(1, all[0].signCertInfo().serialNumber().intValue());
            assertEquals("CN=other", all[1].signCertInfo().subject());
            assertEquals(3, all[1].encCertInfo().serialNumber().intValue());
            assertEquals(1, tail.length);
            assertEquals(other.keyId(), tail[0].keyId());
            assertEquals(VERIFY_FAILED, assertThrows(WCSPException.class, () -> ske.requestSignKeyPair(id, "0000")).getErrorCode());
            KeyPairHolder renewed = ske.requestSignKeyPair(id, "");
            assertEquals(KEY_NOTFOUND, assertThrows(WCSPException.class, () -> ske.sign(id, DATA)).getErrorCode());
            assertTrue(verify(renewed.publicKeyData(), DATA, ske.sign(renewed.keyId(), DATA)));
            assertEquals(1, ske.getCertCount());
        } finally {
            platform.finalize();
        }
    }

    @Test
    void servesFromGetInstanceOfTenantAppParamsAndSecret() throws Exception {
        SKEService ske = SKEService.getInstance("tenant", "app", TestPlatforms.params(workdir), "secret");
        try {
            assertEquals(SKEService.SERVICE_TYPE_SKE, ske.type());
            KeyPairHolder key = ske.requestSignKeyPair();
            assertTrue(verify(key.publicKeyData(), DATA, ske.sign(key.keyId(), DATA)));
            ske.uploadSignCert(key.keyId(), issue(key.publicKeyData(), "CN=ske", 1));
            assertEquals(1, ske.getCertCount());
        } finally {
            ske.platform().finalize();
        }
    }
}
