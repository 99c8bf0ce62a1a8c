/*
 * Wraps a native timestamp service in a Java facade that builds timestamp requests, turns requests
 * into signed responses, verifies responses and pulls fields out of them. Each operation method
 * checks its arguments and maps algorithm names to integer ids. It then calls a
 * TimestampServiceJNI function with handle() and one-element arrays for the native side to fill,
 * passes the native status to JNIUtils.WCSP_CHECK, and converts the output. Instances are built
 * only through getInstance, which either wraps a caller-supplied PlatformImpl or initialises and
 * authorizes the platform from PlatformImpl.getInstance() before construction. In the usual flow,
 * the bytes from createTSRequest feed createTSResponse, whose output feeds verifyTSValidity,
 * getTSInfo and getTSDetail.
 */
package cn.com.brineza.wcspsdk.typicalservice;

import cn.com.brineza.wcspsdk.AuthAppUserParameterSpec;
import cn.com.brineza.wcspsdk.AuthSecretParameterSpec;
import cn.com.brineza.wcspsdk.CryptoServicePlatform;
import cn.com.brineza.wcspsdk.InvalidParameterException;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.impl.PlatformImpl;
import cn.com.brineza.wcspsdk.impl.ServiceImpl;
import cn.com.brineza.wcspsdk.impl.base.Utils;
import cn.com.brineza.wcspsdk.impl.jni.JNIUtils;
import cn.com.brineza.wcspsdk.impl.jni.TimestampServiceJNI;

import java.util.Map;

/**
 * Native-backed timestamp service; handle(), inherited from ServiceImpl, identifies the native
 * service instance passed to every JNI call.
 */
public class TimestampService extends ServiceImpl {
    /** 服务类型 */
    public final static String SERVICE_TYPE_TIMESTAMP = "Timestamp";

    /** 签名算法与摘要算法 */
    public static final String ALGORITHM_SM2 = "SM2";
    public static final String ALGORITHM_SM3 = "SM3";

    /**
     * Private so that every instance comes from getInstance, which also runs init; the type string
     * and the value 5 go unchanged to ServiceImpl.
     */
    private TimestampService(PlatformImpl platform) {
        super(5, SERVICE_TYPE_TIMESTAMP, platform);
    }

    /**
     * Uses the caller's platform as it is, with no init or authorize step here, so the platform
     * must already be ready. A null platform gives IllegalArgumentException, and a platform that
     * is not a PlatformImpl gives UnsupportedOperationException.
     */
    public static TimestampService getInstance(CryptoServicePlatform platform) {
        if (null == platform) {
            throw new IllegalArgumentException("Argument \"platform\" is null");
        } else if (platform instanceof PlatformImpl) {
            TimestampService tsService = new TimestampService((PlatformImpl) platform);
            try {
                // init() with no arguments never throws, so the checked exception is rewrapped as
                // an unchecked RuntimeException instead of being declared.
                tsService.init();
            } catch (InvalidParameterException e) {
                throw new RuntimeException("Unexpected exception", e);
            }

            return tsService;
        } else {
            throw new UnsupportedOperationException("Unsupport CryptoServicePlatform");
        }
    }

    /**
     * Order matters: the platform is initialised, then authorized with the secret, and only then
     * is the service created, so any failure in init or authorize propagates and no service is
     * returned.
     */
    public static TimestampService getInstance(String tenantId, String appId, Map<String, Object> transportParamMap,
                                               String secret)
            throws InvalidParameterException, WCSPException {
        PlatformImpl platform = PlatformImpl.getInstance();
        platform.init(tenantId, appId, transportParamMap);

        platform.authorize(new AuthSecretParameterSpec.Builder().setSecret(secret).build());

        TimestampService tsService = new TimestampService(platform);
        tsService.init();

        return tsService;
    }

    /**
     * Same sequence as the secret-based overload, but authorization uses the user id and auth code
     * through AuthAppUserParameterSpec.
     */
    public static TimestampService getInstance(String tenantId, String appId, Map<String, Object> transportParamMap,
                                               String userId, String authCode)
            throws InvalidParameterException, WCSPException {
        PlatformImpl platform = PlatformImpl.getInstance();
        platform.init(tenantId, appId, transportParamMap);

        platform.authorize(new AuthAppUserParameterSpec.Builder().setAuthCode(userId, authCode).build());

        TimestampService tsService = new TimestampService(platform);
        tsService.init();

        return tsService;
    }

