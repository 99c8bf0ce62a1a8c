/*
 * Encrypts one short plaintext slice at a time with the key handle from hCipherKey(). The bytes go
 * to the CO1 asymmetric encrypt call, and the method returns what that call places in the one-slot
 * output array. The batch overload runs each element through the one-argument encrypt in order.
 */
package cn.com.brineza.wcspsdk.impl.co1;

import cn.com.brineza.wcspsdk.InvalidParameterException;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.impl.base.WCSPCO1;

import java.util.Arrays;

/**
 * Definition of class AsymShortDataEncryptorImpl
 */
public class AsymShortDataEncryptorImpl extends ShortDataEncryptorImpl {

    @Override
    public byte[] encrypt(byte[] data, int offset, int length) throws InvalidParameterException, WCSPException {

        // 参数检查
        if (null == data || data.length < 1)
            throw new IllegalArgumentException("Argument \"data\" is null");
        // Negative offsets are taken from the end: a 5-byte array with offset -2 gives 3, so
        // length 2 covers the last two bytes.
        if (offset < 0) offset += data.length;
        if (offset < 0 || length < 1 || offset + length > data.length)
            throw new IllegalArgumentException("Argument \"offset\" or \"length\" is illegal");
        // The plaintext limit is 1023 bytes, lower than the decryptor's 2047-byte ciphertext
        // limit; longer slices raise InvalidParameterException.
        if (length > 1023)
            throw new InvalidParameterException("Input data is too long");

        // 可能需要裁剪
        if (0 != offset || data.length != length)
            data = Arrays.copyOfRange(data, offset, offset + length);

        // 输出缓冲区
        byte[][] pEncData = new byte[][]{null};

        // CO服务 - 非对称数据加密
        WCSPCO1.WCSP_CO1_AsymEncrypt(hCipherKey(), data, pEncData);

        // 返回
        return pEncData[0];
    }

    @Override
    public byte[][] encrypt(byte[][] datas) throws InvalidParameterException, WCSPException {

        // 参数检查
        if (null == datas || datas.length < 1)
            throw new IllegalArgumentException("Argument \"datas\" is null");

        // 循环加密
        byte[][] encDatas = new byte[datas.length][];
        // An exception from any element aborts the whole batch, and results already produced are
        // dropped.
        for (int i = 0; i < datas.length; i++) {
            encDatas[i] = encrypt(datas[i]);
        }

        // 返回
        return encDatas;
    }

    //----------------------------------------------------------------

    AsymShortDataEncryptorImpl(String algorithm, COServiceImpl coService) {
        super(algorithm, coService);
    }
}
