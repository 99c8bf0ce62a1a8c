package cn.com.brineza.wcspsdk.typicalservice;

import cn.com.brineza.wcspsdk.AuthAppUserParameterSpec;
import cn.com.brineza.wcspsdk.AuthSecretParameterSpec;
import cn.com.brineza.wcspsdk.CryptoService;
import cn.com.brineza.wcspsdk.CryptoServicePlatform;
import cn.com.brineza.wcspsdk.InvalidKeyException;
import cn.com.brineza.wcspsdk.InvalidParameterException;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.co.COService;
import cn.com.brineza.wcspsdk.baseservice.co.IVParameterSpec;
import cn.com.brineza.wcspsdk.baseservice.co.Mac;
import cn.com.brineza.wcspsdk.baseservice.co.ShortDataMac;
import cn.com.brineza.wcspsdk.baseservice.km.KMSecretKey;
import cn.com.brineza.wcspsdk.baseservice.km.KMService;
import cn.com.brineza.wcspsdk.impl.PlatformImpl;
import cn.com.brineza.wcspsdk.impl.base.Utils;
import cn.com.brineza.wcspsdk.util.ConversionUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;

/**
 * 日志防篡改算法密码服务
 */
public class RecordSecurityService implements CryptoService {

    /**
     * 加解密服务类型标识
     */
    public static final String SERVICE_TYPE_RECORDSECURITY = "RecordSecurity";

    /**
     * 预置的日志防篡改密钥的别名
     */
    private static final String PRESET_KEY_ALIAS = "TEMPLATE_LOG_PROTECT_KEY";

    /**
     * 获取日志防篡改密码服务实例
     * <p>
     * 采用预置访问密钥：TEMPLATE_LOG_PROTECT_KEY
     *
     * @param platform WESTONEWCSP加解密平台实例
     * @return 日志防篡改密码服务实例
     * @throws IllegalArgumentException      如果 {@code platform} 为 {@code null}
     * @throws UnsupportedOperationException 如果 {@code platform} 类型不受支持
     * @throws WCSPException                 WESTONEWCSP异常
     */
    public static RecordSecurityService getInstance(CryptoServicePlatform platform) throws WCSPException {
        return getInstance(platform, null, null);
    }


    /**
     * 日志防篡改密码服务实例
     * <p>
     * 采用现有访问密钥
     *
     * @param platform WESTONEWCSP加解密平台实例
     * @param keyId    密码服务访问密钥ID
     * @return 日志防篡改密码服务实例
     * @throws IllegalArgumentException      如果 {@code platform} 为 {@code null}
     * @throws UnsupportedOperationException 如果 {@code platform} 类型不受支持
     * @throws WCSPException                 WESTONEWCSP异常
     */
    public static RecordSecurityService getInstance(CryptoServicePlatform platform, String keyId) throws WCSPException {
        return getInstance(platform, keyId, null);
    }


    /**
     * 日志防篡改密码服务实例
     * <p>
     * 采用指定访问密钥及初始向量
     *
     * @param platform WESTONEWCSP加解密平台实例
     * @param keyId    密码服务访问密钥ID
     * @param iv       {@code base64} 编码的初始向量
     * @return 日志防篡改密码服务实例
     * @throws IllegalArgumentException      如果 {@code platform} 为 {@code null}
     * @throws UnsupportedOperationException 如果 {@code platform} 类型不受支持
     * @throws WCSPException                 WESTONEWCSP异常
     */
    public static RecordSecurityService getInstance(
            CryptoServicePlatform platform,
            String keyId, String iv) throws WCSPException {
        if (null == platform) {
            throw new IllegalArgumentException("Argument \"platform\" is null");
        }

        if (platform instanceof PlatformImpl) {
            RecordSecurityService recordSecurityService = new RecordSecurityService((PlatformImpl) platform);
            try {
                recordSecurityService.init(keyId, iv);
            } catch (InvalidParameterException e) {
                throw new RuntimeException("Unexpected exception", e);
            }
            return recordSecurityService;
        } else {
            throw new UnsupportedOperationException("Unsupport CryptoServicePlatform");
        }
    }


