package cn.com.brineza.wcspsdk;

/**
 * 密码服务
 *
 */
public interface CryptoService {
    /**
     * 密码服务初始化.
     *
     * <p>
     * CryptoService实例在被使用前需进行初始化，未经过初始化的CryptoService实例无法使用。
     * </p>
     *
     * @param initParams 用于CryptoService实例初始化的参数
     * @throws InvalidParameterException 参数不合法
     * @throws WCSPException             操作出错
     */
    public abstract void init(Object... initParams) throws InvalidParameterException, WCSPException;

    /**
     * 返回密码服务的类型说明.
     *
     * @return 密码服务的类型
     */
    public abstract String type();

    /**
     * 返回拥有或管理此密码服务实例的CryptoServicePlatform.
     *
     * @return 返回拥有或管理此密码服务实例应用服务平台
     */
    public abstract CryptoServicePlatform platform();
}
