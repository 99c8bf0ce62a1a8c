/*
 * Holds the algorithm name and owning COServiceImpl that the crypto object implementations share,
 * and gives subclasses a close hook. finalize runs that hook unless the service's state keeper
 * reports that it has already finalized.
 */
package cn.com.brineza.wcspsdk.impl.co;

import cn.com.brineza.wcspsdk.impl.ServiceImpl;

/**
 * 密码对象实现对象抽象基类
 */
abstract class COObjectImpl {
    /**
     * 获取算法名称
     */
    public String algorithm() {
        return algorithm;
    }

    /**
     * 获取密码服务对象
     */
    public COServiceImpl service() {
        return coService;
    }

    /**
     * 关闭对象内部句柄
     */
    void close() {
    }

    @Override
    protected void finalize() {
        // Try-with-resources closes the keeper on every path, including the early return and an
        // exception from close().
        try (ServiceImpl.StateKeeper keeper = coService.keepState()) {
            if (keeper.hasFinalized()) {
                return;
            }
            close();
        }
    }

    /**
     * 构造函数
     *
     * @param algorithm 算法名称
     * @param coService 密码服务对象实现
     */
    COObjectImpl(String algorithm, COServiceImpl coService) {
        if (null == algorithm || algorithm.isEmpty()) {
            throw new IllegalArgumentException("Argument \"algorithm\" is null");
        }
        this.algorithm = algorithm;
        this.coService = coService;
    }

    private final String algorithm; // 算法名称
    private final COServiceImpl coService; // 密码服务对象实现
}
