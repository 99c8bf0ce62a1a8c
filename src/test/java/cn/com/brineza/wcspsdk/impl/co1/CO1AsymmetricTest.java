/*
 * Checks SM2 encryption and signing by the CO1 service in GM/T 0016 layouts, crossing the device
 * boundary both ways. Before each test, an outside SM2 key pair's raw public key becomes a service
 * PublicKey, and a device SIGN key pair named k is generated. The device key's plain point is kept
 * for the SignatureUtils checks. Device output is checked outside with CertFixtures and
 * SignatureUtils, outside output is checked by the device, and the device also round-trips with
 * its own pair.
 */
package cn.com.brineza.wcspsdk.impl.co1;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.co.KeyPair;
import cn.com.brineza.wcspsdk.baseservice.co.PublicKey;
import cn.com.brineza.wcspsdk.baseservice.co.Signer;
import cn.com.brineza.wcspsdk.baseservice.co.Verifier;
import cn.com.brineza.wcspsdk.util.CertFixtures;
import cn.com.brineza.wcspsdk.util.ConversionUtils;
import cn.com.brineza.wcspsdk.util.KeyUtils;
import cn.com.brineza.wcspsdk.util.SignatureUtils;

import java.security.SecureRandom;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** SM2_3 short data encryption and SM2 signatures of the CO1 service (GM/T 0016 layouts), against BouncyCastle. */
class CO1AsymmetricTest extends CO1ServiceTestBase {
    /**
     * Field initializers run for each test instance, so every test gets 100 fresh random bytes;
     * the streamed test splits them 40+60 and 70+30.
     */
    private final byte[] data = new SecureRandom().generateSeed(100);
    private final java.security.KeyPair outside = CertFixtures.unchecked(CertFixtures::sm2KeyPair);
    private PublicKey outsideKey;
    private KeyPair device;
    private byte[] devicePoint;

    @BeforeEach
    void keys() throws Exception {
        outsideKey = KeyUtils.createPublicKey("SM2", CertFixtures.rawPublicKey(outside));
        device = co.generateKeyPair("SM2", "SIGN", "k");
        // SignatureUtils works on the plain point form, not on the GM/T 0016 key layout the
        // service returns.
        devicePoint = ConversionUtils.SM2PublicKeyData.fromGMT0016(device.publicKey().getKeyData());
    }

    @Test
    void encryptsAndDecryptsSM2ShortData() throws Exception {
        byte[] encrypted = co.encryptShortData(outsideKey, data);
        // The ciphertext is a fixed 164 bytes longer than the plaintext, so 100 bytes of data give
        // 264.
        assertEquals(164 + data.length, encrypted.length);
        assertArrayEquals(data, CertFixtures.sm2Decrypt(outside, ConversionUtils.SM2CipherData.fromGMT0016(encrypted)));
        // Round trip entirely on the device: its public half encrypts and its private half
        // decrypts.
        assertArrayEquals(data, co.decryptShortData(device.privateKey(), co.encryptShortData(device.publicKey(), data)));
        // A 256-byte input is rejected with exactly this message.
        assertEquals("Input data is too long", assertThrows(WCSPException.class,
                () -> co.encryptShortData(device.publicKey(), new byte[256])).getMessage());
    }

    @Test
    void signsAndVerifiesSM2DataAndDigests() throws Exception {
        byte[] signature = co.signShortData(device.privateKey(), "SM3_SM2_1", data);
        // SM3_SM2_1 signatures have a fixed 128-byte length whatever the data length.
        assertEquals(128, signature.length);
        assertTrue(SignatureUtils.sm2VerifyDigest(devicePoint, SignatureUtils.sm2PreprocessSM3(devicePoint, data),
                ConversionUtils.SM2SignatureData.fromGMT0016(signature)));
        // With SM2_1 the caller passes the SM3 preprocessed digest itself, whereas SM3_SM2_1 takes
        // the raw data, as the outside check just above shows.
        byte[] digest = SignatureUtils.sm2PreprocessSM3(devicePoint, data);
        assertTrue(co.verifyShortData(device.publicKey(), "SM2_1", digest, co.signShortData(device.privateKey(), "SM2_1", digest)));

        byte[] outsideSignature = ConversionUtils.SM2SignatureData.toGMT0016(CertFixtures.sm2Sign(outside, data));
        assertTrue(co.verifyShortData(outsideKey, "SM3_SM2_1", data, outsideSignature));
        // Passing the digest where SM3_SM2_1 expects raw data fails, because the input gets hashed
        // again.
        assertFalse(co.verifyShortData(outsideKey, "SM3_SM2_1", digest, outsideSignature));
    }

    @Test
    void signsAndVerifiesStreamedData() throws Exception {
        Signer signer = co.getSigner(device.privateKey(), "SM3_SM2_1");
        signer.update(data, 0, 40);
        // The signer splits at 40 and the verifier at 70, so the result must not depend on how the
        // data is chunked.
        byte[] signature = signer.doFinal(data, 40, 60);
        Verifier verifier = co.getVerifier(device.publicKey(), "SM3_SM2_1");
        verifier.update(data, 0, 70);
        assertTrue(verifier.doFinal(data, 70, 30, signature));
        // The streamed signature also verifies as short data, so both paths share one signature
        // format.
        assertTrue(co.verifyShortData(device.publicKey(), "SM3_SM2_1", data, signature));
    }
}
