/*
 * Streaming file decryption: update overloads take ciphertext in chunks, whole or as an offset and
 * length slice, and return bytes, doFinal ends the stream, and reset returns to the start state.
 * Unlike FileEncryptor it exposes no key().
 */
package cn.com.brineza.wcspsdk.baseservice.co;

import cn.com.brineza.wcspsdk.CryptoService;
import cn.com.brineza.wcspsdk.WCSPException;

//文件解密器
public interface FileDecryptor extends AutoCloseable {
    String ALGORITHM_SM4 = "SM4";
    String ALGORITHM_SM2_ENC = "SM2_ENC";
    String ALGORITHM_SM9_ENC = "SM9_ENC";

    // 支持文件加解密的 update 处理
    byte[] update(byte[] block) throws WCSPException;

    byte[] update(byte[] block, int blkOffset, int blkLength) throws WCSPException;

    // 支持文件加解密的 doFinal 处理
    byte[] doFinal() throws WCSPException;

    byte[] doFinal(byte[] block) throws WCSPException;

    byte[] doFinal(byte[] block, int blkOffset, int blkLength) throws WCSPException;

    // 恢复初始状态
    void reset() throws WCSPException;

    String algorithm();

    CryptoService service();

    // 重写
    @Override
    void close();
}
