/*
 * Decrypts short asymmetric ciphertexts with the private-key handle that the inherited
 * init(PrivateKey) sets up, passing each buffer to WCSP_CO_AsymDecrypt. The array form decrypts
 * the buffers in order through the single-buffer method, so every element gets the same checks.
 * close defers to AsymCipherImpl, which releases the key handles.
 */
package cn.com.brineza.wcspsdk.impl.co;

import cn.com.brineza.wcspsdk.InvalidParameterException;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.co.PrivateKey;
import cn.com.brineza.wcspsdk.baseservice.co.ShortDataDecryptor;
import cn.com.brineza.wcspsdk.impl.base.WCSPCO;

/**
 * 非对称短数据解密对象实现
 */
public class AsymShortDataDecryptorImpl extends AsymCipherImpl implements ShortDataDecryptor {
    @Override
    public byte[] decrypt(byte[] encData) throws InvalidParameterException, WCSPException {
        // Single-slot out-parameter: the native call leaves the plaintext in pData[0], which is
        // returned as is.
        byte[][] pData = {null};
        // An empty array is rejected with the same message as null.
        if (null == encData || encData.length < 1) {
            throw new IllegalArgumentException("Argument \"encData\" is null");
        }
        // Ciphertexts longer than 1187 bytes are refused before any native call; exactly 1187 is
        // accepted.
        if (encData.length > 1187) {
            throw new InvalidParameterException("Input data is too long");
        }
        WCSPCO.WCSP_CO_AsymDecrypt(hPrivateKey(), encData, pData);
        return pData[0];
    }

    @Override
    public byte[][] decrypt(byte[][] encDatas) throws InvalidParameterException, WCSPException {
        if (null == encDatas || encDatas.length < 1) {
            throw new IllegalArgumentException("Argument \"encDatas\" is null");
        }
        byte[][] datas = new byte[encDatas.length][];
        for (int i = 0; i < encDatas.length; i++) {
            datas[i] = decrypt(encDatas[i]);
        }
        return datas;
    }

    @Override
    public PrivateKey key() {
        return privateKey();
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
    AsymShortDataDecryptorImpl(String mode, String algorithm, COServiceImpl coService) {
        super(mode, algorithm, coService);
    }
}
