/*
 * Reads certificates and public keys through X509Certificate and X509PublicKey, checking that SM2
 * and RSA certificates yield PublicKey objects with the expected algorithm and raw key data. A
 * P-384 key parses but fails on conversion. Malformed input throws CertificateException, while
 * null throws IllegalArgumentException.
 */
package cn.com.brineza.wcspsdk.util.cert;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cn.com.brineza.wcspsdk.baseservice.co.PublicKey;
import cn.com.brineza.wcspsdk.util.CertFixtures;

import java.security.KeyPair;
import java.util.Arrays;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.junit.jupiter.api.Test;

class X509CertificateTest {

    @Test
    void publicKeyOfSM2Certificate() throws Exception {
        KeyPair keyPair = CertFixtures.sm2KeyPair();
        byte[] certData = CertFixtures.certificate(keyPair, "SM3withSM2", "CN=alice,C=CN", 7, KeyUsage.digitalSignature);
        X509Certificate certificate = X509Certificate.getInstance(certData);
        byte[] publicKeyData = CertFixtures.rawPublicKey(keyPair);
        // Both paths give the raw 65-byte SM2 key rather than the SubjectPublicKeyInfo.
        assertArrayEquals(publicKeyData, certificate.getSubjectPublicKey().getKeyData());
        PublicKey publicKey = certificate.toPublicKey();
        assertEquals("SM2", publicKey.algorithm());
        assertArrayEquals(publicKeyData, publicKey.getKeyData());
    }

    @Test
    void publicKeyOfRSAAndOtherKeys() throws Exception {
        KeyPair keyPair = CertFixtures.keyPair("RSA", "1024");
        PublicKey publicKey = X509Certificate.getInstance(CertFixtures.certificate(keyPair, "SHA256withRSA", "CN=bob", 8,
                KeyUsage.keyEncipherment)).toPublicKey();
        assertEquals("RSA", publicKey.algorithm());
        // RSA key data is the SubjectPublicKeyInfo BIT STRING contents, the PKCS#1 sequence.
        assertArrayEquals(SubjectPublicKeyInfo.getInstance(keyPair.getPublic().getEncoded()).getPublicKeyData().getBytes(),
                publicKey.getKeyData());
        // The P-384 key parses; only toPublicKey fails.
        X509PublicKey p384 = X509PublicKey.getInstance(CertFixtures.keyPair("EC", "secp384r1").getPublic().getEncoded());
        assertThrows(CertificateException.class, p384::toPublicKey);
    }

    @Test
    void rejectMalformedData() throws Exception {
        byte[] certData = CertFixtures.certificate(CertFixtures.sm2KeyPair(), "SM3withSM2", "CN=alice", 9, KeyUsage.digitalSignature);
        // One byte short breaks the outer DER length; the five-byte value is well-formed DER but
        // no certificate; {0x04, 0x00} is an empty OCTET STRING, not a key info.
        assertThrows(CertificateException.class, () -> X509Certificate.getInstance(Arrays.copyOf(certData, certData.length - 1)));
        assertThrows(CertificateException.class, () -> X509Certificate.getInstance(new byte[]{0x30, 0x03, 0x02, 0x01, 0x01}));
        assertThrows(CertificateException.class, () -> X509PublicKey.getInstance(new byte[]{0x04, 0x00}));
        assertThrows(IllegalArgumentException.class, () -> X509Certificate.getInstance(null));
    }
}
