/*
 * A secret key produced with its wrapped form. It keeps the native handle and the wrapped bytes
 * given at construction. It has no name, and it cannot be re-wrapped under another key.
 */
package cn.com.brineza.wcspsdk.impl.co1;

import cn.com.brineza.wcspsdk.InvalidKeyException;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.co.AlgorithmParameterSpec;
import cn.com.brineza.wcspsdk.baseservice.co.CipherKey;
import cn.com.brineza.wcspsdk.baseservice.co.SessionKey;

public class SessionKeyImpl extends SecretKeyImpl implements SessionKey {
    @Override
    public String name() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String type() {
        return "SessionKey";
    }

    @Override
    public byte[] getWrapped() {
        // Returns the stored array itself, not a copy, so changes by the caller show up here.
        return wrappedKeyData;
    }

    @Override
    public byte[] getWrapped(CipherKey otherProtectionKey) throws InvalidKeyException, WCSPException {
        throw new UnsupportedOperationException();
    }

    SessionKeyImpl(long handle, String algorithm, AlgorithmParameterSpec algorithmParameter, COServiceImpl coService, byte[] wrappedKeyData) {
        // The name passed on is null, which is why name() throws instead of returning it.
        super(handle, null, algorithm, algorithmParameter, coService);
        this.wrappedKeyData = wrappedKeyData;
    }

    private final byte[] wrappedKeyData;
}
