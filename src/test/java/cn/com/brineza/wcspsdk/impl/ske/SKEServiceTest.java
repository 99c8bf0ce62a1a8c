/*
 * Runs one sequence of calls, exercise, on an SKEService obtained two ways: from a started
 * platform, and from a tenant, app, parameters and secret that build their own platform. Each test
 * finalizes the platform after the sequence. The sequence requests two signing key pairs and
 * checks their signatures here. It then uploads certificates as bytes and as Base64 text, adds
 * encryption certificates with the encryption private key enveloped for the signing key, checks
 * encryption both ways, counts and lists the certificates, and renews a key pair.
 */
package cn.com.brineza.wcspsdk.impl.ske;

import static cn.com.brineza.wcspsdk.util.CertFixtures.envelope;
import static cn.com.brineza.wcspsdk.typicalservice.EscrowFixtures.issue;
import static cn.com.brineza.wcspsdk.typicalservice.EscrowFixtures.verify;
import static cn.com.brineza.wcspsdk.util.CertFixtures.rawPublicKey;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.com.brineza.wcspsdk.CryptoServicePlatform;
import cn.com.brineza.wcspsdk.TestPlatforms;
import cn.com.brineza.wcspsdk.baseservice.ske.SKEService;
import cn.com.brineza.wcspsdk.baseservice.ske.SKEService.CertInfoHolder;
import cn.com.brineza.wcspsdk.baseservice.ske.SKEService.KeyPairHolder;
import cn.com.brineza.wcspsdk.util.CertFixtures;
import cn.com.brineza.wcspsdk.util.SignatureUtils;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyPair;
import java.util.Arrays;
import java.util.Base64;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** SKEService on the stand-in's key escrow, where its keys have no PIN. */
class SKEServiceTest {
    private static final byte[] DATA = "cloud key data".getBytes(StandardCharsets.UTF_8);
    @TempDir
    Path workdir;

    @Test
    void servesEachMethodFromGetInstanceOfAPlatform() throws Exception {
        CryptoServicePlatform platform = TestPlatforms.start(workdir);
        try {
            exercise(SKEService.getInstance(platform));
        } finally {
            platform.finalize();
        }
    }

    @Test
    void servesEachMethodFromGetInstanceOfTenantAppParamsAndSecret() throws Exception {
        SKEService ske = SKEService.getInstance("tenant", "app", TestPlatforms.params(workdir), "secret");
        try {
            exercise(ske);
        } finally {
            // The platform built inside getInstance is reached through ske.platform() so that it
            // can be released.
            ske.platform().finalize();
        }
    }

    private static void exercise(SKEService ske) throws Exception {
        KeyPairHolder key = ske.requestSignKeyPair(), other = ske.requestSignKeyPair();
        String id = key.keyId();
        byte[] publicKeyData = key.publicKeyData();
        assertNull(key.csrData());
        // A signature over the raw data and one from signDigest over the SM3 preprocessed digest
        // must both verify over the same data.
        assertTrue(verify(publicKeyData, DATA, ske.sign(id, DATA)));
        assertTrue(verify(publicKeyData, DATA, ske.signDigest(id, SignatureUtils.sm2PreprocessSM3(publicKeyData, DATA))));
        byte[] cert = issue(publicKeyData, "CN=ske", 1);
        ske.uploadSignCert(id, cert);
        ske.uploadSignCert(other.keyId(), Base64.getEncoder().encodeToString(issue(other.publicKeyData(), "CN=other", 2)));
        assertArrayEquals(cert, ske.getCert(id).signCertData());
        KeyPair enc = CertFixtures.sm2KeyPair();
        byte[] encCert = issue(rawPublicKey(enc), "CN=ske", 3);
        // The encryption private key is enveloped under the signing public key; after this,
        // encrypt gives ciphertext that enc's private key opens, and decrypt opens ciphertext made
        // under enc's public key.
        ske.uploadSignAndEncCert(id, cert, encCert, envelope(publicKeyData, enc));
        ske.uploadSignAndEncCert(other.keyId(), Base64.getEncoder().encodeToString(issue(other.publicKeyData(), "CN=other", 4)),
                Base64.getEncoder().encodeToString(encCert), envelope(other.publicKeyData(), enc));
        assertArrayEquals(encCert, ske.getCert(id).encCertData());
        assertArrayEquals(DATA, CertFixtures.sm2Decrypt(enc, ske.encrypt(id, DATA)));
        assertArrayEquals(DATA, ske.decrypt(id, CertFixtures.sm2Encrypt(rawPublicKey(enc), DATA)));
        assertEquals(2, ske.getCertCount());
        CertInfoHolder[] all = ske.getCertInfoList(), tail = ske.getCertInfoList(1, 1);
        assertEquals(2, all.length);
        // Sets are compared because the list order is not checked; the serial of other's signing
        // certificate is 4, so the second upload replaced serial 2.
        assertEquals(Set.of(id + " CN=ske 1 3", other.keyId() + " CN=other 4 3"), Arrays.stream(all).map(c -> c.keyId() + " "
                + c.signCertInfo().subject() + " " + c.signCertInfo().serialNumber() + " " + c.encCertInfo().serialNumber()).collect(Collectors.toSet()));
        // Page size 1, page 1 is the second entry of the full list.
        assertEquals(1, tail.length);
        assertEquals(all[1].keyId(), tail[0].keyId());
        KeyPairHolder renewed = ske.requestSignKeyPair(id, "");
        assertTrue(verify(renewed.publicKeyData(), DATA, ske.sign(renewed.keyId(), DATA)));
    }
}
