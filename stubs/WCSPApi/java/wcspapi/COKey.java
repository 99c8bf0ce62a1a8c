/*
 * Stand-in of the maker's native library libWCSPApi (see README): a key of the CO stand-in,
 * kept by handle (WCSPApi.newHandle) and computed with, never answered from a table.
 */
package wcspapi;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECFieldFp;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.jcajce.provider.asymmetric.util.ECUtil;
import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;
import org.bouncycastle.jce.spec.ECPrivateKeySpec;
import org.bouncycastle.jce.spec.ECPublicKeySpec;
import org.bouncycastle.util.BigIntegers;

final class COKey {
    /** WCSP algorithm ids of the key pairs, and of SM2 encryption (an envelope's protection). */
    static final int WCSP_SGD_SM2 = 0x00020100, WCSP_ALG_EC = 0x00800000, WCSP_SGD_RSA = 0x00010000,
            WCSP_SGD_SM2_3 = 0x00020800;
    /** EC curves by the SDK's ecNameId. */
    static final String[] CURVES = { "sm2p256v1", "secp256k1", "secp256r1" };
    static final Provider BC = new BouncyCastleProvider();
    private static final SecureRandom RANDOM = new SecureRandom();

    /** WCSP algorithm id: WCSP_SGD_SM2, WCSP_ALG_EC, WCSP_SGD_RSA, WCSP_ALG_SM4, WCSP_ALG_AES, WCSP_ALG_3DES, ... */
    final int algorithm;
    /** The key pair, or a public key alone (private part null); null for a secret key. */
    final KeyPair keyPair;
    /** The secret key's bytes; null for an asymmetric key. */
    final byte[] secret;
    /** The certificate a public key was taken from (fromCertificate), or null. */
    org.bouncycastle.asn1.x509.Certificate certificate;

    COKey(int algorithm, KeyPair keyPair) {
        this.algorithm = algorithm;
        this.keyPair = keyPair;
        this.secret = null;
    }

    COKey(int algorithm, byte[] secret) {
        this.algorithm = algorithm;
        this.keyPair = null;
        this.secret = secret;
    }

    static byte[] random(int length) {
        byte[] bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    static COKey generate(int algorithm, String curve) throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", BC);
        generator.initialize(new ECGenParameterSpec(curve), RANDOM);
        return new COKey(algorithm, generator.generateKeyPair());
    }

