/*
 * Encrypts short data with the public-key handle that the inherited init(PublicKey) sets up,
 * passing each buffer to WCSP_CO_AsymEncrypt. The array form encrypts the buffers in order through
 * the single-buffer method, so one bad element throws and discards the results already produced.
 * close defers to AsymCipherImpl to release the handles.
 */
package cn.com.brineza.wcspsdk.impl.co;

import cn.com.brineza.wcspsdk.InvalidParameterException;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.co.PublicKey;
import cn.com.brineza.wcspsdk.baseservice.co.ShortDataEncryptor;
import cn.com.brineza.wcspsdk.impl.base.WCSPCO;

/**
 * 非对称短数据加密对象实现
 */
public class AsymShortDataEncryptorImpl extends AsymCipherImpl implements ShortDataEncryptor {
    @Override
    public byte[] encrypt(byte[] data) throws InvalidParameterException, WCSPException {
        // The native call leaves the ciphertext in pEncryptedData[0].
        byte[][] pEncryptedData = {null};
        if (null == data || data.length < 1) {
            throw new IllegalArgumentException("Argument \"data\" is null");
        }
        // Plaintexts above 1023 bytes are refused before the native call; exactly 1023 is
        // accepted.
        if (data.length > 1023) {
            throw new InvalidParameterException("Input data is too long");
        }
        WCSPCO.WCSP_CO_AsymEncrypt(hPublicKey(), data, pEncryptedData);
        return pEncryptedData[0];
    }

    @Override
    public byte[][] encrypt(byte[][] datas) throws InvalidParameterException, WCSPException {
        if (null == datas || datas.length < 1) {
            throw new IllegalArgumentException("Argument \"datas\" is null");
        }
        // Output slots line up by index with the inputs.
        byte[][] encryptedDatas = new byte[datas.length][];
        for (int i = 0; i < datas.length; i++) {
            encryptedDatas[i] = encrypt(datas[i]);
        }
        return encryptedDatas;
    }

    @Override
    public PublicKey key() {
        return publicKey();
    }

    @Override
    public void close() {
        super.close();
    }

    /**
     * 构造函数
     *
     * @param mode 非对称运算模式
     * @param algorithm 非对称算法
     * @param coService 密码服务对象实现
     */
    AsymShortDataEncryptorImpl(String mode, String algorithm, COServiceImpl coService) {
        super(mode, algorithm, coService);
    }
}
