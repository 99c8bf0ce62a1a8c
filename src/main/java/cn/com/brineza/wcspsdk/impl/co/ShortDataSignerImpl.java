/*
 * Signs one short input of at most 4096 bytes with the asymmetric key handle through a single
 * native WCSP_CO_Sign call.
 */
package cn.com.brineza.wcspsdk.impl.co;

import cn.com.brineza.wcspsdk.InvalidParameterException;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.co.ShortDataSigner;
import cn.com.brineza.wcspsdk.impl.base.WCSPCO;

import java.util.Arrays;

/**
 * 小块数据签名器
 *
 */
public class ShortDataSignerImpl extends SignatureImpl implements ShortDataSigner {

    @Override
    public byte[] sign(byte[] data, int offset, int length) throws InvalidParameterException, WCSPException {
        if (null == data || data.length < 1)
            throw new IllegalArgumentException("Argument \"data\" is null");
        // Negative offsets count from the end: 6 bytes with offset -2 and length 2 sign bytes 4
        // and 5.
        if (offset < 0)
            offset += data.length;
        if (offset < 0 || length < 1 || offset + length > data.length)
            throw new IllegalArgumentException("Argument \"offset\" or \"length\" is illegal");
        // The limit is checked on the requested length, before any copy is made.
        if (length > 4096)
            throw new InvalidParameterException("Input data is too long");
        if (0 != offset || data.length != length)
            data = Arrays.copyOfRange(data, offset, offset + length);
        byte[][] pSignatureData = new byte[][]{null};
        WCSPCO.WCSP_CO_Sign(hAsymmetricKey(), algorithmVO(), data, pSignatureData);
        // Reached only when signing succeeded.
        updateKMKeyVersion();
        return pSignatureData[0];
    }

    ShortDataSignerImpl(String algorithm, COServiceImpl coService) {
        super(algorithm, coService);
    }
}
