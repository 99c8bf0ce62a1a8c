/*
 * Marks a private key that also carries the managed-key operations.
 */
package cn.com.brineza.wcspsdk.baseservice.km;

import cn.com.brineza.wcspsdk.baseservice.co.PrivateKey;

public interface KMPrivateKey extends KMKey, PrivateKey {
}
