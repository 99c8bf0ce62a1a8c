/*
 * Static wrappers let Java callers create, list, wrap, import and describe keys held by a native
 * key-management service identified by the handle hKMService. Each method logs its inputs, makes
 * one or two native calls and checks the returned status against 0 before it reads any output.
 * Calls through JNIWCSPKM hand Java arrays straight across. Calls through JNAWCSPSDK first lay
 * inputs and outputs out in one JNA Memory block, split into slices with share. Results come back
 * through one-element holder arrays such as String[] pKeyId, which the caller allocates and reads
 * at index 0.
 */
package cn.com.brineza.wcspsdk.impl.base;

import cn.com.brineza.wcspsdk.WCSPException;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

/**
 * Holds no instance state: every method is static and builds any native buffers it needs afresh
 * for each call, so concurrent calls share no Java-side memory.
 */
public final class WCSPKM {
    /**
     * These integer codes are passed to the native layer unchanged, and the Java side does no
     * range check on any code argument. None of the constants is referenced by the methods in this
     * class; they exist for callers to pass in or compare against.
     */
    public static final int WCSP_KM_KUS_NO_UPDATE = 0;
    public static final int WCSP_KM_KUS_PERIODIC_UPDATE = 1;

    /**
     * The numbering does not follow declaration order: the algorithm declared first takes 2 and
     * the second takes 1, so compare by constant name, never by position.
     */
    public static final int WCSP_KM_ALG_SM2 = 2;
    public static final int WCSP_KM_ALG_SM4 = 1;

    public static final int WCSP_KM_USAGE_SIGN = 0;
    public static final int WCSP_KM_USAGE_ENC = 1;

    public static final int WCSP_KM_STATUS_ENABLE = 1;
    public static final int WCSP_KM_STATUS_DISABLE = 0;
    public static final int WCSP_KM_STATUS_SCHEDULE_DELETION = 2;

    public static final int WCSP_KM_UAA_ADD = 0;
    public static final int WCSP_KM_UAA_REMOVE = 1;

    /**
     * Forwards every creation setting to the native layer in one JNI call, and the new key id is
     * read back from pKeyId[0]. The caller must pass a non-null array of length at least one,
     * because the exit log indexes that slot.
     */
    public static void WCSP_KM_CreateKeyPair(long hKMService,
                                             int algorithmId,
                                             String alias,
                                             String description,
                                             int keyUpdateStrategy,
                                             int cycleInDays,
                                             int aheadInDays,
                                             String[] pKeyId) throws WCSPException {
        Utils.WCSP_LOG_D("IN hKMService[{}{}] algorithmId[{}] alias[{}] description[{}] keyUpdateStrategy[{}] cycleInDays[{}] aheadInDays[{}]",
                "0x", hKMService, algorithmId, keyUpdateStrategy, cycleInDays, aheadInDays, alias, description);

        Utils.WCSP_CHECK(
                JNIWCSPKM.WCSP_KM_CreateKeyPair(
                        hKMService,
                        algorithmId,
                        alias,
                        description,
                        keyUpdateStrategy,
                        cycleInDays,
                        aheadInDays,
                        pKeyId
                ), 0);

        Utils.WCSP_LOG_D("OUT keyId[{}]", pKeyId[0]);
    }

