/*
 * Marks a public key that also carries the managed-key operations.
 */
package cn.com.brineza.wcspsdk.baseservice.km;

import cn.com.brineza.wcspsdk.baseservice.co.PublicKey;

public interface KMPublicKey extends KMKey, PublicKey {
}
