/*
 * Decrypts short ciphertexts with one native call each, using the key handle and algorithm value
 * held by the base class and no streaming context. The single-item method slices the requested
 * range, caps it at 4096 bytes and returns the native result. The two batch methods pass whole
 * arrays to the native batch call, and one of them also supplies an IV per item. Each method calls
 * updateKMKeyVersion after its native call returns.
 */
package cn.com.brineza.wcspsdk.impl.co;

import cn.com.brineza.wcspsdk.InvalidKeyException;
import cn.com.brineza.wcspsdk.InvalidParameterException;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.co.AlgorithmParameterSpec;
import cn.com.brineza.wcspsdk.baseservice.co.SecretKey;
import cn.com.brineza.wcspsdk.impl.base.WCSPCO;

import java.util.Arrays;

/**
 * 对称解密 中短数据的解锁类
 */
public class SymmShortDataDecryptorImpl extends ShortDataDecryptorImpl {

    @Override
    public byte[] decrypt(byte[] encData, int offset, int length) throws InvalidParameterException, WCSPException {
        if (null == encData || encData.length < 1) {
            throw new IllegalArgumentException("Argument \"encData\" is null");
        }
        if (offset < 0) {
            // A negative offset counts from the end: a 20-byte array with offset -8 starts at 12.
            offset += encData.length;
        }
        if (offset < 0 || length < 1 || offset + length > encData.length) {
            throw new IllegalArgumentException("Argument \"offset\" or \"length\" is illegal");
        } else if (length > 4096) {
            throw new InvalidParameterException("Input data is too long");
        }
        // The native call takes a whole array, so a copy is made only when the range is not the
        // full array.
        if (0 != offset || encData.length != length) {
            encData = Arrays.copyOfRange(encData, offset, offset + length);
        }

        byte[][] pData = new byte[1][];
        WCSPCO.WCSP_CO_SymmDecrypt(hCipherKey(), algorithmVO(), encData, pData);
        updateKMKeyVersion();
        return pData[0];
    }

    @Override
    public byte[][] decrypt(byte[][] encDatas) throws InvalidParameterException, WCSPException {
        if (null == encDatas || encDatas.length < 1) {
            throw new IllegalArgumentException("Argument \"encDatas\" is null");
        }
        // Result array sized to the input, filled in by the native batch call.
        byte[][] plainDatas = new byte[encDatas.length][];
        WCSPCO.WCSP_CO_Batch_SymmDecrypt(hCipherKey(), algorithmVO(), encDatas, plainDatas);
        updateKMKeyVersion();
        return plainDatas;
    }

    @Override
    public byte[][] decrypt(byte[][] encDatas, byte[][] ivs) throws InvalidParameterException, WCSPException {
        // Each ciphertext needs an IV at the same index, so both arrays must have the same length.
        if (null == encDatas || encDatas.length < 1 || null == ivs || ivs.length != encDatas.length) {
            throw new IllegalArgumentException("Argument \"encDatas\" or \"ivs\" is null");
        }
        byte[][] plainDatas = new byte[encDatas.length][];
        WCSPCO.WCSP_CO_Batch_SymmDecrypt(hCipherKey(), algorithmVO(), ivs, encDatas, plainDatas);
        updateKMKeyVersion();
        return plainDatas;
    }

    @Override
    public void close() {
        super.close();
    }

    SymmShortDataDecryptorImpl(String algorithm, COServiceImpl coService) {
        super(algorithm, coService);
    }

    @Override
    void init(SecretKey secretKey, AlgorithmParameterSpec parameter) throws InvalidParameterException, InvalidKeyException, WCSPException {
        super.init(secretKey, parameter);
    }
}
