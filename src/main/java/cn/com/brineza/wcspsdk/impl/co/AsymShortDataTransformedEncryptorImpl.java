/*
 * Passes an input ciphertext to one native WCSP_CO_TransformEncrypt call, together with the public
 * cipher key, the private decryption key and each key's algorithm descriptor, and returns the
 * ciphertext it produces. The ranged method validates and trims its input. The array form applies
 * the inherited one-argument transformEncrypt to each element. init sets the length cap after the
 * parent has resolved both keys.
 */
package cn.com.brineza.wcspsdk.impl.co;

import cn.com.brineza.wcspsdk.InvalidKeyException;
import cn.com.brineza.wcspsdk.InvalidParameterException;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.co.AlgorithmParameterSpec;
import cn.com.brineza.wcspsdk.baseservice.co.PrivateKey;
import cn.com.brineza.wcspsdk.baseservice.co.PublicKey;
import cn.com.brineza.wcspsdk.impl.base.WCSP;
import cn.com.brineza.wcspsdk.impl.base.WCSPCO;

import java.util.Arrays;

public class AsymShortDataTransformedEncryptorImpl
        extends ShortDataTransformedEncryptorImpl {

    /**
     * 4096 applies only before init, which replaces it with 4193 or 5120.
     */
    private int maxShortDataLength = 4096;

    @Override
    public byte[] transformEncrypt(byte[] encData, int offset, int length)
            throws InvalidParameterException, WCSPException {
        if (null == encData || encData.length < 1) {
            throw new IllegalArgumentException("Argument \"encData\" is null");
        }
        // A negative offset counts back from the end: offset -2 on an 8-byte array becomes 6.
        if (offset < 0) {
            offset += encData.length;
        }
        if (offset < 0 || length < 1 || offset + length > encData.length) {
            throw new IllegalArgumentException(
                    "Argument \"offset\" or \"length\" is illegal");
        }
        // The range test runs first, so only an in-range length above the cap is reported as
        // InvalidParameterException.
        if (length > this.maxShortDataLength) {
            throw new InvalidParameterException("Input encData is too long");
        }
        if (0 != offset || encData.length != length) {
            encData = Arrays.copyOfRange(encData, offset, offset + length);
        }
        byte[][] pEncData = new byte[][]{null};
        WCSPCO.WCSP_CO_TransformEncrypt(hCipherKey(),
                algorithmVO(), hDecKey(), this.decAlgorithmVO(),
                encData, pEncData);
        // Either key may be a KM key with an unknown version, so each one is filled in separately,
        // and only after the native call succeeds.
        updateKMKeyVersion();
        updateDecKMKeyVersion();

        return pEncData[0];
    }

    @Override
    public byte[][] transformEncrypt(byte[][] encDatas)
            throws InvalidParameterException, WCSPException {
        if (null == encDatas || encDatas.length < 1) {
            throw new IllegalArgumentException("Argument \"encDatas\" is null");
        }
        byte[][] datas = new byte[encDatas.length][];
        for (int i = 0; i < encDatas.length; i++) {
            datas[i] = this.transformEncrypt(encDatas[i]);
        }
        return datas;
    }

    AsymShortDataTransformedEncryptorImpl(String algorithm,
                                          String decAlgorithm, COServiceImpl coService) {
        super(algorithm, decAlgorithm, coService);
    }

    @Override
    void init(PublicKey cipherKey, AlgorithmParameterSpec parameter,
              PrivateKey decKey, AlgorithmParameterSpec decParameter)
            throws InvalidParameterException, InvalidKeyException,
            WCSPException {
        super.init(cipherKey, parameter, decKey, decParameter);
        // The cap follows the cipher key's algorithm id, not the decryption algorithm: SM2_3 gives
        // 4193, and any other id gives 5120.
        switch (algorithmVO().id) {
            case WCSP.WCSP_SGD_SM2_3:
                this.maxShortDataLength = 4193;
                break;
            default: {
                this.maxShortDataLength = 5120;
            }
            break;
        }
    }
}
