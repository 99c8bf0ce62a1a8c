/*
 * Builds a ParticipantIdentifier from the issuer name and serial number of a new SM2 certificate
 * and checks that Issuer() gives only the issuer's common name and that serial 42 comes back
 * unchanged.
 */
package cn.com.brineza.wcspsdk.util.cms;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cn.com.brineza.wcspsdk.util.CertFixtures;
import cn.com.brineza.wcspsdk.util.cert.X501DName;

import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.jupiter.api.Test;

class ParticipantIdentifierTest {

    @Test
    void issuerOfCertificate() throws Exception {
        Certificate certificate = Certificate.getInstance(CertFixtures.certificate(CertFixtures.sm2KeyPair(), "SM3withSM2",
                "CN=Test CA,O=org,C=CN", 42, KeyUsage.digitalSignature));
        ParticipantIdentifier identifier = new ParticipantIdentifier(X501DName.getInstance(certificate.getIssuer().toString()),
                certificate.getSerialNumber().getValue());
        // Only the CN value "Test CA" is expected, not the whole distinguished name.
        assertEquals("Test CA", identifier.Issuer());
        // intValueExact throws if the serial does not fit an int, so the value 42 is compared
        // exactly.
        assertEquals(42, identifier.getSerialNumber().intValueExact());
    }
}
