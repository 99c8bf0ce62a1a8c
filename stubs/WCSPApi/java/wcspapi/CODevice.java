/*
 * Stand-in of the maker's native library libWCSPApi (see README): the crypto device behind the CO
 * services of a platform (SKF, SDF or soft), kept in memory per platform: an admin PIN and a user PIN
 * with their retry counters, the key pairs and certificates kept by name and usage, and its
 * device information.
 */
package wcspapi;

import com.sun.jna.Pointer;

import java.security.GeneralSecurityException;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongConsumer;

import org.bouncycastle.util.encoders.Hex;

final class CODevice {
    /** PIN types, as DeviceOperation.PinTypeEnum (GM/T 0016). */
    static final int ADMIN = 0, USER = 1;
    static final int MAX_RETRY = 10;
    /** Factory PINs: admin; user of an SKF device (and of a soft one without HSM); user of an SDF device. */
    static final String ADMIN_PIN = "12345678", SKF_PIN = "123456", SDF_PIN = "11111111";
    static final String[] KINDS = { "SOFT", "SOFT", "SKF", "SDF" };

    final String[] pins = new String[2];
    final int[] retries = { MAX_RETRY, MAX_RETRY };
    final String kind;
    final String issuer;
    final String serialNumber = Hex.toHexString(COKey.random(8));
    /** Key pairs and certificates by usage + ":" + name. */
    final Map<String, COKey> keyPairs = new ConcurrentHashMap<>();
    final Map<String, byte[]> certificates = new ConcurrentHashMap<>();

    private CODevice(WCSPApi.Platform platform) {
        int type = platform.localCoType;
        kind = KINDS[type > 0 && type < KINDS.length ? type : 0];
        boolean hsm = null != platform.hsmIP && !platform.hsmIP.isEmpty();
        pins[ADMIN] = ADMIN_PIN;
        pins[USER] = 3 == type || type < 2 && hsm ? SDF_PIN : SKF_PIN;
        issuer = platform.tenantId;
    }

    /** The device of the platform of a service handle, or null when it is not a service handle. */
    static CODevice of(long hService) {
        WCSPApi.Service service = WCSPApi.handle(hService, WCSPApi.Service.class);
        if (null == service)
            return null;
        synchronized (service.platform) {
            if (null == service.platform.device)
                service.platform.device = new CODevice(service.platform);
            return service.platform.device;
        }
    }

    static String name(int usage, String name) {
        return usage + ":" + name;
    }

    /** Checks a PIN: a wrong one counts its retry counter down, a right one resets it; at 0 the PIN is blocked. */
    synchronized int verify(int type, String pin) {
        if (ADMIN != type && USER != type || null == pin)
            return WCSPApi.WCSP_RC_INVALID_PARAMETER;
        if (0 == retries[type] || !pins[type].equals(pin)) {
            retries[type] = Math.max(0, retries[type] - 1);
            return WCSPApi.WCSP_RC_VERIFY_FAILED;
        }
        retries[type] = MAX_RETRY;
        return WCSPApi.WCSP_RC_OK;
    }

    /**
     * Sets the PIN of setType after checking the PIN of checkType. On failure writes to pRetry what
     * the SDK reads there: the remaining retries of a wrong PIN, otherwise the return code.
     */
    synchronized int setPin(int checkType, String pin, int setType, String newPin, long pRetry) {
        int rc = null == newPin || newPin.isEmpty() ? WCSPApi.WCSP_RC_INVALID_PARAMETER : verify(checkType, pin);
        if (WCSPApi.WCSP_RC_OK == rc) {
            pins[setType] = newPin;
            retries[setType] = MAX_RETRY;
        } else if (0 != pRetry) {
            new Pointer(pRetry).setInt(0, WCSPApi.WCSP_RC_VERIFY_FAILED == rc ? retries[checkType] : rc);
        }
        return rc;
    }

    /** A kept key pair of the algorithm; the default container of a service ("default" on CO-LOCAL, "1" on the others) comes with its SM2 key pairs. */
    synchronized COKey keyPair(long hService, String name, int algorithm, int usage) throws GeneralSecurityException {
        COKey key = keyPairs.get(name(usage, name));
        if (null == key && COKey.WCSP_SGD_SM2 == algorithm
                && name.equals(3 == WCSPApi.handle(hService, WCSPApi.Service.class).serviceId ? "default" : "1"))
            keyPairs.put(name(usage, name), key = COKey.generate(COKey.WCSP_SGD_SM2, COKey.CURVES[0]));
        return null == key || key.algorithm != algorithm ? null : key;
    }

    /**
     * Makes a key pair for a service, keeps it by name and usage unless the name is null or empty,
     * and gives its handle. Bad input answers WCSP_RC_INVALID_PARAMETER; a key that does not open
     * or match (envelopes) WCSP_RC_VERIFY_FAILED.
     */
    static int make(long hService, String name, int usage, Callable<COKey> maker, LongConsumer handle) {
        CODevice device = of(hService);
        if (null == device)
            return WCSPApi.WCSP_RC_INVALID_HANDLE;
        COKey key;
        try {
            key = maker.call();
        } catch (GeneralSecurityException | RuntimeException e) {
            return WCSPApi.WCSP_RC_INVALID_PARAMETER;
        } catch (Exception e) {
            return WCSPApi.WCSP_RC_VERIFY_FAILED;
        }
        if (null != name && !name.isEmpty())
            device.keyPairs.put(name(usage, name), key);
        handle.accept(WCSPApi.newHandle(key));
        return WCSPApi.WCSP_RC_OK;
    }
}
