/*
 * Encrypts short data with an asymmetric key through the native WCSP_CO_Encrypt call after
 * validating and trimming a byte range. The array form runs the inherited one-argument encrypt on
 * each element and keeps the input order.
 */
package cn.com.brineza.wcspsdk.impl.co;

import cn.com.brineza.wcspsdk.InvalidParameterException;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.impl.base.WCSPCO;

import java.util.Arrays;

public class AsymShortDataEncryptorImpl extends ShortDataEncryptorImpl {

    @Override
    public byte[] encrypt(byte[] data, int offset, int length)
            throws InvalidParameterException, WCSPException {
        if (null == data || data.length < 1) {
            throw new IllegalArgumentException("Argument \"data\" is null");
        }
        // A negative offset counts back from the end of data: offset -4 on 16 bytes starts at 12.
        if (offset < 0) {
            offset += data.length;
        }
        if (offset < 0 || length < 1 || offset + length > data.length) {
            throw new IllegalArgumentException(
                    "Argument \"offset\" or \"length\" is illegal");
        }
        // The 4096-byte cap is the same for every algorithm here, whereas the decryptor chooses
        // its cap in init.
        if (length > 4096) {
            throw new InvalidParameterException("Input data is too long");
        }
        if (0 != offset || data.length != length) {
            data = Arrays.copyOfRange(data, offset, offset + length);
        }
        // Single-slot out parameter that the native call fills with the ciphertext.
        byte[][] pEncData = new byte[][]{null};

        WCSPCO.WCSP_CO_Encrypt(hCipherKey(), algorithmVO(), data,
                pEncData);
        // Reached only on success; records the KM key version if it was unknown at init.
        updateKMKeyVersion();
        return pEncData[0];
    }

    @Override
    public byte[][] encrypt(byte[][] datas) throws InvalidParameterException,
            WCSPException {
        if (null == datas || datas.length < 1) {
            throw new IllegalArgumentException(
                    "Argument \"datas\" is null");
        }
        byte[][] encDatas = new byte[datas.length][];
        for (int i = 0; i < datas.length; i++) {
            encDatas[i] = this.encrypt(datas[i]);
        }
        return encDatas;
    }

    AsymShortDataEncryptorImpl(String algorithm, COServiceImpl coService) {
        super(algorithm, coService);
    }
}
