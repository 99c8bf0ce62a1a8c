/*
 * Counterpart of FPEDecryptor: each encrypt method takes a plain value of one kind and returns
 * ciphertext of the same Java type. Each string method takes one int besides the value, named for
 * a suffix, segment, username or whole length. Key, algorithm name and owning CryptoService can be
 * read back, and close() throws no checked exception.
 */
package cn.com.brineza.wcspsdk.baseservice.co;

import cn.com.brineza.wcspsdk.CryptoService;
import cn.com.brineza.wcspsdk.WCSPException;

//保留格式SM4加密器
public interface FPEEncryptor extends AutoCloseable {
    /**
     * Equal by value to FPEDecryptor.ALGORITHM_SM4, so a string comparison does not depend on
     * which interface's constant is used.
     */
    String ALGORITHM_SM4 = "SM4";

    // 手机号码加密
    String encryptPhoneNumber(String plain, int suffixLength) throws WCSPException;
    // 身份证号码加密
    String encryptIDCardNumber(String plain, int suffixLength) throws WCSPException;
    // 银行卡号加密
    String encryptBankCardNumber(String plain, int suffixLength) throws WCSPException;
    // IP地址加密
    String encryptIPAddress(String plain, int segmentLength) throws WCSPException;
    // 电子邮件加密
    String encryptEmailAddress(String plain, int usernameLength) throws WCSPException;
    // 通用字符串加密
    String encryptString(String plain, int length) throws WCSPException;
    // 整型加密
    int encryptInteger(int plain) throws WCSPException;
    // 浮点型加密
    double encryptDouble(double plain) throws WCSPException;

    // 返回加密密钥
    Key key();

    // 返回加密算法
    String algorithm();

    // 返回CryptoService
    CryptoService service();

    // 重写
    @Override
    void close();
}
