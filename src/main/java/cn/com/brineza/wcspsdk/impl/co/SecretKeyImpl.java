/*
 * Abstract secret key over a native handle: its length is known only for SM4, at 16 bytes, and its
 * type string is "SecretKey".
 */
package cn.com.brineza.wcspsdk.impl.co;

import cn.com.brineza.wcspsdk.baseservice.co.AlgorithmParameterSpec;
import cn.com.brineza.wcspsdk.baseservice.co.SecretKey;

public abstract class SecretKeyImpl extends KeyImpl implements SecretKey {
    /**
     * Any algorithm other than SM4 throws UnsupportedOperationException.
     */
    @Override
    public int length() {
        switch (algorithm()) {
            case "SM4":
                return 16;
            default:
                throw new UnsupportedOperationException();
        }
    }

    @Override
    public String type() {
        return "SecretKey";
    }

    SecretKeyImpl(long handle, String name, String algorithm, AlgorithmParameterSpec algorithmParameter, COServiceImpl coService) {
        super(handle, name, algorithm, algorithmParameter, coService);
    }
}
