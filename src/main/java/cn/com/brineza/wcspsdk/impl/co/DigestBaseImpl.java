package cn.com.brineza.wcspsdk.impl.co;

import cn.com.brineza.wcspsdk.InvalidParameterException;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.co.AlgorithmParameterSpec;
import cn.com.brineza.wcspsdk.impl.base.Utils;

public class DigestBaseImpl extends COObjectImpl {

    private Utils.AlgorithmVO algorithmVO = null;

    // Digest length in bytes, keyed by algorithm id
    public int getDigestLength() {
        switch (algorithmVO.id) {
            case 1:
            case 66049:
            case 131585:
                return 32;
            case 2:
                return 20;
            case 4:
                return 32;
            case 8:
                return 64;
        }
        throw new UnsupportedOperationException();
    }

    DigestBaseImpl(String algorithm, COServiceImpl coService) {
        super(algorithm, coService);
    }

    void init(AlgorithmParameterSpec parameter) throws InvalidParameterException, WCSPException {
        parameter(parameter);
        algorithmVO = Utils.newDigestAlgorithmVO(algorithm(), parameter);
    }

    Utils.AlgorithmVO algorithmVO() {
        return algorithmVO;
    }
}