    @Override
    public void init(Object... arg) throws InvalidParameterException {
        if (null == arg || arg.length == 0) {
            return;
        }
        throw new InvalidParameterException("Invalid initialization parameters");
    }

    /**
     * 将用户待盖时数据转换成生成时间戳请求的数据
     *
     * @param inData 待盖时数据
     * @param reqType 是否需要在生成的时间戳响应中包含TSA证书类型
     * @param tsExt 各个TSA自定义的扩展
     * @param digestAlgorithm 摘要算法，目前仅支持 ALGORITHM_SM3
     * @throws InvalidParameterException 参数无效时抛出
     * @return 时间戳请求
     */
    public byte[] createTSRequest(byte[] inData, ReqType reqType, byte[] tsExt, String digestAlgorithm)
            throws InvalidParameterException, WCSPException {
        // Missing or empty inputs raise unchecked IllegalArgumentException, whereas an unsupported
        // algorithm name raises the checked InvalidParameterException at the end. tsExt is not
        // checked and may reach the native call as null.
        if (null == inData || inData.length < 1 || null == reqType
                || null == digestAlgorithm || digestAlgorithm.isEmpty()) {
            throw new IllegalArgumentException("Argument \"inData\" or \"reqType\" or \"digestAlgorithm\" is null");
        }
        // The null check above is required because a String switch on null throws
        // NullPointerException.
        switch (digestAlgorithm) {
            case ALGORITHM_SM3:
                // SM3 is sent to native code as digest id 0; verifyTSValidity uses the same
                // mapping.
                int algId = 0;
                // One-element array used as an out parameter; the native call stores the request
                // bytes in slot 0.
                byte[] timestampRequest[] = new byte[1][];

                // reqType.value is what native code receives as the certificate type: 0 for
                // INCLUDE_TSCERT, 1 for EXCLUDE_TSCERT.
                Utils.WCSP_LOG_D("WCSP_TS_CreateRequest IN hTsService[{}{}] inData[{}] certType[{}] tsExt[{}] algId[{}]",
                        "0x", handle(), inData, reqType.value, tsExt, algId);
                // The status code from the native call goes to WCSP_CHECK together with the native
                // function name, and slot 0 is read only after that call returns.
                JNIUtils.WCSP_CHECK("WCSP_TS_CreateRequest",
                        TimestampServiceJNI.wcsp_TS_CreateRequest(handle(), inData, reqType.value, tsExt, algId,
                                timestampRequest));
                Utils.WCSP_LOG_D("WCSP_TS_CreateRequest OUT tsRequest[{}]", timestampRequest[0]);

                return timestampRequest[0];
        }
        // Reached for any name other than SM3, including case variants such as "sm3", since the
        // String switch is case-sensitive.
        throw new InvalidParameterException("Invalid algorithm: " + digestAlgorithm);
    }

    /**
     * 将时间戳请求转换成时间戳响应
     *
     * @param tsRequest 时间戳请求
     * @param signatureAlgorithm 签名算法，目前仅支持 ALGORITHM_SM2
     * @throws InvalidParameterException 参数无效时抛出
     * @return 时间戳响应
     */
    public byte[] createTSResponse(byte[] tsRequest, String signatureAlgorithm) throws InvalidParameterException, WCSPException {
        // Same validation split as createTSRequest: missing input is unchecked, and an unknown
        // algorithm is checked at the end.
        if (null == tsRequest || tsRequest.length < 1 || null == signatureAlgorithm || signatureAlgorithm.isEmpty()) {
            throw new IllegalArgumentException("Argument \"tsRequest\" or \"signatureAlgorithm\" is null");
        }
        switch (signatureAlgorithm) {
            case ALGORITHM_SM2:
                // SM2 is sent to native code as signature id 1; verifyTSValidity uses the same
                // value for signAlgId.
                int algId = 1;
                byte[] timestampResponse[] = new byte[1][];

                Utils.WCSP_LOG_D("WCSP_TS_CreateResponse IN hTsService[{}{}] timestampRequest[{}] signAlgorithm[{}] ",
                        "0x", handle(), tsRequest, signatureAlgorithm);
                JNIUtils.WCSP_CHECK("WCSP_TS_CreateResponse",
                        TimestampServiceJNI.wcsp_TS_CreateResponse(handle(), tsRequest, algId, timestampResponse));
                Utils.WCSP_LOG_D("WCSP_TS_CreateResponse OUT timestampResponse[{}]", timestampResponse[0]);

                return timestampResponse[0];
        }
        throw new InvalidParameterException("Invalid algorithm: " + signatureAlgorithm);
    }

