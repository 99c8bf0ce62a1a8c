package cn.com.brineza.wcspsdk;

import cn.com.brineza.wcspsdk.impl.PlatformImpl;

import java.util.Map;

/**
 * 密码应用服务平台
 *
 * <p>
 * CryptoServicePlatform实例用于获得存取所使用密码服务所需要的密钥、证书等信息。
 * </p>
 *
 */

public interface CryptoServicePlatform {
    /**
     * Init()参数名：url
     */
    public static final String INIT_PARAM_URL = "url";
    /**
     * Init()参数名：httpProtocol
     */
    public static final String INIT_PARAM_HTTP_PROTOCOL = "httpProtocol";
    /**
     * Init()参数名：workdir
     */
    public static final String INIT_PARAM_WORKDIR = "workdir";
    /**
     * Init()参数名：caCertData
     */
    public static final String INIT_PARAM_CACERTDATA = "caCertData";
    /**
     * Init()参数名：caCertFile
     */
    public static final String INIT_PARAM_CACERTFILE = "caCertFile";
    /**
     * Init()参数名：cosvcLocalType
     */
    public static final String INIT_PARAM_COSVC_LOCAL_TYPE = "cosvcLocalType";
    /**
     * Init()参数名：cosvcLocalPIN
     */
    public static final String INIT_PARAM_COSVC_LOCAL_PIN = "cosvcLocalPIN";
    /**
     * Init()参数名：hsmIP
     */
    public static final String INIT_PARAM_HSM_IP = "hsmIP";
    /**
     * Init()参数名：hsmPort
     */
    public static final String INIT_PARAM_HSM_PORT = "hsmPort";
    /**
     * Init()参数名：transLogOn
     */
    public static final String INIT_PARAM_TRANS_LOG_ON = "transLogOn";
    /**
     * Init()参数名：androidPackage
     */
    public static final String INIT_PARAM_ANDROID_PACKAGE = "androidPackage";
    /**
     * Init()参数名：cfgFile
     */
    public static final String INIT_PARAM_CFGFILE = "cfgFile";
    /**
     * Init()参数值：WSTSCM
     */
    public static final String COSVC_LOCAL_TYPE_WSTSCM = "WSTSCM";
    /**
     * Init()参数值：SKF
     */
    public static final String COSVC_LOCAL_TYPE_SKF = "SKF";
    /**
     * Init()参数值：SDF
     */
    public static final String COSVC_LOCAL_TYPE_SDF = "SDF";

    /**
     * 返回密码应用服务平台.
     *
     * @return 返回密码应用服务平台
     */
    public static CryptoServicePlatform getInstance() {
        return PlatformImpl.getInstance();
    }

    /**
     * 密码应用服务平台初始化.
     *
     * <p>
     * 密码应用服务平台在被使用前需进行初始化，未经过初始化的密码应用服务平台无法正常使用。
     * </p>
     *
     * <p>
     * 密码应用服务平台初始化完成后，方法tenantId()、appId()将可使用。
     * </p>
     *
     * @param tenantId 租户ID
     * @param appId    应用ID
     * @param initParams 用于密码应用服务平台初始化的参数
     * @throws InvalidParameterException 参数不合法
     * @throws WCSPException             操作出错
     */
    public abstract void init(String tenantId, String appId, Map<String, Object> initParams) throws InvalidParameterException, WCSPException;

    /**
     * 密码应用服务平台释放.
     */
    public abstract void finalize();

    /**
     * 对应用服务平台进行授权并获得相应密码服务（CryptoService）实例的使用权限。
     *
     * @param authparam 验证信息描述
     * @throws InvalidParameterException 参数不合法
     * @throws WCSPException             操作出错
     */
    public abstract void authorize(AuthParameterSpec authparam) throws InvalidParameterException, WCSPException;

    /**
     * 返回租户ID.
     *
     * <p>
     * CryptoServicePlatform、CryptoService实例有关的资源均于租户绑定。
     * </p>
     *
     * @return 租户ID
     */
    public abstract String tenantId();

    /**
     * 返回应用ID
     *
     * <p>
     * CryptoServicePlatform、CryptoService实例有关的资源均于应用绑定。
     * </p>
     *
     * @return 应用ID
     */

    public abstract String appId();
}
