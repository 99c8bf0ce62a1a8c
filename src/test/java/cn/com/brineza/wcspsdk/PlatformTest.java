/*
 * Tests the platform life cycle on the instance from getInstance: init from a parameter map or a
 * config file, authorize, finalize, init again, and rejection of bad input. Each test that gets
 * past init ends with finalize in a finally block, so the next init starts from a finalized
 * platform.
 */
package cn.com.brineza.wcspsdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlatformTest {
    @TempDir
    Path workdir;

    @Test
    void startsFromParamsAndAuthorisesWithSecret() throws Exception {
        // The non-ASCII directory name checks that such a working directory is accepted; init plus
        // authorize is then expected to leave a regular file named "state" in it.
        Path dir = Files.createDirectory(workdir.resolve("中文工作目录"));
        CryptoServicePlatform platform = TestPlatforms.start(dir);
        try {
            assertEquals("tenant", platform.tenantId());
            assertEquals("app", platform.appId());
            assertTrue(Files.isRegularFile(dir.resolve("state")));
        } finally {
            // Running finalize in finally leaves the platform finalized even when an assertion
            // fails, so later tests can call init again.
            platform.finalize();
        }
    }

    @Test
    void startsFromConfigFile() throws Exception {
        Path config = workdir.resolve("wcsp.cfg");
        // The file has a comment line, a foreign [OTHER] section with its own url, and a quoted
        // url value, all placed before the [WCSP] keys.
        Files.writeString(config, "# sample\n[OTHER]\nurl = ignored\n[WCSP]\nurl = \"https://127.0.0.1:8443\"\n"
                + "workdir = " + workdir + "\nhsmIP = 127.0.0.1\nhsmPort = 1818\n");
        CryptoServicePlatform platform = CryptoServicePlatform.getInstance();
        // The map holds only the config-file path, so url and workdir must come from the file.
        platform.init("tenant", "app", Map.of(CryptoServicePlatform.INIT_PARAM_CFGFILE, config.toString()));
        try {
            assertEquals("app", platform.appId());
        } finally {
            platform.finalize();
        }
    }

    @Test
    void authorisesAppUserThenFinalizesAndStartsAgain() throws Exception {
        CryptoServicePlatform platform = CryptoServicePlatform.getInstance();
        platform.init("tenant", "app", TestPlatforms.params(workdir));
        platform.authorize(new AuthAppUserParameterSpec.Builder().setAuthCode("user", "code").build());
        platform.finalize();
        // tenantId reads null after finalize, so the first init's identity is gone before the
        // second init with other ids.
        assertNull(platform.tenantId());

        platform.init("tenant2", "app2", TestPlatforms.params(workdir));
        try {
            platform.authorize(new AuthSecretParameterSpec.Builder().setSecret("secret").build());
            assertEquals("tenant2", platform.tenantId());
        } finally {
            platform.finalize();
        }
    }

    @Test
    void rejectsBadParametersAndSignIns() throws Exception {
        CryptoServicePlatform platform = CryptoServicePlatform.getInstance();
        Map<String, Object> params = TestPlatforms.params(workdir);
        // Without url and without a config file, init fails with InvalidParameterException.
        params.remove(CryptoServicePlatform.INIT_PARAM_URL);
        assertThrows(InvalidParameterException.class, () -> platform.init("tenant", "app", params));

        Path file = Files.createFile(workdir.resolve("file"));
        // A workdir that names a regular file rather than a directory is rejected.
        Map<String, Object> fileParams = TestPlatforms.params(file);
        assertThrows(InvalidParameterException.class, () -> platform.init("tenant", "app", fileParams));

        Path config = workdir.resolve("bad.cfg");
        Files.writeString(config, "[WCSP]\nurl = x\nbad key = y\n");
        InvalidParameterException e = assertThrows(InvalidParameterException.class, () -> platform.init("tenant", "app",
                Map.of(CryptoServicePlatform.INIT_PARAM_CFGFILE, config.toString())));
        assertTrue(e.getMessage().endsWith("line 3"), e.getMessage());

        platform.init("tenant", "app", TestPlatforms.params(workdir));
        try {
            // A server-secret spec with nothing set gives InvalidParameterException, while an
            // empty secret gives IllegalArgumentException, from either build or authorize, since
            // both run inside the lambda.
            assertThrows(InvalidParameterException.class,
                    () -> platform.authorize(new AuthServerSecretParameterSpec.Builder().build()));
            assertThrows(IllegalArgumentException.class,
                    () -> platform.authorize(new AuthSecretParameterSpec.Builder().setSecret("").build()));
        } finally {
            platform.finalize();
        }
    }
}
