package cn.com.brineza.wcspsdk.baseservice.km;

import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.co.AlgorithmParameterSpec;
import cn.com.brineza.wcspsdk.baseservice.co.Key;

import java.time.Instant;

/**
 * 密钥空间(KM)-持久化密钥
 */
public interface KMNamedKey extends Key {
    /**
     * 密钥状态
     */
    enum KeyStatus{
        /**已启用：密钥生效且可使用密钥*/
        ENABLE,
        /**已禁用：密钥失效，不可使用密钥*/
        DISABLE,
        /**计划删除：密钥失效，指定时间后销毁*/
        SCHEDULE_DESTROY,
    }

    /**
     * 获取名称体系类型
     * <p>
     * 不同的名称体系下，资源ID格式不相同.
     * @return 名称体系类型
     */
    String nameType();
    /**
     * 获取版本
     * @return 版本
     */
    int version();

    /**
     * 密钥是否正式存在
     * <p>
     * 密钥生成之后才算是正式存在.
     * @return 存在/不存在
     */
    boolean exists();

    /**
     * 获取密钥描述
     * <p>
     * 密钥描述可以在密钥的注册生成阶段设置.
     * @return 密钥描述
     * @throws WCSPException
     */
    String getDescription() throws WCSPException;

    /**
     * 获取密钥状态
     * @return 密钥状态
     * @throws WCSPException
     */
    KeyStatus getStatus() throws WCSPException;

    /**
     * 获取密钥创建时间
     * @return 密钥创建时间
     * @throws WCSPException
     */
    Instant getCreateTime() throws WCSPException;

    /**
     * 获取密钥销毁时间
     * @return 密钥销毁时间
     * @throws WCSPException
     */
    Instant getDestroyTime() throws WCSPException;

    /**
     * 获取密钥的最新版本号
     * @return 密钥的最新版本号
     * @throws WCSPException
     */
    int getLatestVersion() throws WCSPException;

    /**
     * 获取密钥算法
     * @return 密钥算法
     * @throws WCSPException
     */
    String getAlgorithm() throws WCSPException;

    /**
     * 获取密钥算法参数
     * @return 密钥算法参数
     * @throws WCSPException
     */
    AlgorithmParameterSpec getAlgorithmParameter() throws WCSPException;
}
