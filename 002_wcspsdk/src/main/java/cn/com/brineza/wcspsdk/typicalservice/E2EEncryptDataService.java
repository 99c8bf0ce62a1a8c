/*
 * Encrypts short text for a named recipient and decrypts it back, using a per-recipient SM4 key
 * held by the key-management service and cipher calls on the CO service. The factories build the
 * service and call init, which must run before encrypt or decrypt because both refuse to work
 * while either service is null. encrypt finds or creates the recipient's key, caches it and packs
 * version, algorithm, key ID, a fresh IV and ciphertext into Base64. decrypt picks the V1 or V2
 * layout from the first two bytes and fetches the key by the ID it carries.
 */
package cn.com.brineza.wcspsdk.typicalservice;

import cn.com.brineza.wcspsdk.AuthAppUserParameterSpec;
import cn.com.brineza.wcspsdk.AuthSecretParameterSpec;
import cn.com.brineza.wcspsdk.CryptoService;
import cn.com.brineza.wcspsdk.CryptoServicePlatform;
import cn.com.brineza.wcspsdk.InvalidKeyException;
import cn.com.brineza.wcspsdk.InvalidParameterException;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.km.KMSecretKey;
import cn.com.brineza.wcspsdk.baseservice.km.KeyNoUpdateStrategySpec;
import cn.com.brineza.wcspsdk.impl.PlatformImpl;
import cn.com.brineza.wcspsdk.impl.co.COServiceImpl;
import cn.com.brineza.wcspsdk.impl.km.KMSecretKeyImpl;
import cn.com.brineza.wcspsdk.impl.km.KMServiceImpl;
import cn.com.brineza.wcspsdk.util.ConversionUtils;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * E2E加密服务。<br>
 *
 */
public class E2EEncryptDataService implements CryptoService {


    public static final String SERVICE_TYPE_E2EENCRYPTSERVICE = "E2EEncrypt";


    /**
     * Only a PlatformImpl is accepted; null also gets UnsupportedOperationException, because
     * instanceof is false for null.
     */
    public static E2EEncryptDataService getInstance(CryptoServicePlatform platform) throws WCSPException {
        if (platform instanceof PlatformImpl) {
            E2EEncryptDataService service = new E2EEncryptDataService((PlatformImpl) platform);
            service.init();
            return service;
        } else {
            throw new UnsupportedOperationException("Unsupport CryptoServicePlatform");
        }
    }


    public static E2EEncryptDataService getInstance(String tenantId, String appId, Map<String, Object> optionMap, String secret)
            throws InvalidParameterException, WCSPException {

        // 创建platform，并完成初始化和授权
        PlatformImpl platform = PlatformImpl.getInstance();
        // The platform is initialized and then authorized with the secret before the service is
        // built, so init runs against an authorized platform.
        platform.init(tenantId, appId, optionMap);
        platform.authorize(new AuthSecretParameterSpec.Builder()
                .setSecret(secret)
                .build());

        // 创建完整初始化好的该服务
        E2EEncryptDataService service = new E2EEncryptDataService(platform);
        service.init();

        return service;
    }


    public static E2EEncryptDataService getInstance(String tenantId, String appId, Map<String, Object> optionMap, String userName, String userPwd)
            throws InvalidParameterException, WCSPException {

        // 创建platform，并完成初始化和授权
        PlatformImpl platform = PlatformImpl.getInstance();
        platform.init(tenantId, appId, optionMap);
        platform.authorize(new AuthAppUserParameterSpec.Builder()
                .setAuthCode(userName, userPwd)
                .build());

        // 创建完整初始化好的该服务
        E2EEncryptDataService service = new E2EEncryptDataService(platform);
        service.init();

        return service;
    }


    public static E2EEncryptDataService getInstance(String tenantId, String appId, String secret, String configFile)
            throws InvalidParameterException, WCSPException {

        Map<String, Object> optionMap = new HashMap<>();
        // The config file path is passed as the cfgFile option, and the secret-based factory does
        // the rest.
        optionMap.put("cfgFile", configFile);

        return getInstance(tenantId, appId, optionMap, secret);
    }


    /**
     * Each service is created only while still null, so calling init again keeps the existing
     * ones. A server SDK platform gets the CO-REMOTE cipher service. Otherwise the default local
     * one is used, and verifyPIN is called on it with the platform's local PIN.
     */
    @Override
    public void init(Object... args) throws WCSPException {
        if (null == kmService) {
            kmService = KMServiceImpl.getInstance(platform);
            kmService.init();
        }
        if (null == coService) {
            if (platform.isServerSDK()) {
                try {
                    coService = COServiceImpl.getInstance("CO-REMOTE", platform);
                } catch (InvalidParameterException e) {
                    // 永远不会抛出该异常
                    throw new RuntimeException("Unexpected exception", e);
                }
                coService.init();
            } else {
                coService = COServiceImpl.getInstance(platform);
                coService.init();
                coService.verifyPIN(platform.cosvcLocalPIN());
            }
        }
    }


