/*
 * Implements a server-side key addressed by key id or alias. It loads metadata lazily through the
 * native WCSP_KM_GetKeyMeta call and forwards management operations to the owning KMServiceImpl. A
 * null create time marks metadata as not yet loaded: alias, origin, description and create time
 * are fetched once, while status, destroy time and update strategy are refetched on every call.
 * getKeyId(), which this class calls but does not define, resolves the key id before every service
 * call and every metadata fetch.
 */
package cn.com.brineza.wcspsdk.impl.km;

import cn.com.brineza.wcspsdk.InvalidParameterException;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.co.AlgorithmParameterSpec;
import cn.com.brineza.wcspsdk.baseservice.km.KMKey;
import cn.com.brineza.wcspsdk.baseservice.km.KMKeyManager;
import cn.com.brineza.wcspsdk.baseservice.km.KMNamedKey;
import cn.com.brineza.wcspsdk.baseservice.km.KMService;
import cn.com.brineza.wcspsdk.baseservice.km.KeyNoUpdateStrategySpec;
import cn.com.brineza.wcspsdk.baseservice.km.KeyPeriodicUpdateStrategySpec;
import cn.com.brineza.wcspsdk.baseservice.km.KeyUpdateStrategySpec;
import cn.com.brineza.wcspsdk.impl.base.WCSPKM;

import java.time.Instant;

public abstract class KMKeyImpl extends KMNamedKeyImpl implements KMKey, KMKeyManager {
    @Override
    public String keyId() {
        return keyId;
    }
    @Override
    public String getAlias() throws WCSPException {
        // Alias may already be set by the constructor. The fetch fills it when null and otherwise
        // checks it against the server value.
        if (null == createTime())
            getMetadata();
        return alias;
    }
    
    @Override
    public KeyUpdateStrategySpec getKeyUpdateStrategy() throws WCSPException {
        // Refetches on every call, so the value given to the constructor is replaced by the
        // server's current strategy.
        getMetadata();
        return keyUpdateStrategy;
    }

    @Override
    public String getOrigin() throws WCSPException {
        if (null == createTime())
            getMetadata();
        return origin;
    }
    
    @Override
    public boolean exists() {
        // A KeyId key exists once a metadata fetch yields a create time; a KeyAlias key exists
        // once getKeyId() yields a non-null id. Exceptions during the lookup are swallowed, so any
        // failure reads as false. A key already seen keeps reporting true without another lookup.
        switch(nameType()) {
        case "KeyId":
            if (null == createTime())
                try { getMetadata(); } catch (Exception e) { }
            return null != createTime();
        case "KeyAlias":
            if (null == keyId())
                try { getKeyId(); } catch (Exception e) { }
            return null != keyId();
        default:
            throw new RuntimeException("Unexpected value");
        }
    }
    @Override
    public String getDescription() throws WCSPException {
        if (null == createTime())
            getMetadata();
        return description();
    }
    @Override
    public KMNamedKey.KeyStatus getStatus() throws WCSPException {
        // Status and destroy time can change through enable, disable and deletion calls, so both
        // are read fresh each time.
        getMetadata();
        return status();
    }
    @Override
    public Instant getCreateTime() throws WCSPException {
        if (null == createTime())
            getMetadata();
        return createTime();
    }
    @Override
    public Instant getDestroyTime() throws WCSPException {
        getMetadata();
        return destroyTime();
    }
    
    @Override
    public int getLatestVersion() throws WCSPException {
        // Not cached; each call goes to the service with the resolved key id.
        return service().getKeyLatestVersion(getKeyId());
    }
    
    @Override
    public String getAlgorithm() throws WCSPException {
        // Uses algorithm() rather than createTime() as the loaded marker, so an algorithm that is
        // already set skips the fetch.
        if (null == algorithm())
            getMetadata();
        return algorithm();
    }
    @Override
    public AlgorithmParameterSpec getAlgorithmParameter() throws WCSPException {
        // Returns whatever the base class holds; the metadata fetch never sets a parameter spec.
        return algorithmParameter();
    }
    
