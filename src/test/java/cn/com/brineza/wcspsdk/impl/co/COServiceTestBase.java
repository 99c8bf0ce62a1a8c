/*
 * Each test gets its own platform, started in a JUnit temporary directory before the test and
 * finalized after it. Subclasses reach the service through the co field, which is set only after
 * the platform has started.
 */
package cn.com.brineza.wcspsdk.impl.co;

import cn.com.brineza.wcspsdk.CryptoServicePlatform;
import cn.com.brineza.wcspsdk.TestPlatforms;
import cn.com.brineza.wcspsdk.baseservice.co.COService;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/** A started platform and its CO service, for each test. */
abstract class COServiceTestBase {
    @TempDir
    Path workdir;
    CryptoServicePlatform platform;
    COService co;

    @BeforeEach
    void start() throws Exception {
        platform = TestPlatforms.start(workdir);
        co = COService.getInstance(platform);
    }

    @AfterEach
    void stop() {
        platform.finalize();
    }
}
