package cn.com.brineza.wcspsdk.typicalservice;

import cn.com.brineza.wcspsdk.util.CertFixtures;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.SecureRandom;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.signers.PlainDSAEncoding;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.interfaces.ECPrivateKey;
import org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;
import org.bouncycastle.jce.spec.ECPublicKeySpec;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.util.BigIntegers;

/** A CA issuing certificates for escrowed SM2 keys, envelopes of encryption key pairs, and SM2 verification (BouncyCastle). */
public final class EscrowFixtures {
    private static final ECNamedCurveParameterSpec SM2 = ECNamedCurveTable.getParameterSpec("sm2p256v1");
    private static final ECDomainParameters DOMAIN = new ECDomainParameters(SM2.getCurve(), SM2.getG(), SM2.getN());
    private static final KeyPair CA = CertFixtures.unchecked(CertFixtures::sm2KeyPair);

    /** A certificate of the CA for SM2 public key data. */
    public static byte[] issue(byte[] publicKeyData, String subject, long serial) throws Exception {
        return new JcaX509v3CertificateBuilder(new X500Name("CN=Escrow CA"), BigInteger.valueOf(serial),
                new Date(System.currentTimeMillis() - 60000L), new Date(System.currentTimeMillis() + 86400000L),
                new X500Name(subject), KeyFactory.getInstance("EC", "BC").generatePublic(
                        new ECPublicKeySpec(SM2.getCurve().decodePoint(publicKeyData), SM2)))
                .build(new JcaContentSignerBuilder("SM3withSM2").setProvider("BC").build(CA.getPrivate())).getEncoded();
    }

    /** The key pair in a GM/T 0016 ENVELOPEDKEYBLOB under the SM2 public key kek (SM4_ECB). */
    public static byte[] envelope(byte[] kek, KeyPair keyPair) throws Exception {
        byte[] sm4Key = new byte[16];
        new SecureRandom().nextBytes(sm4Key);
        byte[] c = CertFixtures.sm2Encrypt(kek, sm4Key);
        Cipher sm4 = Cipher.getInstance("SM4/ECB/NoPadding", "BC");
        sm4.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(sm4Key, "SM4"));
        byte[] priv = sm4.doFinal(BigIntegers.asUnsignedByteArray(32, ((ECPrivateKey) keyPair.getPrivate()).getD()));
        byte[] pub = CertFixtures.rawPublicKey(keyPair), zeros = new byte[32];
        return ByteBuffer.allocate(388).putInt(1).putInt(0x401).putInt(256).put(zeros).put(priv)
                .order(ByteOrder.LITTLE_ENDIAN).putInt(256).put(zeros).put(pub, 1, 32).put(zeros).put(pub, 33, 32)
                .put(zeros).put(c, 1, 32).put(zeros).put(c, 33, 32).put(c, 65, 32).putInt(16).put(c, 97, 16).array();
    }

    /** True when signature (r||s) is the SM3withSM2 signature of data (default user ID) under the public key data. */
    public static boolean verify(byte[] publicKeyData, byte[] data, byte[] signature) {
        SM2Signer signer = new SM2Signer(PlainDSAEncoding.INSTANCE);
        signer.init(false, new ECPublicKeyParameters(SM2.getCurve().decodePoint(publicKeyData), DOMAIN));
        signer.update(data, 0, data.length);
        return signer.verifySignature(signature);
    }

    private EscrowFixtures() {
    }
}
