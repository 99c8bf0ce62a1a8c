/*
 * Holds the digest algorithm descriptor that init builds from the algorithm name and parameter,
 * and reports the digest length from that descriptor's id.
 */
package cn.com.brineza.wcspsdk.impl.co1;

import cn.com.brineza.wcspsdk.InvalidParameterException;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.co.AlgorithmParameterSpec;
import cn.com.brineza.wcspsdk.impl.base.Utils;

/**
 * Definition of class DigestBaseImpl
 */
public class DigestBaseImpl extends COObjectImpl {

    /**
     * Get digest length
     *
     * @return the digest length
     */
    public int getDigestLength() {
        // Only descriptor id 1 is known, with a 32-byte result. Any other id throws
        // UnsupportedOperationException, and a call before init fails because algorithmVO is still
        // null.
        switch (algorithmVO.id) {
            case 1:
                return 32;
            default: throw new UnsupportedOperationException();
        }
    }

    //----------------------------------------------------------------

    DigestBaseImpl(String algorithm, COServiceImpl coService) {
        super(algorithm, coService);
    }

    void init(AlgorithmParameterSpec parameter) throws InvalidParameterException, WCSPException {

        // 记录算法参数
        parameter(parameter);

        // 生成算法标识
        this.algorithmVO = Utils.newDigestAlgorithmVO(algorithm(), parameter);
    }

    //----------------------------------------------------------------

    Utils.AlgorithmVO algorithmVO() {
        // Read by DigestImpl to derive the CO1 algorithm id when it opens a context.
        return this.algorithmVO;
    }

    //----------------------------------------------------------------

    private Utils.AlgorithmVO algorithmVO = null;
}
