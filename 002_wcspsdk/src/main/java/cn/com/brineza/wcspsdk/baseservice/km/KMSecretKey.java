package cn.com.brineza.wcspsdk.baseservice.km;

import cn.com.brineza.wcspsdk.InvalidKeyException;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.co.PublicKey;
import cn.com.brineza.wcspsdk.baseservice.co.SecretKey;

/**
 * Secret key.
 */
public interface KMSecretKey extends KMKey, SecretKey {

    /**
     * 获取对称密钥密文.
     *
     * @param publicKey 保护公钥
     * @return 对称密钥密文
     * @throws InvalidKeyException
     * @throws WCSPException
     */
    byte[] getWrapped(PublicKey publicKey) throws InvalidKeyException, WCSPException;

    /**
     * 获取对称密钥密文.
     *
     * @param keyWrapAlgorithm 密钥保护算法
     * @param keyWrapKey 密钥保护密钥
     * @return 加密后的对称密钥密文
     * @throws WCSPException
     */
    byte[] getWrapped(String keyWrapAlgorithm, byte[] keyWrapKey) throws WCSPException;

    /**
     * Get wrapped secret key, wrapped with each of the publicKeys.
     *
     * @param publicKeys
     * @return
     * @throws InvalidKeyException
     * @throws WCSPException
     */
    byte[][] getWrapped(PublicKey[] publicKeys) throws InvalidKeyException, WCSPException;

    /**
     * Get wrapped secret keys based on versions and wrap with publicKey.
     *
     * @param versions
     * @param publicKey public key.
     * @return
     * @throws InvalidKeyException
     * @throws WCSPException
     */
    byte[][] getWrapped(int[] versions, PublicKey publicKey) throws InvalidKeyException, WCSPException;
}
