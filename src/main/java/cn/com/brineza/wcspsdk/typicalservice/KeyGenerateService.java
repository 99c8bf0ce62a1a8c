/*
 * Provides SM4 key ids from the key-management service and Base64-encoded random IVs from the
 * crypto-operation service, both bound to one PlatformImpl. The factories either wrap a given
 * platform or init and authorize a new one (by secret or by user id and auth code) before
 * constructing. The constructor obtains and initializes both services, verifying the local PIN
 * when the crypto service type is "CO-LOCAL".
 */
package cn.com.brineza.wcspsdk.typicalservice;

import cn.com.brineza.wcspsdk.AuthAppUserParameterSpec;
import cn.com.brineza.wcspsdk.AuthSecretParameterSpec;
import cn.com.brineza.wcspsdk.CryptoService;
import cn.com.brineza.wcspsdk.CryptoServicePlatform;
import cn.com.brineza.wcspsdk.InvalidParameterException;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.co.COService;
import cn.com.brineza.wcspsdk.baseservice.km.KMService;
import cn.com.brineza.wcspsdk.impl.PlatformImpl;
import cn.com.brineza.wcspsdk.util.ConversionUtils;

import java.util.Map;

/**
 * 密钥生成
 */
public class KeyGenerateService implements CryptoService {

    /**
     * Only a PlatformImpl is accepted; init() is called with no arguments, so its
     * InvalidParameterException is treated as unexpected.
     */
    public static KeyGenerateService getInstance(CryptoServicePlatform platform) throws WCSPException {
        if (null == platform) {
            throw new IllegalArgumentException("Argument \"platform\" is null");
        }
        if (platform instanceof PlatformImpl) {
            KeyGenerateService service = new KeyGenerateService((PlatformImpl) platform);
            try {
                service.init();
            } catch (InvalidParameterException e) {
                throw new RuntimeException("Unexpected exception", e);
            }
            return service;
        }
        throw new UnsupportedOperationException("Unsupport CryptoServicePlatform");
    }

    public static KeyGenerateService getInstance(String tenantId, String appId, Map<String, Object> params,
                                                 String secret)
            throws InvalidParameterException, WCSPException {
        PlatformImpl platform = PlatformImpl.getInstance();
        // The platform is initialized and then authorized before the constructor fetches services
        // from it.
        platform.init(tenantId, appId, params);
        platform.authorize(new AuthSecretParameterSpec.Builder().setSecret(secret).build());
        KeyGenerateService service = new KeyGenerateService(platform);
        service.init();
        return service;
    }

    public static KeyGenerateService getInstance(String tenantId, String appId, Map<String, Object> params,
                                                 String userId, String authCode)
            throws InvalidParameterException, WCSPException {
        PlatformImpl platform = PlatformImpl.getInstance();
        platform.init(tenantId, appId, params);
        // Same steps as the secret-based factory, but authorization uses a user id and auth code.
        platform.authorize(new AuthAppUserParameterSpec.Builder().setAuthCode(userId, authCode).build());
        KeyGenerateService service = new KeyGenerateService(platform);
        service.init();
        return service;
    }

    @Override
    public void init(Object... args) throws InvalidParameterException {
        // Null or empty arguments pass; any argument at all is rejected.
        if (null != args && args.length > 0) throw new InvalidParameterException("Invalid initialization parameters");
    }

    public String generateKeyId() throws WCSPException {
        if (null == this.kmService) {
            throw new IllegalStateException("Service has not been initialized");
        }
        try {
            // The algorithm is fixed to "SM4" and the other two arguments are null, so an
            // InvalidParameterException is rethrown as unexpected; only the new key's id is
            // returned.
            return this.kmService.createSecretKey("SM4", null, null).keyId();
        } catch (InvalidParameterException e) {
            throw new RuntimeException("Unexpected exception", e);
        }
    }

    public String generateIV() throws WCSPException {
        if (null == this.coService) {
            throw new IllegalStateException("Service has not been initialized");
        }
        // The result is 16 random bytes as Base64, which is 24 characters: six 4-character groups,
        // the last padded with "==".
        return ConversionUtils.Data.toBase64String(coService.generateRandom(16));
    }

    @Override
    public String type() {
        // Matches SERVICE_TYPE_KEYGENERATE.
        return "KeyGenerate";
    }

    @Override
    public CryptoServicePlatform platform() {
        return platform;
    }

    private final PlatformImpl platform;
    private final KMService kmService;
    private final COService coService;

    private KeyGenerateService(PlatformImpl platform) throws WCSPException {
        this.platform = platform;
        this.kmService = KMService.getInstance(platform);
        this.kmService.init();
        this.coService = COService.getInstance(platform);
        this.coService.init();
        // The PIN is verified only for the "CO-LOCAL" crypto service type; other types skip it.
        if (coService.type().equals("CO-LOCAL")) {
            this.coService.verifyPIN(platform.cosvcLocalPIN());
        }
    }

    public static final String SERVICE_TYPE_KEYGENERATE = "KeyGenerate";
}
