/*
 * Streaming file encryption under SM4, SM2 or SM9 names: update may be called repeatedly before
 * doFinal, each call returning a byte array, and reset returns to the start state.
 */
package cn.com.brineza.wcspsdk.baseservice.co;

import cn.com.brineza.wcspsdk.CryptoService;
import cn.com.brineza.wcspsdk.WCSPException;

//文件加密器，调用doFinal之前可以连续调用update
public interface FileEncryptor extends AutoCloseable {
    String ALGORITHM_SM4 = "SM4";
    String ALGORITHM_SM2_ENC = "SM2_ENC";
    String ALGORITHM_SM9_ENC = "SM9_ENC";

    // 支持文件加解密的update处理
    byte[] update(byte[] block) throws WCSPException;

    /**
     * Takes blkLength bytes starting at blkOffset, so a reused read buffer can be passed as is.
     */
    byte[] update(byte[] block, int blkOffset, int blkLength) throws WCSPException;

    // 支持文件加解密的doFinal处理
    byte[] doFinal() throws WCSPException;

    byte[] doFinal(byte[] block) throws WCSPException;

    byte[] doFinal(byte[] block, int blkOffset, int blkLength) throws WCSPException;

    // 恢复初始状态
    void reset() throws WCSPException;

    Key key();

    String algorithm();

    CryptoService service();

    // 重写
    @Override
    void close();
}
