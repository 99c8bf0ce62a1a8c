/*
 * Gathers the SDK's numeric identifiers and wraps the platform-level native calls so callers pass
 * plain Java strings, arrays and long handles. Setup must run in order: a loadJNA overload loads
 * the JNA dispatch library, loadWCSP then binds JNAWCSPSDK to the SDK library, and only then can
 * the WCSP_ methods run, starting with WCSP_Init to get the platform handle the others take. Each
 * wrapper copies its inputs into one JNA Memory block split into shared slices, passes the slices
 * to the native function and hands the return code to Utils.WCSP_CHECK. Output handles are read
 * back from the block only after that check returns. Handles travel as longs and are wrapped in a
 * new Pointer for each call.
 */
package cn.com.brineza.wcspsdk.impl.base;

import cn.com.brineza.wcspsdk.WCSPException;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

public final class WCSP {

    // Service identifier
    public static final int WCSP_SVCID_CO_LOCAL = 0x03;
    public static final int WCSP_SVCID_CO_COS = 0x04;
    public static final int WCSP_SVCID_CO_SVS = 0x09;
    public static final int WCSP_SVCID_KM = 0x01;
    public static final int WCSP_SVCID_CA = 0x02;
    public static final int WCSP_SVCID_TS = 0x05;
    public static final int WCSP_SVCID_KE = 0x07;
    public static final int WCSP_SVCID_FC = 0x08;

    // bool values
    public static final int WCSP_BOOLEAN_FALSE = 0x00;
    public static final int WCSP_BOOLEAN_TRUE = 0x01;

    // HTTP protocol
    public static final int WCSP_HTTP_PROTOCOL_1_1 = 0x01;
    public static final int WCSP_HTTP_PROTOCOL_2_0 = 0x02;

    // Local co service type
    public static final int WCSP_COSVC_LOCAL_TYPE_WSTSCM = 0x01;
    public static final int WCSP_COSVC_LOCAL_TYPE_SKF = 0x02;
    public static final int WCSP_COSVC_LOCAL_TYPE_SDF = 0x03;

    // WCSP error codes
    public static final int WCSP_RC_OK = 0x00000000;
    public static final int WCSP_RC_BUFFER_TOO_SMALL = 0x000A0002;
    public static final int WCSP_RC_UNKNOWN = 0x000A0003;
    public static final int WCSP_RC_UNSUPPORTED_OPERATION = 0x000A0010;
    public static final int WCSP_RC_KEY_NOTFOUND = 0x000A0070;
    public static final int WCSP_RC_VERIFY_FAILED = 0x000AFF01;

    // WCSP object handle
    public static final long WCSP_INVALID_HANDLE = 0L;
    /**
     * The zero invalid handle is also what Pointer.nativeValue gives when the native side leaves a
     * handle slot holding NULL, so a handle read back by WCSP_Init or WCSP_GetService can be
     * compared against it.
     */
    public static final long WCSP_PSEUDO_HANDLE = Long.MAX_VALUE;

    // KM module
    // algorithm identifier

    // key usage
    public static final int WCSP_KEY_USAGE_ENC = 0x00000002;
    public static final int WCSP_KEY_USAGE_SIGN = 0x00000001;
    public static final int WCSP_KEY_USAGE_ALL = 0x00000000;

    public static final int WCSP_ALG_UNKNOWN = 0x00000000;

    public static final int WCSP_SGD_SM2 = 0x00020100;
    public static final int WCSP_ALG_EC = 0x00800000;

    public static final int WCSP_SGD_RSA = 0x00010000;

    public static final int WCSP_SGD_SM9 = 0x00040100;

    // curve identifer
    public static final int WCSP_EC_NAME_SM2P256V1 = 0;
    public static final int WCSP_EC_NAME_SECP256K1 = 1;
    public static final int WCSP_EC_NAME_SECP256R1 = 2;

