/*
 * Streaming verification with SM2 or SM9 over SM3: update feeds message chunks in order,
 * doFinal(signature) ends input and returns a boolean, doFinal(block, signature) does both in one
 * call, and reset drops fed data so the verifier can start over.
 */
package cn.com.brineza.wcspsdk.baseservice.co;

import cn.com.brineza.wcspsdk.CryptoService;
import cn.com.brineza.wcspsdk.WCSPException;

//非对称数据验签器
// 可以多次调用 update 输入数据分片，
// 最后调用doFinal完成验签，返回验签结果。
public interface Verifier extends AutoCloseable {
    // 数据验签算法
    String ALGORITHM_SM3_SM2_SIGN = "SM3_SM2_SIGN"; // SM2签名算法
    String ALGORITHM_SM3_SM9_SIGN = "SM3_SM9_SIGN"; // SM9签名算法

    // 循环验签计算，完成需要验签数据的分片输入
    void update(byte[] block) throws WCSPException;

    // 输入签名并完成验签计算，返回验签结果
    boolean doFinal(byte[] signature) throws WCSPException;

    // 一步完成数据输入及验签计算，返回验签结果
    boolean doFinal(byte[] block, byte[] signature) throws WCSPException;

    // 恢复验签器的初始状态，删除已输入的签名源数据
    void reset() throws WCSPException;

    // 返回签名的字节长度
    int getSignatureLength();

    // 返回验签公钥
    PublicKey publicKey();

    // 返回验签算法
    String algorithm();

    // 返回验签器所属CryptoService
    CryptoService service();

    // 重写
    @Override
    void close();
}