    /**
     * Single-pass listing: the caller states up front how many key ids it can accept, and one
     * native call fills at most that many fixed 64-byte slots. On return, pKeyIds[0] is replaced
     * with a new array sized to the count the native layer reported.
     */
    public static void WCSP_KM_GetKeyPairListByAlias(long hKMService,
                                                     String alias,
                                                     int maxKeyIdCount,
                                                     String[][] pKeyIds) throws WCSPException {
        Utils.WCSP_LOG_D("IN hKMService[{}{}] alias[{}] maxKeyIdCount[{}]",
                "0x", hKMService, alias, maxKeyIdCount);

        // The native handle is a raw address held in a long; wrapping it in a Pointer is how JNA
        // passes it as a C pointer argument.
        Pointer jnahKMService = new Pointer(hKMService);

        // Native.toByteArray appends a terminating NUL, so ALIAS_SIZE is the encoded length plus
        // one, which leaves room for setString to write the alias with its terminator.
        final int ALIAS_SIZE = Native.toByteArray(alias).length;
        final int KEYID_SIZE = 64;
        final int COUNT_SIZE = 4;

        // One allocation holds three regions back to back: the alias, the key id slots, then the
        // 4-byte count. For alias "abc" and maxKeyIdCount 2, this is 4 + 128 + 4 = 136 bytes, with
        // the slots at offsets 4 to 131 and the count at 132.
        Memory jnaMemory = new Memory(ALIAS_SIZE + KEYID_SIZE * maxKeyIdCount + COUNT_SIZE);

        long offset = 0;

        // share returns a view into the same block, not a new allocation. offset must therefore
        // advance by exactly each region's size so that no two regions overlap.
        Pointer jnaAlias = jnaMemory.share(offset, ALIAS_SIZE);
        offset += ALIAS_SIZE;
        // Zeroing the region first means any byte that setString does not write stays NUL.
        jnaAlias.clear(ALIAS_SIZE);
        jnaAlias.setString(0, alias);

        Pointer jnapKeyIds = jnaMemory.share(offset, KEYID_SIZE * maxKeyIdCount);
        offset += KEYID_SIZE * maxKeyIdCount;
        // The slots are zeroed so that any slot the native side leaves unwritten reads back as an
        // empty string rather than leftover bytes.
        jnapKeyIds.clear(KEYID_SIZE * maxKeyIdCount);

        Pointer jnapKeyIdCount = jnaMemory.share(offset, COUNT_SIZE);
        // The count slot is in-out: it goes in holding the capacity and is read back afterwards as
        // the number of ids produced.
        jnapKeyIdCount.setInt(0, maxKeyIdCount);

        Utils.WCSP_CHECK(
                JNAWCSPSDK.WCSP_KM_GetKeyPairListByAlias(
                        jnahKMService,
                        jnaAlias,
                        jnapKeyIds,
                        jnapKeyIdCount
                ), 0);

        int keyIdCount = jnapKeyIdCount.getInt(0);

        // A negative count is rejected with error code 655363, and a count above the capacity with
        // 655362. Both checks run before any slot is read, so the loop never walks past the
        // KEYID_SIZE * maxKeyIdCount bytes that were allocated.
        if (keyIdCount < 0) {
            throw new WCSPException("WCSP_KM_GetKeyPairListByAlias failed", 655363);
        }

        if (keyIdCount > maxKeyIdCount) {
            throw new WCSPException("WCSP_KM_GetKeyPairListByAlias failed", 655362);
        }

        // Unlike the two-pass overload, a zero count still gives the caller a non-null empty array
        // here.
        pKeyIds[0] = new String[keyIdCount];
        // offset is reused to step through the slots: id i starts at i * 64, so three ids are read
        // from offsets 0, 64 and 128. getString stops at the first NUL in each slot.
        offset = 0;
        for (int i = 0; i < keyIdCount; i++) {
            pKeyIds[0][i] = jnapKeyIds.getString(offset);
            offset += KEYID_SIZE;
        }

        Utils.WCSP_LOG_D("OUT keyIds[{}] keyIdCount[{}]", pKeyIds[0], keyIdCount);
    }

    /**
     * Two-pass listing for callers that do not know how many ids to expect. The first native call
     * passes null for the id buffer to learn the count. The second call fetches the ids into a
     * buffer sized for exactly that count.
     */
    public static void WCSP_KM_GetKeyPairListByAlias(long hKMService,
                                                     String alias,
                                                     String[][] pKeyIds) throws WCSPException {
        Utils.WCSP_LOG_D("IN hKMService[{}{}] alias[{}]",
                "0x", hKMService, alias);

        Pointer jnaHKMService = new Pointer(hKMService);

        final int ALIAS_SIZE = Native.toByteArray(alias).length;
        final int KEYID_SIZE = 64;
        final int COUNT_SIZE = 4;

        // This first block holds only the alias and the count, because the id buffer is allocated
        // later once its size is known. For alias "abc" it is 4 + 4 = 8 bytes.
        Memory jnaMemory = new Memory(ALIAS_SIZE + COUNT_SIZE);

        long offset = 0;

        Pointer jnaAlias = jnaMemory.share(offset, ALIAS_SIZE);
        offset += ALIAS_SIZE;
        jnaAlias.clear(ALIAS_SIZE);
        jnaAlias.setString(0, alias);

        // The first call passes null in place of the id buffer, and only this count slot is read
        // after it.
        Pointer jnapKeyIdCount = jnaMemory.share(offset, COUNT_SIZE);

        Utils.WCSP_CHECK(
                JNAWCSPSDK.WCSP_KM_GetKeyPairListByAlias(
                        jnaHKMService,
                        jnaAlias,
                        null,
                        jnapKeyIdCount
                ), 0);

        int keyIdCount = jnapKeyIdCount.getInt(0);

        // A negative count is rejected with 655363. There is no upper bound check here, because
        // the buffer for the second call is sized from this count.
        if (keyIdCount < 0) {
            throw new WCSPException("WCSP_KM_GetKeyPairListByAlias failed", 655363);
        }

        // When the count is zero, no second call is made and pKeyIds[0] is left exactly as the
        // caller supplied it, not replaced with an empty array. The exit log then prints whatever
        // that slot held.
        if (keyIdCount > 0) {
            // A count of 3 gives a 192-byte buffer, one 64-byte slot per id, zeroed before the
            // call.
            Memory jnaMemory2 = new Memory(KEYID_SIZE * keyIdCount);

            Pointer jnapKeyIds = jnaMemory2.share(0, KEYID_SIZE * keyIdCount);
            jnapKeyIds.clear(KEYID_SIZE * keyIdCount);

            // The same alias view and count slot are reused for the second call; the count slot
            // still holds the value read after the first call. The loop below uses that first
            // count, not a value re-read after this call.
            Utils.WCSP_CHECK(
                    JNAWCSPSDK.WCSP_KM_GetKeyPairListByAlias(
                            jnaHKMService,
                            jnaAlias,
                            jnapKeyIds,
                            jnapKeyIdCount
                    ), 0);

            pKeyIds[0] = new String[keyIdCount];
            offset = 0;
            for (int i = 0; i < keyIdCount; i++) {
                pKeyIds[0][i] = jnapKeyIds.getString(offset);
                offset += KEYID_SIZE;
            }
        }

        Utils.WCSP_LOG_D("OUT keyIds[{}] keyIdCount[{}]", pKeyIds[0], keyIdCount);
    }