    // key size
    public static final int WCSP_SM2_MODULUS_BITS = 0x00000100;
    /**
     * With 256 modulus bits this evaluates to 2 * 32 + 1 = 65 bytes, and the private key length
     * below to 256 / 8 = 32 bytes.
     */
    public static final int WCSP_SM2_PUBLIC_KEY_LENGTH = (2 * (WCSP_SM2_MODULUS_BITS / 8) + 1);
    public static final int WCSP_SM2_PRIVATE_KEY_LENGTH = (WCSP_SM2_MODULUS_BITS / 8);
    /**
     * 0x10 * 0x100 is 4096 bytes, the same maximum for public and private keys.
     */
    public static final int WCSP_MAX_PUBLIC_KEY_LENGTH = 0x10 * 0x100;
    public static final int WCSP_MAX_PRIVATE_KEY_LENGTH = 0x10 * 0x100;

    // symmetric key algorithm and key derivation
    public static final int WCSP_ALG_SM4 = 0x00000400;
    public static final int WCSP_ALG_AES = 0x00008000;
    public static final int WCSP_ALG_3DES = 0x00008100;
    public static final int WCSP_SM4_KEY_BITS = 128;
    public static final int WCSP_MAX_KEY_LENGTH = 64;
    /**
     * Literals at or above 0x80000000 do not fit a positive int, so these and the other high-bit
     * identifiers in this class are negative Java ints; compare them with == rather than by sign
     * or ordering.
     */
    public static final int WCSP_ALG_HKDF_SM3 = 0x90000001;
    public static final int WCSP_ALG_HKDF_SHA1 = 0x90000002;
    public static final int WCSP_ALG_HKDF_SHA256 = 0x90000004;
    public static final int WCSP_ALG_HKDF_SHA512 = 0x90000008;
    public static final int WCSP_ALG_GPKDF_SM4_ECB = 0x91000401;
    public static final int WCSP_ALG_GPKDF_SM4_CBC = 0x91000402;
    public static final int WCSP_ALG_GPKDF_AES_ECB = 0x91008001;
    public static final int WCSP_ALG_GPKDF_AES_CBC = 0x91008002;
    public static final int WCSP_ALG_GPKDF_3DES_ECB = 0x91008101;
    public static final int WCSP_ALG_GPKDF_3DES_CBC = 0x91008102;
    public static final int WCSP_ALG_PBKDF_SM3 = 0x92000001;
    public static final int WCSP_ALG_PBKDF_SHA1 = 0x92000002;
    public static final int WCSP_ALG_PBKDF_SHA256 = 0x92000004;
    public static final int WCSP_ALG_PBKDF_SHA512 = 0x92000008;

    // key agreement
    public static final int WCSP_SGD_SM2_2 = 0x00020400;
    public static final int WCSP_ALG_ECDH = 0x00800400;
    public static final int WCSP_ALG_ECDHE = 0x00800401;
    public static final int WCSP_ALG_DH = 0x00010400;
    public static final int WCSP_ALG_DHE = 0x00010401;
    public static final int WCSP_SGD_SM9_2 = 0x00040400;

