/*
 * Wraps the key-management calls of a native service in static Java methods. Each method takes the
 * service handle as a long and returns its results through single-element output arrays, filling
 * slot 0. Some methods hand Java strings and arrays straight to JNIWCSPKM. Others build their
 * argument buffers by hand with JNA, carving one Memory block into consecutive regions with share
 * and reading counts, lengths and strings back out of it after the call. Every native return code
 * goes through Utils.WCSP_CHECK, and most methods wrap the call in IN and OUT debug logs. The
 * class holds only constants, so calls share no state.
 */
package cn.com.brineza.wcspsdk.impl.base;

import cn.com.brineza.wcspsdk.WCSPException;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

public final class WCSPKM {
    /**
     * Name-type codes. Methods here forward any nameTypeId to native code without checking it
     * against this set.
     */
    public static final int WCSP_KM_NAME_TYPE_KEYID = 0x00000001;
    public static final int WCSP_KM_NAME_TYPE_KEYALIAS = 0x00000002;
    public static final int WCSP_KM_NAME_TYPE_CERTFP = 0x00000005;
    public static final int WCSP_KM_NAME_TYPE_CERTSN = 0x00000004;
    public static final int WCSP_KM_NAME_TYPE_CERTALIAS = 0x00000003;

    /**
     * Status codes as plain ints. No method here compares against them; GetKeyMeta, for example,
     * returns the status unchecked in pStatus[0].
     */
    public static final int WCSP_KM_STATUS_DISABLE = 0;
    public static final int WCSP_KM_STATUS_ENABLE = 1;
    public static final int WCSP_KM_STATUS_SCHEDULE_DELETION = 2;

    public static final int WCSP_KM_KUS_NO_UPDATE = 0;
    public static final int WCSP_KM_KUS_PERIODIC_UPDATE = 1;

    public static final int WCSP_KM_UAA_ADD = 0;
    public static final int WCSP_KM_UAA_REMOVE = 1;


    /**
     * Fixed byte capacity of the key ID output region allocated by GetKeyPairByAlias,
     * GetSecretKeyByAlias and the JNA form of ImportSecretKey. The ID is read back from that
     * region as a NUL-terminated string.
     */
    public static final int WCSP_KM_MAX_KEYID_LENGTH = 64;
    /**
     * Fixed byte capacity of the serial-number output region that ImportCert reads its result
     * from.
     */
    public static final int WCSP_KM_MAX_CERTSN_LENGTH = 128;

    /**
     * The class has only static members, so no instances are made.
     */
    private WCSPKM() {
    }

    /**
     * Chooses the native entry point by algorithm id. RSA passes modulusBits and publicExponent.
     * EC passes ecNameId with a bits argument of 0. Any other id goes to the generic call with 0
     * bits and no extra parameter. pKeyId and pVersion must each hold at least one element,
     * because native code fills slot 0 and the OUT log reads it.
     */
    public static void WCSP_KM_CreateKeyPair(long hKMService, Utils.AlgorithmVO algorithmVO, String alias, String description, int keyUpdateStrategyId, int cycleInDays, int aheadInDays, String[] pKeyId, int[] pVersion) throws WCSPException {
        switch (algorithmVO.id) {
            case WCSP.WCSP_SGD_RSA: {
                Utils.WCSP_LOG_D("IN hKMService[{}{}] modulusBits[{}] publicExponent[{}] alias[{}] description[{}] keyUpdateStrategyId[{}] cycleInDays[{}] aheadInDays[{}]", "0x", hKMService, algorithmVO.modulusBits, algorithmVO.publicExponent, alias, description, keyUpdateStrategyId, cycleInDays, aheadInDays);
                Utils.WCSP_CHECK(JNIWCSPKM.WCSP_KM_CreateRsaKeyPair(hKMService, WCSP.WCSP_SGD_RSA, algorithmVO.modulusBits, alias, description, keyUpdateStrategyId, cycleInDays, aheadInDays, algorithmVO.publicExponent, pKeyId, pVersion));
                break;
            }
            case WCSP.WCSP_ALG_EC: {
                Utils.WCSP_LOG_D("IN hKMService[{}{}] ecNameId[{}] alias[{}] description[{}] keyUpdateStrategyId[{}] cycleInDays[{}] aheadInDays[{}]", "0x", hKMService, algorithmVO.ecNameId, alias, description, keyUpdateStrategyId, cycleInDays, aheadInDays);
                // The bits argument is 0 here; ecNameId is the only algorithm-specific value this
                // branch sends.
                Utils.WCSP_CHECK(JNIWCSPKM.WCSP_KM_CreateEccKeyPair(hKMService, WCSP.WCSP_ALG_EC, 0, alias, description, keyUpdateStrategyId, cycleInDays, aheadInDays, algorithmVO.ecNameId, pKeyId, pVersion));
                break;
            }
            default: {
                Utils.WCSP_LOG_D("IN hKMService[{}{}] algorithmId[{}{}] alias[{}] description[{}] keyUpdateStrategyId[{}] cycleInDays[{}] aheadInDays[{}]", "0x", hKMService, "0x", algorithmVO.id, alias, description, keyUpdateStrategyId, cycleInDays, aheadInDays);
                Utils.WCSP_CHECK(JNIWCSPKM.WCSP_KM_CreateKeyPair(hKMService, algorithmVO.id, 0, alias, description, keyUpdateStrategyId, cycleInDays, aheadInDays, pKeyId, pVersion));
                break;
            }
        }
        Utils.WCSP_LOG_D("OUT keyId[{}] version[{}]", pKeyId[0], pVersion[0]);
    }

