/*
 * Wraps a certificate-named key pair as a public or private key view, forwarding nearly every call
 * to the shared KMCertKeyPairImpl. KMCertKeyPairImpl.publicKey() and privateKey() create these
 * views with the type strings "PublicKey" and "PrivateKey". The pair answers name() and
 * nameTypeId() from whichever of fingerprint, serial number or alias won at its construction, so
 * both views identify themselves the same way. exists() and getLatestVersion() throw
 * UnsupportedOperationException in the pair, and length() throws here, so these calls are not
 * usable on certificate keys.
 */
package cn.com.brineza.wcspsdk.impl.km;

import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.co.AlgorithmParameterSpec;
import cn.com.brineza.wcspsdk.baseservice.km.KMCertPrivateKey;
import cn.com.brineza.wcspsdk.baseservice.km.KMCertPublicKey;
import cn.com.brineza.wcspsdk.baseservice.km.KMNamedKey;

import java.time.Instant;

public class KMCertAsymmetricKeyImpl implements KMInternalKey, KMCertPublicKey, KMCertPrivateKey {
    @Override
    public String getCertFP() throws WCSPException {
        return keyPair.getCertFP();
    }
    @Override
    public String getCertSN() throws WCSPException {
        return keyPair.getCertSN();
    }
    @Override
    public String getCertAlias() throws WCSPException {
        return keyPair.getCertAlias();
    }
    @Override
    public byte[] getCertData() throws WCSPException {
        return keyPair.getCertData();
    }
    
    @Override
    public String getKeyId() throws WCSPException {
        return keyPair.getKeyId();
    }
    @Override
    public String getKeyAlias() throws WCSPException {
        return keyPair.getKeyAlias();
    }
    
    @Override
    public String nameType() {
        return keyPair.nameType();
    }
    @Override
    public int version() {
        return keyPair.version();
    }
    /**
     * The pair's exists() throws UnsupportedOperationException, so this call does too.
     */
    @Override
    public boolean exists() {
        return keyPair.exists();
    }
    @Override
    public String getDescription() throws WCSPException {
        return keyPair.getDescription();
    }
    @Override
    public KMNamedKey.KeyStatus getStatus() throws WCSPException {
        return keyPair.getStatus();
    }
    @Override
    public Instant getCreateTime() throws WCSPException {
        return keyPair.getCreateTime();
    }
    @Override
    public Instant getDestroyTime() throws WCSPException {
        return keyPair.getDestroyTime();
    }
    
    /**
     * Also throws UnsupportedOperationException, because the pair refuses it.
     */
    @Override
    public int getLatestVersion() throws WCSPException {
        return keyPair.getLatestVersion();
    }
    
    @Override
    public String getAlgorithm() throws WCSPException {
        return keyPair.getAlgorithm();
    }
    @Override
    public AlgorithmParameterSpec getAlgorithmParameter() throws WCSPException {
        return keyPair.getAlgorithmParameter();
    }
    @Override
    public byte[] getKeyData() throws WCSPException {
        return keyPair.getPublicKeyData();
    }
    
    @Override
    public String name() {
        return keyPair.name();
    }
    @Override
    public int length() {
        throw new UnsupportedOperationException();
    }
    @Override
    public String type() {
        return type;
    }
    @Override
    public String algorithm() {
        return keyPair.algorithm();
    }
    @Override
    public AlgorithmParameterSpec algorithmParameter() {
        return keyPair.algorithmParameter();
    }
    @Override
    public KMServiceImpl service() {
        return keyPair.service();
    }
    @Override
    public void close() {
        keyPair.close();
    }
    
    
    /**
     * Yields 5, 4 or 3 from the pair, depending on whether the pair is named by fingerprint,
     * serial number or alias.
     */
    @Override
    public int nameTypeId() {
        return keyPair.nameTypeId();
    }
    @Override
    public void version(int version) {
        keyPair.version(version);
    }
    
    /**
     * Package-private; the pair passes itself here, so every view it hands out is a new object
     * reading the same pair state.
     */
    KMCertAsymmetricKeyImpl(String type, KMCertKeyPairImpl keyPair) {
        this.type = type;
        this.keyPair = keyPair;
    }
    private final String type;
    private final KMCertKeyPairImpl keyPair;
}