    // cipher operation
    // encrypt algorithm
    public static final int WCSP_ALG_DEFAULT = 0x00000000;
    // hash algorithm
    public static final int WCSP_SGD_SM3 = 0x00000001;
    public static final int WCSP_SGD_SHA1 = 0x00000002;
    public static final int WCSP_SGD_SHA256 = 0x00000004;
    public static final int WCSP_ALG_SHA512 = 0x00000008;
    public static final int WCSP_ALG_SM2_SM3 = 0x00020101;
    public static final int WCSP_ALG_RSA_SM3 = 0x00010201;
    // digest length for each digest algorithm
    public static final int WCSP_SM3_DIGEST_LENGTH = 0x20;
    public static final int WCSP_SHA1_DIGEST_LENGTH = 0x14;
    public static final int WCSP_SHA256_DIGEST_LENGTH = 0x20;
    public static final int WCSP_SHA512_DIGEST_LENGTH = 0x40;
    /**
     * Equals the largest digest length listed above, SHA-512's 0x40 = 64 bytes, against 32 for SM3
     * and SHA-256 and 20 for SHA-1.
     */
    public static final int WCSP_MAX_DIGEST_LENGTH = 0x40;
    // asymmetric encrypt algorithm
    public static final int WCSP_SGD_SM2_3 = 0x00020800;
    public static final int WCSP_ALG_ECIES_SHA256 = 0x00800804;
    public static final int WCSP_ALG_ECIES_SHA256_AESCBC = 0x90800804;
    public static final int WCSP_ALG_ECIES_SHA256_AESGCM = 0xD0800804;
    public static final int WCSP_ALG_RSAES_PKCS1_V1_5 = 0x00010800;
    public static final int WCSP_ALG_RSAES_OAEP = 0x80010800;
    public static final int WCSP_SGD_SM9_3 = 0x00040800;
    // cipher length
    public static final int WCSP_SM2_CIPHER_HEADER_LENGTH = 0x61;
    public static final int WCSP_MAX_CIPHER_HEADER_LENGTH = 0x400;
    // encrypt mode
    // symmetry encrypt(SM4)
    public static final int WCSP_SGD_SM4_ECB = 0x00000401;
    public static final int WCSP_SGD_SM4_CBC = 0x00000402;
    public static final int WCSP_SGD_SM4_CFB = 0x00000404;
    public static final int WCSP_SGD_SM4_OFB = 0x00000408;
    public static final int WCSP_ALG_SM4_CTR = 0x00000480;
    public static final int WCSP_ALG_SM4_GCM = 0x00000481;
    // symmetry encrypt(AES)
    public static final int WCSP_ALG_AES_ECB = 0x00008001;
    public static final int WCSP_ALG_AES_CBC = 0x00008002;
    public static final int WCSP_ALG_AES_CFB = 0x00008004;
    public static final int WCSP_ALG_AES_OFB = 0x00008008;
    public static final int WCSP_ALG_AES_CTR = 0x00008080;
    public static final int WCSP_ALG_AES_GCM = 0x00008081;
    // symmetry encrypt(3DES)
    public static final int WCSP_ALG_3DES_ECB = 0x00008101;
    public static final int WCSP_ALG_3DES_CBC = 0x00008102;
    public static final int WCSP_ALG_3DES_CFB = 0x00008104;
    public static final int WCSP_ALG_3DES_OFB = 0x00008108;
    public static final int WCSP_ALG_3DES_CTR = 0x00008180;
    public static final int WCSP_ALG_3DES_GCM = 0x00008181;

    // padding mode
    public static final int WCSP_BLOCK_PADDING_NO = 1;
    public static final int WCSP_BLOCK_PADDING_PKCS7 = 0;
    public static final int WCSP_BLOCK_PADDING_ISO7816_4 = 2;
    // block size
    public static final int WCSP_SM4_BLOCK_LENGTH = 16;
    public static final int WCSP_AES_BLOCK_LENGTH = 16;
    public static final int WCSP_3DES_BLOCK_LENGTH = 8;
    /**
     * Equals the larger of the block lengths above: 16 for SM4 and AES, 8 for 3DES.
     */
    public static final int WCSP_MAX_BLOCK_LENGTH = 16;

    // signature algorithm
    public static final int WCSP_SGD_SM2_1 = 0x00020200;
    public static final int WCSP_SGD_SM3_SM2 = 0x00020201;
    public static final int WCSP_ALG_ECDSA = 0x00800200;
    public static final int WCSP_ALG_SHA1_ECDSA = 0x00800202;
    public static final int WCSP_ALG_SHA256_ECDSA = 0x00800204;
    public static final int WCSP_ALG_SHA512_ECDSA = 0x00800208;
    public static final int WCSP_ALG_RSASSA_PKCS1_V1_5 = 0x00010200;
    public static final int WCSP_ALG_SM3_RSASSA_PKCS1_V1_5 = 0x00010201;
    public static final int WCSP_ALG_SHA1_RSASSA_PKCS1_V1_5 = 0x00010202;
    public static final int WCSP_ALG_SHA256_RSASSA_PKCS1_V1_5 = 0x00010204;
    public static final int WCSP_ALG_SHA512_RSASSA_PKCS1_V1_5 = 0x00010208;
    public static final int WCSP_ALG_RSASSA_PSS = 0x80010200;
    public static final int WCSP_ALG_SM3_RSASSA_PSS = 0x80010201;
    public static final int WCSP_ALG_SHA1_RSASSA_PSS = 0x80010202;
    public static final int WCSP_ALG_SHA256_RSASSA_PSS = 0x80010204;
    public static final int WCSP_ALG_SHA512_RSASSA_PSS = 0x80010208;
    public static final int WCSP_SGD_SM9_1 = 0x00040200;
    public static final int WCSP_SGD_SM3_SM9 = 0x00040201;
    // sign/verify length
    public static final int WCSP_SM2_SIGNATURE_LENGTH = 64;
    public static final int WCSP_MAX_SIGNATURE_LENGTH = 1024;

