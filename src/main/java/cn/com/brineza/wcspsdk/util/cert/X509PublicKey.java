/*
 * Holds a parsed SubjectPublicKeyInfo and turns it into SDK PublicKey objects through
 * KeyUtils.createPublicKey, choosing the algorithm from the key's algorithm identifier.
 * X509Certificate creates instances through the package-private constructor.
 */
package cn.com.brineza.wcspsdk.util.cert;

import cn.com.brineza.wcspsdk.baseservice.co.PublicKey;
import cn.com.brineza.wcspsdk.util.KeyUtils;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;

/**
 * X.509公钥(SubjectPublicKeyInfo).
 */
public final class X509PublicKey {

    /**
     * 由SubjectPublicKeyInfo编码数据创建公钥对象.
     *
     * @param publicKeyInfoData SubjectPublicKeyInfo编码数据
     * @return 公钥对象
     * @throws CertificateException 编码数据不合法
     */
    public static X509PublicKey getInstance(byte[] publicKeyInfoData) throws CertificateException {
        if (null == publicKeyInfoData || publicKeyInfoData.length < 1)
            throw new IllegalArgumentException("Argument \"publicKeyInfoData\" is null");
        try {
            return new X509PublicKey(SubjectPublicKeyInfo.getInstance(publicKeyInfoData));
        } catch (RuntimeException e) {
            throw new CertificateException("Invalid public key info", e);
        }
    }

    /**
     * 取公钥数据(SM2为未压缩的曲线点,RSA为RSAPublicKey编码).
     *
     * @return 公钥数据
     */
    public byte[] getKeyData() {
        // Returns the contents of the BIT STRING, without the SubjectPublicKeyInfo wrapper or the
        // algorithm identifier.
        return publicKeyInfo.getPublicKeyData().getBytes();
    }

    /**
     * 转换为SDK公钥对象,支持SM2、EC(secp256k1、secp256r1)和RSA公钥.
     *
     * @return SDK公钥对象
     * @throws CertificateException 不支持的公钥算法或公钥数据不合法
     */
    public PublicKey toPublicKey() throws CertificateException {
        AlgorithmIdentifier algorithmIdentifier = publicKeyInfo.getAlgorithm();
        ASN1Encodable parameters = algorithmIdentifier.getParameters();
        String algorithm;
        // The SM2 test must come first, because SM2 keys also carry id_ecPublicKey and would
        // otherwise be classified as EC. An id_ecPublicKey key with any other parameters becomes
        // EC.
        if (algorithmIdentifier.getAlgorithm().equals(X9ObjectIdentifiers.id_ecPublicKey)
                && GMObjectIdentifiers.sm2p256v1.equals(parameters))
            algorithm = "SM2";
        else if (algorithmIdentifier.getAlgorithm().equals(X9ObjectIdentifiers.id_ecPublicKey))
            algorithm = "EC";
        else if (algorithmIdentifier.getAlgorithm().equals(PKCSObjectIdentifiers.rsaEncryption))
            algorithm = "RSA";
        else
            throw new CertificateException("Unsupported public key algorithm: " + algorithmIdentifier.getAlgorithm());
        try {
            // EC keys are passed as the whole SubjectPublicKeyInfo encoding, so their curve
            // parameters travel with them; SM2 and RSA keys get only the BIT STRING contents.
            return KeyUtils.createPublicKey(algorithm, "EC".equals(algorithm) ? publicKeyInfo.getEncoded() : getKeyData());
        } catch (Exception e) {
            // Any failure in KeyUtils, checked or not, becomes a CertificateException with the
            // cause kept.
            throw new CertificateException("Invalid public key data", e);
        }
    }

    X509PublicKey(SubjectPublicKeyInfo publicKeyInfo) {
        this.publicKeyInfo = publicKeyInfo;
    }

    private final SubjectPublicKeyInfo publicKeyInfo;
}
