/*
 * Checks CO1 PIN handling, random generation, SM2 key-pair generation and lookup, enveloped
 * key-pair import and certificate import and export. Two static helpers are also used by the other
 * CO1 tests: point validates a GM/T 0016 public key and converts it, and certificate issues an
 * X.509 certificate for a raw point. Some tests reach the same device through the CO-LOCAL and
 * CO1-COS services to show that PIN and keys are shared.
 */
package cn.com.brineza.wcspsdk.impl.co1;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.co.COService;
import cn.com.brineza.wcspsdk.baseservice.co.KeyPair;
import cn.com.brineza.wcspsdk.util.CertFixtures;
import cn.com.brineza.wcspsdk.util.ConversionUtils;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;
import org.bouncycastle.jce.spec.ECPublicKeySpec;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;

/** PIN, random numbers, SM2 key pairs and certificates of the CO1 service, on the CO stand-in's device. */
class CO1KeysTest extends CO1ServiceTestBase {
    /**
     * Device error codes, compared against getErrorCode().
     */
    private static final int KEY_NOTFOUND = 0x000A0070, VERIFY_FAILED = 0x000AFF01, INVALID_PARAMETER = 0x000A0004;
    private static final ECNamedCurveParameterSpec SM2 = ECNamedCurveTable.getParameterSpec("sm2p256v1");

    /** 04|X|Y of a GM/T 0016 public key, which must lie on the SM2 curve. */
    static byte[] point(byte[] gmt0016) {
        // 132 bytes is the only length accepted; anything else fails the test before conversion.
        assertEquals(132, gmt0016.length);
        byte[] data = ConversionUtils.SM2PublicKeyData.fromGMT0016(gmt0016);
        // decodePoint throws if the bytes are not a point on the curve; its result is dropped, so
        // the call is only a check.
        SM2.getCurve().decodePoint(data);
        return data;
    }

    static byte[] certificate(java.security.KeyPair issuer, String subject, byte[] publicKeyData) throws Exception {
        // Rebuilds a JCA EC key from the raw point so the builder can embed it; issuer CN=CA and
        // serial 1 are fixed.
        java.security.PublicKey key = KeyFactory.getInstance("EC", BC)
                .generatePublic(new ECPublicKeySpec(SM2.getCurve().decodePoint(publicKeyData), SM2));
        // Validity runs from 60000 ms before now to 86400000 ms, one day, after.
        return new JcaX509v3CertificateBuilder(new X500Name("CN=CA"), BigInteger.ONE, new Date(System.currentTimeMillis() - 60000L),
                new Date(System.currentTimeMillis() + 86400000L), new X500Name(subject), key)
                .addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment))
                .build(new JcaContentSignerBuilder("SM3withSM2").setProvider(BC).build(issuer.getPrivate())).getEncoded();
    }

    @Test
    void verifiesTheDevicePinSharedWithTheCOService() throws Exception {
        // The PIN is 123456 at the start of each test.
        co.verifyPIN("123456");
        assertEquals(VERIFY_FAILED, assertThrows(WCSPException.class, () -> co.verifyPIN("654321")).getErrorCode());
        // unblockPIN through CO-LOCAL makes 222222 the PIN that the CO1 service then accepts, so
        // both services share one device PIN.
        COService.getInstance("CO-LOCAL", platform).getDeviceOperation().unblockPIN("12345678", "222222");
        co.verifyPIN("222222");
    }

    @Test
    void generatesRandomNumbers() throws Exception {
        byte[] random = co.generateRandom(32);
        assertEquals(32, random.length);
        // Two equal 32-byte draws would point to a fixed output.
        assertFalse(java.util.Arrays.equals(random, co.generateRandom(32)));
    }

    @Test
    void generatesAnSM2KeyPairThatGetKeyPairAndTheCOServiceFind() throws Exception {
        byte[] data = point(co.generateKeyPair("SM2", "SIGN", "k1").publicKey().getKeyData());
        assertArrayEquals(data, point(co.getKeyPair("SM2", "SIGN", "k1").publicKey().getKeyData()));
        // CO-LOCAL returns key data already in point form, equal to the GM/T 0016 key converted by
        // point.
        assertArrayEquals(data, COService.getInstance("CO-LOCAL", platform).getKeyPair("SM2", "SIGN", "k1").publicKey().getKeyData());
        // Looking up an unused name throws KEY_NOTFOUND.
        assertEquals(KEY_NOTFOUND, assertThrows(WCSPException.class, () -> co.getKeyPair("SM2", "SIGN", "k2")).getErrorCode());
        // CO1-COS has an unnamed ENC key pair; only its point's validity is checked.
        point(COService.getInstance("CO1-COS", platform).getKeyPair("SM2", "ENC").publicKey().getKeyData());
    }

    @Test
    void importsAnEnvelopedSM2KeyPairAsTheDefaultEncryptionKeyPair() throws Exception {
        KeyPair kek = co.generateKeyPair("SM2", "SIGN", "kek");
        java.security.KeyPair keyPair = CertFixtures.sm2KeyPair();
        // keyPair is enveloped under kek's public point, so only kek's private key opens it.
        byte[] envelope = CertFixtures.envelope(point(kek.publicKey().getKeyData()), keyPair);
        // The import returns the imported pair, whose key then becomes the unnamed ENC pair read
        // on the next line.
        assertArrayEquals(CertFixtures.rawPublicKey(keyPair), point(co.importKeyPair("SM2", "ENC", envelope, kek.privateKey()).publicKey().getKeyData()));
        assertArrayEquals(CertFixtures.rawPublicKey(keyPair), point(co.getKeyPair("SM2", "ENC").publicKey().getKeyData()));
        KeyPair other = co.generateKeyPair("SM2", "SIGN", "other");
        // Opening the envelope with another private key fails with VERIFY_FAILED.
        assertEquals(VERIFY_FAILED, assertThrows(WCSPException.class,
                () -> co.importKeyPair("SM2", "ENC", envelope, other.privateKey())).getErrorCode());
    }

    @Test
    void importsAndExportsSignAndEncCertificates() throws Exception {
        java.security.KeyPair ca = CertFixtures.sm2KeyPair();
        byte[] sign = certificate(ca, "CN=sign", point(co.generateKeyPair("SM2", "SIGN", "user").publicKey().getKeyData()));
        byte[] enc = certificate(ca, "CN=enc", CertFixtures.rawPublicKey(CertFixtures.sm2KeyPair()));
        // Nothing has been imported yet, so the export fails.
        assertEquals(KEY_NOTFOUND, assertThrows(WCSPException.class, () -> co.exportCertificate("ENC", "user")).getErrorCode());
        co.importCertificate("SIGN", "user", sign);
        co.importCertificate("ENC", "user", enc);
        assertArrayEquals(sign, co.exportCertificate("SIGN", "user"));
        assertArrayEquals(enc, co.exportCertificate("ENC", "user"));
        // The enc certificate's key differs from the SIGN key pair named user, so it is refused as
        // that pair's SIGN certificate.
        assertEquals(INVALID_PARAMETER, assertThrows(WCSPException.class,
                () -> co.importCertificate("SIGN", "user", enc)).getErrorCode());
    }
}
