package cn.com.brineza.wcspsdk.baseservice.co;

//非对称数据验签器
public interface Verify extends Verifier {
}
