/*
 * Holds a key size in bits and a fixed nonce size in bits. The one-argument constructor sets
 * fixedNonceBits to 0, and neither value is range checked.
 */
package cn.com.brineza.wcspsdk.baseservice.co;

public class KeyBitsAlgorithmParameterSpec implements AlgorithmParameterSpec {

    private final int keyBits;

    private final int fixedNonceBits;

    public KeyBitsAlgorithmParameterSpec(int keyBits) {
        this.keyBits = keyBits;
        this.fixedNonceBits = 0;
    }

    public KeyBitsAlgorithmParameterSpec(int keyBits, int fixedNonceBits) {
        this.keyBits = keyBits;
        this.fixedNonceBits = fixedNonceBits;
    }

    public int keyBits() {
        return keyBits;
    }

    public int fixedNonceBits() {
        return fixedNonceBits;
    }
}
