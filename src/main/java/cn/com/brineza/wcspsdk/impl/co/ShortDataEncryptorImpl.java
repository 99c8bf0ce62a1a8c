/*
 * Base for short-data encryptors that only forwards its algorithm name and service to CipherImpl.
 */
package cn.com.brineza.wcspsdk.impl.co;

import cn.com.brineza.wcspsdk.baseservice.co.ShortDataEncryptor;

/**
 * 小块数据加密器
 *
 */
abstract class ShortDataEncryptorImpl extends CipherImpl implements ShortDataEncryptor {

    ShortDataEncryptorImpl(String algorithm, COServiceImpl coService) {
        super(algorithm, coService);
    }
}
