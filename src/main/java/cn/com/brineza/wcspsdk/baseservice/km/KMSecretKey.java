package cn.com.brineza.wcspsdk.baseservice.km;

import cn.com.brineza.wcspsdk.InvalidKeyException;
import cn.com.brineza.wcspsdk.InvalidParameterException;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.co.AlgorithmParameterSpec;
import cn.com.brineza.wcspsdk.baseservice.co.CipherKey;
import cn.com.brineza.wcspsdk.baseservice.co.PublicKey;
import cn.com.brineza.wcspsdk.baseservice.co.SecretKey;

/**
 * 密钥空间(KM)-对称密钥
 */
public interface KMSecretKey extends KMKey,KMKeyManager, SecretKey {
    /**
     * 根据加密密钥和加密算法对密钥进行加密
     * <p>
     * 使用指定密钥和指定算法对密钥进行加密.
     * @param wrapperKey 祼密钥，应传入一个密钥接口的实例(如：CipherKey  /  AsymmetricKey)
     * @return 返回加密后的密钥密文.
     * @throws InvalidKeyException 密钥不合法
     * @throws WCSPException 服务内部发生错误
     */

    default byte[] getWrapped(CipherKey wrapperKey)
            throws InvalidKeyException, WCSPException{
        // The caller supplies no algorithm arguments, so InvalidParameterException from the full
        // overload is treated as unexpected and rethrown unchecked rather than declared.
        try {
            // Null algorithm and parameter spec let the three-argument overload choose the wrap
            // algorithm. InvalidKeyException and WCSPException still reach the caller unchanged.
            return getWrapped(wrapperKey, null, null);
        }catch (InvalidParameterException e) {
            //should never happen
            throw new RuntimeException("Unexpected exception", e);
        }
    }

    /**
     * 获取密钥对象的外部加密数据
     * <p>
     * 使用加密密钥和加密算法，对密钥对象进行加密并以密钥加密数据格式返回.
     * @param wrapperKey 祼密钥，应传入一个密钥接口的实例(如：CipherKey  /  AsymmetricKey)
     * @param algorithm 密钥加密算法
     * @param algorithmParameterSpec 密钥加密算法参数
     * @return 返回密钥加密密钥数据(密文)
     * @throws InvalidParameterException 算法参数不合法
     * @throws InvalidKeyException 密钥不合法
     * @throws WCSPException 服务内部发生错误
     */

    byte[] getWrapped(CipherKey wrapperKey, String algorithm, AlgorithmParameterSpec algorithmParameterSpec)
            throws InvalidParameterException, InvalidKeyException, WCSPException;

    /**
     * 多公钥模式下获取密钥对象的外部加密数据
     * <p>
     * 使用多个目标密钥对象(如：AsymmetricKey)对当前密钥进行加密，多公钥模式下，每个公钥可以获得唯一确定的密钥外部加密数据.
     * @param wrapperKeys 祼密钥，应传入一个密钥接口的实例(如：CipherKey  /  AsymmetricKey)
     * @return 返回array of 密钥加密数据
     * @throws InvalidKeyException 密钥不合法
     * @throws WCSPException 服务内部发生错误
     */
    byte[][] getWrapped(PublicKey[] wrapperKeys)
            throws InvalidKeyException, WCSPException;

    /**
     * 多阈值模式下获取密钥对象的外部加密数据份额
     * <p>
     * 在密钥初始化为多阈值模式时，将密钥按规则分成多个份额，并约定以特定份额对密钥进行加密，每一个份额都是以唯一确定的目标机构密钥对象(AsymmetricKey)做密钥加密密钥而生成的密文数据
 .
     * @param targetShareIndices 阈值索引
     * @param targetPublicKey 目标机构公钥(加密共享密钥的密钥)
     * @return 多阈值模式下返回结果为一个密钥的多个外部加密数据份额数组
     * @throws InvalidKeyException 密钥不合法
     * @throws WCSPException 服务内部发生错误
     */
    byte[][] getWrapped(int[] targetShareIndices, PublicKey targetPublicKey)
            throws InvalidKeyException, WCSPException;

}
