/*
 * Exposes a native timestamp service through a Java API. The static factories prepare a
 * PlatformImpl, either taking one from the caller or initializing and authorizing a new one, then
 * build a service bound to it and call init. Each instance method validates its arguments and maps
 * algorithm names to numeric ids. It then calls TimestampServiceJNI with handle(), passes the
 * native return code to WCSP_CHECK, and unpacks the single-element array the native call filled.
 * Times that come back from native code are read by bytesToInt as four little-endian bytes and
 * turned into epoch-second Instants.
 */
package cn.com.brineza.wcspsdk.typicalservice;

import cn.com.brineza.wcspsdk.AuthAppUserParameterSpec;
import cn.com.brineza.wcspsdk.AuthSecretParameterSpec;
import cn.com.brineza.wcspsdk.CryptoServicePlatform;
import cn.com.brineza.wcspsdk.InvalidParameterException;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.impl.PlatformImpl;
import cn.com.brineza.wcspsdk.impl.ServiceImpl;
import cn.com.brineza.wcspsdk.impl.jni.JNIUtils;
import cn.com.brineza.wcspsdk.impl.jni.TimestampServiceJNI;

import java.time.Instant;
import java.util.Map;

/**
 * 时间戳服务
 */
public class TimestampService extends ServiceImpl {
    /**
     * Passed with the number 5 to the ServiceImpl constructor when each instance is built.
     */
    public static final String SERVICE_TYPE_TIMESTAMP = "Timestamp";

    /** 签名算法 */
    public static final String ALGORITHM_SM2 = "SM2";
    /** 摘要算法 */
    public static final String ALGORITHM_SM3 = "SM3";

    /**
     * 回应包中的时间
     */
    public static final int TIME_OF_STAMP = 1;
    /**
     * 回应包中的签发者主题CN
     */
    public static final int CN_OF_TSSIGNER = 2;
    /**
     * 回应包中的原文
     */
    public static final int ORINGINAL_DATA = 3;
    /**
     * 回应包中签发者证书
     */
    public static final int CERT_OF_TSSERVER = 4;
    /**
     * Item numbers 1 to 12 are passed unchanged to wcsp_TS_GetDetail, and getTSDetail's switch
     * uses the same number to choose the Java type returned; this one, like the original data and
     * certificate, comes back as raw bytes.
     */
    public static final int CERTCHAIN_OF_TSSERVER = 5;
    /**
     * 回应包中时的来源
     */
    public static final int SOURCE_OF_TIME = 6;

    /**
     * 时间戳服务器的时间精度
     */
    public static final int TIME_PRECISION = 7;

    /**
     * 回应包的类型，正常或异常
     */
    public static final int RESPONSE_TYPE = 8;

    /** 时间戳Signer证书中的证书主题国家 */
    public static final int SUBJECT_COUNTRY_OF_TSSIGNER = 9;
    /** 时间戳Signer证书中的证书机构 */
    public static final int SUBJECT_ORGNIZATION_OF_TSSIGNER = 10;
    /** 时间戳Signer证书中的证书城市 */
    public static final int SUBJECT_CITY_OF_TSSIGNER = 11;
    /** 时间戳Signer证书中的证书邮箱 */
    public static final int SUBJECT_EMAIL_OF_TSSIGNER = 12;


    /**
     * 请求是否包含签发者的证书
     */
    public enum ReqType {
        /**
         * The int value is what the native request call receives as the certificate flag: 0 for
         * INCLUDE_TSCERT, 1 for EXCLUDE_TSCERT.
         */
        INCLUDE_TSCERT(0), EXCLUDE_TSCERT(1);

        /**
         * Private, yet createTSRequest reads it directly as reqType.value, since an enclosing
         * class may access private members of its nested types.
         */
        private final int value;

        ReqType(final int value) {
            this.value = value;
        }
    }

    /**
     * Immutable pair returned by getTSInfo; the private constructor means only TimestampService
     * can create one.
     */
    public static final class TSInfoHolder {
        /**
         * 时间戳Signer证书信息，如"DN"
         */
        private final String issuerName;
        /**
         * 时间戳时间
         */
        private final Instant time;

        public String issuerName() {
            return issuerName;
        }

        public Instant time() {
            return time;
        }

