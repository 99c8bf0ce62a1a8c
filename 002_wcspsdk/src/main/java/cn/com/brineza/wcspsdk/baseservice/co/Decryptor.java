/*
 * Streaming decryption object handed out by COService.getDecryptor. Ciphertext goes through
 * update, doFinal ends the run, and reset starts over with the same settings, which the accessors
 * report. It is AutoCloseable, so try-with-resources closes it.
 */
package cn.com.brineza.wcspsdk.baseservice.co;

import cn.com.brineza.wcspsdk.CryptoService;
import cn.com.brineza.wcspsdk.WCSPException;

public interface Decryptor extends AutoCloseable {
    // algorithm
    String ALGORITHM_SM2_ENC        = "SM2_ENC";
    String ALGORITHM_SM4            = "SM4";                // 块对称加密算法
    String ALGORITHM_SM9_ENC        = "SM9_ENC";

    // mode
    String ALGORITHM_MODE_XOR       = "XOR";
    String ALGORITHM_MODE_ECB       = "ECB";
    String ALGORITHM_MODE_CBC       = "CBC";

    // Padding
    String ALGORITHM_PADDING_NO     = "NoPadding";
    String ALGORITHM_PADDING_PKCS7  = "PKCS7Padding";

    byte[]  update(byte[] cipherData) throws WCSPException;
    byte[]  doFinal() throws WCSPException;
    byte[]  doFinal(byte[] cipherData) throws WCSPException;
    void    reset() throws WCSPException;
    Key     key();
    byte[]  iv();
    String  padding();
    String  mode();
    String  algorithm();
    CryptoService service();

    /**
     * Redeclared without a throws clause, so try-with-resources needs no catch for Exception.
     */
    void    close();
}
