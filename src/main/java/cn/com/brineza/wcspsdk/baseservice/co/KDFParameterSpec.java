/*
 * Bundles a secret key, a factor and optional info bytes as KDF input. The constructor stores the
 * arrays as given, but the getters return copies.
 */
package cn.com.brineza.wcspsdk.baseservice.co;

public class KDFParameterSpec implements AlgorithmParameterSpec {

    private final SecretKey secretKey;

    private final byte[] factor;

    private final byte[] info;

    public KDFParameterSpec(SecretKey secretKey, byte[] factor) {
        this(secretKey, factor, null);
    }

    public KDFParameterSpec(SecretKey secretKey, byte[] factor, byte[] info) {
        this.secretKey = secretKey;
        this.factor = factor;
        this.info = info;
    }

    public SecretKey secretKey() {
        return secretKey;
    }

    /**
     * Unlike info(), there is no null check here, so factor must be non-null when it is read.
     */
    public byte[] factor() {
        return factor.clone();
    }

    public byte[] info() {
        return null == info ? null : info.clone();
    }
}
