package cn.com.brineza.wcspsdk.baseservice.co;

/**
 * 密码运算密钥
 *
 */
public interface CipherKey extends Key {
    /**
     * 密钥字节长度
     *
     * @return 密钥字节长度
     */
    public abstract int length();
}
