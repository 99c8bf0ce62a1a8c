/*
 * Builds CMS enveloped data for SM2 recipient certificates with CMSEnvelopedData.Generator and
 * reads it back with getContent; the SM2 and SM4 work happens in callbacks backed by CertFixtures.
 * The one-callback generate gets a recipient's raw public key and returns encrypted key, IV and
 * encrypted content. The two-callback form encrypts the content key per recipient index and takes
 * IV and content from a second callback. addRecipient refuses certificates without key
 * encipherment or with non-SM2 keys.
 */
package cn.com.brineza.wcspsdk.util.cms;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cn.com.brineza.wcspsdk.util.CertFixtures;
import cn.com.brineza.wcspsdk.util.ConversionUtils;

import java.security.KeyPair;
import java.security.SecureRandom;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.jupiter.api.Test;

class CMSEnvelopedDataTest {

    /**
     * Longer than 16 bytes, so SM4 runs over more than one block.
     */
    private static final byte[] CONTENT = ConversionUtils.Data.fromUTF8String("enveloped content, longer than one block");

    /**
     * getContent passes encrypted key, IV and encrypted content in that order; the key is
     * SM2-decrypted, then used to SM4-decrypt the content.
     */
    private static byte[] decrypt(KeyPair recipient, byte[] recipientCert, byte[] encoded) throws CMSException {
        return CMSEnvelopedData.getInstance(encoded).getContent(recipientCert, encryptedDatas -> CertFixtures.unchecked(
                () -> CertFixtures.sm4(false, CertFixtures.sm2Decrypt(recipient, encryptedDatas[0]), encryptedDatas[1], encryptedDatas[2])));
    }

    @Test
    void generateReadBackAndGetContent() throws Exception {
        KeyPair recipient = CertFixtures.sm2KeyPair();
        byte[] recipientCert = CertFixtures.certificate(recipient, "SM3withSM2", "CN=recipient", 1, KeyUsage.keyEncipherment);
        // 16 bytes each, the SM4 key and block size.
        byte[] key = new SecureRandom().generateSeed(16);
        byte[] iv = new SecureRandom().generateSeed(16);
        byte[] encoded = new CMSEnvelopedData.Generator().addRecipient(recipientCert)
                .generate(publicKeyData -> CertFixtures.unchecked(() -> new byte[][]{
                        CertFixtures.sm2Encrypt(publicKeyData, key), iv, CertFixtures.sm4(true, key, iv, CONTENT)}))
                .getEncoded();
        assertArrayEquals(CONTENT, decrypt(recipient, recipientCert, encoded));
        // Same key pair and name, only the serial number differs, yet getContent refuses it, so a
        // recipient is matched by more than its key.
        byte[] otherCert = CertFixtures.certificate(recipient, "SM3withSM2", "CN=recipient", 2, KeyUsage.keyEncipherment);
        assertThrows(CMSException.class, () -> decrypt(recipient, otherCert, encoded));
    }

    @Test
    void generateForSeveralRecipients() throws Exception {
        KeyPair[] recipients = {CertFixtures.sm2KeyPair(), CertFixtures.sm2KeyPair()};
        byte[][] recipientCerts = new byte[2][];
        CMSEnvelopedData.Generator generator = new CMSEnvelopedData.Generator();
        for (int i = 0; i < 2; i++) {
            recipientCerts[i] = CertFixtures.certificate(recipients[i], "SM3withSM2", "CN=recipient" + i, i + 1,
                    KeyUsage.keyEncipherment | KeyUsage.digitalSignature);
            generator.addRecipient(recipientCerts[i]);
        }
        byte[] key = new SecureRandom().generateSeed(16);
        byte[] iv = new SecureRandom().generateSeed(16);
        // A callback returning null makes generate throw CMSException.
        assertThrows(CMSException.class, () -> generator.generate(publicKeyData -> null));
        // Each recipient's key wraps the same content key, so both recipients recover the same
        // content.
        byte[] encoded = generator.generate(
                (i, publicKeyData) -> CertFixtures.unchecked(() -> CertFixtures.sm2Encrypt(publicKeyData, key)),
                () -> CertFixtures.unchecked(() -> new byte[][]{iv, CertFixtures.sm4(true, key, iv, CONTENT)})).getEncoded();
        for (int i = 0; i < 2; i++)
            assertArrayEquals(CONTENT, decrypt(recipients[i], recipientCerts[i], encoded));
    }

    @Test
    void addRecipientRejectsUnsuitableCertificates() throws Exception {
        byte[] signOnlyCert = CertFixtures.certificate(CertFixtures.sm2KeyPair(), "SM3withSM2", "CN=signer", 1, KeyUsage.digitalSignature);
        // Digital signature alone is refused, and a P-256 key is refused even with key
        // encipherment set.
        assertThrows(CMSException.class, () -> new CMSEnvelopedData.Generator().addRecipient(signOnlyCert));
        byte[] p256Cert = CertFixtures.certificate(CertFixtures.keyPair("EC", "secp256r1"), "SHA256withECDSA", "CN=p256", 2,
                KeyUsage.keyEncipherment);
        assertThrows(CMSException.class, () -> new CMSEnvelopedData.Generator().addRecipient(p256Cert));
    }
}
