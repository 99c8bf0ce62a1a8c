package cn.com.brineza.wcspsdk.baseservice.co;

import cn.com.brineza.wcspsdk.InvalidKeyException;
import cn.com.brineza.wcspsdk.WCSPException;

// 会话密钥
public interface SessionKey extends SecretKey {
    // 获取当前会话密钥密文
    byte[] getWrapped();
    // 用指定公钥加密当前会话密钥，并返回密文
    byte[] getWrapped(PublicKey publicKey) throws InvalidKeyException, WCSPException;

    // 删除该会话密钥
    void remove() throws WCSPException;
}
