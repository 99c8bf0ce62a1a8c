/*
 * Exercises the CA service on a started platform: issuing sign certificates and sign/enc pairs
 * from PKCS#10 requests, then updating, delaying, freezing, unfreezing, revoking and restoring
 * them, and reading status by serial number. Requests come either from the CA service's own
 * builder over a CO key pair or from PKCS10CSRequest signed with a fixture SM2 key. Results are
 * parsed with BouncyCastle and compared field by field. Each test starts a fresh, authorized
 * platform in its own temp directory and finalizes it afterwards. Failures are checked by
 * WCSPException error code.
 */
package cn.com.brineza.wcspsdk.impl.ca;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.com.brineza.wcspsdk.CryptoServicePlatform;
import cn.com.brineza.wcspsdk.TestPlatforms;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.ca.CAService;
import cn.com.brineza.wcspsdk.baseservice.ca.CAService.CertStatus;
import cn.com.brineza.wcspsdk.baseservice.ca.CAService.SignAndEncCertHolder;
import cn.com.brineza.wcspsdk.baseservice.ca.CAService.SignCertHolder;
import cn.com.brineza.wcspsdk.baseservice.co.COService;
import cn.com.brineza.wcspsdk.baseservice.co.KeyPair;
import cn.com.brineza.wcspsdk.util.CertFixtures;
import cn.com.brineza.wcspsdk.util.cert.PKCS10CSRequest;
import cn.com.brineza.wcspsdk.util.cert.X501DName;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.file.Path;
import java.security.Provider;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The CA service on the stand-in's CA, with CSRs of key pairs of the CO service. */
class CAServiceTest {
    /**
     * Error codes compared against WCSPException.getErrorCode(); each one is asserted by at least
     * one test below.
     */
    private static final int INVALID_PARAMETER = 0x000A0004, KEY_NOTFOUND = 0x000A0070, VERIFY_FAILED = 0x000AFF01;
    private static final Provider BC = new BouncyCastleProvider();
    private static final String SUBJECT = "CN=alice,O=tenant,C=CN";
    /**
     * Truncating to whole seconds keeps equality with getNotBefore().toInstant() exact, because
     * certificate times carry no sub-second part. Subtracting 60 seconds puts the start a minute
     * in the past.
     */
    private static final Instant NOT_BEFORE = Instant.now().truncatedTo(ChronoUnit.SECONDS).minusSeconds(60);
    /**
     * Thirty days after NOT_BEFORE, so every issued certificate shares one window unless it is
     * delayed.
     */
    private static final Instant NOT_AFTER = NOT_BEFORE.plus(30, ChronoUnit.DAYS);

    @TempDir
    Path workdir;
    CryptoServicePlatform platform;
    COService co;
    CAService ca;

    @BeforeEach
    void start() throws Exception {
        // start signs in with a secret before the services are fetched, so every test runs
        // authorized.
        platform = TestPlatforms.start(workdir);
        co = COService.getInstance(platform);
        ca = CAService.getInstance(platform);
    }

    @AfterEach
    void stop() {
        platform.finalize();
    }

    /** A CSR of SUBJECT made with util/cert's PKCS10CSRequest, signed with BouncyCastle. */
    private static byte[] csr(java.security.KeyPair keyPair) throws Exception {
        // Builds the request from the raw public key and a signing callback. The callback
        // SM2-signs the bytes it is handed through CertFixtures, and unchecked wraps the checked
        // exception so the callback fits a lambda.
        return new PKCS10CSRequest.Builder().build(X501DName.getInstance(SUBJECT), CertFixtures.rawPublicKey(keyPair),
                data -> CertFixtures.unchecked(() -> CertFixtures.sm2Sign(keyPair, data))).getEncoded();
    }

    /**
     * Makes a fresh fixture key pair on each call, for tests that never need the private key.
     */
    private static byte[] csr() throws Exception {
        return csr(CertFixtures.sm2KeyPair());
    }

    private static X509CertificateHolder cert(byte[] data) throws Exception {
        return new X509CertificateHolder(data);
    }

    private static byte[] publicKey(byte[] certData) throws Exception {
        // Returns the contents of the subject public key BIT STRING, the raw encoded point, so it
        // can be compared with raw key bytes from either key source.
        return cert(certData).getSubjectPublicKeyInfo().getPublicKeyData().getBytes();
    }

    private CertStatus status(BigInteger sn) throws Exception {
        return ca.checkCertVaild(sn);
    }

    /**
     * Asserts that call throws WCSPException and returns its error code, so each failure check
     * fits on one line.
     */
    private static int code(ThrowingRunnable call) {
        return assertThrows(WCSPException.class, call::run).getErrorCode();
    }

