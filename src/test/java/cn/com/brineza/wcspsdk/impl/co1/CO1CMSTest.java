/*
 * Exercises the CMS enveloped, signed and signed-and-enveloped messages and the PKCS#10 requests
 * the CO1 service produces, reading each one back both on the device and through the utility CMS
 * parsers fed by outside crypto. There are two identities: an outside SM2 key pair with its own
 * certificate, and, per test, a device SIGN key pair named user whose certificate is issued by the
 * outside key through CO1KeysTest.certificate. Messages for the outside identity are opened with
 * the CertFixtures SM2 and SM4 helpers. Messages for the device identity are opened with the
 * service's own decrypt and verify calls.
 */
package cn.com.brineza.wcspsdk.impl.co1;

import static cn.com.brineza.wcspsdk.util.CertFixtures.unchecked;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.com.brineza.wcspsdk.baseservice.co.CMSSignParameterSpec;
import cn.com.brineza.wcspsdk.baseservice.co.KeyPair;
import cn.com.brineza.wcspsdk.util.CertFixtures;
import cn.com.brineza.wcspsdk.util.ConversionUtils;
import cn.com.brineza.wcspsdk.util.SignatureUtils;
import cn.com.brineza.wcspsdk.util.cms.CMSEnvelopedData;
import cn.com.brineza.wcspsdk.util.cms.CMSSignedAndEnvelopedData;
import cn.com.brineza.wcspsdk.util.cms.CMSSignedData;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Certificate-based CMS messages and PKCS#10 requests of the CO1 service, read back with BouncyCastle. */
class CO1CMSTest extends CO1ServiceTestBase {
    /**
     * The 34 ASCII bytes span more than two 16-byte SM4 blocks, so chaining and padding across
     * blocks are exercised.
     */
    private static final byte[] CONTENT = ConversionUtils.Data.fromUTF8String("CMS content, longer than one block");
    private final java.security.KeyPair outside = unchecked(CertFixtures::sm2KeyPair);
    /**
     * The key usage carries keyEncipherment, so the certificate can be an envelope recipient, and
     * digitalSignature, so it can sign.
     */
    private final byte[] outsideCert = unchecked(() -> CertFixtures.certificate(outside, "SM3withSM2", "CN=outside", 1,
            KeyUsage.digitalSignature | KeyUsage.keyEncipherment));
    private KeyPair device;
    private byte[] deviceCert;

    @BeforeEach
    void deviceKeyPair() throws Exception {
        device = co.generateKeyPair("SM2", "SIGN", "user");
        // The outside key issues the device certificate, so it acts as issuer as well as peer.
        deviceCert = CO1KeysTest.certificate(outside, "CN=user",
                ConversionUtils.SM2PublicKeyData.fromGMT0016(device.publicKey().getKeyData()));
    }

    @Test
    void envelopesForARecipientCertificateAndDecryptsWithItsPrivateKey() throws Exception {
        byte[] enveloped = co.encryptCMSEnvelopedData(outsideCert, null, null, null, CONTENT);
        // The parser hands the callback the encrypted parts: entry 0 is unwrapped with the outside
        // SM2 private key, and that key plus entries 1 and 2 go to CertFixtures.sm4 in decrypt
        // mode.
        assertArrayEquals(CONTENT, CMSEnvelopedData.getInstance(enveloped).getContent(outsideCert, encryptedDatas -> unchecked(
                () -> CertFixtures.sm4(false, CertFixtures.sm2Decrypt(outside, encryptedDatas[0]), encryptedDatas[1], encryptedDatas[2]))));
        enveloped = co.encryptCMSEnvelopedData(deviceCert, null, null, null, CONTENT);
        // The same envelope path, aimed at the device certificate, is opened by the service with
        // the device private key.
        assertArrayEquals(CONTENT, co.decryptCMSEnvelopedData(device.privateKey(), null, null, deviceCert, enveloped));
    }

    @Test
    void signsCMSSignedDataAndVerifiesItAndOutsideSignatures() throws Exception {
        // The spec's boolean picks attached content here (true) and detached content below
        // (false), as the verify call that needs CONTENT shows.
        byte[] signed = co.signCMSSignedData(device.privateKey(), null, deviceCert, new CMSSignParameterSpec(true), CONTENT);
        assertTrue(CMSSignedData.getInstance(signed).verify(deviceCert));
        assertTrue(co.verifyCMSSignedData(signed));
        byte[] detached = co.signCMSSignedData(device.privateKey(), null, deviceCert, new CMSSignParameterSpec(false), CONTENT);
        assertTrue(co.verifyCMSSignedData(detached, CONTENT));
        // Detached verification binds to the content supplied, so different bytes fail.
        assertFalse(co.verifyCMSSignedData(detached, ConversionUtils.Data.fromUTF8String("other content")));
        // Signed outside the device: the generator's callback ignores its arguments and signs
        // CONTENT with the outside key, and true embeds the content.
        byte[] outsideSigned = new CMSSignedData.Generator().addSigner(outsideCert).generate(CONTENT,
                (i, publicKeyData) -> unchecked(() -> CertFixtures.sm2Sign(outside, CONTENT)), true).getEncoded();
        assertTrue(co.verifyCMSSignedData(outsideSigned));
    }

    @Test
    void signsAndEnvelopesAndDecryptsAndVerifies() throws Exception {
        byte[] message = co.encryptCMSSignedAndEnvelopedData(outsideCert, device.privateKey(), deviceCert, CONTENT);
        // Reading back needs the signer's and the recipient's certificates plus two callbacks: one
        // verifies from three parameters with SignatureUtils, the other decrypts.
        assertArrayEquals(CONTENT, CMSSignedAndEnvelopedData.getInstance(message).getContent(deviceCert, outsideCert,
                verifyParameters -> SignatureUtils.sm2Verify(verifyParameters[0], verifyParameters[1], verifyParameters[2]),
                encryptedDatas -> unchecked(() -> {
                    // One unwrapped key decrypts both entry 2 and entry 3 with entry 1, and the
                    // parser takes the two results in that order.
                    byte[] key = CertFixtures.sm2Decrypt(outside, encryptedDatas[0]);
                    return new byte[][] { CertFixtures.sm4(false, key, encryptedDatas[1], encryptedDatas[2]),
                            CertFixtures.sm4(false, key, encryptedDatas[1], encryptedDatas[3]) };
                })));
        // Addressed to and signed by the device itself, so the service alone can decrypt and
        // verify it.
        message = co.encryptCMSSignedAndEnvelopedData(deviceCert, device.privateKey(), deviceCert, CONTENT);
        assertArrayEquals(CONTENT, co.decryptCMSSignedAndEnvelopedData(device.privateKey(), deviceCert, message));
    }

    @Test
    void buildsAPKCS10RequestSignedWithTheKeyPair() throws Exception {
        PKCS10CertificationRequest csr = new PKCS10CertificationRequest(co.buildPKCS10CSRequest(device, "CN=user,O=org,C=CN"));
        // The signature is checked with the public key carried inside the request, showing the
        // device private key signed it.
        assertTrue(csr.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider("BC").build(csr.getSubjectPublicKeyInfo())));
        // The request's subject public key bits equal the device key in plain point form.
        assertArrayEquals(ConversionUtils.SM2PublicKeyData.fromGMT0016(device.publicKey().getKeyData()),
                csr.getSubjectPublicKeyInfo().getPublicKeyData().getBytes());
        // The subject must keep the DN string's RDNs and their order.
        assertTrue(new X500Name("CN=user,O=org,C=CN").equals(csr.getSubject()));
    }
}
