/*
 * Encrypts short UTF-8 text for a named recipient with a per-recipient SM4 key held by the key
 * management service, and decrypts the resulting Base64 messages. The factory methods prepare and
 * authorize a PlatformImpl. The private constructor then obtains the KM and CO services that
 * encryption and decryption both use. Keys found or created for a recipient are cached in a
 * concurrent map shared by all callers of one instance. A message is a binary header (version,
 * algorithm, key id, IV, ciphertext length) followed by SM4-CBC ciphertext, and decryption
 * dispatches on its first two bytes.
 */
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
import cn.com.brineza.wcspsdk.baseservice.km.KMSecretKey;
import cn.com.brineza.wcspsdk.baseservice.km.KMService;
import cn.com.brineza.wcspsdk.impl.PlatformImpl;
import cn.com.brineza.wcspsdk.util.ConversionUtils;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 *数据加解密服务
 *
 * 基于对称算法的端到端加密解密功能,能传输小，不适合传输大数据，
 */
public class E2EEncryptDataService implements CryptoService {
    /**
     * 服务类型
     */
    public final static String SERVICE_TYPE_E2EENCRYPTSERVICE = "E2EEncrypt";

    /**
     * 获取服务实例
     *
     * @param platform 密码服务平台
     * @return 服务实例
     * @throws WCSPException 初始化实体或发生其他异常时抛出
     */
    public static E2EEncryptDataService getInstance(CryptoServicePlatform platform) throws WCSPException {
        if (null == platform)
            throw new IllegalArgumentException("Argument \"platform\" is null");

        // Only PlatformImpl is supported; any other platform type ends in
        // UnsupportedOperationException rather than a checked exception.
        if (platform instanceof PlatformImpl) {
            E2EEncryptDataService service = new E2EEncryptDataService((PlatformImpl) platform);
            try {
                service.init();
                return service;
            } catch (InvalidParameterException e) {
                // init is called here with no arguments, so its InvalidParameterException cannot
                // occur and is treated as a programming error.
                throw new RuntimeException("Unexpected exception", e);
            }
        }

        throw new UnsupportedOperationException("Unsupport CryptoServicePlatform");
    }

    /**
     * 以平台网络认证方式获取服务实例
     *
     * @param tenantId 租户标识
     * @param appId 应用标识
     * @param params 平台网络参数
     * @param secret 认证密钥
     * @return 服务实例
     * @throws InvalidParameterException 租户标识、应用标识、认证密钥非法时抛出
     * @throws WCSPException 初始化实体或发生其他异常时抛出
     */
    public static E2EEncryptDataService getInstance(String tenantId, String appId, Map<String, Object> params, String secret)
            throws InvalidParameterException, WCSPException {
        // The PlatformImpl is initialized with tenant, app and network parameters and authorized
        // by secret before the service is built, because the constructor obtains and initializes
        // the KM and CO services from this platform.
        PlatformImpl platform = PlatformImpl.getInstance();
        platform.init(tenantId, appId, params);
        platform.authorize(new AuthSecretParameterSpec.Builder()
            .setSecret(secret).build());

        E2EEncryptDataService service = new E2EEncryptDataService(platform);
        service.init();

        return service;
    }

    /**
     * 以平台网络认证方式获取服务实例
     *
     * @param tenantId 租户标识
     * @param appId 应用标识
     * @param params 平台网络参数
     * @param userId  用户名
     * @param authCode 认证码
     * @return 服务实例
     * @throws InvalidParameterException 租户标识、应用标识、用户名、认证码非法时抛出
     * @throws WCSPException 初始化实体或发生其他异常时抛出
     */
    public static E2EEncryptDataService getInstance(String tenantId, String appId, Map<String, Object> params, String userId, String authCode)
            throws InvalidParameterException, WCSPException {
        // Same sequence as the secret-based factory, except the platform is authorized with a user
        // id and authorization code.
        PlatformImpl platform = PlatformImpl.getInstance();
        platform.init(tenantId, appId, params);
        platform.authorize(new AuthAppUserParameterSpec.Builder()
            .setAuthCode(userId, authCode).build());

        E2EEncryptDataService service = new E2EEncryptDataService(platform);
        service.init();

        return service;
    }

    @Override
    public void init(Object... args) throws InvalidParameterException {
        // The service takes no initialization parameters: null or an empty array passes, and any
        // argument is rejected.
        if (null != args && args.length > 0)
            throw new InvalidParameterException("Invalid initialization parameters");
    }

    /** 头部数据长度 */
    private final static byte HEADER_LENGTH = 30;

    /** 版本 */
    private final static byte VERSION = 0x01;

    /** 算法 */
    private final static byte ALGORITHM = 0x01;

