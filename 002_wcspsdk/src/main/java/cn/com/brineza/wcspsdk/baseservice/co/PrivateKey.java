package cn.com.brineza.wcspsdk.baseservice.co;

//私钥
public interface PrivateKey extends Key {
}
