/*
 * Tests the FC service's SM2 and RSA key operations, together with the GM/T 0009 P1 signatures,
 * CMS P7 signatures and PKCS#10 request built on SM2 keys, each checked with BouncyCastle or the
 * JDK. FC returns SM2 public keys as 64 raw bytes with no 04 prefix, so point adds it wherever a
 * SEC1-encoded point is needed. Keys live in application APP under names such as sm2 and rsa. SM2
 * checks run both ways: keys from CertFixtures are used with FC, and FC output is checked outside.
 */
package cn.com.brineza.wcspsdk.impl.fc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.com.brineza.wcspsdk.baseservice.fc.FCService.AlgorithmPadding;
import cn.com.brineza.wcspsdk.baseservice.fc.FCService.KeyBits;
import cn.com.brineza.wcspsdk.baseservice.fc.FCService.RSAExponent;
import cn.com.brineza.wcspsdk.util.CertFixtures;
import cn.com.brineza.wcspsdk.util.SignatureUtils;
import cn.com.brineza.wcspsdk.util.cert.X501DName;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;
import java.util.Date;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationVerifier;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.signers.PlainDSAEncoding;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;
import org.bouncycastle.jce.spec.ECPublicKeySpec;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.junit.jupiter.api.Test;

/** SM2 and RSA through FCService, the SM2 P1/P7 signatures and the CSR the Java side builds on them, checked with BouncyCastle/JDK. */
class FCAsymmetricTest extends FCServiceTestBase {
    private final byte[] data = "data to sign or encrypt".getBytes(StandardCharsets.US_ASCII);

    /** SM3withSM2 (default user id) over the data, verified with BouncyCastle. */
    private static boolean sm2Verify(byte[] publicKey, byte[] data, byte[] signature) {
        ECDomainParameters sm2 = new ECDomainParameters(GMNamedCurves.getByName("sm2p256v1"));
        SM2Signer signer = new SM2Signer(PlainDSAEncoding.INSTANCE);
        signer.init(false, new ECPublicKeyParameters(sm2.getCurve().decodePoint(publicKey), sm2));
        signer.update(data, 0, data.length);
        return signer.verifySignature(signature);
    }

    private static byte[] point(byte[] publicKey) {
        // Prepends the uncompressed-point marker 0x04 to a 64-byte X|Y key, giving 65 bytes.
        return org.bouncycastle.util.Arrays.prepend(publicKey, (byte) 4);
    }

    @Test
    void sm2() throws Exception {
        byte[] publicKey = fc.generateKeyPairSM2(APP, "sm2");
        // X|Y only, 32 bytes each.
        assertEquals(64, publicKey.length);
        assertArrayEquals(publicKey, fc.exportPublicKeySM2(APP, "sm2"));

        // CertFixtures.sm2Encrypt needs the 04-prefixed point.
        assertArrayEquals(data, fc.decryptDataSM2(APP, "sm2", CertFixtures.sm2Encrypt(point(publicKey), data)));
        assertArrayEquals(data, fc.decryptDataSM2(APP, "sm2", fc.encryptDataSM2(APP, "sm2", data)));

        byte[] digest = fc.hashSM2Preprocess(APP, "sm2", data);
        // FC's preprocessing matches SignatureUtils for the same key and data.
        assertArrayEquals(SignatureUtils.sm2PreprocessSM3(point(publicKey), data), digest);
        byte[] signature = fc.signHashSM2(APP, "sm2", digest);
        // Signing the preprocessed digest equals SM3withSM2 over the data, which BouncyCastle
        // verifies in plain r|s form.
        assertTrue(sm2Verify(point(publicKey), data, signature));
        assertTrue(fc.verifyHashSM2(APP, "sm2", digest, signature));
        // Flipping one bit of the digest must break verification.
        digest[0] ^= 1;
        assertFalse(fc.verifyHashSM2(APP, "sm2", digest, signature));

        KeyPair outside = CertFixtures.sm2KeyPair();
        byte[] outsidePublicKey = CertFixtures.rawPublicKey(outside);
        // point prepends 04 to FC's ciphertext before CertFixtures decrypts it.
        assertArrayEquals(data, CertFixtures.sm2Decrypt(outside, point(fc.encryptSm2ByPublicKey(outsidePublicKey, data))));
        byte[] outsideSignature = CertFixtures.sm2Sign(outside, data);
        // rawPublicKey output is used as it is, without point.
        byte[] outsideDigest = SignatureUtils.sm2PreprocessSM3(outsidePublicKey, data);
        assertTrue(fc.verifySm2ByPublicKey(outsidePublicKey, outsideDigest, outsideSignature));
        assertFalse(fc.verifySm2ByPublicKey(outsidePublicKey, digest, outsideSignature));
        // Signing with a name that holds no key fails with the code the CO1 tests call
        // KEY_NOTFOUND.
        assertFails(0x000A0070, () -> fc.signHashSM2(APP, "none", outsideDigest));
    }

