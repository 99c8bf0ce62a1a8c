package cn.com.brineza.wcspsdk.baseservice.co;

//SM9用户标识
public interface Identifier extends Key {
    // 获取身份标识
    String identity();

    // 获取密钥版本
    int version();
}