    /**
     * Asks the native list-by-alias call for key pairs, with room for exactly one, and accepts
     * only a single match. For example, alias "abc" becomes 4 bytes with its NUL, so the block is
     * 4 + 64 + 4 = 72 bytes: the key ID region starts at offset 4 and the count slot at offset 68.
     */
    public static void WCSP_KM_GetKeyPairByAlias(long hKMService, String alias, String[] pKeyId) throws WCSPException {
        Utils.WCSP_LOG_D("IN hKMService[{}{}] alias[{}]", "0x", hKMService, alias);
        Pointer jnahKMService = new Pointer(hKMService);

        // Native.toByteArray appends the terminating NUL, so this size fits the C string including
        // its terminator.
        final int ALIAS_SIZE = Native.toByteArray(alias).length;
        final int KEYID_SIZE = WCSP_KM_MAX_KEYID_LENGTH;
        final int COUNT_SIZE = 4;
        // One allocation holds the input alias, the output key ID buffer and the in/out count,
        // back to back in that order.
        Memory jnaMemory = new Memory(ALIAS_SIZE + KEYID_SIZE + COUNT_SIZE);
        long offset = 0;

        Pointer jnaAlias = jnaMemory.share(offset, ALIAS_SIZE);
        offset += ALIAS_SIZE;
        // Zeroing before setString keeps the region free of leftover bytes from the allocation.
        jnaAlias.clear(ALIAS_SIZE);
        jnaAlias.setString(0, alias);

        Pointer jnapKeyIds = jnaMemory.share(offset, KEYID_SIZE);
        offset += KEYID_SIZE;
        // JNA Memory is not zeroed on allocation, so the output buffer is cleared before native
        // code writes into it.
        jnapKeyIds.clear(KEYID_SIZE);
        Pointer jnapKeyIdCount = jnaMemory.share(offset, COUNT_SIZE);
        // Goes in as a capacity of one ID and comes back as the number of IDs that matched.
        jnapKeyIdCount.setInt(0, 1);

        Utils.WCSP_CHECK(JNAWCSPSDK.WCSP_KM_GetKeyPairListByAlias(jnahKMService, jnaAlias, jnapKeyIds, jnapKeyIdCount));
        int keyIdCount = jnapKeyIdCount.getInt(0);
        // A negative count maps to UNKNOWN and zero to KEY_NOTFOUND. More than one maps to
        // BUFFER_TOO_SMALL, since only one 64-byte slot was offered. An alias matching two key
        // pairs therefore fails instead of yielding either one.
        if (keyIdCount < 0) {
            throw new WCSPException("WCSP_KM_GetKeyPairListByAlias failed", WCSP.WCSP_RC_UNKNOWN);
        } else if (0 == keyIdCount) {
            throw new WCSPException("WCSP_KM_GetKeyPairListByAlias failed", WCSP.WCSP_RC_KEY_NOTFOUND);
        } else if (keyIdCount > 1) {
            throw new WCSPException("WCSP_KM_GetKeyPairListByAlias failed", WCSP.WCSP_RC_BUFFER_TOO_SMALL);
        }
        // Reads the NUL-terminated ID from the start of the key ID region.
        pKeyId[0] = jnapKeyIds.getString(0);

        Utils.WCSP_LOG_D("OUT keyId[{}]", pKeyId[0]);
    }

    /**
     * Single-item form of GetEnvelopedKeyPairs. It sends one protection key under sequence number
     * "0" and keeps the first enveloped result only if the first returned sequence number is also
     * "0". Otherwise pEnvelopedKeyPairData[0] is left null and no exception is raised.
     */
    public static void WCSP_KM_GetEnvelopedKeyPair(long hKMService, String keyId, byte[] protectionKeyData, byte[][] pEnvelopedKeyPairData) throws WCSPException {
        final String[] seqNums = {"0"};
        final byte[][] protectionKeyDatas = {protectionKeyData};
        final String[][] pSeqNums = {null};
        final byte[][][] pEnvelopedKeyPairDatas = {null};

        WCSP_KM_GetEnvelopedKeyPairs(hKMService, keyId, seqNums, protectionKeyDatas, pSeqNums, pEnvelopedKeyPairDatas);

        // Cleared first so the caller never keeps an earlier value when the sequence numbers do
        // not match.
        pEnvelopedKeyPairData[0] = null;
        // equals is called on the literal, so a null at pSeqNums[0][0] gives false instead of an
        // exception.
        if (seqNums[0].equals(pSeqNums[0][0])) {
            pEnvelopedKeyPairData[0] = pEnvelopedKeyPairDatas[0][0];
        }
    }

    /**
     * Handled entirely by JNIWCSPKM. Native code fills pSeqNums[0] and pEnvelopedKeyPairDatas[0]
     * with arrays; the single-item wrapper above reads element 0 of each.
     */
    public static void WCSP_KM_GetEnvelopedKeyPairs(long hKMService, String keyId, String[] seqNums, byte[][] protectionKeyDatas, String[][] pSeqNums, byte[][][] pEnvelopedKeyPairDatas) throws WCSPException {
        Utils.WCSP_LOG_D("IN hKMService[{}{}] keyId[{}] seqNums[{}] protectionKeyDatas[{}]", "0x", hKMService, keyId, seqNums, protectionKeyDatas);
        Utils.WCSP_CHECK(JNIWCSPKM.WCSP_KM_GetEnvelopedKeyPairs(hKMService, keyId, seqNums, protectionKeyDatas, pSeqNums, pEnvelopedKeyPairDatas));
        Utils.WCSP_LOG_D("OUT seqNums[{}] envelopedKeyPairDatas[{}]", pSeqNums[0], pEnvelopedKeyPairDatas[0]);
    }

