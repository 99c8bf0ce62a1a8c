/*
 * Base for digest objects. init builds an algorithm descriptor from the algorithm name and the
 * parameter spec, and getDigestLength maps that descriptor's id to a fixed byte length. The
 * descriptor starts as null, so init must run before algorithmVO() or getDigestLength() give a
 * usable answer.
 */
package cn.com.brineza.wcspsdk.impl.co;

import cn.com.brineza.wcspsdk.InvalidParameterException;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.co.AlgorithmParameterSpec;
import cn.com.brineza.wcspsdk.impl.base.Utils;
import cn.com.brineza.wcspsdk.impl.base.WCSP;

public class DigestBaseImpl extends COObjectImpl {

    /**
     * Null until init runs. Each init call replaces it, and subclasses read it through
     * algorithmVO().
     */
    private Utils.AlgorithmVO algorithmVO = null;

    // Digest length in bytes, keyed by algorithm id
    public int getDigestLength() {
        switch (algorithmVO.id) {
            case WCSP.WCSP_SGD_SM3:
            case WCSP.WCSP_ALG_RSA_SM3:
            case 131585:
                return WCSP.WCSP_SM3_DIGEST_LENGTH;
            case WCSP.WCSP_SGD_SHA1:
                return WCSP.WCSP_SHA1_DIGEST_LENGTH;
            case WCSP.WCSP_SGD_SHA256:
                return WCSP.WCSP_SHA256_DIGEST_LENGTH;
            case WCSP.WCSP_ALG_SHA512:
                return WCSP.WCSP_SHA512_DIGEST_LENGTH;
        }
        // Any id not matched by the cases above has no length here and fails with
        // UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

    DigestBaseImpl(String algorithm, COServiceImpl coService) {
        super(algorithm, coService);
    }

    void init(AlgorithmParameterSpec parameter) throws InvalidParameterException, WCSPException {
        // parameter(parameter) runs before the descriptor is built, so it still runs when
        // newDigestAlgorithmVO then throws.
        parameter(parameter);
        algorithmVO = Utils.newDigestAlgorithmVO(algorithm(), parameter);
    }

    Utils.AlgorithmVO algorithmVO() {
        return algorithmVO;
    }
}
