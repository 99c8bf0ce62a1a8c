package cn.com.brineza.wcspsdk.baseservice.co;

import cn.com.brineza.wcspsdk.WCSPException;

//公钥
public interface PublicKey extends Key {
    // 获取原始（非密文）公钥数据：
    byte[] getKeyData() throws WCSPException;

    // 获取编码形式的公钥数据
    byte[] getEncoded() throws WCSPException;
}
