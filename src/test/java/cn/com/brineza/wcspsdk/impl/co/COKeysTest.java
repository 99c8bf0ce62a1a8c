/*
 * Tests COService's key pair generation, lookup, enveloped import and certificate handling on the
 * CO-LOCAL service, which @BeforeEach puts in place of the inherited co. Generated public keys are
 * checked with BouncyCastle: EC points are decoded on their named curve, and RSA keys are parsed
 * as PKCS#1. Helpers build SM2 pairs, uncompressed point encodings and SM3withSM2 X.509
 * certificates locally, so imports and validation run on known inputs. Failures are compared by
 * error code through three constants.
 */
package cn.com.brineza.wcspsdk.impl.co;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static cn.com.brineza.wcspsdk.util.CertFixtures.envelope;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.co.COService;
import cn.com.brineza.wcspsdk.baseservice.co.ECNamedAlgorithmParameterSpec;
import cn.com.brineza.wcspsdk.baseservice.co.KeyPair;
import cn.com.brineza.wcspsdk.baseservice.co.RSAAlgorithmParameterSpec;
import cn.com.brineza.wcspsdk.util.KeyUtils;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.Provider;
import java.security.PublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;

import org.bouncycastle.asn1.pkcs.RSAPublicKey;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.interfaces.ECPublicKey;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;
import org.bouncycastle.jce.spec.ECPublicKeySpec;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The key pair and certificate jobs of COService, on the stand-in's device. */
class COKeysTest extends COServiceTestBase {
    private static final int KEY_NOTFOUND = 0x000A0070, VERIFY_FAILED = 0x000AFF01, INVALID_PARAMETER = 0x000A0004;
    /**
     * The provider instance is passed straight to each getInstance call rather than looked up by
     * name.
     */
    private static final Provider BC = new BouncyCastleProvider();
    /**
     * sm2p256v1 parameters, used to rebuild a public key from raw point bytes.
     */
    private static final ECNamedCurveParameterSpec SM2 = ECNamedCurveTable.getParameterSpec("sm2p256v1");

    @BeforeEach
    void local() throws Exception {
        co = COService.getInstance("CO-LOCAL", platform);
    }

    private static boolean onCurve(String curve, byte[] publicKeyData) {
        // 65 bytes is the uncompressed form of a 256-bit point, a prefix byte plus 32-byte X and
        // Y; decodePoint parses it and isValid confirms the point lies on the curve.
        return 65 == publicKeyData.length && ECNamedCurveTable.getParameterSpec(curve).getCurve().decodePoint(publicKeyData).isValid();
    }

