package cn.com.brineza.wcspsdk.impl.jni;

/**
 * Native key management calls. Each returns an int status code for JNIUtils.WCSP_CHECK. The list
 * calls page with iOffset and iLimit and return entries through the String[][] out argument,
 * filled at element 0. The update calls take the key description as a String array. Key state is
 * changed by id. DisableKey and EnableKey switch a key off and on. ScheduleKeyDeletion marks it
 * for removal after iDaysUntilDeletion days, and wcsp_KM_CancleKeyDeletion undoes that.
 * UpdateKeyPolicy sets one policy type and value per call. SM9 ids have their own lifecycle.
 * InitSM9Id creates one, DisableSM9Id and EnableSM9Id switch it, GetSM9IdLatestVersion returns the
 * newest version in latestVersion[0], and GetSM9KeyId maps an id and version to a key id in
 * keyId[0].
 */
public class KMServiceJNI
{
    /**
     * 获取密钥公私钥对列表
     * 
     * @param hService
     * @param iOffset
     * @param iLimit
     * @param pKeyPairsList
     * @return
     */
    public static native int wcsp_KM_GetKeyPairList(long hService,
                                                    int iOffset,
                                                    int iLimit,
                                                    String[][] pKeyPairsList);
    
    /**
     * 获取密钥对称密钥列表
     * @param hService
     * @param iOffset
     * @param iLimit
     * @param ppSecretKeysList
     * @return
     */
    public static native int wcsp_KM_GetSecretKeyList(long hService,
                                                      int iOffset,
                                                      int iLimit,
                                                      String[][] ppSecretKeysList);
    
    /**
     * 更新指定secretKeyId的对称密钥
     * 
     * @param hService
     * @param pSecretKeyInfo
     * @return
     */
    public static native int wcsp_KM_UpdateSecretKey(long hService,
                                                     String[] pSecretKeyInfo);

    /**
     * 更新指定keyPairId的公私钥对
     * 
     * @param hService
     * @param pKeyPairInfo
     * @return
     */
    public static native int wcsp_KM_UpdateKeyPair(long hService,
                                                   String[] pKeyPairInfo);
    
    /**
     * 停用某个密钥
     * 
     * @param hService
     * @param keyId
     * 
     * @return
     */
    public static native int wcsp_KM_DisableKey(long hService, String keyId);
    
    
    /**
     * 启用某个密钥
     * 
     * @param hService
     * @param keyId
     * 
     * @return
     */
    public static native int wcsp_KM_EnableKey(long hService, String keyId);
    
    
    /**
     * 更新指定密钥的策略
     * @param hService
     * @param keyId
     * @param iPolicyType
     * @param iPolicyValue
     * @param iAutoRotationUpdateFlag
     * @return
     */
    public static native int wcsp_KM_UpdateKeyPolicy(long hService,
                                                     String keyId,
                                                     int iPolicyType,
                                                     int iPolicyValue,
                                                     int iAutoRotationUpdateFlag);
    

    /**
     * 将某个密钥设置为待删除状态
     * 
     * @param hService
     * @param keyId
     * @param iDaysUntilDeletion
     * 
     * @return
     */
    public static native int wcsp_KM_ScheduleKeyDeletion(long hService,
                                                         String keyId,
                                                         int iDaysUntilDeletion);
    
    /**
     * 取消删除某个密钥
     * 
     * @param hService
     * @param keyId
     * 
     * @return
     */
    public static native int wcsp_KM_CancleKeyDeletion(long hService, String keyId);
    
    
    /**
     * 初始化SM9 Id
     * @param hService
     * @param sm9Id
     * @return
     */
    public static native int wcsp_KM_InitSM9Id(long hService, String sm9Id);
    
    
    /**
     * 根据 SM9 ID 和版本号获取密钥 ID
     * 
     * @param hService
     * @param sm9Id
     * @param iVersion
     * @param keyId
     * @return
     */
    public static native int wcsp_KM_GetSM9KeyId(long hService,
                                                 String sm9Id,
                                                 int iVersion,
                                                 String[] keyId);
    
    /**
     * 获取指定 SM9 ID 的最新版本号
     * 
     * @param hService
     * @param sm9Id
     * @param iSM9Type
     * @param latestVersion
     * 
     * @return
     */
    public static native int wcsp_KM_GetSM9IdLatestVersion(long hService,
                                                           String sm9Id,
                                                           int iSM9Type, 
                                                           int[] latestVersion);
    
    
    /**
     * 停用某个SM9 Id
     * 
     * @param hService
     * @param sm9Id
     * @return
     */
    public static native int wcsp_KM_DisableSM9Id(long hService, String sm9Id);

    
    /**
     * 启用某个SM9 Id
     * 
     * @param hService
     * @param sm9Id
     * @return
     */
    public static native int wcsp_KM_EnableSM9Id(long hService, String sm9Id);
}
