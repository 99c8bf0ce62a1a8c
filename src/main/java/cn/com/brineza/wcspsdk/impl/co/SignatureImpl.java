/*
 * Holds the key, algorithm value object and key helper that signature objects share, and releases
 * the helper on close. A subclass calls one init overload first. It checks the key, passes the
 * parameter to parameter(), builds the algorithm value object from the key, algorithm name and
 * parameter, fetches a key helper, then stores the key. Subclasses read hAsymmetricKey() and
 * algorithmVO() to open native contexts and call updateKMKeyVersion() afterwards.
 */
package cn.com.brineza.wcspsdk.impl.co;

import cn.com.brineza.wcspsdk.InvalidKeyException;
import cn.com.brineza.wcspsdk.InvalidParameterException;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.co.AlgorithmParameterSpec;
import cn.com.brineza.wcspsdk.baseservice.co.PrivateKey;
import cn.com.brineza.wcspsdk.baseservice.co.PublicKey;
import cn.com.brineza.wcspsdk.impl.base.Utils;

abstract class SignatureImpl extends COObjectImpl
{
    public int getSignatureLength()
    {
        // Fixed value, independent of the key or algorithm in use.
        return 128;
    }

    public PublicKey publicKey()
    {
        return publicKey;
    }

    public PrivateKey privateKey()
    {
        return privateKey;
    }

    SignatureImpl(String algorithm, COServiceImpl service)
    {
        super(algorithm, service);
    }

    void init(PublicKey publicKey, AlgorithmParameterSpec parameter) throws InvalidParameterException, InvalidKeyException, WCSPException
    {
        if (null == publicKey)
        {
            throw new IllegalArgumentException("Argument \"publicKey\" is null");
        }
        parameter(parameter);
        algorithmVO = Utils.newSignatureAlgorithmVO(publicKey, algorithm(), parameter);
        keyHelper = getKeyHelper(publicKey);
        this.publicKey = publicKey;
    }

    void init(PrivateKey privateKey, AlgorithmParameterSpec parameter) throws InvalidParameterException, InvalidKeyException, WCSPException
    {
        if (null == privateKey)
        {
            throw new IllegalArgumentException("Argument \"privateKey\" is null");
        }
        parameter(parameter);
        algorithmVO = Utils.newSignatureAlgorithmVO(privateKey, algorithm(), parameter);
        keyHelper = getKeyHelper(privateKey);
        this.privateKey = privateKey;
    }

    /**
     * Returns 0 before init and after close, since keyHelper is null then; SignerImpl.reset relies
     * on that 0 to refuse a closed object.
     */
    long hAsymmetricKey()
    {
        return  null == keyHelper ? 0 : keyHelper.hKey();
    }

    Utils.AlgorithmVO algorithmVO()
    {
        return  algorithmVO;
    }

    /**
     * Requires a prior init, because keyHelper is null until then and again after close.
     */
    void updateKMKeyVersion() throws WCSPException
    {
        keyHelper.update();
    }

    @Override
    public void close()
    {
        if (null != keyHelper)
        {
            keyHelper.close();
            keyHelper = null;
        }
        super.close();
    }

    private KeyHelper keyHelper = null;
    private Utils.AlgorithmVO algorithmVO = null;
    private PublicKey publicKey = null;
    private PrivateKey privateKey = null;
}
