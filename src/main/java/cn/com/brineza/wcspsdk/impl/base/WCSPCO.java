/*
 * Exposes a device's cryptographic-object service to Java as static methods that turn Java
 * arguments into native calls and native results back into Java values. Most methods follow one
 * shape: log the inputs at debug level with PINs and passwords masked, call a JNI function on
 * JNIWCSPCO2 or a JNA function on JNAWCSPSDK, and pass its return code to WCSP_CHECK. Results come
 * back through one-element arrays (long[] handles, byte[][] buffers, int[] statuses) that callers
 * allocate. A service handle yields key handles, and key handles yield contexts that run Init,
 * then Update calls, then Final, with WCSP_CO_FreeContext and WCSP_CO_CloseKeyHandle to release
 * them. The only mutable shared state is the static lock around key lookups from the KM.
 */
package cn.com.brineza.wcspsdk.impl.base;

import static cn.com.brineza.wcspsdk.impl.base.Utils.WCSP_CHECK;
import static cn.com.brineza.wcspsdk.impl.base.Utils.WCSP_LOG_D;

import cn.com.brineza.wcspsdk.WCSPException;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

/**
 * Holds only static members; the private constructor at the end keeps it from being instantiated,
 * so every call names the service, key or context handle it works on.
 */
public final class WCSPCO {
    public static final int WCSP_CO_MAX_SHORT_DATA_LENGTH = 4096;
    public static final int WCSP_CO_MAX_DATA_LENGTH = 64512;
    public static final int WCSP_CO_MAX_STREAM_HEADER_LENGTH = 256;

    /**
     * Checks a PIN against the service by copying it into native memory as a NUL-terminated string
     * and passing that pointer to the JNA entry point. The log shows the PIN only as asterisks.
     */
    public static void WCSP_CO_VerifyPin(long hCOService, String pin) throws WCSPException {
        WCSP_LOG_D("IN hCOService[{}{}] pin[{}]", "0x", hCOService, "******");

        Pointer jnahCOService = new Pointer(hCOService);
        // Native.toByteArray adds a terminating NUL, so the size counts it: "1234" in a
        // single-byte default encoding gives 5 bytes. setString below uses the same default
        // encoding, so the string and its terminator fit the block exactly.
        final int PIN_SIZE = Native.toByteArray(pin).length;
        Memory jnaMemory = new Memory(PIN_SIZE);
        long offset = 0;
        Pointer jnaPIN = jnaMemory.share(offset, PIN_SIZE);
        // The slice is zeroed before the string is written, so no leftover bytes sit beyond the
        // terminator.
        jnaPIN.clear(PIN_SIZE);
        jnaPIN.setString(0, pin);

        // The service handle travels as a Pointer built from the long value; WCSP_CHECK handles a
        // non-zero return code.
        WCSP_CHECK(JNAWCSPSDK.WCSP_CO2_VerifyPin(jnahCOService, jnaPIN));
    }

    /**
     * Resets the user PIN with the admin PIN. Both strings and a 4-byte retry-count slot share one
     * native block, and the native call can write the admin PIN's remaining tries into that slot.
     */
    public static void WCSP_CO_UnblockPIN(long hCOService, String szAdminPIN, String szNewUserPIN) throws WCSPException {
        WCSP_LOG_D("IN hCOService[{}{}] szAdminPIN[{}] szNewUserPIN[{}]", "0x", hCOService, "******", "******");

        Pointer jnahCOService = new Pointer(hCOService);
        final int szAdminPIN_SIZE = Native.toByteArray(szAdminPIN).length;
        final int szNewUserPIN_SIZE = Native.toByteArray(szNewUserPIN).length;
        // Layout is [admin PIN + NUL][new PIN + NUL][4-byte retry count]. With admin "12345678" (9
        // bytes) and new "1234" (5 bytes) the block is 18 bytes, the new PIN starts at offset 9
        // and the retry slot at 14.
        Memory jnaMemory = new Memory(szAdminPIN_SIZE + szNewUserPIN_SIZE + 4);
        long offset = 0;
        Pointer adminPIN = jnaMemory.share(offset, szAdminPIN_SIZE);
        adminPIN.clear(szAdminPIN_SIZE);
        adminPIN.setString(0, szAdminPIN);
        // Each offset step adds the byte size of the string just written, so the next slice starts
        // right after its NUL.
        offset += szAdminPIN_SIZE;
        Pointer newUserPIN = jnaMemory.share(offset, szNewUserPIN_SIZE);
        newUserPIN.clear(szNewUserPIN_SIZE);
        newUserPIN.setString(0, szNewUserPIN);
        offset += szNewUserPIN_SIZE;
        // The retry slot is not cleared here; its value is read only after the native call has
        // failed.
        Pointer pulRetryCount = jnaMemory.share(offset, 4);

        int rc = JNAWCSPSDK.WCSP_CO2_UnblockPIN(jnahCOService, adminPIN, newUserPIN, pulRetryCount);
        // A zero return skips every check below, and the method returns without looking at the
        // retry count.
        if (rc != 0) {
            int retryCount = pulRetryCount.getInt(0);
            // When the retry count is 0, a WCSPException with the message "failed" and the raw
            // code is thrown directly instead of going through WCSP_CHECK. Any other count hands
            // the code to WCSP_CHECK.
            if (retryCount == 0) {
                throw new WCSPException("failed", rc);
            }
            WCSP_CHECK(rc);
        }
    }

    /**
     * Changes the PIN of the type ulPINType. It packs the type, the old and new PINs and a
     * retry-count slot into one native block and applies the same retry-count rule on failure as
     * WCSP_CO_UnblockPIN.
     */
    public static void WCSP_CO_ChangePIN(long hCOService, int ulPINType, String szOldPin, String szNewPin) throws WCSPException {
        WCSP_LOG_D("IN hCOService[{}{}] ulPINType[{}] szOldPin[{}] szNewPin[{}]", "0x", hCOService, ulPINType, "******", "******");

        Pointer jnahCOService = new Pointer(hCOService);
        final int szOldPin_SIZE = Native.toByteArray(szOldPin).length;
        final int szNewPin_SIZE = Native.toByteArray(szNewPin).length;
        // Layout is [4-byte PIN type][old PIN + NUL][new PIN + NUL][4-byte retry count]. With old
        // "111111" and new "222222" (7 bytes each) the block is 22 bytes: old PIN at 4, new PIN at
        // 11, retry slot at 18.
        Memory jnaMemory = new Memory(4 + szOldPin_SIZE + szNewPin_SIZE + 4);
        long offset = 0;
        // The PIN type is written into memory as a 4-byte int, and the native call receives a
        // pointer to it rather than the value.
        Pointer ulPINTypePoniter = jnaMemory.share(offset, 4);
        ulPINTypePoniter.clear(4);
        ulPINTypePoniter.setInt(0, ulPINType);

        offset += 4;
        Pointer adminPIN = jnaMemory.share(offset, szOldPin_SIZE);
        adminPIN.clear(szOldPin_SIZE);
        adminPIN.setString(0, szOldPin);
        offset += szOldPin_SIZE;
        Pointer newUserPIN = jnaMemory.share(offset, szNewPin_SIZE);
        newUserPIN.clear(szNewPin_SIZE);
        newUserPIN.setString(0, szNewPin);
        offset += szNewPin_SIZE;
        Pointer pulRetryCount = jnaMemory.share(offset, 4);

        int rc = JNAWCSPSDK.WCSP_CO2_ChangePIN(jnahCOService, ulPINTypePoniter, adminPIN, newUserPIN, pulRetryCount);
        // As in WCSP_CO_UnblockPIN, a failed call with zero retries left throws "failed" directly;
        // otherwise the code goes to WCSP_CHECK.
        if (rc != 0) {
            int retryCount = pulRetryCount.getInt(0);
            if (retryCount == 0) {
                throw new WCSPException("failed", rc);
            }
            WCSP_CHECK(rc);
        }
    }

    /**
     * Reads the maximum and remaining retry counts for a PIN type into maxRetey[0] and
     * remainRetry[0]. Each array must have at least one element.
     */
    public static void WCSP_CO_GetPinInfo(long hCOService, int ulPINType, int[] maxRetey, int[] remainRetry) throws WCSPException {
        WCSP_LOG_D("IN hCOService[{}{}] ulPINType[{}]", "0x", hCOService, ulPINType);

        Pointer jnahCOService = new Pointer(hCOService);
        Pointer ulPINTypePoniter = new Pointer(ulPINType);
        // Eight bytes hold two adjacent int slots: maximum retries at offset 0 and remaining
        // retries at offset 4.
        Memory jnaMemory = new Memory(8);
        long offset = 0;
        Pointer pMaxRetryCount = jnaMemory.share(offset, 4);
        offset += 4;
        Pointer pRemainRetryCount = jnaMemory.share(offset, 4);

        int rc = JNAWCSPSDK.WCSP_CO2_GetPinInfo(jnahCOService, ulPINTypePoniter, pMaxRetryCount, pRemainRetryCount);
        // The check runs before the slots are read, so if it throws, the caller's arrays keep
        // their old values.
        WCSP_CHECK(rc);

        int maxInt = pMaxRetryCount.getInt(0);
        int retryInt = pRemainRetryCount.getInt(0);
        maxRetey[0] = maxInt;
        remainRetry[0] = retryInt;
    }

    /**
     * Fetches four descriptive strings through JNI, which writes them into element 0 of the
     * caller's String arrays; the second log reads those elements afterwards.
     */
    public static void WCSP_CO_GetDevInfo(long hCOService, String[] manufacturer, String[] issuer, String[] label, String[] serialNumber) throws WCSPException {
        WCSP_LOG_D("IN hCOService[{}{}]", "0x", hCOService);

        WCSP_CHECK(JNIWCSPCO2.WCSP_CO2_GetDevInfo(hCOService, manufacturer, issuer, label, serialNumber));

        WCSP_LOG_D("OUT manufacturer[{}] manufacturer[{}] manufacturer[{}] manufacturer[{}]", manufacturer[0], issuer[0], label[0], serialNumber[0]);
    }

    /**
     * The caller sizes random before the call. The JNI function receives the array itself, and the
     * array is logged again afterwards as the output.
     */
    public static void WCSP_CO_GenerateRandom(long hCOService, byte[] random) throws WCSPException {
        WCSP_LOG_D("IN hCOService[{}{}] length[{}]", "0x", hCOService, random.length);

        WCSP_CHECK(JNIWCSPCO2.WCSP_CO2_GenerateRandom(hCOService, random));

        WCSP_LOG_D("OUT random[{}]", random);
    }

    /**
     * Creates a persistent key pair under name and returns its handle in phKeyPair[0]. The name
     * and an 8-byte handle slot share one native block, and the algorithm id picks one of three
     * JNA entry points.
     */
    public static void WCSP_CO_GenerateKeyPair(long hCOService, String name, Utils.AlgorithmVO algorithmVO, int usageId, long[] phKeyPair) throws WCSPException {
        Pointer jnahCOService = new Pointer(hCOService);
        final int NAME_SIZE = Native.toByteArray(name).length;
        final int HANDLE_SIZE = 8;
        // Layout is [name + NUL][8-byte handle]. A name "sig" takes 4 bytes, so the handle slot
        // starts at offset 4 and the block is 12 bytes.
        Memory jnaMemory = new Memory(NAME_SIZE + HANDLE_SIZE);
        long offset = 0;
        Pointer jnaName = jnaMemory.share(offset, NAME_SIZE);
        offset += NAME_SIZE;
        jnaName.clear(NAME_SIZE);
        jnaName.setString(0, name);
        Pointer jnaphKeyPair = jnaMemory.share(offset, HANDLE_SIZE);

        // RSA passes modulusBits and publicExponent from algorithmVO, EC passes ecNameId, and any
        // other id goes to the generic call that takes only the algorithm id and usage.
        switch (algorithmVO.id) {
            case WCSP.WCSP_SGD_RSA: {
                WCSP_LOG_D("IN hCOService[{}{}] name[{}] usageId[{}] modulusBits[{}] publicExponent[{}]", "0x", hCOService, name, usageId, algorithmVO.modulusBits, algorithmVO.publicExponent);

                WCSP_CHECK(JNAWCSPSDK.WCSP_CO2_GenerateKeyPairRSA(jnahCOService, jnaName, usageId, algorithmVO.modulusBits, algorithmVO.publicExponent, jnaphKeyPair));
            }
            break;

            case WCSP.WCSP_ALG_EC: {
                WCSP_LOG_D("IN hCOService[{}{}] name[{}] usageId[{}] ecNameId[{}]", "0x", hCOService, name, usageId, algorithmVO.ecNameId);

                WCSP_CHECK(JNAWCSPSDK.WCSP_CO2_GenerateKeyPairEC(jnahCOService, jnaName, usageId, algorithmVO.ecNameId, jnaphKeyPair));
            }
            break;

            default: {
                WCSP_LOG_D("IN hCOService[{}{}] name[{}] algorithmId[{}{}] usageId[{}]", "0x", hCOService, name, "0x", algorithmVO.id, usageId);

                WCSP_CHECK(JNAWCSPSDK.WCSP_CO2_GenerateKeyPair(jnahCOService, jnaName, algorithmVO.id, usageId, jnaphKeyPair));
            }
            break;
        }

        // The handle is read from native memory only after WCSP_CHECK has returned; if it throws,
        // phKeyPair[0] is left unchanged.
        phKeyPair[0] = jnaphKeyPair.getLong(0);
        WCSP_LOG_D("OUT hKeyPair[{}{}]", "0x", phKeyPair[0]);
    }

