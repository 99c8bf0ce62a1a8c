/*
 * Tests the service's asymmetric short-data encryption, decryption, signing and verification by
 * round-tripping each algorithm through the service and cross-checking it against BouncyCastle and
 * the util classes. The static helpers turn service key data into JCE keys, make key pairs and
 * self-signed certificates outside the service, and encrypt, decrypt or verify outside it. The
 * other test classes reuse them. The parameterized tests run each algorithm both ways: service
 * output is opened or verified outside, and outside keys, certificates and signatures are fed back
 * into the service. The provider and DATA are shared read-only, and `co` comes from the base
 * class.
 */
package cn.com.brineza.wcspsdk.impl.co;

import static cn.com.brineza.wcspsdk.impl.co.COSessionKeysTest.random;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.com.brineza.wcspsdk.InvalidKeyException;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.co.AlgorithmParameterSpec;
import cn.com.brineza.wcspsdk.baseservice.co.ECNamedAlgorithmParameterSpec;
import cn.com.brineza.wcspsdk.baseservice.co.KeyPair;
import cn.com.brineza.wcspsdk.baseservice.co.PublicKey;
import cn.com.brineza.wcspsdk.baseservice.co.RSAAlgorithmParameterSpec;
import cn.com.brineza.wcspsdk.baseservice.co.Signer;
import cn.com.brineza.wcspsdk.baseservice.co.Verifier;
import cn.com.brineza.wcspsdk.util.KeyUtils;
import cn.com.brineza.wcspsdk.util.SignatureUtils;
import cn.com.brineza.wcspsdk.util.cert.X509Certificate;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.Provider;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.Date;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.jcajce.provider.asymmetric.util.ECUtil;
import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.interfaces.ECPublicKey;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;
import org.bouncycastle.jce.spec.ECPublicKeySpec;
import org.bouncycastle.jce.spec.IESParameterSpec;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** Asymmetric short data ciphers and signatures through COService, checked with BouncyCastle and util. */
class COAsymmetricTest extends COServiceTestBase {
    /**
     * One provider instance is passed straight to each getInstance call, so BouncyCastle need not
     * be registered with java.security.Security.
     */
    static final Provider BC = new BouncyCastleProvider();
    static final byte[] DATA = COSessionKeysTest.DATA;

    /**
     * EC gets the secp256r1 named curve and RSA gets a 2048-bit modulus with exponent 65537. Any
     * other key algorithm, SM2 included, gets null, and the tests pass that null for SM2.
     */
    static AlgorithmParameterSpec parameter(String keyAlgorithm) {
        return "EC".equals(keyAlgorithm) ? new ECNamedAlgorithmParameterSpec("secp256r1")
                : "RSA".equals(keyAlgorithm) ? new RSAAlgorithmParameterSpec(2048, 65537L) : null;
    }

    /** The JCE key of a public key's data: SM2/EC 04||X||Y, RSA the DER RSAPublicKey. */
    static java.security.PublicKey jce(String keyAlgorithm, byte[] publicKeyData) throws Exception {
        if ("RSA".equals(keyAlgorithm)) {
            // RSA key data is read as a DER PKCS#1 RSAPublicKey, and only its modulus and exponent
            // are carried into the JCE key.
            org.bouncycastle.asn1.pkcs.RSAPublicKey rsa = org.bouncycastle.asn1.pkcs.RSAPublicKey.getInstance(publicKeyData);
            return KeyFactory.getInstance("RSA", BC).generatePublic(new RSAPublicKeySpec(rsa.getModulus(), rsa.getPublicExponent()));
        }
        // Any key algorithm other than RSA or EC is taken as SM2 on sm2p256v1. The key data must
        // be an encoded curve point that decodePoint accepts.
        ECNamedCurveParameterSpec curve = ECNamedCurveTable.getParameterSpec("EC".equals(keyAlgorithm) ? "secp256r1" : "sm2p256v1");
        return KeyFactory.getInstance("EC", BC).generatePublic(new ECPublicKeySpec(curve.getCurve().decodePoint(publicKeyData), curve));
    }