    @Override
    public void setKeyUpdateStrategy(KeyUpdateStrategySpec keyUpdateStrategy) throws InvalidParameterException, WCSPException {
        // This and each management call below resolve the key id first, so an alias-named key
        // needs a successful id lookup before the service is reached.
        service().setKeyUpdateStrategy(getKeyId(), keyUpdateStrategy);
    }
    @Override
    public void updateKeyAuthority(String[] addAuthUserList, String[] removeAuthUserList) throws WCSPException {
        service().updateKeyAuthority(getKeyId(), addAuthUserList, removeAuthUserList);
    }
    @Override
    public void addKeyAuthority() throws WCSPException {
        service().addKeyAuthority(getKeyId());
    }
    @Override
    public void removeKeyAuthority() throws WCSPException {
        service().removeKeyAuthority(getKeyId());
    }

    @Override
    public void grantKeyPrivilege(String appId, String userId, KMService.KeyPrivilege keyPrivilege, int expiryInDays) throws WCSPException {
        service().grantKeyPrivilege(getKeyId(), appId, userId, keyPrivilege, expiryInDays);
    }
    @Override
    public void revokeKeyPrivilege(String appId, String userId, KMService.KeyPrivilege keyPrivilege) throws WCSPException {
        service().revokeKeyPrivilege(getKeyId(), appId, userId, keyPrivilege);
    }
    
    @Override
    public void disableKey() throws WCSPException {
        service().disableKey(getKeyId());
    }
    @Override
    public void enableKey() throws WCSPException {
        service().enableKey(getKeyId());
    }
    @Override
    public void scheduleKeyDeletion(int pendingInDays) throws WCSPException {
        service().scheduleKeyDeletion(getKeyId(), pendingInDays);
    }
    @Override
    public void cancleKeyDeletion() throws WCSPException {
        service().cancleKeyDeletion(getKeyId());
    }

    @Override
    public String name() {
        // For example, keyId "" and alias "k1" give type KeyAlias, so name() returns "k1". The
        // default branch is reached only for other type strings.
        switch(nameType()) {
        case "KeyId":
            return keyId;
        case "KeyAlias":
            return alias;
        default:
            throw new RuntimeException("Unexpected value");
        }
    }
    
    @Override
    public int nameTypeId() {
        // KeyId maps to 1 and KeyAlias to 2.
        switch(nameType()) {
        case "KeyId":
            return 1;
        case "KeyAlias":
            return 2;
        default:
            throw new RuntimeException("Unexpected value");
        }
    }
    
    KMKeyImpl(String keyId, String alias, KeyUpdateStrategySpec keyUpdateStrategy, KMServiceImpl kmService) {
        // A null or empty keyId selects KeyAlias, even when alias is also null.
        super(null != keyId && !keyId.isEmpty() ? "KeyId" : "KeyAlias", kmService);
        this.keyId = keyId;
        this.alias = alias;
        this.keyUpdateStrategy = keyUpdateStrategy;
    }
    
    /**
     * Package-private setter used when an update hands back a new id. It does not change the name
     * type chosen at construction.
     */
    void keyId(String keyId) {
        this.keyId = keyId;
    }
    public String alias() {
        return alias;
    }
    String getCertFP() throws WCSPException {
        return certFP;
    }
    String getCertSN() throws WCSPException {
        return certSN;
    }
    
    String getCertAlias() throws WCSPException {
        return certAlias;
    }
    