    /**
     * Same three-way split as WCSP_CO_GenerateKeyPair but with no name, and through JNI, so the
     * handle goes straight into phKeyPair without a native buffer.
     */
    public static void WCSP_CO_GenerateTempKeyPair(long hCOService, Utils.AlgorithmVO algorithmVO, int usageId, long[] phKeyPair) throws WCSPException {
        switch (algorithmVO.id) {
            case WCSP.WCSP_SGD_RSA: {
                WCSP_LOG_D("IN hCOService[{}{}] usageId[{}] modulusBits[{}] publicExponent[{}]", "0x", hCOService, usageId, algorithmVO.modulusBits, algorithmVO.publicExponent);

                WCSP_CHECK(JNIWCSPCO2.WCSP_CO2_GenerateTempKeyPairRSA(hCOService, usageId, algorithmVO.modulusBits, algorithmVO.publicExponent, phKeyPair));
            }
            break;

            case WCSP.WCSP_ALG_EC: {
                WCSP_LOG_D("IN hCOService[{}{}] usageId[{}] ecNameId[{}]", "0x", hCOService, usageId, algorithmVO.ecNameId);

                WCSP_CHECK(JNIWCSPCO2.WCSP_CO2_GenerateTempKeyPairEC(hCOService, usageId, algorithmVO.ecNameId, phKeyPair));
            }
            break;

            default: {
                WCSP_LOG_D("IN hCOService[{}{}] algorithmId[{}{}] usageId[{}]", "0x", hCOService, "0x", algorithmVO.id, usageId);

                WCSP_CHECK(JNIWCSPCO2.WCSP_CO2_GenerateTempKeyPair(hCOService, algorithmVO.id, usageId, phKeyPair));
            }
            break;
        }
        WCSP_LOG_D("OUT hKeyPair[{}{}]", "0x", phKeyPair[0]);
    }

    /**
     * Imports a key pair from an enveloped blob that is opened with the key behind
     * hDeprotectionKey and its algorithm. The new pair is stored under name and its handle
     * returned in phKeyPair[0].
     */
    public static void WCSP_CO_ImportKeyPair(long hCOService, String name, Utils.AlgorithmVO algorithmVO, int usageId, byte[] envelopedKeyPairData, long hDeprotectionKey, Utils.AlgorithmVO deprotectionAlgorithmVO, long[] phKeyPair) throws WCSPException {
        Pointer jnahCOService = new Pointer(hCOService);
        final int NAME_SIZE = Native.toByteArray(name).length;
        final int KEYPAIRDATA_SIZE = envelopedKeyPairData.length;
        final int HANDLE_SIZE = 8;
        // Layout is [name + NUL][enveloped data][8-byte handle]. For name "k1" (3 bytes) and 100
        // bytes of data the block is 111 bytes: data at offset 3, handle at 103.
        Memory jnaMemory = new Memory(NAME_SIZE + KEYPAIRDATA_SIZE + HANDLE_SIZE);
        long offset = 0;
        Pointer jnaName = jnaMemory.share(offset, NAME_SIZE);
        offset += NAME_SIZE;
        jnaName.clear(NAME_SIZE);
        jnaName.setString(0, name);
        Pointer jnaEnvelopedKeyPairData = jnaMemory.share(offset, KEYPAIRDATA_SIZE);
        offset += KEYPAIRDATA_SIZE;
        // The blob is raw bytes, so it is copied with write and its length is passed separately to
        // the native call.
        jnaEnvelopedKeyPairData.write(0, envelopedKeyPairData, 0, KEYPAIRDATA_SIZE);
        // The deprotection key handle is not stored in the block; it is passed as a Pointer whose
        // address is the handle value, like the service handle.
        Pointer jnahDeprotectionKey = new Pointer(hDeprotectionKey);
        Pointer jnaphKeyPair = jnaMemory.share(offset, HANDLE_SIZE);

        WCSP_LOG_D("IN hCOService[{}{}] name[{}] algorithmId[{}{}] usageId[{}] envelopedKeyPairData[{}] hDeprotectionKey[{}{}] deprotectionAlgorithmId[{}{}]","0x", hCOService, name, "0x", algorithmVO.id, usageId, envelopedKeyPairData, "0x", hDeprotectionKey, "0x", deprotectionAlgorithmVO.id);

        WCSP_CHECK(JNAWCSPSDK.WCSP_CO2_ImportKeyPair(jnahCOService, jnaName, algorithmVO.id, usageId, jnaEnvelopedKeyPairData, KEYPAIRDATA_SIZE, jnahDeprotectionKey, deprotectionAlgorithmVO.id, jnaphKeyPair));

        // Read only after a successful check, as in WCSP_CO_GenerateKeyPair.
        phKeyPair[0] = jnaphKeyPair.getLong(0);
        WCSP_LOG_D("OUT hKeyPair[{}{}]", "0x", phKeyPair[0]);
    }

    /**
     * Looks up an existing key pair by name, algorithm id and usage, and writes its handle to
     * phKeyPair[0] through JNI.
     */
    public static void WCSP_CO_GetKeyPairHandle(long hCOService, String name, Utils.AlgorithmVO algorithmVO, int usageId, long[] phKeyPair) throws WCSPException {
        WCSP_LOG_D("IN hCOService[{}{}] name[{}] algorithmId[{}{}] usageId[{}]", "0x", hCOService, name, "0x", algorithmVO.id, usageId);

        WCSP_CHECK(JNIWCSPCO2.WCSP_CO2_GetKeyPairHandle(hCOService, name, algorithmVO.id, usageId, phKeyPair));

        WCSP_LOG_D("OUT hKeyPair[{}{}]", "0x", phKeyPair[0]);
    }

    /**
     * Looks up a key pair held by the KM by name type, name and version, and writes the handle to
     * phKeyPair[0].
     */
    public static void WCSP_CO_GetKeyPairHandleFromKM(long hCOService, int nameTypeId, String name, int version, long[] phKeyPair) throws WCSPException {
        WCSP_LOG_D("IN hCOService[{}{}] nameTypeId[{}] name[{}] version[{}]", "0x", hCOService, nameTypeId, name, version);

        WCSP_CHECK(JNIWCSPCO2.WCSP_CO2_GetKeyPairHandleFromKM(hCOService, nameTypeId, name, version, phKeyPair));

        WCSP_LOG_D("OUT hKeyPair[{}{}]", "0x", phKeyPair[0]);
    }

    /**
     * Turns raw public-key bytes into a public-key handle for the given algorithm. WCSP_CO_Digest
     * and WCSP_CO_DigestInit use it for temporary keys that they close again.
     */
    public static void WCSP_CO_GetPublicKeyHandleFromData(long hCOService, Utils.AlgorithmVO algorithmVO, byte[] publicKeyData, long[] phPublicKey) throws WCSPException {
        WCSP_LOG_D("IN hCOService[{}{}] algorithmId[{}{}] publicKeyData[{}]", "0x", hCOService, "0x", algorithmVO.id, publicKeyData);

        WCSP_CHECK(JNIWCSPCO2.WCSP_CO2_GetPublicKeyHandleFromData(hCOService, algorithmVO.id, publicKeyData, phPublicKey));

        WCSP_LOG_D("OUT hPublicKey[{}{}]", "0x", phPublicKey[0]);
    }

    /**
     * Makes a public-key handle from certificate bytes; the handle goes to phPublicKey[0].
     */
    public static void WCSP_CO_GetPublicKeyHandleFromCert(long hCOService, byte[] certData, long[] phPublicKey) throws WCSPException {
        WCSP_LOG_D("IN hCOService[{}{}] certData[{}]", "0x", hCOService, certData);

        WCSP_CHECK(JNIWCSPCO2.WCSP_CO2_GetPublicKeyHandleFromCert(hCOService, certData, phPublicKey));

        WCSP_LOG_D("OUT hPublicKey[{}{}]", "0x", phPublicKey[0]);
    }

    /**
     * Stores a certificate under name and usage. The name and the certificate bytes are packed
     * into one native block.
     */
    public static void WCSP_CO_ImportCert(long hCOService, String name, int usageId, byte[] certData) throws WCSPException {
        WCSP_LOG_D("IN hCOService[{}{}] name[{}] usageId[{}] certData[{}]", "0x", hCOService, name, usageId, certData);

        Pointer jnahCOService = new Pointer(hCOService);
        final int NAME_SIZE = Native.toByteArray(name).length;
        final int CERTDATA_SIZE = certData.length;
        // Layout is [name + NUL][certificate bytes]. For name "ca" (3 bytes) and a 900-byte
        // certificate the block is 903 bytes, with the certificate starting at offset 3.
        Memory jnaMemory = new Memory(NAME_SIZE + CERTDATA_SIZE);
        long offset = 0;
        Pointer jnaName = jnaMemory.share(offset, NAME_SIZE);
        offset += NAME_SIZE;
        jnaName.clear(NAME_SIZE);
        jnaName.setString(0, name);
        Pointer jnaCertData = jnaMemory.share(offset, CERTDATA_SIZE);
        jnaCertData.write(0, certData, 0, CERTDATA_SIZE);

        // The certificate length goes as its own argument because the bytes are binary and have no
        // terminator.
        WCSP_CHECK(JNAWCSPSDK.WCSP_CO2_ImportCert(jnahCOService, jnaName, usageId, jnaCertData, CERTDATA_SIZE));
    }

    /**
     * Reads the certificate stored under name and usage into pCertData[0]. It retries with a
     * larger native buffer each time the device reports the buffer too small.
     */
    public static void WCSP_CO_ExportCert(long hCOService, String name, int usageId, byte[][] pCertData) throws WCSPException {
        WCSP_LOG_D("IN hCOService[{}{}] name[{}] usageId[{}]", "0x", hCOService, name, usageId);

        Pointer jnahCOService = new Pointer(hCOService);
        final int NAME_SIZE = Native.toByteArray(name).length;
        // Buffers grow in steps of 2048 bytes: 2048, 4096, 6144 and so on.
        final int CERTDATA_SIZE = 2 * 1024;
        final int LENGTH_SIZE = 4;
        // This block holds only the name and the 4-byte length slot; the certificate buffer is
        // allocated fresh on each pass.
        Memory jnaMemory = new Memory(NAME_SIZE + LENGTH_SIZE);
        long offset = 0;
        Pointer jnaName = jnaMemory.share(offset, NAME_SIZE);
        offset += NAME_SIZE;
        jnaName.clear(NAME_SIZE);
        jnaName.setString(0, name);

        // The length slot is in/out: capacity going in, actual certificate length coming out.
        Pointer jnapCertDataLength = jnaMemory.share(offset, LENGTH_SIZE);
        int i = 1;
        // Grow the buffer until the certificate fits
        while (true) {
            // Each pass allocates 2048 * i bytes. A 5000-byte certificate fails at 2048 and 4096
            // and fits on the third pass at 6144.
            Pointer jnapCertData = new Memory(CERTDATA_SIZE * i);
            // The capacity is written before every call because the previous attempt may have
            // changed the slot.
            jnapCertDataLength.setInt(0, CERTDATA_SIZE * i);

            // WCSP_CHECK gets WCSP_RC_BUFFER_TOO_SMALL as its second argument. A zero result means
            // the certificate was copied; any other result leads to another pass. The loop ends
            // only by break or by an exception.
            if (0 == WCSP_CHECK(JNAWCSPSDK.WCSP_CO2_ExportCert(jnahCOService, jnaName, usageId, jnapCertData, jnapCertDataLength), WCSP.WCSP_RC_BUFFER_TOO_SMALL)) {
                int certDataLength = jnapCertDataLength.getInt(0);
                // A negative reported length cannot be used as a copy size, so it is turned into a
                // WCSPException with WCSP_RC_UNKNOWN.
                if (certDataLength < 0) {
                    throw new WCSPException("WCSP_CO_ExportCert failed", WCSP.WCSP_RC_UNKNOWN);
                }

                // A reported length beyond the buffer that was supplied is rejected as well,
                // because copying that many bytes would read past the allocated native memory.
                if (certDataLength > CERTDATA_SIZE * i) {
                    throw new WCSPException("WCSP_CO_ExportCert failed", WCSP.WCSP_RC_BUFFER_TOO_SMALL);
                }

                // Only the reported length is copied out, so the array is exactly the certificate
                // and not the whole 2048-multiple buffer.
                pCertData[0] = jnapCertData.getByteArray(0, certDataLength);
                WCSP_LOG_D("OUT certData[{}]", pCertData[0]);
                break;
            }
            // Reached only when the check returned non-zero, so the next pass uses a buffer 2048
            // bytes larger.
            i++;
        }
    }