    public String encrypt(String recipientId, String plainText) throws InvalidParameterException, WCSPException {
        if ((null == recipientId) || (recipientId.isEmpty()) ||
                (null == plainText) || (plainText.isEmpty())) {
            throw new IllegalArgumentException("Argument \"reciptentId\" or \"text\" is null");
        }
        if ((null == kmService) || (null == coService)) {
            throw new IllegalStateException("Service has not been initialized");
        }

        // The limit is 65536 - 16 - 1 = 65519 UTF-16 chars, not encoded bytes. The ciphertext is
        // checked again below because it must fit the 2-byte length field.
        if (plainText.length() > (65536 - 16 - 1)) {
            throw new InvalidParameterException("The plain text is too long");
        }

        // On a cache miss, the key is looked up under the name E2EEncrypt plus the recipient ID.
        KMSecretKey secretKey = reciptentIdMap.get(recipientId);
        if (null == secretKey) {
            KMSecretKeyImpl[] kmSecretKeys = kmService.getSecretKeyList(SERVICE_TYPE_E2EENCRYPTSERVICE + recipientId, 1);
            if ((null == kmSecretKeys) || (0 == kmSecretKeys.length)) {
                // 没有则创建
                try {
                    // If creation fails, another caller may have created the key at the same
                    // moment, so the list is read again. Only a still-empty result is reported, as
                    // a WCSPException with the creation error message.
                    secretKey = kmService.createSecretKey(
                            "SM4",
                            "ENC",
                            SERVICE_TYPE_E2EENCRYPTSERVICE + recipientId,
                            null,
                            new KeyNoUpdateStrategySpec.Builder().build());
                } catch (Exception e) {
                    // 有可能存在并发创建，再次尝试读取钥匙。
                    kmSecretKeys = kmService.getSecretKeyList(SERVICE_TYPE_E2EENCRYPTSERVICE + recipientId, 1);
                    if ((null == kmSecretKeys) || (0 == kmSecretKeys.length)) {
                        throw new WCSPException(e.getMessage());
                    }
                    secretKey = kmSecretKeys[0];
                }
                if (null != secretKey) {
                    String[] addAuthUserList = new String[]{recipientId};
                    // The recipient is added to the key's authority list only on the creation
                    // path, not when the first lookup found a key.
                    kmService.updateKeyAuthority(secretKey.keyId(), addAuthUserList, null);
                }
            } else {
                secretKey = kmSecretKeys[0];
            }
            // When threads race, putIfAbsent keeps the first cached key, so every later call for
            // this recipient uses that one.
            KMSecretKey secretKeyOld = reciptentIdMap.putIfAbsent(recipientId, secretKey);
            if (null != secretKeyOld) {
                secretKey = secretKeyOld;
            }
        }
        if (null == secretKey) {
            // 永远不会抛出该异常
            throw new RuntimeException("Unexpected exception");
        }

        // 生成随机向量
        byte[] iv = coService.generateRandom(16);
        byte[] encData = null;
        try {
            encData = coService.encryptShortData(
                    secretKey,
                    iv,
                    "PKCS7Padding",
                    ConversionUtils.Data.fromUTF8String(plainText));
        } catch (InvalidKeyException e) {
            // 永远不会抛出该异常
            throw new RuntimeException("Unexpected exception", e);
        }
        // The length is stored as a signed short, so ciphertext above 32767 bytes is rejected even
        // when the text passed the first limit.
        if (encData.length > Short.MAX_VALUE) {
            throw new InvalidParameterException("The plain text is too long");
        }

        // 拼接封装数据
        ByteBuffer buf = ByteBuffer.allocate(1 + 1 + 1 + secretKey.keyId().length() + 16 + 2 + encData.length);
        buf.put(VERSION);
        buf.put(ALGORITHM);
        // The ID length goes in one byte and the ID in US-ASCII, so the size computed from the
        // character count matches the bytes written for ASCII IDs. Example: a 16-char ID with 32
        // bytes of ciphertext gives 3 + 16 + 16 + 2 + 32 = 69 bytes.
        buf.put((byte) secretKey.keyId().length());
        buf.put(secretKey.keyId().getBytes(StandardCharsets.US_ASCII));
        buf.put(iv);
        buf.putShort((short) encData.length);
        buf.put(encData);

        // Base64编码后返回
        return ConversionUtils.Data.toBase64String(buf.array());
    }


