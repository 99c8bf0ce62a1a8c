package cn.com.brineza.wcspsdk;

/**
 * 验证参数描述接口
 */
public interface AuthParameterSpec {
}