    /**
     * Copies the alias and the certificate bytes into one block and zeroes a 128-byte
     * serial-number region. It then calls the native import with the certificate bytes, their
     * length and the alias, and reads the assigned serial number back into pCertSN[0] as a
     * NUL-terminated string.
     */
    public static void WCSP_KM_ImportCert(long hKMService, String certAlias, String description, byte[] certData, String[] pCertSN) throws WCSPException {
        Utils.WCSP_LOG_D("IN hKMService[{}{}] certAlias[{}] description[{}] certData[{}]", "0x", hKMService, certAlias, description, certData);
        Pointer jnahKMService = new Pointer(hKMService);

        final int ALIAS_SIZE = Native.toByteArray(certAlias).length;
        final int DESCRIPTION_SIZE = Native.toByteArray(description).length;
        // A null certData throws NullPointerException here, before any native call.
        final int CERTDATA_SIZE = certData.length;
        final int CERTSN_SIZE = WCSP_KM_MAX_CERTSN_LENGTH;
        Memory jnaMemory = new Memory(ALIAS_SIZE + DESCRIPTION_SIZE + CERTDATA_SIZE + CERTSN_SIZE);
        long offset = 0;

        Pointer jnaCertAlias = jnaMemory.share(offset, ALIAS_SIZE);
        offset += ALIAS_SIZE;
        jnaCertAlias.clear(ALIAS_SIZE);
        jnaCertAlias.setString(0, certAlias);

        Pointer jnaDescription = jnaMemory.share(offset, DESCRIPTION_SIZE);
        offset += DESCRIPTION_SIZE;
        jnaDescription.clear(DESCRIPTION_SIZE);
        jnaDescription.setString(0, description);

        Pointer jnaCertData = jnaMemory.share(offset, CERTDATA_SIZE);
        offset += CERTDATA_SIZE;
        // The certificate is copied as raw bytes with no terminator, since its length is passed
        // separately to the native call.
        jnaCertData.write(0, certData, 0, CERTDATA_SIZE);

        Pointer jnapCertSN = jnaMemory.share(offset, CERTSN_SIZE);
        jnapCertSN.clear(CERTSN_SIZE);

        // The block must stay referenced until this call returns, because every pointer passed is
        // a view into it.
        Utils.WCSP_CHECK(JNAWCSPSDK.WCSP_KM_ImportCert(jnahKMService, jnaCertData, CERTDATA_SIZE, jnaCertAlias, jnapCertSN));
        pCertSN[0] = jnapCertSN.getString(0);

        Utils.WCSP_LOG_D("OUT certSN[{}]", pCertSN[0]);
    }

    /**
     * Exports the certificate in rounds, each with a fresh buffer of 2048 * i bytes, and stops
     * once the native call no longer reports the buffer as too small. Round 1 tries 2048 bytes,
     * round 2 tries 4096 and round 3 tries 6144. The length slot goes in as the buffer size and
     * comes back as the bytes written; that many bytes are copied into pCertData[0].
     */
    public static void WCSP_KM_ExportCert(long hKMService, int nameTypeId, String name, int version, byte[][] pCertData) throws WCSPException {
        Utils.WCSP_LOG_D("IN hKMService[{}{}] nameTypeId[{}] name[{}] version[{}]", "0x", hKMService, nameTypeId, name, version);
        Pointer jnahKMService = new Pointer(hKMService);

        final int NAME_SIZE = Native.toByteArray(name).length;
        final int CERTDATA_SIZE = 2048;
        final int LENGTH_SIZE = 4;
        Memory jnaMemory = new Memory(NAME_SIZE + LENGTH_SIZE);
        long offset = 0;

        Pointer jnaName = jnaMemory.share(offset, NAME_SIZE + LENGTH_SIZE);
        offset += NAME_SIZE;
        jnaName.clear(NAME_SIZE);
        jnaName.setString(0, name);

        // The in/out length slot sits right after the name's bytes, inside the same block as the
        // name.
        Pointer jnapCertDataLength = jnaMemory.share(offset, LENGTH_SIZE);

        // Grow the output buffer until the certificate fits
        for (int i = 1; ; i++) {
            // Each round allocates a new, larger buffer instead of reusing the previous one.
            Pointer jnapCertData = new Memory(CERTDATA_SIZE * i);
            // Rewritten every round because the previous call can have replaced the slot's
            // contents with a length.
            jnapCertDataLength.setInt(0, CERTDATA_SIZE * i);
            // A nonzero result from the check starts the next round with the next larger size.
            if (0 != Utils.WCSP_CHECK(JNAWCSPSDK.WCSP_KM_ExportCert(jnahKMService, nameTypeId, jnaName, jnapCertData, jnapCertDataLength), WCSP.WCSP_RC_BUFFER_TOO_SMALL)) {
                continue;
            }
            final int certDataLength = jnapCertDataLength.getInt(0);
            // The returned length is checked against this round's capacity, so getByteArray never
            // reads past the buffer.
            if (certDataLength < 0) {
                throw new WCSPException("WCSP_KM_ExportCert failed", WCSP.WCSP_RC_UNKNOWN);
            } else if (certDataLength > CERTDATA_SIZE * i) {
                throw new WCSPException("WCSP_KM_ExportCert failed", WCSP.WCSP_RC_BUFFER_TOO_SMALL);
            }
            pCertData[0] = jnapCertData.getByteArray(0, certDataLength);
            Utils.WCSP_LOG_D("OUT certData[{}]", (Object) pCertData[0]);
            break;
        }
    }

    /**
     * Unlike CreateKeyPair there is no switch on the algorithm. algorithmVO.id and keyBits go
     * straight to the native call, and the new key's ID and version come back in slot 0.
     */
    public static void WCSP_KM_CreateSecretKey(long hKMService, Utils.AlgorithmVO algorithmVO, String alias, String description, int keyUpdateStrategyId, int cycleInDays, int aheadInDays, String[] pKeyId, int[] pVersion) throws WCSPException {
        Utils.WCSP_LOG_D("IN hKMService[{}{}] algorithmId[{}{}] keyBits[{}] alias[{}] description[{}] keyUpdateStrategyId[{}] cycleInDays[{}] aheadInDays[{}]", "0x", hKMService, "0x", algorithmVO.id, algorithmVO.keyBits, alias, description, keyUpdateStrategyId, cycleInDays, aheadInDays);
        Utils.WCSP_CHECK(JNIWCSPKM.WCSP_KM_CreateSecretKey(hKMService, algorithmVO.id, algorithmVO.keyBits, alias, description, keyUpdateStrategyId, cycleInDays, aheadInDays, pKeyId, pVersion));
        Utils.WCSP_LOG_D("OUT keyId[{}] version[{}]", pKeyId[0], pVersion[0]);
    }