        /**
         * No null checks; getTSInfo builds the name with new String and the time with
         * Instant.ofEpochSecond, so neither argument is null there.
         */
        private TSInfoHolder(final String issuerName, final Instant time) {
            this.issuerName = issuerName;
            this.time = time;
        }

    }


    /****************************** 创建时间戳服务的参数组合 *************************************
     * 1. (CryptoServicePlatform platform)
     * 2. (String tenantId, String appId, Map<String, Object> params, String secret)
     * 3. (String tenantId, String appId, Map<String, Object> params, String userId, String authCode)
     *********************************************************************************************/

    /**
     * 创建时间戳服务
     *
     * @param platform 密码服务平台，使用平台授权认证后的对象
     * @return 时间戳服务接口
     * @throws WCSPException 其它
     * @attention platform非此工具类创建出来对象的不能使用
     */
    public static TimestampService getInstance(CryptoServicePlatform platform) throws WCSPException {
        // A null platform fails with an unchecked IllegalArgumentException rather than a
        // WCSPException.
        if (null == platform) {
            throw new IllegalArgumentException("Argument \"platform\" is null");
        }
        // The private constructor needs a PlatformImpl, so any other CryptoServicePlatform
        // implementation is rejected here instead of failing on a cast.
        if (!(platform instanceof PlatformImpl)) {
            throw new UnsupportedOperationException("Unsupport CryptoServicePlatform");
        }
        // Unlike the other two factories, this one neither initializes nor authorizes the
        // platform; the caller must pass one that has already been through init and authorize.
        TimestampService ins = new TimestampService((PlatformImpl) platform);
        ins.init();
        return ins;
    }

    /**
     * 以应用级+密钥的方式获取时间戳服务接口
     *
     * @param tenantId 租户id
     * @param appId    应用id
     * @param params   其它参数
     * @param secret   秘钥
     * @return 时间戳服务
     * @throws InvalidParameterException 参数不合法
     * @throws WCSPException             其它
     */
    public static TimestampService getInstance(String tenantId, String appId, Map<String, Object> params, String secret) throws InvalidParameterException, WCSPException {
        // Order matters: the platform is initialized with tenant, app and params, then authorized
        // with the secret, and only then is the service bound to it.
        PlatformImpl platform = PlatformImpl.getInstance();
        platform.init(tenantId, appId, params);
        //用户授权
        platform.authorize(new AuthSecretParameterSpec.Builder().setSecret(secret).build());
        //创建服务并初始化
        TimestampService service = new TimestampService(platform);
        // init is a no-op, but calling it keeps every factory on the same construct-then-init
        // sequence.
        service.init();
        return service;
    }

    /**
     * 以应用级+应用用户的方式获取时间戳服务
     *
     * @param tenantId 租户id
     * @param appId    应用id
     * @param params   其它参数
     * @param userId   用户id
     * @param authCode 用户密码
     * @return 时间戳服务
     * @throws InvalidParameterException 参数不合法
     * @throws WCSPException             其它
     */
    public static TimestampService getInstance(String tenantId, String appId, Map<String, Object> params, String userId, String authCode) throws InvalidParameterException, WCSPException {
        //初始化平台参数
        PlatformImpl platform = PlatformImpl.getInstance();
        // Same sequence as the secret-based factory; only the authorization spec differs, built
        // from the user id and auth code.
        platform.init(tenantId, appId, params);
        //用户授权
        platform.authorize(new AuthAppUserParameterSpec.Builder().setAuthCode(userId, authCode).build());
        //创建服务并初始化
        TimestampService service = new TimestampService(platform);
        service.init();
        return service;
    }

    /**
     * 初始化时间戳服务，空实现
     */

    @Override
    public void init(Object... args) {
        //do nothing;
    }

