/*
 * Holds the padding mode name for block encryption and decryption, set once in the constructor and
 * read back through padding().
 */
package cn.com.brineza.wcspsdk.baseservice.co;

/**
 * 块加密解密运算参数助手类
 *
 */
public class BlockPaddingParameterSpec implements AlgorithmParameterSpec {
    /**
     * 不填充.
     */
    public static final String BLOCK_PADDING_NO = "NoPadding";
    /**
     * PKCS#7填充.
     */
    public static final String BLOCK_PADDING_PKCS7 = "PKCS7Padding";

    /**
     * No check ties this value to the constants above; any string, including null, is stored and
     * returned as given.
     */
    private final String padding;

    /**
     * BlockPaddingParameterSpec构造器.
     *
     * @param padding 加解密中使用的填充模式
     */
    public BlockPaddingParameterSpec(String padding) {
        this.padding = padding;
    }

    /**
     * 返回加解密使用的填充模式.
     *
     * @return 加解密中使用的填充模式
     */
    public String padding() {
        return this.padding;
    }
}