    /**
     * Same layout and single-match rule as GetKeyPairByAlias, but against the secret-key list
     * call. No match gives KEY_NOTFOUND and several matches give BUFFER_TOO_SMALL.
     */
    public static void WCSP_KM_GetSecretKeyByAlias(long hKMService, String alias, String[] pKeyId) throws WCSPException {
        Utils.WCSP_LOG_D("IN hKMService[{}{}] alias[{}]", "0x", hKMService, alias);
        Pointer jnahKMService = new Pointer(hKMService);

        final int ALIAS_SIZE = Native.toByteArray(alias).length;
        final int KEYID_SIZE = WCSP_KM_MAX_KEYID_LENGTH;
        final int COUNT_SIZE = 4;
        Memory jnaMemory = new Memory(ALIAS_SIZE + KEYID_SIZE + COUNT_SIZE);
        long offset = 0;

        Pointer jnaAlias = jnaMemory.share(offset, ALIAS_SIZE);
        offset += ALIAS_SIZE;
        jnaAlias.clear(ALIAS_SIZE);
        jnaAlias.setString(0, alias);

        Pointer jnapKeyIds = jnaMemory.share(offset, KEYID_SIZE);
        offset += KEYID_SIZE;
        jnapKeyIds.clear(KEYID_SIZE);
        Pointer jnapKeyIdCount = jnaMemory.share(offset, COUNT_SIZE);
        // Capacity of one ID; native code overwrites it with the number of matches.
        jnapKeyIdCount.setInt(0, 1);

        Utils.WCSP_CHECK(JNAWCSPSDK.WCSP_KM_GetSecretKeyListByAlias(jnahKMService, jnaAlias, jnapKeyIds, jnapKeyIdCount));
        int keyIdCount = jnapKeyIdCount.getInt(0);
        if (keyIdCount < 0) {
            throw new WCSPException("WCSP_KM_GetSecretKeyListByAlias failed", WCSP.WCSP_RC_UNKNOWN);
        } else if (0 == keyIdCount) {
            throw new WCSPException("WCSP_KM_GetSecretKeyListByAlias failed", WCSP.WCSP_RC_KEY_NOTFOUND);
        } else if (keyIdCount > 1) {
            throw new WCSPException("WCSP_KM_GetSecretKeyListByAlias failed", WCSP.WCSP_RC_BUFFER_TOO_SMALL);
        }
        pKeyId[0] = jnapKeyIds.getString(0);

        Utils.WCSP_LOG_D("OUT keyId[{}]", pKeyId[0]);
    }

    /**
     * Wraps the key named by nameTypeId and name under the protection key named by
     * protectionKeyNameTypeId and protectionKeyName, using protectionAlgorithmVO.id. Output goes
     * to a fixed 1088-byte region, and unlike ExportCert there is no retry with a larger buffer.
     * For example, name "k1" takes 3 bytes and "p" takes 2, so the output starts at offset 5, the
     * length slot at 1093, and the block is 1097 bytes.
     */
    public static void WCSP_KM_GetWrappedSecretKey(long hKMService, int nameTypeId, String name, int protectionKeyNameTypeId, String protectionKeyName, Utils.AlgorithmVO protectionAlgorithmVO, byte[][] pWrappedKeyData) throws WCSPException {
        Utils.WCSP_LOG_D("IN hKMService[{}{}] nameTypeId[{}] name[{}] protectionKeyNameTypeId[{}] protectionKeyName[{}] protectionAlgorithmId[{}{}]", "0x", hKMService, nameTypeId, name, protectionKeyNameTypeId, protectionKeyName, "0x", protectionAlgorithmVO.id);
        Pointer jnahKMService = new Pointer(hKMService);

        final int NAME1_SIZE = Native.toByteArray(name).length;
        final int NAME2_SIZE = Native.toByteArray(protectionKeyName).length;
        final int WRAPPEDKEYDATA_SIZE = 1088;
        final int LENGTH_SIZE = 4;
        Memory jnaMemory = new Memory(NAME1_SIZE + NAME2_SIZE + WRAPPEDKEYDATA_SIZE + LENGTH_SIZE);
        long offset = 0;

        Pointer jnaName = jnaMemory.share(offset, NAME1_SIZE);
        offset += NAME1_SIZE;
        jnaName.clear(NAME1_SIZE);
        jnaName.setString(0, name);

        Pointer jnaProtectionKeyName = jnaMemory.share(offset, NAME2_SIZE);
        offset += NAME2_SIZE;
        jnaProtectionKeyName.clear(NAME2_SIZE);
        jnaProtectionKeyName.setString(0, protectionKeyName);

        Pointer jnapWrappedKeyData = jnaMemory.share(offset, WRAPPEDKEYDATA_SIZE);
        offset += WRAPPEDKEYDATA_SIZE;
        Pointer jnapWrappedKeyDataLength = jnaMemory.share(offset, LENGTH_SIZE);
        // The length slot goes in as the output capacity and comes back as the wrapped length.
        jnapWrappedKeyDataLength.setInt(0, WRAPPEDKEYDATA_SIZE);

        Utils.WCSP_CHECK(JNAWCSPSDK.WCSP_KM_WrapSecretKey(jnahKMService, nameTypeId, jnaName, protectionKeyNameTypeId, jnaProtectionKeyName, protectionAlgorithmVO.id, jnapWrappedKeyData, jnapWrappedKeyDataLength));
        final int wrappedKeyDataLength = jnapWrappedKeyDataLength.getInt(0);
        // A negative length maps to UNKNOWN, and a length beyond 1088 maps to BUFFER_TOO_SMALL.
        // Only a length in range is copied out.
        if (wrappedKeyDataLength < 0) {
            throw new WCSPException("WCSP_KM_GetWrappedSecretKey failed", WCSP.WCSP_RC_UNKNOWN);
        } else if (wrappedKeyDataLength > WRAPPEDKEYDATA_SIZE) {
            throw new WCSPException("WCSP_KM_GetWrappedSecretKey failed", WCSP.WCSP_RC_BUFFER_TOO_SMALL);
        }
        pWrappedKeyData[0] = jnapWrappedKeyData.getByteArray(0, wrappedKeyDataLength);
        Utils.WCSP_LOG_D("OUT wrappedKeyData[{}]", (Object) pWrappedKeyData[0]);
    }

