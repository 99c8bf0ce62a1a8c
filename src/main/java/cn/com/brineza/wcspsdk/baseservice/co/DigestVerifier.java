/*
 * Checks a signature against a digest the caller has already computed, returning a boolean. It is
 * obtained from COService.getDigestVerifier with a PublicKey, and close throws no checked
 * exception.
 */
package cn.com.brineza.wcspsdk.baseservice.co;

import cn.com.brineza.wcspsdk.CryptoService;
import cn.com.brineza.wcspsdk.WCSPException;

public interface DigestVerifier extends AutoCloseable {
    // algorithm
    String ALGORITHM_SM2_SIGN       = "SM2_SIGN";
    String ALGORITHM_SM9_SIGN       = "SM9_SIGN";

    boolean     verifyDigest(byte[] digestData, byte[] signature) throws WCSPException;
    int         getSignatureLength();
    PublicKey   publicKey();
    String      algorithm();
    CryptoService service();

    void        close();
}
