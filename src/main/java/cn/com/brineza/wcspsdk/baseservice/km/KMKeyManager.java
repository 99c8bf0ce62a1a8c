package cn.com.brineza.wcspsdk.baseservice.km;

import cn.com.brineza.wcspsdk.InvalidParameterException;
import cn.com.brineza.wcspsdk.WCSPException;

/**
 * Management operations for a persisted key: version updates, update strategy and per-application
 * authority. Enable, disable and deletion come from KMNamedKeyManager.
 */
public interface KMKeyManager extends KMNamedKeyManager {
    /**
     * 更新密钥
     * <p>
     * 密钥触发更新，创建并激活该密钥的一个新的版本。.
     * @throws WCSPException 超过了密钥最大版本数，无法更新，或服务内部发生错误
     */
    void updateKey() throws WCSPException;


    /**
     * 设置密钥更新策略
     * <p>
     * 通过设置密钥更新的触发时间类型和触发时间值进行密钥更新策略的设置.
     * @param  keyUpdateStrategySpec 密钥触发更新触发的时间类型或触发更新的UTC时间
     * @throws InvalidParameterException 传参不合法
     * @throws WCSPException 服务内部发生错误
     */
    void setKeyUpdateStrategy(KeyUpdateStrategySpec keyUpdateStrategySpec)
            throws InvalidParameterException, WCSPException;

    /**
     * 更新密钥策略权限
     * <p>
     * 密钥策略权限设置.
     * @param appIds 添加授权的应用id数组
     * @param operator 密钥操作员数组
     * @throws WCSPException 服务内部发生错误
     */
    void updateKeyAuthority( String[] appIds ,String[]operator) throws WCSPException;

    /**
     * 添加密钥策略权限
     * <p>
     * 密钥授权添加.
     * @throws WCSPException 服务内部发生错误
     */
    void addKeyAuthority() throws WCSPException;

    /**
     * 移除密钥策略权限
     * <p>
     * 密钥授权撤回.
     * @throws WCSPException 服务内部发生错误
     */
    void removeKeyAuthority() throws WCSPException;

    /**
     * 授予密钥访问权限
     * <p>
     * 指定/不指定用户授权访问人员将密钥授权有效期内的所有/指定权限服务提供商.
     * @param appId 需要授予的应用id
     * @param keyPrivilege 需要授权的密钥权限
     * @param expiryInDays 该授权的有效天数
     * @throws WCSPException 服务内部发生错误
     */
    default void grantKeyPrivilege(String appId, KMService.KeyPrivilege keyPrivilege, int expiryInDays)throws WCSPException{
        // A null userId means the grant is not tied to one user, so the four-argument form must
        // accept null here.
        grantKeyPrivilege(appId,null,keyPrivilege,expiryInDays);
    }

    /**
     * userId may be null when reached through the three-argument default.
     */
    void grantKeyPrivilege(String appId, String userId, KMService.KeyPrivilege keyPrivilege, int expiryInDays)
            throws WCSPException;

    /**
     * 撤消对密钥访问权限
     * <p>
     * 指定/不指定用户撤消授权访问人员将密钥授权有效期内的所有/指定权限服务提供商.
     * @param appId 需要撤消的应用id
     * @param keyPrivilege 需要撤消的密钥权限
     * @throws WCSPException 服务内部发生错误
     */
    default void revokeKeyPrivilege(String appId,KMService.KeyPrivilege keyPrivilege)throws WCSPException{
        // Same null-userId convention as grantKeyPrivilege.
        revokeKeyPrivilege(appId,null,keyPrivilege);
    }

    void revokeKeyPrivilege(String appId, String userId, KMService.KeyPrivilege keyPrivilege)
            throws WCSPException;
}
