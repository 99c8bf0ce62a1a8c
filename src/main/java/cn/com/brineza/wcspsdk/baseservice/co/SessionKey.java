/*
 * Declares a secret key that can be exported wrapped, either with no argument or under a given
 * CipherKey. Only the latter form declares InvalidKeyException and WCSPException.
 */
package cn.com.brineza.wcspsdk.baseservice.co;

import cn.com.brineza.wcspsdk.InvalidKeyException;
import cn.com.brineza.wcspsdk.WCSPException;

public interface SessionKey extends SecretKey {

    public static final String KEY_TYPE_SESSION = "SessionKey";

    public byte[] getWrapped();

    public byte[] getWrapped(CipherKey wrappingKey) throws InvalidKeyException, WCSPException;
}