    // mac
    public static final int WCSP_ALG_HMAC_SM3 = 0x80000001;
    public static final int WCSP_ALG_HMAC_SHA1 = 0x80000002;
    public static final int WCSP_ALG_HMAC_SHA256 = 0x80000004;
    public static final int WCSP_ALG_HMAC_SHA512 = 0x80000008;
    public static final int WCSP_SGD_SM4_MAC = 0x00000410;
    public static final int WCSP_ALG_MAC_ISO8583 = 0x81000000;
    public static final int WCSP_MAX_MAC_LENGTH = 64;

    // SSL/TLS
    public static final int WCSP_ALG_TLSv12 = 0xFFFFFFFD;

    // dci
    public static final int WCSP_ALG_DCI = 0xFFFFFFFE;
    public static final int WCSP_COMMON_CERTDATA_LENGTH = 0x800;

    public static final int WCSP_MAX_LIST_COUNT = 100;

    /**
     * Points JNA's boot library search at jnaDir, or the current directory when jnaDir is null,
     * just long enough to force the Native class to load its dispatch library, then puts the
     * previous path back. If the property was unset beforehand, it is restored as an empty string
     * rather than removed.
     */
    public static void loadJNA(String jnaDir) {
        // JNA sets the jna.loaded system property once its dispatch library is loaded, so a second
        // call, or a call after the other overload, returns without touching any property.
        if (Boolean.getBoolean("jna.loaded")) {
            // already loaded
            return;
        }
        String path = System.getProperty("jna.boot.library.path", "");
        // Must be set before the first use of Native, since the dispatch library is loaded during
        // Native's class initialization, which the next call triggers.
        System.setProperty("jna.boot.library.path", (null == jnaDir) ? "." : jnaDir);
        // Trigger the JNA loading mechanism here
        Native.getLastError();
        // Reached only when the load above returns; if it throws, the temporary path stays in the
        // system properties.
        System.setProperty("jna.boot.library.path", path);
    }

    /**
     * Lets JNA look for its dispatch library on the system library path by setting jna.nosys to
     * false for the duration of the load, then restores the earlier value. When the property was
     * unset, it is restored as "true", not removed.
     */
    public static void loadJNA() {
        if (Boolean.getBoolean("jna.loaded")) {
            // already loaded
            return;
        }
        String nosys = System.getProperty("jna.nosys", "true");
        System.setProperty("jna.nosys", "false");
        // Trigger the JNA loading mechanism here
        Native.getLastError();
        // As in the other overload, this restore is skipped if the load throws.
        System.setProperty("jna.nosys", nosys);
    }

    /**
     * Binds the native methods declared on JNAWCSPSDK to libwcspsdk through JNA direct mapping. It
     * refuses to run before a loadJNA overload has loaded the dispatch library, throwing the same
     * error type a failed native link would.
     */
    public static void loadWCSP(String libwcspsdk) {
        if (!Boolean.getBoolean("jna.loaded")) {
            throw new UnsatisfiedLinkError("JNA native support library has not been loaded");
        }
        Native.register(JNAWCSPSDK.class, libwcspsdk);
    }

