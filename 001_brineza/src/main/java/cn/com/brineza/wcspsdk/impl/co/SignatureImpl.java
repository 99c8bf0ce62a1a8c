package cn.com.brineza.wcspsdk.impl.co;

import cn.com.brineza.wcspsdk.InvalidKeyException;
import cn.com.brineza.wcspsdk.InvalidParameterException;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.co.Identifier;
import cn.com.brineza.wcspsdk.baseservice.co.Key;
import cn.com.brineza.wcspsdk.baseservice.co.PrivateKey;
import cn.com.brineza.wcspsdk.baseservice.co.PublicKey;
import cn.com.brineza.wcspsdk.baseservice.km.KMPrivateKey;
import cn.com.brineza.wcspsdk.baseservice.km.KMPublicKey;
import cn.com.brineza.wcspsdk.impl.base.WCSPCO;
import cn.com.brineza.wcspsdk.impl.jni.COServiceJNI;
import cn.com.brineza.wcspsdk.impl.jni.JNIUtils;

abstract class SignatureImpl extends COObjectImpl
{
    public int getSignatureLength()
    {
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

    void init(PublicKey publicKey) throws InvalidParameterException, InvalidKeyException, WCSPException
    {
        long[] phPublicKey;
        if (null == publicKey)
        {
            throw new IllegalArgumentException("Argument \"publicKey\" is null");
        }

        if (publicKey instanceof PublicKeyImpl)
        {
            getAlgorithmId(publicKey);
            hPublicKey = ((PublicKeyImpl) publicKey).handle();
        }
        else if (publicKey instanceof KMPublicKey)
        {
            getAlgorithmId(publicKey);
            phPublicKey = new long[] { 0 };
            JNIUtils.WCSP_LOG_D("WCSP_CO_GetPublicKeyHandleFromKms IN hCOService[{}{}] publicKeyId[{}]",
                    "0x", service().handle(), ((KMPublicKey) publicKey).keyId());
            JNIUtils.WCSP_CHECK("WCSP_CO_GetPublicKeyHandleFromKms",
                    COServiceJNI.wcsp_CO_GetPublicKeyHandleFromKms(service().handle(), ((KMPublicKey) publicKey).keyId(), phPublicKey));
            JNIUtils.WCSP_LOG_D("WCSP_CO_GetPublicKeyHandleFromKms OUT hPublicKey[{}{}]",
                    "0x", (phPublicKey[0]));
            hPublicKey = phPublicKey[0];
        }
        else if (publicKey instanceof Identifier)
        {
            int algorithmId = getAlgorithmId((Identifier) publicKey);
            phPublicKey = new long[] { 0 };
            JNIUtils.WCSP_LOG_D("wcsp_CO_GetPublicKeyHandleFromSM9IdByVersion IN hCOService[{}{}] algorithmId[{}{}] usage[{}] version[{}] identity[{}]",
                    "0x", service().handle(), "0x", algorithmId, 0, ((Identifier) publicKey).version(), ((Identifier) publicKey).identity());
            JNIUtils.WCSP_CHECK("wcsp_CO_GetPublicKeyHandleFromSM9IdByVersion",
                    COServiceJNI.wcsp_CO_GetPublicKeyHandleFromSM9IdByVersion(service().handle(), algorithmId,
                    0, ((Identifier) publicKey).version(), ((Identifier) publicKey).identity(), phPublicKey));
            JNIUtils.WCSP_LOG_D("wcsp_CO_GetPublicKeyHandleFromSM9IdByVersion OUT hPublicKey[{}{}]",
                    "0x", (phPublicKey[0]));
            hPublicKey = phPublicKey[0];
        }
        else
        {
            getAlgorithmId(publicKey);
            phPublicKey = new long[] { 0 };
            JNIUtils.WCSP_LOG_D("WCSP_CO_GetPublicKeyHandleFromData IN hCOService[{}{}] publicKeyData[{}]",
                    "0x", service().handle(), publicKey.getKeyData());
            JNIUtils.WCSP_CHECK("WCSP_CO_GetPublicKeyHandleFromData",
                    COServiceJNI.wcsp_CO_GetPublicKeyHandleFromData(service().handle(), publicKey.getKeyData(), phPublicKey));
            JNIUtils.WCSP_LOG_D("WCSP_CO_GetPublicKeyHandleFromData OUT hPublicKey[{}{}]",
                    "0x", (phPublicKey[0]));
            hPublicKey = phPublicKey[0];
        }

        this.publicKey = publicKey;
    }

    void init(PrivateKey privateKey) throws InvalidParameterException, InvalidKeyException, WCSPException
    {
        long[] phPrivateKey;
        if (null == privateKey)
        {
            throw new IllegalArgumentException("Argument \"privateKey\" is null");
        }

        if (privateKey instanceof PrivateKeyImpl)
        {
            getAlgorithmId(privateKey);
            hPrivateKey = ((PrivateKeyImpl) privateKey).handle();
        }
        else if (privateKey instanceof KMPrivateKey)
        {
            getAlgorithmId(privateKey);
            phPrivateKey = new long[] { 0 };
            JNIUtils.WCSP_LOG_D("WCSP_CO_GetPrivateKeyHandleFromKms IN hCOService[{}{}] privateKeyId[{}]",
                    "0x", service().handle(), ((KMPrivateKey) privateKey).keyId());
            JNIUtils.WCSP_CHECK("WCSP_CO_GetPrivateKeyHandleFromKms",
                    COServiceJNI.wcsp_CO_GetPrivateKeyHandleFromKms(service().handle(), ((KMPrivateKey) privateKey).keyId(), phPrivateKey));
            JNIUtils.WCSP_LOG_D("WCSP_CO_GetPrivateKeyHandleFromKms OUT hPrivateKey[{}{}]",
                    "0x", (phPrivateKey[0]));
            hPrivateKey = phPrivateKey[0];
        }
        else if (privateKey instanceof Identifier)
        {
            int algorithmId = getAlgorithmId((Identifier) privateKey);
            phPrivateKey = new long[] { 0 };
            JNIUtils.WCSP_LOG_D("wcsp_CO_GetPrivateKeyHandleFromSM9IdByVersion IN hCOService[{}{}] algorithmId[{}{}] usage[{}] version[{}] identity[{}]",
                    "0x", service().handle(), "0x", algorithmId, 0, ((Identifier) privateKey).version(), ((Identifier) privateKey).identity());
            JNIUtils.WCSP_CHECK("wcsp_CO_GetPrivateKeyHandleFromSM9IdByVersion",
                    COServiceJNI.wcsp_CO_GetPrivateKeyHandleFromSM9IdByVersion(service().handle(), algorithmId,
                            0, ((Identifier) privateKey).version(), ((Identifier) privateKey).identity(), phPrivateKey));
            JNIUtils.WCSP_LOG_D("wcsp_CO_GetPrivateKeyHandleFromSM9IdByVersion OUT hPrivateKey[{}{}]",
                    "0x", (phPrivateKey[0]));
            hPrivateKey = phPrivateKey[0];
        }
        else
        {
            throw new InvalidKeyException("Invalid privateKey object");
        }

        this.privateKey = privateKey;
    }

    long hPublicKey()
    {
        return  hPublicKey;
    }

    long hPrivateKey()
    {
        return  hPrivateKey;
    }

    void close()
    {
        if (0 != hPublicKey)
        {
            try
            {
                if (!(publicKey instanceof PublicKeyImpl))
                {
                    WCSPCO.WCSP_CO_CloseHandle(hPublicKey);
                }
            }
            catch (Exception ignored)
            {
            }
            hPublicKey = 0;
        }
        if (0 != hPrivateKey)
        {
            try
            {
                if (!(privateKey instanceof PrivateKeyImpl))
                {
                    WCSPCO.WCSP_CO_CloseHandle(hPrivateKey);
                }
            }
            catch (Exception ignored)
            {
            }
            hPrivateKey = 0;
        }
        super.close();
    }

    private int getAlgorithmId(Key key) throws InvalidParameterException, InvalidKeyException
    {
        int algorithmId;

        switch (algorithm())
        {
            case "SM2_SIGN":
            case "SM3_SM2_SIGN":
                algorithmId = 131584;
                switch (key.algorithm())
                {
                    case "SM2":
                        switch (key.usage())
                        {
                            case "SIGN":
                                break;
                            default:
                                throw new InvalidKeyException("Invalid key usage: " + key.usage());
                        }
                        break;
                    default:
                        throw new InvalidKeyException("Invalid key algorithm: " + key.algorithm());
                }
                break;
            default:
                throw new InvalidParameterException("Invalid algorithm: " + algorithm());
        }

        return  algorithmId;
    }

    private int getAlgorithmId(Identifier key) throws InvalidParameterException, InvalidKeyException
    {
        int algorithmId;

        switch (algorithm())
        {
            case "SM9_SIGN":
            case "SM3_SM9_SIGN":
                algorithmId = 262656;
                switch (key.algorithm())
                {
                    case "SM9":
                        switch (key.usage())
                        {
                            case "SIGN":
                                break;
                            default:
                                throw new InvalidKeyException("Invalid key usage: " + key.usage());
                        }
                        break;
                    default:
                        throw new InvalidKeyException("Invalid key algorithm: " + key.algorithm());
                }
                break;
            default:
                throw new InvalidParameterException("Invalid algorithm: " + algorithm());
        }

        return  algorithmId;
    }

    private long hPublicKey = 0;
    private long hPrivateKey = 0;
    private PublicKey publicKey = null;
    private PrivateKey privateKey = null;
}