    /**
     * Single-key convenience over WCSP_KM_GetEnvelopedKeyPairs. It sends one request tagged with
     * sequence number "0" together with the given protection key data, then unpacks the first
     * returned entry into pEnvelopedKeyPairData[0].
     */
    public static void WCSP_KM_GetEnvelopedKeyPair(long hKMService,
                                                   String keyId,
                                                   byte[] protectionKeyData,
                                                   byte[][] pEnvelopedKeyPairData) throws WCSPException {
        String[] seqNums = {"0"};
        byte[][] protectionKeyDatas = {protectionKeyData};

        // These are holders for the batch call's outputs. The comparison below reads
        // pSeqNums[0][0] and pEnvelopedKeyPairDatas[0][0], so the batch result must contain at
        // least one entry in each.
        String[][] pSeqNums = {null};
        byte[][][] pEnvelopedKeyPairDatas = {null};

        WCSP_KM_GetEnvelopedKeyPairs(hKMService, keyId, seqNums, protectionKeyDatas, pSeqNums, pEnvelopedKeyPairDatas);
        // The output is cleared before the match test, so a mismatched sequence number leaves the
        // caller with null rather than a value from an earlier use of the same array.
        pEnvelopedKeyPairData[0] = null;

        if (seqNums[0].equals(pSeqNums[0][0])) {
            // 仅当返回的seqNum与传入值相同时才取用结果
            pEnvelopedKeyPairData[0] = pEnvelopedKeyPairDatas[0][0];
        }
    }

    /**
     * Batch form through JNI: seqNums and protectionKeyDatas are parallel request arrays, one
     * protection key per tag. The results are read from pSeqNums[0] and pEnvelopedKeyPairDatas[0].
     * The returned tags are what the single-key wrapper above compares against the "0" it sent.
     */
    public static void WCSP_KM_GetEnvelopedKeyPairs(long hKMService,
                                                    String keyId,
                                                    String[] seqNums,
                                                    byte[][] protectionKeyDatas,
                                                    String[][] pSeqNums,
                                                    byte[][][] pEnvelopedKeyPairDatas) throws WCSPException {
        Utils.WCSP_LOG_D("IN hKMService[{}{}] keyId[{}] seqNums[{}] protectionKeyDatas[{}]",
                "0x", hKMService, keyId, seqNums, protectionKeyDatas);

        Utils.WCSP_CHECK(
                JNIWCSPKM.WCSP_KM_GetEnvelopedKeyPairs(
                        hKMService,
                        keyId,
                        seqNums,
                        protectionKeyDatas,
                        pSeqNums,
                        pEnvelopedKeyPairDatas
                ), 0);

        Utils.WCSP_LOG_D("OUT seqNums[{}] envelopedKeyPairDatas[{}]",
                pSeqNums[0], pEnvelopedKeyPairDatas[0]);
    }

    /**
     * Takes the same argument set as WCSP_KM_CreateKeyPair but goes to the native secret-key
     * creation call. The new id is read from pKeyId[0], so the caller must size that array to at
     * least one.
     */
    public static void WCSP_KM_CreateSecretKey(long hKMService,
                                               int algorithmId,
                                               String alias,
                                               String description,
                                               int keyUpdateStrategy,
                                               int cycleInDays,
                                               int aheadInDays,
                                               String[] pKeyId) throws WCSPException {
        Utils.WCSP_LOG_D("IN hKMService[{}{}] algorithmId[{}] alias[{}] description[{}] keyUpdateStrategy[{}] cycleInDays[{}] aheadInDays[{}]",
                "0x", hKMService, algorithmId, keyUpdateStrategy, cycleInDays, aheadInDays, alias, description);

        Utils.WCSP_CHECK(
                JNIWCSPKM.WCSP_KM_CreateSecretKey(
                        hKMService,
                        algorithmId,
                        alias,
                        description,
                        keyUpdateStrategy,
                        cycleInDays,
                        aheadInDays,
                        pKeyId
                ), 0);

        Utils.WCSP_LOG_D("OUT keyId[{}]", pKeyId[0]);
    }