    /**
     * Creates a session key of algorithmVO.id and keyBits and also wraps it under hProtectionKey
     * with the protection algorithm. Both the handle and the wrapped bytes come back in one JNI
     * call.
     */
    public static void WCSP_CO_GenerateAndExportSessionKey(long hCOService, Utils.AlgorithmVO algorithmVO, long hProtectionKey, Utils.AlgorithmVO protectionAlgorithmVO, long[] phSessionKey, byte[][] pWrappedKeyData) throws WCSPException {
        WCSP_LOG_D("IN hCOService[{}{}] algorithmId[{}{}] keyBits[{}] hProtectionKey[{}{}] protectionAlgorithmId[{}{}]", "0x", hCOService, "0x", algorithmVO.id, algorithmVO.keyBits, "0x", hProtectionKey, "0x", protectionAlgorithmVO.id);

        WCSP_CHECK(JNIWCSPCO2.WCSP_CO2_GenerateAndExportSessionKey(hCOService, algorithmVO.id, algorithmVO.keyBits, hProtectionKey, protectionAlgorithmVO.id, phSessionKey, pWrappedKeyData));

        WCSP_LOG_D("OUT hSessionKey[{}{}] wrappedKeyData[{}]", "0x", phSessionKey[0], pWrappedKeyData[0]);
    }

    /**
     * Derives a session key from the key behind hDerivationKey using derivationAlgorithmVO.factor
     * and info, then wraps it under hProtectionKey. The session handle and wrapped data return as
     * a pair.
     */
    public static void WCSP_CO_DeriveSessionKey(long hCOService, Utils.AlgorithmVO algorithmVO, Utils.AlgorithmVO derivationAlgorithmVO, long hDerivationKey, long hProtectionKey, Utils.AlgorithmVO protectionAlgorithmVO, long[] phSessionKey, byte[][] pWrappedKeyData) throws WCSPException {
        WCSP_LOG_D("IN hCOService[{}{}] algorithmId[{}{}] keyBits[{}] derivationAlgorithmId[{}{}] hDerivationKey[{}{}] factor[{}] info[{}] hProtectionKey[{}{}] protectionAlgorithmId[{}{}]", "0x", hCOService, "0x", algorithmVO.id, algorithmVO.keyBits, "0x", derivationAlgorithmVO.id, "0x", hDerivationKey, derivationAlgorithmVO.factor, derivationAlgorithmVO.info, "0x", hProtectionKey, "0x", protectionAlgorithmVO.id);

        WCSP_CHECK(JNIWCSPCO2.WCSP_CO2_DeriveSessionKey(hCOService, algorithmVO.id, algorithmVO.keyBits, derivationAlgorithmVO.id, hDerivationKey, derivationAlgorithmVO.factor, derivationAlgorithmVO.info, hProtectionKey, protectionAlgorithmVO.id, phSessionKey, pWrappedKeyData));

        WCSP_LOG_D("OUT hSessionKey[{}{}] wrappedKeyData[{}]", "0x", phSessionKey[0], pWrappedKeyData[0]);
    }

    /**
     * Overload without a derivation key that runs the password-based derivation.
     * derivationAlgorithmVO.info is passed in the position the log masks as the password, factor
     * is logged as the salt, and iterationCount goes along with them.
     */
    public static void WCSP_CO_DeriveSessionKey(long hCOService, Utils.AlgorithmVO algorithmVO, Utils.AlgorithmVO derivationAlgorithmVO, long hProtectionKey, Utils.AlgorithmVO protectionAlgorithmVO, long[] phSessionKey, byte[][] pWrappedKeyData) throws WCSPException {
        WCSP_LOG_D("IN hCOService[{}{}] algorithmId[{}{}] keyBits[{}] derivationAlgorithmId[{}{}] password[{}] salt[{}] iterationCount[{}] hProtectionKey[{}{}] protectionAlgorithmId[{}{}]", "0x", hCOService, "0x", algorithmVO.id, algorithmVO.keyBits, "0x", derivationAlgorithmVO.id, "******", derivationAlgorithmVO.factor, derivationAlgorithmVO.iterationCount, "0x", hProtectionKey, "0x", protectionAlgorithmVO.id);

        WCSP_CHECK(JNIWCSPCO2.WCSP_CO2_PBDeriveSessionKey(hCOService, algorithmVO.id, algorithmVO.keyBits, derivationAlgorithmVO.id, derivationAlgorithmVO.info, derivationAlgorithmVO.factor, derivationAlgorithmVO.iterationCount, hProtectionKey, protectionAlgorithmVO.id, phSessionKey, pWrappedKeyData));

        WCSP_LOG_D("OUT hSessionKey[{}{}] wrappedKeyData[{}]", "0x", phSessionKey[0], pWrappedKeyData[0]);
    }

    /**
     * Unwraps wrappedKeyData with the key behind hDeprotectionKey and its algorithm, and returns a
     * session-key handle for algorithmVO.id.
     */
    public static void WCSP_CO_ImportSessionKey(long hCOService, Utils.AlgorithmVO algorithmVO, byte[] wrappedKeyData, long hDeprotectionKey, Utils.AlgorithmVO deprotectionAlgorithmVO, long[] phSessionKey) throws WCSPException {
        WCSP_LOG_D("IN hCOService[{}{}] algorithmId[{}{}] wrappedKeyData[{}] hDeprotectionKey[{}{}] deprotectionAlgorithmId[{}{}]", "0x", hCOService, "0x", algorithmVO.id, wrappedKeyData, "0x", hDeprotectionKey, "0x", deprotectionAlgorithmVO.id);

        WCSP_CHECK(JNIWCSPCO2.WCSP_CO2_ImportSessionKey(hCOService, algorithmVO.id, wrappedKeyData, hDeprotectionKey, deprotectionAlgorithmVO.id, phSessionKey));

        WCSP_LOG_D("OUT hSessionKey[{}{}]", "0x", phSessionKey[0]);
    }

    /**
     * Derives TLS 1.2 keys from the pre-master key handle and both random values. Five separate
     * handles come back: the master key, the server and client keys, and the server and client MAC
     * keys. algorithmVO also carries fixedNonceBits, and macAlgorithmVO carries its own keyBits.
     */
    public static void WCSP_CO2_DeriveSessionKeyForTLSv12(long hCOService, Utils.AlgorithmVO algorithmVO, Utils.AlgorithmVO macAlgorithmVO, int prfAlgorithmId, long hPreMasterKey, byte[] serverRandom, byte[] clientRandom, long[] phMasterkey, long[] phServerKey, long[] phClientKey, long[] phServerMacKey, long[] phClientMacKey) throws WCSPException {
        WCSP_LOG_D("IN hCOService[{}{}] algorithmId[{}{}] keyBits[{}] fixedNonceBits[{}] macAlgorithmId[{}{}] macKeyBits[{}] prfAlgorithmId[{}{}] hPreMasterKey[{}{}] serverRandom[{}] clientRandom[{}]", "0x", hCOService, "0x", algorithmVO.id, algorithmVO.keyBits, algorithmVO.fixedNonceBits, "0x", macAlgorithmVO.id, macAlgorithmVO.keyBits, "0x", prfAlgorithmId, "0x", hPreMasterKey, serverRandom, clientRandom);

        WCSP_CHECK(JNIWCSPCO2.WCSP_CO2_DeriveSessionKeyForTLSv12(hCOService, algorithmVO.id, algorithmVO.keyBits, algorithmVO.fixedNonceBits, macAlgorithmVO.id, macAlgorithmVO.keyBits, prfAlgorithmId, hPreMasterKey, serverRandom, clientRandom, phMasterkey, phServerKey, phClientKey, phServerMacKey, phClientMacKey));

        WCSP_LOG_D("OUT phMasterkey[{}{}] phServerKey[{}] phClientKey[{}] phServerMacKey[{}] phClientMacKey[{}]", "0x", phMasterkey[0], phServerKey[0], phClientKey[0], phServerMacKey[0], phClientMacKey[0]);
    }

    /**
     * First half of a two-step key agreement. It builds a context from the own key pair and selfId
     * and returns the own agreement data for the peer; WCSP_CO_AgreeSessionKeyFinal finishes it
     * with the peer's values.
     */
    public static void WCSP_CO_AgreeSessionKeyInit(long hCOService, Utils.AlgorithmVO algorithmVO, Utils.AlgorithmVO agreementAlgorithmVO, long hSelfKeyPair, long[] phContext, byte[][] pSelfAgreementData) throws WCSPException {
        WCSP_LOG_D("IN hCOService[{}{}] algorithmId[{}{}] keyBits[{}] agreementAlgorithmId[{}{}] hSelfKeyPair[{}{}] selfId[{}]", "0x", hCOService, "0x", algorithmVO.id, algorithmVO.keyBits, "0x", agreementAlgorithmVO.id, "0x", hSelfKeyPair, agreementAlgorithmVO.selfId);

        WCSP_CHECK(JNIWCSPCO2.WCSP_CO2_AgreeSessionKeyInit(hCOService, algorithmVO.id, algorithmVO.keyBits, agreementAlgorithmVO.id, hSelfKeyPair, agreementAlgorithmVO.selfId, phContext, pSelfAgreementData));

        WCSP_LOG_D("OUT hContext[{}{}] selfAgreementData[{}]", "0x", phContext[0], pSelfAgreementData[0]);
    }

    /**
     * Completes an agreement started by WCSP_CO_AgreeSessionKeyInit, using the context plus the
     * peer's public key, agreement data and id, and produces the session-key handle.
     */
    public static void WCSP_CO_AgreeSessionKeyFinal(long hContext, long hPeerPublicKey, byte[] peerAgreementData, byte[] peerId, long[] phSessionKey) throws WCSPException {
        WCSP_LOG_D("IN hContext[{}{}] hPeerPublicKey[{}{}] peerAgreementData[{}] peerId[{}]", "0x", hContext, "0x", hPeerPublicKey, peerAgreementData, peerId);

        WCSP_CHECK(JNIWCSPCO2.WCSP_CO2_AgreeSessionKeyFinal(hContext, hPeerPublicKey, peerAgreementData, peerId, phSessionKey));

        WCSP_LOG_D("OUT hSessionKey[{}{}]", "0x", phSessionKey[0]);
    }

    /**
     * Single-step agreement: the peer's agreement data and id come from agreementAlgorithmVO
     * instead of a second call, and the own agreement data is returned alongside the session key.
     */
    public static void WCSP_CO_AgreeSessionKey(long hCOService, Utils.AlgorithmVO algorithmVO, Utils.AlgorithmVO agreementAlgorithmVO, long hSelfKeyPair, long hPeerPublicKey, long[] phSessionKey, byte[][] pSelfAgreementData) throws WCSPException {
        WCSP_LOG_D("IN hCOService[{}{}] algorithmId[{}{}] keyBits[{}] agreementAlgorithmId[{}{}] hSelfKeyPair[{}{}] selfId[{}] hPeerPublicKey[{}{}] peerAgreementData[{}] peerId[{}]", "0x", hCOService, "0x", algorithmVO.id, algorithmVO.keyBits, "0x", agreementAlgorithmVO.id, "0x", hSelfKeyPair, agreementAlgorithmVO.selfId, "0x", hPeerPublicKey, agreementAlgorithmVO.peerAgreementData, agreementAlgorithmVO.peerId);

        WCSP_CHECK(JNIWCSPCO2.WCSP_CO2_AgreeSessionKey(hCOService, algorithmVO.id, algorithmVO.keyBits, agreementAlgorithmVO.id, hSelfKeyPair, agreementAlgorithmVO.selfId, hPeerPublicKey, agreementAlgorithmVO.peerAgreementData, agreementAlgorithmVO.peerId, phSessionKey, pSelfAgreementData));

        WCSP_LOG_D("OUT hSessionKey[{}{}] selfAgreementData[{}]", "0x", phSessionKey[0], pSelfAgreementData[0]);
    }

