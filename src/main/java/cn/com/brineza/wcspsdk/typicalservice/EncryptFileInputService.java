/*
 * Opens a FileIOCipherImpl in EncryptFileInput mode on a named file, using a key fetched by ID
 * from the key-management service, and reads from it in chunks. The factories build the service
 * and call init with the key ID and file name. init creates the key-management and CO-COS services
 * once and then opens the cipher. Callers then call encryptRead repeatedly and finish with
 * doFinal. Calling init again closes any open cipher and opens one for the new key and file.
 */
package cn.com.brineza.wcspsdk.typicalservice;

import cn.com.brineza.wcspsdk.AuthSecretParameterSpec;
import cn.com.brineza.wcspsdk.CryptoService;
import cn.com.brineza.wcspsdk.CryptoServicePlatform;
import cn.com.brineza.wcspsdk.InvalidKeyException;
import cn.com.brineza.wcspsdk.InvalidParameterException;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.impl.PlatformImpl;
import cn.com.brineza.wcspsdk.impl.co.COServiceImpl;
import cn.com.brineza.wcspsdk.impl.co.FileIOCipherImpl;
import cn.com.brineza.wcspsdk.impl.km.KMServiceImpl;

import java.util.HashMap;
import java.util.Map;

/**
 * 加密文件输入服务。<br>
 *
 */
public class EncryptFileInputService implements CryptoService {


    public static final String SERVICE_TYPE_ENCRYPTFILEINPUT = "EncryptFileInput";


    /**
     * A null platform gets IllegalArgumentException here before the type check. The key ID and
     * file name are validated by init.
     */
    public static EncryptFileInputService getInstance(CryptoServicePlatform platform, String keyId, String fileName) throws WCSPException {
        if (null == platform) {
            throw new IllegalArgumentException("Argument \"platform\" is null");
        } else if (platform instanceof PlatformImpl) {
            EncryptFileInputService service = new EncryptFileInputService((PlatformImpl) platform);
            service.init(keyId, fileName);
            return service;
        } else {
            throw new UnsupportedOperationException("Unsupport CryptoServicePlatform");
        }
    }

    public static EncryptFileInputService getInstance(String tenantId, String appId, Map<String, Object> optionMap,
                                                     String clientSecret, String keyId, String fileName)
            throws InvalidParameterException, WCSPException {

        // 创建platform，并完成初始化和授权
        PlatformImpl platform = PlatformImpl.getInstance();
        platform.init(tenantId, appId, optionMap);
        // The platform is initialized and authorized with the client secret before init opens the
        // file cipher.
        platform.authorize(new AuthSecretParameterSpec.Builder()
                .setSecret(clientSecret)
                .build());

        // 创建完整初始化好的该服务
        EncryptFileInputService service = new EncryptFileInputService(platform);
        service.init(keyId, fileName);

        return service;
    }


    public static EncryptFileInputService getInstance(String tenantId, String appId, String clientSecret,
                                                     String configFile, String keyId, String fileName)
            throws InvalidParameterException, WCSPException {

        Map<String, Object> optionMap = new HashMap<>();
        optionMap.put("cfgFile", configFile);

        return getInstance(tenantId, appId, optionMap, clientSecret, keyId, fileName);
    }


    /**
     * Expects exactly two arguments, key ID then file name, each a non-empty String; anything else
     * gets IllegalArgumentException.
     */
    @Override
    public void init(Object... args) throws WCSPException {
        if ((null == args) || (args.length < 1)) {
            throw new IllegalArgumentException("Argument is null");
        } else if ((args.length != 2)
                || ((null != args[0]) && !(args[0] instanceof String))
                || ((null != args[1]) && !(args[1] instanceof String))) {
            throw new IllegalArgumentException("Invalid argument");
        } else if ((null == args[0]) || (((String) args[0]).isEmpty())) {
            throw new IllegalArgumentException("Argument \"keyId\" is null");
        }else if ((null == args[1]) || (((String) args[1]).isEmpty())) {
            throw new IllegalArgumentException("Argument \"fileName\" is null");
        }
        
        // Both fields are replaced before the services are created and the cipher is opened, so
        // they hold the new values even if a later step throws.
        this.keyId = (String) args[0];  // 获取keyId

        this.fileName = (String) args[1]; // 获取fileName

        if (null == kmService) {
            kmService = KMServiceImpl.getInstance(platform);
            kmService.init();
        }
        if (null == coService) {
            try {
                // The CO-COS cipher service is used whatever kind of platform this is.
                coService = COServiceImpl.getInstance("CO-COS", platform);
            } catch (InvalidParameterException e) {
                // 永远不会抛出该异常
                throw new RuntimeException("Unexpected exception", e);
            }
            coService.init();
        }
        // The previous cipher is closed first, so a repeated init switches files without leaving
        // the old cipher open.
        if (null != fileCipher) {
            fileCipher.close();
            fileCipher = null;
        }
        try {
            fileCipher = coService.getFileIOCipher(kmService.getSecretKey(keyId), fileName, FileIOCipherImpl.OPMode.EncryptFileInput);
        } catch (InvalidKeyException e) {
            // 永远不会抛出该异常
            throw new RuntimeException("Unexpected exception", e);
        }
    }
    

    /**
     * Needs a length of at least 1 and an open cipher. After doFinal this throws
     * IllegalStateException until init is called again.
     */
    public byte[] encryptRead(int length) throws WCSPException {
        if (length < 1) {
            throw new IllegalArgumentException("Argument \"length\" is illegal");
        }
        if (null == fileCipher) {
            throw new IllegalStateException("Service has not been initialized");
        }
        return fileCipher.read(length);
    }

    /**
     * Calling this twice, or before init, does nothing, because the cipher is already null.
     */
    public void doFinal() {
        if (null != fileCipher) {
            fileCipher.close();
            fileCipher = null;
        }
    }


    public String keyId() {
        return keyId;
    }


    public String fileName() {
        return fileName;
    }
    

    @Override
    public String type() {
        return SERVICE_TYPE_ENCRYPTFILEINPUT;
    }


    @Override
    public CryptoServicePlatform platform() {
        return platform;
    }


    private EncryptFileInputService(PlatformImpl platform) {
        this.platform = platform;
    }


    /**
     * These two services are created by the first init and kept by later calls; only fileCipher is
     * replaced each time.
     */
    private KMServiceImpl kmService = null;
    private COServiceImpl coService = null;
    private FileIOCipherImpl fileCipher = null;
    private String keyId = null;
    private String fileName = null;
    private PlatformImpl platform;
}
