/*
 * Holds an IV and a padding name, copying the IV bytes both in and out so callers cannot change
 * the stored vector.
 */
package cn.com.brineza.wcspsdk.baseservice.co;

public class IVParameterSpec extends BlockPaddingParameterSpec {

    private final byte[] iv;

    public IVParameterSpec(byte[] iv) {
        this(null, iv);
    }

    /**
     * A null iv is allowed here and makes iv() return null.
     */
    public IVParameterSpec(String padding, byte[] iv) {
        super(padding);
        this.iv = null == iv ? null : iv.clone();
    }

    /**
     * A negative offset counts from the end, so a 16-byte iv with offset -4 and length 4 copies
     * bytes 12 to 15. A null or empty iv, zero length or range past the end throws
     * IllegalArgumentException.
     */
    public IVParameterSpec(String padding, byte[] iv, int offset, int length) {
        super(padding);
        if (null == iv || iv.length < 1) {
            throw new IllegalArgumentException("Argument \"iv\" is null");
        }
        if (offset < 0) {
            offset += iv.length;
        }
        if (offset < 0 || length < 1 || offset + length > iv.length) {
            throw new IllegalArgumentException("Argument \"offset\" or \"length\" is illegal");
        }
        this.iv = new byte[length];
        System.arraycopy(iv, offset, this.iv, 0, length);

    }

    public byte[] iv() {
        return null == iv ? null : iv.clone();
    }
}
