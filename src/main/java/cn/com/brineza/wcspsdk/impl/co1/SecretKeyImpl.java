/*
 * Base for symmetric keys that own one native handle: handle() lends it to MAC objects, and
 * close() releases it once. Only SM4 has a known length, 16 bytes; other algorithms throw.
 */
package cn.com.brineza.wcspsdk.impl.co1;

import cn.com.brineza.wcspsdk.baseservice.co.AlgorithmParameterSpec;
import cn.com.brineza.wcspsdk.baseservice.co.SecretKey;
import cn.com.brineza.wcspsdk.impl.base.WCSPCO1;

public abstract class SecretKeyImpl extends KeyImpl implements SecretKey {

    @Override
    public int length() {
        switch (algorithm()) {
            case "SM4":
                return 0x10;
            default:
                throw new UnsupportedOperationException();
        }
    }

    @Override
    public String type() {
        return "SecretKey";
    }

    /**
     * Errors from the native close are swallowed. The handle is zeroed so that repeated calls are
     * no-ops.
     */
    @Override
    public void close() {
        if (0 != handle) {
            try {
                WCSPCO1.WCSP_CO1_CloseHandle(handle);
            } catch (Exception ignored) {
            }
            handle = 0;
        }
    }

    SecretKeyImpl(long handle, String name, String algorithm, AlgorithmParameterSpec algorithmParameter, COServiceImpl coService) {
        super(name, algorithm, algorithmParameter, coService);
        this.handle = handle;
    }

    /**
     * MacBaseImpl borrows this handle without taking ownership of it.
     */
    long handle() {
        return handle;
    }

    private long handle = 0;
}
