package cn.com.brineza.wcspsdk.impl.co;

import cn.com.brineza.wcspsdk.InvalidKeyException;
import cn.com.brineza.wcspsdk.InvalidParameterException;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.co.Encryptor;
import cn.com.brineza.wcspsdk.baseservice.co.PublicKey;
import cn.com.brineza.wcspsdk.impl.base.Utils;
import cn.com.brineza.wcspsdk.impl.base.WCSPCO;

/**
 * 非对称加密对象实现
 */
public class AsymEncryptorImpl extends AsymCipherImpl implements Encryptor {
    @Override
    public byte[] update(byte[] input) {
        if (null == input || input.length < 1) {
            throw new IllegalArgumentException("Argument \"input\" is null");
        }
        if (0 == hPublicKey()) {
            throw new IllegalStateException("Encryptor object has been finalized");
        }

        if (null != cache && cache.length >= 1) {
            cache = Utils.arrayConcatenate(cache, input);
        } else {
            cache = input;
        }

        return new byte[0];
    }

    @Override
    public byte[] doFinal() throws WCSPException {
        if (null == cache || cache.length < 1) { // input is null
            throw new IllegalArgumentException("Argument \"input\" is null");
        }
        if (0 == hPublicKey()) {
            throw new IllegalStateException("Encryptor object has been finalized");
        }

        byte[][] pEncryptedData = {null};
        try {
            WCSPCO.WCSP_CO_AsymEncrypt(hPublicKey(), cache, pEncryptedData);
        } finally {
            cache = null;
        }
        return pEncryptedData[0];
    }

    @Override
    public byte[] doFinal(byte[] input) throws WCSPException {
        if (null == input || input.length < 1) { // input is null
            throw new IllegalArgumentException("Argument \"input\" is null");
        }
        if (0 == hPublicKey()) {
            throw new IllegalStateException("Encryptor object has been finalized");
        }

        if (null != cache && cache.length >= 1) {
            cache = Utils.arrayConcatenate(cache, input);
        } else {
            cache = input;
        }

        byte[][] pEncryptedData = {null};
        try {
            WCSPCO.WCSP_CO_AsymEncrypt(hPublicKey(), cache, pEncryptedData);
        } finally {
            cache = null;
        }
        return pEncryptedData[0];
    }

    @Override
    public void reset() throws WCSPException {
        if (0 == hPublicKey()) {
            throw new IllegalStateException("Encryptor object has been finalized");
        }

        cache = null;
    }

    @Override
    public PublicKey key() {
        return publicKey();
    }

    @Override
    public void close() {
        cache = null;
        super.close();
    }

    /**
     * 构造函数
     *
     * @param mode 非对称运算模式
     * @param algorithm 非对称算法
     * @param coService 密码服务对象实现
     */
    AsymEncryptorImpl(String mode, String algorithm, COServiceImpl coService) {
        super(mode, algorithm, coService);
    }

    @Override
    void init(PublicKey publicKey) throws InvalidParameterException, InvalidKeyException, WCSPException {
        super.init(publicKey);

        cache = null;
    }

    private byte[] cache = null; // 输入数据缓存
}