    // Serializes secret key lookups from the KM
    private static Object lock = new Object();
    /**
     * Fetches a secret-key handle from the KM by name type, name and version, and writes it to
     * phSecretKey[0].
     */
    public static void WCSP_CO_GetSecretKeyHandleFromKM(long hCOService, int nameTypeId, String name, int version, long[] phSecretKey) throws WCSPException {
        WCSP_LOG_D("IN hCOService[{}{}] nameTypeId[{}] name[{}] version[{}]", "0x", hCOService, nameTypeId, name, version);

        // The lock is static, so calls to this method from every thread and every service handle
        // run the native lookup one at a time; logging stays outside the lock.
        synchronized (lock) {
            WCSP_CHECK(JNIWCSPCO2.WCSP_CO2_GetSecretKeyHandleFromKM(hCOService, nameTypeId, name, version, phSecretKey));
        }

        WCSP_LOG_D("OUT hSecretKey[{}{}]", "0x", phSecretKey[0]);
    }

    /**
     * Fetches a secret-key handle using ccId, tenantId, appId and version, with no locking, unlike
     * the KM lookup above.
     */
    public static void WCSP_CO2_GetSecretKeyHandleFromKCC(long hCOService, String ccId, String tenantId, String appId, int version, long[] phSecretKey) throws WCSPException {
        WCSP_LOG_D("IN hCOService[{}{}] ccId[{}] tenantId[{}] appId[{}] version[{}] phSecretKey[{}]", "0x", hCOService, ccId, tenantId, appId, version);

        WCSP_CHECK(JNIWCSPCO2.WCSP_CO2_GetSecretKeyHandleFromKCC(hCOService, ccId, tenantId, appId, version, phSecretKey));

        WCSP_LOG_D("OUT hSecretKey[{}{}]", "0x", phSecretKey[0]);
    }

    /**
     * Exports the public-key bytes behind a public-key handle into pPublicKeyData[0].
     */
    public static void WCSP_CO_GetPublicKeyData(long hPublicKey, byte[][] pPublicKeyData) throws WCSPException {
        WCSP_LOG_D("IN hPublicKey[{}{}]", "0x", hPublicKey);

        WCSP_CHECK(JNIWCSPCO2.WCSP_CO2_GetPublicKeyData(hPublicKey, pPublicKeyData));

        WCSP_LOG_D("OUT publicKeyData[{}]", pPublicKeyData[0]);
    }

    /**
     * Returns the wrapped form of a session key into pWrappedKeyData[0].
     */
    public static void WCSP_CO_GetWrappedKeyData(long hSessionKey, byte[][] pWrappedKeyData) throws WCSPException {
        WCSP_LOG_D("IN hSessionKey[{}{}]", "0x", hSessionKey);

        WCSP_CHECK(JNIWCSPCO2.WCSP_CO2_GetWrappedKeyData(hSessionKey, pWrappedKeyData));

        WCSP_LOG_D("OUT wrappedKeyData[{}]", pWrappedKeyData[0]);
    }

    /**
     * Writes the KM version of the key behind hKey into pVersion[0].
     */
    public static void WCSP_CO_GetKMKeyVersion(long hKey, int[] pVersion) throws WCSPException {
        WCSP_LOG_D("IN hKey[{}{}]", "0x", hKey);

        WCSP_CHECK(JNIWCSPCO2.WCSP_CO2_GetKMKeyVersion(hKey, pVersion));

        WCSP_LOG_D("OUT version[{}]", pVersion[0]);
    }

    /**
     * Releases a key handle. WCSP_CO_Digest and WCSP_CO_DigestInit call it to drop their temporary
     * public keys.
     */
    public static void WCSP_CO_CloseKeyHandle(long hKey) throws WCSPException {
        WCSP_LOG_D("IN hKey[{}{}]", "0x", hKey);

        WCSP_CHECK(JNIWCSPCO2.WCSP_CO2_CloseHandle(hKey));
    }

    /**
     * Hashes data in one call. Two particular ids first load algorithmVO.publicKeyData as a
     * temporary public key and run the sign-preprocessing digest with userId; every other id runs
     * a plain digest.
     */
    public static void WCSP_CO_Digest(long hCOService, Utils.AlgorithmVO algorithmVO, byte[] data, byte[][] pDigestData) throws WCSPException {
        // Zero marks "no temporary key", so the finally block closes a handle only if one was
        // actually created.
        long[] phPublicKey = { 0 };

        try {
            switch (algorithmVO.id) {
                // For id 66049 the public key data is loaded as an RSA key.
                case 66049: {
                    WCSP_CO_GetPublicKeyHandleFromData(hCOService, new Utils.AlgorithmVO(WCSP.WCSP_SGD_RSA), algorithmVO.publicKeyData, phPublicKey);

                    WCSP_LOG_D("IN hCOService[{}{}] algorithmId[{}{}] hPublicKey[{}{}] userId[{}] data[{}]", "0x", hCOService, "0x", algorithmVO.id, "0x", phPublicKey[0], algorithmVO.userId, data);

                    WCSP_CHECK(JNIWCSPCO2.WCSP_CO2_DigestSignPreprocess(hCOService, algorithmVO.id, phPublicKey[0], algorithmVO.userId, data, pDigestData));
                }
                    break;

                // For id 131585 the same path is taken, but the public key data is loaded as an
                // SM2 key.
                case 131585: {
                    WCSP_CO_GetPublicKeyHandleFromData(hCOService, new Utils.AlgorithmVO(WCSP.WCSP_SGD_SM2), algorithmVO.publicKeyData, phPublicKey);

                    WCSP_LOG_D("IN hCOService[{}{}] algorithmId[{}{}] hPublicKey[{}{}] userId[{}] data[{}]", "0x", hCOService, "0x", algorithmVO.id, "0x", phPublicKey[0], algorithmVO.userId, data);

                    WCSP_CHECK(JNIWCSPCO2.WCSP_CO2_DigestSignPreprocess(hCOService, algorithmVO.id, phPublicKey[0], algorithmVO.userId, data, pDigestData));
                }
                    break;

                // The plain digest path never creates a key, so phPublicKey[0] stays 0 and nothing
                // is closed.
                default: {
                    WCSP_LOG_D("IN hCOService[{}{}] algorithmId[{}{}] data[{}]", "0x", hCOService, "0x", algorithmVO.id, data);

                    WCSP_CHECK(JNIWCSPCO2.WCSP_CO2_Digest(hCOService, algorithmVO.id, data, pDigestData));
                }
                    break;
            }
            WCSP_LOG_D("OUT digestData[{}]", pDigestData[0]);
        } finally {
            if (0 != phPublicKey[0]) {
                WCSP_CO_CloseKeyHandle(phPublicKey[0]);
            }
        }
    }

    /**
     * Starts a streaming digest and returns its context in phContext[0]; the ids are split the
     * same way as in WCSP_CO_Digest.
     */
    public static void WCSP_CO_DigestInit(long hCOService, Utils.AlgorithmVO algorithmVO, long[] phContext) throws WCSPException {
        long[] phPublicKey = { 0 };

        try {
            switch (algorithmVO.id) {
                case 66049: {
                    WCSP_CO_GetPublicKeyHandleFromData(hCOService, new Utils.AlgorithmVO(WCSP.WCSP_SGD_RSA), algorithmVO.publicKeyData, phPublicKey);

                    WCSP_LOG_D("IN hCOService[{}{}] algorithmId[{}{}] hPublicKey[{}{}] userId[{}]", "0x", hCOService, "0x", algorithmVO.id, "0x", phPublicKey[0], algorithmVO.userId);

                    WCSP_CHECK(JNIWCSPCO2.WCSP_CO2_DigestSignPreprocessInit(hCOService, algorithmVO.id, phPublicKey[0], algorithmVO.userId, phContext));
                }
                    break;

                case 131585: {
                    WCSP_CO_GetPublicKeyHandleFromData(hCOService, new Utils.AlgorithmVO(WCSP.WCSP_SGD_SM2), algorithmVO.publicKeyData, phPublicKey);

                    WCSP_LOG_D("IN hCOService[{}{}] algorithmId[{}{}] hPublicKey[{}{}] userId[{}]", "0x", hCOService, "0x", algorithmVO.id, "0x", phPublicKey[0], algorithmVO.userId);

                    WCSP_CHECK(JNIWCSPCO2.WCSP_CO2_DigestSignPreprocessInit(hCOService, algorithmVO.id, phPublicKey[0], algorithmVO.userId, phContext));
                }
                    break;

                default: {
                    WCSP_LOG_D("IN hCOService[{}{}] algorithmId[{}{}]", "0x", hCOService, "0x", algorithmVO.id);

                    // Plain digest context for every id other than the two preprocessing ids.
                    WCSP_CHECK(JNIWCSPCO2.WCSP_CO2_DigestInit(hCOService, algorithmVO.id, phContext));
                }
                    break;
            }
            WCSP_LOG_D("OUT hContext[{}{}]", "0x", phContext[0]);
        } finally {
            if (0 != phPublicKey[0]) {
                WCSP_CO_CloseKeyHandle(phPublicKey[0]);
            }
        }
    }

    /**
     * Feeds length bytes starting at offset of input into a digest context; it can be called any
     * number of times between Init and Final.
     */
    public static void WCSP_CO_DigestUpdate(long hContext, byte[] input, int offset, int length) throws WCSPException {
        WCSP_LOG_D("IN hContext[{}{}] input[{}] offset[{}] length[{}]", "0x", hContext, input, offset, length);

        WCSP_CHECK(JNIWCSPCO2.WCSP_CO2_DigestUpdate(hContext, input, offset, length));
    }

    /**
     * Feeds a last slice and writes the digest to pDigestData[0]. Releasing the context is done
     * with WCSP_CO_FreeContext.
     */
    public static void WCSP_CO_DigestFinal(long hContext, byte[] input, int offset, int length, byte[][] pDigestData) throws WCSPException {
        WCSP_LOG_D("IN hContext[{}{}] input[{}] offset[{}] length[{}]", "0x", hContext, input, offset, length);

        WCSP_CHECK(JNIWCSPCO2.WCSP_CO2_DigestFinal(hContext, input, offset, length, pDigestData));

        WCSP_LOG_D("OUT digestData[{}]", pDigestData[0]);
    }

    /**
     * Encrypts in one call with the key behind hKey; only algorithmVO.id is used from the value
     * object.
     */
    public static void WCSP_CO_Encrypt(long hKey, Utils.AlgorithmVO algorithmVO, byte[] data, byte[][] pEncData) throws WCSPException {
        WCSP_LOG_D("IN hKey[{}{}] algorithmId[{}{}] data[{}]", "0x", hKey, "0x", algorithmVO.id, data);

        WCSP_CHECK(JNIWCSPCO2.WCSP_CO2_Encrypt(hKey, algorithmVO.id, data, pEncData));

        WCSP_LOG_D("OUT encData[{}]", pEncData[0]);
    }

    /**
     * Inverse of WCSP_CO_Encrypt, again using only the algorithm id.
     */
    public static void WCSP_CO_Decrypt(long hKey, Utils.AlgorithmVO algorithmVO, byte[] encData, byte[][] pData) throws WCSPException {
        WCSP_LOG_D("IN hKey[{}{}] algorithmId[{}{}] encData[{}]", "0x", hKey, "0x", algorithmVO.id, encData);

        WCSP_CHECK(JNIWCSPCO2.WCSP_CO2_Decrypt(hKey, algorithmVO.id, encData, pData));

        WCSP_LOG_D("OUT data[{}]", pData[0]);
    }

