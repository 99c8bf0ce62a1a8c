/*
 * One-shot signing of at most 1023 bytes with the asymmetric key handle from SignatureImpl. The
 * algorithm id picks the native call: SM2_1 and SM9_1 go to WCSP_CO1_DigestSign, and SM3_SM2 and
 * SM3_SM9 go to WCSP_CO1_Sign.
 */
package cn.com.brineza.wcspsdk.impl.co1;

import cn.com.brineza.wcspsdk.InvalidParameterException;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.co.ShortDataSigner;
import cn.com.brineza.wcspsdk.impl.base.WCSP;
import cn.com.brineza.wcspsdk.impl.base.WCSPCO1;

import java.util.Arrays;

public class ShortDataSignerImpl extends SignatureImpl implements ShortDataSigner {
    @Override
    public byte[] sign(byte[] data, int offset, int length) throws InvalidParameterException, WCSPException {
        if (null == data || data.length < 1)
            throw new IllegalArgumentException("Argument \"data\" is null");
        if (offset < 0) offset = data.length + offset;
        if (offset < 0 || length < 1 || offset + length > data.length)
            throw new IllegalArgumentException("Argument \"offset\" or \"length\" is illegal");
        if (length > 0x3ff)
            throw new InvalidParameterException("Input data is too long");
        if (0 != offset || data.length != length)
            data = Arrays.copyOfRange(data, offset, offset + length);
        byte[][] pSignatureData = new byte[1][];
        // Ids outside the four listed throw only after the input has been checked and copied.
        switch (algorithmVO().id) {
            case WCSP.WCSP_SGD_SM2_1:
            case WCSP.WCSP_SGD_SM9_1:
                WCSPCO1.WCSP_CO1_DigestSign(hAsymmetricKey(), data, pSignatureData);
                break;
            case WCSP.WCSP_SGD_SM3_SM2:
            case WCSP.WCSP_SGD_SM3_SM9:
                WCSPCO1.WCSP_CO1_Sign(hAsymmetricKey(), data, pSignatureData);
                break;
            default:
                throw new RuntimeException("Unexpected value");
        }
        return pSignatureData[0];
    }

    ShortDataSignerImpl(String algorithm, COServiceImpl coService) {
        super(algorithm, coService);
    }
}