    private static java.security.KeyPair sm2KeyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", BC);
        generator.initialize(new ECGenParameterSpec("sm2p256v1"));
        return generator.generateKeyPair();
    }

    private static byte[] data(java.security.KeyPair keyPair) {
        // Encoded uncompressed, the same 65-byte form the service returns as key data.
        return ((ECPublicKey)keyPair.getPublic()).getQ().getEncoded(false);
    }

    private static byte[] certificate(java.security.KeyPair issuer, String issuerName, String subject, byte[] publicKeyData)
            throws Exception {
        // Turns the raw point into a JCA PublicKey on the SM2 parameters so the certificate
        // builder can embed it.
        PublicKey key = KeyFactory.getInstance("EC", BC).generatePublic(new ECPublicKeySpec(SM2.getCurve().decodePoint(publicKeyData), SM2));
        // Serial 1, valid from a minute ago to a day ahead so the certificate is current while the
        // test runs, and signed SM3withSM2 with the issuer's private key.
        return new JcaX509v3CertificateBuilder(new X500Name(issuerName), BigInteger.ONE, new Date(System.currentTimeMillis() - 60000L),
                new Date(System.currentTimeMillis() + 86400000L), new X500Name(subject), key)
                .build(new JcaContentSignerBuilder("SM3withSM2").setProvider(BC).build(issuer.getPrivate())).getEncoded();
    }

    @Test
    void generatesAnSM2KeyPairThatGetKeyPairFinds() throws Exception {
        // The key data from generation must equal what lookup by algorithm, usage and name
        // returns.
        byte[] data = co.generateKeyPair("SM2", "SIGN", "k1").publicKey().getKeyData();
        assertTrue(onCurve("sm2p256v1", data));
        assertArrayEquals(data, co.getKeyPair("SM2", "SIGN", "k1").publicKey().getKeyData());
    }

    @Test
    void generatesECKeyPairsOnTheirCurves() throws Exception {
        for (String curve : new String[] { "sm2p256v1", "secp256k1", "secp256r1" })
            assertTrue(onCurve(curve, co.generateKeyPair("EC", new ECNamedAlgorithmParameterSpec(curve), "SIGN", curve)
                    .publicKey().getKeyData()), curve);
    }

    @Test
    void generatesAnRSAKeyPair() throws Exception {
        // A 1024-bit modulus with exponent 3, checked by parsing the key data as a PKCS#1
        // RSAPublicKey.
        byte[] data = co.generateKeyPair("RSA", new RSAAlgorithmParameterSpec(1024, 3L), "ENC", "rsa").publicKey().getKeyData();
        RSAPublicKey key = RSAPublicKey.getInstance(data);
        assertEquals(1024, key.getModulus().bitLength());
        assertEquals(BigInteger.valueOf(3), key.getPublicExponent());
        assertEquals("RSA", KeyUtils.createPublicKey("RSA", data).algorithm());
    }

    @Test
    void generatesATempKeyPair() throws Exception {
        assertTrue(onCurve("sm2p256v1", co.generateTempKeyPair("SM2", "ENC").publicKey().getKeyData()));
    }

    @Test
    void getKeyPairFindsOnlyKeptNameUsageAndAlgorithmOrTheDefaultContainer() throws Exception {
        co.generateKeyPair("SM2", "SIGN", "k1");
        // A mismatch in any one of name, usage or algorithm gives the key-not-found code.
        for (String[] lookup : new String[][] { { "SM2", "SIGN", "nobody" }, { "SM2", "ENC", "k1" }, { "RSA", "SIGN", "k1" } })
            assertEquals(KEY_NOTFOUND, assertThrows(WCSPException.class,
                    () -> co.getKeyPair(lookup[0], lookup[1], lookup[2])).getErrorCode());
        // Lookup without a name returns the same key as the name "default".
        byte[] factory = co.getKeyPair("SM2", "SIGN").publicKey().getKeyData();
        assertArrayEquals(factory, co.getKeyPair("SM2", "SIGN", "default").publicKey().getKeyData());
    }

    @Test
    void importsAnEnvelopedSM2KeyPair() throws Exception {
        KeyPair kek = co.generateKeyPair("SM2", "ENC", "kek");
        java.security.KeyPair keyPair = sm2KeyPair();
        // The pair is sealed to the kek public key, opened with the kek private key and stored as
        // "imported", where lookup then finds it.
        KeyPair imported = co.importKeyPair("SM2", "ENC", "imported", envelope(kek.publicKey().getKeyData(), keyPair), kek.privateKey());
        assertArrayEquals(data(keyPair), imported.publicKey().getKeyData());
        assertArrayEquals(data(keyPair), co.getKeyPair("SM2", "ENC", "imported").publicKey().getKeyData());
    }

    @Test
    void refusesEnvelopesThatDoNotOpenOrDoNotMatch() throws Exception {
        KeyPair kek = co.generateKeyPair("SM2", "ENC", "kek");
        byte[] underOtherKey = envelope(co.generateTempKeyPair("SM2", "ENC").publicKey().getKeyData(), sm2KeyPair());
        byte[] mismatched = envelope(kek.publicKey().getKeyData(), sm2KeyPair());
        // Copies the X coordinate of an unrelated key, bytes 1–33 of its point, over 32 bytes at
        // offset 112 of a good envelope; import must then fail with the verify-failed code, the
        // same as for an envelope sealed to another key.
        System.arraycopy(data(sm2KeyPair()), 1, mismatched, 112, 32);
        for (byte[] envelope : new byte[][] { underOtherKey, mismatched })
            assertEquals(VERIFY_FAILED, assertThrows(WCSPException.class,
                    () -> co.importKeyPair("SM2", "ENC", envelope, kek.privateKey())).getErrorCode());
    }

    @Test
    void importsExportsAndValidatesCertificates() throws Exception {
        byte[] data = co.generateKeyPair("SM2", "SIGN", "user").publicKey().getKeyData();
        java.security.KeyPair ca = sm2KeyPair();
        byte[] caCert = certificate(ca, "CN=CA", "CN=CA", data(ca)), userCert = certificate(ca, "CN=CA", "CN=user", data);
        // Validation fails before any certificate is imported, succeeds once both the user and CA
        // certificates are in, and fails for the same names signed by a different key.
        assertFalse(co.validateCertificate(userCert));
        co.importCertificate("SIGN", "user", userCert);
        // Export returns the imported certificate's bytes unchanged.
        assertArrayEquals(userCert, co.exportCertificate("SIGN", "user"));
        co.importCertificate("SIGN", "ca", caCert);
        assertTrue(co.validateCertificate(userCert));
        assertFalse(co.validateCertificate(certificate(sm2KeyPair(), "CN=CA", "CN=user", data)));
    }

    @Test
    void refusesACertificateOfAnotherKeyAndExportsNoneUnknown() throws Exception {
        co.generateKeyPair("SM2", "SIGN", "user");
        java.security.KeyPair other = sm2KeyPair();
        // A certificate whose key differs from the stored "user" pair is refused with the
        // invalid-parameter code, and export then finds no certificate.
        assertEquals(INVALID_PARAMETER, assertThrows(WCSPException.class, () -> co.importCertificate("SIGN", "user",
                certificate(other, "CN=other", "CN=other", data(other)))).getErrorCode());
        assertEquals(KEY_NOTFOUND, assertThrows(WCSPException.class, () -> co.exportCertificate("SIGN", "user")).getErrorCode());
    }
}
