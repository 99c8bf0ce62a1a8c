package cn.com.brineza.wcspsdk.baseservice.co;

import cn.com.brineza.wcspsdk.CryptoService;

/**
 *基础对象接口
 *
 */
public interface COObject extends AutoCloseable {
    /**
     * 返回密码操作算法.
     *
     * @return 返回密码操作算法
     */
    public abstract String algorithm();

    /**
     * 返回算法参数.
     *
     * @return 返回算法参数
     */
    public abstract AlgorithmParameterSpec parameter();

    /**
     * 返回合法持有此实例的密码应用服务（CryptoService）的引用.
     *
     * @return 返回合法持有此实例的密码应用服务（CryptoService）的引用
     */
    public abstract CryptoService service();

    /**
     * 释放所有运算过程中的临时资源以及运算结束时未归还的资源.
     *
     * <p>
     * 资源未及时释放可能会导致系统内存紧缺或其他不可预期的后果。
     * </p>
     *
     * @see AutoCloseable#close
     */
    @Override
    public abstract void close();
}
