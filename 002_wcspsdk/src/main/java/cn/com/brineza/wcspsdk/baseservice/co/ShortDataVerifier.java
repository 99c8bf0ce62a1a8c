/*
 * One-shot verification for SM2 or SM9 over SM3: verify takes the whole message and a signature
 * together and returns the outcome as a boolean, with no update stage unlike Verifier.
 */
package cn.com.brineza.wcspsdk.baseservice.co;

import cn.com.brineza.wcspsdk.CryptoService;
import cn.com.brineza.wcspsdk.InvalidParameterException;
import cn.com.brineza.wcspsdk.WCSPException;

//短数据验签器
public interface ShortDataVerifier extends AutoCloseable {
    // 数据验签算法
    String ALGORITHM_SM3_SM2_SIGN = "SM3_SM2_SIGN"; // SM2签名算法
    String ALGORITHM_SM3_SM9_SIGN = "SM3_SM9_SIGN"; // SM9签名算法

    // 验签接口
    boolean verify(byte[] message, byte[] signature) throws InvalidParameterException, WCSPException;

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
