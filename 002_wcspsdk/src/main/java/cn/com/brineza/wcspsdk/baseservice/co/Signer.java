package cn.com.brineza.wcspsdk.baseservice.co;

import cn.com.brineza.wcspsdk.CryptoService;
import cn.com.brineza.wcspsdk.WCSPException;

//非对称数据签名器
//可以多次调用 update 输入数据分片，
//最后调用doFinal完成签名计算并返回签名。
public interface Signer extends AutoCloseable {
    // 数据签名算法
    String ALGORITHM_SM3_SM2_SIGN = "SM3_SM2_SIGN"; // SM2签名算法
    /**
     * Input arrives in parts through update(), whereas ShortDataSigner signs one whole message per
     * call. Sign adds nothing to this interface.
     */
    String ALGORITHM_SM3_SM9_SIGN = "SM3_SM9_SIGN"; // SM9签名算法

    // 循环签名计算，完成需要签名数据的分片输入
    void update(byte[] block) throws WCSPException;

    // 完成签名计算并返回签名
    byte[] doFinal() throws WCSPException;

    // 一步完成数据输入及签名计算
    byte[] doFinal(byte[] block) throws WCSPException;

    // 恢复签名器的初始状态，删除已输入的签名源数据
    void reset() throws WCSPException;

    // 返回签名的字节长度
    int getSignatureLength();

    // 返回签名私钥
    PrivateKey privateKey();

    // 返回签名算法
    String algorithm();

    // 返回签名器所属CryptoService
    CryptoService service();

    // 重写
    @Override
    void close();
}
