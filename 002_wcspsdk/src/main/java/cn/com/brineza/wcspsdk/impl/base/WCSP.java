/*
 * Java entry points for the platform layer. They load JNA and the native SDK, create and finalize
 * a platform handle, obtain service handles, and set the URL, HTTP version, HTTPS CA certificate,
 * HSM endpoint and authentication. Each call copies its strings or bytes into one JNA Memory block
 * split with share, calls the JNAWCSPSDK function of the same name, and turns a non-zero result
 * into a WCSPException through Utils.WCSP_CHECK. Handles cross as long values: the native side
 * writes them into pointer-sized memory that is read back into element 0 of a caller array, and
 * later calls wrap them again as Pointer. loadJNA has to succeed before loadWCSP, and loadWCSP
 * before any other call; WCSP_Init supplies the platform handle the others take.
 */
package cn.com.brineza.wcspsdk.impl.base;

import cn.com.brineza.wcspsdk.WCSPException;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

/**
 * 密码服务SDK平台接口
 */
public final class WCSP {

    // 服务标识符
    /**
     * 密钥管理服务标识符
     */
    public static final int WCSP_KM_SERVICE_ID = 1;

    /**
     * 证书管理服务标识符
     */
    public static final int WCSP_CA_SERVICE_ID = 2;

    /**
     * 本地协同签名服务标识符
     */
    public static final int WCSP_CO_LOCAL_SERVICE_ID = 3;

    /**
     * 云端协同签名服务标识符
     */
    public static final int WCSP_CO_REMOTE_SERVICE_ID = 4;

    /**
     * 时间戳服务标识符
     */
    public static final int WCSP_TS_SERVICE_ID = 5;

    /**
     * 安全密钥扩展服务标识符
     */
    public static final int WCSP_SKE_SERVICE_ID = 7;

    /**
     * 密钥分发服务标识符
     */
    public static final int WCSP_KE_SERVICE_ID = 7;

    /**
     * 文件通道传输加密服务标识符
     */
    public static final int WCSP_FC_SERVICE_ID = 8;

    // HTTP协议版本
    /**
     * HTTP协议版本：1.1
     */
    public static final int WCSP_HTTP_PROTOCOL_1_1 = 0x1;
    /**
     * HTTP协议版本：2.0
     */
    public static final int WCSP_HTTP_PROTOCOL_2_0 = 0x2;

    /**
     * 当前正在使用的算法不支持的调用
     */
    public static final int WCSP_UNSUPPORTED_ALG = 0x000A0013;

    /**
     * 调用方式错误
     */
    public static final int WCSP_USAGE_ERROR = 0x000A0015;

    /**
     * 无效的句柄
     */
    public static final long WCSP_INVALID_HANDLE = 0;

    /**
     * 数组最大长度
     */
    public static final int WCSP_MAX_LIST_COUNT = 100;

    /**
     * The private constructor keeps this static-only class from being instantiated.
     */
    private WCSP() {
    }

    /**
     * 加载JNA库
     * @param dir jni库所在目录
     */
    public static void loadJNA(String dir) {
        // JNA sets jna.loaded once its native support library is in, so repeat calls do nothing.
        if (Boolean.getBoolean("jna.loaded")) return;

        // The property is pointed at dir, or "." when dir is null, only for the duration of the
        // load, then restored. The empty default keeps setProperty from receiving null, which it
        // rejects.
        String oldProperty = System.getProperty("jna.boot.library.path", "");
        System.setProperty("jna.boot.library.path", null == dir ? "." : dir);
        // Touching Native runs its static initializer, which performs the load under the temporary
        // property.
        Native.getLastError();
        System.setProperty("jna.boot.library.path", oldProperty);
    }

    /**
     * 加载JNA库，允许从系统路径加载
     */
    public static void loadJNA() {
        if (Boolean.getBoolean("jna.loaded")) return;

        // jna.nosys is switched to false only for this load so JNA may search system paths; when
        // the property was unset, true is written back.
        String oldProperty = System.getProperty("jna.nosys", "true");
        System.setProperty("jna.nosys", "false");
        Native.getLastError();
        System.setProperty("jna.nosys", oldProperty);
    }
    /**
     * 加载WCSP库
     *
     * @param lib wcspsdk的路径或者库名
     */
    public static void loadWCSP(String lib) {
        // The check depends on loadJNA (or another JNA load) having set jna.loaded first.
        if (!Boolean.getBoolean("jna.loaded")) throw new UnsatisfiedLinkError("JNA native support library has not been loaded");
        // Binds the native methods declared in JNAWCSPSDK to lib; the platform calls below need
        // this binding.
        Native.register(JNAWCSPSDK.class, lib);
    }