    /**
     * Same memory layout, capacity-in and count-out convention, checks and error codes as the
     * capacity-based key-pair listing, but the native call lists secret keys for the alias.
     */
    public static void WCSP_KM_GetSecretKeyListByAlias(long hKMService,
                                                       String alias,
                                                       int maxKeyIdCount,
                                                       String[][] pKeyIds) throws WCSPException {
        Utils.WCSP_LOG_D("IN hKMService[{}{}] alias[{}] maxKeyIdCount[{}]",
                "0x", hKMService, alias, maxKeyIdCount);

        Pointer jnahKMService = new Pointer(hKMService);

        final int ALIAS_SIZE = Native.toByteArray(alias).length;
        final int KEYID_SIZE = 64;
        final int COUNT_SIZE = 4;

        // The layout matches the key-pair case. For alias "ab" and a capacity of 4, this is 3 +
        // 256 + 4 = 263 bytes, with the count slot at offset 259.
        Memory jnaMemory = new Memory(ALIAS_SIZE + KEYID_SIZE * maxKeyIdCount + COUNT_SIZE);

        long offset = 0;

        Pointer jnaAlias = jnaMemory.share(offset, ALIAS_SIZE);
        offset += ALIAS_SIZE;
        jnaAlias.clear(ALIAS_SIZE);
        jnaAlias.setString(0, alias);

        Pointer jnapKeyIds = jnaMemory.share(offset, KEYID_SIZE * maxKeyIdCount);
        offset += KEYID_SIZE * maxKeyIdCount;
        jnapKeyIds.clear(KEYID_SIZE * maxKeyIdCount);

        Pointer jnapKeyIdCount = jnaMemory.share(offset, COUNT_SIZE);
        jnapKeyIdCount.setInt(0, maxKeyIdCount);

        Utils.WCSP_CHECK(
                JNAWCSPSDK.WCSP_KM_GetSecretKeyListByAlias(
                        jnahKMService,
                        jnaAlias,
                        jnapKeyIds,
                        jnapKeyIdCount
                ), 0);

        int keyIdCount = jnapKeyIdCount.getInt(0);

        if (keyIdCount < 0) {
            throw new WCSPException("WCSP_KM_GetSecretKeyListByAlias failed", 655363);
        }

        if (keyIdCount > maxKeyIdCount) {
            throw new WCSPException("WCSP_KM_GetSecretKeyListByAlias failed", 655362);
        }

        // A zero count yields an empty, non-null array, because this overload always replaces
        // pKeyIds[0].
        pKeyIds[0] = new String[keyIdCount];
        offset = 0;
        for (int i = 0; i < keyIdCount; i++) {
            pKeyIds[0][i] = jnapKeyIds.getString(offset);
            offset += KEYID_SIZE;
        }

        Utils.WCSP_LOG_D("OUT keyIds[{}] keyIdCount[{}]", pKeyIds[0], keyIdCount);
    }

    /**
     * Two-pass counterpart for secret keys. The first call counts with a null id buffer, and a
     * second call fills a buffer of exactly count * 64 bytes.
     */
    public static void WCSP_KM_GetSecretKeyListByAlias(long hKMService,
                                                       String alias,
                                                       String[][] pKeyIds) throws WCSPException {
        Utils.WCSP_LOG_D("IN hKMService[{}{}] alias[{}]",
                "0x", hKMService, alias);

        Pointer jnaHKMService = new Pointer(hKMService);

        final int ALIAS_SIZE = Native.toByteArray(alias).length;
        final int KEYID_SIZE = 64;
        final int COUNT_SIZE = 4;

        Memory jnaMemory = new Memory(ALIAS_SIZE + COUNT_SIZE);

        long offset = 0;

        Pointer jnaAlias = jnaMemory.share(offset, ALIAS_SIZE);
        offset += ALIAS_SIZE;
        jnaAlias.clear(ALIAS_SIZE);
        jnaAlias.setString(0, alias);

        Pointer jnapKeyIdCount = jnaMemory.share(offset, COUNT_SIZE);

        Utils.WCSP_CHECK(
                JNAWCSPSDK.WCSP_KM_GetSecretKeyListByAlias(
                        jnaHKMService,
                        jnaAlias,
                        null,
                        jnapKeyIdCount
                ), 0);

        int keyIdCount = jnapKeyIdCount.getInt(0);

        if (keyIdCount < 0) {
            throw new WCSPException("WCSP_KM_GetSecretKeyListByAlias failed", 655363);
        }

        // As in the key-pair version, a zero count skips the second call and leaves pKeyIds[0]
        // untouched.
        if (keyIdCount > 0) {
            Memory jnaMemory2 = new Memory(KEYID_SIZE * keyIdCount);

            Pointer jnapKeyIds = jnaMemory2.share(0, KEYID_SIZE * keyIdCount);
            jnapKeyIds.clear(KEYID_SIZE * keyIdCount);

            Utils.WCSP_CHECK(
                    JNAWCSPSDK.WCSP_KM_GetSecretKeyListByAlias(
                            jnaHKMService,
                            jnaAlias,
                            jnapKeyIds,
                            jnapKeyIdCount
                    ), 0);

            pKeyIds[0] = new String[keyIdCount];
            offset = 0;
            for (int i = 0; i < keyIdCount; i++) {
                pKeyIds[0][i] = jnapKeyIds.getString(offset);
                offset += KEYID_SIZE;
            }
        }

        Utils.WCSP_LOG_D("OUT keyIds[{}] keyIdCount[{}]", pKeyIds[0], keyIdCount);
    }

