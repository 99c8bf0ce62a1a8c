/*
 * Declares an asymmetric public key whose key bytes getKeyData returns, possibly throwing
 * WCSPException.
 */
package cn.com.brineza.wcspsdk.baseservice.co;

import cn.com.brineza.wcspsdk.WCSPException;

public interface PublicKey extends AsymmetricKey {

    public static final String KEY_TYPE_PUBLIC = "PublicKey";

    public byte[] getKeyData() throws WCSPException;
}
