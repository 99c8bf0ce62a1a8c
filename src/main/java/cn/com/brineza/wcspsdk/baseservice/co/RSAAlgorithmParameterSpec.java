/*
 * Holds an RSA modulus size in bits and a public exponent. The one-argument constructor sets the
 * exponent to 0L, and neither value is range checked.
 */
package cn.com.brineza.wcspsdk.baseservice.co;

public class RSAAlgorithmParameterSpec implements AlgorithmParameterSpec {

    private final int modulusBits;

    private final long publicExponent;

    public RSAAlgorithmParameterSpec(int modulusBits) {
        this(modulusBits, 0L);
    }

    public RSAAlgorithmParameterSpec(int modulusBits, long publicExponent) {
        this.modulusBits = modulusBits;
        this.publicExponent = publicExponent;
    }

    public int modulusBits() {
        return modulusBits;
    }

    public long publicExponent() {
        return publicExponent;
    }
}
