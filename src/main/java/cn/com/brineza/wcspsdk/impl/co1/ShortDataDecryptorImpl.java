/*
 * Marker base tying the cipher implementation to the ShortDataDecryptor interface.
 */
package cn.com.brineza.wcspsdk.impl.co1;

import cn.com.brineza.wcspsdk.baseservice.co.ShortDataDecryptor;

abstract class ShortDataDecryptorImpl extends CipherImpl implements ShortDataDecryptor {
    ShortDataDecryptorImpl(String algorithm, COServiceImpl coService) {
        super(algorithm, coService);
    }
}
