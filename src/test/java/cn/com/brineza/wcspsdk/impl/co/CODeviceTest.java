/*
 * Exercises the device side of COService: checking, counting down, unblocking and changing the
 * user PIN, reading device information, generating random bytes and choosing the service by type.
 * Before each test a DeviceOperation is taken from the inherited co. The PIN tests read the user
 * PIN's retry count through remaining() after each verify to see how it moved. The last test
 * finalizes and re-initializes the inherited platform with SDF settings and replaces co, so it
 * works on a different device from the other tests.
 */
package cn.com.brineza.wcspsdk.impl.co;

import static cn.com.brineza.wcspsdk.baseservice.co.DeviceOperation.PinTypeEnum.USER_TYPE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cn.com.brineza.wcspsdk.AuthSecretParameterSpec;
import cn.com.brineza.wcspsdk.CryptoServicePlatform;
import cn.com.brineza.wcspsdk.InvalidParameterException;
import cn.com.brineza.wcspsdk.TestPlatforms;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.co.COService;
import cn.com.brineza.wcspsdk.baseservice.co.DeviceOperation;
import cn.com.brineza.wcspsdk.baseservice.co.DeviceOperation.DeviceInformation;

import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The PIN, device information and random number jobs of COService, on the stand-in's device. */
class CODeviceTest extends COServiceTestBase {
    /**
     * Error code that a failed user or admin PIN check carries; the tests compare getErrorCode()
     * with it rather than trusting the exception type alone.
     */
    private static final int VERIFY_FAILED = 0x000AFF01;

    private DeviceOperation device;

    @BeforeEach
    void device() throws Exception {
        device = co.getDeviceOperation();
    }

    /**
     * Asks the device again on each call, so the count reflects the most recent verify.
     */
    private int remaining() throws WCSPException {
        return device.getDevPinInfo(USER_TYPE).getpRemainRetryCount();
    }

    @Test
    void verifiesTheFactoryPin() throws Exception {
        co.verifyPIN("123456");
    }

    @Test
    void wrongPinCountsDownToBlockedAndTheAdminPinUnblocks() throws Exception {
        // The limit comes from the device rather than a constant, so the blocking loop below works
        // for any maximum.
        int max = device.getDevPinInfo(USER_TYPE).getpMaxRetryCount();
        assertEquals(VERIFY_FAILED, assertThrows(WCSPException.class, () -> co.verifyPIN("654321")).getErrorCode());
        assertEquals(max - 1, remaining());
        // A correct PIN restores the count to the maximum rather than adding one: with a maximum
        // of 10, one failure leaves 9 and the right PIN brings it back to 10.
        co.verifyPIN("123456");
        assertEquals(max, remaining());

        // Exactly max wrong attempts drive the count to 0, and from then on even the correct PIN
        // is refused.
        for (int i = 0; i < max; i++)
            assertThrows(WCSPException.class, () -> co.verifyPIN("000000"));
        assertEquals(0, remaining());
        assertThrows(WCSPException.class, () -> co.verifyPIN("123456"));
        // Unblocking is keyed by the admin PIN: a wrong one fails with the verify-failed code, and
        // the right one sets the new user PIN and refills the retry count.
        assertEquals(VERIFY_FAILED, assertThrows(WCSPException.class, () -> device.unblockPIN("00000000", "222222")).getErrorCode());
        device.unblockPIN("12345678", "222222");
        co.verifyPIN("222222");
        assertEquals(max, remaining());
    }

    @Test
    void changesThePinOnlyWithTheOldOne() throws Exception {
        // After the change only the new PIN verifies, and a second change that presents the old
        // PIN fails with the verify-failed code.
        device.ChangePIN(USER_TYPE, "123456", "654321");
        co.verifyPIN("654321");
        assertThrows(WCSPException.class, () -> co.verifyPIN("123456"));
        assertEquals(VERIFY_FAILED, assertThrows(WCSPException.class, () -> device.ChangePIN(USER_TYPE, "123456", "111111")).getErrorCode());
    }

    @Test
    void givesDeviceInformation() throws Exception {
        DeviceInformation info = device.getDevInfo();
        assertEquals("SOFT", info.getLabel());
        assertEquals("tenant", info.getIssuer());
        assertEquals(16, info.getSerialNumber().length());
        assertFalse(info.getManufacturer().isEmpty());
    }

    @Test
    void generatesRandom() throws Exception {
        byte[] random = co.generateRandom(32);
        assertEquals(32, random.length);
        // Two 32-byte draws must differ; a generator that repeats its output would fail here.
        assertFalse(Arrays.equals(random, co.generateRandom(32)));
    }

    @Test
    void routesEachServiceTypeAndRejectsAnUnknownOne() throws Exception {
        // Each of the three known type strings must give a COService that works on the same
        // platform; any other string is refused by getInstance itself.
        for (String type : new String[] {"CO-LOCAL", "CO-COS", "CO-SVS"})
            assertEquals(16, COService.getInstance(type, platform).generateRandom(16).length);
        assertThrows(InvalidParameterException.class, () -> COService.getInstance("CO-XYZ", platform));
    }

    @Test
    void anSdfDeviceHasTheSdfFactoryPin() throws Exception {
        // The platform is torn down, initialised again with the local CO type set to SDF and an
        // HSM endpoint, and authorised before a new COService is taken, the same order a fresh
        // platform goes through.
        platform.finalize();
        Map<String, Object> params = TestPlatforms.params(workdir);
        params.put(CryptoServicePlatform.INIT_PARAM_COSVC_LOCAL_TYPE, "SDF");
        params.put(CryptoServicePlatform.INIT_PARAM_HSM_IP, "127.0.0.1");
        params.put(CryptoServicePlatform.INIT_PARAM_HSM_PORT, 1818);
        platform.init("tenant", "app", params);
        platform.authorize(new AuthSecretParameterSpec.Builder().setSecret("secret").build());
        co = COService.getInstance("CO-LOCAL", platform);
        // This device has a different factory PIN: the six-digit one is refused, the eight-digit
        // one passes, and the label reads SDF.
        assertThrows(WCSPException.class, () -> co.verifyPIN("123456"));
        co.verifyPIN("11111111");
        assertEquals("SDF", co.getDeviceOperation().getDevInfo().getLabel());
    }
}
