/*
 * Builds PKCS#10 certificate requests with PKCS10CSRequest.Builder for an SM2 key, signing through
 * a callback backed by CertFixtures, and checks them with BouncyCastle's own parser and signature
 * check. Attributes are added by OID or by name, as a string, a string array or pre-encoded DER.
 * build passes the bytes to sign to the callback and throws WCSPException when the returned
 * signature does not verify or the callback fails. Malformed keys and attributes throw
 * IllegalArgumentException.
 */
package cn.com.brineza.wcspsdk.util.cert;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.util.CertFixtures;
import cn.com.brineza.wcspsdk.util.ConversionUtils;

import java.security.KeyPair;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.junit.jupiter.api.Test;

class PKCS10CSRequestTest {

    /**
     * Re-parses the DER request and checks its signature with the key embedded in it, through the
     * JCA provider named BC, which must be registered.
     */
    private static boolean verify(byte[] csrData) throws Exception {
        PKCS10CertificationRequest csr = new PKCS10CertificationRequest(csrData);
        return csr.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider("BC").build(csr.getSubjectPublicKeyInfo()));
    }

    @Test
    void buildVerifiesWithBouncyCastle() throws Exception {
        KeyPair keyPair = CertFixtures.sm2KeyPair();
        byte[] publicKeyData = CertFixtures.rawPublicKey(keyPair);
        byte[] csrData = new PKCS10CSRequest.Builder()
                .addAttribute("1.2.840.113549.1.9.7", "secret")
                .addAttribute("emailAddress", "alice@example.com")
                .addAttribute("1.2.3.4", new String[]{"a", "b"})
                .addAttribute("1.2.3.5", new ASN1Integer(42).getEncoded())
                .build(X501DName.getInstance("CN=alice,O=org,C=CN"), publicKeyData,
                        data -> CertFixtures.unchecked(() -> CertFixtures.sm2Sign(keyPair, data)))
                .getEncoded();
        assertTrue(verify(csrData));
        PKCS10CertificationRequest csr = new PKCS10CertificationRequest(csrData);
        assertEquals(new X500Name("CN=alice,O=org,C=CN"), csr.getSubject());
        // No algorithm is passed to build, yet the request names SM2 with SM3.
        assertEquals(GMObjectIdentifiers.sm2sign_with_sm3, csr.getSignatureAlgorithm().getAlgorithm());
        assertArrayEquals(publicKeyData, csr.getSubjectPublicKeyInfo().getPublicKeyData().getBytes());
        assertEquals("secret", ((ASN1String) csr.getAttributes(PKCSObjectIdentifiers.pkcs_9_at_challengePassword)[0]
                .getAttrValues().getObjectAt(0)).getString());
        assertEquals(1, csr.getAttributes(PKCSObjectIdentifiers.pkcs_9_at_emailAddress).length);
        Attribute multi = csr.getAttributes(new ASN1ObjectIdentifier("1.2.3.4"))[0];
        assertEquals(2, multi.getAttrValues().size());
        assertEquals(new ASN1Integer(42), csr.getAttributes(new ASN1ObjectIdentifier("1.2.3.5"))[0].getAttrValues().getObjectAt(0));
    }

    @Test
    void buildAcceptsGMT0016SignatureAndRejectsBadSigner() throws Exception {
        KeyPair keyPair = CertFixtures.sm2KeyPair();
        byte[] publicKeyData = CertFixtures.rawPublicKey(keyPair);
        X501DName subject = X501DName.getInstance("CN=alice");
        // The callback may also return the 128-byte GMT0016 signature form instead of raw r||s.
        assertTrue(verify(new PKCS10CSRequest.Builder().build(subject, publicKeyData, data -> CertFixtures.unchecked(
                () -> ConversionUtils.SM2SignatureData.toGMT0016(CertFixtures.sm2Sign(keyPair, data)))).getEncoded()));
        // 签名内容不符
        assertThrows(WCSPException.class, () -> new PKCS10CSRequest.Builder().build(subject, publicKeyData,
                data -> CertFixtures.unchecked(() -> CertFixtures.sm2Sign(keyPair, new byte[]{1}))));
        assertThrows(WCSPException.class, () -> new PKCS10CSRequest.Builder().build(subject, publicKeyData, data -> {
            throw new IllegalStateException("device error");
        }));
        // A 64-byte key is not a raw SM2 key; unknown names and a lone 0x05 byte that is no
        // complete DER object fail when added.
        assertThrows(IllegalArgumentException.class, () -> new PKCS10CSRequest.Builder().build(subject, new byte[64], data -> null));
        assertThrows(IllegalArgumentException.class, () -> new PKCS10CSRequest.Builder().addAttribute("noSuchName", "x"));
        assertThrows(IllegalArgumentException.class, () -> new PKCS10CSRequest.Builder().addAttribute("1.2.3", new byte[]{0x05}));
    }
}