    /**
     * 获取日志防篡改密码服务实例
     * <p>
     * 采用预置访问密钥：TEMPLATE_LOG_PROTECT_KEY
     *
     * @param tenantId    租户ID
     * @param appId       应用ID
     * @param params      平台初始化参数
     * @param secret      鉴证密钥
     * @return 日志防篡改密码服务实例
     * @throws InvalidParameterException 如果参数无效
     * @throws WCSPException             WESTONEWCSP异常
     */
    public static RecordSecurityService getInstance(
            String tenantId, String appId, Map<String, Object> params,
            String secret
    ) throws InvalidParameterException, WCSPException {
        return getInstance(tenantId, appId, params, secret, null, null);
    }


    /**
     * 获取日志防篡改密码服务实例
     * <p>
     * 采用现有访问密钥
     *
     * @param tenantId    租户ID
     * @param appId       应用ID
     * @param params      平台初始化参数
     * @param secret      鉴证密钥
     * @param keyId       密码服务访问密钥ID
     * @return 日志防篡改密码服务实例
     * @throws InvalidParameterException 如果参数无效
     * @throws WCSPException             WESTONEWCSP异常
     */
    public static RecordSecurityService getInstance(
            String tenantId, String appId, Map<String, Object> params,
            String secret, String keyId
    ) throws InvalidParameterException, WCSPException {
        return getInstance(tenantId, appId, params, secret, keyId, null);
    }


    /**
     * 获取日志防篡改密码服务实例
     * <p>
     * 采用现有访问密钥
     *
     * @param tenantId    租户ID
     * @param appId       应用ID
     * @param params      平台初始化参数
     * @param secret      鉴证密钥
     * @param keyId       密码服务访问密钥ID
     * @param iv          {@code base64} 编码的初始向量
     * @return 日志防篡改密码服务实例
     * @throws InvalidParameterException 如果参数无效
     * @throws WCSPException             WESTONEWCSP异常
     */
    public static RecordSecurityService getInstance(
            String tenantId, String appId, Map<String, Object> params,
            String secret, String keyId, String iv
    ) throws InvalidParameterException, WCSPException {
        PlatformImpl platform = PlatformImpl.getInstance();
        platform.init(tenantId, appId, params);
        platform.authorize(new AuthSecretParameterSpec.Builder().setSecret(secret).build());
        RecordSecurityService recordSecurityService = new RecordSecurityService(platform);
        recordSecurityService.init(keyId, iv);
        return recordSecurityService;
    }


    /**
     * 获取日志防篡改密码服务实例
     * <p>
     * 采用现有访问密钥，以应用用户身份鉴权
     *
     * @param tenantId    租户ID
     * @param appId       应用ID
     * @param params      平台初始化参数
     * @param userId     用户ID
     * @param authCode    鉴证码
     * @param keyId       密码服务访问密钥ID
     * @param iv          {@code base64} 编码的初始向量
     * @return 日志防篡改密码服务实例
     * @throws InvalidParameterException 如果参数无效
     * @throws WCSPException             WESTONEWCSP异常
     */
    public static RecordSecurityService getInstance(
            String tenantId, String appId, Map<String, Object> params,
            String userId, String authCode, String keyId, String iv
    ) throws InvalidParameterException, WCSPException {
        PlatformImpl platform = PlatformImpl.getInstance();
        platform.init(tenantId, appId, params);
        platform.authorize(new AuthAppUserParameterSpec.Builder().setAuthCode(userId, authCode).build());
        RecordSecurityService recordSecurityService = new RecordSecurityService(platform);
        recordSecurityService.init(keyId, iv);
        return recordSecurityService;
    }


