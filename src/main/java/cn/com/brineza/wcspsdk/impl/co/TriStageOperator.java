package cn.com.brineza.wcspsdk.impl.co;

import cn.com.brineza.wcspsdk.WCSPException;

/**
 * 三阶段操作类
 *
 */
public interface TriStageOperator extends AutoCloseable {
	
	/**
	 * 加密或消息摘要更新
	 * 
	 * @param input 输入的数据
	 * @param offset 操作的起始偏移量
	 * @param length 操作的数据长度
	 * @return 加密或哈希值的中间结果数据
	 * @throws IllegalStateException 如果该TriStageOperator对象尚未初始化
	 * @throws WCSPException 如果底层有错误发生
	 */
	public byte[] update(byte[] input, int offset, int length) throws WCSPException;
	
	/**
	 * 结束加密或消息摘要
	 * 
	 * @return 加密或哈希值的最终结果数据
	 * @throws IllegalStateException 如果该TriStageOperator对象尚未初始化
	 * @throws WCSPException 如果底层有错误发生
	 */
	public byte[] doFinal() throws WCSPException;
	
	/**
	 * 结束加密或消息摘要
	 * 
	 * @param input 输入的数据
	 * @param offset 操作的起始偏移量
	 * @param length 操作的数据长度
	 * @return 加密或哈希值的最终结果数据
	 * @throws IllegalStateException 如果该TriStageOperator对象尚未初始化
	 * @throws WCSPException 如果底层有错误发生
	 */
	public byte[] doFinal(byte[] input, int offset, int length) throws WCSPException;
	
	/**
	 * 重置，以准备执行新的加密或消息摘要操作
	 * 
	 * @throws WCSPException 如果底层有错误发生
	 */
	public void reset() throws WCSPException;
	
	/**
	 * 关闭，以释放对象资源
	 */
	@Override
	public void close();
}
