package cn.com.brineza.wcspsdk.baseservice.co;

import cn.com.brineza.wcspsdk.WCSPException;

/**
 * 摘要算法
 *
 */
public interface Digest extends COObject {
    /** SM3算法标识 */
    public static final String ALGORITHM_SM3 = "SM3";
    /** SHA1算法标识 */
    public static final String ALGORITHM_SHA1 = "SHA1";
    /** SHA256算法标识 */
    public static final String ALGORITHM_SHA256 = "SHA256";
    /** SHA512算法标识 */
    public static final String ALGORITHM_SHA512 = "SHA512";
    /** SM2_SM3算法标识 */
    public static final String ALGORITHM_SM2_SM3 = "SM2_SM3";
    /** RSA_SM3算法标识 */
    public static final String ALGORITHM_RSA_SM3 = "RSA_SM3";

    /**
     * 更新待计算摘要的消息
     *
     * <p>
     * 可多次调用此方法
     * </p>
     *
     * @param message 消息内容
     * @throws WCSPException 操作异常
     * @see #update(byte[], int, int)
     */
    public default void update(final byte[] message) throws WCSPException {
        // Shortcut for update(message, 0, message.length). A null message throws
        // NullPointerException here, and an empty array adds nothing. Calls accumulate until
        // doFinal.
        this.update(message, 0, message.length);
    }

    /**
     * 更新待计算摘要的消息
     *
     * <p>
     * 可多次调用此方法
     * </p>
     *
     * @param message 消息内容
     * @param offset  消息数据起始位置
     * @param length  消息数据长度
     * @throws WCSPException 操作异常
     */
    public abstract void update(byte[] message, int offset, int length) throws WCSPException;

    /**
     * 计算摘要并返回
     *
     * @return 消息摘要，摘要数据存放于新创建byte数组中
     * @throws WCSPException 操作异常
     */
    public abstract byte[] doFinal() throws WCSPException;

    /**
     * 更新消息并计算摘要.
     *
     * @param message 消息内容
     * @return 消息摘要，摘要数据存放于新创建byte数组中
     * @throws WCSPException 操作异常
     */
    public default byte[] doFinal(final byte[] message) throws WCSPException {
        // Feeds the message and finishes in one call. Call reset() before reusing the instance for
        // another digest, or the earlier state carries into the next result.
        return this.doFinal(message, 0, message.length);
    }

    /**
     * 更新消息并计算摘要.
     *
     * @param message 消息内容
     * @param offset  消息数据起始位置
     * @param length  消息数据长度
     * @return 消息摘要，摘要数据存放于新创建byte数组中
     * @throws WCSPException 操作异常
     */
    public abstract byte[] doFinal(byte[] message, int offset, int length) throws WCSPException;

    /**
     * 摘要运算上下文重置（context negative）
     *
     * <p>
     * Digest实例可以复用，复用前必须进行上下文重置（context negative），否则此次运算的中间结果会参与到下一次运算中。
     * </p>
     *
     * @throws WCSPException 操作异常
     */
    public abstract void reset() throws WCSPException;

    /**
     * 返回对应摘要算法的数据长度
     *
     * @return 摘要数据长度
     */
    public abstract int getDigestLength();
}
