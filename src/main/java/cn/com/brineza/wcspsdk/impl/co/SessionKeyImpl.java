/*
 * Wraps a native secret key handle produced by session key agreement. It has no name, reports its
 * type as "SessionKey", and can return wrapped key bytes only if some were given at construction.
 */
package cn.com.brineza.wcspsdk.impl.co;

import cn.com.brineza.wcspsdk.InvalidKeyException;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.co.AlgorithmParameterSpec;
import cn.com.brineza.wcspsdk.baseservice.co.CipherKey;
import cn.com.brineza.wcspsdk.baseservice.co.SessionKey;

/**
 * 会话密钥
 *
 */
public class SessionKeyImpl extends SecretKeyImpl implements SessionKey {

    /**
     * Session keys carry no name, so asking for one always throws.
     */
    @Override
    public String name() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String type() {
        return "SessionKey";
    }

    /**
     * Agreement passes null here, so for agreed keys this throws UnsupportedOperationException.
     */
    @Override
    public byte[] getWrapped() {
        if (null == wrappedKeyData || wrappedKeyData.length < 1)
            throw new UnsupportedOperationException();
        return wrappedKeyData;
    }

    /**
     * Checks the argument, then throws anyway, since re-wrapping under another key is not
     * available.
     */
    @Override
    public byte[] getWrapped(CipherKey otherProtectionKey) throws InvalidKeyException, WCSPException {
        if (null == otherProtectionKey)
            throw new IllegalArgumentException("Argument \"protectionKey\" is null");
        throw new UnsupportedOperationException();
    }

    SessionKeyImpl(long handle, String algorithm, AlgorithmParameterSpec algorithmParameter,
                   COServiceImpl coService, byte[] wrappedKeyData) {
        // null is passed for the superclass's second argument and the handle is kept as given.
        super(handle, null, algorithm, algorithmParameter, coService);
        this.wrappedKeyData = wrappedKeyData;
    }

    private final byte[] wrappedKeyData;
}
