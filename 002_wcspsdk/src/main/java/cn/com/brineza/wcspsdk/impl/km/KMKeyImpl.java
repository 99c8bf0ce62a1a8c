/*
 * Base for managed keys that holds a keyId, usage, algorithm and owning service. Management calls
 * are forwarded to the service by keyId. Metadata such as alias, status and times is fetched from
 * the native service by getMetadata and cached in fields. Name and version are parsed out of the
 * keyId string itself rather than fetched.
 */
package cn.com.brineza.wcspsdk.impl.km;

import cn.com.brineza.wcspsdk.InvalidParameterException;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.km.KMKey;
import cn.com.brineza.wcspsdk.baseservice.km.KeyNoUpdateStrategySpec;
import cn.com.brineza.wcspsdk.baseservice.km.KeyPeriodicUpdateStrategySpec;
import cn.com.brineza.wcspsdk.baseservice.km.KeyUpdateStrategySpec;
import cn.com.brineza.wcspsdk.impl.base.WCSPKM;

import java.time.Instant;

public abstract class KMKeyImpl implements KMKey {

    @Override
    public String keyId() {
        return keyId;
    }

    /**
     * Lazy load: a null cache triggers getMetadata, which refreshes every cached field at once,
     * not just alias.
     */
    @Override
    public String alias() throws WCSPException {
        if (alias == null) {
            getMetadata();
        }

        return alias;
    }

    @Override
    public String description() throws WCSPException {
        if (description == null) {
            getMetadata();
        }

        return description;
    }

    @Override
    public String origin() throws WCSPException {
        if (origin == null) {
            getMetadata();
        }

        return origin;
    }

    /**
     * Always reloads, because status can change on the service side between calls.
     */
    @Override
    public KeyStatus status() throws WCSPException {
        getMetadata();
        return status;
    }

    @Override
    public Instant createTime() throws WCSPException {
        if (createTime == null) {
            getMetadata();
        }

        return createTime;
    }

    /**
     * A key with no destroy time caches null, so each call to this method goes back to the
     * service.
     */
    @Override
    public Instant destroyTime() throws WCSPException {
        if (destroyTime == null) {
            getMetadata();
        }

        return destroyTime;
    }

    @Override
    public KeyUpdateStrategySpec keyUpdateStrategy() throws WCSPException {
        getMetadata();
        return keyUpdateStrategy;
    }

    /**
     * Parses the version out of keyId locally; a WCSPException is rethrown unchecked because this
     * interface method declares none.
     */
    @Override
    public int version() {
        int[] version = new int[] { 0 };
        try {
            WCSPKM.WCSP_KM_KeyIdStringToObject(keyId, new String[1], version);
        } catch (WCSPException e) {
            throw new RuntimeException("Unexpected exception", e);
        }

        return version[0];
    }

    /**
     * Asks the service each time rather than reading a cached value.
     */
    @Override
    public int getLatestVersion() throws WCSPException {
        return kmService.getKeyLatestVersion(keyId);
    }

    @Override
    public void updateKeyAuthority(String[] addAuthUserList, String[] removeAuthUserList) throws WCSPException {
        kmService.updateKeyAuthority(keyId,addAuthUserList,removeAuthUserList);
    }

    @Override
    public void addKeyAuthority() throws WCSPException {
        kmService.addKeyAuthority(keyId);
    }

    @Override
    public void removeKeyAuthority() throws WCSPException {
        kmService.removeKeyAuthority(keyId);
    }

    @Override
    public void setKeyUpdateStrategy(KeyUpdateStrategySpec keyUpdateStrategySpec) throws InvalidParameterException, WCSPException {
        kmService.setKeyUpdateStrategy(keyId,keyUpdateStrategySpec);
    }

    @Override
    public void disableKey() throws WCSPException {
        kmService.disableKey(keyId);
    }

    @Override
    public void enableKey() throws WCSPException {
        kmService.enableKey(keyId);
    }

    @Override
    public void scheduleKeyDeletion(int pendingInDays) throws WCSPException {
        kmService.scheduleKeyDeletion(keyId,pendingInDays);
    }

    @Override
    public void cancleKeyDeletion() throws WCSPException {
        kmService.cancleKeyDeletion(keyId);
    }

    @Override
    public String usage() {
        return usage;
    }

    /**
     * Uses the same keyId parser as version(), keeping the name slot and discarding the version.
     */
    @Override
    public String name() {
        String[] name = new String[] { null };
        try {
            WCSPKM.WCSP_KM_KeyIdStringToObject(keyId, name, new int[1]);
        } catch (WCSPException e) {
            throw new RuntimeException("Unexpected exception", e);
        }

        return name[0];
    }

