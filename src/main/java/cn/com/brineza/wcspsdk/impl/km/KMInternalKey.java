/*
 * Adds a numeric name-type id and a version setter to KMNamedKey.
 */
package cn.com.brineza.wcspsdk.impl.km;

import cn.com.brineza.wcspsdk.baseservice.km.KMNamedKey;

public interface KMInternalKey extends KMNamedKey {
    int nameTypeId();
    void version(int version);
}
