/*
 * Presents a KeyPairImpl as a public or private key. Only the type string belongs to this object;
 * name, algorithm, parameters, service and native handle all come from the shared key pair.
 */
package cn.com.brineza.wcspsdk.impl.co;

import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.co.AlgorithmParameterSpec;
import cn.com.brineza.wcspsdk.baseservice.co.PrivateKey;
import cn.com.brineza.wcspsdk.baseservice.co.PublicKey;
import cn.com.brineza.wcspsdk.impl.base.WCSPCO;

abstract class AsymmetricKeyImpl implements PublicKey, PrivateKey {

    /**
     * Fetches public key data from the pair's handle whatever the type, so a private-key view
     * returns the same bytes.
     */
    @Override
    public byte[] getKeyData() throws WCSPException {
        byte[][] pPublicKeyData = new byte[][]{null};

        WCSPCO.WCSP_CO_GetPublicKeyData(keyPair.handle(),
                pPublicKeyData);

        return pPublicKeyData[0];
    }

    @Override
    public String name() {
        return keyPair.name();
    }

    @Override
    public String type() {
        return this.type;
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
    public COServiceImpl service() {
        return keyPair.service();
    }

    /**
     * Closing does nothing because the handle belongs to the key pair; CipherImpl.close and
     * COKeyHelper likewise leave such handles open.
     */
    @Override
    public void close() {
    }

    AsymmetricKeyImpl(String type, KeyPairImpl keyPair) {
        this.type = type;
        this.keyPair = keyPair;
    }

    long handle() {
        return keyPair.handle();
    }

    private final String type;
    private final KeyPairImpl keyPair;
}
