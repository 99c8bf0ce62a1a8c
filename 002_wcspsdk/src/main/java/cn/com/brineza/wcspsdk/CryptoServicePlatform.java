/*
 * Defines the entry point that the CA and CO services are built on. getInstance delegates to
 * PlatformImpl, and the services' own getInstance methods accept only a PlatformImpl; any other
 * implementation gets UnsupportedOperationException.
 */
package cn.com.brineza.wcspsdk;

import cn.com.brineza.wcspsdk.impl.PlatformImpl;

import java.util.Map;

public interface CryptoServicePlatform {
    /**
     * Keys for the initParameters map passed to init. Values are typed as Object, so the value
     * type for each key is fixed by the implementation.
     */
    String INIT_PARAM_URL                = "url";
    String INIT_PARAM_HTTP_PROTOCOL      = "httpProtocol";
    String INIT_PARAM_WORKDIR            = "workdir";
    String INIT_PARAM_CACERTDATA         = "caCertData";
    String INIT_PARAM_CACERTFILE         = "caCertFile";
    String INIT_PARAM_HSM_IP             = "hsmIP";
    String INIT_PARAM_HSM_PORT           = "hsmPort";
    String INIT_PARAM_ANDROID_PACKAGE    = "androidPackage";
    String INIT_PARAM_CFGFILE            = "cfgFile";

    static CryptoServicePlatform getInstance() {
        return PlatformImpl.getInstance();
    }

    void init(String tenantID, String appID, Map<String, Object> initParameters) throws InvalidParameterException, WCSPException;

    void finalize();

    void authorize(AuthParameterSpec params) throws InvalidParameterException, WCSPException;

    String tenantId();

    String appId();
}
