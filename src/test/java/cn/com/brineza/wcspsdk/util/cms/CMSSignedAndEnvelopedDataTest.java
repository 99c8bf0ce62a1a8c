/*
 * Tests the round trip of CMSSignedAndEnvelopedData with SM2 keys. One signer with a
 * digitalSignature certificate and one recipient with a keyEncipherment certificate are made once
 * for the class. Each encoding is built through the Generator and read back through getInstance
 * and getContent. Both steps take callbacks: here they sign with the signer's key, wrap a random
 * 16-byte key under the recipient's public key and SM4-encrypt the content and signature, then on
 * read unwrap that key and decrypt. A tamper flag flips one bit of the signature before
 * encryption, so getContent is expected to fail.
 */
package cn.com.brineza.wcspsdk.util.cms;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cn.com.brineza.wcspsdk.util.CertFixtures;
import cn.com.brineza.wcspsdk.util.ConversionUtils;
import cn.com.brineza.wcspsdk.util.SignatureUtils;

import java.security.KeyPair;
import java.security.SecureRandom;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CMSSignedAndEnvelopedDataTest {

    /**
     * The signing callback signs this constant itself, not any argument it gets, so content and
     * signature always match unless tampered.
     */
    private static final byte[] CONTENT = ConversionUtils.Data.fromUTF8String("signed and enveloped content");

    private static KeyPair signer;

    private static byte[] signerCert;

    private static KeyPair recipient;

    private static byte[] recipientCert;

    @BeforeAll
    static void createParticipants() throws Exception {
        signer = CertFixtures.sm2KeyPair();
        signerCert = CertFixtures.certificate(signer, "SM3withSM2", "CN=signer", 1, KeyUsage.digitalSignature);
        recipient = CertFixtures.sm2KeyPair();
        recipientCert = CertFixtures.certificate(recipient, "SM3withSM2", "CN=recipient", 2, KeyUsage.keyEncipherment);
    }

    // tamper为真时加密篡改后的签名
    private static byte[] generate(boolean tamper) throws Exception {
        // Key and IV are new for each call and 16 bytes long, the key and block size of SM4.
        byte[] key = new SecureRandom().generateSeed(16);
        byte[] iv = new SecureRandom().generateSeed(16);
        // The encrypt callback returns wrapped key, IV, encrypted content, encrypted signature in
        // that order; getContent's decrypt callback reads the same indices 0 to 3, so the two
        // orders must change together.
        return new CMSSignedAndEnvelopedData.Generator().addRecipient(recipientCert).addSigner(signerCert)
                .generate(CONTENT, publicKeyData -> CertFixtures.unchecked(() -> CertFixtures.sm2Sign(signer, CONTENT)),
                        (publicKeyData, signatureData) -> CertFixtures.unchecked(() -> {
                            // Cloned so that the tampering does not write into the array the
                            // generator passed in.
                            byte[] signature = signatureData.clone();
                            if (tamper)
                                signature[signature.length - 1] ^= 1;
                            return new byte[][]{CertFixtures.sm2Encrypt(publicKeyData, key), iv,
                                    CertFixtures.sm4(true, key, iv, CONTENT), CertFixtures.sm4(true, key, iv, signature)};
                        }))
                .getEncoded();
    }

    private static byte[] getContent(byte[] encoded) throws CMSException {
        CMSSignedAndEnvelopedData signedAndEnvelopedData = CMSSignedAndEnvelopedData.getInstance(encoded);
        // Only the signer's certificate is expected in the encoding, not the recipient's.
        byte[][] certificates = signedAndEnvelopedData.getCertificates();
        assertEquals(1, certificates.length);
        assertArrayEquals(signerCert, certificates[0]);
        // Verify parameters go to sm2Verify in the order the reader supplies them; the decrypt
        // callback answers with content first, then signature, both under the same IV at index 1.
        return signedAndEnvelopedData.getContent(certificates[0], recipientCert,
                verifyParameters -> SignatureUtils.sm2Verify(verifyParameters[0], verifyParameters[1], verifyParameters[2]),
                encryptedDatas -> CertFixtures.unchecked(() -> {
                    byte[] key = CertFixtures.sm2Decrypt(recipient, encryptedDatas[0]);
                    return new byte[][]{CertFixtures.sm4(false, key, encryptedDatas[1], encryptedDatas[2]),
                            CertFixtures.sm4(false, key, encryptedDatas[1], encryptedDatas[3])};
                }));
    }

    @Test
    void generateReadBackAndGetContent() throws Exception {
        assertArrayEquals(CONTENT, getContent(generate(false)));
    }

    @Test
    void tamperedSignatureFails() throws Exception {
        byte[] encoded = generate(true);
        // The expected failure is a RuntimeException with message "Verify failed", not a
        // CMSException.
        assertEquals("Verify failed", assertThrows(RuntimeException.class, () -> getContent(encoded)).getMessage());
    }

    @Test
    void generateRequiresOneSignerAndOneRecipient() throws Exception {
        // A signer but no recipient.
        assertThrows(CMSException.class, () -> new CMSSignedAndEnvelopedData.Generator().addSigner(signerCert)
                .generate(CONTENT, p -> null, (p, s) -> null));
        // The same recipient certificate added twice counts as two recipients.
        assertThrows(CMSException.class, () -> new CMSSignedAndEnvelopedData.Generator().addRecipient(recipientCert)
                .addRecipient(recipientCert).addSigner(signerCert).generate(CONTENT, p -> null, (p, s) -> null));
        // A certificate without keyEncipherment is rejected by addRecipient itself, before
        // generate.
        assertThrows(CMSException.class, () -> new CMSSignedAndEnvelopedData.Generator().addRecipient(signerCert));
    }
}