    public String decrypt(String encText) throws InvalidParameterException, WCSPException {
        if ((null == encText) || (encText.isEmpty())) {
            throw new IllegalArgumentException("Argument \"encText\" is null");
        }
        if ((null == kmService) || (null == coService)) {
            throw new IllegalStateException("Service has not been initialized");
        }

        ByteBuffer buf = ByteBuffer.wrap(ConversionUtils.Data.fromBase64String(encText));

        // Every valid packet is longer than HEADER_LENGTH, which is 30 bytes.
        if (buf.capacity() <= HEADER_LENGTH) {
            throw new InvalidParameterException("Invalid enc data");
        }

        // The version and algorithm bytes are read as one big-endian short. 0x0101 means version 1
        // with algorithm 1, and 0x0201 means version 2 with algorithm 1. Any other value falls
        // through to the exception.
        switch (buf.getShort()) {
            case (VERSION << 8) | ALGORITHM:
                return decryptV1A1(buf);
            case (2 << 8) | ALGORITHM:
                return decryptV2A1(buf);

        }

        throw new InvalidParameterException("Invalid version or algorithm");
    }


    @Override
    public String type() {
        return SERVICE_TYPE_E2EENCRYPTSERVICE;
    }


    @Override
    public CryptoServicePlatform platform() {
        return platform;
    }


    private static final byte VERSION = 0x01;
    private static final byte ALGORITHM = 0x01;
    // 版本(1) + 算法(1) + 钥匙ID(8 + 2) + 随机向量(16) + 密文长度(2)
    private static final byte HEADER_LENGTH = (1 + 1 + 8 + 2 + 16 + 2);


    /**
     * Parses the layout that encrypt writes, starting after the first two bytes. A negative length
     * byte is rejected, and so is too little data left for the ID, IV and length field, before any
     * read can underflow.
     */
    private String decryptV1A1(ByteBuffer buf) throws InvalidParameterException, WCSPException {
        int keyIdLength = buf.get();
        if ((keyIdLength < 0) || (buf.remaining() < keyIdLength + 16 + 2)) {
            throw new InvalidParameterException("Invalid enc data");
        }
        byte[] keyIdData = new byte[keyIdLength];
        buf.get(keyIdData);
        String keyId = new String(keyIdData, StandardCharsets.US_ASCII);

        byte[] iv = new byte[16];
        buf.get(iv);

        // The expected ciphertext length is the packet size minus the 21 fixed bytes (30 - 8 - 2 +
        // 1) minus the ID. For example, 69 - 21 - 16 = 32, and any mismatch is rejected.
        short encDataLength = buf.getShort();
        // V1的钥匙ID为1字节长度加变长内容
        if (buf.capacity() - (HEADER_LENGTH - 8 - 2 + 1) - keyIdData.length != encDataLength) {
            throw new InvalidParameterException("Invalid enc data");
        }
        byte[] encData = new byte[encDataLength];
        buf.get(encData);

        byte[] decData = null;
        try {
            decData = coService.decryptShortData(
                    kmService.getSecretKey(keyId),
                    iv,
                    "PKCS7Padding",
                    encData);
        } catch (InvalidKeyException e) {
            // 永远不会抛出该异常
            throw new RuntimeException("Unexpected exception", e);
        }

        return ConversionUtils.Data.toUTF8String(decData);
    }


    /**
     * Version 2 stores the key ID as a fixed 8-byte long plus a 2-byte short and rebuilds it as
     * hex. Arguments are evaluated left to right, so the long is read first. The long is printed
     * without leading zeros and the short always as four unsigned digits. Example: 0x1a and 0x0002
     * give 1a0002.
     */
    private String decryptV2A1(ByteBuffer buf) throws InvalidParameterException, WCSPException {
        String keyId = String.format("%x%04x", buf.getLong(), buf.getShort());

        byte[] iv = new byte[16];
        buf.get(iv);

        short encDataLength = buf.getShort();
        // The header here is exactly 2 + 8 + 2 + 16 + 2 = 30 bytes, so a 46-byte packet must
        // declare 16 bytes of ciphertext.
        if (buf.capacity() - HEADER_LENGTH != encDataLength) {
            throw new InvalidParameterException("Invalid enc data");
        }
        byte[] encData = new byte[encDataLength];
        buf.get(encData);

        byte[] decData = null;
        try {
            decData = coService.decryptShortData(
                    kmService.getSecretKey(keyId),
                    iv,
                    "PKCS7Padding",
                    encData);
        } catch (InvalidKeyException e) {
            // 永远不会抛出该异常
            throw new RuntimeException("Unexpected exception", e);
        }

        return ConversionUtils.Data.toUTF8String(decData);
    }


    private E2EEncryptDataService(PlatformImpl platform) {
        this.platform = platform;
    }


    /**
     * This cache maps each recipient to its key and is shared by concurrent encrypt calls. Entries
     * are only added, never removed.
     */
    private ConcurrentHashMap<String, KMSecretKey> reciptentIdMap = new ConcurrentHashMap<>();
    private KMServiceImpl kmService = null;
    private COServiceImpl coService = null;
    private final PlatformImpl platform;

}
