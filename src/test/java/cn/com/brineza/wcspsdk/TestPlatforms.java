package cn.com.brineza.wcspsdk;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

/**
 * Starts platforms the way a caller does, on the stand-in of the native library.
 */
public final class TestPlatforms {
    /**
     * This is a mutable HashMap, so tests can drop entries, as rejectsBadParametersAndSignIns does
     * with the url.
     */
    public static Map<String, Object> params(Path workdir) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put(CryptoServicePlatform.INIT_PARAM_URL, "https://127.0.0.1:8443");
        params.put(CryptoServicePlatform.INIT_PARAM_WORKDIR, workdir.toString());
        return params;
    }

    /** A started platform, signed in with a secret. */
    public static CryptoServicePlatform start(Path workdir) throws Exception {
        // The caller owns the result and has to call finalize on it.
        CryptoServicePlatform platform = CryptoServicePlatform.getInstance();
        platform.init("tenant", "app", params(workdir));
        platform.authorize(new AuthSecretParameterSpec.Builder().setSecret("secret").build());
        return platform;
    }

    private TestPlatforms() {}
}
