package cn.com.brineza.wcspsdk.impl.co;

import cn.com.brineza.wcspsdk.WCSPException;

/**
 * 3段式操作基类
 */
public interface TriStageOperator extends AutoCloseable {
    /**
     * @param input 输入数据
     * @return 处理完后的数据
     * @throws WCSPException
     */
    byte[] update(byte[] input) throws WCSPException;

    /**
     * @param input  输入数据
     * @param offset 要处理的首个字节在input数组中的下标
     * @param length 处理的字节数
     * @return 处理完后的数据
     * @throws WCSPException
     */
    byte[] update(byte[] input, int offset, int length) throws WCSPException;

    /**
     * 结束
     *
     * @return 若有输出，返回出最后一部分运算结果
     * @throws WCSPException
     */
    byte[] doFinal() throws WCSPException;

    /**
     * 结束
     *
     * @param input 若还有输入数据，可调用本方法并传入最后待处理的数据
     * @return 若有输出，返回出最后一部分运算结果
     * @throws WCSPException
     */
    byte[] doFinal(byte[] input) throws WCSPException;

    /**
     * 结束
     *
     * @param input  若还有输入数据，可调用本方法并传入最后待处理的数据
     * @param offset 要处理的首个字节在input数组中的下标
     * @param length 处理的字节数
     * @return 若有输出，返回出最后一部分运算结果
     * @throws WCSPException
     */
    byte[] doFinal(byte[] input, int offset, int length) throws WCSPException;

    /**
     * 重置，可继续执行
     */
    void reset() throws WCSPException;

    /**
     * 释放内部资源
     */
    @Override
    void close();
}