    @Test
    void rsa() throws Exception {
        // FC returns the RSA public key as a DER PKCS#1 RSAPublicKey.
        org.bouncycastle.asn1.pkcs.RSAPublicKey der = org.bouncycastle.asn1.pkcs.RSAPublicKey.getInstance(
                fc.generateKeyPairRSA(APP, "rsa", KeyBits.BIT1024, RSAExponent.Exponent65537));
        assertEquals(1024, der.getModulus().bitLength());
        assertEquals(BigInteger.valueOf(65537), der.getPublicExponent());
        assertArrayEquals(der.getEncoded(), fc.exportPublicKeyRSA(APP, "rsa"));
        PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(der.getModulus(), der.getPublicExponent()));

        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        assertArrayEquals(data, fc.decryptDataRSA(APP, "rsa", AlgorithmPadding.PKCS1Padding, cipher.doFinal(data)));
        assertArrayEquals(data, fc.decryptDataRSA(APP, "rsa", AlgorithmPadding.PKCS1Padding,
                fc.encryptDataRSA(APP, "rsa", AlgorithmPadding.PKCS1Padding, data)));
        // NOPadding takes a full 128-byte block for a 1024-bit modulus; leading zeros keep the
        // value below the modulus and 5 keeps it nonzero.
        byte[] block = new byte[128];
        block[127] = 5;
        assertArrayEquals(block, fc.decryptDataRSA(APP, "rsa", AlgorithmPadding.NOPadding,
                fc.encryptDataRSA(APP, "rsa", AlgorithmPadding.NOPadding, block)));

