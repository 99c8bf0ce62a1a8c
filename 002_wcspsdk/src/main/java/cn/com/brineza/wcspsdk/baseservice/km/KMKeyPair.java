package cn.com.brineza.wcspsdk.baseservice.km;

import cn.com.brineza.wcspsdk.InvalidKeyException;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.co.KeyPair;
import cn.com.brineza.wcspsdk.baseservice.co.PublicKey;

/**
 * Key pair that also carries the KMKey lifecycle. getEnveloped takes either several public keys
 * for one version or several versions for one public key, and returns byte[][] in both cases.
 */
public interface KMKeyPair extends KMKey, KeyPair {
    /**
     * getEnveloped PublicKey
     *
     * @param publicKey
     * @return
     * @throws InvalidKeyException
     * @throws WCSPException
     */
    byte[] getEnveloped(PublicKey publicKey) throws InvalidKeyException, WCSPException;

    /**
     * getEnveloped PublicKeys
     *
     * @param publicKeys
     * @return
     * @throws InvalidKeyException
     * @throws WCSPException
     */
    byte[][] getEnveloped(PublicKey[] publicKeys) throws InvalidKeyException, WCSPException;

    /**
     * GetEnveloped versions PublicKey
     *
     * @param versions
     * @param publicKey
     * @return
     * @throws InvalidKeyException
     * @throws WCSPException
     */
    byte[][] getEnveloped(int[] versions, PublicKey publicKey) throws InvalidKeyException, WCSPException;
}
