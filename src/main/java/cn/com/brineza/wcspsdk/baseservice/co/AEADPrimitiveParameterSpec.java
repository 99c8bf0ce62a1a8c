package cn.com.brineza.wcspsdk.baseservice.co;

/**
 * AEAD算法参数助手类
 */
public class AEADPrimitiveParameterSpec extends AEADParameterSpec {
    /**
     * Not final: tag(byte[]) can replace it after construction, so the spec can also carry a tag
     * back from an operation. Unlike aad, it is stored and returned without copying.
     */
    private byte[] tag;
    /**
     * Package-private, and it starts true in every constructor. It reads false only after
     * isFailed(false) is called, so a spec that nobody reported on counts as failed.
     */
    boolean isFailed = true;

    /**
     * AEADPrimitiveParameterSpec构造器
     *
     * @param iv12 AEAD运算IV，一般为12字节（96bits）
     * @param tagBits 认证数据的比特长度
     *
     */
    public AEADPrimitiveParameterSpec(final byte[] iv12, final int tagBits) {
        this(null, iv12, tagBits, null);
    }

    /**
     * AEADPrimitiveParameterSpec构造器
     *
     * @param iv12 AEAD运算IV，一般为12字节（96bits）
     * @param tagBits     认证数据的比特长度
     * @param aad         额外验证数据
     *
     */
    public AEADPrimitiveParameterSpec(final byte[] iv12, final int tagBits, final byte[] aad) {
        this(null, iv12, tagBits, aad);
    }

    /**
     * AEADPrimitiveParameterSpec构造器
     *
     * @param padding 填充方式
     * @param iv12    AEAD运算IV，一般为12字节（96bits）
     * @param tagBits     认证数据的比特长度
     */
    public AEADPrimitiveParameterSpec(final String padding, final byte[] iv12, final int tagBits) {
        this(padding, iv12, tagBits, null);
    }

    /**
     * AEADPrimitiveParameterSpec构造器
     *
     * @param padding 填充方式
     * @param iv12     AEAD运算IV，一般为12字节（96bits）
     * @param tagBits 认证数据的比特长度
     * @param aad     额外验证数据
     */
    public AEADPrimitiveParameterSpec(final String padding, final byte[] iv12, final int tagBits, final byte[] aad) {
        // Constructors that take tagBits leave tag null until tag(byte[]) sets it.
        super(padding, iv12, tagBits, aad);
        this.tag = null;
    }

    /**
     * AEADPrimitiveParameterSpec构造器
     *
     * @param iv12 AEAD运算IV，一般为12字节（96bits）
     * @param tag  AEAD运算认证数据
     *
     */
    public AEADPrimitiveParameterSpec(final byte[] iv12, final byte[] tag) {
        this(null, iv12, tag, null);
    }

    /**
     * AEADPrimitiveParameterSpec构造器
     *
     * @param iv12 AEAD运算IV，一般为12字节（96bits）
     * @param tag  AEAD运算认证数据
     * @param aad  额外验证数据
     *
     */
    public AEADPrimitiveParameterSpec(final byte[] iv12, final byte[] tag, final byte[] aad) {
        this(null, iv12, tag, aad);
    }

    /**
     * AEADPrimitiveParameterSpec构造器
     *
     * @param padding 填充方式
     * @param iv12    AEAD运算IV，一般为12字节（96bits）
     * @param tag     AEAD运算认证数据
     */
    public AEADPrimitiveParameterSpec(final String padding, final byte[] iv12, final byte[] tag) {
        this(padding, iv12, tag, null);
    }

    /**
     * AEADPrimitiveParameterSpec构造器
     *
     * @param padding 填充方式
     * @param iv12     AEAD运算IV，一般为12字节（96bits）
     * @param tag  AEAD运算认证数据，不能为null或空
     * @param aad  额外验证数据
     */
    public AEADPrimitiveParameterSpec(final String padding, final byte[] iv12, final byte[] tag, final byte[] aad) {
        super(padding, iv12, 0, aad);
        // A null or empty tag is rejected here. Constructors that take a tag pass tagBits 0 to the
        // parent.
        if (null == tag || tag.length < 1) {
            throw new IllegalArgumentException("Argument \"tag\" is null");
        }
        this.tag = tag;
        this.isFailed = true;
    }

    /**
     * 返回认证数据.
     *
     * @return 认证数据
     */
    public byte[] tag() {
        return this.tag;
    }

    /**
     * 查询是否验证失败
     *
     * @return 返回true表示验证失败
     */
    public boolean isFailed() {
        return this.isFailed;
    }

    /**
     * 更新认证数据
     *
     * @param tag 新的认证数据
     */
    public void tag(byte[] tag) {
        // No null or length check here, unlike the constructor.
        this.tag = tag;
    }

    /**
     * 更新验证失败标记
     *
     * @param isFailed 设置true表示验证失败
     */
    public void isFailed(boolean isFailed) {
        this.isFailed = isFailed;
    }
}
