package cn.com.brineza.wcspsdk.impl.jni;

/**
 * Static JNI bindings to the native CA service. Every call returns an int result code. Outputs
 * come back through one-element arrays such as phCert, phSignCert, encKeyData, pData and pSn. The
 * caller allocates these arrays and reads index 0. Certificate and chain handles obtained this way
 * are native values held in a long. They are released only through wcsp_CA_CloseCertHandle or
 * wcsp_CA_CloseCertChainHandle, because dropping the Java long frees nothing.
 */
public class CAServiceJNI
{
    // 证书类型
    public static final int CA_CERT_TYPE_PERSONAL = 0; // 个人证书
    
    public static final int CA_CERT_TYPE_DEVICE = 1; // 设备证书
    
    public static final int CA_CERT_TYPE_ORGANIZATION = 2; // 机构证书
    
    // 证书撤销原因
    public static final int CA_CRL_REASON_UNSPECIFIED = 0; // 未指定
    
    /**
     * The revocation reasons are passed as the revokeReason argument of wcsp_CA_RevokeSignCert and
     * wcsp_CA_RevokeSignAndEncCert. The numbers are what the native side receives, so they must
     * not be renumbered.
     */
    public static final int CA_CRL_REASON_KEY_COMPROMISE = 1; // 密钥泄露
    
    public static final int CA_CRL_REASON_CA_COMPROMISE = 2; // CA证书泄露
    
    public static final int CA_CRL_REASON_AFFILIATION_CHANGED = 3; // 证书主体信息变更
    
    public static final int CA_CRL_REASON_SUPERSEDED = 4; // 证书被替换
    
    public static final int CA_CRL_REASON_CESSATION_OF_OPERATION = 5; // 证书停止服务
    
    /**
     * Among these reasons, a hold is the one meant to be lifted later. That is what
     * REMOVE_FROM_CRL below records.
     */
    public static final int CA_CRL_REASON_CERTIFICATE_HOLD = 6; // 证书挂起，短时间撤销宽限期
    
    /**
     * The sequence jumps from 6 to 8 because 7 is unassigned in the standard X.509 CRL reason
     * codes. Do not fill the gap with a new reason.
     */
    public static final int CA_CRL_REASON_REMOVE_FROM_CRL = 8; // 解除该证书的撤销状态，仅用于增量CRL
    
    public static final int CA_CRL_REASON_PERMISSION = 9; // 特权被撤销
    
    public static final int CA_CRL_REASON_AA_COMPROMISE = 10; // AA证书被泄露
    
    // 证书验证结果
    public static final int CA_CERT_STATUS_GOOD = 0;
    
    /**
     * The status values are what wcsp_CA_CheckCertVaild writes into pCertValid[0].
     */
    public static final int CA_CERT_STATUS_REVOKED = 1;
    
    /**
     * UNKNOWN is a third outcome, neither good nor revoked. A caller that only tests for REVOKED
     * would treat an unknown certificate as good.
     */
    public static final int CA_CERT_STATUS_UNKNOWN = 2;
    
    /**
     * 从CA签发一张签名证书
     * 
     * @param hService
     * @param certRequest
     * @param notBefore
     * @param notAfter
     * @param phCert
     * @return
     */
    public static native int wcsp_CA_IssueSignCert(long hService,
            byte[] certRequest,
            long notBefore,
            long notAfter,
            long[] phCert);

    /**
     * 更新一张签名证书
     * 
     * @param hService
     * @param certSerial
     * @param certRequest
     * @param notBefore
     * @param notAfter
     * @param phCert
     * @return
     */
    public static native int wcsp_CA_UpdateSignCert(long hService,
                                                    String certSerial,
                                                    byte[] certRequest,
                                                    long notBefore,
                                                    long notAfter,
                                                    long[] phCert);

    /**
     * 延期一张签名证书
     * 
     * @param hService
     * @param certSerial
     * @param notAfter
     * @param phCert
     * @return
     */
    public static native int wcsp_CA_DelaySignCert(long hService, String certSerial, long notAfter, long[] phCert);

    /**
     * 冻结一张签名证书
     * 
     * @param hService
     * @param certSerial
     * @return
     */
    public static native int wcsp_CA_FreezeSignCert(long hService, String certSerial);

    /**
     * 解冻一张签名证书
     * 
     * @param hService
     * @param certSerial
     * @return
     */
    public static native int wcsp_CA_UnfreezeSignCert(long hService, String certSerial);

    /**
     * 撤销一张签名证书
     * 
     * @param hService
     * @param certSerial
     * @param revokeReason
     * @return
     */
    public static native int wcsp_CA_RevokeSignCert(long hService, String certSerial, int revokeReason);

    /**
     * 从CA签发一对（签名+加密）证书
     * 
     * @param hService
     * @param certRequest
     * @param notBefore
     * @param notAfter
     * @param phSignCert
     * @param phEncCert
     * @param encKeyData
     * @return
     */
    public static native int wcsp_CA_IssueSignAndEncCert(long hService,
                                                         byte[] certRequest,
                                                         long notBefore,
                                                         long notAfter,
                                                         long[] phSignCert,
                                                         long[] phEncCert,
                                                         byte[][] encKeyData);