    /**
     * 生成时间戳请求
     *
     * @param inData          摘要数据
     * @param reqType         请求类型 INCLUDE_TSCERT,包含签发者证书;EXCLUDE_TSCERT,不包含签发者证书
     * @param tsExt           请求扩展项
     * @param digestAlgorithm 摘要算法(使用ALGORITHM_SM3,否则出错)
     * @return 时间戳请求包
     * @throws InvalidParameterException 参数不合法
     * @throws WCSPException             其它平台内部错误
     */
    public byte[] createTSRequest(byte[] inData, ReqType reqType, byte tsExt[], String digestAlgorithm) throws InvalidParameterException, WCSPException {
        // An empty inData is rejected like a null one, but tsExt is not checked and is handed to
        // native code as-is, null included.
        if (null == inData || inData.length < 1 || null == reqType || null == digestAlgorithm || digestAlgorithm.isEmpty()) {
            throw new IllegalArgumentException("Argument \"inData\" or \"reqType\" or \"digestAlgorithm\" is null");
        }
        int algId;
        // A one-element array acts as an out parameter: the native call stores the request bytes
        // in slot 0.
        byte[] tsRequest[] = new byte[1][];
        // String switch is case-sensitive, so only exactly "SM3" maps to id 0; "sm3", "SM2" or any
        // other name raises InvalidParameterException before native code is reached.
        switch (digestAlgorithm) {
            case ALGORITHM_SM3:
                algId = 0;
                break;
            default:
                throw new InvalidParameterException("Invalid algorithm: " + digestAlgorithm);
        }
        // "0x" and handle() fill two adjacent placeholders, so the handle is logged after the hex
        // prefix.
        JNIUtils.WCSP_LOG_D("WCSP_TS_CreateRequest IN hTsService[{}{}] inData[{}] certType[{}] tsExt[{}] algId[{}]", "0x", handle(), inData, reqType.value, tsExt, algId);
        // If WCSP_CHECK returns normally, slot 0 is returned without further checks.
        JNIUtils.WCSP_CHECK("WCSP_TS_CreateRequest", TimestampServiceJNI.wcsp_TS_CreateRequest(handle(), inData, reqType.value, tsExt, algId, tsRequest));
        JNIUtils.WCSP_LOG_D("WCSP_TS_CreateRequest OUT tsRequest[{}]", new Object[]{tsRequest[0]});
        return tsRequest[0];
    }

    /**
     * 生成时间戳回应包，
     *
     * @param tsRequest          时间戳请求包
     * @param signatureAlgorithm 签名算法(使用ALGORITHM_SM2,否则出错)
     * @return 时间戳回应包
     * @throws InvalidParameterException 参数不合法
     * @throws WCSPException             其它平台内部错误
     */
    public byte[] createTSResponse(byte[] tsRequest, String signatureAlgorithm) throws InvalidParameterException, WCSPException {
        // Validation here covers only presence and non-emptiness; the request bytes themselves are
        // judged by native code.
        if (null == tsRequest || tsRequest.length < 1 || null == signatureAlgorithm || signatureAlgorithm.isEmpty()) {
            throw new IllegalArgumentException("Argument \"tsRequest\" or \"signatureAlgorithm\" is null");
        }
        int algId;
        byte[] tsResponse[] = new byte[1][];
        // Only exactly "SM2" is accepted and maps to native id 1; everything else throws before
        // the native call.
        switch (signatureAlgorithm) {
            case ALGORITHM_SM2:
                algId = 1;
                break;
            default:
                throw new InvalidParameterException("Invalid algorithm: " + signatureAlgorithm);
        }
        // Logs the algorithm name rather than the numeric id that is actually sent.
        JNIUtils.WCSP_LOG_D("WCSP_TS_CreateResponse IN hTsService[{}{}] timestampRequest[{}] signAlgorithm[{}] ", "0x", handle(), tsRequest, signatureAlgorithm);
        JNIUtils.WCSP_CHECK("WCSP_TS_CreateResponse",TimestampServiceJNI.wcsp_TS_CreateResponse(handle(), tsRequest, algId, tsResponse));
        JNIUtils.WCSP_LOG_D("WCSP_TS_CreateResponse OUT timestampResponse[{}]", new Object[]{tsResponse[0]});
        return tsResponse[0];
    }