    /**
     * Runnable cannot throw checked exceptions; call::run adapts this interface to JUnit's
     * Executable.
     */
    private interface ThrowingRunnable {
        void run() throws Exception;
    }

    /** A CSR of a CO key pair from CAService's builder, with an attribute. */
    @Test
    void issuesSignCertsWithAndWithoutExtensions() throws Exception {
        KeyPair keyPair = co.generateKeyPair("SM2", "SIGN", "alice");
        // The attribute OID is the one read back below through pkcs_9_at_challengePassword.
        byte[] csr = CAService.getPKCS10CSRequestBuilder().addAttribute("1.2.840.113549.1.9.7", "challenge").build(keyPair, SUBJECT);
        PKCS10CertificationRequest request = new PKCS10CertificationRequest(csr);
        // The request's signature must verify under the public key it carries, which shows the
        // builder signed with the matching CO private key.
        assertTrue(request.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(BC)
                .build(request.getSubjectPublicKeyInfo())));
        assertEquals("challenge", ((ASN1String)request.getAttributes(PKCSObjectIdentifiers.pkcs_9_at_challengePassword)[0]
                .getAttrValues().getObjectAt(0)).getString());
        // A non-critical subjectAlternativeName with one email address, passed as DER only to the
        // second issue call.
        Extensions extensions = new Extensions(new Extension(Extension.subjectAlternativeName, false,
                new GeneralNames(new GeneralName(GeneralName.rfc822Name, "alice@example.com")).getEncoded()));
        SignCertHolder plain = ca.issueSignCert(csr, NOT_BEFORE, NOT_AFTER);
        SignCertHolder extended = ca.issueSignCert(csr, NOT_BEFORE, NOT_AFTER, extensions.getEncoded());
        // Each of the two certificates must match serial, subject, key, SM2-with-SM3 signature,
        // the exact validity window and the digitalSignature usage.
        for (SignCertHolder holder : List.of(plain, extended)) {
            X509CertificateHolder cert = cert(holder.signCertData());
            assertEquals(holder.signSN(), cert.getSerialNumber());
            assertEquals(new X500Name(SUBJECT), cert.getSubject());
            assertArrayEquals(keyPair.publicKey().getKeyData(), publicKey(holder.signCertData()));
            assertEquals(GMObjectIdentifiers.sm2sign_with_sm3, cert.getSignatureAlgorithm().getAlgorithm());
            assertEquals(NOT_BEFORE, cert.getNotBefore().toInstant());
            assertEquals(NOT_AFTER, cert.getNotAfter().toInstant());
            assertTrue(KeyUsage.fromExtensions(cert.getExtensions()).hasUsages(KeyUsage.digitalSignature));
        }
        // Two issues from the same request get distinct serial numbers, and only the extended
        // certificate carries SAN, equal to what was passed.
        assertNotEquals(plain.signSN(), extended.signSN());
        assertNull(cert(plain.signCertData()).getExtension(Extension.subjectAlternativeName));
        assertEquals(extensions.getExtension(Extension.subjectAlternativeName),
                cert(extended.signCertData()).getExtension(Extension.subjectAlternativeName));
    }

    @Test
    void issuesSignAndEncCertsWithTheEncKeyPairEnvelopedForTheSignKey() throws Exception {
        java.security.KeyPair keyPair = CertFixtures.sm2KeyPair();
        // A fixture key pair is used so the test holds the sign private key needed to open the
        // envelope below.
        SignAndEncCertHolder pair = ca.issueSignAndEncCert(csr(keyPair), NOT_BEFORE, NOT_AFTER);
        assertArrayEquals(CertFixtures.rawPublicKey(keyPair), publicKey(pair.signCertData()));
        assertEquals(pair.encSN(), cert(pair.encCertData()).getSerialNumber());
        assertEquals(new X500Name(SUBJECT), cert(pair.encCertData()).getSubject());
        assertTrue(KeyUsage.fromExtensions(cert(pair.encCertData()).getExtensions()).hasUsages(KeyUsage.keyEncipherment));
        assertNotEquals(pair.signSN(), pair.encSN());

        // GM/T 0016 ENVELOPEDKEYBLOB: the SM4 key under the sign key (SM2), the enc private key under the SM4 key (ECB)
        byte[] blob = pair.envelopedEncKeyPairData();
        // Rebuilds an SM2 ciphertext for CertFixtures.sm2Decrypt: the byte 4 followed by three
        // fixed-offset slices of the blob, in the order concatenated here.
        byte[] sm2Cipher = org.bouncycastle.util.Arrays.concatenate(new byte[] { 4 }, Arrays.copyOfRange(blob, 240, 272),
                Arrays.copyOfRange(blob, 304, 368), Arrays.copyOfRange(blob, 372, 388));
        Cipher sm4 = Cipher.getInstance("SM4/ECB/NoPadding", BC);
        // The SM2 plaintext is the SM4 key. ECB with no padding then decrypts the 32 bytes from
        // offset 44 into the enc private scalar d.
        sm4.init(Cipher.DECRYPT_MODE, new SecretKeySpec(CertFixtures.sm2Decrypt(keyPair, sm2Cipher), "SM4"));
        BigInteger d = new BigInteger(1, sm4.doFinal(blob, 44, 32));
        // d is right when d times the sm2p256v1 base point, encoded uncompressed, equals the enc
        // certificate's public key.
        assertArrayEquals(publicKey(pair.encCertData()), ECNamedCurveTable.getParameterSpec("sm2p256v1").getG().multiply(d).getEncoded(false));
    }

    @Test
    void updatesDelaysFreezesUnfreezesRevokesAndRestores() throws Exception {
        SignCertHolder old = ca.issueSignCert(csr(), NOT_BEFORE, NOT_AFTER);
        java.security.KeyPair keyPair = CertFixtures.sm2KeyPair();
        // Update gives a new serial and the new key, and leaves the old serial REVOKED.
        SignCertHolder updated = ca.updateSignCert(old.signSN(), csr(keyPair), NOT_BEFORE, NOT_AFTER);
        assertNotEquals(old.signSN(), updated.signSN());
        assertArrayEquals(CertFixtures.rawPublicKey(keyPair), publicKey(updated.signCertData()));
        assertEquals(CertStatus.REVOKED, status(old.signSN()));

        Instant later = NOT_AFTER.plus(365, ChronoUnit.DAYS);
        // Delay keeps the serial, notBefore and public key, and moves notAfter to a year past the
        // original end.
        SignCertHolder delayed = ca.delaySignCert(updated.signSN(), later);
        assertEquals(updated.signSN(), cert(delayed.signCertData()).getSerialNumber());
        assertEquals(later, cert(delayed.signCertData()).getNotAfter().toInstant());
        assertEquals(NOT_BEFORE, cert(delayed.signCertData()).getNotBefore().toInstant());
        assertArrayEquals(publicKey(updated.signCertData()), publicKey(delayed.signCertData()));

        // A frozen certificate reads back as REVOKED, and unfreeze returns it to GOOD.
        ca.freezeSignCert(updated.signSN());
        assertEquals(CertStatus.REVOKED, status(updated.signSN()));
        ca.unfreezeSignCert(updated.signSN());
        assertEquals(CertStatus.GOOD, status(updated.signSN()));
        ca.revokeSignCert(updated.signSN(), CAService.CRLReason.KEY_COMPROMISE);
        assertEquals(CertStatus.REVOKED, status(updated.signSN()));
        // Delaying a revoked certificate fails with INVALID_PARAMETER.
        assertEquals(INVALID_PARAMETER, code(() -> ca.delaySignCert(updated.signSN(), later)));

        SignAndEncCertHolder pair = ca.issueSignAndEncCert(csr(keyPair), NOT_BEFORE, NOT_AFTER);
        // Restoring with the sign serial and envelope returns the same serials and enc certificate
        // bytes. The returned envelope can itself be used to restore again.
        SignAndEncCertHolder restored = ca.restoreSignAndEncCert(pair.signSN(), pair.envelopedEncKeyPairData());
        assertEquals(pair.signSN(), restored.signSN());
        assertEquals(pair.encSN(), restored.encSN());
        assertArrayEquals(pair.encCertData(), restored.encCertData());
        assertEquals(pair.encSN(), ca.restoreSignAndEncCert(pair.signSN(), restored.envelopedEncKeyPairData()).encSN());
        // An envelope from another pair, or the right envelope with another sign serial, both give
        // INVALID_PARAMETER.
        byte[] otherEnvelope = ca.issueSignAndEncCert(csr(keyPair), NOT_BEFORE, NOT_AFTER).envelopedEncKeyPairData();
        assertEquals(INVALID_PARAMETER, code(() -> ca.restoreSignAndEncCert(pair.signSN(), otherEnvelope)));
        assertEquals(INVALID_PARAMETER, code(() -> ca.restoreSignAndEncCert(updated.signSN(), pair.envelopedEncKeyPairData())));
    }

    @Test
    void checkCertVaildReportsEachStatusOfSignAndEncCerts() throws Exception {
        java.security.KeyPair keyPair = CertFixtures.sm2KeyPair();
        SignAndEncCertHolder pair = ca.issueSignAndEncCert(csr(keyPair), NOT_BEFORE, NOT_AFTER);
        // Freeze and unfreeze are called with the sign serial only, yet both serials of the pair
        // follow them.
        BigInteger[] both = { pair.signSN(), pair.encSN() };
        for (BigInteger sn : both)
            assertEquals(CertStatus.GOOD, status(sn));
        ca.freezeSignAndEncCert(pair.signSN());
        for (BigInteger sn : both)
            assertEquals(CertStatus.REVOKED, status(sn));
        ca.unfreezeSignAndEncCert(pair.signSN());
        for (BigInteger sn : both)
            assertEquals(CertStatus.GOOD, status(sn));

        Instant later = NOT_AFTER.plus(1, ChronoUnit.DAYS);
        // Delaying the pair keeps the enc serial and enc key, and moves the enc certificate's
        // notAfter by one day.
        SignAndEncCertHolder delayed = ca.delaySignAndEncCert(pair.signSN(), later);
        assertEquals(pair.encSN(), delayed.encSN());
        assertEquals(later, cert(delayed.encCertData()).getNotAfter().toInstant());
        assertArrayEquals(publicKey(pair.encCertData()), publicKey(delayed.encCertData()));

        // Updating from a request of the same sign key revokes both old serials and issues a
        // different enc key.
        SignAndEncCertHolder updated = ca.updateSignAndEncCert(pair.signSN(), csr(keyPair), NOT_BEFORE, NOT_AFTER);
        for (BigInteger sn : both)
            assertEquals(CertStatus.REVOKED, status(sn));
        assertFalse(Arrays.equals(publicKey(pair.encCertData()), publicKey(updated.encCertData())));
        ca.revokeSignAndEncCert(updated.signSN(), CAService.CRLReason.CESSATION_OF_OPERATION);
        assertEquals(CertStatus.REVOKED, status(updated.signSN()));
        assertEquals(CertStatus.REVOKED, status(updated.encSN()));
        // The sum of the two issued serials is expected to be unknown to the CA, and status
        // reports UNKNOWN rather than throwing.
        assertEquals(CertStatus.UNKNOWN, status(pair.signSN().add(pair.encSN())));
    }

    @Test
    void anIssuedCertVerifiesAgainstTheCAChain() throws Exception {
        SignCertHolder holder = ca.issueSignCert(csr(), NOT_BEFORE, NOT_AFTER);
        CertificateFactory factory = CertificateFactory.getInstance("X.509", BC);
        // The chain is parsed as concatenated certificates and the last one is taken as root. The
        // checks are: root self-signed, root a CA (basic constraints of zero or more), root's
        // subject equal to the issuer, and the issued certificate signed by the root key.
        List<? extends java.security.cert.Certificate> chain = List.copyOf(factory.generateCertificates(new ByteArrayInputStream(ca.getCertChain())));
        X509Certificate root = (X509Certificate)chain.get(chain.size() - 1);
        X509Certificate cert = (X509Certificate)factory.generateCertificate(new ByteArrayInputStream(holder.signCertData()));
        root.verify(root.getPublicKey(), BC);
        assertTrue(root.getBasicConstraints() >= 0);
        assertEquals(root.getSubjectX500Principal(), cert.getIssuerX500Principal());
        cert.verify(root.getPublicKey(), BC);
    }

    @Test
    void refusesBadRequestsAndUnknownSerialNumbers() throws Exception {
        byte[] csr = csr();
        byte[] tampered = csr.clone();
        // Flipping a bit of the last byte, which lies in the signature, gives VERIFY_FAILED. Three
        // bytes that don't parse as a request give INVALID_PARAMETER.
        tampered[tampered.length - 1] ^= 1;
        assertEquals(VERIFY_FAILED, code(() -> ca.issueSignCert(tampered, NOT_BEFORE, NOT_AFTER)));
        assertEquals(INVALID_PARAMETER, code(() -> ca.issueSignCert(new byte[] { 1, 2, 3 }, NOT_BEFORE, NOT_AFTER)));
        // One past a freshly issued serial is taken as unused, so freeze and pair revoke both
        // report KEY_NOTFOUND.
        BigInteger unknown = ca.issueSignCert(csr, NOT_BEFORE, NOT_AFTER).signSN().add(BigInteger.ONE);
        assertEquals(KEY_NOTFOUND, code(() -> ca.freezeSignCert(unknown)));
        assertEquals(KEY_NOTFOUND, code(() -> ca.revokeSignAndEncCert(unknown, CAService.CRLReason.UNSPECIFIED)));
    }
}
