/*
 * Exposes one half of a key pair, public or private, as its own key object backed by a shared
 * KMKeyPairImpl. Identity and metadata queries are forwarded to that pair, so both halves report
 * the pair's keyId, alias, status and versions. Only type and length are held here. Raw key data
 * and every change operation throw UnsupportedOperationException.
 */
package cn.com.brineza.wcspsdk.impl.km;

import cn.com.brineza.wcspsdk.InvalidParameterException;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.km.KMKey;
import cn.com.brineza.wcspsdk.baseservice.km.KMPrivateKey;
import cn.com.brineza.wcspsdk.baseservice.km.KMPublicKey;
import cn.com.brineza.wcspsdk.baseservice.km.KeyUpdateStrategySpec;

import java.time.Instant;

public class KMAsymmetricKeyImpl implements KMPublicKey, KMPrivateKey {

    /**
     * Key material is never returned from this wrapper.
     */
    @Override
    public byte[] getKeyData() throws WCSPException {
        throw new UnsupportedOperationException();
    }

    @Override
    @Deprecated
    public byte[] getEncoded() throws WCSPException {
        throw new UnsupportedOperationException();
    }

    /**
     * Forwarded to the shared pair, so a keyId changed by the pair's updateKey shows up here too.
     */
    @Override
    public String keyId() {
        return keyPair.keyId();
    }

    @Override
    public String alias() throws WCSPException {
        return keyPair.alias();
    }

    @Override
    public String description() throws WCSPException {
        return keyPair.description();
    }

    @Override
    public String origin() throws WCSPException {
        return keyPair.origin();
    }

    /**
     * Goes through the pair, whose status lookup contacts the service on every call.
     */
    @Override
    public KMKey.KeyStatus status() throws WCSPException {
        return keyPair.status();
    }

    @Override
    public Instant createTime() throws WCSPException {
        return keyPair.createTime();
    }

    @Override
    public Instant destroyTime() throws WCSPException {
        return keyPair.destroyTime();
    }

    @Override
    public KeyUpdateStrategySpec keyUpdateStrategy() throws WCSPException {
        return keyPair.keyUpdateStrategy();
    }

    @Override
    public int version() {
        return keyPair.version();
    }

    @Override
    public int getLatestVersion() throws WCSPException {
        return keyPair.getLatestVersion();
    }

    /**
     * Key updates, authority changes, strategy changes, enable, disable and deletion scheduling
     * all throw here; they are reachable only on the pair itself.
     */
    @Override
    public void updateKey() throws WCSPException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void updateKeyAuthority(String[] addAuthUserList, String[] removeAuthUserList) throws WCSPException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void addKeyAuthority() throws WCSPException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void removeKeyAuthority() throws WCSPException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setKeyUpdateStrategy(KeyUpdateStrategySpec keyUpdateStrategySpec) throws InvalidParameterException, WCSPException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void disableKey() throws WCSPException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void enableKey() throws WCSPException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void scheduleKeyDeletion(int pendingInDays) throws WCSPException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void cancleKeyDeletion() throws WCSPException {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns the label given at construction, "PublicKey" or "PrivateKey" when built by
     * KMKeyPairImpl.
     */
    @Override
    public String type() {
        return type;
    }

    @Override
    public String usage() {
        return keyPair.usage();
    }

    @Override
    public String name() {
        return keyPair.name();
    }

    /**
     * Returns the length given at construction, e.g. 132 from publicKey() and 68 from
     * privateKey(), rather than the pair's length, which throws.
     */
    @Override
    public int length() {
        return length;
    }

    @Override
    public String algorithm() {
        return keyPair.algorithm();
    }

    @Override
    public KMServiceImpl service() {
        return keyPair.service();
    }

    /**
     * Closing a half closes the shared pair; KMKeyPairImpl inherits the empty close from
     * KMKeyImpl.
     */
    @Override
    public void close() {
        keyPair.close();
    }

    /**
     * Package-private; instances are created by KMKeyPairImpl.publicKey() and privateKey(), with a
     * new wrapper on each call.
     */
    KMAsymmetricKeyImpl(String type, int length, KMKeyPairImpl keyPair) {
        this.type = type;
        this.length = length;
        this.keyPair = keyPair;
    }

    private final String type;
    private final int length;
    private final KMKeyPairImpl keyPair;
}