    /**
     * 从CA恢复一对（签名+加密）证书
     * 
     * @param hService
     * @param certSerial
     * @param restoreData
     * @param phSignCert
     * @param phEncCert
     * @param encKeyData
     * @return
     */
    public static native int wcsp_CA_RestoreSignAndEncCert(long hService,
                                                           String certSerial,
                                                           byte[] restoreData,
                                                           long[] phSignCert,
                                                           long[] phEncCert,
                                                           byte[][] encKeyData);
    
    /**
     * 更新一对（签名+加密）证书
     * 
     * @param hService
     * @param certSerial
     * @param certRequest
     * @param notBefore
     * @param notAfter
     * @param phSignCert
     * @param phEncCert
     * @param encKeyData
     * @return
     */
    public static native int wcsp_CA_UpdateSignAndEncCert(long hService,
                                                          String certSerial,
                                                          byte[] certRequest,
                                                          long notBefore,
                                                          long notAfter,
                                                          long[] phSignCert,
                                                          long[] phEncCert,
                                                          byte[][] encKeyData);

    /**
     * 延期一对（签名+加密）证书
     * 
     * @param hService
     * @param certSerial
     * @param notAfter
     * @param phSignCert
     * @param phEncCert
     * @return
     */
    public static native int wcsp_CA_DelaySignAndEncCert(long hService,
                                                         String certSerial,
                                                         long notAfter,
                                                         long[] phSignCert,
                                                         long[] phEncCert);

    /**
     * 冻结一对（签名+加密）证书
     * 
     * @param hService
     * @param certSerial
     * @return
     */
    public static native int wcsp_CA_FreezeSignAndEncCert(long hService, String certSerial);

    /**
     * 解冻一对（签名+加密）证书
     * 
     * @param hService
     * @param certSerial
     * @return
     */
    public static native int wcsp_CA_UnfreezeSignAndEncCert(long hService, String certSerial);

    /**
     * 撤销一对（签名+加密）证书
     * 
     * @param hService
     * @param certSerial
     * @param revokeReason
     * @return
     */
    public static native int wcsp_CA_RevokeSignAndEncCert(long hService, String certSerial, int revokeReason);

    /**
     * 获取证书序列号对应的证书有效性
     * 
     * @param hService
     * @param certSerial
     * @param pCertValid
     * @return
     */
    public static native int wcsp_CA_CheckCertVaild(long hService, String certSerial, int[] pCertValid);

    /**
     * 获取SDK内部证书链
     * 
     * @param hService
     * @param phCertChain
     * @return
     */
    public static native int wcsp_CA_GetCertChain(long hService, long[] phCertChain);

    /**
     * 获取证书句柄中证书数据
     * 
     * @param hCert
     * @param pData
     * @return
     */
    public static native int wcsp_CA_GetCertData(long hCert, byte[][] pData);

    /**
     * 获取证书链句柄中证书链数据
     * 
     * @param hCertChain
     * @param pData
     * @return
     */
    public static native int wcsp_CA_GetCertChainData(long hCertChain, byte[][] pData);

    /**
     * 获取证书句柄的证书序列号
     * 
     * @param hCert
     * @param pSn
     * @return
     */
    public static native int wcsp_CA_GetCertSerial(long hCert, String[] pSn);

    /**
     * 关闭某张证书
     * 
     * @param hCert
     *            证书句柄
     * 
     * @return
     */
    public static native int wcsp_CA_CloseCertHandle(long hCert);

    /**
     * 关闭某张证书链
     * 
     * @param hCertChain
     *            证书链句柄
     * 
     * @return
     */
    public static native int wcsp_CA_CloseCertChainHandle(long hCertChain);

    // 从CA签发一张签名证书（带扩展字段）
    public static native int wcsp_CA_IssueSignCertWithExtendData(long hService,
            byte[] certRequest,
            long notBefore,
            long notAfter,
            byte[] extendData,
            long[] phCert);

    // 更新一张签名证书（带扩展字段）
    public static native int wcsp_CA_UpdateSignCertWithExtendData(long hService,
            String certSerial,
            byte[] certRequest,
            long notBefore,
            long notAfter,
            byte[] extendData,
            long[] phCert);

    // 从CA签发一对(签名+加密)证书（带扩展字段）
    public static native int wcsp_CA_IssueSignAndEncCertWithExtendData(long hService,
            byte[] certRequest,
            long notBefore,
            long notAfter,
            byte[] extendData,
            long[] phSignCertHandle,
            long[] phEncCertHandle,
            byte[][] encKeyData);

    // 更新一对(签名+加密)证书（带扩展字段）
    public static native int wcsp_CA_UpdateSignAndEncCertWithExtendData(long hService,
            String certSerial,
            byte[] certRequest,
            long notBefore,
            long notAfter,
            byte[] extendData,
            long[] phSignCertHandle,
            long[] phEncCertHandle,
            byte[][] encKeyData);

}
