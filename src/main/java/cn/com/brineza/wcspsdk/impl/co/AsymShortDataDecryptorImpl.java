/*
 * Decrypts short asymmetric ciphertexts through the native WCSP_CO_Decrypt call, using the key
 * handle and algorithm descriptor that the inherited init prepares. The ranged decrypt validates
 * and trims its input. The array form runs the inherited one-argument decrypt on each element.
 * init sets the length cap by algorithm id.
 */
package cn.com.brineza.wcspsdk.impl.co;

import cn.com.brineza.wcspsdk.InvalidKeyException;
import cn.com.brineza.wcspsdk.InvalidParameterException;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.co.AlgorithmParameterSpec;
import cn.com.brineza.wcspsdk.baseservice.co.AsymmetricKey;
import cn.com.brineza.wcspsdk.impl.base.WCSP;
import cn.com.brineza.wcspsdk.impl.base.WCSPCO;

import java.util.Arrays;

public class AsymShortDataDecryptorImpl extends ShortDataDecryptorImpl {

    /**
     * Upper bound on the ciphertext length in bytes; init lowers it to 4193 for the SM2_3
     * algorithm id.
     */
    private int maxShortDataLength = 5120;

    @Override
    public byte[] decrypt(byte[] encData, int offset, int length)
            throws InvalidParameterException, WCSPException {
        if (null == encData || encData.length < 1) {
            throw new IllegalArgumentException("Argument \"encData\" is null");
        }
        // A negative offset counts back from the end: with a 10-byte array, offset -3 becomes 7,
        // and length may then be at most 3.
        if (offset < 0) {
            offset += encData.length;
        }
        if (offset < 0 || length < 1 || offset + length > encData.length) {
            throw new IllegalArgumentException(
                    "Argument \"offset\" or \"length\" is illegal");
        }
        // The range test runs first, so only an in-range but oversized request gets
        // InvalidParameterException rather than IllegalArgumentException.
        if (length > this.maxShortDataLength) {
            throw new InvalidParameterException("Input encData is too long");
        }
        // Copies only when the range is not the whole array, so the native call receives exactly
        // the selected bytes.
        if (0 != offset || encData.length != length) {
            encData = Arrays.copyOfRange(encData, offset, offset + length);
        }
        byte[][] pData = new byte[][]{null};

        WCSPCO.WCSP_CO_Decrypt(hCipherKey(), algorithmVO(),
                encData, pData);
        // Reached only after a successful decrypt; fills in the version of a KM key whose version
        // was unknown at init.
        updateKMKeyVersion();
        return pData[0];
    }

    @Override
    public byte[][] decrypt(byte[][] encDatas) throws InvalidParameterException,
            WCSPException {
        if (null == encDatas || encDatas.length < 1) {
            throw new IllegalArgumentException(
                    "Argument \"encDatas\" is null");
        }
        // Results keep input order; an exception on any element ends the loop and no partial array
        // is returned.
        byte[][] datas = new byte[encDatas.length][];
        for (int i = 0; i < encDatas.length; i++) {
            datas[i] = this.decrypt(encDatas[i]);
        }
        return datas;
    }

    AsymShortDataDecryptorImpl(String algorithm, COServiceImpl coService) {
        super(algorithm, coService);
    }

    @Override
    void init(AsymmetricKey asymmetricKey, AlgorithmParameterSpec parameter)
            throws InvalidParameterException, InvalidKeyException,
            WCSPException {
        super.init(asymmetricKey, parameter);
        // The SM2_3 case has no break, but the default body is empty, so it still ends with 4193;
        // any other id keeps the current value.
        switch (algorithmVO().id) {
            case WCSP.WCSP_SGD_SM2_3:
                this.maxShortDataLength = 4193;
            default: {
            }
            break;
        }
    }
}
