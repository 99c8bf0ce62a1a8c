/*
 * Incremental SM4 MAC: update feeds chunks, doFinal() returns the MAC, doFinal(data) does it in
 * one step without update, and reset clears state. Key, independent IV and padding name are
 * readable back.
 */
package cn.com.brineza.wcspsdk.baseservice.co;

import cn.com.brineza.wcspsdk.CryptoService;
import cn.com.brineza.wcspsdk.WCSPException;

//消息认证计算器
public interface Mac extends AutoCloseable {
    // MAC算法
    String ALGORITHM_SM4_MAC = "SM4_MAC";

    // Padding算法
    String ALGORITHM_PADDING_NO = "NoPadding"; // 无Padding
    /**
     * Padding names sit beside the algorithm name so callers can compare padding() against them.
     */
    String ALGORITHM_PADDING_PKCS7 = "PKCS7Padding"; // PKCS7Padding

    // 循环计算MAC
    void update(byte[] block) throws WCSPException;

    // 做完最后的MAC计算后，返回MAC数据
    byte[] doFinal() throws WCSPException;

    // 一步输出MAC，不需要调用update
    byte[] doFinal(byte[] data) throws WCSPException;

    // 清空计算器内部状态，恢复初始值
    void reset() throws WCSPException;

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