    /**
     * 日志防篡改密码服务初始化
     * <p>
     * 未指定密钥ID时采用“KeyAlias=TEMPLATE_LOG_PROTECT_KEY“的预置密钥。<br>
     * 未指定 IV 时为全零 16 字节。
     *
     * @param keyIdAndIv 密钥ID及 {@code base64} 编码的初始向量，均可省略
     * @throws InvalidParameterException 如果参数多于两个<br>
     *                                   如果 {@code keyId} 或 {@code iv} 不是字符串
     * @throws WCSPException             WESTONEWCSP异常
     */
    @Override
    public void init(Object... keyIdAndIv) throws InvalidParameterException, WCSPException {
        if (null != keyIdAndIv && keyIdAndIv.length > 0) {
            if (keyIdAndIv.length > 2) {
                throw new InvalidParameterException("Invalid initialization parameters");
            }

            if (null != keyIdAndIv[0]) {
                if (!(keyIdAndIv[0] instanceof String)) {
                    throw new InvalidParameterException("Invalid parameter: keyId");
                }
                this.keyId = (String) keyIdAndIv[0];
            }

            if (keyIdAndIv.length > 1 && null != keyIdAndIv[1]) {
                if (!(keyIdAndIv[1] instanceof String)) {
                    throw new InvalidParameterException("Invalid parameter: iv");
                }
                this.iv = ConversionUtils.Data.fromBase64String((String) keyIdAndIv[1]);
            }
        }

        KMService kmService = KMService.getInstance(this.platform);
        kmService.init();

        if (null != keyId && !keyId.isEmpty()) {
            this.kmSecretKey = kmService.getSecretKey(keyId);
        } else {
            this.kmSecretKey = kmService.getSecretKey("KeyAlias", PRESET_KEY_ALIAS);
        }
    }


    /**
     * 拼接各字段后使用日志防篡改密钥计算 SM4 MAC
     *
     * @param fields 一条记录的各字段
     * @return {@code base64} 编码的防篡改密码
     * @throws IllegalArgumentException 参数为空，或长度不足
     * @throws WCSPException            WESTONEWCSP异常
     */
    public String calculateMAC(String... fields) throws WCSPException {
        if (null == fields || fields.length < 1) {
            throw new IllegalArgumentException("Argument \"fields\" is null");
        }

        byte[] fieldsData = new byte[0];

        for (String field : fields) {
            fieldsData = Utils.arrayConcatenate(fieldsData, ConversionUtils.Data.fromUTF8String(field));
        }

        // 短数据一次性计算，长数据使用流式 MAC
        if (fieldsData.length < 4096) {
            try (ShortDataMac shortDataMac = this.coService.getShortDataMac(
                    this.kmSecretKey, "SM4_MAC", new IVParameterSpec(this.iv))
            ) {
                return ConversionUtils.Data.toBase64String(shortDataMac.mac(fieldsData));
            } catch (InvalidParameterException | InvalidKeyException e) {
                throw new RuntimeException("Unexpected exception", e);
            }
        } else {
            try (Mac coMac = this.coService.getMac(this.kmSecretKey, "SM4_MAC", new IVParameterSpec(this.iv))) {
                return ConversionUtils.Data.toBase64String(coMac.doFinal(fieldsData));
            } catch (InvalidParameterException | InvalidKeyException e) {
                throw new RuntimeException("Unexpected exception", e);
            }
        }
    }


    /**
     * 验证一条记录的防篡改密码
     *
     * @param macString      {@code base64} 编码的 MAC 数据字符串
     * @param checkedStrings 待验证记录的各字段
     * @return 验证结果，{@code true} 表示验证成功
     * @throws NullPointerException     如果 {@code macString} 为 {@code null}
     * @throws IllegalArgumentException 参数为空
     * @throws WCSPException            WESTONEWCSP异常
     */
    public boolean verifyMAC(String macString, String... checkedStrings) throws WCSPException {
        return macEquals(macString, calculateMAC(checkedStrings));
    }