    @Override
    public String algorithm() {
        return algorithm;
    }

    @Override
    public KMServiceImpl service() {
        return kmService;
    }

    /**
     * Holds no native resource of its own, so there is nothing to release.
     */
    @Override
    public void close() {
    }

    KMKeyImpl(String keyId, String usage, String algorithm, KMServiceImpl kmService) {
        this.keyId = keyId;
        this.usage = usage;
        this.algorithm = algorithm;
        this.kmService = kmService;
    }

    /**
     * Package-private setter used by updateKey in subclasses after the service issues a new keyId.
     */
    void keyId(String keyId) {
        this.keyId = keyId;
    }

    /**
     * Each one-element array is an out slot filled by WCSP_KM_GetKeyMeta. Errors from that call
     * propagate before any field is touched.
     */
    private void getMetadata() throws WCSPException {
        int[] pAlgorithm = new int[] { 0 };
        int[] pUsage = new int[] { 0 };
        String[] pAlias = new String[] { null };
        String[] pDescription = new String[] { null };
        String[] pOrigin = new String[] { null };
        int[] pStatus = new int[] { 0 };
        long[] pCreateTime = new long[] { 0 };
        long[] pDestroyTime = new long[] { 0 };
        int[] pKeyUpdateStrategy = new int[] { 0 };
        int[] pCycleInDays = new int[] { 0 };
        int[] pAheadInDays = new int[] { 0 };
        int[] pLatestVersion = new int[] { 0 };

        WCSPKM.WCSP_KM_GetKeyMeta(kmService.handle(), keyId,
                pAlgorithm, pUsage, pAlias, pDescription, pOrigin,
                pStatus, pCreateTime, pDestroyTime,
                pKeyUpdateStrategy, pCycleInDays, pAheadInDays, pLatestVersion);

        // On the first load, check the stored key against the expected algorithm and usage
        if(alias == null){
            // The check passes only for "SM4" with code 1 or "SM2" with code 2, and throws with
            // code 655379 otherwise.
            if(!(algorithm.equals("SM4") && pAlgorithm[0] == 1)
                    && !(algorithm.equals("SM2") && pAlgorithm[0] == 2)) {
                throw new WCSPException("WCSP_KM_GetKeyMeta failed, unSupported_alg", 655379);
            }

            // Only usage "ENC" reported as code 1 passes; anything else throws with code 655381.
            if(!(usage.equals("ENC") && pUsage[0] == 1)) {
                throw new WCSPException("WCSP_KM_GetKeyMeta failed, usage_error", 655381);
            }
        }

        // Setting alias marks the cache as loaded, so the checks above run only while alias is
        // still null.
        alias = pAlias[0];
        description = pDescription[0];
        origin = pOrigin[0];

        // Codes 0, 1 and 2 map to DISABLE, ENABLE and SCHEDULE_DESTROY; any other value throws
        // after alias and the other text fields were already updated.
        switch (pStatus[0]) {
            case 0:
                status = KeyStatus.DISABLE;
                break;

            case 1:
                status = KeyStatus.ENABLE;
                break;

            case 2:
                status = KeyStatus.SCHEDULE_DESTROY;
                break;

            default:
                throw new WCSPException("invalid status:" + pStatus[0]);
        }

        // Times arrive as epoch milliseconds, e.g. 0 becomes 1970-01-01T00:00:00Z.
        createTime = Instant.ofEpochMilli(pCreateTime[0]);
        // Zero means no destroy time, which is why destroyTime() keeps reloading for such keys.
        destroyTime = (pDestroyTime[0] == 0 ? null : Instant.ofEpochMilli(pDestroyTime[0]));

        // Code 1 builds a periodic spec from cycle and ahead days, and code 0 a no-update spec;
        // any other code leaves the previous strategy, or null, in place.
        if (pKeyUpdateStrategy[0] == 1) {
            keyUpdateStrategy = new KeyPeriodicUpdateStrategySpec.Builder()
                    .setCycleInDays(pCycleInDays[0]).setAheadInDays(pAheadInDays[0]).build();
        } else if(pKeyUpdateStrategy[0] == 0){
            keyUpdateStrategy = new KeyNoUpdateStrategySpec.Builder().build();
        }
    }

    /**
     * keyId is the one identity field that can change; the rest are metadata caches where null
     * means not yet loaded.
     */
    private String keyId;
    private String alias = null;
    private String description = null;
    private String origin = null;
    private KeyStatus status = null;
    private Instant createTime = null;
    private Instant destroyTime = null;
    private KeyUpdateStrategySpec keyUpdateStrategy = null;

    private final String usage;
    private final String algorithm;
    private final KMServiceImpl kmService;
}
