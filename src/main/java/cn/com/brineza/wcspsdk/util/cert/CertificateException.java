/*
 * Checked exception that X509Certificate and X509PublicKey raise when encoded certificate or
 * public key data cannot be parsed or converted.
 */
package cn.com.brineza.wcspsdk.util.cert;

/**
 * 证书及相关编码数据解析异常.
 */
public class CertificateException extends Exception {
    private static final long serialVersionUID = 4616873459287437305L;

    public CertificateException(String message) {
        super(message);
    }

    public CertificateException(String message, Throwable cause) {
        super(message, cause);
    }
}