    /**
     * 逐条拼接各字段后使用日志防篡改密钥计算 SM4 MAC
     *
     * @param records 待计算记录
     * @return {@code base64} 编码的逐条计算的防篡改密码；{@code records} 为空时返回空数组
     * @throws WCSPException WESTONEWCSP异常
     */
    public String[] calculateMAC(String[][] records) throws WCSPException {
        if (null == records || records.length == 0) {
            return new String[0];
        }

        byte[][] recordDatas = new byte[records.length][];

        for (int i = 0; i < records.length; i++) {
            recordDatas[i] = new byte[0];
            for (String field : records[i]) {
                recordDatas[i] = Utils.arrayConcatenate(recordDatas[i], ConversionUtils.Data.fromUTF8String(field));
            }
        }

        byte[][] macDatas;

        try (ShortDataMac shortDataMac = this.coService.getShortDataMac(
                this.kmSecretKey, "SM4_MAC", new IVParameterSpec(this.iv))
        ) {
            macDatas = shortDataMac.mac(recordDatas);
        } catch (InvalidParameterException | InvalidKeyException e) {
            throw new RuntimeException("Unexpected exception", e);
        }

        String[] macStrings = new String[macDatas.length];

        for (int i = 0; i < macDatas.length; i++) {
            macStrings[i] = ConversionUtils.Data.toBase64String(macDatas[i]);
        }

        return macStrings;
    }


    /**
     * 验证逐条计算的防篡改密码
     *
     * @param macStrings 逐条计算的防篡改密码
     * @param records    待验证记录
     * @return 验证结果
     * @throws WCSPException WESTONEWCSP异常
     */
    public boolean[] verifyMAC(String[] macStrings, String[][] records) throws WCSPException {
        String[] newMacStrings = calculateMAC(records);

        boolean[] results = new boolean[macStrings.length];

        for (int i = 0; i < macStrings.length; i++) {
            results[i] = macEquals(macStrings[i], newMacStrings[i]);
        }

        return results;
    }


    private static boolean macEquals(String expected, String actual) {
        byte[] expectedBytes = expected.getBytes(StandardCharsets.UTF_8);
        if (null == actual) {
            return false;
        }
        return MessageDigest.isEqual(expectedBytes, actual.getBytes(StandardCharsets.UTF_8));
    }


    /**
     * 获取日志防篡改密码服务访问密钥ID
     *
     * @return 密码服务访问密钥ID
     */
    public String keyId() {
        return this.keyId;
    }


    /**
     * 获取日志防篡改密码服务初始向量
     *
     * @return {@code base64} 编码的初始向量
     */
    public String iv() {
        return ConversionUtils.Data.toBase64String(this.iv);
    }


    /**
     * 获取日志防篡改密码服务类型标识
     *
     * @return 密码服务类型标识
     * @see #SERVICE_TYPE_RECORDSECURITY
     */
    @Override
    public String type() {
        return SERVICE_TYPE_RECORDSECURITY;
    }


    /**
     * 获取本实例绑定的加解密平台实例
     *
     * @return 加解密平台实例
     */
    @Override
    public CryptoServicePlatform platform() {
        return this.platform;
    }


    private RecordSecurityService(PlatformImpl platform) throws WCSPException {
        this.platform = platform;
        this.coService = COService.getInstance(platform);
        this.coService.init();

        // 本地密码模块需先以 cosvcLocalPIN 登录（默认为出厂 PIN）
        if (this.coService.type().equals("CO-LOCAL")) {
            this.coService.verifyPIN(platform.cosvcLocalPIN());
        }
    }


    private String keyId = null;

    private byte[] iv = new byte[16];
    private KMSecretKey kmSecretKey = null;

    private final PlatformImpl platform;

    private final COService coService;
}