    static COKey generateRSA(int modulusBits, long publicExponent) throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", BC);
        generator.initialize(new RSAKeyGenParameterSpec(modulusBits, BigInteger.valueOf(publicExponent)), RANDOM);
        return new COKey(WCSP_SGD_RSA, generator.generateKeyPair());
    }

    /** The curve (one of CURVES) of an EC key, or null. */
    static String curve(java.security.Key key) {
        if (!(key instanceof ECKey))
            return null;
        BigInteger p = ((ECFieldFp)((ECKey)key).getParams().getCurve().getField()).getP();
        for (String curve : CURVES) {
            if (ECNamedCurveTable.getParameterSpec(curve).getCurve().getField().getCharacteristic().equals(p))
                return curve;
        }
        return null;
    }

    /** The public key data the SDK reads: SM2 and EC 04||X||Y, RSA the DER RSAPublicKey. */
    byte[] publicKeyData() throws IOException {
        PublicKey key = keyPair.getPublic();
        if (key instanceof RSAPublicKey) {
            RSAPublicKey rsa = (RSAPublicKey)key;
            return new org.bouncycastle.asn1.pkcs.RSAPublicKey(rsa.getModulus(), rsa.getPublicExponent()).getEncoded("DER");
        }
        ECPublicKey ec = (ECPublicKey)key;
        return org.bouncycastle.util.Arrays.concatenate(new byte[] { 4 },
                BigIntegers.asUnsignedByteArray(32, ec.getW().getAffineX()),
                BigIntegers.asUnsignedByteArray(32, ec.getW().getAffineY()));
    }

    /** A public key from the SDK's public key data (see publicKeyData); an EC point is taken on the curve it lies on. */
    static COKey fromPublicKeyData(int algorithm, byte[] data) throws GeneralSecurityException {
        if (WCSP_SGD_RSA == algorithm) {
            org.bouncycastle.asn1.pkcs.RSAPublicKey rsa = org.bouncycastle.asn1.pkcs.RSAPublicKey.getInstance(data);
            return new COKey(algorithm, new KeyPair(KeyFactory.getInstance("RSA", BC)
                    .generatePublic(new RSAPublicKeySpec(rsa.getModulus(), rsa.getPublicExponent())), null));
        }
        for (String curve : WCSP_SGD_SM2 == algorithm ? new String[] { CURVES[0] } : CURVES) {
            ECNamedCurveParameterSpec spec = ECNamedCurveTable.getParameterSpec(curve);
            try {
                return new COKey(algorithm, new KeyPair(KeyFactory.getInstance("EC", BC)
                        .generatePublic(new ECPublicKeySpec(spec.getCurve().decodePoint(data), spec)), null));
            } catch (IllegalArgumentException notOnThisCurve) {
            }
        }
        throw new IllegalArgumentException("Not a public key of the algorithm");
    }

    static X509Certificate certificate(byte[] data) throws GeneralSecurityException {
        X509Certificate certificate = (X509Certificate)CertificateFactory.getInstance("X.509", BC)
                .generateCertificate(new ByteArrayInputStream(data));
        if (null == certificate)
            throw new CertificateException("No certificate");
        return certificate;
    }

    /** The public key of a certificate: SM2 on sm2p256v1, EC on the other curves, or RSA. */
    static COKey fromCertificate(byte[] data) throws GeneralSecurityException {
        PublicKey key = certificate(data).getPublicKey();
        int algorithm = key instanceof RSAPublicKey ? WCSP_SGD_RSA : CURVES[0].equals(curve(key)) ? WCSP_SGD_SM2 : WCSP_ALG_EC;
        if (WCSP_ALG_EC == algorithm && null == curve(key))
            throw new GeneralSecurityException("Unsupported public key");
        COKey publicKey = new COKey(algorithm, new KeyPair(key, null));
        publicKey.certificate = org.bouncycastle.asn1.x509.Certificate.getInstance(data);
        return publicKey;
    }

    /**
     * Opens an SM2 key pair envelope with the SM2 private key kek: GM/T 0016 ENVELOPEDKEYBLOB as the SDK
     * builds it (typicalservice/FcCoService): Version(4) ulSymmAlgID(4, SGD_SM4_ECB 0x401, big-endian)
     * ulBits(4) | cbEncryptedPriKey[64] | PubKey: BitLen(4) X[64] Y[64] | ECCCipherBlob of the SM4 key
     * under kek: X[64] Y[64] HASH[32] CipherLen(4) Cipher. Coordinates and the SM4_ECB encrypted private
     * key sit right-aligned in their 64-byte fields. The private key must match the public key.
     */
    static COKey openEnvelope(byte[] blob, COKey kek) throws Exception {
        if (blob.length < 372 + 16 || 0x401 != ByteBuffer.wrap(blob, 4, 4).getInt())
            throw new IllegalArgumentException("Not an SM4_ECB key pair envelope");
        byte[] sm2Cipher = org.bouncycastle.util.Arrays.concatenate(new byte[] { 4 }, Arrays.copyOfRange(blob, 240, 272),
                Arrays.copyOfRange(blob, 304, 368), Arrays.copyOfRange(blob, 372, blob.length));
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        engine.init(false, ECUtil.generatePrivateKeyParameter(kek.keyPair.getPrivate()));
        byte[] sm4Key = engine.processBlock(sm2Cipher, 0, sm2Cipher.length);
        Cipher sm4 = Cipher.getInstance("SM4/ECB/NoPadding", BC);
        sm4.init(Cipher.DECRYPT_MODE, new SecretKeySpec(sm4Key, "SM4"));
        BigInteger d = new BigInteger(1, sm4.doFinal(blob, 44, 32));
        byte[] publicKeyData = org.bouncycastle.util.Arrays.concatenate(new byte[] { 4 },
                Arrays.copyOfRange(blob, 112, 144), Arrays.copyOfRange(blob, 176, 208));
        ECNamedCurveParameterSpec spec = ECNamedCurveTable.getParameterSpec(CURVES[0]);
        if (!Arrays.equals(spec.getG().multiply(d).getEncoded(false), publicKeyData))
            throw new InvalidCipherTextException("The private key does not match the public key");
        return new COKey(WCSP_SGD_SM2, new KeyPair(fromPublicKeyData(WCSP_SGD_SM2, publicKeyData).keyPair.getPublic(),
                KeyFactory.getInstance("EC", BC).generatePrivate(new ECPrivateKeySpec(d, spec))));
    }
}
