/*
 * One-shot SM4 MAC for short data: mac returns the MAC of one message, and an array form takes
 * several messages, with no update stage, unlike Mac. getMacLength gives the output size, and key,
 * IV and padding can be read back.
 */
package cn.com.brineza.wcspsdk.baseservice.co;

import cn.com.brineza.wcspsdk.CryptoService;
import cn.com.brineza.wcspsdk.InvalidParameterException;
import cn.com.brineza.wcspsdk.WCSPException;

//短数据消息认证计算器
public interface ShortDataMac extends AutoCloseable {
    // MAC算法
    String ALGORITHM_SM4_MAC = "SM4_MAC"; // SM4算法

    // Padding算法
    String ALGORITHM_PADDING_NO = "NoPadding"; // 无Padding
    /**
     * Padding names compared with padding().
     */
    String ALGORITHM_PADDING_PKCS7 = "PKCS7Padding"; // PKCS7Padding

    // 计算消息MAC并返回
    byte[] mac(byte[] block) throws InvalidParameterException, WCSPException;

    // 计算多块消息MAC并返回
    byte[][] mac(byte[][] block) throws InvalidParameterException, WCSPException;

    // 返回MAC的字节长度
    int getMacLength();

    // 返回计算器使用的密钥
    SecretKey key();

    // 返回计算器使用的独立IV
    byte[] iv();

    // 返回消息MAC的Padding算法
    String padding();

    // 返回计算MAC使用的算法
    String algorithm();

    // 返回计算器所属CryptoService
    CryptoService service();
    // 重写
    @Override
    void close();
}