    /**
     * One-call symmetric encryption. The three GCM ids take the AEAD path with tagBits and aad;
     * every other id uses only paddingType and iv.
     */
    public static void WCSP_CO_SymmEncrypt(long hSecretKey, Utils.AlgorithmVO algorithmVO, byte[] data, byte[][] pEncData) throws WCSPException {
        // The three AEAD cases are identical. A new AEAD id must be added here and in the
        // SymmDecrypt, SymmEncryptInit and SymmDecryptInit switches, or it falls to the default
        // path and its tagBits and aad are not passed.
        switch (algorithmVO.id) {
            case WCSP.WCSP_ALG_SM4_GCM: {
                WCSP_LOG_D("IN hSecretKey[{}{}] algorithmId[{}{}] paddingType[{}] iv[{}] tagBits[{}] aad[{}] data[{}]", "0x", hSecretKey, "0x", algorithmVO.id, algorithmVO.paddingType, algorithmVO.iv, algorithmVO.tagBits, algorithmVO.aad, data);
                WCSP_CHECK(JNIWCSPCO2.WCSP_CO2_SymmEncryptAEAD(hSecretKey, algorithmVO.id, algorithmVO.paddingType, algorithmVO.iv, algorithmVO.tagBits, algorithmVO.aad, data, pEncData));
            }
            break;

            case WCSP.WCSP_ALG_AES_GCM: {
                WCSP_LOG_D("IN hSecretKey[{}{}] algorithmId[{}{}] paddingType[{}] iv[{}] tagBits[{}] aad[{}] data[{}]", "0x", hSecretKey, "0x", algorithmVO.id, algorithmVO.paddingType, algorithmVO.iv, algorithmVO.tagBits, algorithmVO.aad, data);
                WCSP_CHECK(JNIWCSPCO2.WCSP_CO2_SymmEncryptAEAD(hSecretKey, algorithmVO.id, algorithmVO.paddingType, algorithmVO.iv, algorithmVO.tagBits, algorithmVO.aad, data, pEncData));
            }
            break;

            case WCSP.WCSP_ALG_3DES_GCM: {
                WCSP_LOG_D("IN hSecretKey[{}{}] algorithmId[{}{}] paddingType[{}] iv[{}] tagBits[{}] aad[{}] data[{}]", "0x", hSecretKey, "0x", algorithmVO.id, algorithmVO.paddingType, algorithmVO.iv, algorithmVO.tagBits, algorithmVO.aad, data);
                WCSP_CHECK(JNIWCSPCO2.WCSP_CO2_SymmEncryptAEAD(hSecretKey, algorithmVO.id, algorithmVO.paddingType, algorithmVO.iv, algorithmVO.tagBits, algorithmVO.aad, data, pEncData));
            }
            break;

            // The non-AEAD path does not pass tagBits or aad.
            default: {
                WCSP_LOG_D("IN hSecretKey[{}{}] algorithmId[{}{}] paddingType[{}] iv[{}] data[{}]", "0x", hSecretKey, "0x", algorithmVO.id, algorithmVO.paddingType, algorithmVO.iv, data);
                WCSP_CHECK(JNIWCSPCO2.WCSP_CO2_SymmEncrypt(hSecretKey, algorithmVO.id, algorithmVO.paddingType, algorithmVO.iv, data, pEncData));
            }
            break;
        }
        WCSP_LOG_D("OUT encData[{}]", pEncData[0]);
    }

    /**
     * Decrypting counterpart of WCSP_CO_SymmEncrypt with the same id split; for the GCM ids,
     * tagBits and aad go to the AEAD decrypt.
     */
    public static void WCSP_CO_SymmDecrypt(long hSecretKey, Utils.AlgorithmVO algorithmVO, byte[] encData, byte[][] pData) throws WCSPException {
        switch (algorithmVO.id) {
            case WCSP.WCSP_ALG_SM4_GCM: {
                WCSP_LOG_D("IN hSecretKey[{}{}] algorithmId[{}{}] paddingType[{}] iv[{}] tagBits[{}] aad[{}] encData[{}]", "0x", hSecretKey, "0x", algorithmVO.id, algorithmVO.paddingType, algorithmVO.iv, algorithmVO.tagBits, algorithmVO.aad, encData);
                WCSP_CHECK(JNIWCSPCO2.WCSP_CO2_SymmDecryptAEAD(hSecretKey, algorithmVO.id, algorithmVO.paddingType, algorithmVO.iv, algorithmVO.tagBits, algorithmVO.aad, encData, pData));
            }
            break;
            
            case WCSP.WCSP_ALG_AES_GCM: {
                WCSP_LOG_D("IN hSecretKey[{}{}] algorithmId[{}{}] paddingType[{}] iv[{}] tagBits[{}] aad[{}] encData[{}]", "0x", hSecretKey, "0x", algorithmVO.id, algorithmVO.paddingType, algorithmVO.iv, algorithmVO.tagBits, algorithmVO.aad, encData);
                WCSP_CHECK(JNIWCSPCO2.WCSP_CO2_SymmDecryptAEAD(hSecretKey, algorithmVO.id, algorithmVO.paddingType, algorithmVO.iv, algorithmVO.tagBits, algorithmVO.aad, encData, pData));
            }
            break;

            case WCSP.WCSP_ALG_3DES_GCM: {
                WCSP_LOG_D("IN hSecretKey[{}{}] algorithmId[{}{}] paddingType[{}] iv[{}] tagBits[{}] aad[{}] encData[{}]", "0x", hSecretKey, "0x", algorithmVO.id, algorithmVO.paddingType, algorithmVO.iv, algorithmVO.tagBits, algorithmVO.aad, encData);
                WCSP_CHECK(JNIWCSPCO2.WCSP_CO2_SymmDecryptAEAD(hSecretKey, algorithmVO.id, algorithmVO.paddingType, algorithmVO.iv, algorithmVO.tagBits, algorithmVO.aad, encData, pData));
            }
            break;

            default: {
                WCSP_LOG_D("IN hSecretKey[{}{}] algorithmId[{}{}] paddingType[{}] iv[{}] encData[{}]", "0x", hSecretKey, "0x", algorithmVO.id, algorithmVO.paddingType, algorithmVO.iv, encData);
                WCSP_CHECK(JNIWCSPCO2.WCSP_CO2_SymmDecrypt(hSecretKey, algorithmVO.id, algorithmVO.paddingType, algorithmVO.iv, encData, pData));
            }
            break;
        }
        WCSP_LOG_D("OUT data[{}]", pData[0]);
    }

    /**
     * Starts streaming symmetric encryption. Mode, padding, iv and, for GCM, tag size and aad are
     * fixed in the context here, so the Update and Final calls take only data.
     */
    public static void WCSP_CO_SymmEncryptInit(long hSecretKey, Utils.AlgorithmVO algorithmVO, long[] phContext) throws WCSPException {
        switch (algorithmVO.id) {
            case WCSP.WCSP_ALG_SM4_GCM: {
                WCSP_LOG_D("IN hSecretKey[{}{}] algorithmId[{}{}] paddingType[{}] iv[{}] tagBits[{}] aad[{}]", "0x", hSecretKey, "0x", algorithmVO.id, algorithmVO.paddingType, algorithmVO.iv, algorithmVO.tagBits, algorithmVO.aad);
                WCSP_CHECK(JNIWCSPCO2.WCSP_CO2_SymmEncryptAEADInit(hSecretKey, algorithmVO.id, algorithmVO.paddingType, algorithmVO.iv, algorithmVO.tagBits, algorithmVO.aad, phContext));
            }
            break;

            case WCSP.WCSP_ALG_AES_GCM: {
                WCSP_LOG_D("IN hSecretKey[{}{}] algorithmId[{}{}] paddingType[{}] iv[{}] tagBits[{}] aad[{}]", "0x", hSecretKey, "0x", algorithmVO.id, algorithmVO.paddingType, algorithmVO.iv, algorithmVO.tagBits, algorithmVO.aad);
                WCSP_CHECK(JNIWCSPCO2.WCSP_CO2_SymmEncryptAEADInit(hSecretKey, algorithmVO.id, algorithmVO.paddingType, algorithmVO.iv, algorithmVO.tagBits, algorithmVO.aad, phContext));
            }
            break;

            case WCSP.WCSP_ALG_3DES_GCM: {
                WCSP_LOG_D("IN hSecretKey[{}{}] algorithmId[{}{}] paddingType[{}] iv[{}] tagBits[{}] aad[{}]", "0x", hSecretKey, "0x", algorithmVO.id, algorithmVO.paddingType, algorithmVO.iv, algorithmVO.tagBits, algorithmVO.aad);
                WCSP_CHECK(JNIWCSPCO2.WCSP_CO2_SymmEncryptAEADInit(hSecretKey, algorithmVO.id, algorithmVO.paddingType, algorithmVO.iv, algorithmVO.tagBits, algorithmVO.aad, phContext));
            }
            break;

            default: {
                WCSP_LOG_D("IN hSecretKey[{}{}] algorithmId[{}{}] paddingType[{}] iv[{}]", "0x", hSecretKey, "0x", algorithmVO.id, algorithmVO.paddingType, algorithmVO.iv);
                WCSP_CHECK(JNIWCSPCO2.WCSP_CO2_SymmEncryptInit(hSecretKey, algorithmVO.id, algorithmVO.paddingType, algorithmVO.iv, phContext));
            }
            break;
        }
        WCSP_LOG_D("OUT hContext[{}{}]", "0x", phContext[0]);
    }

    /**
     * Encrypts one input slice and returns whatever output the context produces for it in
     * pOutput[0].
     */
    public static void WCSP_CO_SymmEncryptUpdate(long hContext, byte[] input, int offset, int length, byte[][] pOutput) throws WCSPException {
        WCSP_LOG_D("IN hContext[{}{}] input[{}] offset[{}] length[{}]", "0x", hContext, input, offset, length);

        WCSP_CHECK(JNIWCSPCO2.WCSP_CO2_SymmEncryptUpdate(hContext, input, offset, length, pOutput));

        WCSP_LOG_D("OUT output[{}]", pOutput[0]);
    }

    /**
     * Processes the last slice and returns the remaining output from the context.
     */
    public static void WCSP_CO_SymmEncryptFinal(long hContext, byte[] input, int offset, int length, byte[][] pOutput) throws WCSPException {
        WCSP_LOG_D("IN hContext[{}{}] input[{}] offset[{}] length[{}]", "0x", hContext, input, offset, length);

        WCSP_CHECK(JNIWCSPCO2.WCSP_CO2_SymmEncryptFinal(hContext, input, offset, length, pOutput));

        WCSP_LOG_D("OUT output[{}]", pOutput[0]);
    }

    /**
     * Starts streaming decryption with the same id split as WCSP_CO_SymmEncryptInit.
     */
    public static void WCSP_CO_SymmDecryptInit(long hSecretKey, Utils.AlgorithmVO algorithmVO, long[] phContext) throws WCSPException {
        switch (algorithmVO.id) {
            case WCSP.WCSP_ALG_SM4_GCM: {
                WCSP_LOG_D("IN hSecretKey[{}{}] algorithmId[{}{}] paddingType[{}] iv[{}] tagBits[{}] aad[{}]", "0x", hSecretKey, "0x", algorithmVO.id, algorithmVO.paddingType, algorithmVO.iv, algorithmVO.tagBits, algorithmVO.aad);
                WCSP_CHECK(JNIWCSPCO2.WCSP_CO2_SymmDecryptAEADInit(hSecretKey, algorithmVO.id, algorithmVO.paddingType, algorithmVO.iv, algorithmVO.tagBits, algorithmVO.aad, phContext));
            }
            break;

            case WCSP.WCSP_ALG_AES_GCM: {
                WCSP_LOG_D("IN hSecretKey[{}{}] algorithmId[{}{}] paddingType[{}] iv[{}] tagBits[{}] aad[{}]", "0x", hSecretKey, "0x", algorithmVO.id, algorithmVO.paddingType, algorithmVO.iv, algorithmVO.tagBits, algorithmVO.aad);
                WCSP_CHECK(JNIWCSPCO2.WCSP_CO2_SymmDecryptAEADInit(hSecretKey, algorithmVO.id, algorithmVO.paddingType, algorithmVO.iv, algorithmVO.tagBits, algorithmVO.aad, phContext));
            }
            break;

            case WCSP.WCSP_ALG_3DES_GCM: {
                WCSP_LOG_D("IN hSecretKey[{}{}] algorithmId[{}{}] paddingType[{}] iv[{}] tagBits[{}] aad[{}]", "0x", hSecretKey, "0x", algorithmVO.id, algorithmVO.paddingType, algorithmVO.iv, algorithmVO.tagBits, algorithmVO.aad);
                WCSP_CHECK(JNIWCSPCO2.WCSP_CO2_SymmDecryptAEADInit(hSecretKey, algorithmVO.id, algorithmVO.paddingType, algorithmVO.iv, algorithmVO.tagBits, algorithmVO.aad, phContext));
            }
            break;
        
            default: {
                WCSP_LOG_D("IN hSecretKey[{}{}] algorithmId[{}{}] paddingType[{}] iv[{}]", "0x", hSecretKey, "0x", algorithmVO.id, algorithmVO.paddingType, algorithmVO.iv);
                WCSP_CHECK(JNIWCSPCO2.WCSP_CO2_SymmDecryptInit(hSecretKey, algorithmVO.id, algorithmVO.paddingType, algorithmVO.iv, phContext));
            }
            break;
        }
        WCSP_LOG_D("OUT hContext[{}{}]", "0x", phContext[0]);
    }

