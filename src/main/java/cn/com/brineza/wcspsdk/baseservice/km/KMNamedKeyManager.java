package cn.com.brineza.wcspsdk.baseservice.km;

import cn.com.brineza.wcspsdk.WCSPException;

/**
 * Lifecycle operations for a stored key. disableKey is undone by enableKey, and cancleKeyDeletion
 * undoes scheduleKeyDeletion, whose delay is given in days.
 */
public interface KMNamedKeyManager{
    /**
     * 禁用密钥
     * <p>
     *  密钥无法再使用，密钥仍然存在，可以修改密钥状态再将密钥重新启用.
     * @throws WCSPException 服务内部发生错误
     */
    void disableKey() throws WCSPException;

    /**
     * 启用密钥
     * <p>
     * 启用一个被禁用的密钥.
     * @throws WCSPException 服务内部发生错误
     */
    void enableKey() throws WCSPException;

    /**
     * 计划删除密钥(未来某时刻）
     * <p>
     * 将密钥置为计划删除状态，未来某时刻将密钥删除.
     * @param delayDays 单位:天
     * @throws WCSPException 服务内部发生错误
     */
    void scheduleKeyDeletion(int delayDays) throws WCSPException;

    /**
     * 取消删除密钥计划
     * <p>
     * 取消计划中的密钥删除.
     * @throws WCSPException 服务内部发生错误
     */
    void cancleKeyDeletion()throws WCSPException;
}
