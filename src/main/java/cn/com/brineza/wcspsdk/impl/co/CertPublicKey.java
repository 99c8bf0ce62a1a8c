/*
 * A public key that can also supply certificate bytes, which handle lookup tries first.
 */
package cn.com.brineza.wcspsdk.impl.co;

import cn.com.brineza.wcspsdk.baseservice.co.PublicKey;

public interface CertPublicKey extends PublicKey {
    byte[] getCertData();
}
