/*
 * Streaming hash from COService.getDigest. update feeds data, doFinal returns the hash, whose
 * length getDigestLength reports, and close throws no checked exception.
 */
package cn.com.brineza.wcspsdk.baseservice.co;

import cn.com.brineza.wcspsdk.CryptoService;
import cn.com.brineza.wcspsdk.WCSPException;

public interface Digest extends AutoCloseable {
    // algorithm
    String ALGORITHM_SM3            = "SM3";                // 杂凑算法

    void    update(byte[] plainData) throws WCSPException;
    byte[]  doFinal() throws WCSPException;
    byte[]  doFinal(byte[] plainData) throws WCSPException;
    void    reset() throws WCSPException;
    int     getDigestLength();
    String  algorithm();
    CryptoService service();

    void    close();
}
