/*
 * Represents an identity-bound key, addressed by key id or alias through KMKeyImpl, that serves as
 * its own public and private key. updateKey() asks the native service to update the key pair and
 * then adopts the key id the service reports back. Later calls through getKeyId() therefore use
 * the new id.
 */
package cn.com.brineza.wcspsdk.impl.km;

import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.co.PrivateKey;
import cn.com.brineza.wcspsdk.baseservice.co.PublicKey;
import cn.com.brineza.wcspsdk.baseservice.km.KMIdentifier;
import cn.com.brineza.wcspsdk.impl.base.Utils;
import cn.com.brineza.wcspsdk.impl.jni.JNIUtils;
import cn.com.brineza.wcspsdk.impl.jni.KMServiceJNI;

public class KMIdentifierImpl extends KMKeyImpl implements KMIdentifier {
    @Override
    public String identity() {
        return identity;
    }
    
    @Override
    public String getKeyId() throws WCSPException {
        return keyId();
    }
    @Override
    public byte[] getKeyData() throws WCSPException {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public void updateKey() throws WCSPException {
        // A one-element array lets the native call return a replacement key id in place of the one
        // passed in.
        String[] pKeyId = new String[] { keyId() };
        Utils.WCSP_LOG_D("WCSP_KM_UpdateKeyPair IN hKMService[{}{}] keyId[{}]", "0x", service().handle(), pKeyId[0]);
        JNIUtils.WCSP_CHECK("WCSP_KM_UpdateKeyPair", KMServiceJNI.wcsp_KM_UpdateKeyPair(service().handle(), pKeyId));
        Utils.WCSP_LOG_D("WCSP_UpdateKeyPair OUT keyId[{}]", pKeyId[0]);
        
        // Runs only after WCSP_CHECK returns normally. For a KeyId-named key, the stored id is
        // also what name() returns.
        keyId(pKeyId[0]);
    }
    
    /**
     * The same object is returned as both halves, so any change made through one half is seen
     * through the other.
     */
    @Override
    public PublicKey publicKey() {
        return this;
    }
    @Override
    public PrivateKey privateKey() {
        return this;
    }
    
    @Override
    public String type() {
        return "Identifier";
    }
    @Override
    public int length() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int nameTypeId() {
        throw new UnsupportedOperationException();
    }
    
    KMIdentifierImpl(String identity, String keyId, String usage, KMServiceImpl kmService) {
        // No alias or update strategy is supplied, so the name type is KeyId unless keyId is null
        // or empty.
        super(keyId, null, null, kmService);
        this.identity = identity;
    }
    
    private final String identity;
}
