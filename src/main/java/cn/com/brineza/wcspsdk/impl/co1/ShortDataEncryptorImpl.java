/*
 * Marker base tying the cipher implementation to the ShortDataEncryptor interface.
 */
package cn.com.brineza.wcspsdk.impl.co1;

import cn.com.brineza.wcspsdk.baseservice.co.ShortDataEncryptor;

abstract class ShortDataEncryptorImpl extends CipherImpl implements ShortDataEncryptor {
    ShortDataEncryptorImpl(String algorithm, COServiceImpl coService) {
        super(algorithm, coService);
    }
}
