/*
 * Holds a native key handle together with its name, algorithm, parameter and owning service, and
 * releases the handle on close or finalization. close() frees the handle and zeroes it, so later
 * calls do nothing. finalize() first asks the service for a state keeper and skips closing when
 * the keeper reports that finalization already happened.
 */
package cn.com.brineza.wcspsdk.impl.co;

import cn.com.brineza.wcspsdk.baseservice.co.AlgorithmParameterSpec;
import cn.com.brineza.wcspsdk.baseservice.co.Key;
import cn.com.brineza.wcspsdk.impl.ServiceImpl;
import cn.com.brineza.wcspsdk.impl.base.WCSPCO;

public abstract class KeyImpl implements Key {
    @Override
    public String name() {
        return this.name;
    }

    @Override
    public String algorithm() {
        return this.algorithm;
    }

    @Override
    public AlgorithmParameterSpec algorithmParameter() {
        return this.algorithmParameter;
    }

    @Override
    public COServiceImpl service() {
        return coService;
    }

    /**
     * Failures closing the native handle are swallowed, and the handle is zeroed anyway, so it is
     * never closed twice.
     */
    @Override
    public void close() {
        if (0L != handle) {
            try {
                WCSPCO.WCSP_CO_CloseKeyHandle(handle);
            } catch (Exception ignore) {
            }
            handle = 0L;
        }
    }

    /**
     * If the check or close throws, the error is rethrown. Any failure from closing the keeper is
     * then attached to it as a suppressed exception instead of replacing it.
     */
    @Override
    protected void finalize() {
        ServiceImpl.StateKeeper keeper = this.coService.keepState();
        Throwable e = null;
        try {
            if (keeper.hasFinalized()) {
                return;
            }
            close();
        } catch (Throwable t) {
            e = t;
            throw t;
        } finally {
            if (null != keeper) {
                if (null == e) {
                    keeper.close();
                } else {
                    try {
                        keeper.close();
                    } catch (Throwable ee) {
                        e.addSuppressed(ee);
                    }
                }
            }
        }

    }

    KeyImpl(long handle, String name, String algorithm, AlgorithmParameterSpec algorithmParameter, COServiceImpl coService) {
        this.handle = handle;
        this.name = name;
        this.algorithm = algorithm;
        this.algorithmParameter = algorithmParameter;
        this.coService = coService;
    }

    /**
     * MacBaseImpl reads this handle for SecretKeyImpl keys and leaves closing it to this object.
     */
    long handle() {
        return handle;
    }

    /**
     * Not final because close() zeroes it.
     */
    private long handle = 0L;

    private final String name;

    private final String algorithm;

    private final AlgorithmParameterSpec algorithmParameter;

    private final COServiceImpl coService;
}
