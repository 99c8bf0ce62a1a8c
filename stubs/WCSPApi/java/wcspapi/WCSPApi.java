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
