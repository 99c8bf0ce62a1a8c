/*
 * One-shot digest of at most 1023 bytes. A single native call through COServiceJNI does the work,
 * keyed by the service handle and the algorithm id from algorithmVO(). The inputs and outputs of
 * that call are debug-logged.
 */
package cn.com.brineza.wcspsdk.impl.co1;

import cn.com.brineza.wcspsdk.InvalidParameterException;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.co.ShortDataDigest;
import cn.com.brineza.wcspsdk.impl.base.Utils;
import cn.com.brineza.wcspsdk.impl.jni.COServiceJNI;
import cn.com.brineza.wcspsdk.impl.jni.JNIUtils;

import java.util.Arrays;

public class ShortDataDigestImpl extends DigestBaseImpl implements ShortDataDigest {
    @Override
    public byte[] digest(byte[] data, int offset, int length) throws InvalidParameterException, WCSPException {
        if (null == data || data.length < 1)
            throw new IllegalArgumentException("Argument \"data\" is null");
        if (offset < 0) offset = data.length + offset;
        if (offset < 0 || length < 1 || offset + length > data.length)
            throw new IllegalArgumentException("Argument \"offset\" or \"length\" is illegal");
        if (length > 0x3ff)
            throw new InvalidParameterException("Input data is too long");
        if (0 != offset || data.length != length)
            data = Arrays.copyOfRange(data, offset, offset + length);
        byte[][] pDigestData = new byte[1][];
        Utils.WCSP_LOG_D("wcsp_CO_Digest IN hCOService[{}{}] algorithmId[{}{}] data[{}]",
                "0x", service().handle(), "0x", Utils.getCO1AlgorithmId(algorithmVO()), data);
        // The native return code goes to WCSP_CHECK along with the call name, and the digest comes
        // back through slot 0 of pDigestData.
        JNIUtils.WCSP_CHECK("wcsp_CO_Digest", COServiceJNI.wcsp_CO_Digest(service().handle(), Utils.getCO1AlgorithmId(algorithmVO()), data, pDigestData));
        Utils.WCSP_LOG_D("wcsp_CO_Digest OUT digestData[{}]", new Object[]{pDigestData[0]});
        return pDigestData[0];
    }

    ShortDataDigestImpl(String algorithm, COServiceImpl coService) {
        super(algorithm, coService);
    }
}
