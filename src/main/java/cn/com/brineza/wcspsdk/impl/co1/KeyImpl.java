/*
 * Abstract base for keys that hold a fixed name, algorithm, parameter spec and owning
 * COServiceImpl, all set once in the constructor and returned by the accessors. finalize relies on
 * close(), which this class does not define.
 */
package cn.com.brineza.wcspsdk.impl.co1;

import cn.com.brineza.wcspsdk.baseservice.co.AlgorithmParameterSpec;
import cn.com.brineza.wcspsdk.baseservice.co.Key;
import cn.com.brineza.wcspsdk.impl.ServiceImpl;

public abstract class KeyImpl implements Key {
    @Override
    public String name() {
        return name;
    }

    @Override
    public String algorithm() {
        return algorithm;
    }

    @Override
    public AlgorithmParameterSpec algorithmParameter() {
        return algorithmParameter;
    }

    @Override
    public COServiceImpl service() {
        return coService;
    }

    @Override
    protected void finalize() {
        // During finalization the service's state keeper is held for the check and released by
        // try-with-resources. close() runs only if hasFinalized() is false; otherwise it is
        // skipped.
        try ( ServiceImpl.StateKeeper keeper = coService.keepState() ) {
            if ( ! keeper.hasFinalized() ) close();
        }
    }

    KeyImpl(String name, String algorithm,
            AlgorithmParameterSpec algorithmParameter,
            COServiceImpl coService) {
        this.name = name;
        this.algorithm = algorithm;
        this.algorithmParameter = algorithmParameter;
        this.coService = coService;
    }

    private final String name;
    private final String algorithm;
    private final AlgorithmParameterSpec algorithmParameter;
    private final COServiceImpl coService;
}