    /**
     * 验证时间戳响应的有效性
     *
     * @param tsResponse 时间戳响应
     * @param digestAlgorithm 摘要算法，目前仅支持 ALGORITHM_SM3
     * @param signatureAlgorithm 签名算法，目前仅支持 ALGORITHM_SM2
     * @throws InvalidParameterException 参数无效时抛出
     */
    public boolean verifyTSValidity(byte[] tsResponse, String digestAlgorithm, String signatureAlgorithm)
            throws InvalidParameterException, WCSPException {
        // The digest algorithm is switched on first, so when both names are invalid the exception
        // names the digest algorithm.
        if (null == tsResponse || tsResponse.length < 1 || null == digestAlgorithm || digestAlgorithm.isEmpty()
                || null == signatureAlgorithm || signatureAlgorithm.isEmpty()) {
            throw new IllegalArgumentException("Argument \"tsResponse\" or \"digestAlgorithm\" or \"signatureAlgorithm\" is null");
        }
        switch (digestAlgorithm) {
            case ALGORITHM_SM3:
                int algId = 0;
                switch (signatureAlgorithm) {
                    case ALGORITHM_SM2:
                        int signAlgId = 1;
                        // Out parameter the native call sets to its verification flag; it starts
                        // at 0.
                        int[] isVerified = new int[1];

                        Utils.WCSP_LOG_D("WCSP_TS_VerifyValidity IN hTsService[{}{}] timestampResponse[{}] digestAlgorithm[{}] signAlgorithm[{}]",
                                "0x", handle(), tsResponse, digestAlgorithm, signatureAlgorithm);
                        // Passing null as the certificate argument is the only difference from the
                        // overload that takes tsCert.
                        JNIUtils.WCSP_CHECK("WCSP_TS_VerifyValidity", TimestampServiceJNI.wcsp_TS_VerifyValidity(handle(), tsResponse, algId, signAlgId, null, isVerified));
                        Utils.WCSP_LOG_D("WCSP_TS_VerifyValidity OUT isVerified[{}]", isVerified[0]);

                        // Only a native flag of exactly 1 counts as verified; any other value,
                        // including the untouched initial 0, returns false.
                        return isVerified[0] == 1;
                }
                throw new InvalidParameterException("Invalid algorithm: " + signatureAlgorithm);
        }
        throw new InvalidParameterException("Invalid algorithm: " + digestAlgorithm);
    }

    /**
     * 验证时间戳响应的有效性
     *
     * @param tsResponse 时间戳响应
     * @param digestAlgorithm 摘要算法，目前仅支持 ALGORITHM_SM3
     * @param signatureAlgorithm 签名算法，目前仅支持 ALGORITHM_SM2
     * @param tsCert 时间戳认证中心证书
     * @throws InvalidParameterException 参数无效时抛出
     */
    public boolean verifyTSValidity(byte[] tsResponse, String digestAlgorithm, String signatureAlgorithm,
                                 byte[] tsCert) throws InvalidParameterException, WCSPException {
        // Like the three-argument overload, but tsCert must also be non-null and non-empty.
        if (null == tsResponse || tsResponse.length < 1 || null == digestAlgorithm || digestAlgorithm.isEmpty()
                || null == signatureAlgorithm || signatureAlgorithm.isEmpty() || null == tsCert || tsCert.length < 1) {
            throw new IllegalArgumentException("Argument \"tsResponse\" or \"digestAlgorithm\" or \"signatureAlgorithm\" or \"tsCert\" is null");
        }

        switch (digestAlgorithm) {
            case ALGORITHM_SM3:
                int algId = 0;
                switch (signatureAlgorithm) {
                    case ALGORITHM_SM2:
                        int signAlgId = 1;
                        int[] isVerified = new int[1];

                        Utils.WCSP_LOG_D("WCSP_TS_VerifyValidity IN hTsService[{}{}] timestampResponse[{}] digestAlgorithm[{}] signAlgorithm[{}] tsaCert[{}]",
                                "0x", handle(), tsResponse, digestAlgorithm, signatureAlgorithm, tsCert);
                        // The caller's TSA certificate is passed to native code in the slot that
                        // the other overload fills with null.
                        JNIUtils.WCSP_CHECK("WCSP_TS_VerifyValidity", TimestampServiceJNI.wcsp_TS_VerifyValidity(handle(), tsResponse, algId, signAlgId, tsCert, isVerified));
                        Utils.WCSP_LOG_D("WCSP_TS_VerifyValidity OUT isVerified[{}]", isVerified[0]);

                        return isVerified[0] == 1;
                }
                throw new InvalidParameterException("Invalid algorithm: " + signatureAlgorithm);
        }
        throw new InvalidParameterException("Invalid algorithm: " + digestAlgorithm);
    }