    /**
     * Lays out three NUL-terminated strings and one pointer-sized slot for the returned platform
     * handle back to back in a single block. For example, with tenantId "t1", appId "app", workdir
     * "." and 8-byte pointers, the sizes are 3, 4, 2 and 8, so the block is 17 bytes with slices
     * starting at offsets 0, 3, 7 and 9. phPlatform needs at least one element; its first element
     * receives the handle.
     */
    public static void WCSP_Init(String tenantId, String appId, String workdir, long[] phPlatform) throws WCSPException {
        Utils.WCSP_LOG_D("IN tenantId[{}] appId[{}] workdir[{}]", tenantId, appId, workdir);
        // out
        Pointer jnaphPlatform;
        // in
        Pointer jnaTenantId;
        Pointer jnaAppId;
        Pointer jnaWorkdir;
        // size
        int TENANTID_SIZE = Native.toByteArray(tenantId).length;
        int APPID_SIZE = Native.toByteArray(appId).length;
        int WORKDIR_SIZE = Native.toByteArray(workdir).length;
        // The handle slot is pointer-sized, so on a 32-bit platform only four bytes are read back
        // as the handle.
        int HANDLE_SIZE = Native.POINTER_SIZE;
        // malloc
        Memory jnaMemory = new Memory(TENANTID_SIZE + APPID_SIZE + WORKDIR_SIZE + HANDLE_SIZE);
        long offset = 0L;
        // #1
        // jnaTenantId
        jnaTenantId = jnaMemory.share(offset, TENANTID_SIZE);
        // Each share is taken at the running offset, which then moves past that slice, so the
        // slices never overlap.
        offset += TENANTID_SIZE;
        // Zeroing first leaves every byte of the slice defined before the string and its
        // terminator are written over it.
        jnaTenantId.clear(TENANTID_SIZE);
        jnaTenantId.setString(0L, tenantId);
        // jnaAppId
        jnaAppId = jnaMemory.share(offset, APPID_SIZE);
        offset += APPID_SIZE;
        jnaAppId.clear(APPID_SIZE);
        jnaAppId.setString(0L, appId);
        // jnaWorkdir
        jnaWorkdir = jnaMemory.share(offset, WORKDIR_SIZE);
        // After this advance the offset equals the combined string sizes, which is where the
        // handle slot begins.
        offset += WORKDIR_SIZE;
        jnaWorkdir.clear(WORKDIR_SIZE);
        jnaWorkdir.setString(0L, workdir);
        // jnaphPlatform
        jnaphPlatform = jnaMemory.share(offset, HANDLE_SIZE);
        // call
        Utils.WCSP_CHECK(JNAWCSPSDK.WCSP_Init(jnaphPlatform, jnaTenantId, jnaAppId, jnaWorkdir));
        // #2
        phPlatform[0] = Pointer.nativeValue(jnaphPlatform.getPointer(0L));
        // out
        Utils.WCSP_LOG_D("OUT hPlatform[{}{}]", "0x", phPlatform[0]);
    }

    /**
     * Sends only the handle value, so no memory block is needed. Nothing here resets the caller's
     * long, so a later call with it still passes the old value to native code.
     */
    public static void WCSP_Finalize(long hPlatform) throws WCSPException {
        Utils.WCSP_LOG_D("IN hPlatform[{}{}]", "0x", hPlatform);
        // in
        Pointer jnahPlatform;
        // #1
        jnahPlatform = new Pointer(hPlatform);
        // call
        Utils.WCSP_CHECK(JNAWCSPSDK.WCSP_Finalize(jnahPlatform));
    }

    /**
     * Resolves a service handle for serviceId on an initialized platform. The block holds only the
     * pointer-sized output slot, which the native call fills and which is copied into phService[0]
     * once the return code has been checked; phService needs at least one element.
     */
    public static void WCSP_GetService(long hPlatform, int serviceId, long[] phService) throws WCSPException {
        Utils.WCSP_LOG_D("IN hPlatform[{}{}] serviceId[{}]", "0x", hPlatform, serviceId);
        // in
        Pointer jnahPlatform;
        // out
        Pointer jnaphService;
        // size
        int HANDLE_SIZE = Native.POINTER_SIZE;
        // malloc
        Memory jnaMemory = new Memory(HANDLE_SIZE);
        long offset = 0L;
        // #1
        // jnahPlatform
        jnahPlatform = new Pointer(hPlatform);
        // jnaphService
        jnaphService = jnaMemory.share(offset, HANDLE_SIZE);
        // call
        Utils.WCSP_CHECK(JNAWCSPSDK.WCSP_GetService(jnahPlatform, serviceId, jnaphService));
        // #2
        phService[0] = Pointer.nativeValue(jnaphService.getPointer(0x0L));
        // out
        Utils.WCSP_LOG_D("OUT hService[{}{}]", "0x", phService[0]);
    }

