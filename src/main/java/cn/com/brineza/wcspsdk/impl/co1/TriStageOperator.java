package cn.com.brineza.wcspsdk.impl.co1;

import cn.com.brineza.wcspsdk.WCSPException;

/**
 * 三阶段（Init、Update、Final）运算接口
 */
public interface TriStageOperator extends AutoCloseable // NOSONAR
{
    /**
     * 更新待运算数据
     * 
     * @param input
     *            待运算输入数据
     * @param offset
     *            偏移位置
     * @param length
     *            待运算数据长度
     * @return 一个缓存结果，如果不需要或者运算失败则返回<code>null</code>
     * @throws WCSPException
     */
    byte[] update(byte[] input, int offset, int length)
        throws WCSPException;
    
    /**
     * 执行最终的运算
     * 
     * @return 运算结果
     * @throws WCSPException
     */
    byte[] doFinal()
        throws WCSPException;
    
    /**
     * 更新待运算数据并执行最终运算
     * 
     * @param input
     *            待运算输入数据
     * @param offset
     *            偏移位置
     * @param length
     *            待运算数据长度
     * @return 运算结果
     * @throws WCSPException
     */
    byte[] doFinal(byte[] input, int offset, int length)
        throws WCSPException;
    
    /**
     * 重置运算器
     * 
     * @throws WCSPException
     */
    void reset()
        throws WCSPException;
    
    /**
     * 释放运算器
     */
    @Override
    void close();
}