    /**
     * Overload that takes a key ID and raw protection key bytes instead of named keys. The
     * protection key is copied unterminated and passed with its length, and the output uses the
     * same 1088-byte region and length checks as the named form.
     */
    public static void WCSP_KM_GetWrappedSecretKey(long hKMService, String keyId, byte[] protectionKeyData, byte[][] pWrappedKeyData) throws WCSPException {
        Utils.WCSP_LOG_D("IN hKMService[{}{}] keyId[{}] protectionKeyData[{}]", "0x", hKMService, keyId, protectionKeyData);
        Pointer jnahKMService = new Pointer(hKMService);

        final int KEYID_SIZE = Native.toByteArray(keyId).length;
        // A null protectionKeyData throws NullPointerException here, before any native call.
        final int PROTECTIONKEYDATA_SIZE = protectionKeyData.length;
        final int WRAPPEDKEYDATA_SIZE = 1088;
        final int LENGTH_SIZE = 4;
        Memory jnaMemory = new Memory(KEYID_SIZE + PROTECTIONKEYDATA_SIZE + WRAPPEDKEYDATA_SIZE + LENGTH_SIZE);
        long offset = 0;

        Pointer jnaKeyId = jnaMemory.share(offset, KEYID_SIZE);
        offset += KEYID_SIZE;
        jnaKeyId.clear(KEYID_SIZE);
        jnaKeyId.setString(0, keyId);

        Pointer jnaProtectionKeyData = jnaMemory.share(offset, PROTECTIONKEYDATA_SIZE);
        offset += PROTECTIONKEYDATA_SIZE;
        jnaProtectionKeyData.write(0, protectionKeyData, 0, PROTECTIONKEYDATA_SIZE);

        Pointer jnapWrappedKeyData = jnaMemory.share(offset, WRAPPEDKEYDATA_SIZE);
        offset += WRAPPEDKEYDATA_SIZE;
        Pointer jnapWrappedKeyDataLength = jnaMemory.share(offset, LENGTH_SIZE);
        jnapWrappedKeyDataLength.setInt(0, WRAPPEDKEYDATA_SIZE);

        Utils.WCSP_CHECK(JNAWCSPSDK.WCSP_KM_GetWrappedSecretKey(jnahKMService, jnaKeyId, jnaProtectionKeyData, PROTECTIONKEYDATA_SIZE, jnapWrappedKeyData, jnapWrappedKeyDataLength));
        final int wrappedKeyDataLength = jnapWrappedKeyDataLength.getInt(0);
        if (wrappedKeyDataLength < 0) {
            throw new WCSPException("WCSP_KM_GetWrappedSecretKey failed", WCSP.WCSP_RC_UNKNOWN);
        } else if (wrappedKeyDataLength > WRAPPEDKEYDATA_SIZE) {
            throw new WCSPException("WCSP_KM_GetWrappedSecretKey failed", WCSP.WCSP_RC_BUFFER_TOO_SMALL);
        }
        pWrappedKeyData[0] = jnapWrappedKeyData.getByteArray(0, wrappedKeyDataLength);
        Utils.WCSP_LOG_D("OUT wrappedKeyData[{}]", (Object) pWrappedKeyData[0]);
    }

    /**
     * Batch form run wholly through JNIWCSPKM. Native code places the returned sequence numbers
     * and wrapped keys in pSeqNums[0] and pWrappedKeyDatas[0].
     */
    public static void WCSP_KM_GetWrappedSecretKeys(long hKMService, String keyId, String[] seqNums, byte[][] protectionKeyDatas, String[][] pSeqNums, byte[][][] pWrappedKeyDatas) throws WCSPException {
        Utils.WCSP_LOG_D("IN hKMService[{}{}] keyId[{}] seqNums[{}] protectionKeyDatas[{}]", "0x", hKMService, keyId, seqNums, protectionKeyDatas);
        Utils.WCSP_CHECK(JNIWCSPKM.WCSP_KM_GetWrappedSecretKeys(hKMService, keyId, seqNums, protectionKeyDatas, pSeqNums, pWrappedKeyDatas));
        Utils.WCSP_LOG_D("OUT seqNums[{}] wrappedKeyDatas[{}]", pSeqNums[0], pWrappedKeyDatas[0]);
    }

    /**
     * Wraps several versions of one key under a single protection key. Native code returns the
     * versions and their wrapped data as arrays in pVersions[0] and pWrappedKeyDatas[0].
     */
    public static void WCSP_KM_GetVersionedWrappedSecretKeys(long hKMService, String keyId, int[] versions, byte[] protectionKeyData, int[][] pVersions, byte[][][] pWrappedKeyDatas) throws WCSPException {
        Utils.WCSP_LOG_D("IN hKMService[{}{}] keyId[{}] versions[{}] protectionKeyData[{}]", "0x", hKMService, keyId, versions, protectionKeyData);
        Utils.WCSP_CHECK(JNIWCSPKM.WCSP_KM_GetVersionedWrappedSecretKeys(hKMService, keyId, versions, protectionKeyData, pVersions, pWrappedKeyDatas));
        Utils.WCSP_LOG_D("OUT versions[{}] wrappedKeyDatas[{}]", pVersions[0], pWrappedKeyDatas[0]);
    }

    /**
     * Takes no service handle; JNIWCSPKM splits the key ID string into a name and a version.
     */
    public static void WCSP_KM_KeyIdStringToObject(String keyId, String[] pName, int[] pVersion) throws WCSPException {
        Utils.WCSP_LOG_D("IN keyId[{}]", keyId);
        Utils.WCSP_CHECK(JNIWCSPKM.WCSP_KM_KeyIdStringToObject(keyId, pName, pVersion));
        Utils.WCSP_LOG_D("OUT name[{}] version[{}]", pName[0], pVersion[0]);
    }

    /**
     * Takes no service handle; JNIWCSPKM builds a key ID string from name and version, the reverse
     * of KeyIdStringToObject.
     */
    public static void WCSP_KM_ObjectToKeyIdString(String name, int version, String[] pKeyId) throws WCSPException {
        Utils.WCSP_LOG_D("IN name[{}] version[{}]", name, version);
        Utils.WCSP_CHECK(JNIWCSPKM.WCSP_KM_ObjectToKeyIdString(name, version, pKeyId));
        Utils.WCSP_LOG_D("OUT keyId[{}]", pKeyId[0]);
    }

