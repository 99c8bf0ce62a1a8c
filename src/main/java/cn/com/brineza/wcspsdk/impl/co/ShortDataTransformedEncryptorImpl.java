/*
 * Base for short-data transformed encryptors that forwards an encryption algorithm, a decryption
 * algorithm and the service to TransformedCipherImpl.
 */
package cn.com.brineza.wcspsdk.impl.co;

import cn.com.brineza.wcspsdk.baseservice.co.ShortDataTransformedEncryptor;

/**
 * 小块数据转换加密器
 *
 */
abstract class ShortDataTransformedEncryptorImpl extends TransformedCipherImpl implements ShortDataTransformedEncryptor {

    ShortDataTransformedEncryptorImpl(String algorithm, String decAlgorithm, COServiceImpl coService) {
        super(algorithm, decAlgorithm, coService);
    }
}
