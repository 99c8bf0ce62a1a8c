package cn.com.brineza.wcspsdk.baseservice.co;

/**
 * AEAD算法参数助手类
 */
public class AEADParameterSpec extends IVParameterSpec {
    /**
     * tagBits is 0 whenever a constructor takes no tagBits argument.
     */
    private final int tagBits;
    /**
     * Own copy: aad is cloned on the way in and again on the way out, so neither the caller's
     * array nor a returned one can alter it. null stays null.
     */
    private final byte[] aad;

    /**
     * AEADParameterSpec构造器
     *
     * @param iv12 AEAD运算IV，一般为12字节（96bits）
     * @param tagBits     认证数据的比特长度
     *
     */
    public AEADParameterSpec(final byte[] iv12, final int tagBits) {
        // padding is null in the constructors that do not take one, and it is handed to
        // IVParameterSpec as is.
        this(null, iv12, tagBits, null);
    }

    /**
     * AEADParameterSpec构造器.
     *
     * @param iv12  AEAD运算IV，一般为12字节（96bits）
     * @param aad   额外验证数据
     */
    public AEADParameterSpec(final byte[] iv12, final byte[] aad) {
        this(null, iv12, 0, aad);
    }

    /**
     * AEADParameterSpec构造器
     *
     * @param iv12 AEAD运算IV，一般为12字节（96bits）
     * @param tagBits     认证数据的比特长度
     * @param aad         额外验证数据
     *
     */
    public AEADParameterSpec(final byte[] iv12, final int tagBits, final byte[] aad) {
        this(null, iv12, tagBits, aad);
    }

    /**
     * AEADParameterSpec构造器
     *
     * @param padding 填充方式
     * @param iv12    AEAD运算IV，一般为12字节（96bits）
     * @param tagBits     认证数据的比特长度
     */
    public AEADParameterSpec(final String padding, final byte[] iv12, final int tagBits) {
        this(padding, iv12, tagBits, null);
    }

    /**
     * AEADParameterSpec构造器.
     *
     * @param padding 填充方式
     * @param iv12    AEAD运算IV，一般为12字节（96bits）
     * @param aad12   额外验证数据
     */
    public AEADParameterSpec(final String padding, final byte[] iv12, final byte[] aad12) {
        this(padding, iv12, 0, aad12);
    }

    /**
     * AEADParameterSpec构造器
     *
     * @param padding 填充方式
     * @param iv12     AEAD运算IV，一般为12字节（96bits）
     * @param tagBits 认证数据的比特长度
     * @param aad     额外验证数据，保存其副本
     */
    public AEADParameterSpec(final String padding, final byte[] iv12, final int tagBits, final byte[] aad) {
        super(padding, iv12);
        this.tagBits = tagBits;
        this.aad = null == aad ? null : aad.clone();
    }

    /**
     * 返回认证数据的比特长度.
     *
     * @return 认证数据的比特长度
     */
    public int tagBits() {
        return this.tagBits;
    }

    /**
     * 获取额外验证数据
     *
     * @return 额外验证数据的副本
     */
    public byte[] aad() {
        // Returns a fresh clone on each call, so compare contents, not references.
        return null == this.aad? null : this.aad.clone();
    }
}