    /**
     * Exports a public key with its algorithm parameters through one block laid out as name,
     * algorithm id, modulus bits, EC name id, key data, length. For example, name "abc" takes 4
     * bytes, so the algorithm id sits at offset 4, modulus bits at 8, EC name id at 12, key data
     * at 16 and the length slot at 4112, giving 4116 bytes.
     */
    public static void WCSP_KM_ExportPublicKey(long hKMService, int nameTypeId, String name, Utils.AlgorithmVO[] pAlgorithmVO, byte[][] pPublicKeyData) throws WCSPException {
        Utils.WCSP_LOG_D("IN hKMService[{}{}] nameTypeId[{}] name[{}]", "0x", hKMService, nameTypeId, name);
        Pointer jnahKMService = new Pointer(hKMService);

        final int NAME_SIZE = Native.toByteArray(name).length;
        final int ID_SIZE = 4;
        final int BITS_SIZE = 4;
        final int PUBLICKEYDATA_SIZE = 4096;
        final int LENGTH_SIZE = 4;
        Memory jnaMemory = new Memory(NAME_SIZE + ID_SIZE + BITS_SIZE + BITS_SIZE + PUBLICKEYDATA_SIZE + LENGTH_SIZE);
        long offset = 0;

        Pointer jnaName = jnaMemory.share(offset, NAME_SIZE);
        offset += NAME_SIZE;
        jnaName.clear(NAME_SIZE);
        jnaName.setString(0, name);

        Pointer jnapAlgorithmId = jnaMemory.share(offset, ID_SIZE);
        offset += ID_SIZE;
        Pointer jnapModulusBits = jnaMemory.share(offset, BITS_SIZE);
        offset += BITS_SIZE;
        Pointer jnapECNameId = jnaMemory.share(offset, BITS_SIZE);
        offset += BITS_SIZE;
        Pointer jnapPublicKeyData = jnaMemory.share(offset, PUBLICKEYDATA_SIZE);
        offset += PUBLICKEYDATA_SIZE;
        Pointer jnapPublicKeyDataLength = jnaMemory.share(offset, LENGTH_SIZE);
        // The length slot goes in as the 4096-byte capacity and comes back as the bytes written.
        jnapPublicKeyDataLength.setInt(0, PUBLICKEYDATA_SIZE);

        Utils.WCSP_CHECK(JNAWCSPSDK.WCSP_KM_ExportPublicKey(jnahKMService, nameTypeId, jnaName, jnapAlgorithmId, jnapModulusBits, jnapECNameId, jnapPublicKeyData, jnapPublicKeyDataLength));
        final int publicKeyDataLength = jnapPublicKeyDataLength.getInt(0);
        if (publicKeyDataLength < 0) {
            throw new WCSPException("WCSP_KM_ExportPublicKey failed", WCSP.WCSP_RC_UNKNOWN);
        } else if (publicKeyDataLength > PUBLICKEYDATA_SIZE) {
            throw new WCSPException("WCSP_KM_ExportPublicKey failed", WCSP.WCSP_RC_BUFFER_TOO_SMALL);
        }
        // The constructor receives id, EC name id, then modulus bits, which is not the order the
        // three ints sit in memory.
        pAlgorithmVO[0] = new Utils.AlgorithmVO(jnapAlgorithmId.getInt(0), jnapECNameId.getInt(0), jnapModulusBits.getInt(0));
        pPublicKeyData[0] = jnapPublicKeyData.getByteArray(0, publicKeyDataLength);
        Utils.WCSP_LOG_D("OUT algorithmId[{}] ecNameId[{}] modulusBits[{}] publicKeyData[{}]", pAlgorithmVO[0].id, pAlgorithmVO[0].ecNameId, pAlgorithmVO[0].modulusBits, (Object) pPublicKeyData[0]);
    }

    /**
     * Native code writes the latest version number of keyId into pVersion[0].
     */
    public static void WCSP_KM_GetKeyLatestVersion(long hKMService, String keyId, int[] pVersion) throws WCSPException {
        Utils.WCSP_LOG_D("IN hKMService[{}{}] keyId[{}]", "0x", hKMService, keyId);
        Utils.WCSP_CHECK(JNIWCSPKM.WCSP_KM_GetKeyLatestVersion(hKMService, keyId, pVersion));
        Utils.WCSP_LOG_D("OUT version[{}]", pVersion[0]);
    }

    /**
     * All twelve output arrays need at least one element, because native code fills slot 0 of each
     * and the OUT log reads every one of them. The create and destroy times come back as longs.
     */
    public static void WCSP_KM_GetKeyMeta(long hKMService, String keyId, int[] pAlgorithmId, int[] pUsageId, String[] pAlias, String[] pDescription, String[] pOrigin, int[] pStatus, long[] pCreateTime, long[] pDestroyTime, int[] pKeyUpdateStrategyId, int[] pCycleInDays, int[] pAheadInDays, int[] pLatestVersion) throws WCSPException {
        Utils.WCSP_LOG_D("IN hKMService[{}{}] keyId[{}]", "0x", hKMService, keyId);
        Utils.WCSP_CHECK(JNIWCSPKM.WCSP_KM_GetKeyMeta(hKMService, keyId, pAlgorithmId, pUsageId, pAlias, pDescription, pOrigin, pStatus, pCreateTime, pDestroyTime, pKeyUpdateStrategyId, pCycleInDays, pAheadInDays, pLatestVersion));
        Utils.WCSP_LOG_D("OUT algorithmId[{}] usageId[{}] alias[{}] description[{}] origin[{}] status[{}] createTime[{}] destroyTime[{}] keyUpdateStrategyId[{}] cycleInDays[{}] aheadInDays[{}] latestVersion[{}]", pAlgorithmId[0], pUsageId[0], pAlias[0], pDescription[0], pOrigin[0], pStatus[0], pCreateTime[0], pDestroyTime[0], pKeyUpdateStrategyId[0], pCycleInDays[0], pAheadInDays[0], pLatestVersion[0]);
    }

    /**
     * Both user lists go to JNIWCSPKM as they are. Nothing is returned, so there is no OUT log.
     */
    public static void WCSP_KM_UpdateKeyAuthority(long hKMService, String keyId, String[] addAuthUserList, String[] removeAuthUserList) throws WCSPException {
        Utils.WCSP_LOG_D("IN hKMService[{}{}] keyId[{}] addAuthUserList[{}] removeAuthUserList[{}]", "0x", hKMService, keyId, addAuthUserList, removeAuthUserList);
        Utils.WCSP_CHECK(JNIWCSPKM.WCSP_KM_UpdateKeyAuthority(hKMService, keyId, addAuthUserList, removeAuthUserList));
    }

