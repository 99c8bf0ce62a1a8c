/*
 * Marks an asymmetric private key and supplies its key type string.
 */
package cn.com.brineza.wcspsdk.baseservice.co;

public interface PrivateKey extends AsymmetricKey {

    public static final String KEY_TYPE_PRIVATE = "PrivateKey";

}