    /**
     * 解析时间戳
     *
     * @param tsResponse 时间戳响应
     * @throws WCSPException
     */
    public TSInfoHolder getTSInfo(byte[] tsResponse) throws WCSPException {
        // Unlike the other operations, an unparseable response can only fail through WCSP_CHECK;
        // no InvalidParameterException is declared.
        if (null == tsResponse || tsResponse.length < 1) {
            throw new IllegalArgumentException("Argument \"tsResponse\" is null");
        }
        // Two out parameters, for the issuer name and the time, both filled by wcsp_TS_GetInfo.
        byte[] issuerName[] = new byte[1][];
        byte[] time[] = new byte[1][];

        Utils.WCSP_LOG_D("WCSP_TS_GetInfo IN hTsService[{}{}] timestampResponse[{}]", "0x", handle(), tsResponse);
        JNIUtils.WCSP_CHECK("WCSP_TS_GetInfo", TimestampServiceJNI.wcsp_TS_GetInfo(handle(), tsResponse, issuerName, time));
        // new String(byte[]) decodes with the platform default charset, so non-ASCII output can
        // differ between JVMs.
        String timeRes = new String(time[0]);
        Utils.WCSP_LOG_D("WCSP_TS_GetInfo OUT issuerName[{}] time[{}]", new String(issuerName[0]), timeRes);

        return new TSInfoHolder(new String(issuerName[0]), timeRes);
    }

    /**
     * 解析时间戳
     *
     * @param tsResponse 时间戳响应
     * @param itemNumber 待提取的信息项, 参考 TimestampService 的 TIME_OF_STAMP 等常量
     * @throws WCSPException
     */
    public Object getTSDetail(byte[] tsResponse, int itemNumber) throws WCSPException {
        // itemNumber is not range-checked here; it goes straight to native code, and the switch
        // below only decides how the returned bytes are converted.
        if (null == tsResponse || tsResponse.length < 1) {
            throw new IllegalArgumentException("Argument \"tsResponse\" is null");
        }
        byte[] itemValue[] = new byte[1][];

        Utils.WCSP_LOG_D("WCSP_TS_GetDetail IN hTsService[{}{}] timestampResponse[{}]", "0x", handle(), tsResponse);
        JNIUtils.WCSP_CHECK("WCSP_TS_GetDetail", TimestampServiceJNI.wcsp_TS_GetDetail(handle(), tsResponse, itemNumber, itemValue));
        // Text items are decoded to String with the default charset, binary items are returned as
        // byte[], and TIME_PRECISION and RESPONSE_TYPE become boxed Integers. Callers must cast
        // the Object result to match the item they asked for.
        switch (itemNumber) {
            case TIME_OF_STAMP:
                String timeRes = new String(itemValue[0]);
                Utils.WCSP_LOG_D("WCSP_TS_GetDetail OUT TIME_OF_STAMP[{}] ", timeRes);
                return timeRes;
            case CN_OF_TSSIGNER:
                String tsSigner = new String(itemValue[0]);
                Utils.WCSP_LOG_D("WCSP_TS_GetDetail OUT CN_OF_TSSIGNER[{}] ", tsSigner);
                return tsSigner;
            case ORINGINAL_DATA:
                byte[] originalData = itemValue[0];
                Utils.WCSP_LOG_D("WCSP_TS_GetDetail OUT ORINGINAL_DATA[{}] ", originalData);
                return originalData;
            case CERT_OF_TSSERVER:
                byte[] tsServer = itemValue[0];
                Utils.WCSP_LOG_D("WCSP_TS_GetDetail OUT CERT_OF_TSSERVER[{}] ", tsServer);
                return tsServer;
            case CERTCHAIN_OF_TSSERVER:
                byte[] certChainOfTsServer = itemValue[0];
                Utils.WCSP_LOG_D("WCSP_TS_GetDetail OUT CERTCHAIN_OF_TSSERVER[{}] ", certChainOfTsServer);
                return certChainOfTsServer;
            case SOURCE_OF_TIME:
                byte[] sourceOfTime = itemValue[0];
                Utils.WCSP_LOG_D("WCSP_TS_GetDetail OUT SOURCE_OF_TIME[{}] ", sourceOfTime);
                return sourceOfTime;
            case TIME_PRECISION:
                // bytesToInt reads exactly four bytes, so a native value shorter than that throws
                // ArrayIndexOutOfBoundsException.
                int timePrecision = bytesToInt(itemValue[0]);
                Utils.WCSP_LOG_D("WCSP_TS_GetDetail OUT TIME_PRECISION[{}] ", timePrecision);
                return timePrecision;
            case RESPONSE_TYPE:
                int responseType = bytesToInt(itemValue[0]);
                Utils.WCSP_LOG_D("WCSP_TS_GetDetail OUT RESPONSE_TYPE[{}] ", responseType);
                return responseType;
            case SUBJECT_COUNTRY_OF_TSSIGNER:
                String subjectCountryOfTsSigner = new String(itemValue[0]);
                Utils.WCSP_LOG_D("WCSP_TS_GetDetail OUT SUBJECT_COUNTRY_OF_TSSIGNER[{}] ", subjectCountryOfTsSigner);
                return subjectCountryOfTsSigner;
            case SUBJECT_ORGNIZATION_OF_TSSIGNER:
                String subjectOrgOfTsSigner = new String(itemValue[0]);
                Utils.WCSP_LOG_D("WCSP_TS_GetDetail OUT SUBJECT_ORGNIZATION_OF_TSSIGNER[{}] ", subjectOrgOfTsSigner);
                return subjectOrgOfTsSigner;
            case SUBJECT_CITY_OF_TSSIGNER:
                String subjectCityOfTsSigner = new String(itemValue[0]);
                Utils.WCSP_LOG_D("WCSP_TS_GetDetail OUT SUBJECT_CITY_OF_TSSIGNER[{}] ", subjectCityOfTsSigner);
                return subjectCityOfTsSigner;
            case SUBJECT_EMAIL_OF_TSSIGNER:
                String subjectEmailOfTsSigner = new String(itemValue[0]);
                Utils.WCSP_LOG_D("WCSP_TS_GetDetail OUT SUBJECT_EMAIL_OF_TSSIGNER[{}] ", subjectEmailOfTsSigner);
                return subjectEmailOfTsSigner;
            // Any item number without a case, such as 0 or 0x0d, returns the raw native bytes
            // unconverted.
            default:
                return itemValue[0];
        }
    }

