/*
 * Tests KeyEscrowService by creating PIN-protected SM2 sign key pairs, by id and by label, and
 * checking every result outside the service. Public points are checked against the curve,
 * certificate requests with BouncyCastle, signatures with EscrowFixtures.verify, and ciphertexts
 * with CertFixtures. Each test gets a fresh platform from start, which stop finalizes.
 * Certificates are issued locally, with serials from the shared counter. Encryption key pairs are
 * generated here and passed in an envelope under the sign public key. Failures are compared by
 * WCSPException error code.
 */
package cn.com.brineza.wcspsdk.typicalservice;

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
import cn.com.brineza.wcspsdk.typicalservice.KeyEscrowService.CertHolder;
import cn.com.brineza.wcspsdk.typicalservice.KeyEscrowService.CertInfoHolder;
import cn.com.brineza.wcspsdk.typicalservice.KeyEscrowService.KeyPairHolder;
import cn.com.brineza.wcspsdk.util.CertFixtures;
import cn.com.brineza.wcspsdk.util.SignatureUtils;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

/** KeyEscrowService on the stand-in's key escrow: PIN-protected SM2 key pairs by id and by label, with their certificates. */
class KeyEscrowServiceTest {
    /**
     * Codes expected for an unknown label or a key without an encryption certificate, for a wrong
     * PIN, and for a certificate or envelope that does not match the key.
     */
    private static final int KEY_NOTFOUND = 0x000A0070, VERIFY_FAILED = 0x000AFF01, INVALID_PARAMETER = 0x000A0004;
    private static final byte[] DATA = "escrowed data".getBytes(StandardCharsets.UTF_8);
    @TempDir
    Path workdir;
    CryptoServicePlatform platform;
    KeyEscrowService ke;
    /**
     * Incremented before each issue in escrowed, so in a test's first escrowed call the sign
     * certificate gets serial 1 and the encryption certificate serial 2.
     */
    long serial;

    @BeforeEach
    void start() throws Exception {
        platform = TestPlatforms.start(workdir);
        ke = KeyEscrowService.getInstance(platform);
    }

    @AfterEach
    void stop() {
        platform.finalize();
    }

    /**
     * Requires the call to throw a WCSPException and returns its error code for comparison.
     */
    private static int rc(Executable call) {
        return assertThrows(WCSPException.class, call).getErrorCode();
    }

    /** A key by label with its sign and encryption certificates uploaded; gives the escrowed encryption key pair. */
    private KeyPair escrowed(String label, String pin) throws Exception {
        // The steps run in order: create the sign key pair, certify its public key, then certify a
        // locally made encryption key pair and envelope it to that sign key.
        byte[] publicKeyData = ke.requestSignKeyPairByLabel(label, pin).publicKeyData();
        KeyPair enc = CertFixtures.sm2KeyPair();
        ke.uploadSignAndEncCertByLabel(label, pin, issue(publicKeyData, "CN=" + label, ++serial),
                issue(rawPublicKey(enc), "CN=" + label, ++serial), envelope(publicKeyData, enc));
        return enc;
    }

