/*
 * Pairs a public and a private key object. Usage, name, algorithm and service are read from the
 * private key, and closing the pair closes the public key and then the private key.
 */
package cn.com.brineza.wcspsdk.impl.co;

import cn.com.brineza.wcspsdk.baseservice.co.KeyPair;

/**
 * The class implements {@link KeyPair} interface.<br/>
 * <p>
 */
public class KeyPairImpl implements KeyPair {

    @Override
    public String type() {
        // Fixed label, the same for every pair.
        return "KeyPair";
    }

    @Override
    public String usage() {
        return privateKey.usage();
    }

    @Override
    public String name() {
        return privateKey.name();
    }

    @Override
    public int length() {
        // A length is not reported for the pair as a whole.
        throw new UnsupportedOperationException();
    }

    @Override
    public String algorithm() {
        return privateKey.algorithm();
    }

    @Override
    public COServiceImpl service() {
        return privateKey.service();
    }

    @Override
    public PublicKeyImpl publicKey() {
        return publicKey;
    }

    @Override
    public PrivateKeyImpl privateKey() {
        return privateKey;
    }

    @Override
    public void close() {
        publicKey.close();
        privateKey.close();
    }

    /**
     * Both keys are stored as given; nothing here checks that they match.
     */
    KeyPairImpl(PublicKeyImpl publicKey, PrivateKeyImpl privateKey) {
        this.publicKey = publicKey;
        this.privateKey = privateKey;
    }

    private final PublicKeyImpl publicKey;
    private final PrivateKeyImpl privateKey;
}