    /**
     * 验证时间戳回应包，
     *
     * @param tsResponse         时间戳回应包
     * @param digestAlgorithm    Hash算法(使用ALGORITHM_SM3,否则出错)
     * @param signatureAlgorithm 签名算法(使用ALGORITHM_SM2,否则出错)
     * @return true,签名包校验正确;
     * false,签名包校验错误.
     * @throws InvalidParameterException 参数不合法
     * @throws WCSPException             其它平台内部错误
     */
    public boolean verifyTSValidity(byte[] tsResponse, String digestAlgorithm, String signatureAlgorithm) throws InvalidParameterException, WCSPException {
        // The three-argument form does not take a certificate; both algorithm names must still be
        // given and non-empty.
        if (null == tsResponse || tsResponse.length < 1 || null == digestAlgorithm || digestAlgorithm.isEmpty() || null == signatureAlgorithm || signatureAlgorithm.isEmpty()) {
            throw new IllegalArgumentException("Argument \"tsResponse\" or \"digestAlgorithm\" or \"signatureAlgorithm\" is null");
        }
        int algId;
        int signAlgId;
        // Digest and signature are mapped separately: "SM3" gives 0 and "SM2" gives 1, and the
        // first unsupported name throws.
        switch (digestAlgorithm) {
            case ALGORITHM_SM3:
                algId = 0;
                break;
            default:
                throw new InvalidParameterException("Invalid algorithm: " + digestAlgorithm);
        }
        switch (signatureAlgorithm) {
            case ALGORITHM_SM2:
                signAlgId = 1;
                break;
            default:
                throw new InvalidParameterException("Invalid algorithm: " + signatureAlgorithm);
        }
        // The native call writes its verdict into slot 0; only the value 1 yields true, so 0 or
        // any other code gives false.
        int isVerified[] = new int[1];
        JNIUtils.WCSP_LOG_D("WCSP_TS_VerifyValidity IN hTsService[{}{}] timestampResponse[{}] digestAlgorithm[{}] signAlgorithm[{}]", "0x", handle(), tsResponse, digestAlgorithm, signatureAlgorithm);
        // null is passed as the certificate argument, the only difference from the four-argument
        // overload's native call.
        JNIUtils.WCSP_CHECK("WCSP_TS_VerifyValidity",TimestampServiceJNI.wcsp_TS_VerifyValidity(handle(), tsResponse, algId, signAlgId, null, isVerified));
        JNIUtils.WCSP_LOG_D("WCSP_TS_VerifyValidity OUT isVerified[{}]", isVerified[0]);
        return isVerified[0] == 1;
    }

    /**
     * 验证时间戳回应包
     *
     * @param tsResponse         回应包
     * @param digestAlgorithm    摘要算法(使用ALGORITHM_SM3,否则出错)
     * @param signatureAlgorithm 签名算法(使用ALGORITHM_SM2,否则出错)
     * @param tsCert             时间戳服务器的证书
     * @return true,签名包校验正确;
     * false,签名包校验错误.
     * @throws InvalidParameterException 参数不合法
     * @throws WCSPException             其它平台内部错误
     */
    public boolean verifyTSValidity(byte[] tsResponse, String digestAlgorithm, String signatureAlgorithm, byte tsCert[]) throws InvalidParameterException, WCSPException {
        // In this overload the certificate is mandatory and must be non-empty, on top of the
        // checks made by the three-argument form.
        if (null == tsResponse || tsResponse.length < 1 || null == digestAlgorithm || digestAlgorithm.isEmpty() || null == signatureAlgorithm || signatureAlgorithm.isEmpty() || null == tsCert || tsCert.length < 1) {
            throw new IllegalArgumentException("Argument \"tsResponse\" or \"digestAlgorithm\" or \"signatureAlgorithm\" or \"tsCert\" is null");
        }
        int algId;
        int signAlgId;
        switch (digestAlgorithm) {
            case ALGORITHM_SM3:
                algId = 0;
                break;
            default:
                throw new InvalidParameterException("Invalid algorithm: " + digestAlgorithm);
        }
        switch (signatureAlgorithm) {
            case ALGORITHM_SM2:
                signAlgId = 1;
                break;
            default:
                throw new InvalidParameterException("Invalid algorithm: " + signatureAlgorithm);
        }
        int isVerified[] = new int[1];
        JNIUtils.WCSP_LOG_D("WCSP_TS_VerifyValidity IN hTsService[{}{}] timestampResponse[{}] digestAlgorithm[{}] signAlgorithm[{}] tsaCert[{}]", "0x", handle(), tsResponse, digestAlgorithm, signatureAlgorithm, tsCert);
        // Same native call as the other overload, but with the caller's certificate in place of
        // null.
        JNIUtils.WCSP_CHECK("WCSP_TS_VerifyValidity",TimestampServiceJNI.wcsp_TS_VerifyValidity(handle(), tsResponse, algId, signAlgId, tsCert, isVerified));
        JNIUtils.WCSP_LOG_D("WCSP_TS_VerifyValidity OUT isVerified[{}]", isVerified[0]);
        return isVerified[0] == 1;
    }

