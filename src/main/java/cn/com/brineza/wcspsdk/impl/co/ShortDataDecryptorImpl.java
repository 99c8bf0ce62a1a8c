/*
 * Base for short-data decryptors that only forwards its algorithm name and service to CipherImpl.
 */
package cn.com.brineza.wcspsdk.impl.co;

import cn.com.brineza.wcspsdk.baseservice.co.ShortDataDecryptor;

/**
 * 小块数据解密器
 *
 */
abstract class ShortDataDecryptorImpl extends CipherImpl implements ShortDataDecryptor {

    ShortDataDecryptorImpl(String algorithm, COServiceImpl coService) {
        super(algorithm, coService);
    }
}