    /**
     * 初始化SDK
     *
     * @param tenantId 租户标识
     *
     * @param appId 应用ID
     *
     * @param workdir 工作目录
     *
     * @param phPlatform 返回的平台句柄
     *
     * @throws WCSPException 失败时抛出，包含错误码
     */
    public static void WCSP_Init(String tenantId, String appId, String workdir, long[] phPlatform) throws WCSPException {
        Utils.WCSP_LOG_D("IN tenantId[{}] appId[{}] workdir[{}]", tenantId, appId, workdir);

        // Native.toByteArray includes the terminating NUL, so each size covers the string plus
        // terminator; "abc" in a single-byte encoding gives 4.
        final int TENANTID_SIZE = Native.toByteArray(tenantId).length;
        final int APPID_SIZE = Native.toByteArray(appId).length;
        final int WORKDIR_SIZE = Native.toByteArray(workdir).length;
        final int HANDLE_SIZE = Native.POINTER_SIZE;
        // One allocation holds all three strings and, at the end, a pointer-sized slot where the
        // native side stores the new handle.
        final Memory jnaMemory = new Memory(TENANTID_SIZE + APPID_SIZE + WORKDIR_SIZE + HANDLE_SIZE);

        long offset = 0;

        final Pointer jnaTenantId = jnaMemory.share(offset, TENANTID_SIZE);
        offset += TENANTID_SIZE;
        // Each slice is zeroed before setString writes the text and its terminator into exactly
        // the space sized for it.
        jnaTenantId.clear(TENANTID_SIZE);
        jnaTenantId.setString(0, tenantId);

        final Pointer jnaAppId = jnaMemory.share(offset, APPID_SIZE);
        offset += APPID_SIZE;
        jnaAppId.clear(APPID_SIZE);
        jnaAppId.setString(0, appId);

        final Pointer jnaWorkdir = jnaMemory.share(offset, WORKDIR_SIZE);
        offset += WORKDIR_SIZE;
        jnaWorkdir.clear(WORKDIR_SIZE);
        jnaWorkdir.setString(0, workdir);

        // This slice is passed as the address of the handle slot, not as a handle, so the native
        // side can write into it.
        final Pointer jnaphPlatform = jnaMemory.share(offset, HANDLE_SIZE);

        int rc = JNAWCSPSDK.WCSP_Init(jnaphPlatform, jnaTenantId, jnaAppId, jnaWorkdir);
        Utils.WCSP_CHECK(rc, 0);

        // Reads the pointer stored in the slot and keeps its raw address as the long handle used
        // by every later call.
        phPlatform[0] = Pointer.nativeValue(jnaphPlatform.getPointer(0));

        Utils.WCSP_LOG_D("OUT hPlatform[{}{}]", "0x", phPlatform[0]);
    }

    /**
     * 结束
     *
     * @param hPlatform 平台句柄
     *
     * @throws WCSPException 失败时抛出，包含错误码
     */
    public static void WCSP_Finalize(long hPlatform) throws WCSPException {
        Utils.WCSP_LOG_D("IN hPlatform[{}{}]", "0x", hPlatform);

        // Wraps the raw handle as a pointer again; no check is made here that it is not
        // WCSP_INVALID_HANDLE.
        final Pointer jnahPlatform = new Pointer(hPlatform);

        int rc = JNAWCSPSDK.WCSP_Finalize(jnahPlatform);
        Utils.WCSP_CHECK(rc, 0);
    }

