/*
 * Signs a digest the caller has already computed, using SM2_SIGN or SM9_SIGN. It is obtained from
 * COService.getDigestSigner, getSignatureLength reports the signature size, and close throws no
 * checked exception.
 */
package cn.com.brineza.wcspsdk.baseservice.co;

import cn.com.brineza.wcspsdk.CryptoService;
import cn.com.brineza.wcspsdk.WCSPException;

public interface DigestSigner extends AutoCloseable {
    // algorithm
    String ALGORITHM_SM2_SIGN       = "SM2_SIGN";
    String ALGORITHM_SM9_SIGN       = "SM9_SIGN";

    byte[]      signDigest(byte[] digestData) throws WCSPException;
    int         getSignatureLength();
    PrivateKey  privateKey();
    String      algorithm();
    CryptoService service();

    void        close();
}
