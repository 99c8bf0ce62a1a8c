/*
 * Placeholder key that satisfies both the AsymmetricKey and SecretKey interfaces while holding
 * only an algorithm name. algorithm() returns that name, close() does nothing, and every other
 * accessor throws UnsupportedOperationException.
 */
package cn.com.brineza.wcspsdk.impl.co1;

import cn.com.brineza.wcspsdk.baseservice.co.AlgorithmParameterSpec;
import cn.com.brineza.wcspsdk.baseservice.co.AsymmetricKey;
import cn.com.brineza.wcspsdk.baseservice.co.SecretKey;

class FakeKey implements AsymmetricKey, SecretKey {
    @Override
    public int length() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String name() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String type() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String algorithm() {
        return algorithm;
    }

    @Override
    public AlgorithmParameterSpec algorithmParameter() {
        throw new UnsupportedOperationException();
    }

    @Override
    public COServiceImpl service() {
        throw new UnsupportedOperationException();
    }

    /**
     * The key owns no native resource, so closing is a no-op and can be repeated.
     */
    @Override
    public void close() {
        // Nothing to do here!
    }

    /**
     * The name is stored as given; null is not rejected.
     */
    FakeKey( String algorithm ) {
        this.algorithm = algorithm;
    }

    private final String algorithm;
}
