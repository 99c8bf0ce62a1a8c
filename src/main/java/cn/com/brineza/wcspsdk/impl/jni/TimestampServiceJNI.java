package cn.com.brineza.wcspsdk.impl.jni;

/**
 * Native timestamp calls. The flow is CreateRequest, which builds a TSQ from the data, then
 * CreateResponse, which stamps that TSQ into a TSR. VerifyValidity checks a TSR against the
 * original data, and GetInfo and GetDetail read fields out of it. Lengths are passed beside the
 * arrays, so dataLen, tsqLen and tsrLen must not exceed the array lengths. Outputs come back
 * through element 0 of the byte[][] or int[] arguments.
 */
public class TimestampServiceJNI
{
    // 摘要算法
    public static final int TS_ALG_SM3 = 0;
    
    /**
     * Both constants are passed as iTSAlgorithm to CreateRequest and as algorithm to
     * VerifyValidity.
     */
    public static final int TS_ALG_SM2 = 1;
    
    /**
     * 传入待盖时间戳数据计算摘要，并生成TSQ
     * 
     * @param hService
     *            服务句柄
     * @param data
     *            待盖时间戳数据
     * @param dataLen
     *            待盖时间戳数据长度
     * @param nonce
     *            随机数
     * @param iTSAlgorithm
     *            摘要算法
     * @param ppTSQ
     *            回传参数，保存ASN1编码后的时间戳请求
     * 
     * @return 0，表示正常
     */
    public static native int wcsp_TS_CreateRequest(long hService,
                                                   byte[] data,
                                                   int dataLen,
                                                   byte[] nonce,
                                                   int iTSAlgorithm,
                                                   byte[][] ppTSQ);
    
    /**
     * 对时间戳请求打时间戳，并生成TSR
     * 
     * @param hService
     *            服务句柄
     * @param tsq
     *            ASN1编码后的时间戳请求
     * @param tsqLen
     *            ASN1编码后的时间戳请求长度
     * @param ppTSR
     *            回传参数，保存ASN1编码后的时间戳应答
     * 
     * @return 0，表示正常
     */
    public static native int wcsp_TS_CreateResponse(long hService, byte[] tsq, int tsqLen, byte[][] ppTSR);

    /**
     * 验证时间戳应答是否合法
     * 
     * @param hService
     *            服务句柄
     * @param tsr
     *            ASN1编码后的时间戳应答
     * @param tsrLen
     *            ASN1编码后的时间戳应答长度
     * @param algorithm
     *            摘要算法
     * @param data
     *            原始数据
     * @param result
     *            回传参数，验证结果
     * 
     * @return 0，表示正常
     */
    public static native int wcsp_TS_VerifyValidity(long hService,
                                                    byte[] tsr,
                                                    int tsrLen,
                                                    int algorithm,
                                                    byte[] data,
                                                    int[] result);

    /**
     * 解析TSR的整数、获取签名证书等
     * 
     * @param hService
     *            服务句柄
     * @param tsr
     *            ASN1编码后的时间戳应答
     * @param ppTSInfo
     *            回传参数，TSTInfo
     * @param ppCertificate
     *            回传参数，SigningCertificate
     * 
     * @return 0，表示正常
     */
    public static native int wcsp_TS_GetInfo(long hService, byte[] tsr, byte[][] ppTSInfo, byte[][] ppCertificate);

    /**
     * 解析TSR的整数、获取签名证书等
     * 
     * @param hService
     *            服务句柄
     * @param tsr
     *            ASN1编码后的时间戳应答
     * @param detailType
     *            枚举类型 0x01: 签名算法OID 0x02: 摘要数据 0x03：生成时间UTCtime时间 0x04: 证书序列
     * @param pOutData
     *            回传参数，UTCtime时间或证书序列
     * 
     * @return 0，表示正常
     */
    public static native int wcsp_TS_GetDetail(long hService, byte[] tsr, int detailType, byte[][] pOutData);
}
