/*
 * Represents a native key pair as one handle. Its public and private halves are exposed as new
 * asymmetric key views built over this same pair object.
 */
package cn.com.brineza.wcspsdk.impl.co;

import cn.com.brineza.wcspsdk.baseservice.co.AlgorithmParameterSpec;
import cn.com.brineza.wcspsdk.baseservice.co.KeyPair;

public class KeyPairImpl extends KeyImpl implements KeyPair {
    /**
     * Each call returns a new view labelled "PublicKey", whose length is 65 for SM2; any other
     * algorithm throws UnsupportedOperationException.
     */
    @Override
    public AsymmetricKeyImpl publicKey() {
        return new AsymmetricKeyImpl("PublicKey", this) {
            @Override
            public int length() {
                switch (algorithm()) {
                    case "SM2":
                        return 65;
                    default:
                        throw new UnsupportedOperationException();
                }
            }
        };
    }

    /**
     * Each call returns a new view labelled "PrivateKey", with length 32 for SM2 and
     * UnsupportedOperationException otherwise.
     */
    @Override
    public AsymmetricKeyImpl privateKey() {
        return new AsymmetricKeyImpl("PrivateKey", this) {
            @Override
            public int length() {
                switch (algorithm()) {
                    case "SM2":
                        return 32;
                    default:
                        throw new UnsupportedOperationException();
                }
            }
        };
    }

    /**
     * Pairs made with the nameless constructor hold a null name, and asking for it throws instead
     * of returning null.
     */
    @Override
    public String name() {
        if (null == super.name()) {
            throw new UnsupportedOperationException();
        }
        return super.name();
    }

    @Override
    public String type() {
        return "KeyPair";
    }

    /**
     * Passes null as the name, so name() on this pair throws.
     */
    KeyPairImpl(long handle, String algorithm, AlgorithmParameterSpec algorithmParameter, COServiceImpl coService) {
        super(handle, null, algorithm, algorithmParameter, coService);
    }

    KeyPairImpl(long handle, String name, String algorithm, AlgorithmParameterSpec algorithmParameter, COServiceImpl coService) {
        super(handle, name, algorithm, algorithmParameter, coService);
    }
}