    /**
     * 获取服务
     *
     * @param hPlatform 平台句柄
     *
     * @param serviceId 服务标识
     *
     * @param phService 返回的服务句柄
     *
     * @throws WCSPException 失败时抛出，包含错误码
     */
    public static void WCSP_GetService(long hPlatform, int serviceId, long[] phService) throws WCSPException {
        Utils.WCSP_LOG_D("IN hPlatform[{}{}] serviceId[{}]", "0x", hPlatform, serviceId);

        final Pointer jnahPlatform = new Pointer(hPlatform);

        final int HANDLE_SIZE = Native.POINTER_SIZE;
        // Holds only the pointer-sized slot that receives the service handle.
        final Memory jnaMemory = new Memory(HANDLE_SIZE);

        long offset = 0;

        final Pointer jnaphService = jnaMemory.share(offset, HANDLE_SIZE);

        int rc = JNAWCSPSDK.WCSP_GetService(jnahPlatform, serviceId, jnaphService);
        Utils.WCSP_CHECK(rc, 0);

        // The service handle is read from the slot the same way WCSP_Init reads the platform
        // handle.
        phService[0] = Pointer.nativeValue(jnaphService.getPointer(0));

        Utils.WCSP_LOG_D("OUT hService[{}{}]", "0x", phService[0]);
    }

    /**
     * 设置URL
     *
     * @param hPlatform 平台句柄
     *
     * @param url URL
     *
     * @throws WCSPException 失败时抛出，包含错误码
     */
    public static void WCSP_SetUrl(
        long hPlatform,
        String url
    ) throws WCSPException {
        Utils.WCSP_LOG_D("IN hPlatform[{}{}] url[{}]", "0x", hPlatform, url);

        final Pointer jnahPlatform = new Pointer(hPlatform);

        // Same sizing rule as in WCSP_Init: the encoded length includes the NUL.
        final int URL_SIZE = Native.toByteArray(url).length;
        final Memory jnaMemory = new Memory(URL_SIZE);

        long offset = 0;

        final Pointer jnaURL = jnaMemory.share(offset, URL_SIZE);
        jnaURL.clear(URL_SIZE);
        jnaURL.setString(0, url);

        int rc = JNAWCSPSDK.WCSP_SetUrl(jnahPlatform, jnaURL);
        Utils.WCSP_CHECK(rc, 0);
    }

    /**
     * 设置HTTP协议版本
     *
     * @param hPlatform 平台句柄
     *
     * @param protocol 协议版本
     *
     * @throws WCSPException 失败时抛出，包含错误码
     */
    public static void WCSP_SetHttpVersion(
        long hPlatform,
        int protocol
    ) throws WCSPException {
        Utils.WCSP_LOG_D("IN hPlatform[{}{}] protocol[{}]", "0x", hPlatform, protocol);

        final Pointer jnahPlatform = new Pointer(hPlatform);

        int rc = JNAWCSPSDK.WCSP_SetHttpVersion(jnahPlatform, protocol);
        Utils.WCSP_CHECK(rc, 0);
    }
    /**
     * 设置HTTPS证书（自定义证书）
     *
     * @param hPlatform 平台句柄
     *
     * @param caCertData CA证书数据
     *
     * @throws WCSPException 失败时抛出，包含错误码
     */
    public static void WCSP_SetHttpsCert(
        long hPlatform,
        byte[] caCertData
    ) throws WCSPException {
        Utils.WCSP_LOG_D("IN hPlatform[{}{}] caCertData[{}]", "0x", hPlatform, caCertData);

        final Pointer jnahPlatform = new Pointer(hPlatform);

        // Certificate data is binary and has no terminator, so its length is passed explicitly. An
        // empty array would request a zero-size Memory, which JNA refuses with
        // IllegalArgumentException.
        final int CACERTDATA_SIZE = caCertData.length;
        final Memory jnaMemory = new Memory(CACERTDATA_SIZE);

        long offset = 0;

        final Pointer jnaCACertData = jnaMemory.share(offset, CACERTDATA_SIZE);
        jnaCACertData.write(0, caCertData, 0, CACERTDATA_SIZE);

        int rc = JNAWCSPSDK.WCSP_SetHttpsCert(jnahPlatform, jnaCACertData, CACERTDATA_SIZE);
        Utils.WCSP_CHECK(rc, 0);
    }
    /**
     * 设置HSM服务器信息
     *
     * @param hPlatform 平台句柄
     *
     * @param hsmIP HSM服务器IP地址
     *
     * @param hsmPort HSM服务器端口
     *
     * @throws WCSPException 失败时抛出，包含错误码
     */
    public static void WCSP_SetHsmInfo(
        long hPlatform,
        String hsmIP,
        int hsmPort
    ) throws WCSPException {
        Utils.WCSP_LOG_D("IN hPlatform[{}{}] hsmIP[{}] hsmPort[{}]", "0x", hPlatform, hsmIP, hsmPort);

        final Pointer jnahPlatform = new Pointer(hPlatform);

        final int HSMIP_SIZE = Native.toByteArray(hsmIP).length;
        final Memory jnaMemory = new Memory(HSMIP_SIZE);

        long offset = 0;

        final Pointer jnaHSMIP = jnaMemory.share(offset, HSMIP_SIZE);
        jnaHSMIP.clear(HSMIP_SIZE);
        jnaHSMIP.setString(0, hsmIP);

        int rc = JNAWCSPSDK.WCSP_SetHsmInfo(jnahPlatform, jnaHSMIP, hsmPort);
        Utils.WCSP_CHECK(rc, 0);
    }

