package cn.com.brineza.wcspsdk.baseservice.co;

//非对称密钥对
public interface KeyPair extends Key {
    // 获取公钥
    PublicKey publicKey();

    // 获取私钥
    PrivateKey privateKey();
}