    /**
     * Each output comes back through a one-element array that the native call fills. The values
     * are then checked and stored in order, with createTime set last.
     */
    private void getMetadata() throws WCSPException {
        int[] pAlgorithmId = new int[] { 0 };
        int[] pUsageId = new int[] { 0 };
        String[] pAlias = new String[] { null };
        String[] pDescription = new String[] { null };
        String[] pOrigin = new String[] { null };
        int[] pStatus = new int[] { 0 };
        long[] pCreateTime = new long[] { 0 };
        long[] pDestroyTime = new long[] { 0 };
        int[] pKeyUpdateStrategyId = new int[] { 0 };
        int[] pCycleInDays = new int[] { 0 };
        int[] pAheadInDays = new int[] { 0 };
        int[] pLatestVersion = new int[] { 0 };
        // getKeyId() is evaluated here, so an alias-named key resolves its id before the metadata
        // request is made.
        WCSPKM.WCSP_KM_GetKeyMeta(service().handle(), getKeyId(),
                pAlgorithmId, pUsageId, pAlias,
                pDescription, pOrigin, pStatus,
                pCreateTime, pDestroyTime, pKeyUpdateStrategyId,
                pCycleInDays, pAheadInDays, pLatestVersion);
        
        // Adopts the server alias when none was given. A given alias that differs from the
        // server's aborts the fetch with an exception.
        if (null == alias)
            alias = pAlias[0];
        else if (!alias.equals(pAlias[0]))
            throw new WCSPException("Error alias");
        
        // Strategy id 0 builds a no-update spec and 1 a periodic spec. For example, id 1 with
        // cycle 30 and ahead 5 gives a periodic spec with those day counts; any other id throws.
        switch (pKeyUpdateStrategyId[0]) {
        case 0:
            keyUpdateStrategy = new KeyNoUpdateStrategySpec.Builder().build();
            break;
        case 1:
            keyUpdateStrategy = new KeyPeriodicUpdateStrategySpec.Builder().setCycleInDays(pCycleInDays[0]).setAheadInDays(pAheadInDays[0]).build();
            break;
        default:
            throw new WCSPException("Unknown keyUpdateStrategyId: " + pKeyUpdateStrategyId[0]);
        }
        
        origin = pOrigin[0];
        
        description(pDescription[0]);
        
        // Status codes 0, 1 and 2 map to DISABLE, ENABLE and SCHEDULE_DESTROY. Any other code
        // throws before createTime is set, which leaves the metadata marked unloaded.
        switch (pStatus[0]) {
        case 0:
            status(KMNamedKey.KeyStatus.DISABLE);
            break;
        case 1:
            status(KMNamedKey.KeyStatus.ENABLE);
            break;
        case 2:
            status(KMNamedKey.KeyStatus.SCHEDULE_DESTROY);
            break;
        default:
            throw new WCSPException("Unknown status: " + pStatus[0]);
        }
        
        // Times are epoch milliseconds: a positive value becomes an Instant, zero clears the
        // destroy time, and a negative value is rejected.
        if (pDestroyTime[0] > 0)
            destroyTime(Instant.ofEpochMilli(pDestroyTime[0]));
        else if (pDestroyTime[0] == 0)
            destroyTime(null);
        else
            throw new WCSPException("Unknown destroyTime: " + pDestroyTime[0]);
        
        // native algorithm identifiers
        switch(pAlgorithmId[0]) {
        // The fetched id must agree with any algorithm already set. A key first known as RSA that
        // reports the EC id throws instead of switching.
        case 0x00010000:
            if (null == algorithm())
                algorithm("RSA");
            else if (!algorithm().equals("RSA"))
                throw new WCSPException("Error algorithm");
            break;
        case 0x00800000:
            if (null == algorithm())
                algorithm("EC");
            else if (!algorithm().equals("EC"))
                throw new WCSPException("Error algorithm");
            break;
        case 0x00008000:
            if (null == algorithm())
                algorithm("AES");
            else if (!algorithm().equals("AES"))
                throw new WCSPException("Error algorithm");
            break;
        case 0x00000400:
            if (null == algorithm())
                algorithm("SM4");
            else if (!algorithm().equals("SM4"))
                throw new WCSPException("Error algorithm");
            break;
        case 0x00008100:
            if (null == algorithm())
                algorithm("DESede");
            else if (!algorithm().equals("DESede"))
                throw new WCSPException("Error algorithm");
            break;
        case 0x00020100:
            if (null == algorithm())
                algorithm("SM2");
            else if (!algorithm().equals("SM2"))
                throw new WCSPException("Error algorithm");
            break;
        case 0x00040100:
            if (null == algorithm())
                algorithm("SM9");
            else if (!algorithm().equals("SM9"))
                throw new WCSPException("Error algorithm");
            break;
        default:
            throw new WCSPException("Unknown algorithmId: " + String.format("0x%08x", pAlgorithmId[0]));
        }
        
        // createTime is set only after every earlier check passes and only when positive. A failed
        // fetch therefore leaves it null, and the next lazy getter fetches again.
        if (pCreateTime[0] > 0)
            createTime(Instant.ofEpochMilli(pCreateTime[0]));
        else
            throw new WCSPException("Unknown createTime: " + pCreateTime[0]);
    }
    
    private String keyId = null;
    private String alias = null;
    /**
     * Replaced on every metadata fetch, so the constructor's value lasts only until the first
     * fetch.
     */
    private KeyUpdateStrategySpec keyUpdateStrategy = null;
    private String origin = null;
    private String certFP = null;
    private String certSN = null;
    private String certAlias = null;
}