    /**
     * 加密数据
     *
     * @param recipientId 数据接收者
     * @param text 待加密的纯文本（长度不超过65519）
     * @return 密文
     * @throws InvalidParameterException 数据接收者、纯文本或密文非法时抛出
     * @throws WCSPException 发生密码服务异常时抛出
     */
    public String encrypt(String recipientId, String text)
            throws InvalidParameterException, WCSPException {
        // Empty strings count as missing, and both cases raise the unchecked
        // IllegalArgumentException, not InvalidParameterException.
        if (null == recipientId || recipientId.isEmpty() || null == text || text.isEmpty())
            throw new IllegalArgumentException("Argument \"reciptentId\" or \"text\" is null");
        // The character count is tested first to reject oversized strings before encoding; the
        // UTF-8 byte count is the binding limit, since multi-byte characters make it larger than
        // the character count.
        if (text.length() > 65519 || text.getBytes(StandardCharsets.UTF_8).length > 65519)
            throw new InvalidParameterException("The plain text is too long");

        // The alias is the service type prefixed to the recipient, e.g. recipient "bob" gives
        // "E2EEncryptbob", so one key serves every message to that recipient.
        final String KEY_ALIAS = SERVICE_TYPE_E2EENCRYPTSERVICE + recipientId;
        // The per-instance cache avoids a KM lookup for recipients this instance has already seen.
        KMSecretKey kmSecretKey = reciptentIdMap.get(recipientId);
        if (null == kmSecretKey) {
            kmSecretKey = kmService.getSecretKey("KeyAlias", KEY_ALIAS);
            // A missing key is created as SM4, and its authority is then updated with the
            // recipient id as the only entry.
            if (!kmSecretKey.exists()) {
                try {
                    kmSecretKey = kmService.createSecretKey("SM4", KEY_ALIAS, null);
                    kmSecretKey.updateKeyAuthority(new String[] {recipientId}, null);
                }
                catch (Exception e) {
                    //判断接收者是否已经进行了覆盖
                    kmSecretKey = kmService.getSecretKey("KeyAlias", KEY_ALIAS);
                    // If creation or authorization failed but the alias now exists, as when
                    // another caller created the key concurrently, that key is used; otherwise the
                    // original failure propagates.
                    if (!kmSecretKey.exists())
                        throw e;
                }
            }
            // putIfAbsent keeps the first key cached for the recipient; when another thread cached
            // one first, its key is used instead, so all callers of this instance share one key.
            KMSecretKey kmSecretKeyOld = reciptentIdMap.putIfAbsent(recipientId, kmSecretKey);
            if (null != kmSecretKeyOld)
                kmSecretKey = kmSecretKeyOld;
        }

        // A fresh 16-byte random IV is drawn for each message and carried in the header, so
        // decryption can rebuild the IVParameterSpec.
        byte[] iv = coService.generateRandom(16);
        byte[] encData;
        try {
            encData = coService.encryptShortData(kmSecretKey,
                    "SM4_CBC", new IVParameterSpec(iv),
                    ConversionUtils.Data.fromUTF8String(text));
        } catch (InvalidKeyException e) {
            throw new RuntimeException("Unexpected exception", e);
        }

        // The size is 30 - 10 + 1 = 21 fixed bytes (version, algorithm, id-length byte, 16-byte
        // IV, 2-byte length) plus key id length n and ciphertext length m, e.g. n = 12 and m = 32
        // give 65 bytes.
        ByteBuffer buf = ByteBuffer.allocate(HEADER_LENGTH + 1 + kmSecretKey.keyId().length() - 10 + encData.length);
        buf.put(VERSION);
        buf.put(ALGORITHM);
        // The length byte and the ASCII id together form the version 1 key reference that
        // decryptV1A1 reads back.
        buf.put((byte)kmSecretKey.keyId().length());
        buf.put(kmSecretKey.keyId().getBytes(StandardCharsets.US_ASCII));
        buf.put(iv);
        // The length is written as a signed short and decryption masks it back to unsigned, so
        // lengths up to 65535 round-trip.
        buf.putShort((short)encData.length);
        buf.put(encData);
        // Output is always in the version 1 layout.
        return ConversionUtils.Data.toBase64String(buf.array());
    }