    /**
     * 从时间戳回应包中获取时间戳签发者证书信息及时间戳时间。
     *
     * @param tsResponse 时间戳回应包
     * @return 时间戳信息
     * @throws WCSPException 其它平台内错误
     */
    public TSInfoHolder getTSInfo(byte[] tsResponse) throws WCSPException {
        if (null == tsResponse || tsResponse.length < 1) {
            throw new IllegalArgumentException("Argument \"tsResponse\" is null");
        }
        // Two out arrays, one for the issuer name bytes and one for the raw time bytes.
        byte[] issuerName[] = new byte[1][];
        byte[] time[] = new byte[1][];
        JNIUtils.WCSP_LOG_D("WCSP_TS_GetInfo IN hTsService[{}{}] timestampResponse[{}]", "0x", handle(), tsResponse);
        JNIUtils.WCSP_CHECK("WCSP_TS_GetInfo",TimestampServiceJNI.wcsp_TS_GetInfo(handle(), tsResponse, issuerName, time));
        // The first four time bytes are read as a little-endian signed int of epoch seconds; bytes
        // {0x00,0xE1,0xF5,0x05} give 0x05F5E100 = 100000000 seconds. Fewer than four bytes throw
        // ArrayIndexOutOfBoundsException.
        Instant timeRes = Instant.ofEpochSecond(bytesToInt(time[0]));
        // new String without a charset decodes with the platform default charset, and the same
        // decoding is used for the returned name.
        JNIUtils.WCSP_LOG_D("WCSP_TS_GetInfo OUT issuerName[{}] time[{}]", new String(issuerName[0]), timeRes);
        return new TSInfoHolder(new String(issuerName[0]), timeRes);
    }

