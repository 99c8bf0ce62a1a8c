/*
 * Decrypts one short ciphertext slice at a time with the key handle from hCipherKey(). The bytes
 * go to the CO1 asymmetric decrypt call, and the method returns whatever that call stores in the
 * one-slot output array. The batch overload feeds each element to the one-argument decrypt in
 * order.
 */
package cn.com.brineza.wcspsdk.impl.co1;

import cn.com.brineza.wcspsdk.InvalidParameterException;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.impl.base.WCSPCO1;

import java.util.Arrays;

/**
 * Definition of class AsymShortDataDecryptorImpl
 */
public class AsymShortDataDecryptorImpl extends ShortDataDecryptorImpl {

    @Override
    public byte[] decrypt(byte[] encData, int offset, int length) throws InvalidParameterException, WCSPException {

        // 参数检查
        if (null == encData || encData.length < 1)
            throw new IllegalArgumentException("Argument \"encData\" is null");
        // A negative offset counts from the end: for a 10-byte array, offset -4 becomes 6, and
        // length 4 then ends exactly at the last byte.
        if (offset < 0) offset += encData.length;
        if (offset < 0 || length < 1 || offset + length > encData.length)
            throw new IllegalArgumentException("Argument \"offset\" or \"length\" is illegal");
        // Slices of up to 2047 bytes pass; longer ones raise InvalidParameterException instead of
        // IllegalArgumentException.
        if (length > 2047)
            throw new InvalidParameterException("Input encData is too long");

        // 可能需要裁剪
        if (0 != offset || encData.length != length)
            encData = Arrays.copyOfRange(encData, offset, offset + length);

        // 输出缓冲区
        byte[][] pData = new byte[][]{null};

        // CO服务 - 非对称数据解密
        WCSPCO1.WCSP_CO1_AsymDecrypt(hCipherKey(), encData, pData);

        // 返回
        return pData[0];
    }

    @Override
    public byte[][] decrypt(byte[][] encDatas) throws InvalidParameterException, WCSPException {

        // 参数检查
        if (null == encDatas || encDatas.length < 1)
            throw new IllegalArgumentException("Argument \"encDatas\" is null");

        // 循环解密
        byte[][] datas = new byte[encDatas.length][];
        // The first failing element ends the loop with its exception, so no partial array is
        // returned.
        for (int i = 0; i < encDatas.length; i++) {
            datas[i] = decrypt(encDatas[i]);
        }

        // 返回
        return datas;
    }

    //----------------------------------------------------------------

    AsymShortDataDecryptorImpl(String algorithm, COServiceImpl coService) {
        super(algorithm, coService);
    }
}
