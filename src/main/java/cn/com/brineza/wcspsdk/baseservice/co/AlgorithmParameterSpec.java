package cn.com.brineza.wcspsdk.baseservice.co;

/**
 * 密码算法参数助手类
 *
 */
public interface AlgorithmParameterSpec {

}