    /**
     * 获取时间戳回应包中若干项内容
     *
     * @param tsResponse 时间戳回应包
     * @param itemNumber 内容序号
     * @return 具体内容值，key分别为： <br>
     *         <ul>
     *         <li>{@link TimestampService#TIME_OF_STAMP} 类型{@link Instant}签发时间戳</li>
     *         <li>{@link TimestampService#CN_OF_TSSIGNER} 类型{@link String} 回应包中的签发者主题CN</li>
     *         <li>{@link TimestampService#ORINGINAL_DATA} 类型{@code byte[]} 原文</li>
     *         <li>{@link TimestampService#CERT_OF_TSSERVER} 类型{@code byte[]} 回应包中签名服务器证书</li>
     *         <li>{@link TimestampService#CERTCHAIN_OF_TSSERVER} 类型{@code byte[]} 回应包中签名服务器证书链</li>
     *         <li>{@link TimestampService#SOURCE_OF_TIME} 类型{@code byte[]} 时间戳的来源</li>
     *         </ul>
     * @throws WCSPException 其它平台内错误
     */
    public Object getTSDetail(byte[] tsResponse, int itemNumber) throws WCSPException {
        // itemNumber is not range-checked here; any number reaches native code, and only
        // WCSP_CHECK can reject it.
        if (null == tsResponse || tsResponse.length < 1) {
            throw new IllegalArgumentException("Argument \"tsResponse\" is null");
        }
        byte[] itemValue[] = new byte[1][];
        JNIUtils.WCSP_LOG_D("WCSP_TS_GetDetail IN hTsService[{}{}] timestampResponse[{}]", "0x", handle(), tsResponse);
        JNIUtils.WCSP_CHECK("WCSP_TS_GetDetail",TimestampServiceJNI.wcsp_TS_GetDetail(handle(), tsResponse, itemNumber, itemValue));
        Object resultValue;
        // The same item number picks the conversion: time becomes an Instant, precision and
        // response type become a boxed Integer, subject fields become Strings, and the rest stay
        // raw bytes.
        switch (itemNumber) {
            case TIME_OF_STAMP:
                // Decoded like the time in getTSInfo, as four little-endian bytes of epoch
                // seconds.
                resultValue = Instant.ofEpochSecond(bytesToInt(itemValue[0]));
                JNIUtils.WCSP_LOG_D("WCSP_TS_GetDetail OUT TIME_OF_STAMP[{}] ", resultValue);
                break;
            case CN_OF_TSSIGNER:
                resultValue = new String(itemValue[0]);
                JNIUtils.WCSP_LOG_D("WCSP_TS_GetDetail OUT CN_OF_TSSIGNER[{}] ", resultValue);
                break;
            case ORINGINAL_DATA:
                resultValue = itemValue[0];
                JNIUtils.WCSP_LOG_D("WCSP_TS_GetDetail OUT ORINGINAL_DATA[{}] ", resultValue);
                break;
            case CERT_OF_TSSERVER:
                resultValue = itemValue[0];
                JNIUtils.WCSP_LOG_D("WCSP_TS_GetDetail OUT CERT_OF_TSSERVER[{}] ", resultValue);
                break;
            case CERTCHAIN_OF_TSSERVER:
                resultValue = itemValue[0];
                JNIUtils.WCSP_LOG_D("WCSP_TS_GetDetail OUT CERTCHAIN_OF_TSSERVER[{}] ", resultValue);
                break;
            case SOURCE_OF_TIME:
                resultValue = itemValue[0];
                JNIUtils.WCSP_LOG_D("WCSP_TS_GetDetail OUT SOURCE_OF_TIME[{}] ", resultValue);
                break;
            case TIME_PRECISION:
                // Returned as an Integer built from the first four bytes, not as an Instant.
                resultValue = bytesToInt(itemValue[0]);
                JNIUtils.WCSP_LOG_D("WCSP_TS_GetDetail OUT TIME_PRECISION[{}] ", resultValue);
                break;
            case RESPONSE_TYPE:
                resultValue = bytesToInt(itemValue[0]);
                JNIUtils.WCSP_LOG_D("WCSP_TS_GetDetail OUT RESPONSE_TYPE[{}] ", resultValue);
                break;
            case SUBJECT_COUNTRY_OF_TSSIGNER:
                resultValue = new String(itemValue[0]);
                JNIUtils.WCSP_LOG_D("WCSP_TS_GetDetail OUT SUBJECT_COUNTRY_OF_TSSIGNER[{}] ", resultValue);
                break;
            case SUBJECT_ORGNIZATION_OF_TSSIGNER:
                resultValue = new String(itemValue[0]);
                JNIUtils.WCSP_LOG_D("WCSP_TS_GetDetail OUT SUBJECT_ORGNIZATION_OF_TSSIGNER[{}] ", resultValue);
                break;
            case SUBJECT_CITY_OF_TSSIGNER:
                resultValue = new String(itemValue[0]);
                JNIUtils.WCSP_LOG_D("WCSP_TS_GetDetail OUT SUBJECT_CITY_OF_TSSIGNER[{}] ", resultValue);
                break;
            case SUBJECT_EMAIL_OF_TSSIGNER:
                resultValue =  new String(itemValue[0]);
                JNIUtils.WCSP_LOG_D("WCSP_TS_GetDetail OUT SUBJECT_EMAIL_OF_TSSIGNER[{}] ", resultValue);
                break;
            // Item numbers outside the known constants return the raw bytes unchanged and are not
            // logged.
            default:
                resultValue = itemValue[0];
        }
        return resultValue;
    }

    /**
     * Private, so instances come only from the getInstance factories; the 5 and the service type
     * string go straight to ServiceImpl.
     */
    private TimestampService(final PlatformImpl platform) throws WCSPException {
        super(5, SERVICE_TYPE_TIMESTAMP, platform);
    }

    /**
     * 按小端序将前4个字节转换为int
     */
    private static int bytesToInt(byte[] bytes) {

        // Only bytes 0 to 3 are read; any later bytes are ignored.
        int number = 0;

        for (int i = 0; i < 4; i++) {

            // Masking with 0xFF stops sign extension, so a byte of -1 contributes 255 rather than
            // -1. Each byte lands in its own 8-bit slot, so += acts as OR: {0x01,0x02,0x00,0x00}
            // gives 1 + (2 << 8) = 513. A top byte of 0x80 or more sets the sign bit and yields a
            // negative int.
            number += (bytes[i] & 0xFF) << (i * 8);

        }

        return number;

    }
}
