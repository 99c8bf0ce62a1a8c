package cn.com.brineza.wcspsdk.typicalservice;

import cn.com.brineza.wcspsdk.util.CertFixtures;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.signers.PlainDSAEncoding;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;
import org.bouncycastle.jce.spec.ECPublicKeySpec;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/** A CA issuing certificates for escrowed SM2 keys, envelopes of encryption key pairs, and SM2 verification (BouncyCastle). */
public final class EscrowFixtures {
    /**
     * The SM2 curve spec used both to decode points in issue and to build DOMAIN for verify.
     */
    private static final ECNamedCurveParameterSpec SM2 = ECNamedCurveTable.getParameterSpec("sm2p256v1");
    /**
     * SM2Signer takes ECDomainParameters, not a JCE spec, so the same curve, generator and order
     * are repackaged here.
     */
    private static final ECDomainParameters DOMAIN = new ECDomainParameters(SM2.getCurve(), SM2.getG(), SM2.getN());
    /**
     * Made once when the class loads, so every certificate from one run has the same issuer key
     * and issuer "CN=Escrow CA".
     */
    private static final KeyPair CA = CertFixtures.unchecked(CertFixtures::sm2KeyPair);

    /** A certificate of the CA for SM2 public key data. */
    public static byte[] issue(byte[] publicKeyData, String subject, long serial) throws Exception {
        // Valid from 60000 ms (one minute) before now to 86400000 ms (one day) after, so a check
        // right after issuing falls inside. publicKeyData must be an encoded curve point, and the
        // serial is taken as given, with no check for duplicates.
        return new JcaX509v3CertificateBuilder(new X500Name("CN=Escrow CA"), BigInteger.valueOf(serial),
                new Date(System.currentTimeMillis() - 60000L), new Date(System.currentTimeMillis() + 86400000L),
                new X500Name(subject), KeyFactory.getInstance("EC", "BC").generatePublic(
                        new ECPublicKeySpec(SM2.getCurve().decodePoint(publicKeyData), SM2)))
                .build(new JcaContentSignerBuilder("SM3withSM2").setProvider("BC").build(CA.getPrivate())).getEncoded();
    }

    /** True when signature (r||s) is the SM3withSM2 signature of data (default user ID) under the public key data. */
    public static boolean verify(byte[] publicKeyData, byte[] data, byte[] signature) {
        // PlainDSAEncoding expects the 64-byte r||s form (32 bytes each), not DER, so a DER
        // signature does not verify.
        SM2Signer signer = new SM2Signer(PlainDSAEncoding.INSTANCE);
        // false selects verification.
        signer.init(false, new ECPublicKeyParameters(SM2.getCurve().decodePoint(publicKeyData), DOMAIN));
        signer.update(data, 0, data.length);
        return signer.verifySignature(signature);
    }

    private EscrowFixtures() {
    }
}
