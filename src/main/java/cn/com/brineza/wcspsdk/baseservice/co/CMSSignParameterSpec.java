/*
 * Holds one fixed flag telling a CMS signing operation to embed the original data (true) or leave
 * it out (false).
 */
package cn.com.brineza.wcspsdk.baseservice.co;

/**
 * CMS签名运算参数助手类
 *
 */
public class CMSSignParameterSpec implements AlgorithmParameterSpec {
    /**
     * There is no default; the caller must choose when constructing.
     */
    private final boolean encapsulated;

    /**
     * CMSSignParameterSpec构造器
     *
     * @param encapsulated 是否携带原文，true表示携带原文，false表示不携带原文
     */
    public CMSSignParameterSpec(final boolean encapsulated) {
        this.encapsulated = encapsulated;
    }

    /**
     * 返回是否携带原文，true表示携带原文，false表示不携带原文.
     *
     * @return 是否携带原文
     */
    public boolean encapsulated() {
        return this.encapsulated;
    }
}
