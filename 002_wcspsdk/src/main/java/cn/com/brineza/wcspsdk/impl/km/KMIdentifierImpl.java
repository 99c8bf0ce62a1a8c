/*
 * Represents a managed key tied to an identity string, with its algorithm fixed to "SM9" in the
 * superclass. Metadata and management calls come from KMKeyImpl. updateKey here asks the native
 * service for a new key and stores the keyId it returns.
 */
package cn.com.brineza.wcspsdk.impl.km;

import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.km.KMIdentifier;
import cn.com.brineza.wcspsdk.impl.jni.JNIUtils;
import cn.com.brineza.wcspsdk.impl.jni.KMServiceJNI;

public class KMIdentifierImpl extends KMKeyImpl implements KMIdentifier {

    @Override
    public String identity() {
        return identity;
    }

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
     * The keyId is passed in a one-element array because the native call may overwrite it. The
     * result is saved with keyId(String) so later calls use the updated id.
     */
    @Override
    public void updateKey() throws WCSPException {
        String[] keyId = new String[1];
        keyId[0] = keyId();

        // The "0x" marker makes the service handle log as 16 hex digits after the literal "0x".
        JNIUtils.WCSP_LOG_D("WCSP_KM_UpdateKeyPair IN hKMService[{}{}] keyId[{}]",
                "0x", service().handle(), keyId[0]);
        JNIUtils.WCSP_CHECK("WCSP_KM_UpdateKeyPair",
                KMServiceJNI.wcsp_KM_UpdateKeyPair(service().handle(), keyId));
        JNIUtils.WCSP_LOG_D("WCSP_UpdateKeyPair OUT keyId[{}]", keyId[0]);
        keyId(keyId[0]);
    }

    @Override
    public String type() {
        return "Identifier";
    }

    @Override
    public int length() {
        // No length applies to this key type; callers get UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

    KMIdentifierImpl(String identity, String keyId, String usage, KMServiceImpl kmService) {
        super(keyId, usage, "SM9", kmService);
        this.identity = identity;
    }

    private final String identity;
}
