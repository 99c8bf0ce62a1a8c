package cn.com.brineza.wcspsdk.typicalservice;

import cn.com.brineza.wcspsdk.AuthAppUserParameterSpec;
import cn.com.brineza.wcspsdk.AuthSecretParameterSpec;
import cn.com.brineza.wcspsdk.CryptoService;
import cn.com.brineza.wcspsdk.CryptoServicePlatform;
import cn.com.brineza.wcspsdk.InvalidParameterException;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.km.KMService;
import cn.com.brineza.wcspsdk.baseservice.km.KeyNoUpdateStrategySpec;
import cn.com.brineza.wcspsdk.impl.PlatformImpl;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * 密钥生成服务
 * <p>
 * 本服务为密钥相关的一些典型模式的封装，提供生成对称密钥等操作。
 */
public class KeyGenerateService implements CryptoService {
    /**
     * <p>
     * 密钥生成服务类型标识
     */
    public static final String SERVICE_TYPE_KEYGENERATE = "KeyGenerate";

    /**
     * 创建服务组件
     *
     * @param platform WCSP平台
     * @return 服务组件
     * @throws WCSPException 异常
     */
    public static KeyGenerateService getInstance(CryptoServicePlatform platform) throws WCSPException {
        // A null platform fails the instanceof check and is reported as
        // UnsupportedOperationException.
        if (platform instanceof PlatformImpl) {
            KeyGenerateService service = new KeyGenerateService((PlatformImpl) platform);
            service.init();
            return service;
        } else {
            throw new UnsupportedOperationException("Unsupport CryptoServicePlatform");
        }
    }

    /**
     * 创建服务组件，本方法等价于调用
     * {@code PlatformImpl.getInstance().init(tenantId, appId, params).authorize(authSecretParameterSpec)}
     *
     * @param tenantId 租户ID
     * @param appId    应用ID
     * @param params   平台初始化参数
     * @param secret   授权密钥
     * @return 服务组件
     * @throws WCSPException 异常
     * @see PlatformImpl
     */
    public static KeyGenerateService getInstance(String tenantId, String appId, Map<String, Object> params,
                                                 String secret) throws InvalidParameterException, WCSPException {
        // 1. 创建平台
        PlatformImpl platform = PlatformImpl.getInstance();
        // 2. 初始化平台
        platform.init(tenantId, appId, params);
        // 3. 授权平台
        AuthSecretParameterSpec authSecretParameterSpec = new AuthSecretParameterSpec.Builder()
                .setSecret(secret).build();
        // The platform must be authorized before the service is created, because init below
        // obtains a KMService from it.
        platform.authorize(authSecretParameterSpec);
        // 4. 创建服务组件
        KeyGenerateService service = new KeyGenerateService(platform);
        service.init();
        return service;
    }

    /**
     * 创建服务组件，本方法等价于调用
     * {@code PlatformImpl.getInstance().init(tenantId, appId, params).authorize(authAppUserParameterSpec)}
     *
     * @param tenantId 租户ID
     * @param appId    应用ID
     * @param params   平台初始化参数
     * @param userId   认证用户名
     * @param authCode 认证密码
     * @return 服务组件
     * @throws WCSPException 异常
     * @see PlatformImpl
     */
    public static KeyGenerateService getInstance(String tenantId, String appId, Map<String, Object> params,
                                                 String userId, String authCode) throws InvalidParameterException, WCSPException {
        // 1. 创建平台
        PlatformImpl platform = PlatformImpl.getInstance();
        // 2. 初始化平台
        platform.init(tenantId, appId, params);
        // 3. 授权平台
        AuthAppUserParameterSpec authAppUserParameterSpec = new AuthAppUserParameterSpec.Builder()
                .setAuthCode(userId, authCode)
                .build();
        // Same sequence as the secret-based overload, but it authorizes with a user ID and auth
        // code.
        platform.authorize(authAppUserParameterSpec);
        // 4. 创建服务组件
        KeyGenerateService service = new KeyGenerateService(platform);
        service.init();
        return service;
    }


    /**
     * 创建服务组件，本方法为 {@link #getInstance(String, String, Map, String)} 简化的版本。
     *
     * @param tenantId 租户ID
     * @param appId    应用ID
     * @param secret   授权密钥
     * @param cfgFile  平台初始化参数cfgFile文件路径
     * @return 服务组件
     * @throws WCSPException 异常
     */
    public static KeyGenerateService getInstance(String tenantId, String appId, String secret,
                                                 String cfgFile) throws InvalidParameterException, WCSPException {
        // Only the "cfgFile" key is set. Everything else follows the Map-based overload.
        Map<String, Object> InitParams = new HashMap<>();
        InitParams.put("cfgFile", cfgFile);

        return getInstance(tenantId, appId, InitParams, secret);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init(Object... args) throws WCSPException {
        // init is idempotent. The KMService is created and initialised once, and later calls reuse
        // it.
        if (null == kmService) {
            kmService = KMService.getInstance(platform);
            kmService.init();
        }
    }

    /**
     * 生成一个对称密钥
     *
     * @return 生成的keyId
     * @throws WCSPException 异常
     */
    public String generateKeyId() throws WCSPException {
        // This guards against use when kmService was never set, because init is the only place
        // that assigns it.
        if (null == kmService) {
            throw new IllegalStateException("Service has not been initialized");
        }
        try {
            // Every call creates a new SM4 key, using the "ENC" argument and a strategy built with
            // no settings, and returns only its keyId.
            return kmService.createSecretKey("SM4", "ENC",
                    null, null,
                    new KeyNoUpdateStrategySpec.Builder().build()
            ).keyId();
        } catch (InvalidParameterException e) {
            // The arguments are fixed, so InvalidParameterException is not expected here. It is
            // rethrown unchecked with the original as the cause.
            throw new RuntimeException("Unexpected exception", e);
        }
    }

    /**
     * 获取服务类型
     *
     * @return 类型标识字符串
     */
    @Override
    public String type() {
        return SERVICE_TYPE_KEYGENERATE;
    }

    /**
     * 获取密码服务密码平台。
     *
     * @return 密码服务平台
     */
    @Override
    public CryptoServicePlatform platform() {
        return this.platform;
    }


    private KeyGenerateService(PlatformImpl platform) {
        this.platform = platform;
    }

    /**
     * Not final, because it is assigned lazily in init rather than in the constructor.
     */
    private KMService kmService = null;
    private final PlatformImpl platform;
}