    // 得到用保护密钥数据封装的密钥密文
    public static void WCSP_KM_GetWrappedSecretKey(long hKMService,
                                                   String keyId,
                                                   byte[] protectionKeyData,
                                                   byte[][] pWrappedKeyData) throws WCSPException {
        // This method goes through JNA and marshals everything itself in a single Memory block:
        // the key id, the protection key bytes, a fixed 180-byte output area and a 4-byte in-out
        // length.
        Utils.WCSP_LOG_D("IN hKMService[{}{}] keyId[{}] protectionKeyData[{}]",
                "0x", hKMService, keyId, protectionKeyData);

        Pointer jnahKMService = new Pointer(hKMService);

        // The key id length includes the NUL added by Native.toByteArray. The protection key data
        // is copied raw, so its size travels separately as PROTECTIONKEYDATA_SIZE.
        final int KEYID_SIZE = Native.toByteArray(keyId).length;
        final int PROTECTIONKEYDATA_SIZE = protectionKeyData.length;
        final int WRAPPEDKEYDATA_SIZE = 180;
        final int LENGTH_SIZE = 4;

        // Key id "k1" (3 bytes) with 16 bytes of protection key data gives 3 + 16 + 180 + 4 = 203
        // bytes. The output area then starts at offset 19 and the length slot at 199.
        Memory jnaMemory = new Memory(KEYID_SIZE + PROTECTIONKEYDATA_SIZE + WRAPPEDKEYDATA_SIZE + LENGTH_SIZE);

        long offset = 0;

        Pointer jnaKeyId = jnaMemory.share(offset, KEYID_SIZE);
        offset += KEYID_SIZE;
        jnaKeyId.clear(KEYID_SIZE);
        jnaKeyId.setString(0, keyId);

        Pointer jnaProtectionKeyData = jnaMemory.share(offset, PROTECTIONKEYDATA_SIZE);
        offset += PROTECTIONKEYDATA_SIZE;
        // Copying the exact byte count adds no terminator, so the native side learns the size only
        // through the explicit length argument.
        jnaProtectionKeyData.write(0, protectionKeyData, 0, PROTECTIONKEYDATA_SIZE);

        Pointer jnapWrappedKeyData = jnaMemory.share(offset, WRAPPEDKEYDATA_SIZE);
        offset += WRAPPEDKEYDATA_SIZE;

        Pointer jnapWrappedKeyDataLength = jnaMemory.share(offset, LENGTH_SIZE);
        // The length slot goes in holding the 180-byte capacity and is read back as the number of
        // bytes the native call produced.
        jnapWrappedKeyDataLength.setInt(0, WRAPPEDKEYDATA_SIZE);

        Utils.WCSP_CHECK(
                JNAWCSPSDK.WCSP_KM_GetWrappedSecretKey(
                        jnahKMService,
                        jnaKeyId,
                        jnaProtectionKeyData,
                        PROTECTIONKEYDATA_SIZE,
                        jnapWrappedKeyData,
                        jnapWrappedKeyDataLength
                ), 0);

        int wrappedKeyDataLength = jnapWrappedKeyDataLength.getInt(0);

        // The returned length is bounded on both sides before copying: a negative value gives
        // 655363 and anything above 180 gives 655362. This keeps getByteArray inside the output
        // area.
        if (wrappedKeyDataLength < 0) {
            throw new WCSPException("WCSP_KM_GetWrappedSecretKey failed", 655363);
        }

        if (wrappedKeyDataLength > WRAPPEDKEYDATA_SIZE) {
            throw new WCSPException("WCSP_KM_GetWrappedSecretKey failed", 655362);
        }

        // Only the reported number of bytes is copied out, so a 100-byte result yields a 100-byte
        // array even though 180 bytes were reserved.
        pWrappedKeyData[0] = jnapWrappedKeyData.getByteArray(0, wrappedKeyDataLength);

        Utils.WCSP_LOG_D("OUT wrappedKeyData[{}]", pWrappedKeyData[0]);
    }