    /**
     * Decrypts one input slice through the context from WCSP_CO_SymmDecryptInit.
     */
    public static void WCSP_CO_SymmDecryptUpdate(long hContext, byte[] input, int offset, int length, byte[][] pOutput) throws WCSPException {
        WCSP_LOG_D("IN hContext[{}{}] input[{}] offset[{}] length[{}]", "0x", hContext, input, offset, length);

        WCSP_CHECK(JNIWCSPCO2.WCSP_CO2_SymmDecryptUpdate(hContext, input, offset, length, pOutput));

        WCSP_LOG_D("OUT output[{}]", pOutput[0]);
    }

    /**
     * Last decryption slice; the final output lands in pOutput[0].
     */
    public static void WCSP_CO_SymmDecryptFinal(long hContext, byte[] input, int offset, int length, byte[][] pOutput) throws WCSPException {
        WCSP_LOG_D("IN hContext[{}{}] input[{}] offset[{}] length[{}]", "0x", hContext, input, offset, length);

        WCSP_CHECK(JNIWCSPCO2.WCSP_CO2_SymmDecryptFinal(hContext, input, offset, length, pOutput));

        WCSP_LOG_D("OUT output[{}]", pOutput[0]);
    }

    /**
     * Re-encrypts encData in one native call: it is decrypted with hDecKey and decAlgorithmVO,
     * then encrypted with hKey and algorithmVO.
     */
    public static void WCSP_CO_TransformEncrypt(long hKey, Utils.AlgorithmVO algorithmVO, long hDecKey, Utils.AlgorithmVO decAlgorithmVO, byte[] encData, byte[][] pEncData) throws WCSPException {
        WCSP_LOG_D("IN hKey[{}{}] algorithmId[{}{}] hDecKey[{}{}] decAlgorithmId[{}{}] encData[{}]", "0x", hKey, "0x", algorithmVO.id, "0x", hDecKey, "0x", decAlgorithmVO.id, encData);

        WCSP_CHECK(JNIWCSPCO2.WCSP_CO2_TransformEncrypt(hKey, algorithmVO.id, hDecKey, decAlgorithmVO.id, encData, pEncData));

        WCSP_LOG_D("OUT encData[{}]", pEncData[0]);
    }

    /**
     * Symmetric form of the re-encryption, where each side also takes its own paddingType and iv.
     */
    public static void WCSP_CO_SymmTransformEncrypt(long hSecretKey, Utils.AlgorithmVO algorithmVO, long hDecKey, Utils.AlgorithmVO decAlgorithmVO, byte[] encData, byte[][] pEncData) throws WCSPException {
        WCSP_LOG_D("IN hSecretKey[{}{}] algorithmId[{}{}] paddingType[{}] iv[{}] hDecKey[{}{}] decAlgorithmId[{}{}] decPaddingType[{}] decIV[{}] encData[{}]", "0x", hSecretKey, "0x", algorithmVO.id, algorithmVO.paddingType, algorithmVO.iv, "0x", hDecKey, "0x", decAlgorithmVO.id, decAlgorithmVO.paddingType, decAlgorithmVO.iv, encData);

        WCSP_CHECK(JNIWCSPCO2.WCSP_CO2_SymmTransformEncrypt(hSecretKey, algorithmVO.id, algorithmVO.paddingType, algorithmVO.iv, hDecKey, decAlgorithmVO.id, decAlgorithmVO.paddingType, decAlgorithmVO.iv, encData, pEncData));

        WCSP_LOG_D("OUT encData[{}]", pEncData[0]);
    }

    /**
     * Signs data with the private key handle and returns the signature in pSignatureData[0].
     */
    public static void WCSP_CO_Sign(long hPrivateKey, Utils.AlgorithmVO algorithmVO, byte[] data, byte[][] pSignatureData) throws WCSPException {
        WCSP_LOG_D("IN hPrivateKey[{}{}] algorithmId[{}{}] data[{}]", "0x", hPrivateKey, "0x", algorithmVO.id, data);

        WCSP_CHECK(JNIWCSPCO2.WCSP_CO2_Sign(hPrivateKey, algorithmVO.id, data, pSignatureData));

        WCSP_LOG_D("OUT signatureData[{}]", pSignatureData[0]);
    }

    /**
     * Checks a signature and reports the outcome in pResult[0] instead of throwing on a mismatch.
     */
    public static void WCSP_CO_Verify(long hPublicKey, Utils.AlgorithmVO algorithmVO, byte[] data, byte[] signatureData, int[] pResult) throws WCSPException {
        WCSP_LOG_D("IN hPublicKey[{}{}] algorithmId[{}{}] data[{}] signatureData[{}]", "0x", hPublicKey, "0x", algorithmVO.id, data, signatureData);

        // The native result is checked with WCSP_RC_VERIFY_FAILED as the second argument. A zero
        // result gives 0 in pResult, any other result gives WCSP_RC_VERIFY_FAILED; exceptions from
        // WCSP_CHECK still propagate.
        if (0 == WCSP_CHECK(JNIWCSPCO2.WCSP_CO2_Verify(hPublicKey, algorithmVO.id, data, signatureData), WCSP.WCSP_RC_VERIFY_FAILED)) {
            pResult[0] = 0;
        } else {
            pResult[0] = WCSP.WCSP_RC_VERIFY_FAILED;
        }

        WCSP_LOG_D("OUT {}{}", "0x", pResult[0]);
    }

    /**
     * Starts a streaming signature; the context carries the key and algorithm into the Update and
     * Final calls.
     */
    public static void WCSP_CO_SignInit(long hPrivateKey, Utils.AlgorithmVO algorithmVO, long[] phContext) throws WCSPException {
        WCSP_LOG_D("IN hPrivateKey[{}{}] algorithmId[{}{}]", "0x", hPrivateKey, "0x", algorithmVO.id);

        WCSP_CHECK(JNIWCSPCO2.WCSP_CO2_SignInit(hPrivateKey, algorithmVO.id, phContext));

        WCSP_LOG_D("OUT hContext[{}{}]", "0x", phContext[0]);
    }

    /**
     * Adds a slice of input to the data being signed.
     */
    public static void WCSP_CO_SignUpdate(long hContext, byte[] input, int offset, int length) throws WCSPException {
        WCSP_LOG_D("IN hContext[{}{}] input[{}] offset[{}] length[{}]", "0x", hContext, input, offset, length);

        WCSP_CHECK(JNIWCSPCO2.WCSP_CO2_SignUpdate(hContext, input, offset, length));
    }

    /**
     * Adds a last slice and writes the signature to pSignatureData[0].
     */
    public static void WCSP_CO_SignFinal(long hContext, byte[] input, int offset, int length, byte[][] pSignatureData) throws WCSPException {
        WCSP_LOG_D("IN hContext[{}{}] input[{}] offset[{}] length[{}]", "0x", hContext, input, offset, length);

        WCSP_CHECK(JNIWCSPCO2.WCSP_CO2_SignFinal(hContext, input, offset, length, pSignatureData));

        WCSP_LOG_D("OUT signatureData[{}]", pSignatureData[0]);
    }

    /**
     * Starts a streaming verification bound to the public key and algorithm.
     */
    public static void WCSP_CO_VerifyInit(long hPublicKey, Utils.AlgorithmVO algorithmVO, long[] phContext) throws WCSPException {
        WCSP_LOG_D("IN hPublicKey[{}{}] algorithmId[{}{}]", "0x", hPublicKey, "0x", algorithmVO.id);

        WCSP_CHECK(JNIWCSPCO2.WCSP_CO2_VerifyInit(hPublicKey, algorithmVO.id, phContext));

        WCSP_LOG_D("OUT hContext[{}{}]", "0x", phContext[0]);
    }

    /**
     * Adds a slice of input to the data being verified.
     */
    public static void WCSP_CO_VerifyUpdate(long hContext, byte[] input, int offset, int length) throws WCSPException {
        WCSP_LOG_D("IN hContext[{}{}] input[{}] offset[{}] length[{}]", "0x", hContext, input, offset, length);

        WCSP_CHECK(JNIWCSPCO2.WCSP_CO2_VerifyUpdate(hContext, input, offset, length));
    }

    /**
     * Adds the last slice, checks signatureData and maps the outcome into pResult[0] with the same
     * rule as WCSP_CO_Verify.
     */
    public static void WCSP_CO_VerifyFinal(long hContext, byte[] input, int offset, int length, byte[] signatureData, int[] pResult) throws WCSPException {
        WCSP_LOG_D("IN hContext[{}{}] input[{}] offset[{}] length[{}] signatureData[{}]", "0x", hContext, input, offset, length, signatureData);

        if (0 == WCSP_CHECK(JNIWCSPCO2.WCSP_CO2_VerifyFinal(hContext, input, offset, length, signatureData), WCSP.WCSP_RC_VERIFY_FAILED)) {
            pResult[0] = 0;
        } else {
            pResult[0] = WCSP.WCSP_RC_VERIFY_FAILED;
        }

        WCSP_LOG_D("OUT {}{}", "0x", pResult[0]);
    }

    /**
     * One-call MAC. The ISO8583 and SM4 ids take the CMac path with paddingType and iv; every
     * other id uses only the algorithm id.
     */
    public static void WCSP_CO_Mac(long hSecretKey, Utils.AlgorithmVO algorithmVO, byte[] data, byte[][] pMacData) throws WCSPException {
        switch (algorithmVO.id) {
            // Both case labels share one body; a new id needing padding and iv must be added here
            // and in WCSP_CO_MacInit.
            case WCSP.WCSP_ALG_MAC_ISO8583:
            case WCSP.WCSP_SGD_SM4_MAC: {
                WCSP_LOG_D("IN hSecretKey[{}{}] algorithmId[{}{}] paddingType[{}] iv[{}] data[{}]", "0x", hSecretKey, "0x", algorithmVO.id, algorithmVO.paddingType, algorithmVO.iv, data);
                WCSP_CHECK(JNIWCSPCO2.WCSP_CO2_CMac(hSecretKey, algorithmVO.id, algorithmVO.paddingType, algorithmVO.iv, data, pMacData));
            }
            break;

            default: {
                WCSP_LOG_D("IN hSecretKey[{}{}] algorithmId[{}] data[{}]", "0x", hSecretKey, algorithmVO.id, data);
                WCSP_CHECK(JNIWCSPCO2.WCSP_CO2_Mac(hSecretKey, algorithmVO.id, data, pMacData));
            }
            break;
        }
        WCSP_LOG_D("OUT macData[{}]", pMacData[0]);
    }

    /**
     * Starts a streaming MAC with the same split as WCSP_CO_Mac, so padding and iv are fixed in
     * the context for the CMac ids.
     */
    public static void WCSP_CO_MacInit(long hSecretKey, Utils.AlgorithmVO algorithmVO, long[] phContext) throws WCSPException {
        switch (algorithmVO.id) {
            case WCSP.WCSP_ALG_MAC_ISO8583:
            case WCSP.WCSP_SGD_SM4_MAC: {
                WCSP_LOG_D("IN hSecretKey[{}{}] algorithmId[{}{}] paddingType[{}] iv[{}]", "0x", hSecretKey, "0x", algorithmVO.id, algorithmVO.paddingType, algorithmVO.iv);
                WCSP_CHECK(JNIWCSPCO2.WCSP_CO2_CMacInit(hSecretKey, algorithmVO.id, algorithmVO.paddingType, algorithmVO.iv, phContext));
            }
            break;

            default: {
                WCSP_LOG_D("IN hSecretKey[{}{}] algorithmId[{}]", "0x", hSecretKey, algorithmVO.id);
                WCSP_CHECK(JNIWCSPCO2.WCSP_CO2_MacInit(hSecretKey, algorithmVO.id, phContext));
            }
            break;
        }
        WCSP_LOG_D("OUT hContext[{}{}]", "0x", phContext[0]);
    }

    /**
     * Adds a slice of input to the MAC context.
     */
    public static void WCSP_CO_MacUpdate(long hContext, byte[] input, int offset, int length) throws WCSPException {
        WCSP_LOG_D("IN hContext[{}{}] input[{}] offset[{}] length[{}]", "0x", hContext, input, offset, length);

        WCSP_CHECK(JNIWCSPCO2.WCSP_CO2_MacUpdate(hContext, input, offset, length));
    }

    /**
     * Adds a last slice and writes the MAC to pMacData[0].
     */
    public static void WCSP_CO_MacFinal(long hContext, byte[] input, int offset, int length, byte[][] pMacData) throws WCSPException {
        WCSP_LOG_D("IN hContext[{}{}] input[{}] offset[{}] length[{}]", "0x", hContext, input, offset, length);

        WCSP_CHECK(JNIWCSPCO2.WCSP_CO2_MacFinal(hContext, input, offset, length, pMacData));

        WCSP_LOG_D("OUT macData[{}]", pMacData[0]);
    }

