/*
 * Signs a digest the caller already computed, using the asymmetric key and algorithm held by
 * SignatureImpl. The digest bytes go unhashed to WCSP_CO_Sign, which fills a one-element array.
 * updateKMKeyVersion runs only after a signing call returns.
 */
package cn.com.brineza.wcspsdk.impl.co;

import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.co.DigestSigner;
import cn.com.brineza.wcspsdk.impl.base.WCSPCO;

public class DigestSignerImpl extends SignatureImpl implements DigestSigner {
    DigestSignerImpl(String algorithm, COServiceImpl coService) {
        super(algorithm, coService);
    }

    @Override
    public byte[] signDigest(byte[] digestData) throws WCSPException {
        // Empty digests are rejected like null.
        if (null == digestData || digestData.length < 1) {
            throw new IllegalArgumentException("Argument \"digestData\" is null");
        }
        byte[][] pSignatureData = new byte[][] { null };
        WCSPCO.WCSP_CO_Sign(hAsymmetricKey(), algorithmVO(), digestData, pSignatureData);
        updateKMKeyVersion();
        return pSignatureData[0];
    }

    @Override
    public void close() {
        super.close();
    }
}
