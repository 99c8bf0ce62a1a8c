package cn.com.brineza.wcspsdk.baseservice.km;

import cn.com.brineza.wcspsdk.InvalidParameterException;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.co.PublicKey;

/**
 * 密钥分配服务-密钥导入助手
 */
public interface KMKeyPairImportHelper {
    /**
     * 算法-SM2
     */
    String ALGORITHM_SM2="SM2";
    /**
     * 获取保护密钥
     * @return  保护密钥公钥
     */
    PublicKey protectionKey();

    /**
     * 导入非对称数字信封格式密钥对
     * @param alias 称呼,密钥库内持久化别名
     * @param description 描述
     * @param algorithm 内容算法类型
     * @param keyLength 密钥长度
     * @param envelopedKey 外部加密的密钥内容
     * @return 密钥库内密钥对对象
     * @throws InvalidParameterException 参数无效
     * @throws WCSPException 服务器内部错误
     */
    KMKeyPair importEnvelopedKeyPair(String alias,String description,String algorithm,int keyLength,byte[] envelopedKey)
            throws InvalidParameterException, WCSPException;
}
