/*
 * Checks a signature over a digest the caller already computed, using SignatureImpl's asymmetric
 * key and algorithm. The native call writes a status code, and updateKMKeyVersion runs after it
 * returns.
 */
package cn.com.brineza.wcspsdk.impl.co;

import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.co.DigestVerifier;
import cn.com.brineza.wcspsdk.impl.base.WCSPCO;

public class DigestVerifierImpl extends SignatureImpl implements DigestVerifier {
    DigestVerifierImpl(String algorithm, COServiceImpl coService) {
        super(algorithm, coService);
    }

    @Override
    public boolean verifyDigest(byte[] digestData, byte[] signatureData) throws WCSPException {
        // Either array being null or empty is rejected before any native call.
        if (null == digestData || digestData.length < 1 || null == signatureData || signatureData.length < 1) {
            throw new IllegalArgumentException("Argument \"data\" or \"signatureData\" is null");
        }
        int[] pResult = new int[] { 0 };
        WCSPCO.WCSP_CO_Verify(hAsymmetricKey(), algorithmVO(), digestData, signatureData, pResult);
        updateKMKeyVersion();
        // Only status 0 means valid; any other value, for example 1, yields false.
        return 0 == pResult[0];
    }

    @Override
    public void close() {
        super.close();
    }
}