    @Test
    void requestsSignKeyPairsWithAndWithoutP10ByIdAndByLabel() throws Exception {
        // Four keys, two by id and two by label. Two have no request subject and two have one;
        // bob's attribute string is empty and carol's carries one OID=value pair.
        KeyPairHolder[] keys = { ke.requestSignKeyPair("1111"), ke.requestSignKeyPairByLabel("alice", "2222"),
                ke.requestSignKeyPair("3333", "CN=bob", ""),
                ke.requestSignKeyPairByLabel("carol", "4444", "CN=carol", "1.2.840.113549.1.9.7=challenge") };
        // Every key gets its own id, whether labelled or not.
        assertEquals(4, new HashSet<>(Arrays.stream(keys).map(KeyPairHolder::keyId).collect(Collectors.toList())).size());
        for (KeyPairHolder key : keys)
            assertTrue(ECNamedCurveTable.getParameterSpec("sm2p256v1").getCurve().decodePoint(key.publicKeyData()).isValid());
        // Without a subject, no certificate request is returned.
        assertNull(keys[0].csrData());
        assertNull(keys[1].csrData());
        String[] subjects = { "CN=bob", "CN=carol" };
        for (int i = 2; i < 4; i++) {
            PKCS10CertificationRequest csr = new PKCS10CertificationRequest(keys[i].csrData());
            // Each request must be signed by the key it names, carry the same public key bytes,
            // and have the requested subject.
            assertTrue(csr.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider("BC").build(csr.getSubjectPublicKeyInfo())));
            assertArrayEquals(keys[i].publicKeyData(), csr.getSubjectPublicKeyInfo().getPublicKeyData().getBytes());
            assertEquals(new X500Name(subjects[i - 2]), csr.getSubject());
        }
        // The attribute given as OID=value comes back in the request under that OID with the value
        // string.
        assertEquals("challenge", new PKCS10CertificationRequest(keys[3].csrData())
                .getAttributes(new ASN1ObjectIdentifier("1.2.840.113549.1.9.7"))[0].getAttrValues().getObjectAt(0).toString());
    }

    @Test
    void modifiesThePINByIdAndByLabel() throws Exception {
        String id = ke.requestSignKeyPairByLabel("alice", "1111").keyId();
        // After each change the old PIN fails with VERIFY_FAILED and the new one signs, first by
        // id and then by label, on the same key.
        ke.modifyPIN(id, "1111", "2222");
        assertEquals(VERIFY_FAILED, rc(() -> ke.sign(id, "1111", DATA)));
        ke.sign(id, "2222", DATA);
        ke.modifyPINByLabel("alice", "2222", "3333");
        assertEquals(VERIFY_FAILED, rc(() -> ke.signByLabel("alice", "2222", DATA)));
        ke.signByLabel("alice", "3333", DATA);
    }

    @Test
    void uploadsSignCertsAndSignAndEncCertsOfTheKeyOnly() throws Exception {
        KeyPairHolder a = ke.requestSignKeyPair("1111"), b = ke.requestSignKeyPairByLabel("bob", "2222");
        byte[] aCert = issue(a.publicKeyData(), "CN=a", 1), bCert = issue(b.publicKeyData(), "CN=b", 2);
        ke.uploadSignCert(a.keyId(), aCert);
        ke.uploadSignCertByLabel("bob", bCert);
        // With only a sign certificate uploaded, encCertData is empty rather than null.
        assertArrayEquals(aCert, ke.getCert(a.keyId()).signCertData());
        assertEquals(0, ke.getCert(a.keyId()).encCertData().length);
        assertArrayEquals(bCert, ke.getCertByLabel("bob").signCertData());
        KeyPair enc = CertFixtures.sm2KeyPair();
        byte[] encCert = issue(rawPublicKey(enc), "CN=a", 3);
        // The same encryption certificate and key pair go to both keys, each enveloped under its
        // own sign public key.
        ke.uploadSignAndEncCert(a.keyId(), "1111", aCert, encCert, envelope(a.publicKeyData(), enc));
        ke.uploadSignAndEncCertByLabel("bob", "2222", bCert, encCert, envelope(b.publicKeyData(), enc));
        assertArrayEquals(encCert, ke.getCert(a.keyId()).encCertData());
        assertArrayEquals(encCert, ke.getCertByLabel("bob").encCertData());
        // Each case is rejected with INVALID_PARAMETER: a sign certificate for the other key's
        // public key, an envelope made for the other key, and an encryption certificate whose key
        // is not the enveloped one.
        assertEquals(INVALID_PARAMETER, rc(() -> ke.uploadSignCert(a.keyId(), bCert)));
        assertEquals(INVALID_PARAMETER, rc(() -> ke.uploadSignAndEncCert(a.keyId(), "1111", aCert, encCert,
                envelope(b.publicKeyData(), enc))));
        assertEquals(INVALID_PARAMETER, rc(() -> ke.uploadSignAndEncCert(a.keyId(), "1111", aCert, aCert,
                envelope(a.publicKeyData(), enc))));
    }

    @Test
    void signsDataAndDigestsUnderTheReturnedPublicKey() throws Exception {
        KeyPairHolder key = ke.requestSignKeyPairByLabel("alice", "1111");
        // signDigest takes the SM2 preprocessed SM3 digest of DATA under the key's public key, so
        // all four signatures verify against DATA itself.
        byte[] digest = SignatureUtils.sm2PreprocessSM3(key.publicKeyData(), DATA);
        for (byte[] signature : new byte[][] { ke.sign(key.keyId(), "1111", DATA), ke.signByLabel("alice", "1111", DATA),
                ke.signDigest(key.keyId(), "1111", digest), ke.signDigestByLabel("alice", "1111", digest) })
            assertTrue(verify(key.publicKeyData(), DATA, signature));
    }

    @Test
    void encryptsAndDecryptsWithTheEscrowedEncryptionKeyPair() throws Exception {
        // escrowed returns the encryption key pair it generated, so the service's ciphertexts can
        // be decrypted here and the reverse.
        KeyPair enc = escrowed("alice", "1111");
        String id = ke.getCertByLabel("alice").keyId();
        assertArrayEquals(DATA, CertFixtures.sm2Decrypt(enc, ke.encrypt(id, DATA)));
        assertArrayEquals(DATA, CertFixtures.sm2Decrypt(enc, ke.encryptByLabel("alice", DATA)));
        byte[] cipherData = CertFixtures.sm2Encrypt(rawPublicKey(enc), DATA);
        assertArrayEquals(DATA, ke.decrypt(id, "1111", cipherData));
        assertArrayEquals(DATA, ke.decryptByLabel("alice", "1111", cipherData));
        // This key has no encryption certificate, so encrypting with it gives KEY_NOTFOUND.
        String plain = ke.requestSignKeyPair("2222").keyId();
        assertEquals(KEY_NOTFOUND, rc(() -> ke.encrypt(plain, DATA)));
    }

    @Test
    void getsCertificatesAndCountsAndListsThemByPage() throws Exception {
        KeyPairHolder a = ke.requestSignKeyPair("1111");
        // This key never gets a certificate, so it is missing from the count and the lists.
        ke.requestSignKeyPair("0000");
        byte[] aCert = issue(a.publicKeyData(), "CN=a", 100);
        ke.uploadSignCert(a.keyId(), aCert);
        escrowed("bob", "2222");
        escrowed("carol", "3333");
        CertHolder bob = ke.getCertByLabel("bob"), carol = ke.getCertByLabel("carol");
        assertArrayEquals(bob.signCertData(), ke.getCert(bob.keyId()).signCertData());
        assertArrayEquals(bob.encCertData(), ke.getCert(bob.keyId()).encCertData());
        // Three keys have certificates: a, bob and carol.
        assertEquals(3, ke.getCertCount());
        CertInfoHolder[] all = ke.getCertInfoList();
        Map<String, CertInfoHolder> byId = Arrays.stream(all).collect(Collectors.toMap(CertInfoHolder::keyId, c -> c));
        assertEquals(Set.of(a.keyId(), bob.keyId(), carol.keyId()), byId.keySet());
        X509Certificate x = (X509Certificate) CertificateFactory.getInstance("X.509", "BC").generateCertificate(new ByteArrayInputStream(aCert));
        CertInfoHolder.CertInfo info = byId.get(a.keyId()).signCertInfo();
        assertEquals(x.getSerialNumber(), info.serialNumber());
        assertEquals("CN=Escrow CA", info.issuer());
        assertEquals("CN=a", info.subject());
        assertEquals(x.getNotBefore().toInstant(), info.notBefore());
        assertEquals(x.getNotAfter().toInstant(), info.notAfter());
        assertNull(byId.get(a.keyId()).encCertInfo());
        // bob's encryption certificate is the second one escrowed issues in this test, so its
        // serial is 2.
        assertEquals(2, byId.get(bob.keyId()).encCertInfo().serialNumber().intValue());
        // Asks for one entry at index 2. It must be the same key as the third entry of the full
        // list.
        CertInfoHolder[] page = ke.getCertInfoList(2, 1);
        assertEquals(1, page.length);
        assertEquals(all[2].keyId(), page[0].keyId());
        assertEquals(KEY_NOTFOUND, rc(() -> ke.getCertByLabel("nobody")));
        // 98 more certified keys bring the total to 101. The unpaged list must return all of them
        // with distinct ids.
        for (int i = 0; i < 98; i++) {
            KeyPairHolder k = ke.requestSignKeyPair("1111");
            ke.uploadSignCert(k.keyId(), issue(k.publicKeyData(), "CN=k", 200 + i));
        }
        assertEquals(101, Arrays.stream(ke.getCertInfoList()).map(CertInfoHolder::keyId).distinct().count());
    }

    @Test
    void aWrongPINFails() throws Exception {
        // Swaps the started platform for one built by getInstance from a secret, so stop finalizes
        // the new one.
        platform.finalize();
        ke = KeyEscrowService.getInstance("tenant", "app", TestPlatforms.params(workdir), "secret");
        platform = ke.platform();
        KeyPair enc = escrowed("alice", "1111");
        String id = ke.getCertByLabel("alice").keyId();
        byte[] digest = new byte[32], cipherData = CertFixtures.sm2Encrypt(rawPublicKey(enc), DATA);
        CertHolder certs = ke.getCert(id);
        // Every call uses PIN 9999 and must fail with VERIFY_FAILED, whatever its other arguments.
        for (Executable call : new Executable[] { () -> ke.sign(id, "9999", DATA), () -> ke.signByLabel("alice", "9999", DATA),
                () -> ke.signDigest(id, "9999", digest), () -> ke.decrypt(id, "9999", cipherData),
                () -> ke.modifyPIN(id, "9999", "2222"), () -> ke.uploadSignAndEncCert(id, "9999", certs.signCertData(),
                        certs.encCertData(), envelope(rawPublicKey(enc), enc)) })
            assertEquals(VERIFY_FAILED, rc(call));
        // The failed attempts leave the key usable: the right PIN still decrypts.
        assertArrayEquals(DATA, ke.decrypt(id, "1111", cipherData));
    }
}
