package cn.com.brineza.wcspsdk.baseservice.co;

//非对称数据签名器
public interface Sign extends Signer {
}
