package cn.com.brineza.wcspsdk.baseservice.co;

//对称密钥
public interface SecretKey extends Key {
}
