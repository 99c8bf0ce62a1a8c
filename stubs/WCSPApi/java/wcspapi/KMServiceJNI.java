/*
 * Stand-in of the maker's native library libWCSPApi (see README): the Java side of the JNI functions of
 * impl/jni/KMServiceJNI, each with the same name and arguments: paged key lists, new key versions,
 * status, update strategy and scheduled deletion of the keys in the platform's KMStore. Its SM9
 * functions have no method here: they answer WCSP_RC_UNSUPPORTED_OPERATION.
 */
package wcspapi;

import static wcspapi.COCrypto.call;

import java.util.ArrayList;
import java.util.List;

final class KMServiceJNI {
    private static final long DAY = 86400000L;

    private interface Change {
        void apply(KMStore.Key key);
    }

    private static int change(long hService, String keyId, Change change) {
        return call(() -> {
            KMStore store = KMStore.of(hService);
            synchronized (store) {
                change.apply(store.find(KMStore.KEYID, keyId, null));
            }
        });
    }

    private static int list(long hService, int offset, int limit, String[][] pKeyIds, boolean pair) {
        return call(() -> {
            KMStore store = KMStore.of(hService);
            List<String> keyIds = new ArrayList<>();
            synchronized (store) {
                for (KMStore.Key key : store.keys) {
                    if (!key.deleted() && pair == key.pair)
                        keyIds.add(key.latestKeyId());
                }
            }
            pKeyIds[0] = keyIds.subList(Math.min(offset, keyIds.size()), Math.min(offset + limit, keyIds.size())).toArray(new String[0]);
        });
    }

    static int wcsp_KM_GetKeyPairList(long hService, int offset, int limit, String[][] pKeyPairsList) {
        return list(hService, offset, limit, pKeyPairsList, true);
    }

    static int wcsp_KM_GetSecretKeyList(long hService, int offset, int limit, String[][] pSecretKeysList) {
        return list(hService, offset, limit, pSecretKeysList, false);
    }

    /** Makes a new version of the key and gives its keyId. */
    private static int update(long hService, String[] pKeyId, boolean pair) {
        return call(() -> {
            KMStore store = KMStore.of(hService);
            synchronized (store) {
                KMStore.Key key = store.find(KMStore.KEYID, pKeyId[0], pair);
                key.versions.add(key.maker.call());
                pKeyId[0] = key.latestKeyId();
            }
        });
    }

    static int wcsp_KM_UpdateSecretKey(long hService, String[] pSecretKeyInfo) {
        return update(hService, pSecretKeyInfo, false);
    }

    static int wcsp_KM_UpdateKeyPair(long hService, String[] pKeyPairInfo) {
        return update(hService, pKeyPairInfo, true);
    }

    /** Enables or disables a key; a key scheduled for deletion answers WCSP_RC_INVALID_PARAMETER. */
    private static int status(long hService, String keyId, int status) {
        return change(hService, keyId, key -> {
            if (KMStore.SCHEDULE_DELETION == key.status)
                throw new COCrypto.Fault(WCSPApi.WCSP_RC_INVALID_PARAMETER);
            key.status = status;
        });
    }

    static int wcsp_KM_DisableKey(long hService, String keyId) {
        return status(hService, keyId, KMStore.DISABLE);
    }

    static int wcsp_KM_EnableKey(long hService, String keyId) {
        return status(hService, keyId, KMStore.ENABLE);
    }

    static int wcsp_KM_UpdateKeyPolicy(long hService, String keyId, int strategy, int cycleInDays, int aheadInDays) {
        return change(hService, keyId, key -> key.setStrategy(strategy, cycleInDays, aheadInDays));
    }

    /** The key is deleted after the days (none: at once); until then it is kept in status SCHEDULE_DELETION. */
    static int wcsp_KM_ScheduleKeyDeletion(long hService, String keyId, int daysUntilDeletion) {
        return change(hService, keyId, key -> {
            if (daysUntilDeletion < 0)
                throw new COCrypto.Fault(WCSPApi.WCSP_RC_INVALID_PARAMETER);
            key.status = KMStore.SCHEDULE_DELETION;
            key.deletionTime = System.currentTimeMillis() + daysUntilDeletion * DAY;
        });
    }

    static int wcsp_KM_CancleKeyDeletion(long hService, String keyId) {
        return change(hService, keyId, key -> {
            if (KMStore.SCHEDULE_DELETION != key.status)
                throw new COCrypto.Fault(WCSPApi.WCSP_RC_INVALID_PARAMETER);
            key.status = KMStore.ENABLE;
        });
    }

    private KMServiceJNI() {}
}