    /**
     * 解密数据
     *
     * @param encText 待解密的数据
     * @return 明文
     * @throws InvalidParameterException 数据接收者、纯文本或密文非法时抛出
     * @throws WCSPException 发生密码服务异常时抛出
     */
    public String decrypt(String encText)
            throws InvalidParameterException, WCSPException {
        if (null == encText || encText.isEmpty())
            throw new IllegalArgumentException("Argument \"encText\" is null");

        ByteBuffer buf = ByteBuffer.wrap(ConversionUtils.Data.fromBase64String(encText));
        // Anything of at most 30 bytes is rejected before any header field is read.
        if (buf.capacity() <= HEADER_LENGTH)
            throw new InvalidParameterException("Invalid enc data");

        // The first two bytes are read together big-endian, version in the high byte and algorithm
        // in the low. So 0x0101 is version 1 / algorithm 1 as written by encrypt, and 0x0201 is
        // version 2 / algorithm 1, which encrypt never produces.
        switch (buf.getShort()) {
            case 0x0101:
                return decryptV1A1(buf);
            case 0x0201:
                return decryptV2A1(buf);
            default:
                throw new InvalidParameterException("Invalid version or algorithm");
        }
    }

    @Override
    public String type() {
        return SERVICE_TYPE_E2EENCRYPTSERVICE;
    }

    @Override
    public CryptoServicePlatform platform() {
        return platform;
    }

    /**
     * 版本1解密
     *
     * @param buf 数据缓冲区
     * @return 纯文本
     * @throws InvalidParameterException 纯文本或密文非法时抛出
     * @throws WCSPException 发生密码服务异常时抛出
     */
    private String decryptV1A1(ByteBuffer buf)
            throws InvalidParameterException, WCSPException {
        // The id-length byte sizes the key id array, and reading the id advances the position so
        // the IV follows.
        byte[] keyIdData = new byte[buf.get()];
        buf.get(keyIdData);
        String keyId = new String(keyIdData, StandardCharsets.US_ASCII);
        byte[] iv = new byte[16];
        buf.get(iv);
        // 密文长度按无符号16位读取
        int encDataLength = buf.getShort() & 0xFFFF;
        // The declared ciphertext length must equal exactly what remains, capacity - 21 - n, e.g.
        // 65 - 21 - 12 = 32, so truncated or extended messages are rejected before decryption.
        if (buf.capacity() - HEADER_LENGTH + 10 - 1 - keyIdData.length != encDataLength)
            throw new InvalidParameterException("Invalid enc data");
        byte[] encData = new byte[encDataLength];
        buf.get(encData);

        try {
            // The key is fetched by the key id carried in the header rather than by recipient
            // alias, and the cache is not consulted.
            return ConversionUtils.Data.toUTF8String(coService.decryptShortData(
                    kmService.getSecretKey(keyId),
                    "SM4_CBC", new IVParameterSpec(iv),
                    encData));
        } catch (InvalidKeyException e) {
            throw new RuntimeException("Unexpected exception", e);
        }
    }

    /**
     * 版本2解密
     *
     * @param buf 数据缓冲区
     * @return 纯文本
     * @throws InvalidParameterException 纯文本或密文非法时抛出
     * @throws WCSPException 发生密码服务异常时抛出
     */
    private String decryptV2A1(ByteBuffer buf)
            throws InvalidParameterException, WCSPException {
        // Arguments are evaluated left to right, so the 8-byte long is read before the 2-byte
        // short. The long prints in hex without padding and the short as exactly four digits, e.g.
        // 0x1A and 0x00FF give "1a00ff".
        String keyId = String.format("%x%04x", buf.getLong(), buf.getShort());
        byte[] iv = new byte[16];
        buf.get(iv);
        // 密文长度按无符号16位读取
        int encDataLength = buf.getShort() & 0xFFFF;
        // With a fixed 30-byte header, the remaining bytes must equal the declared length, e.g. a
        // 62-byte buffer needs length 32.
        if (buf.capacity() - HEADER_LENGTH != encDataLength)
            throw new InvalidParameterException("Invalid enc data");
        byte[] encData = new byte[encDataLength];
        buf.get(encData);

        try {
            return ConversionUtils.Data.toUTF8String(coService.decryptShortData(
                    kmService.getSecretKey(keyId),
                    "SM4_CBC", new IVParameterSpec(iv),
                    encData));
        } catch (InvalidKeyException e) {
            throw new RuntimeException("Unexpected exception", e);
        }
    }

    /**
     * Both services are obtained and initialized from the given platform; a CO service of type
     * CO-LOCAL also has its PIN verified with the platform's local PIN.
     */
    private E2EEncryptDataService(PlatformImpl platform) throws WCSPException {
        this.platform = platform;
        kmService = KMService.getInstance(platform);
        kmService.init();
        coService = COService.getInstance(platform);
        coService.init();
        if (coService.type().equals("CO-LOCAL"))
            coService.verifyPIN(platform.cosvcLocalPIN());
    }

    /**
     * Maps recipient id to KM key and is written only by encrypt through putIfAbsent, so entries
     * are never replaced or removed.
     */
    private ConcurrentHashMap<String, KMSecretKey> reciptentIdMap = new ConcurrentHashMap<>();

    private final PlatformImpl platform;
    private final KMService kmService;
    private final COService coService;
}
