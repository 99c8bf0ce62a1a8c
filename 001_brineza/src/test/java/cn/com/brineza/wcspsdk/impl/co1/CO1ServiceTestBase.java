package cn.com.brineza.wcspsdk.impl.co1;

import cn.com.brineza.wcspsdk.CryptoServicePlatform;
import cn.com.brineza.wcspsdk.TestPlatforms;
import cn.com.brineza.wcspsdk.baseservice.co.COService;

import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.security.Provider;
import java.security.spec.ECGenParameterSpec;

import org.bouncycastle.jce.interfaces.ECPublicKey;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/** A started platform and its CO1-LOCAL service, for each test. */
abstract class CO1ServiceTestBase {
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

    static java.security.KeyPair sm2KeyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", BC);
        generator.initialize(new ECGenParameterSpec("sm2p256v1"));
        return generator.generateKeyPair();
    }

    /** 04|X|Y of a public key. */
    static byte[] data(java.security.KeyPair keyPair) {
        return ((ECPublicKey)keyPair.getPublic()).getQ().getEncoded(false);
    }
}
