/*
 * One-shot signing with SM2 or SM9 over SM3: sign takes the whole message, with no update stage
 * unlike Signer, and getSignatureLength gives the output size for buffer planning.
 */
package cn.com.brineza.wcspsdk.baseservice.co;

import cn.com.brineza.wcspsdk.CryptoService;
import cn.com.brineza.wcspsdk.InvalidParameterException;
import cn.com.brineza.wcspsdk.WCSPException;

//短数据签名器
public interface ShortDataSigner extends AutoCloseable {
    // 数据签名算法
    String ALGORITHM_SM3_SM2_SIGN = "SM3_SM2_SIGN"; // SM2签名算法
    String ALGORITHM_SM3_SM9_SIGN = "SM3_SM9_SIGN"; // SM9签名算法

    // 签名接口
    byte[] sign(byte[] message) throws InvalidParameterException, WCSPException;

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