    /**
     * Selects whether the response should carry the TSA certificate; the private value is read
     * directly by createTSRequest, which is allowed for a nested type.
     */
    public enum ReqType {
        INCLUDE_TSCERT(0x00),
        EXCLUDE_TSCERT(0x01);
        private final int value;

        ReqType(int value) {
            this.value = value;
        }

    }

    /**
     * 时间戳内容结构体
     */
    public static final class TSInfoHolder {
        private final String issuerName;

        private final String time;

        public String issuerName() {
            return issuerName;
        }

        public String time() {
            return time;
        }

        private TSInfoHolder(String issuerName, String time) {
            this.issuerName = issuerName;
            this.time = time;
        }
    }

    /** 按小端序将前4个字节转换为int */
    private static int bytesToInt(byte bytes[]) {
        int num = 0, byteCount = 4;
        for (int i = 0; i < byteCount; i++) {
            num += ((bytes[i] & 0xFF) << (i * 8));
        }
        return num;
    }

    /**
     * Item numbers for getTSDetail; each is passed to wcsp_TS_GetDetail and picks the conversion
     * branch applied to the returned bytes.
     */
    public static final int TIME_OF_STAMP = 0x01;
    public static final int CN_OF_TSSIGNER = 0x02;
    public static final int ORINGINAL_DATA = 0x03;
    public static final int CERT_OF_TSSERVER = 0x04;
    public static final int CERTCHAIN_OF_TSSERVER = 0x05;
    public static final int SOURCE_OF_TIME = 0x06;
    public static final int TIME_PRECISION = 0x07;
    public static final int RESPONSE_TYPE = 0x08;
    public static final int SUBJECT_COUNTRY_OF_TSSIGNER = 0x09;
    public static final int SUBJECT_ORGNIZATION_OF_TSSIGNER = 0x0a;
    public static final int SUBJECT_CITY_OF_TSSIGNER = 0x0b;
    public static final int SUBJECT_EMAIL_OF_TSSIGNER = 0x0c;
}