    /**
     * 以应用密钥进行认证
     *
     * @param hPlatform 平台句柄
     *
     * @param secret 通信密钥
     *
     * @throws WCSPException 失败时抛出，包含错误码
     */
    public static void WCSP_AuthSecret(
        long hPlatform,
        String secret
    ) throws WCSPException {
        // Only the handle is logged, so the secret never reaches debug output.
        Utils.WCSP_LOG_D("IN hPlatform[{}{}]", "0x", hPlatform);

        final Pointer jnahPlatform = new Pointer(hPlatform);

        final int SECRET_SIZE = Native.toByteArray(secret).length;
        final Memory jnaMemory = new Memory(SECRET_SIZE);

        long offset = 0;

        final Pointer jnaSecret = jnaMemory.share(offset, SECRET_SIZE);
        jnaSecret.clear(SECRET_SIZE);
        jnaSecret.setString(0, secret);

        int rc = JNAWCSPSDK.WCSP_AuthSecret(jnahPlatform, jnaSecret);
        Utils.WCSP_CHECK(rc, 0);
    }

    /**
     * 用户身份认证
     *
     * @param hPlatform 平台句柄
     *
     * @param userId 用户标识
     *
     * @param authCode 认证码
     *
     * @throws WCSPException 失败时抛出，包含错误码
     */
    public static void WCSP_AuthAppUser(
        long hPlatform,
        String userId,
        String authCode
    ) throws WCSPException {
        // The user ID is logged, but the auth code is not.
        Utils.WCSP_LOG_D("IN hPlatform[{}{}] userId[{}]", "0x", hPlatform, userId);

        final Pointer jnahPlatform = new Pointer(hPlatform);

        final int USERID_SIZE = Native.toByteArray(userId).length;
        final int AUTHCODE_SIZE = Native.toByteArray(authCode).length;
        // Both strings share one block, with the auth code placed directly after the user ID's
        // terminator.
        final Memory jnaMemory = new Memory(USERID_SIZE + AUTHCODE_SIZE);

        long offset = 0;

        final Pointer jnaUserId = jnaMemory.share(offset, USERID_SIZE);
        offset += USERID_SIZE;
        jnaUserId.clear(USERID_SIZE);
        jnaUserId.setString(0, userId);

        final Pointer jnaAuthCode = jnaMemory.share(offset, AUTHCODE_SIZE);
        jnaAuthCode.clear(AUTHCODE_SIZE);
        jnaAuthCode.setString(0, authCode);

        int rc = JNAWCSPSDK.WCSP_AuthAppUser(jnahPlatform, jnaUserId, jnaAuthCode);
        Utils.WCSP_CHECK(rc, 0);
    }
    /**
     * 获取错误信息。根据错误码，获取其对应的错误描述信息。
     *
     * @param errorCode 错误码
     *
     * @return 错误信息字符串
     */
    public static String WCSP_GetErrMessage(int errorCode) {

        // Unlike the other calls, nothing is checked or logged here; the returned native string is
        // read up to its NUL terminator.
        final Pointer jnaMessage = JNAWCSPSDK.WCSP_GetErrMessage(errorCode);

        return jnaMessage.getString(0);
    }
}