    /**
     * Produces a signed message from message with the private key. The encapsulated flag is passed
     * to native code as 1 or 0.
     */
    public static void WCSP_CO_SignMessage(long hPrivateKey, Utils.AlgorithmVO algorithmVO, boolean encapsulated, byte[] message, byte[][] pSignedMessage) throws WCSPException {
        WCSP_LOG_D("IN hPrivateKey[{}{}] algorithmId[{}{}] encapsulated[{}] message[{}]", "0x", hPrivateKey, "0x", algorithmVO.id, encapsulated, message);

        WCSP_CHECK(JNIWCSPCO2.WCSP_CO2_SignMessage(hPrivateKey, algorithmVO.id, encapsulated ? 1 : 0, message, pSignedMessage));

        WCSP_LOG_D("OUT signedMessage[{}]", pSignedMessage[0]);
    }

    /**
     * Checks a signed message with only the service handle, since no key handle is passed. The
     * result goes to pResult[0] with the same 0 or WCSP_RC_VERIFY_FAILED rule as WCSP_CO_Verify.
     */
    public static void WCSP_CO_VerifyMessage(long hCOService, byte[] message, byte[] signedMessage, int[] pResult) throws WCSPException {
        WCSP_LOG_D("IN hCOService[{}{}] message[{}] signatureData[{}]", "0x", hCOService, message, signedMessage);

        if (0 == WCSP_CHECK(JNIWCSPCO2.WCSP_CO2_VerifyMessage(hCOService, message, signedMessage), WCSP.WCSP_RC_VERIFY_FAILED)) {
            pResult[0] = 0;
        } else {
            pResult[0] = WCSP.WCSP_RC_VERIFY_FAILED;
        }

        WCSP_LOG_D("OUT {}{}", "0x", pResult[0]);
    }

    /**
     * Encrypts a message for a public key. algorithmVO.id is the protection algorithm, and keyBits
     * with workingId describe the working key generated for the content, as the log labels show.
     */
    public static void WCSP_CO_EncryptMessage(long hPublicKey, Utils.AlgorithmVO algorithmVO, byte[] message, byte[][] pEncryptedMessage) throws WCSPException {
        WCSP_LOG_D("IN hPublicKey[{}{}] protectionAlgorithmid[{}{}] workingKeyBits[{}] workingAlgorithmId[{}{}] message[{}]", "0x", hPublicKey, "0x", algorithmVO.id, algorithmVO.keyBits, "0x", algorithmVO.workingId, message);

        WCSP_CHECK(JNIWCSPCO2.WCSP_CO2_EncryptMessage(hPublicKey, algorithmVO.id, algorithmVO.keyBits, algorithmVO.workingId, message, pEncryptedMessage));

        WCSP_LOG_D("OUT encryptedMessage[{}]", pEncryptedMessage[0]);
    }

    /**
     * Decrypts a message with the private key; it takes the protection and working algorithm ids
     * but no key size.
     */
    public static void WCSP_CO_DecryptMessage(long hPrivateKey, Utils.AlgorithmVO algorithmVO, byte[] encryptedMessage, byte[][] pMessage) throws WCSPException {
        WCSP_LOG_D("IN hPrivateKey[{}{}] deprotectionAlgorithmid[{}{}] workingAlgorithmId[{}{}] encryptedMessage[{}]", "0x", hPrivateKey, "0x", algorithmVO.id, "0x", algorithmVO.workingId, encryptedMessage);

        WCSP_CHECK(JNIWCSPCO2.WCSP_CO2_DecryptMessage(hPrivateKey, algorithmVO.id, algorithmVO.workingId, encryptedMessage, pMessage));

        WCSP_LOG_D("OUT message[{}]", pMessage[0]);
    }

    /**
     * Format-preserving encryption of a phone-number string; style is forwarded unchanged. The FPE
     * methods below all follow this shape: one input value, with the result in element 0 of an
     * output array of the same type.
     */
    public static void WCSP_CO_FPE_PhoneEncrypt(long hSecretKey, int style, String input, String[] pOutput) throws WCSPException {
        WCSP_LOG_D("IN hSecretKey[{}{}] style[{}] input[{}]", "0x", hSecretKey, style, input);

        WCSP_CHECK(JNIWCSPCO2.WCSP_CO2_FPE_PhoneEncrypt(hSecretKey, style, input, pOutput));

        WCSP_LOG_D("OUT output[{}]", pOutput[0]);
    }

    /**
     * Reverses WCSP_CO_FPE_PhoneEncrypt with the same key and style.
     */
    public static void WCSP_CO_FPE_PhoneDecrypt(long hSecretKey, int style, String input, String[] pOutput) throws WCSPException {
        WCSP_LOG_D("IN hSecretKey[{}{}] style[{}] input[{}]", "0x", hSecretKey, style, input);

        WCSP_CHECK(JNIWCSPCO2.WCSP_CO2_FPE_PhoneDecrypt(hSecretKey, style, input, pOutput));

        WCSP_LOG_D("OUT output[{}]", pOutput[0]);
    }

    /**
     * Format-preserving encryption of an ID-card string; decrypt with the matching method and the
     * same style.
     */
    public static void WCSP_CO_FPE_IdCardEncrypt(long hSecretKey, int style, String input, String[] pOutput) throws WCSPException {
        WCSP_LOG_D("IN hSecretKey[{}{}] style[{}] input[{}]", "0x", hSecretKey, style, input);

        WCSP_CHECK(JNIWCSPCO2.WCSP_CO2_FPE_IdCardEncrypt(hSecretKey, style, input, pOutput));

        WCSP_LOG_D("OUT output[{}]", pOutput[0]);
    }

    public static void WCSP_CO_FPE_IdCardDecrypt(long hSecretKey, int style, String input, String[] pOutput) throws WCSPException {
        WCSP_LOG_D("IN hSecretKey[{}{}] style[{}] input[{}]", "0x", hSecretKey, style, input);

        WCSP_CHECK(JNIWCSPCO2.WCSP_CO2_FPE_IdCardDecrypt(hSecretKey, style, input, pOutput));

        WCSP_LOG_D("OUT output[{}]", pOutput[0]);
    }

    /**
     * Format-preserving encryption of a bank-card string.
     */
    public static void WCSP_CO_FPE_BankCardEncrypt(long hSecretKey, int style, String input, String[] pOutput) throws WCSPException {
        WCSP_LOG_D("IN hSecretKey[{}{}] style[{}] input[{}]", "0x", hSecretKey, style, input);

        WCSP_CHECK(JNIWCSPCO2.WCSP_CO2_FPE_BankCardEncrypt(hSecretKey, style, input, pOutput));

        WCSP_LOG_D("OUT output[{}]", pOutput[0]);
    }

    public static void WCSP_CO_FPE_BankCardDecrypt(long hSecretKey, int style, String input, String[] pOutput) throws WCSPException {
        WCSP_LOG_D("IN hSecretKey[{}{}] style[{}] input[{}]", "0x", hSecretKey, style, input);

        WCSP_CHECK(JNIWCSPCO2.WCSP_CO2_FPE_BankCardDecrypt(hSecretKey, style, input, pOutput));

        WCSP_LOG_D("OUT output[{}]", pOutput[0]);
    }

    /**
     * Format-preserving encryption of an IP address string.
     */
    public static void WCSP_CO_FPE_IPEncrypt(long hSecretKey, int style, String input, String[] pOutput) throws WCSPException {
        WCSP_LOG_D("IN hSecretKey[{}{}] style[{}] input[{}]", "0x", hSecretKey, style, input);

        WCSP_CHECK(JNIWCSPCO2.WCSP_CO2_FPE_IPEncrypt(hSecretKey, style, input, pOutput));

        WCSP_LOG_D("OUT output[{}]", pOutput[0]);
    }

    public static void WCSP_CO_FPE_IPDecrypt(long hSecretKey, int style, String input, String[] pOutput) throws WCSPException {
        WCSP_LOG_D("IN hSecretKey[{}{}] style[{}] input[{}]", "0x", hSecretKey, style, input);

        WCSP_CHECK(JNIWCSPCO2.WCSP_CO2_FPE_IPDecrypt(hSecretKey, style, input, pOutput));

        WCSP_LOG_D("OUT output[{}]", pOutput[0]);
    }

    /**
     * Format-preserving encryption of an email string.
     */
    public static void WCSP_CO_FPE_EmailEncrypt(long hSecretKey, int style, String input, String[] pOutput) throws WCSPException {
        WCSP_LOG_D("IN hSecretKey[{}{}] style[{}] input[{}]", "0x", hSecretKey, style, input);

        WCSP_CHECK(JNIWCSPCO2.WCSP_CO2_FPE_EmailEncrypt(hSecretKey, style, input, pOutput));

        WCSP_LOG_D("OUT output[{}]", pOutput[0]);
    }

    public static void WCSP_CO_FPE_EmailDecrypt(long hSecretKey, int style, String input, String[] pOutput) throws WCSPException {
        WCSP_LOG_D("IN hSecretKey[{}{}] style[{}] input[{}]", "0x", hSecretKey, style, input);

        WCSP_CHECK(JNIWCSPCO2.WCSP_CO2_FPE_EmailDecrypt(hSecretKey, style, input, pOutput));

        WCSP_LOG_D("OUT output[{}]", pOutput[0]);
    }

    /**
     * Format-preserving encryption of a general string.
     */
    public static void WCSP_CO_FPE_StringEncrypt(long hSecretKey, int style, String input, String[] pOutput) throws WCSPException {
        WCSP_LOG_D("IN hSecretKey[{}{}] style[{}] input[{}]", "0x", hSecretKey, style, input);

        WCSP_CHECK(JNIWCSPCO2.WCSP_CO2_FPE_StringEncrypt(hSecretKey, style, input, pOutput));

        WCSP_LOG_D("OUT output[{}]", pOutput[0]);
    }

    public static void WCSP_CO_FPE_StringDecrypt(long hSecretKey, int style, String input, String[] pOutput) throws WCSPException {
        WCSP_LOG_D("IN hSecretKey[{}{}] style[{}] input[{}]", "0x", hSecretKey, style, input);

        WCSP_CHECK(JNIWCSPCO2.WCSP_CO2_FPE_StringDecrypt(hSecretKey, style, input, pOutput));

        WCSP_LOG_D("OUT output[{}]", pOutput[0]);
    }

    /**
     * Format-preserving encryption of an int; the output is an int in pOutput[0].
     */
    public static void WCSP_CO_FPE_IntegerEncrypt(long hSecretKey, int input, int[] pOutput) throws WCSPException {
        WCSP_LOG_D("IN hSecretKey[{}{}] input[{}]", "0x", hSecretKey, input);

        WCSP_CHECK(JNIWCSPCO2.WCSP_CO2_FPE_IntegerEncrypt(hSecretKey, input, pOutput));

        WCSP_LOG_D("OUT output[{}]", pOutput[0]);
    }

    /**
     * Reverses WCSP_CO_FPE_IntegerEncrypt.
     */
    public static void WCSP_CO_FPE_IntegerDecrypt(long hSecretKey, int input, int[] pOutput) throws WCSPException {
        WCSP_LOG_D("IN hSecretKey[{}{}] input[{}]", "0x", hSecretKey, input);

        WCSP_CHECK(JNIWCSPCO2.WCSP_CO2_FPE_IntegerDecrypt(hSecretKey, input, pOutput));

        WCSP_LOG_D("OUT output[{}]", pOutput[0]);
    }

    /**
     * Format-preserving encryption of a double, with the result in pOutput[0].
     */
    public static void WCSP_CO_FPE_DoubleEncrypt(long hSecretKey, double input, double[] pOutput) throws WCSPException {
        WCSP_LOG_D("IN hSecretKey[{}{}] input[{}]", "0x", hSecretKey, input);

        WCSP_CHECK(JNIWCSPCO2.WCSP_CO2_FPE_DoubleEncrypt(hSecretKey, input, pOutput));

        WCSP_LOG_D("OUT output[{}]", pOutput[0]);
    }

    public static void WCSP_CO_FPE_DoubleDecrypt(long hSecretKey, double input, double[] pOutput) throws WCSPException {
        WCSP_LOG_D("IN hSecretKey[{}{}] input[{}]", "0x", hSecretKey, input);

        WCSP_CHECK(JNIWCSPCO2.WCSP_CO2_FPE_DoubleDecrypt(hSecretKey, input, pOutput));

        WCSP_LOG_D("OUT output[{}]", pOutput[0]);
    }

