/*
 * Represents a managed asymmetric key pair. Enveloped export and the latest-version query go to
 * the owning service by keyId. updateKey asks the native service for a new key and stores the
 * keyId it returns. publicKey and privateKey hand out lightweight views that share this object.
 */
package cn.com.brineza.wcspsdk.impl.km;

import cn.com.brineza.wcspsdk.InvalidKeyException;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.co.PublicKey;
import cn.com.brineza.wcspsdk.baseservice.km.KMKeyPair;
import cn.com.brineza.wcspsdk.impl.jni.JNIUtils;
import cn.com.brineza.wcspsdk.impl.jni.KMServiceJNI;

public class KMKeyPairImpl  extends KMKeyImpl implements KMKeyPair {

    /**
     * The service wraps the pair under protectionKey; the overloads take several protection keys
     * or several versions under one key.
     */
    @Override
    public byte[] getEnveloped(PublicKey protectionKey) throws InvalidKeyException, WCSPException {
        return service().getEnvelopedKeyPair(keyId(), protectionKey);
    }

    @Override
    public byte[][] getEnveloped(PublicKey[] protectionKeys) throws InvalidKeyException, WCSPException {
        return service().getEnvelopedKeyPair(keyId(), protectionKeys);
    }

    @Override
    public byte[][] getEnveloped(int[] versions, PublicKey protectionKey) throws InvalidKeyException, WCSPException {
        return service().getEnvelopedKeyPair(keyId(), versions, protectionKey);
    }

    /**
     * The native call may replace the id in the one-element array, and the new id is stored so
     * later calls and both key views see it.
     */
    @Override
    public void updateKey() throws WCSPException {
        String[] keyId = new String[1];
        keyId[0] = keyId();

        JNIUtils.WCSP_LOG_D("WCSP_KM_UpdateKeyPair IN hKMService[{}{}] keyId[{}]",
                "0x", service().handle(), keyId[0]);
        JNIUtils.WCSP_CHECK("WCSP_KM_UpdateKeyPair",
                KMServiceJNI.wcsp_KM_UpdateKeyPair(service().handle(), keyId));
        JNIUtils.WCSP_LOG_D("WCSP_UpdateKeyPair OUT keyId[{}]", keyId[0]);

        keyId(keyId[0]);
    }

    @Override
    public String type() {
        return "KeyPair";
    }

    /**
     * A pair has no single length; the public and private views carry their own.
     */
    @Override
    public int length() {
        throw new UnsupportedOperationException();
    }

    /**
     * Builds a new view on each call; it reads keyId and metadata through this pair rather than
     * copying them.
     */
    @Override
    public KMAsymmetricKeyImpl publicKey() {
        return new KMAsymmetricKeyImpl("PublicKey", 132, this);
    }

    @Override
    public KMAsymmetricKeyImpl privateKey() {
        return new KMAsymmetricKeyImpl("PrivateKey", 68, this);
    }

    KMKeyPairImpl(String keyId, String usage, String algorithm, KMServiceImpl kmService) {
        super(keyId, usage, algorithm, kmService);
    }
}
