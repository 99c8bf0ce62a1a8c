package cn.com.brineza.wcspsdk.baseservice.km;

import cn.com.brineza.wcspsdk.InvalidParameterException;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.co.PublicKey;

/**
 * 密钥空间(KM)-密钥导入助手
 */
public interface KMSecretKeyImportHelper {
    /**
     * 算法-SM4
     */
    String ALGORITHM_SM4="SM4";
    /**
     * 获取保护密钥
     * @return  保护密钥公钥
     */
    PublicKey protectionKey();

    /**
     * 导入密钥
     * <p>
     * 导入一个外部密钥.
     * @param alias 称呼,密钥空间内持久化别名
     * @param description 描述
     * @param algorithm 内容算法类型
     * @param keyLength 密钥长度
     * @param wrapedKey 外部加密的密钥内容
     * @return 密钥空间内密钥对象
     * @throws InvalidParameterException 参数不合法
     * @throws WCSPException 服务内部发生错误
     */
    KMSecretKey importWrappedKey(String alias,String description,String algorithm,int keyLength,byte[] wrapedKey)
            throws InvalidParameterException, WCSPException;
}