    /**
     * Starts stream encryption under hKey. The context also takes the working key size and
     * algorithm from algorithmVO, as in WCSP_CO_EncryptMessage but in slices.
     */
    public static void WCSP_CO_Stream_EncryptInit(long hKey, Utils.AlgorithmVO algorithmVO, long[] phContext) throws WCSPException {
        WCSP_LOG_D("IN hKey[{}{}] protectionAlgorithmid[{}{}] workingKeyBits[{}] workingAlgorithmId[{}{}]", "0x", hKey, "0x", algorithmVO.id, algorithmVO.keyBits, "0x", algorithmVO.workingId);

        WCSP_CHECK(JNIWCSPCO2.WCSP_CO2_Stream_EncryptInit(hKey, algorithmVO.id, algorithmVO.keyBits, algorithmVO.workingId, phContext));

        WCSP_LOG_D("OUT hContext[{}{}]", "0x", phContext[0]);
    }

    /**
     * Encrypts one slice of the stream; output produced for the slice comes back in pOutput[0].
     */
    public static void WCSP_CO_Stream_EncryptUpdate(long hContext, byte[] input, int offset, int length, byte[][] pOutput) throws WCSPException {
        WCSP_LOG_D("IN hContext[{}{}] input[{}] offset[{}] length[{}]", "0x", hContext, input, offset, length);

        WCSP_CHECK(JNIWCSPCO2.WCSP_CO2_Stream_EncryptUpdate(hContext, input, offset, length, pOutput));

        WCSP_LOG_D("OUT output[{}]", pOutput[0]);
    }

    /**
     * Ends the encrypted stream and returns the last output.
     */
    public static void WCSP_CO_Stream_EncryptFinal(long hContext, byte[] input, int offset, int length, byte[][] pOutput) throws WCSPException {
        WCSP_LOG_D("IN hContext[{}{}] input[{}] offset[{}] length[{}]", "0x", hContext, input, offset, length);

        WCSP_CHECK(JNIWCSPCO2.WCSP_CO2_Stream_EncryptFinal(hContext, input, offset, length, pOutput));

        WCSP_LOG_D("OUT output[{}]", pOutput[0]);
    }

    /**
     * Starts stream decryption; unlike the encrypt side, no working key size is passed.
     */
    public static void WCSP_CO_Stream_DecryptInit(long hKey, Utils.AlgorithmVO algorithmVO, long[] phContext) throws WCSPException {
        WCSP_LOG_D("IN hKey[{}{}] deprotectionAlgorithmId[{}{}] workingAlgorithmId[{}{}]", "0x", hKey, "0x", algorithmVO.id, "0x", algorithmVO.workingId);

        WCSP_CHECK(JNIWCSPCO2.WCSP_CO2_Stream_DecryptInit(hKey, algorithmVO.id, algorithmVO.workingId, phContext));

        WCSP_LOG_D("OUT hContext[{}{}]", "0x", phContext[0]);
    }

    /**
     * Decrypts one slice of the stream.
     */
    public static void WCSP_CO_Stream_DecryptUpdate(long hContext, byte[] input, int offset, int length, byte[][] pOutput) throws WCSPException {
        WCSP_LOG_D("IN hContext[{}{}] input[{}] offset[{}] length[{}]", "0x", hContext, input, offset, length);

        WCSP_CHECK(JNIWCSPCO2.WCSP_CO2_Stream_DecryptUpdate(hContext, input, offset, length, pOutput));

        WCSP_LOG_D("OUT output[{}]", pOutput[0]);
    }

    /**
     * Ends the decrypted stream and returns the last output.
     */
    public static void WCSP_CO_Stream_DecryptFinal(long hContext, byte[] input, int offset, int length, byte[][] pOutput) throws WCSPException {
        WCSP_LOG_D("IN hContext[{}{}] input[{}] offset[{}] length[{}]", "0x", hContext, input, offset, length);

        WCSP_CHECK(JNIWCSPCO2.WCSP_CO2_Stream_DecryptFinal(hContext, input, offset, length, pOutput));

        WCSP_LOG_D("OUT output[{}]", pOutput[0]);
    }

    /**
     * Starts a streaming re-encryption: data is decrypted with hDecKey and encrypted with hKey
     * inside one context.
     */
    public static void WCSP_CO_Stream_TransformEncryptInit(long hKey, Utils.AlgorithmVO protectionAlgorithmVO, long hDecKey, Utils.AlgorithmVO deprotectionAlgorithmVO, long[] phContext) throws WCSPException {
        WCSP_LOG_D("IN hKey[{}{}] protectionAlgorithmId[{}{}] hDecKey[{}{}] deprotectionAlgorithmId[{}{}]", "0x", hKey, "0x", protectionAlgorithmVO.id, "0x", hDecKey, "0x", deprotectionAlgorithmVO.id);

        WCSP_CHECK(JNIWCSPCO2.WCSP_CO2_Stream_TransformEncryptInit(hKey, protectionAlgorithmVO.id, hDecKey, deprotectionAlgorithmVO.id, phContext));

        WCSP_LOG_D("OUT hContext[{}{}]", "0x", phContext[0]);
    }

    /**
     * Re-encrypts one slice through the transform context.
     */
    public static void WCSP_CO_Stream_TransformEncryptUpdate(long hContext, byte[] input, int offset, int length, byte[][] pOutput) throws WCSPException {
        WCSP_LOG_D("IN hContext[{}{}] input[{}] offset[{}] length[{}]", "0x", hContext, input, offset, length);

        WCSP_CHECK(JNIWCSPCO2.WCSP_CO2_Stream_TransformEncryptUpdate(hContext, input, offset, length, pOutput));

        WCSP_LOG_D("OUT output[{}]", pOutput[0]);
    }

    /**
     * Ends the transform stream and returns the last output.
     */
    public static void WCSP_CO_Stream_TransformEncryptFinal(long hContext, byte[] input, int offset, int length, byte[][] pOutput) throws WCSPException {
        WCSP_LOG_D("IN hContext[{}{}] input[{}] offset[{}] length[{}]", "0x", hContext, input, offset, length);

        WCSP_CHECK(JNIWCSPCO2.WCSP_CO2_Stream_TransformEncryptFinal(hContext, input, offset, length, pOutput));

        WCSP_LOG_D("OUT output[{}]", pOutput[0]);
    }

    /**
     * Encrypts many items with one shared iv, one result per input in pEncDatas. The log prints
     * the arrays themselves, not their contents.
     */
    public static void WCSP_CO_Batch_SymmEncrypt(long hSecretKey, Utils.AlgorithmVO algorithmVO, byte[][] datas, byte[][] pEncDatas) throws WCSPException {
        WCSP_LOG_D("IN hSecretKey[{}{}] algorithmId[{}{}] paddingType[{}] iv[{}] datas[{}]", "0x", hSecretKey, "0x", algorithmVO.id, algorithmVO.paddingType, algorithmVO.iv, datas);

        WCSP_CHECK(JNIWCSPCO2.WCSP_CO2_Batch_SymmEncrypt(hSecretKey, algorithmVO.id, algorithmVO.paddingType, algorithmVO.iv, datas, pEncDatas));

        WCSP_LOG_D("OUT encDatas[{}]", pEncDatas);
    }

    /**
     * Overload with one iv per item, using the "2" native variant; it differs from the previous
     * one by the extra ivs array.
     */
    public static void WCSP_CO_Batch_SymmEncrypt(long hSecretKey, Utils.AlgorithmVO algorithmVO, byte[][] ivs, byte[][] datas, byte[][] pEncDatas) throws WCSPException {
        WCSP_LOG_D("IN hSecretKey[{}{}] algorithmId[{}{}] paddingType[{}] ivs[{}] datas[{}]", "0x", hSecretKey, "0x", algorithmVO.id, algorithmVO.paddingType, ivs, datas);

        WCSP_CHECK(JNIWCSPCO2.WCSP_CO2_Batch_SymmEncrypt2(hSecretKey, algorithmVO.id, algorithmVO.paddingType, ivs, datas, pEncDatas));

        WCSP_LOG_D("OUT encDatas[{}]", pEncDatas);
    }

    /**
     * Decrypts many items with one shared iv into pDatas.
     */
    public static void WCSP_CO_Batch_SymmDecrypt(long hSecretKey, Utils.AlgorithmVO algorithmVO, byte[][] encDatas, byte[][] pDatas) throws WCSPException {
        WCSP_LOG_D("IN hSecretKey[{}{}] algorithmId[{}{}] paddingType[{}] iv[{}] encDatas[{}]", "0x", hSecretKey, "0x", algorithmVO.id, algorithmVO.paddingType, algorithmVO.iv, encDatas);

        WCSP_CHECK(JNIWCSPCO2.WCSP_CO2_Batch_SymmDecrypt(hSecretKey, algorithmVO.id, algorithmVO.paddingType, algorithmVO.iv, encDatas, pDatas));

        WCSP_LOG_D("OUT datas[{}]", pDatas);
    }

    /**
     * Per-item-iv form of batch decryption, using the "2" native variant.
     */
    public static void WCSP_CO_Batch_SymmDecrypt(long hSecretKey, Utils.AlgorithmVO algorithmVO, byte[][] ivs, byte[][] encDatas, byte[][] pDatas) throws WCSPException {
        WCSP_LOG_D("IN hSecretKey[{}{}] algorithmId[{}{}] paddingType[{}] ivs[{}] encDatas[{}]", "0x", hSecretKey, "0x", algorithmVO.id, algorithmVO.paddingType, ivs, encDatas);

        WCSP_CHECK(JNIWCSPCO2.WCSP_CO2_Batch_SymmDecrypt2(hSecretKey, algorithmVO.id, algorithmVO.paddingType, ivs, encDatas, pDatas));

        WCSP_LOG_D("OUT datas[{}]", pDatas);
    }

    /**
     * Computes a MAC for each item with paddingType and one shared iv.
     */
    public static void WCSP_CO_Batch_CMac(long hSecretKey, Utils.AlgorithmVO algorithmVO, byte[][] datas, byte[][] pMacDatas) throws WCSPException {
        WCSP_LOG_D("IN hSecretKey[{}{}] algorithmId[{}{}] paddingType[{}] iv[{}] datas[{}]", "0x", hSecretKey, "0x", algorithmVO.id, algorithmVO.paddingType, algorithmVO.iv, datas);

        WCSP_CHECK(JNIWCSPCO2.WCSP_CO2_Batch_CMac(hSecretKey, algorithmVO.id, algorithmVO.paddingType, algorithmVO.iv, datas, pMacDatas));

        WCSP_LOG_D("OUT macDatas[{}]", pMacDatas);
    }

    /**
     * Per-item-iv form of batch MAC, using the "2" native variant.
     */
    public static void WCSP_CO_Batch_CMac(long hSecretKey, Utils.AlgorithmVO algorithmVO, byte[][] ivs, byte[][] datas, byte[][] pMacDatas) throws WCSPException {
        WCSP_LOG_D("IN hSecretKey[{}{}] algorithmId[{}{}] paddingType[{}] ivs[{}] datas[{}]", "0x", hSecretKey, "0x", algorithmVO.id, algorithmVO.paddingType, ivs, datas);

        WCSP_CHECK(JNIWCSPCO2.WCSP_CO2_Batch_CMac2(hSecretKey, algorithmVO.id, algorithmVO.paddingType, ivs, datas, pMacDatas));

        WCSP_LOG_D("OUT macDatas[{}]", pMacDatas);
    }

    /**
     * Releases a context returned by any Init method above or by WCSP_CO_AgreeSessionKeyInit.
     */
    public static void WCSP_CO_FreeContext(long hContext) throws WCSPException {
        WCSP_LOG_D("IN hContext[{}{}]", "0x", hContext);

        WCSP_CHECK(JNIWCSPCO2.WCSP_CO2_FreeContext(hContext));
    }

    /**
     * Checks certificate bytes against the service and writes the status code to pCertStatus[0]; a
     * non-valid certificate is reported there rather than by the return.
     */
    public static void WCSP_CO_ValidateCert(long hCOService, byte[] certData, int[] pCertStatus) throws WCSPException {
        WCSP_LOG_D("IN hCOService[{}{}] certData[{}]", "0x", hCOService, certData);

        WCSP_CHECK(JNIWCSPCO2.WCSP_CO2_ValidateCert(hCOService, certData, pCertStatus));

        WCSP_LOG_D("OUT certStatus[{}]", pCertStatus[0]);
    }

    /**
     * No instances; all access goes through the static methods.
     */
    private WCSPCO() {
    }
}
