/*
 * Declares the common view of every key: name, type, algorithm, parameters and owning
 * CryptoService. close narrows AutoCloseable's method so that it throws no checked exception.
 */
package cn.com.brineza.wcspsdk.baseservice.co;

import cn.com.brineza.wcspsdk.CryptoService;

public interface Key extends AutoCloseable {

    public String name();

    public String type();

    public String algorithm();

    public AlgorithmParameterSpec algorithmParameter();

    public CryptoService service();

    public void close();
}