    /**
     * Copies url into a NUL-terminated buffer sized by Native.toByteArray, the same layout as a
     * single string slice in WCSP_Init.
     */
    public static void WCSP_SetUrl(long hPlatform, String url) throws WCSPException {
        Utils.WCSP_LOG_D("IN hPlatform[{}{}] url[{}]", "0x", hPlatform, url);
        // in
        Pointer jnahPlatform;
        // in
        Pointer jnaURL;
        // size
        int URL_SIZE = Native.toByteArray(url).length;
        // malloc
        Memory jnaMemory = new Memory(URL_SIZE);
        long offset = 0L;
        // #1
        // jnahPlatform
        jnahPlatform = new Pointer(hPlatform);
        // jnaURL
        jnaURL = jnaMemory.share(offset, URL_SIZE);
        jnaURL.clear(URL_SIZE);
        jnaURL.setString(0L, url);
        // call
        Utils.WCSP_CHECK(JNAWCSPSDK.WCSP_SetUrl(jnahPlatform, jnaURL));
    }

    /**
     * The protocol value is forwarded as given; nothing here checks it against the
     * WCSP_HTTP_PROTOCOL constants.
     */
    public static void WCSP_SetHttpVersion(long hPlatform, int protocol) throws WCSPException {
        Utils.WCSP_LOG_D("IN hPlatform[{}{}] protocol[{}]", "0x", hPlatform, protocol);
        // in
        Pointer jnahPlatform;
        // #1
        // jnahPlatform
        jnahPlatform = new Pointer(hPlatform);
        // call
        Utils.WCSP_CHECK(JNAWCSPSDK.WCSP_SetHttpVersion(jnahPlatform, protocol));
    }

    /**
     * Unlike the string setters, the certificate bytes are copied without a terminator and their
     * length is passed separately. A zero-length array makes the Memory constructor throw
     * IllegalArgumentException before any native call, and a null array fails when its length is
     * read.
     */
    public static void WCSP_SetHttpsCert(long hPlatform, byte[] caCertData) throws WCSPException {
        Utils.WCSP_LOG_D("IN hPlatform[{}{}] caCertData[{}]", "0x", hPlatform, caCertData);
        // in
        Pointer jnahPlatform;
        // in
        Pointer jnaCACertData;
        // size
        int CACERTDATA_SIZE = caCertData.length;
        // malloc
        Memory jnaMemory = new Memory(CACERTDATA_SIZE);
        long offset = 0L;
        // #1
        // jnahPlatform
        jnahPlatform = new Pointer(hPlatform);
        // jnaCACertData
        jnaCACertData = jnaMemory.share(offset, CACERTDATA_SIZE);
        jnaCACertData.write(0L, caCertData, 0, CACERTDATA_SIZE);
        // call
        Utils.WCSP_CHECK(JNAWCSPSDK.WCSP_SetHttpsCert(jnahPlatform, jnaCACertData, CACERTDATA_SIZE));
    }

    /**
     * Maps to the native WCSP_SetLocalCoType entry, and type is forwarded without a check against
     * the WCSP_COSVC_LOCAL_TYPE constants.
     */
    public static void WCSP_SetCOSVCLocalType(long hPlatform, int type) throws WCSPException {
        Utils.WCSP_LOG_D("IN hPlatform[{}{}] type[{}]", "0x", hPlatform, type);
        // in
        Pointer jnahPlatform;
        // #1
        // jnahPlatform
        jnahPlatform = new Pointer(hPlatform);
        // call
        Utils.WCSP_CHECK(JNAWCSPSDK.WCSP_SetLocalCoType(jnahPlatform, type));
    }

    /**
     * The address is copied NUL-terminated like the other string inputs, while the port goes
     * across as a plain int.
     */
    public static void WCSP_SetHsmInfo(long hPlatform, String hsmIP, int hsmPort) throws WCSPException {
        Utils.WCSP_LOG_D("IN hPlatform[{}{}] hsmIP[{}] hsmPort[{}]", "0x", hPlatform, hsmIP, hsmPort);
        // in
        Pointer jnahPlatform;
        // in
        Pointer jnaHSMIP;
        // size
        int HSMIP_SIZE = Native.toByteArray(hsmIP).length;
        // malloc
        Memory jnaMemory = new Memory(HSMIP_SIZE);
        long offset = 0L;
        // #1
        // jnahPlatform
        jnahPlatform = new Pointer(hPlatform);
        // jnaHSMIP
        jnaHSMIP = jnaMemory.share(offset, HSMIP_SIZE);
        jnaHSMIP.clear(HSMIP_SIZE);
        jnaHSMIP.setString(0L, hsmIP);
        // call
        Utils.WCSP_CHECK(JNAWCSPSDK.WCSP_SetHsmInfo(jnahPlatform, jnaHSMIP, hsmPort));
    }

