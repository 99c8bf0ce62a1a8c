/*
 * Contract for SM4 decryption that keeps a value's format: each typed method takes ciphertext of
 * one kind, such as phone, ID card or bank card number, IP address, e-mail, plain string, int or
 * double, and returns plaintext of the same Java type. close() drops the checked exception of
 * AutoCloseable, so try-with-resources needs no catch.
 */
package cn.com.brineza.wcspsdk.baseservice.co;

import cn.com.brineza.wcspsdk.CryptoService;
import cn.com.brineza.wcspsdk.WCSPException;

//保留格式SM4解密器
public interface FPEDecryptor extends AutoCloseable {
    /**
     * Holds the same string as FPEEncryptor.ALGORITHM_SM4, so one equals check fits both sides.
     */
    String ALGORITHM_SM4 = "SM4";

    // 手机号码解密
    String decryptPhoneNumber(String cipher, int suffixLength) throws WCSPException;
    // 身份证号码解密
    String decryptIDCardNumber(String cipher, int suffixLength) throws WCSPException;
    // 银行卡号解密
    String decryptBankCardNumber(String cipher, int suffixLength) throws WCSPException;
    // IP地址解密
    String decryptIPAddress(String cipher, int segmentLength) throws WCSPException;
    // 电子邮件解密
    String decryptEmailAddress(String cipher, int usernameLength) throws WCSPException;
    // 通用字符串解密
    String decryptString(String cipher, int length) throws WCSPException;
    // 整型解密
    int decryptInteger(int cipher) throws WCSPException;
    // 浮点型解密
    double decryptDouble(double cipher) throws WCSPException;

    // 返回解密密钥
    Key key();

    // 返回解密算法
    String algorithm();

    // 返回CryptoService
    CryptoService service();

    // 重写
    @Override
    void close();
}