    /**
     * Copies keyId into its own NUL-terminated block and forwards action to native code unchecked.
     */
    public static void WCSP_KM_UpdateAppKeyAuthority(long hKMService, String keyId, int action) throws WCSPException {
        Utils.WCSP_LOG_D("IN hKMService[{}{}] keyId[{}] action[{}]", "0x", hKMService, keyId, action);
        Pointer jnahKMService = new Pointer(hKMService);

        final int KEYID_SIZE = Native.toByteArray(keyId).length;
        Memory jnaMemory = new Memory(KEYID_SIZE);
        long offset = 0;

        Pointer jnaKeyId = jnaMemory.share(offset, KEYID_SIZE);
        jnaKeyId.clear(KEYID_SIZE);
        jnaKeyId.setString(0, keyId);

        Utils.WCSP_CHECK(JNAWCSPSDK.WCSP_KM_UpdateAppKeyAuthority(jnahKMService, jnaKeyId, action));
    }

    /**
     * Same single-string pattern as UpdateAppKeyAuthority, with no further arguments.
     */
    public static void WCSP_KM_RemoveKeyAuthority(long hKMService, String keyId) throws WCSPException {
        Utils.WCSP_LOG_D("IN hKMService[{}{}] keyId[{}]", "0x", hKMService, keyId);
        Pointer jnahKMService = new Pointer(hKMService);

        final int KEYID_SIZE = Native.toByteArray(keyId).length;
        Memory jnaMemory = new Memory(KEYID_SIZE);
        long offset = 0;

        Pointer jnaKeyId = jnaMemory.share(offset, KEYID_SIZE);
        jnaKeyId.clear(KEYID_SIZE);
        jnaKeyId.setString(0, keyId);

        Utils.WCSP_CHECK(JNAWCSPSDK.WCSP_KM_RemoveKeyAuthority(jnahKMService, jnaKeyId));
    }

    /**
     * keyId, appId and userId each get a separate block. appId and userId may be null, in which
     * case a NULL pointer is passed in their place.
     */
    public static void WCSP_KM_GrantKeyPrivilege(long hKMService, String keyId, String appId, String userId, int privilege, int expiryInDays) throws WCSPException {
        Utils.WCSP_LOG_D("IN hKMService[{}{}] keyId[{}] appId[{}] userId[{}] privilege[{}] expiryInDays[{}] ", "0x", hKMService, keyId, appId, userId, privilege, expiryInDays);
        Pointer jnahKMService = new Pointer(hKMService);

        final int KEYID_SIZE = Native.toByteArray(keyId).length;
        Memory jnaMemory = new Memory(KEYID_SIZE);
        long offset = 0;

        Pointer jnaKeyId = jnaMemory.share(offset, KEYID_SIZE);
        jnaKeyId.clear(KEYID_SIZE);
        jnaKeyId.setString(0, keyId);

        // Reset because each optional string gets its own block, starting at offset 0.
        offset = 0;
        Pointer jnaAppId;
        if (null == appId) {
            // offset is 0 here, so this pointer is NULL on the native side.
            jnaAppId = new Pointer(offset);
        } else {
            final int APPID_SIZE = Native.toByteArray(appId).length;
            Memory jnaMemoryAppId = new Memory(APPID_SIZE);
            jnaAppId = jnaMemoryAppId.share(offset, APPID_SIZE);
            jnaAppId.clear(APPID_SIZE);
            jnaAppId.setString(0, appId);
        }

        offset = 0;
        Pointer jnaUserId;
        if (null == userId) {
            jnaUserId = new Pointer(offset);
        } else {
            final int USERID_SIZE = Native.toByteArray(userId).length;
            Memory jnaMemoryUserId = new Memory(USERID_SIZE);
            jnaUserId = jnaMemoryUserId.share(offset, USERID_SIZE);
            jnaUserId.clear(USERID_SIZE);
            jnaUserId.setString(0, userId);
        }

        Utils.WCSP_CHECK(JNAWCSPSDK.WCSP_KM_GrantKeyPrivilege(jnahKMService, jnaKeyId, jnaAppId, jnaUserId, privilege, expiryInDays));
    }

    /**
     * Same argument handling as GrantKeyPrivilege, without the expiry. The IN log records only the
     * handle and keyId.
     */
    public static void WCSP_KM_RemoveKeyPrivilege(long hKMService, String keyId, String appId, String userId, int privilege) throws WCSPException {
        Utils.WCSP_LOG_D("IN hKMService[{}{}] keyId[{}]", "0x", hKMService, keyId);
        Pointer jnahKMService = new Pointer(hKMService);

        final int KEYID_SIZE = Native.toByteArray(keyId).length;
        Memory jnaMemory = new Memory(KEYID_SIZE);
        long offset = 0;

        Pointer jnaKeyId = jnaMemory.share(offset, KEYID_SIZE);
        jnaKeyId.clear(KEYID_SIZE);
        jnaKeyId.setString(0, keyId);

        offset = 0;
        Pointer jnaAppId;
        if (null == appId) {
            jnaAppId = new Pointer(offset);
        } else {
            final int APPID_SIZE = Native.toByteArray(appId).length;
            Memory jnaMemoryAppId = new Memory(APPID_SIZE);
            jnaAppId = jnaMemoryAppId.share(offset, APPID_SIZE);
            jnaAppId.clear(APPID_SIZE);
            jnaAppId.setString(0, appId);
        }

        offset = 0;
        Pointer jnaUserId;
        if (null == userId) {
            jnaUserId = new Pointer(offset);
        } else {
            final int USERID_SIZE = Native.toByteArray(userId).length;
            Memory jnaMemoryUserId = new Memory(USERID_SIZE);
            jnaUserId = jnaMemoryUserId.share(offset, USERID_SIZE);
            jnaUserId.clear(USERID_SIZE);
            jnaUserId.setString(0, userId);
        }

        Utils.WCSP_CHECK(JNAWCSPSDK.WCSP_KM_RemoveKeyPrivilege(jnahKMService, jnaKeyId, jnaAppId, jnaUserId, privilege));
    }

