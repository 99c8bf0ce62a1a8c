/*
 * A certificate-named key pair that builds public and private views on demand and refuses every
 * lifecycle change.
 */
package cn.com.brineza.wcspsdk.impl.km;

import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.km.KMCertKeyPair;

public class KMCertKeyPairImpl extends KMCertKeyImpl implements KMCertKeyPair {
    @Override
    public KMCertAsymmetricKeyImpl publicKey() {
        // Each call returns a new view over this pair and nothing is cached, so two calls never
        // yield the same object under ==.
        return new KMCertAsymmetricKeyImpl("PublicKey", this);
    }

    @Override
    public KMCertAsymmetricKeyImpl privateKey() {
        return new KMCertAsymmetricKeyImpl("PrivateKey", this);
    }
    
    /**
     * Enabling, disabling, and scheduling or cancelling deletion all throw
     * UnsupportedOperationException for certificate-named pairs.
     */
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
     * Returns a fixed type string for the pair itself; its views report their own type strings.
     */
    @Override
    public String type() {
        return "KeyPair";
    }
    
    KMCertKeyPairImpl(String certFP, String certSN, String certAlias, KMServiceImpl kmService) {
        super(certFP, certSN, certAlias, kmService);
    }
}
