/*
 * Checks a signature over one short input of at most 4096 bytes with the asymmetric key handle
 * through a single native WCSP_CO_Verify call.
 */
package cn.com.brineza.wcspsdk.impl.co;

import cn.com.brineza.wcspsdk.InvalidParameterException;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.co.ShortDataVerifier;
import cn.com.brineza.wcspsdk.impl.base.WCSPCO;

import java.util.Arrays;

/**
 * 小块数据验签器
 *
 */
public class ShortDataVerifierImpl extends SignatureImpl implements ShortDataVerifier {

    @Override
    public boolean verify(byte[] data, int offset, int length, byte[] signatureData)
            throws InvalidParameterException, WCSPException {
        // Both the data and the signature must be non-null and non-empty; only the data is sliced
        // by offset and length.
        if (null == data || data.length < 1 || null == signatureData || signatureData.length < 1)
            throw new IllegalArgumentException("Argument \"data\" or \"signatureData\" is null");
        if (offset < 0)
            offset += data.length;
        if (offset < 0 || length < 1 || offset + length > data.length)
            throw new IllegalArgumentException("Argument \"offset\" or \"length\" is illegal");
        if (length > 4096)
            throw new InvalidParameterException("Input data is too long");
        if (0 != offset || data.length != length)
            data = Arrays.copyOfRange(data, offset, offset + length);
        // The native side writes its result code here, and a result of 0 means the signature
        // matched. A mismatch therefore returns false rather than throwing, while native errors
        // surface as WCSPException.
        int[] pResult = new int[]{0};
        WCSPCO.WCSP_CO_Verify(hAsymmetricKey(), algorithmVO(), data, signatureData, pResult);
        updateKMKeyVersion();
        return 0 == pResult[0];
    }

    ShortDataVerifierImpl(String algorithm, COServiceImpl coService) {
        super(algorithm, coService);
    }
}