        // signHashRSA takes a bare SHA-1 digest, yet the JDK's SHA1withRSA accepts the result, so
        // the signature covers the PKCS#1 DigestInfo for that digest.
        byte[] signature = fc.signHashRSA(APP, "rsa", MessageDigest.getInstance("SHA-1").digest(data));
        Signature verifier = Signature.getInstance("SHA1withRSA");
        verifier.initVerify(publicKey);
        verifier.update(data);
        assertTrue(verifier.verify(signature));
        assertTrue(fc.verifyHashRSA(APP, "rsa", MessageDigest.getInstance("SHA-1").digest(data), signature));
        // SHA-1 of block differs from SHA-1 of data.
        assertFalse(fc.verifyHashRSA(APP, "rsa", MessageDigest.getInstance("SHA-1").digest(block), signature));
    }

    /** P1: the GM/T 0009 (DER) signature of a digest or of data; P7: a CMS SignedData by the signer's certificate, of data or of its SM2 hash; a CSR of the key. */
    @Test
    void sm2P1P7AndCsr() throws Exception {
        byte[] publicKey = fc.generateKeyPairSM2(APP, "sm2");
        byte[] digest = SignatureUtils.sm2PreprocessSM3(point(publicKey), data);
        // P1 is DER-encoded; BouncyCastle's SM3withSM2 accepts it over the raw data with the
        // default user id.
        byte[] p1 = fc.signHashSM2P1(APP, "sm2", digest);
        Signature verifier = Signature.getInstance("SM3withSM2", "BC");
        ECNamedCurveParameterSpec spec = ECNamedCurveTable.getParameterSpec("sm2p256v1");
        PublicKey javaKey = KeyFactory.getInstance("EC", "BC").generatePublic(new ECPublicKeySpec(spec.getCurve().decodePoint(point(publicKey)), spec));
        verifier.initVerify(javaKey);
        verifier.update(data);
        assertTrue(verifier.verify(p1));
        // Verification takes the raw 64-byte key, not a key name.
        assertTrue(fc.verifyHashSM2P1(publicKey, digest, p1));
        byte[] p1OfData = fc.signSM2P1(APP, "sm2", publicKey, data);
        assertTrue(fc.verifySM2P1(publicKey, data, p1OfData));
        // signSM2P1 hashes the data itself, so verifying the digest in its place fails.
        assertFalse(fc.verifySM2P1(publicKey, digest, p1OfData));

        KeyPair ca = CertFixtures.sm2KeyPair();
        X500Name issuer = new X500Name("CN=CA");
        // The signer certificate embeds the FC key and is issued by the outside CA key.
        byte[] certificate = new JcaX509v3CertificateBuilder(issuer, BigInteger.TEN, new Date(), new Date(System.currentTimeMillis() + 86400000L),
                new X500Name("CN=signer"), javaKey).addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature)).build(new JcaContentSignerBuilder("SM3withSM2").setProvider("BC").build(ca.getPrivate()))
                .getEncoded();
        byte[] p7 = fc.signSM2P7(APP, "sm2", certificate, data, true);
        // An attached P7 verifies from its own content and certificate with no key given, and also
        // with the 64-byte key given.
        assertTrue(fc.verifySM2P7(p7, null, null));
        assertTrue(fc.verifySM2P7(p7, publicKey, null));
        // Giving the digest as content for this attached message fails.
        assertFalse(fc.verifySM2P7(digest, p7, null, certificate));
        byte[] detached = fc.signSM2P7(APP, "sm2", certificate, data, false);
        // A detached P7 verifies when the content is supplied and the certificate is passed last.
        assertTrue(fc.verifySM2P7(data, detached, null, certificate));
        byte[] hashP7 = fc.signHashSM2P7(APP, "sm2", certificate, digest);
        assertTrue(fc.verifyHashSM2P7(digest, hashP7));
        // hashP7 covers the preprocessed digest; a value preprocessed twice does not match.
        assertFalse(fc.verifyHashSM2P7(SignatureUtils.sm2PreprocessSM3(point(publicKey), digest), hashP7));
        // BouncyCastle reads hashP7 with the raw data as content and accepts its signer info, so a
        // P7 made from the digest verifies against the data itself; the name generator always
        // returns SM3WITHSM2.
        SignerInformation signer = new org.bouncycastle.cms.CMSSignedData(new CMSProcessableByteArray(data), hashP7).getSignerInfos().iterator().next();
        assertTrue(signer.verify(new SignerInformationVerifier((digestAlgorithm, signatureAlgorithm) -> "SM3WITHSM2", new DefaultSignatureAlgorithmIdentifierFinder(),
                new JcaContentVerifierProviderBuilder().setProvider("BC").build(javaKey), new JcaDigestCalculatorProviderBuilder().setProvider("BC").build())));
        fc.generateKeyPairSM2(APP, "sm2other");
        // The certificate's key is not sm2other's key, so signing with sm2other is refused with a
        // runtime exception.
        assertThrows(RuntimeException.class, () -> fc.signHashSM2P7(APP, "sm2other", certificate, digest));

        // FC builds the request from the stored key and the X501DName; the subject, the
        // self-signature and the 04-prefixed key are then checked.
        PKCS10CertificationRequest csr = new PKCS10CertificationRequest(fc.buildPKCS10CSRequest(APP, "sm2", X501DName.getInstance("CN=alice,O=org,C=CN")));
        assertEquals(new X500Name("CN=alice,O=org,C=CN"), csr.getSubject());
        assertTrue(csr.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider("BC").build(csr.getSubjectPublicKeyInfo())));
        assertArrayEquals(point(publicKey), csr.getSubjectPublicKeyInfo().getPublicKeyData().getBytes());
    }
}