    /**
     * Lays out the alias, wrapped key bytes, deprotection key name and a zeroed 64-byte key ID
     * region, in that order. It calls the native unwrap and reads the new key's ID into pKeyId[0].
     * For example, alias "a" takes 2 bytes, 256 wrapped bytes follow, and name "p" takes 2, so the
     * key ID region starts at offset 260 and the block is 324 bytes.
     */
    public static void WCSP_KM_ImportSecretKey(long hKMService, Utils.AlgorithmVO algorithmVO, String alias, int expiryInDays, byte[] wrappedKeyData, int deprotectionKeyNameTypeId, String deprotectionKeyName, Utils.AlgorithmVO deprotectionAlgorithmVO, String[] pKeyId) throws WCSPException {
        Utils.WCSP_LOG_D("IN hKMService[{}{}] algorithmId[{}{}] alias[{}] expiryInDays[{}] wrappedKeyData[{}] deprotectionKeyNameTypeId[{}] deprotectionKeyName[{}] deprotectionAlgorithmId[{}{}]", "0x", hKMService, "0x", algorithmVO.id, alias, expiryInDays, wrappedKeyData, deprotectionKeyNameTypeId, deprotectionKeyName, "0x", deprotectionAlgorithmVO.id);
        Pointer jnahKMService = new Pointer(hKMService);

        final int ALIAS_SIZE = Native.toByteArray(alias).length;
        final int WRAPPEDKEYDATA_SIZE = wrappedKeyData.length;
        final int NAME_SIZE = Native.toByteArray(deprotectionKeyName).length;
        final int KEYID_SIZE = WCSP_KM_MAX_KEYID_LENGTH;
        Memory jnaMemory = new Memory(ALIAS_SIZE + WRAPPEDKEYDATA_SIZE + NAME_SIZE + KEYID_SIZE);
        long offset = 0;

        Pointer jnaAlias = jnaMemory.share(offset, ALIAS_SIZE);
        offset += ALIAS_SIZE;
        jnaAlias.clear(ALIAS_SIZE);
        jnaAlias.setString(0, alias);

        Pointer jnaWrappedKeyData = jnaMemory.share(offset, WRAPPEDKEYDATA_SIZE);
        offset += WRAPPEDKEYDATA_SIZE;
        // The wrapped bytes are copied unterminated; their length goes to the native call as a
        // separate argument.
        jnaWrappedKeyData.write(0, wrappedKeyData, 0, WRAPPEDKEYDATA_SIZE);

        Pointer jnaDeprotectionKeyName = jnaMemory.share(offset, NAME_SIZE);
        offset += NAME_SIZE;
        jnaDeprotectionKeyName.clear(NAME_SIZE);
        jnaDeprotectionKeyName.setString(0, deprotectionKeyName);

        Pointer jnapKeyId = jnaMemory.share(offset, KEYID_SIZE);
        jnapKeyId.clear(KEYID_SIZE);

        // The argument order differs from the block layout: wrapped data and its length come
        // first, then the algorithm id, the fixed value 2, and the alias.
        Utils.WCSP_CHECK(JNAWCSPSDK.WCSP_KM_UnwrapSecretKey(jnahKMService, jnaWrappedKeyData, WRAPPEDKEYDATA_SIZE, algorithmVO.id, 2, jnaAlias, expiryInDays, deprotectionKeyNameTypeId, jnaDeprotectionKeyName, deprotectionAlgorithmVO.id, jnapKeyId));
        pKeyId[0] = jnapKeyId.getString(0);
        Utils.WCSP_LOG_D("OUT keyId[{}]", pKeyId[0]);
    }

    /**
     * Native code fills pKeyId[0], pToken[0] and pPublicKeyData[0]. The JNI import methods below
     * take a key ID, a token and public key data of the same types as inputs.
     */
    public static void WCSP_KM_GetImportKeyParams(long hKMService, String[] pKeyId, String[] pToken, byte[][] pPublicKeyData) throws WCSPException {
        Utils.WCSP_LOG_D("IN hKMService[{}{}]", "0x", hKMService);
        Utils.WCSP_CHECK(JNIWCSPKM.WCSP_KM_GetImportKeyParams(hKMService, pKeyId, pToken, pPublicKeyData));
        Utils.WCSP_LOG_D("OUT keyId[{}] token[{}] publicKeyData[{}]", pKeyId[0], pToken[0], pPublicKeyData[0]);
    }

    /**
     * Forwards every argument unchanged to the native import, adding the fixed value 2 after
     * algorithmId. Nothing is returned.
     */
    public static void WCSP_KM_ImportKeyPair(long hKMService, String keyId, String token, byte[] publicKeyData, int algorithmId, String alias, String description, int expiryInDays, byte[] envelopedKeyPairData) throws WCSPException {
        Utils.WCSP_LOG_D("IN hKMService[{}{}] keyId[{}] token[{}] publicKeyData[{}] algorithmId[{}{}] alias[{}] description[{}] expiryInDays[{}] envelopedKeyPairData[{}]", "0x", hKMService, keyId, token, publicKeyData, algorithmId, alias, description, expiryInDays, envelopedKeyPairData);
        Utils.WCSP_CHECK(JNIWCSPKM.WCSP_KM_ImportKeyPair(hKMService, keyId, token, publicKeyData, algorithmId, 2, alias, description, expiryInDays, envelopedKeyPairData));
    }

    /**
     * Same pass-through as ImportKeyPair, but carries wrappedKeyData instead of an enveloped key
     * pair.
     */
    public static void WCSP_KM_ImportSecretKey(long hKMService, String keyId, String token, byte[] publicKeyData, int algorithmId, String alias, String description, int expiryInDays, byte[] wrappedKeyData) throws WCSPException {
        Utils.WCSP_LOG_D("IN hKMService[{}{}] keyId[{}] token[{}] publicKeyData[{}] algorithmId[{}{}] alias[{}] description[{}] expiryInDays[{}] wrappedKeyData[{}]", "0x", hKMService, keyId, token, publicKeyData, algorithmId, alias, description, expiryInDays, wrappedKeyData);
        Utils.WCSP_CHECK(JNIWCSPKM.WCSP_KM_ImportSecretKey(hKMService, keyId, token, publicKeyData, algorithmId, 2, alias, description, expiryInDays, wrappedKeyData));
    }

}