    // 得到密钥密文, 保护密钥为已存在的密钥
    public static void WCSP_KM_GetWrappedSecretKeyBySecretKey(long hKMService,
                                                              String keyId,
                                                              String protectionKeyId,
                                                              byte[] protectionIV,
                                                              byte[][] pWrappedKeyData) throws WCSPException {
        // The block here carries, in order, two NUL-terminated ids, the raw IV, a fixed 32-byte
        // output area and the 4-byte in-out length.
        Utils.WCSP_LOG_D("IN hKMService[{}{}] keyId[{}] protectionKeyId[{}] protectionIV[{}]",
                "0x", hKMService, keyId, protectionKeyId, protectionIV);

        Pointer jnahKMService = new Pointer(hKMService);

        final int KEYID_SIZE = Native.toByteArray(keyId).length;
        final int PROTECTIONKEYID_SIZE = Native.toByteArray(protectionKeyId).length;
        final int PROTECTIONIV_SIZE = protectionIV.length;
        final int WRAPPEDKEYDATA_SIZE = 32;
        final int LENGTH_SIZE = 4;

        // Ids "a" and "b" (2 bytes each) with a 16-byte IV give 2 + 2 + 16 + 32 + 4 = 56 bytes.
        // The output area then starts at offset 20 and the length slot at 52.
        Memory jnaMemory = new Memory(KEYID_SIZE + PROTECTIONKEYID_SIZE + PROTECTIONIV_SIZE + WRAPPEDKEYDATA_SIZE + LENGTH_SIZE);

        long offset = 0;

        Pointer jnaKeyId = jnaMemory.share(offset, KEYID_SIZE);
        offset += KEYID_SIZE;
        jnaKeyId.clear(KEYID_SIZE);
        jnaKeyId.setString(0, keyId);

        Pointer jnaProtectionKeyId = jnaMemory.share(offset, PROTECTIONKEYID_SIZE);
        offset += PROTECTIONKEYID_SIZE;
        jnaProtectionKeyId.clear(PROTECTIONKEYID_SIZE);
        jnaProtectionKeyId.setString(0, protectionKeyId);

        Pointer jnaProtectionIV = jnaMemory.share(offset, PROTECTIONIV_SIZE);
        offset += PROTECTIONIV_SIZE;
        jnaProtectionIV.write(0, protectionIV, 0, PROTECTIONIV_SIZE);

        Pointer jnapWrappedKeyData = jnaMemory.share(offset, WRAPPEDKEYDATA_SIZE);
        offset += WRAPPEDKEYDATA_SIZE;

        Pointer jnapWrappedKeyDataLength = jnaMemory.share(offset, LENGTH_SIZE);
        // This is the same capacity-in, length-out convention as WCSP_KM_GetWrappedSecretKey, but
        // with a 32-byte limit. The check below therefore rejects any reported length above 32
        // with 655362.
        jnapWrappedKeyDataLength.setInt(0, WRAPPEDKEYDATA_SIZE);

        // The IV's length is passed explicitly because the IV is copied without a terminator.
        Utils.WCSP_CHECK(
                JNAWCSPSDK.WCSP_KM_GetWrappedSecretKeyBySecretKey(
                        jnahKMService,
                        jnaKeyId,
                        jnaProtectionKeyId,
                        jnaProtectionIV,
                        PROTECTIONIV_SIZE,
                        jnapWrappedKeyData,
                        jnapWrappedKeyDataLength
                ), 0);

        int wrappedKeyDataLength = jnapWrappedKeyDataLength.getInt(0);

        if (wrappedKeyDataLength < 0) {
            throw new WCSPException("WCSP_KM_GetWrappedSecretKeyBySecretKey failed", 655363);
        }

        if (wrappedKeyDataLength > WRAPPEDKEYDATA_SIZE) {
            throw new WCSPException("WCSP_KM_GetWrappedSecretKeyBySecretKey failed", 655362);
        }

        pWrappedKeyData[0] = jnapWrappedKeyData.getByteArray(0, wrappedKeyDataLength);

        Utils.WCSP_LOG_D("OUT wrappedKeyData[{}]", pWrappedKeyData[0]);
    }

    /**
     * Batch wrapping through JNI: each entry of seqNums tags the protection key data at the same
     * index. Results are read from pSeqNums[0] and pWrappedKeyDatas[0], which the exit log
     * indexes, so both holders need at least one slot.
     */
    public static void WCSP_KM_GetWrappedSecretKeys(long hKMService,
                                                    String keyId,
                                                    String[] seqNums,
                                                    byte[][] protectionKeyDatas,
                                                    String[][] pSeqNums,
                                                    byte[][][] pWrappedKeyDatas) throws WCSPException {
        Utils.WCSP_LOG_D("IN hKMService[{}{}] keyId[{}] seqNums[{}] protectionKeyDatas[{}]",
                "0x", hKMService, keyId, seqNums, protectionKeyDatas);

        Utils.WCSP_CHECK(
                JNIWCSPKM.WCSP_KM_GetWrappedSecretKeys(
                        hKMService,
                        keyId,
                        seqNums,
                        protectionKeyDatas,
                        pSeqNums,
                        pWrappedKeyDatas
                ), 0);

        Utils.WCSP_LOG_D("OUT seqNums[{}] wrappedKeyDatas[{}]",
                pSeqNums[0], pWrappedKeyDatas[0]);
    }

    /**
     * Unlike the batch call above, one protection key is shared by every request here. The
     * requested version numbers go in through versions, and the returned version list is read from
     * pVersions[0] next to the wrapped data in pWrappedKeyDatas[0].
     */
    public static void WCSP_KM_GetVersionedWrappedSecretKeys(long hKMService,
                                                             String keyId,
                                                             int[] versions,
                                                             byte[] protectionKeyData,
                                                             int[][] pVersions,
                                                             byte[][][] pWrappedKeyDatas) throws WCSPException {
        Utils.WCSP_LOG_D("IN hKMService[{}{}] keyId[{}] versions[{}] protectionKeyData[{}]",
                "0x", hKMService, keyId, versions, protectionKeyData);

        Utils.WCSP_CHECK(
                JNIWCSPKM.WCSP_KM_GetVersionedWrappedSecretKeys(
                        hKMService,
                        keyId,
                        versions,
                        protectionKeyData,
                        pVersions,
                        pWrappedKeyDatas
                ), 0);

        Utils.WCSP_LOG_D("OUT versions[{}] wrappedKeyDatas[{}]",
                pVersions[0], pWrappedKeyDatas[0]);
    }

