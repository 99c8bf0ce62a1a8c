package cn.com.brineza.wcspsdk.impl.co1;

import static cn.com.brineza.wcspsdk.util.CertFixtures.unchecked;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import cn.com.brineza.wcspsdk.baseservice.co.KeyPair;
import cn.com.brineza.wcspsdk.util.CertFixtures;
import cn.com.brineza.wcspsdk.util.ConversionUtils;
import cn.com.brineza.wcspsdk.util.cms.CMSEnvelopedData;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Certificate-based CMS messages and PKCS#10 requests of the CO1 service, read back with BouncyCastle. */
class CO1CMSTest extends CO1ServiceTestBase {
    private static final byte[] CONTENT = ConversionUtils.Data.fromUTF8String("CMS content, longer than one block");
    private final java.security.KeyPair outside = unchecked(CertFixtures::sm2KeyPair);
    private final byte[] outsideCert = unchecked(() -> CertFixtures.certificate(outside, "SM3withSM2", "CN=outside", 1,
            KeyUsage.digitalSignature | KeyUsage.keyEncipherment));
    private KeyPair device;
    private byte[] deviceCert;

    @BeforeEach
    void deviceKeyPair() throws Exception {
        device = co.generateKeyPair("SM2", "SIGN", "user");
        deviceCert = CO1KeysTest.certificate(outside, "CN=user",
                ConversionUtils.SM2PublicKeyData.fromGMT0016(device.publicKey().getKeyData()));
    }

    @Test
    void envelopesForARecipientCertificateAndDecryptsWithItsPrivateKey() throws Exception {
        byte[] enveloped = co.encryptCMSEnvelopedData(outsideCert, null, null, null, CONTENT);
        assertArrayEquals(CONTENT, CMSEnvelopedData.getInstance(enveloped).getContent(outsideCert, encryptedDatas -> unchecked(
                () -> CertFixtures.sm4(false, CertFixtures.sm2Decrypt(outside, encryptedDatas[0]), encryptedDatas[1], encryptedDatas[2]))));
        enveloped = co.encryptCMSEnvelopedData(deviceCert, null, null, null, CONTENT);
        assertArrayEquals(CONTENT, co.decryptCMSEnvelopedData(device.privateKey(), null, null, deviceCert, enveloped));
    }
}
