/*
 * One-shot encryption of short data, the counterpart of ShortDataDecryptor: encrypt takes one
 * plaintext or an array of them with no streaming stage, and key, iv, padding, mode and algorithm
 * report the settings a decryptor needs to mirror.
 */
package cn.com.brineza.wcspsdk.baseservice.co;

import cn.com.brineza.wcspsdk.CryptoService;
import cn.com.brineza.wcspsdk.InvalidParameterException;
import cn.com.brineza.wcspsdk.WCSPException;

//短数据加密器
public interface ShortDataEncryptor extends AutoCloseable {
    // 数据加密算法
    String ALGORITHM_SM4 = "SM4"; // SM4算法
    String ALGORITHM_SM2_ENC = "SM2_ENC"; // SM2公钥加密
    String ALGORITHM_SM9_ENC = "SM9_ENC"; // SM9公钥加密

    // 工作模式
    String ALGORITHM_MODE_XOR = "XOR";
    /**
     * In CBC the IV seeds the first block, so a decryptor must use the same IV; ECB uses none.
     */
    String ALGORITHM_MODE_ECB = "ECB";
    String ALGORITHM_MODE_CBC = "CBC";

    // Padding算法
    String ALGORITHM_PADDING_NO = "NoPadding"; // 无Padding
    String ALGORITHM_PADDING_PKCS7 = "PKCS7Padding"; // PKCS7Padding

    // 加密接口
    byte[] encrypt(byte[] block) throws InvalidParameterException, WCSPException;

    // 加密接口，支持多块数据加密
    byte[][] encrypt(byte[][] block) throws InvalidParameterException, WCSPException;

    // 返回加密器使用的密钥
    Key key();

    // 返回加密器使用的初始向量
    byte[] iv();

    // 返回消息Padding算法
    String padding();

    // 返回加密算法工作模式
    String mode();

    // 返回加密算法(数据加密算法：如SM4、SM2_ENC或SM9_ENC等)
    String algorithm();

    // 返回加密器所属CryptoService
    CryptoService service();
    // 重写
    @Override
    void close();
}
