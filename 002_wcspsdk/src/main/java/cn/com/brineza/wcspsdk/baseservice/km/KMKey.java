package cn.com.brineza.wcspsdk.baseservice.km;

import cn.com.brineza.wcspsdk.InvalidParameterException;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.co.Key;

import java.time.Instant;

/**
 * Lifecycle and metadata for a managed key. Most accessors declare WCSPException; keyId() and
 * version() do not, so they can be read without handling it.
 */
public interface KMKey extends Key {

    /**
     * Holds "SM4", as do KMService.ALGORITHM_SM4 and KMSecretKeyImportHelper.ALGORITHM_SM4. They
     * are three separate constants, so changing one leaves the others as they were, and callers
     * compiled against the old value keep it inlined.
     */
    public static final String ALGORITHM_SM4 = "SM4";

    /**
     * keyId() and version() identify which key and version this object stands for.
     * getLatestVersion() asks for the newest version, which can differ from version().
     */
    String keyId();

    /**
     * Alias
     *
     * @return
     * @throws WCSPException
     */
    String alias() throws WCSPException;

    /**
     * Description
     *
     * @return
     * @throws WCSPException
     */
    String description() throws WCSPException;

    /**
     * Origin
     *
     * @return
     * @throws WCSPException
     */
    String origin() throws WCSPException;

    /**
     * Status
     *
     * @return
     * @throws WCSPException
     */
    KeyStatus status() throws WCSPException;

    /**
     * CreateTime
     *
     * @return
     * @throws WCSPException
     */
    Instant createTime() throws WCSPException;

    /**
     * DestroyTime
     *
     * @return
     * @throws WCSPException
     */
    Instant destroyTime() throws WCSPException;

    /**
     * KeyUpdateStrategy
     *
     * @return
     * @throws WCSPException
     */
    KeyUpdateStrategySpec keyUpdateStrategy() throws WCSPException;

    /**
     * Key version
     *
     * @return
     */
    int version();

    /**
     * getLatestVersion
     *
     * @return
     * @throws WCSPException
     */
    int getLatestVersion() throws WCSPException;

    /**
     * UpdateKey
     *
     * @throws WCSPException
     */
    void updateKey() throws WCSPException;

    /**
     * UpdateKeyAuthority
     *
     * @param addAuthorities
     * @param removeAuthorities
     * @throws WCSPException
     */
    void updateKeyAuthority(String[] addAuthorities, String[] removeAuthorities) throws WCSPException;

    /**
     * addKeyAuthority
     *
     * @throws WCSPException
     */
    void addKeyAuthority() throws WCSPException;

    /**
     * removeKeyAuthority
     *
     * @throws WCSPException
     */
    void removeKeyAuthority() throws WCSPException;

    /**
     * SetKeyUpdateStrategy
     *
     * @param keyUpdateStrategy
     * @throws InvalidParameterException
     * @throws WCSPException
     */
    void setKeyUpdateStrategy(KeyUpdateStrategySpec keyUpdateStrategy) throws InvalidParameterException, WCSPException;

    /**
     * DisableKey
     *
     * @throws WCSPException
     */
    void disableKey() throws WCSPException;

    /**
     * EnableKey
     *
     * @throws WCSPException
     */
    void enableKey() throws WCSPException;

    /**
     * ScheduleKeyDeletion
     *
     * @param days
     * @throws WCSPException
     */
    void scheduleKeyDeletion(int days) throws WCSPException;

    /**
     * CancelKeyDeletion
     *
     * @throws WCSPException
     */
    void cancleKeyDeletion() throws WCSPException;

    /**
     * 密钥状态.
     */
    public static enum KeyStatus {
        /// <summary>
        /// 启用
        /// </summary>
        ENABLE,
        /// <summary>
        /// 禁用
        /// </summary>
        DISABLE,
        /// <summary>
        /// 计划销毁
        /// </summary>
        SCHEDULE_DESTROY,
    }
}
