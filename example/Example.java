/*
 * Example: a caller's part only. It starts a platform of the SDK on the stand-in of the native
 * library (see README), signs in with a secret, prints who it is, encrypts and decrypts a line
 * with an SM4 session key of the CO service, and finalizes.
 * With no argument it starts from params; with a config file's name (example/wcsp.cfg) it starts
 * from that file, through cfgFile.
 */
import cn.com.brineza.wcspsdk.AuthSecretParameterSpec;
import cn.com.brineza.wcspsdk.CryptoServicePlatform;
import cn.com.brineza.wcspsdk.baseservice.co.COService;
import cn.com.brineza.wcspsdk.baseservice.co.SessionKey;
import cn.com.brineza.wcspsdk.baseservice.co.ShortDataDecryptor;
import cn.com.brineza.wcspsdk.baseservice.co.ShortDataEncryptor;
import cn.com.brineza.wcspsdk.util.ConversionUtils;

import java.util.HashMap;
import java.util.Map;

public class Example {
    public static void main(String[] args) throws Exception {
        Map<String, Object> params = new HashMap<String, Object>();
        if (args.length > 0) {
            params.put(CryptoServicePlatform.INIT_PARAM_CFGFILE, args[0]);
        } else {
            params.put(CryptoServicePlatform.INIT_PARAM_URL, "https://127.0.0.1:8443");
            params.put(CryptoServicePlatform.INIT_PARAM_WORKDIR, "target");
        }

        CryptoServicePlatform platform = CryptoServicePlatform.getInstance();
        platform.init("example-tenant", "example-app", params);
        try {
            platform.authorize(new AuthSecretParameterSpec.Builder().setSecret("example-secret").build());
            System.out.println("tenantId: " + platform.tenantId() + ", appId: " + platform.appId());

            COService coService = COService.getInstance(platform);
            byte[] line = ConversionUtils.Data.fromUTF8String("a line for the SM4 session key");
            try (SessionKey sessionKey = coService.generateSessionKey(COService.ALGORITHM_SM4,
                        coService.generateTempKeyPair(COService.ALGORITHM_SM2, "ENC").publicKey());
                    ShortDataEncryptor encryptor = coService.getShortDataEncryptor(sessionKey);
                    ShortDataDecryptor decryptor = coService.getShortDataDecryptor(sessionKey)) {
                byte[] encData = encryptor.encrypt(line);
                System.out.println("SM4 encrypted: " + ConversionUtils.Data.toHexString(encData));
                System.out.println("SM4 decrypted: " + ConversionUtils.Data.toUTF8String(decryptor.decrypt(encData)));
            }
        } finally {
            platform.finalize();
        }
    }
}