    static java.security.KeyPair outside(String keyAlgorithm) throws Exception {
        // SM2 and EC both use the "EC" generator and differ only in the curve they are initialized
        // with.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA".equals(keyAlgorithm) ? "RSA" : "EC", BC);
        if ("RSA".equals(keyAlgorithm))
            generator.initialize(2048);
        else
            generator.initialize(new ECGenParameterSpec("EC".equals(keyAlgorithm) ? "secp256r1" : "sm2p256v1"));
        return generator.generateKeyPair();
    }

    /** A self-signed certificate of a key pair made outside. */
    static byte[] certificate(java.security.KeyPair keyPair, String signatureAlgorithm) throws Exception {
        X500Name name = new X500Name("CN=outside");
        // Issuer and subject are the same name, and the certificate is signed with the pair's own
        // private key. Its validity starts a minute back and ends an hour ahead, so it is already
        // valid when the service reads it.
        return new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(System.currentTimeMillis() - 60000),
                new Date(System.currentTimeMillis() + 3600000), name, keyPair.getPublic())
                .build(new JcaContentSignerBuilder(signatureAlgorithm).setProvider(BC).build(keyPair.getPrivate())).getEncoded();
    }

    /** Encrypts or decrypts outside with BouncyCastle: SM2 C1C3C2, RSAES, ECIES as BouncyCastle's JCE does it. */
    static byte[] cryptOutside(int mode, String algorithm, java.security.Key key, byte[] data) throws Exception {
        // The SM2 branch only decrypts: init(false, …) selects decryption, the mode argument is
        // ignored, and the key must be a private key.
        if ("SM2_3".equals(algorithm)) {
            SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
            engine.init(false, ECUtil.generatePrivateKeyParameter((java.security.PrivateKey)key));
            return engine.processBlock(data, 0, data.length);
        }
        // Names map as follows: RSAES_OAEP to OAEP, RSAES_PKCS1_v1.5 to PKCS#1 padding,
        // ECIES_SHA256 to ECIESwithSHA256, and any other name to the AES-CBC ECIES variant.
        // ECIES_SHA256_AES_GCM would therefore get CBC, so the test never sends it here.
        Cipher cipher = Cipher.getInstance("RSAES_OAEP".equals(algorithm) ? "RSA/ECB/OAEPPadding"
                : "RSAES_PKCS1_v1.5".equals(algorithm) ? "RSA/ECB/PKCS1Padding"
                : "ECIES_SHA256".equals(algorithm) ? "ECIESwithSHA256" : "ECIESwithSHA256andAES-CBC", BC);
        // Both ECIES variants pass no derivation or encoding vectors and use a 128-bit MAC key.
        // The AES-CBC variant also sets a 128-bit cipher key and a fixed 16-byte nonce.
        if (algorithm.startsWith("ECIES"))
            cipher.init(mode, key, "ECIES_SHA256".equals(algorithm) ? new IESParameterSpec(null, null, 128)
                    : new IESParameterSpec(null, null, 128, 128, new byte[16]));
        else
            cipher.init(mode, key);
        return cipher.doFinal(data);
    }

    @ParameterizedTest(name = "{1}")
    @CsvSource({"SM2, SM2_3", "RSA, RSAES_PKCS1_v1.5", "RSA, RSAES_OAEP", "EC, ECIES_SHA256", "EC, ECIES_SHA256_AES_CBC",
            "EC, ECIES_SHA256_AES_GCM"})
    void encryptsToPublicKeysAndDecrypts(String keyAlgorithm, String algorithm) throws Exception {
        // The key pair is made for encryption ("ENC"). parameter() supplies the curve or RSA size,
        // or null for SM2.
        KeyPair keyPair = co.generateTempKeyPair(keyAlgorithm, parameter(keyAlgorithm), "ENC");
        byte[] encrypted = co.encryptShortData(keyPair.publicKey(), algorithm, null, DATA);
        // Two encryptions of the same data must differ, so every listed algorithm has to be
        // randomized.
        assertFalse(Arrays.equals(encrypted, co.encryptShortData(keyPair.publicKey(), algorithm, null, DATA)));
        assertArrayEquals(DATA, co.decryptShortData(keyPair.privateKey(), algorithm, null, encrypted));

        // Only for EC does BouncyCastle encrypt to the service's key for the service to decrypt.
        // GCM returns here, which skips the outside key pair checks below as well.
        if ("EC".equals(keyAlgorithm)) { // BouncyCastle's ECIES encrypts to the key pair's
            if ("ECIES_SHA256_AES_GCM".equals(algorithm))
                return;
            assertArrayEquals(DATA, co.decryptShortData(keyPair.privateKey(), algorithm, null,
                    cryptOutside(Cipher.ENCRYPT_MODE, algorithm, jce(keyAlgorithm, keyPair.publicKey().getKeyData()), DATA)));
        }
        // an outside key pair: its public key through KeyUtils and through a certificate
        java.security.KeyPair outside = outside(keyAlgorithm);
        // SM2 key data is the uncompressed point from getQ. RSA and EC pass the JCE getEncoded
        // form.
        PublicKey fromData = KeyUtils.createPublicKey(keyAlgorithm, "SM2".equals(keyAlgorithm)
                ? ((ECPublicKey)outside.getPublic()).getQ().getEncoded(false) : outside.getPublic().getEncoded());
        // Each certificate is signed with the algorithm that matches its key type, so the outside
        // key reaches the service through a second path.
        PublicKey fromCert = X509Certificate.getInstance(certificate(outside, "RSA".equals(keyAlgorithm) ? "SHA256withRSA"
                : "EC".equals(keyAlgorithm) ? "SHA256withECDSA" : "SM3withSM2")).toPublicKey();
        // The service encrypts to each form of the outside public key, and BouncyCastle must
        // decrypt the result with the outside private key.
        for (PublicKey publicKey : new PublicKey[] { fromData, fromCert })
            assertArrayEquals(DATA, cryptOutside(Cipher.DECRYPT_MODE, algorithm, outside.getPrivate(),
                    co.encryptShortData(publicKey, algorithm, null, DATA)));
    }

    @Test
    void rejectsWrongKeysAndChangedCipherText() throws Exception {
        KeyPair sm2 = co.generateTempKeyPair("SM2", null, "ENC"), other = co.generateTempKeyPair("SM2", null, "ENC");
        byte[] encrypted = co.encryptShortData(sm2.publicKey(), "SM2_3", null, DATA);
        // A different SM2 private key must fail with a WCSPException rather than return wrong
        // plaintext.
        assertThrows(WCSPException.class, () -> co.decryptShortData(other.privateKey(), "SM2_3", null, encrypted));
        // This flips the lowest bit of the final byte, so the changed ciphertext must also be
        // rejected.
        encrypted[encrypted.length - 1] ^= 1;
        assertThrows(WCSPException.class, () -> co.decryptShortData(sm2.privateKey(), "SM2_3", null, encrypted));
        // An SM2 key paired with an RSA algorithm is refused before any encryption takes place.
        assertThrows(InvalidKeyException.class, () -> co.encryptShortData(sm2.publicKey(), "RSAES_OAEP", null, DATA));
    }

    /** Verifies outside: SM2 with util's SignatureUtils, ECDSA and RSA with the JCE (SM3 PKCS1: DigestInfo under NONEwithRSA). */
    static boolean verifyOutside(String keyAlgorithm, String algorithm, byte[] publicKeyData, byte[] data, byte[] signature)
            throws Exception {
        // SM2_1 treats the data as a ready 32-byte digest, while SM3_SM2_1 hashes the data with
        // SM3 inside sm2Verify.
        if ("SM2_1".equals(algorithm))
            return SignatureUtils.sm2VerifyDigest(publicKeyData, data, signature);
        if ("SM3_SM2_1".equals(algorithm))
            return SignatureUtils.sm2Verify(publicKeyData, data, signature);
        // SM3 with PKCS#1 v1.5 is checked by building the DigestInfo (SM3 OID, NULL parameters)
        // over the SM3 digest. It is then verified as RSASSA_PKCS1_v1.5, which maps to NONEwithRSA
        // and checks the padding over exactly those bytes.
        if ("SM3_RSASSA_PKCS1_v1.5".equals(algorithm)) {
            SM3Digest sm3 = new SM3Digest();
            byte[] digest = new byte[32];
            sm3.update(data, 0, data.length);
            sm3.doFinal(digest, 0);
            data = new DigestInfo(new AlgorithmIdentifier(GMObjectIdentifiers.sm3, DERNull.INSTANCE), digest).getEncoded();
            algorithm = "RSASSA_PKCS1_v1.5";
        }
        // The hash is the text before the first underscore unless the name starts with RSASSA. For
        // example, "SHA256_ECDSA" gives SHA256, while "ECDSA", "RSASSA_PSS" and the renamed SM3
        // case give NONE.
        String hash = algorithm.contains("_") && !algorithm.startsWith("RSASSA") ? algorithm.substring(0, algorithm.indexOf('_')) : "NONE";
        // Examples: SHA256_RSASSA_PSS becomes SHA256withRSAandMGF1, RSASSA_PSS becomes
        // RAWRSASSA-PSS, SHA1_RSASSA_PKCS1_v1.5 becomes SHA1withRSA, and ECDSA becomes
        // NONEwithECDSA.
        Signature verifier = Signature.getInstance(algorithm.endsWith("ECDSA") ? hash + "withECDSA"
                : algorithm.endsWith("PSS") ? ("NONE".equals(hash) ? "RAWRSASSA-PSS" : hash + "withRSAandMGF1") : hash + "withRSA", BC);
        // Raw PSS has no hash in its name, so the parameters are set explicitly: SHA-256, MGF1
        // with SHA-256, a 32-byte salt and trailer field 1.
        if ("RSASSA_PSS".equals(algorithm))
            verifier.setParameter(new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1));
        verifier.initVerify(jce(keyAlgorithm, publicKeyData));
        verifier.update(data);
        return verifier.verify(signature);
    }

    @ParameterizedTest(name = "{1}")
    @CsvSource({"SM2, SM2_1", "SM2, SM3_SM2_1", "EC, ECDSA", "EC, SHA1_ECDSA", "EC, SHA256_ECDSA", "EC, SHA512_ECDSA",
            "RSA, RSASSA_PKCS1_v1.5", "RSA, SM3_RSASSA_PKCS1_v1.5", "RSA, SHA1_RSASSA_PKCS1_v1.5", "RSA, SHA256_RSASSA_PKCS1_v1.5",
            "RSA, SHA512_RSASSA_PKCS1_v1.5", "RSA, RSASSA_PSS", "RSA, SM3_RSASSA_PSS", "RSA, SHA1_RSASSA_PSS",
            "RSA, SHA256_RSASSA_PSS", "RSA, SHA512_RSASSA_PSS"})
    void signsAndVerifies(String keyAlgorithm, String algorithm) throws Exception {
        KeyPair keyPair = co.generateTempKeyPair(keyAlgorithm, parameter(keyAlgorithm), "SIGN");
        byte[] publicKeyData = keyPair.publicKey().getKeyData();
        // raw algorithms sign a digest
        byte[] data = algorithm.contains("_") && !algorithm.startsWith("RSASSA") && !"SM2_1".equals(algorithm) ? DATA : random(32);
        byte[] changed = data.clone();
        // The changed copy differs from data only in the lowest bit of its first byte, and every
        // verification of it must fail.
        changed[0] ^= 1;

        byte[] signature = co.signShortData(keyPair.privateKey(), algorithm, data);
        assertTrue(co.verifyShortData(keyPair.publicKey(), algorithm, data, signature));
        assertFalse(co.verifyShortData(keyPair.publicKey(), algorithm, changed, signature));
        // SM3_RSASSA_PSS is checked only by the service itself, not outside.
        if (!"SM3_RSASSA_PSS".equals(algorithm)) {
            assertTrue(verifyOutside(keyAlgorithm, algorithm, publicKeyData, data, signature));
            assertFalse(verifyOutside(keyAlgorithm, algorithm, publicKeyData, changed, signature));
        }
        // Both objects are AutoCloseable and are closed by try-with-resources even when an
        // assertion fails.
        try (Signer signer = co.getSigner(keyPair.privateKey(), algorithm);
                Verifier verifier = co.getVerifier(keyPair.publicKey(), algorithm)) {
            // The streaming calls split the data at byte 10 for signing and at byte 5 for
            // verifying, so the data must be at least 10 bytes long.
            signer.update(data, 0, 10);
            byte[] streamed = signer.doFinal(data, 10, data.length - 10);
            // The streamed signature is checked by verification, not compared with the one-shot
            // signature, because SM2, ECDSA and PSS signatures are randomized.
            assertTrue(co.verifyShortData(keyPair.publicKey(), algorithm, data, streamed));
            verifier.update(data, 0, 5);
            assertTrue(verifier.doFinal(data, 5, data.length - 5, signature));
        }
        // A fresh verifier is used so that no state from the previous one affects the check on
        // changed data.
        try (Verifier verifier = co.getVerifier(keyPair.publicKey(), algorithm)) {
            assertFalse(verifier.doFinal(changed, 0, changed.length, signature));
        }
    }

    @Test
    void verifiesWithACertificateAndRejectsWrongKeys() throws Exception {
        java.security.KeyPair outside = outside("SM2");
        byte[] cert = certificate(outside, "SM3withSM2");
        KeyPair sm2 = co.generateTempKeyPair("SM2", null, "SIGN"), ec = co.generateTempKeyPair("EC", parameter("EC"), "SIGN");
        byte[] signature = co.signShortData(sm2.privateKey(), "SM3_SM2_1", DATA);
        // The certificate holds the outside key, so a signature from the service's own SM2 key
        // must not verify against it.
        assertFalse(co.verifyShortData(cert, "SM3_SM2_1", DATA, signature));
        Signature sm2Signer = Signature.getInstance("SM3withSM2", BC);
        sm2Signer.initSign(outside.getPrivate());
        sm2Signer.update(DATA);
        byte[] der = sm2Signer.sign();
        // BouncyCastle's SM3withSM2 signature is a DER SEQUENCE of r and s. Each is written as 32
        // unsigned bytes and concatenated into the 64-byte raw form the service accepts here.
        org.bouncycastle.asn1.ASN1Sequence rs = org.bouncycastle.asn1.ASN1Sequence.getInstance(der);
        byte[] raw = org.bouncycastle.util.Arrays.concatenate(
                org.bouncycastle.util.BigIntegers.asUnsignedByteArray(32, ((org.bouncycastle.asn1.ASN1Integer)rs.getObjectAt(0)).getValue()),
                org.bouncycastle.util.BigIntegers.asUnsignedByteArray(32, ((org.bouncycastle.asn1.ASN1Integer)rs.getObjectAt(1)).getValue()));
        assertTrue(co.verifyShortData(cert, "SM3_SM2_1", DATA, raw));
        // An EC private key cannot sign with SM3_SM2_1, and the service throws
        // InvalidKeyException.
        assertThrows(InvalidKeyException.class, () -> co.signShortData(ec.privateKey(), "SM3_SM2_1", DATA));

        // an outside secp256r1 key pair's ECDSA signature: through KeyUtils and through getVerifier with its certificate
        java.security.KeyPair p256 = outside("EC");
        Signature ecdsa = Signature.getInstance("SHA256withECDSA", BC);
        ecdsa.initSign(p256.getPrivate());
        ecdsa.update(DATA);
        byte[] ecSignature = ecdsa.sign();
        // Unlike the SM2 case, the EC key is handed over in its getEncoded form, and the JCE's DER
        // ECDSA signature goes to the service unchanged.
        PublicKey fromData = KeyUtils.createPublicKey("EC", p256.getPublic().getEncoded());
        assertTrue(co.verifyShortData(fromData, "SHA256_ECDSA", DATA, ecSignature));
        assertFalse(co.verifyShortData(fromData, "SHA256_ECDSA", random(32), ecSignature));
        // getVerifier also accepts the certificate's encoded bytes in place of a PublicKey.
        try (Verifier verifier = co.getVerifier(certificate(p256, "SHA256withECDSA"), "SHA256_ECDSA")) {
            assertTrue(verifier.doFinal(DATA, 0, DATA.length, ecSignature));
        }
    }
}