    /**
     * A conversion that needs no service handle: the key id string goes to the native library, and
     * a name and a version are read back from pName[0] and pVersion[0].
     */
    public static void WCSP_KM_KeyIdStringToObject(String keyId,
                                                   String[] pName,
                                                   int[] pVersion) throws WCSPException {
        Utils.WCSP_LOG_D("IN keyId[{}]", keyId);

        Utils.WCSP_CHECK(
                JNIWCSPKM.WCSP_KM_KeyIdStringToObject(
                        keyId,
                        pName,
                        pVersion
                ), 0);

        Utils.WCSP_LOG_D("OUT name[{}] version[{}]", pName[0], pVersion[0]);
    }

    /**
     * The opposite direction of WCSP_KM_KeyIdStringToObject: a name and version go in, and the key
     * id string is read back from pKeyId[0].
     */
    public static void WCSP_KM_ObjectToKeyIdString(String name,
                                                   int version,
                                                   String[] pKeyId) throws WCSPException {
        Utils.WCSP_LOG_D("IN name[{}] version[{}]", name, version);

        Utils.WCSP_CHECK(
                JNIWCSPKM.WCSP_KM_ObjectToKeyIdString(
                        name,
                        version,
                        pKeyId
                ), 0);

        Utils.WCSP_LOG_D("OUT keyId[{}]", pKeyId[0]);
    }

    /**
     * Asks the service for the newest version number of keyId, which is read from pVersion[0]
     * after the status check.
     */
    public static void WCSP_KM_GetKeyLatestVersion(long hKMService,
                                                   String keyId,
                                                   int[] pVersion) throws WCSPException {
        Utils.WCSP_LOG_D("IN hKMService[{}{}] keyId[{}]",
                "0x", hKMService, keyId);

        Utils.WCSP_CHECK(
                JNIWCSPKM.WCSP_KM_GetKeyLatestVersion(
                        hKMService,
                        keyId,
                        pVersion
                ), 0);

        Utils.WCSP_LOG_D("OUT version[{}]",
                pVersion[0]);
    }

    /**
     * Fetches all metadata of one key in a single native call. All twelve output arrays must be
     * non-null with at least one element, because the exit log evaluates index 0 of every one of
     * them. The create and destroy times come back as longs.
     */
    public static void WCSP_KM_GetKeyMeta(long hKMService,
                                          String keyId,
                                          int[] pAlgorithmId,
                                          int[] pUsageId,
                                          String[] pAlias,
                                          String[] pDescription,
                                          String[] pOrigin,
                                          int[] pStatus,
                                          long[] pCreateTime,
                                          long[] pDestroyTime,
                                          int[] pKeyUpdateStrategy,
                                          int[] pCycleInDays,
                                          int[] pAheadInDays,
                                          int[] pLatestVersion) throws WCSPException {
        Utils.WCSP_LOG_D("IN hKMService[{}{}] keyId[{}]",
                "0x", hKMService, keyId);

        Utils.WCSP_CHECK(
                JNIWCSPKM.WCSP_KM_GetKeyMeta(
                        hKMService,
                        keyId,
                        pAlgorithmId,
                        pUsageId,
                        pAlias,
                        pDescription,
                        pOrigin,
                        pStatus,
                        pCreateTime,
                        pDestroyTime,
                        pKeyUpdateStrategy,
                        pCycleInDays,
                        pAheadInDays,
                        pLatestVersion
                ), 0);

        Utils.WCSP_LOG_D("OUT algorithmId[{}] usageId[{}] alias[{}] description[{}] origin[{}] status[{}] createTime[{}] destroyTime[{}] keyUpdateStrategy[{}] cycleInDays[{}] aheadInDays[{}] latestVersion[{}]",
                pAlgorithmId[0], pUsageId[0], pAlias[0], pDescription[0], pOrigin[0], pStatus[0], pCreateTime[0], pDestroyTime[0], pKeyUpdateStrategy[0], pCycleInDays[0], pAheadInDays[0], pLatestVersion[0]);
    }

    /**
     * Both user lists travel in one JNI call, so additions and removals for the key are requested
     * together. There is no output to log on return.
     */
    public static void WCSP_KM_UpdateKeyAuthority(long hKMService,
                                                  String keyId,
                                                  String[] addAuthUserList,
                                                  String[] removeAuthUserList) throws WCSPException {
        Utils.WCSP_LOG_D("IN hKMService[{}{}] keyId[{}] addAuthUserList[{}] removeAuthUserList[{}]",
                "0x", hKMService, keyId, addAuthUserList, removeAuthUserList);

        Utils.WCSP_CHECK(
                JNIWCSPKM.WCSP_KM_UpdateKeyAuthority(
                        hKMService,
                        keyId,
                        addAuthUserList,
                        removeAuthUserList
                ), 0);
    }

    /**
     * A JNA call with a single input buffer: only the key id needs marshalling, and action is
     * forwarded unchanged with no check on its value.
     */
    public static void WCSP_KM_UpdateAppKeyAuthority(long hKMService,
                                                  String keyId,
                                                  int action) throws WCSPException {
        Utils.WCSP_LOG_D("IN hKMService[{}{}] keyId[{}] action[{}] ",
                "0x", hKMService, keyId, action);

        Pointer jnaHKMService = new Pointer(hKMService);

        // KEY_ID_SIZE counts the NUL terminator, so key id "k1" gives a 3-byte block.
        final int KEY_ID_SIZE = Native.toByteArray(keyId).length;;

        Memory jnaMemory = new Memory(KEY_ID_SIZE);

        long offset = 0;

        Pointer jnaKeyId = jnaMemory.share(offset, KEY_ID_SIZE);
        jnaKeyId.clear(KEY_ID_SIZE);
        jnaKeyId.setString(0, keyId);

        Utils.WCSP_CHECK(
                JNAWCSPSDK.WCSP_KM_UpdateAppKeyAuthority(
                        jnaHKMService,
                        jnaKeyId,
                        action
                ), 0);
    }

