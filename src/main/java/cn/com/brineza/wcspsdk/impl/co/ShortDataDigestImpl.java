/*
 * Computes a one-shot digest of at most 4096 bytes by a single native WCSP_CO_Digest call on the
 * service handle.
 */
package cn.com.brineza.wcspsdk.impl.co;

import cn.com.brineza.wcspsdk.InvalidParameterException;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.co.ShortDataDigest;
import cn.com.brineza.wcspsdk.impl.base.WCSPCO;

import java.util.Arrays;

/**
 * 小块数据消息摘要
 *
 */
public class ShortDataDigestImpl extends DigestBaseImpl implements ShortDataDigest {

    @Override
    public byte[] digest(byte[] data, int offset, int length) throws InvalidParameterException, WCSPException {
        if (null == data || data.length < 1)
            throw new IllegalArgumentException("Argument \"data\" is null");
        // A negative offset counts from the end: with 10 bytes, offset -4 and length 4 become
        // offset 6, covering bytes 6 to 9; offset -11 stays negative and is rejected.
        if (offset < 0)
            offset += data.length;
        if (offset < 0 || length < 1 || offset + length > data.length)
            throw new IllegalArgumentException("Argument \"offset\" or \"length\" is illegal");
        if (length > 4096)
            throw new InvalidParameterException("Input data is too long");
        // A slice is copied only when the range is not the whole array, because the native call
        // takes a whole array.
        if (0 != offset || data.length != length)
            data = Arrays.copyOfRange(data, offset, offset + length);
        byte[][] pDigestData = new byte[][]{null};
        WCSPCO.WCSP_CO_Digest(service().handle(), algorithmVO(), data, pDigestData);
        return pDigestData[0];
    }

    ShortDataDigestImpl(String algorithm, COServiceImpl coService) {
        super(algorithm, coService);
    }
}
