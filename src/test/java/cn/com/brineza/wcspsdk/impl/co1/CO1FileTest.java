/*
 * Tests the CO1 file encryptor, the device's file decryptor and the file transformer, each driven
 * in two calls through a helper that splits its input at byte 100. A file encrypted to a device
 * key pair decrypts on the device, while one under a session key fails with KEY_NOTFOUND. A file
 * transformed for an outside key keeps its encrypted body, and the device opens it only after that
 * outside key pair is imported as its ENC key pair.
 */
package cn.com.brineza.wcspsdk.impl.co1;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.co.FileDecryptor;
import cn.com.brineza.wcspsdk.baseservice.co.FileEncryptor;
import cn.com.brineza.wcspsdk.baseservice.co.FileTransformedEncryptor;
import cn.com.brineza.wcspsdk.baseservice.co.KeyPair;
import cn.com.brineza.wcspsdk.util.CertFixtures;
import cn.com.brineza.wcspsdk.util.KeyUtils;

import java.security.SecureRandom;

import org.bouncycastle.util.Arrays;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** File encryption, decryption by the device and transformation of the CO1 service (co1's File*Impl). */
class CO1FileTest extends CO1ServiceTestBase {
    /**
     * Error code expected when the device holds no key that opens the file.
     */
    private static final int KEY_NOTFOUND = 0x000A0070;
    private final byte[] data = new SecureRandom().generateSeed(1000);
    private KeyPair device;

    /**
     * One shared signature lets update and doFinal of every stream type be passed as method
     * references.
     */
    interface Stage {
        byte[] run(byte[] input, int offset, int length) throws WCSPException;
    }

    /** The input in two parts, the first shorter than a file header. */
    private static byte[] streamed(Stage update, Stage last, byte[] input) throws WCSPException {
        // Outputs are joined in call order, update first; an input under 100 bytes would make
        // these ranges invalid.
        return Arrays.concatenate(update.run(input, 0, 100), last.run(input, 100, input.length - 100));
    }

    private byte[] encrypt(FileEncryptor encryptor) throws WCSPException {
        return streamed(encryptor::update, encryptor::doFinal, data);
    }

    private byte[] decrypt(byte[] file) throws WCSPException {
        FileDecryptor decryptor = co.getFileDecryptor();
        return streamed(decryptor::update, decryptor::doFinal, file);
    }

    @BeforeEach
    void deviceKeyPair() throws Exception {
        device = co.generateKeyPair("SM2", "SIGN", "a");
    }

    @Test
    void encryptsForADeviceKeyPairThatTheDeviceDecryptsButNotUnderASessionKey() throws Exception {
        assertArrayEquals(data, decrypt(encrypt(co.getFileEncryptor(device.publicKey()))));
        // A session key wrapped under the same device public key still yields a file the decryptor
        // cannot open.
        byte[] underKey = encrypt(co.getFileEncryptor(co.generateSessionKey("SM4_CBC", device.publicKey())));
        assertEquals(KEY_NOTFOUND, assertThrows(WCSPException.class, () -> decrypt(underKey)).getErrorCode());
    }

    @Test
    void transformsForAnotherKeyPairThatTheDeviceDecryptsOnceImported() throws Exception {
        java.security.KeyPair outside = CertFixtures.sm2KeyPair();
        FileTransformedEncryptor transformer = co.getFileTransformedEncryptor(KeyUtils.createPublicKey("SM2", CertFixtures.rawPublicKey(outside)));
        byte[] file = encrypt(co.getFileEncryptor(device.publicKey()));
        byte[] moved = streamed(transformer::update, transformer::doFinal, file);
        // The trailing 1008 bytes, a little more than the 1000 data bytes, are compared; the
        // transform must leave them unchanged and rewrite only what comes before.
        int header = file.length - 1008;
        assertArrayEquals(Arrays.copyOfRange(file, header, file.length), Arrays.copyOfRange(moved, header, moved.length));
        assertEquals(KEY_NOTFOUND, assertThrows(WCSPException.class, () -> decrypt(moved)).getErrorCode());
        // The outside key pair is enveloped under the device public point and unwrapped with the
        // device private key, becoming the ENC key pair the transformed file needs.
        co.importKeyPair("SM2", "ENC", CertFixtures.envelope(CO1KeysTest.point(device.publicKey().getKeyData()), outside),
                device.privateKey());
        assertArrayEquals(data, decrypt(moved));
    }
}
