/*
 * Example: a caller's part only. It starts a platform of the SDK on the stand-in of the native
 * library (see README), signs in with a secret, prints who it is, and finalizes.
 * With no argument it starts from params; with a config file's name (example/wcsp.cfg) it starts
 * from that file, through cfgFile.
 */
import cn.com.brineza.wcspsdk.AuthSecretParameterSpec;
import cn.com.brineza.wcspsdk.CryptoServicePlatform;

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
        } finally {
            platform.finalize();
        }
    }
}
