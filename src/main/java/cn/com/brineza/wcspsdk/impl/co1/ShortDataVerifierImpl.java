/*
 * One-shot verification of at most 1023 bytes. It dispatches on the algorithm id exactly as
 * ShortDataSignerImpl does, so data signed by one path is checked by its matching call.
 */
package cn.com.brineza.wcspsdk.impl.co1;

import cn.com.brineza.wcspsdk.InvalidParameterException;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.co.ShortDataVerifier;
import cn.com.brineza.wcspsdk.impl.base.WCSP;
import cn.com.brineza.wcspsdk.impl.base.WCSPCO1;

import java.util.Arrays;

public class ShortDataVerifierImpl extends SignatureImpl implements ShortDataVerifier {
    @Override
    public boolean verify(byte[] data, int offset, int length, byte[] signatureData) throws InvalidParameterException, WCSPException {
        if (null == data || data.length < 1 || null == signatureData || signatureData.length < 1)
            throw new IllegalArgumentException("Argument \"data\" or \"signatureData\" is null");
        if (offset < 0) offset = data.length + offset;
        if (offset < 0 || length < 1 || offset + length > data.length)
            throw new IllegalArgumentException("Argument \"offset\" or \"length\" is illegal");
        if (length > 0x3ff)
            throw new InvalidParameterException("Input data is too long");
        if (0 != offset || data.length != length)
            data = Arrays.copyOfRange(data, offset, offset + length);
        // The native call writes its result into slot 0. Only the value 1 counts as a match, and
        // any other value returns false instead of throwing.
        int[] pResult = new int[]{0};
        // SM2_1 and SM9_1 use WCSP_CO1_DigestVerify, while SM3_SM2 and SM3_SM9 use
        // WCSP_CO1_Verify. Any other id throws.
        switch (algorithmVO().id) {
            case WCSP.WCSP_SGD_SM2_1:
            case WCSP.WCSP_SGD_SM9_1:
                WCSPCO1.WCSP_CO1_DigestVerify(hAsymmetricKey(), data, signatureData, pResult);
                break;
            case WCSP.WCSP_SGD_SM3_SM2:
            case WCSP.WCSP_SGD_SM3_SM9:
                WCSPCO1.WCSP_CO1_Verify(hAsymmetricKey(), data, signatureData, pResult);
                break;
            default:
                throw new RuntimeException("Unexpected value");
        }
        return 1 == pResult[0];
    }

    ShortDataVerifierImpl(String algorithm, COServiceImpl coService) {
        super(algorithm, coService);
    }
}
