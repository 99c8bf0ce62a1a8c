/*
 * Parses DER certificates with BouncyCastle and exposes the subject public key in two forms: as an
 * X509PublicKey and as an SDK PublicKey that also carries the encoded certificate. toPublicKey
 * converts the key through X509PublicKey and encodes the certificate once. It then returns a
 * CertPublicKey whose key methods all delegate to the converted key.
 */
package cn.com.brineza.wcspsdk.util.cert;

import cn.com.brineza.wcspsdk.CryptoService;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.co.AlgorithmParameterSpec;
import cn.com.brineza.wcspsdk.baseservice.co.PublicKey;
import cn.com.brineza.wcspsdk.impl.co.CertPublicKey;

import java.io.IOException;

import org.bouncycastle.asn1.x509.Certificate;

/**
 * X.509证书.
 */
public final class X509Certificate {

    /**
     * 由DER编码的证书数据创建证书对象.
     *
     * @param certData DER编码的证书数据
     * @return 证书对象
     * @throws CertificateException 证书数据不合法
     */
    public static X509Certificate getInstance(byte[] certData) throws CertificateException {
        if (null == certData || certData.length < 1)
            throw new IllegalArgumentException("Argument \"certData\" is null");
        try {
            // BouncyCastle reports malformed input as RuntimeException, which is turned here into
            // the checked CertificateException.
            return new X509Certificate(Certificate.getInstance(certData));
        } catch (RuntimeException e) {
            throw new CertificateException("Invalid certificate data", e);
        }
    }

    /**
     * 取证书主体公钥.
     *
     * @return 证书主体公钥
     */
    public X509PublicKey getSubjectPublicKey() {
        return new X509PublicKey(certificate.getSubjectPublicKeyInfo());
    }

    /**
     * 将证书主体公钥转换为SDK公钥对象(CertPublicKey,带证书编码数据).
     *
     * @return SDK公钥对象
     * @throws CertificateException 不支持的公钥算法或公钥数据不合法
     */
    public PublicKey toPublicKey() throws CertificateException {
        // The key is converted first, so an unsupported key algorithm fails before the certificate
        // is encoded.
        PublicKey publicKey = getSubjectPublicKey().toPublicKey();
        byte[] certData;
        try {
            // Encoded once here; getCertData returns this same array on every call.
            certData = certificate.getEncoded();
        } catch (IOException e) {
            throw new CertificateException("Invalid certificate data", e);
        }
        // The anonymous CertPublicKey adds the certificate bytes to the converted key and forwards
        // every other method to it, including close, so closing this object closes that key.
        return new CertPublicKey() {
            @Override
            public byte[] getCertData() {
                return certData;
            }

            @Override
            public byte[] getKeyData() throws WCSPException {
                return publicKey.getKeyData();
            }

            @Override
            public String name() {
                return publicKey.name();
            }

            @Override
            public String type() {
                return publicKey.type();
            }

            @Override
            public String algorithm() {
                return publicKey.algorithm();
            }

            @Override
            public AlgorithmParameterSpec algorithmParameter() {
                return publicKey.algorithmParameter();
            }

            @Override
            public int length() {
                return publicKey.length();
            }

            @Override
            public CryptoService service() {
                return publicKey.service();
            }

            @Override
            public void close() {
                publicKey.close();
            }
        };
    }

    private X509Certificate(Certificate certificate) {
        this.certificate = certificate;
    }

    private final Certificate certificate;
}
