/*
 * Stand-in of the maker's native library libWCSPApi (see README): the Java side of its JNA
 * functions. The C layer (gen.py) forwards each function of JNAWCSPSDK to the static method
 * of the same name here, pointer arguments as long addresses. No network: the platform
 * server is not called, its settings are only kept per platform handle.
 */
package wcspapi;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class WCSPApi {

    static final int WCSP_RC_OK = 0x00000000;
    static final int WCSP_RC_BUFFER_TOO_SMALL = 0x000A0002;
    static final int WCSP_RC_UNKNOWN = 0x000A0003;
    static final int WCSP_RC_INVALID_PARAMETER = 0x000A0004;
    static final int WCSP_RC_INVALID_HANDLE = 0x000A0005;
    static final int WCSP_RC_UNSUPPORTED_OPERATION = 0x000A0010;
    static final int WCSP_RC_KEY_NOTFOUND = 0x000A0070;
    static final int WCSP_RC_VERIFY_FAILED = 0x000AFF01;

    private static final Map<Integer, String> MESSAGES = Map.of(
            WCSP_RC_OK, "Success",
            WCSP_RC_BUFFER_TOO_SMALL, "Buffer too small",
            WCSP_RC_UNKNOWN, "Unknown error",
            WCSP_RC_INVALID_PARAMETER, "Invalid parameter",
            WCSP_RC_INVALID_HANDLE, "Invalid handle",
            WCSP_RC_UNSUPPORTED_OPERATION, "Unsupported operation",
            WCSP_RC_KEY_NOTFOUND, "Key not found",
            WCSP_RC_VERIFY_FAILED, "Verify failed");

    private static final int[] SERVICE_IDS = { 1, 2, 3, 4, 5, 7, 8, 9 };

    /** A platform made by WCSP_Init, with what its setters keep. */
    static final class Platform {
        final String tenantId;
        final String appId;
        final String workdir;
        String url;
        int httpVersion;
        byte[] httpsCert;
        int localCoType;
        String hsmIP;
        int hsmPort;
        int businessLog;
        volatile String authorisedAs;
        /** The crypto device behind its CO services (CODevice.of). */
        CODevice device;
        /** The key escrow's keys by id, in the order they came (JNIWCSPKE). */
        final Map<String, JNIWCSPKE.Escrowed> escrowed = new java.util.LinkedHashMap<>();

        Platform(String tenantId, String appId, String workdir) {
            this.tenantId = tenantId;
            this.appId = appId;
            this.workdir = workdir;
        }
    }

    /** A service of a platform, given by WCSP_GetService. */
    static final class Service {
        final Platform platform;
        final int serviceId;

        Service(Platform platform, int serviceId) {
            this.platform = platform;
            this.serviceId = serviceId;
        }
    }

    private static final Map<Long, Object> HANDLES = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT_HANDLE = new AtomicLong(0x1000);
    private static final Map<Integer, Memory> MESSAGE_MEMORY = new ConcurrentHashMap<>();

    /** Keeps an object and gives its handle. */
    static long newHandle(Object object) {
        long handle = NEXT_HANDLE.getAndIncrement();
        HANDLES.put(handle, object);
        return handle;
    }

    /** The object of a handle, or null when the handle is not one of this type. */
    static <T> T handle(long handle, Class<T> type) {
        Object object = HANDLES.get(handle);
        return type.isInstance(object) ? type.cast(object) : null;
    }

    static void closeHandle(long handle) {
        HANDLES.remove(handle);
    }

    static String string(long address) {
        return 0 == address ? null : new Pointer(address).getString(0L);
    }

    static byte[] bytes(long address, int length) {
        return 0 == address ? new byte[0] : new Pointer(address).getByteArray(0L, length);
    }

    static void putHandle(long address, long handle) {
        new Pointer(address).setPointer(0L, new Pointer(handle));
    }

    static int WCSP_Init(long phPlatform, long tenantId, long appId, long workdir) {
        if (0 == phPlatform || null == string(tenantId) || null == string(appId))
            return WCSP_RC_INVALID_PARAMETER;
        putHandle(phPlatform, newHandle(new Platform(string(tenantId), string(appId), string(workdir))));
        return WCSP_RC_OK;
    }

    static int WCSP_Finalize(long hPlatform) {
        Platform platform = handle(hPlatform, Platform.class);
        if (null == platform)
            return WCSP_RC_INVALID_HANDLE;
        HANDLES.entrySet().removeIf(e -> e.getValue() == platform
                || e.getValue() instanceof Service && ((Service)e.getValue()).platform == platform);
        return WCSP_RC_OK;
    }

    static int WCSP_GetService(long hPlatform, int serviceId, long phService) {
        Platform platform = handle(hPlatform, Platform.class);
        if (null == platform)
            return WCSP_RC_INVALID_HANDLE;
        for (int id : SERVICE_IDS) {
            if (id == serviceId) {
                putHandle(phService, newHandle(new Service(platform, serviceId)));
                return WCSP_RC_OK;
            }
        }
        return WCSP_RC_UNSUPPORTED_OPERATION;
    }

    static int WCSP_SetUrl(long hPlatform, long url) {
        Platform platform = handle(hPlatform, Platform.class);
        if (null == platform)
            return WCSP_RC_INVALID_HANDLE;
        platform.url = string(url);
        return WCSP_RC_OK;
    }

    static int WCSP_SetHttpVersion(long hPlatform, int httpVersion) {
        Platform platform = handle(hPlatform, Platform.class);
        if (null == platform)
            return WCSP_RC_INVALID_HANDLE;
        platform.httpVersion = httpVersion;
        return WCSP_RC_OK;
    }

    static int WCSP_SetHttpsCert(long hPlatform, long cert, int certLength) {
        Platform platform = handle(hPlatform, Platform.class);
        if (null == platform)
            return WCSP_RC_INVALID_HANDLE;
        platform.httpsCert = bytes(cert, certLength);
        return WCSP_RC_OK;
    }

    static int WCSP_SetLocalCoType(long hPlatform, int coType) {
        Platform platform = handle(hPlatform, Platform.class);
        if (null == platform)
            return WCSP_RC_INVALID_HANDLE;
        platform.localCoType = coType;
        return WCSP_RC_OK;
    }

    static int WCSP_SetHsmInfo(long hPlatform, long hsmIP, int hsmPort) {
        Platform platform = handle(hPlatform, Platform.class);
        if (null == platform)
            return WCSP_RC_INVALID_HANDLE;
        platform.hsmIP = string(hsmIP);
        platform.hsmPort = hsmPort;
        return WCSP_RC_OK;
    }

    static int WCSP_SetBusinessLog(long hPlatform, int flag) {
        Platform platform = handle(hPlatform, Platform.class);
        if (null == platform)
            return WCSP_RC_INVALID_HANDLE;
        platform.businessLog = flag;
        return WCSP_RC_OK;
    }

    /** Stand-in of the platform's sign-in: records the platform as authorised. */
    static int WCSP_AuthSecret(long hPlatform, long secret) {
        Platform platform = handle(hPlatform, Platform.class);
        if (null == platform)
            return WCSP_RC_INVALID_HANDLE;
        if (null == string(secret) || string(secret).isEmpty())
            return WCSP_RC_INVALID_PARAMETER;
        platform.authorisedAs = platform.appId;
        return WCSP_RC_OK;
    }

    /** Stand-in of the platform's sign-in of an app user: records the platform as authorised. */
    static int WCSP_AuthAppUser(long hPlatform, long appUser, long userPassword) {
        Platform platform = handle(hPlatform, Platform.class);
        if (null == platform)
            return WCSP_RC_INVALID_HANDLE;
        if (null == string(appUser) || null == string(userPassword) || string(userPassword).isEmpty())
            return WCSP_RC_INVALID_PARAMETER;
        platform.authorisedAs = string(appUser);
        return WCSP_RC_OK;
    }

    // CO: the PINs of the device, and the key pairs and certificates it keeps by name and usage (CODevice).

    static int WCSP_CO_VerifyPin(long hService, long pin) {
        return WCSP_CO2_VerifyPin(hService, pin);
    }

    static int WCSP_CO2_VerifyPin(long hService, long pin) {
        CODevice device = CODevice.of(hService);
        return null == device ? WCSP_RC_INVALID_HANDLE : device.verify(CODevice.USER, string(pin));
    }

    /** Sets a new user PIN after checking the admin PIN (the SDK passes the retry count's address last). */
    static int WCSP_CO2_UnblockPIN(long hService, long adminPin, long newUserPin, long pRetry) {
        CODevice device = CODevice.of(hService);
        return null == device ? WCSP_RC_INVALID_HANDLE
                : device.setPin(CODevice.ADMIN, string(adminPin), CODevice.USER, string(newUserPin), pRetry);
    }

    /** Changes the PIN of the type (an int at pType) after checking its old value. */
    static int WCSP_CO2_ChangePIN(long hService, long pType, long oldPin, long newPin, long pRetry) {
        CODevice device = CODevice.of(hService);
        if (null == device || 0 == pType)
            return null == device ? WCSP_RC_INVALID_HANDLE : WCSP_RC_INVALID_PARAMETER;
        int type = new Pointer(pType).getInt(0L);
        return device.setPin(type, string(oldPin), type, string(newPin), pRetry);
    }

    /** The PIN type arrives as the pointer's value itself, as the SDK passes it. */
    static int WCSP_CO2_GetPinInfo(long hService, long type, long pMaxRetry, long pRemainRetry) {
        CODevice device = CODevice.of(hService);
        if (null == device)
            return WCSP_RC_INVALID_HANDLE;
        if (CODevice.ADMIN != type && CODevice.USER != type)
            return WCSP_RC_INVALID_PARAMETER;
        synchronized (device) {
            new Pointer(pMaxRetry).setInt(0L, CODevice.MAX_RETRY);
            new Pointer(pRemainRetry).setInt(0L, device.retries[(int)type]);
        }
        return WCSP_RC_OK;
    }

    /** SM2 key pairs; EC and RSA ones come through the functions below. */
    static int WCSP_CO2_GenerateKeyPair(long hService, long name, int algorithm, int usage, long phKeyPair) {
        if (COKey.WCSP_SGD_SM2 != algorithm)
            return WCSP_RC_UNSUPPORTED_OPERATION;
        return CODevice.make(hService, string(name), usage, () -> COKey.generate(algorithm, COKey.CURVES[0]),
                h -> putHandle(phKeyPair, h));
    }

    static int WCSP_CO2_GenerateKeyPairEC(long hService, long name, int usage, int ecNameId, long phKeyPair) {
        return CODevice.make(hService, string(name), usage, () -> COKey.generate(COKey.WCSP_ALG_EC, COKey.CURVES[ecNameId]),
                h -> putHandle(phKeyPair, h));
    }

    static int WCSP_CO2_GenerateKeyPairRSA(long hService, long name, int usage, int modulusBits, long publicExponent,
            long phKeyPair) {
        return CODevice.make(hService, string(name), usage, () -> COKey.generateRSA(modulusBits, publicExponent),
                h -> putHandle(phKeyPair, h));
    }

    /** Imports an SM2 key pair envelope (COKey.openEnvelope) opened with an SM2 private key; kept when named. */
    static int WCSP_CO2_ImportKeyPair(long hService, long name, int algorithm, int usage, long data, int length,
            long hDeprotectionKey, int deprotectionAlgorithm, long phKeyPair) {
        COKey kek = handle(hDeprotectionKey, COKey.class);
        if (null == kek || null == kek.keyPair || null == kek.keyPair.getPrivate())
            return WCSP_RC_INVALID_HANDLE;
        if (COKey.WCSP_SGD_SM2 != algorithm || COKey.WCSP_SGD_SM2_3 != deprotectionAlgorithm)
            return WCSP_RC_UNSUPPORTED_OPERATION;
        return CODevice.make(hService, string(name), usage, () -> COKey.openEnvelope(bytes(data, length), kek),
                h -> putHandle(phKeyPair, h));
    }

    /** Keeps a certificate by name and usage; it must carry the public key of a key pair kept there. */
    static int WCSP_CO2_ImportCert(long hService, long name, int usage, long certData, int length) {
        CODevice device = CODevice.of(hService);
        if (null == device)
            return WCSP_RC_INVALID_HANDLE;
        byte[] cert = bytes(certData, length);
        COKey keyPair = device.keyPairs.get(CODevice.name(usage, string(name)));
        try {
            if (null != keyPair && !Arrays.equals(keyPair.publicKeyData(), COKey.fromCertificate(cert).publicKeyData()))
                return WCSP_RC_INVALID_PARAMETER;
            COKey.certificate(cert);
        } catch (Exception e) {
            return WCSP_RC_INVALID_PARAMETER;
        }
        device.certificates.put(CODevice.name(usage, string(name)), cert);
        return WCSP_RC_OK;
    }

    static int WCSP_CO2_ExportCert(long hService, long name, int usage, long certData, long pLength) {
        CODevice device = CODevice.of(hService);
        if (null == device)
            return WCSP_RC_INVALID_HANDLE;
        byte[] cert = device.certificates.get(CODevice.name(usage, string(name)));
        if (null == cert)
            return WCSP_RC_KEY_NOTFOUND;
        Pointer length = new Pointer(pLength);
        int size = length.getInt(0L);
        length.setInt(0L, cert.length);
        if (size < cert.length)
            return WCSP_RC_BUFFER_TOO_SMALL;
        new Pointer(certData).write(0L, cert, 0, cert.length);
        return WCSP_RC_OK;
    }

    static long WCSP_GetErrMessage(int errorCode) {
        return Pointer.nativeValue(MESSAGE_MEMORY.computeIfAbsent(errorCode, code -> {
            String message = MESSAGES.getOrDefault(code, String.format("Error 0x%08x", code));
            Memory memory = new Memory(Native.toByteArray(message).length);
            memory.setString(0L, message);
            return memory;
        }));
    }

    private WCSPApi() {}
}