    /**
     * Uses the same key id marshalling as WCSP_KM_UpdateAppKeyAuthority, but the native call takes
     * only the handle and the key id.
     */
    public static void WCSP_KM_RemoveKeyAuthority(long hKMService,
                                                  String keyId) throws WCSPException {
        Utils.WCSP_LOG_D("IN hKMService[{}{}] keyId[{}]",
                "0x", hKMService, keyId);

        Pointer jnaHKMService = new Pointer(hKMService);

        final int KEY_ID_SIZE = Native.toByteArray(keyId).length;;

        Memory jnaMemory = new Memory(KEY_ID_SIZE);

        long offset = 0;

        Pointer jnaKeyId = jnaMemory.share(offset, KEY_ID_SIZE);
        jnaKeyId.clear(KEY_ID_SIZE);
        jnaKeyId.setString(0, keyId);

        Utils.WCSP_CHECK(
                JNAWCSPSDK.WCSP_KM_RemoveKeyAuthority(
                        jnaHKMService,
                        jnaKeyId
                ), 0);

    }

    /**
     * Takes only the service handle and yields three values: a key id in pKeyId[0], a token in
     * pToken[0] and public key bytes in pPublicKeyData[0]. Each holder must have at least one
     * slot, because the exit log reads them.
     */
    public static void WCSP_KM_GetImportKeyParams(long hKMService,
                                                  String[] pKeyId,
                                                  String[] pToken,
                                                  byte[][] pPublicKeyData) throws WCSPException {
        Utils.WCSP_LOG_D("IN hKMService[{}{}]",
                "0x", hKMService);

        Utils.WCSP_CHECK(
                JNIWCSPKM.WCSP_KM_GetImportKeyParams(
                        hKMService,
                        pKeyId,
                        pToken,
                        pPublicKeyData
                ), 0);

        Utils.WCSP_LOG_D("OUT pKeyId[{}] pToken[{}] pPublicKeyData[{}]",
                pKeyId[0], pToken[0], pPublicKeyData[0]);
    }

    /**
     * Hands the key id, token, public key bytes, key attributes and wrapped key bytes to the
     * native layer in one JNI call. The first three parameters have the same types as the three
     * outputs of WCSP_KM_GetImportKeyParams, and only the status comes back.
     */
    public static void WCSP_KM_ImportSecretKey(long hKMService,
                                               String keyId,
                                               String token,
                                               byte[] publicKeyData,
                                               int algorithmId,
                                               int usageId,
                                               String alias,
                                               String description,
                                               int expiryInDays,
                                               byte[] wrappedKeyData) throws WCSPException {

        Utils.WCSP_LOG_D("IN hKMService[{}{}] keyId[{}] token[{}] publicKeyData[{}] algorithmId[{}{}] usageId[{}] alias[{}] description[{}] expiryInDays[{}] wrappedKeyData[{}]",
                "0x", hKMService, keyId, token, publicKeyData, algorithmId, usageId, alias, description, expiryInDays, wrappedKeyData);

        Utils.WCSP_CHECK(
                JNIWCSPKM.WCSP_KM_ImportSecretKey(
                        hKMService,
                        keyId,
                        token,
                        publicKeyData,
                        algorithmId,
                        usageId,
                        alias,
                        description,
                        expiryInDays,
                        wrappedKeyData
                ), 0);
    }

    /**
     * Same parameters and single JNI call as WCSP_KM_ImportSecretKey, except that the key material
     * is an enveloped key pair instead of a wrapped secret key.
     */
    public static void WCSP_KM_ImportKeyPair(long hKMService,
                                             String keyId,
                                             String token,
                                             byte[] publicKeyData,
                                             int algorithmId,
                                             int usageId,
                                             String alias,
                                             String description,
                                             int expiryInDays,
                                             byte[] envelopedKeyPairData) throws WCSPException {

        Utils.WCSP_LOG_D("IN hKMService[{}{}] keyId[{}] token[{}] publicKeyData[{}] algorithmId[{}{}] usageId[{}] alias[{}] description[{}] expiryInDays[{}] envelopedKeyPairData[{}]",
                "0x", hKMService, keyId, token, publicKeyData, algorithmId, usageId, alias, description, expiryInDays, envelopedKeyPairData);

        Utils.WCSP_CHECK(
                JNIWCSPKM.WCSP_KM_ImportKeyPair(
                        hKMService,
                        keyId,
                        token,
                        publicKeyData,
                        algorithmId,
                        usageId,
                        alias,
                        description,
                        expiryInDays,
                        envelopedKeyPairData
                ), 0);
    }

    /**
     * The private constructor, together with final on the class, keeps this holder of static
     * methods from being instantiated or subclassed.
     */
    private WCSPKM() {
    }
}
