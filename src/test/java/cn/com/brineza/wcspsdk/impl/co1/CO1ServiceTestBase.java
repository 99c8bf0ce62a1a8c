/*
 * Gives each test a platform started in its own JUnit temporary directory and a CO1-LOCAL
 * COService on it, then calls finalize on that platform afterwards.
 */
package cn.com.brineza.wcspsdk.impl.co1;

import cn.com.brineza.wcspsdk.CryptoServicePlatform;
import cn.com.brineza.wcspsdk.TestPlatforms;
import cn.com.brineza.wcspsdk.baseservice.co.COService;

import java.nio.file.Path;
import java.security.Provider;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/** A started platform and its CO1-LOCAL service, for each test. */
abstract class CO1ServiceTestBase {
    /**
     * Provider passed explicitly to the JCA factories and builders in the subclasses.
     */
    static final Provider BC = new BouncyCastleProvider();

    @TempDir
    Path workdir;
    CryptoServicePlatform platform;
    COService co;

    @BeforeEach
    void start() throws Exception {
        platform = TestPlatforms.start(workdir);
        co = COService.getInstance("CO1-LOCAL", platform);
    }

    @AfterEach
    void stop() {
        platform.finalize();
    }
}
