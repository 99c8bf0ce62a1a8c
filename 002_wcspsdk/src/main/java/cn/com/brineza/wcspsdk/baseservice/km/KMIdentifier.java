/*
 * Joins the identifier, public-key, private-key and managed-key contracts into one type, adding no
 * members.
 */
package cn.com.brineza.wcspsdk.baseservice.km;

import cn.com.brineza.wcspsdk.baseservice.co.Identifier;
import cn.com.brineza.wcspsdk.baseservice.co.PrivateKey;
import cn.com.brineza.wcspsdk.baseservice.co.PublicKey;

public interface KMIdentifier extends Identifier, PublicKey, PrivateKey, KMKey {
}
