/*
 * Tests CMSSignedData with one SM2 signer whose digitalSignature certificate is made once for the
 * class. The first test generates attached signed data with an extra CA certificate, parses it
 * back from Base64 and checks content, signature, certificates and verification. It then flips one
 * bit inside the encoded signature and expects verification to fail. Other tests cover detached
 * content, where verify needs the content passed in, and the rejection of unusable signers and of
 * a wrong signature.
 */
package cn.com.brineza.wcspsdk.util.cms;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.com.brineza.wcspsdk.util.CertFixtures;
import cn.com.brineza.wcspsdk.util.ConversionUtils;

import java.security.KeyPair;
import java.util.Arrays;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CMSSignedDataTest {

    private static final byte[] CONTENT = ConversionUtils.Data.fromUTF8String("signed content");

    private static KeyPair signer;

    private static byte[] signerCert;

    @BeforeAll
    static void createSigner() throws Exception {
        signer = CertFixtures.sm2KeyPair();
        signerCert = CertFixtures.certificate(signer, "SM3withSM2", "CN=signer,O=org", 1, KeyUsage.digitalSignature);
    }

    @Test
    void generateReadBackAndVerify() throws Exception {
        byte[] caCert = CertFixtures.certificate(CertFixtures.sm2KeyPair(), "SM3withSM2", "CN=ca", 2, KeyUsage.keyCertSign);
        // A one-element array lets the lambda store the signature it made, since a captured local
        // must be effectively final.
        byte[][] signature = {null};
        // The final true embeds the content; the detached test passes false and then gets null
        // from getContent.
        byte[] encoded = new CMSSignedData.Generator().addSigner(signerCert).addRelatedCertificate(caCert)
                .generate(CONTENT, (i, publicKeyData) -> signature[0] = CertFixtures.unchecked(
                        () -> CertFixtures.sm2Sign(signer, CONTENT)), true)
                .getEncoded();
        // getInstance is fed a Base64 string here, raw bytes in the other calls.
        CMSSignedData signedData = CMSSignedData.getInstance(ConversionUtils.Data.toBase64String(encoded));
        assertArrayEquals(CONTENT, signedData.getContent());
        assertTrue(signedData.verify(signerCert));
        // getSignature is expected to give back the signature exactly as the callback returned it.
        assertArrayEquals(signature[0], signedData.getSignature(signerCert));
        byte[][] certificates = signedData.getCertificates();
        assertEquals(2, certificates.length);
        // DER编码的SET OF按编码排序
        assertTrue(Arrays.equals(signerCert, certificates[0]) ? Arrays.equals(caCert, certificates[1])
                : Arrays.equals(caCert, certificates[0]) && Arrays.equals(signerCert, certificates[1]));
        // Wrong content makes verify return false rather than throw.
        assertFalse(signedData.verify(ConversionUtils.Data.fromUTF8String("other content"), signerCert));
        // The CA certificate is not a signer of this data, so verify throws instead of returning
        // false.
        assertThrows(CMSException.class, () -> signedData.verify(CONTENT, caCert));

        // 篡改签名值S的末字节
        byte[] signatureGMT0009 = ConversionUtils.SM2SignatureData.toGMT0009(signature[0]);
        // Finds the first place where the GM/T 0009 form of the signature appears; the bound keeps
        // the window inside the array, e.g. a 300-byte encoding and a 72-byte signature give i
        // from 0 to 228.
        for (int i = 0; i + signatureGMT0009.length <= encoded.length; i++) {
            if (Arrays.equals(encoded, i, i + signatureGMT0009.length, signatureGMT0009, 0, signatureGMT0009.length)) {
                // Flips the lowest bit of the block's last byte, the end of S.
                encoded[i + signatureGMT0009.length - 1] ^= 1;
                break;
            }
        }
        assertFalse(CMSSignedData.getInstance(encoded).verify(signerCert));
    }

    @Test
    void detachedContent() throws Exception {
        CMSSignedData signedData = CMSSignedData.getInstance(new CMSSignedData.Generator().addSigner(signerCert)
                .generate(CONTENT, (i, publicKeyData) -> CertFixtures.unchecked(() -> CertFixtures.sm2Sign(signer, CONTENT)), false)
                .getEncoded());
        // Detached data carries no content, so none comes back.
        assertNull(signedData.getContent());
        // Without content passed in, verify has nothing to check and throws.
        assertThrows(CMSException.class, () -> signedData.verify(signerCert));
        assertTrue(signedData.verify(CONTENT, signerCert));
    }

    @Test
    void generateRejectsBadSignersAndSignatures() throws Exception {
        // Same key pair as the signer but only keyEncipherment, so addSigner refuses it.
        byte[] encipherCert = CertFixtures.certificate(signer, "SM3withSM2", "CN=signer", 3, KeyUsage.keyEncipherment);
        assertThrows(CMSException.class, () -> new CMSSignedData.Generator().addSigner(encipherCert));
        // An RSA certificate is refused even with digitalSignature, so the key type matters as
        // well as the usage.
        byte[] rsaCert = CertFixtures.certificate(CertFixtures.keyPair("RSA", "1024"), "SHA256withRSA", "CN=rsa", 4,
                KeyUsage.digitalSignature);
        assertThrows(CMSException.class, () -> new CMSSignedData.Generator().addSigner(rsaCert));
        // generate with no signer added.
        assertThrows(CMSException.class, () -> new CMSSignedData.Generator().generate(CONTENT, (i, p) -> null, true));
        // The callback signs its publicKeyData argument instead of the content, and generate is
        // then expected to throw.
        assertThrows(RuntimeException.class, () -> new CMSSignedData.Generator().addSigner(signerCert)
                .generate(CONTENT, (i, p) -> CertFixtures.unchecked(() -> CertFixtures.sm2Sign(signer, p)), true));
    }
}