    /**
     * Maps to the native WCSP_SetBusinessLog entry; flag is forwarded without a check against the
     * boolean constants.
     */
    public static void WCSP_SetTransLog(long hPlatform, int flag) throws WCSPException {
        Utils.WCSP_LOG_D("IN hPlatform[{}{}] flag[{}]", "0x", hPlatform, flag);
        // in
        Pointer jnahPlatform;
        // #1
        // jnahPlatform
        jnahPlatform = new Pointer(hPlatform);
        // call
        Utils.WCSP_CHECK(JNAWCSPSDK.WCSP_SetBusinessLog(jnahPlatform, flag));
    }

    /**
     * Copies the secret into a NUL-terminated native buffer the same way WCSP_SetUrl copies its
     * url.
     */
    public static void WCSP_AuthSecret(long hPlatform, String secret) throws WCSPException {
        // the secret itself is masked in the log
        Utils.WCSP_LOG_D("IN hPlatform[{}{}] secret[{}]", "0x", hPlatform, "******");
        // in
        Pointer jnahPlatform;
        // in
        Pointer jnaSecret;
        // size
        int SECRET_SIZE = Native.toByteArray(secret).length;
        // malloc
        Memory jnaMemory = new Memory(SECRET_SIZE);
        long offset = 0L;
        // #1
        // jnahPlatform
        jnahPlatform = new Pointer(hPlatform);
        // jnaSecret
        jnaSecret = jnaMemory.share(offset, SECRET_SIZE);
        jnaSecret.clear(SECRET_SIZE);
        jnaSecret.setString(0L, secret);
        // call
        Utils.WCSP_CHECK(JNAWCSPSDK.WCSP_AuthSecret(jnahPlatform, jnaSecret));
    }

    /**
     * Both strings share one block, userId first and authCode directly after it; with userId "u1"
     * and authCode "1234", the block is 3 + 5 = 8 bytes and the code starts at offset 3.
     */
    public static void WCSP_AuthAppUser(long hPlatform, String userId, String authCode) throws WCSPException {
        // the auth code itself is masked in the log
        Utils.WCSP_LOG_D("IN hPlatform[{}{}] userId[{}] authCode[{}]", "0x", hPlatform, userId, "******");
        // in
        Pointer jnahPlatform;
        // in
        Pointer jnaUserId;
        Pointer jnaAuthCode;
        // size
        int USERID_SIZE = Native.toByteArray(userId).length;
        int AUTHCODE_SIZE = Native.toByteArray(authCode).length;
        // malloc
        Memory jnaMemory = new Memory(USERID_SIZE + AUTHCODE_SIZE);
        long offset = 0L;
        // #1
        // jnahPlatform
        jnahPlatform = new Pointer(hPlatform);
        // jnaUserId
        jnaUserId = jnaMemory.share(offset, USERID_SIZE);
        offset += USERID_SIZE;
        jnaUserId.clear(USERID_SIZE);
        jnaUserId.setString(0L, userId);
        // jnaAuthCode
        jnaAuthCode = jnaMemory.share(offset, AUTHCODE_SIZE);
        jnaAuthCode.clear(AUTHCODE_SIZE);
        jnaAuthCode.setString(0L, authCode);
        // call
        Utils.WCSP_CHECK(JNAWCSPSDK.WCSP_AuthAppUser(jnahPlatform, jnaUserId, jnaAuthCode));
    }

    /**
     * Reads the message as a C string from the pointer the native side returns, decoding with
     * JNA's default encoding into a new Java String. Unlike the other WCSP_ wrappers, it has no
     * return code to check and nothing here frees or keeps the native buffer.
     */
    public static String WCSP_GetErrMessage(int errorCode) {
        Pointer jnaMessage;
        // call
        jnaMessage = JNAWCSPSDK.WCSP_GetErrMessage(errorCode);
        // transfer
        return jnaMessage.getString(0L);
    }

    private WCSP() {}
}
