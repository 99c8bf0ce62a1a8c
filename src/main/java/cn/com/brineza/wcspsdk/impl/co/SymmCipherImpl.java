/*
 * Holds the secret key, IV, padding and mode for a symmetric cipher and turns them into a native
 * key handle and a padding code. The constructor fixes mode and padding. init maps the padding,
 * validates algorithm, mode, IV length and key algorithm, then takes a handle either straight from
 * a SecretKeyImpl or from the key manager for a KMInternalKey. Subclasses read hSecretKey() and
 * paddingType(), and close releases only handles this class obtained itself.
 */
package cn.com.brineza.wcspsdk.impl.co;

import cn.com.brineza.wcspsdk.InvalidKeyException;
import cn.com.brineza.wcspsdk.InvalidParameterException;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.co.SecretKey;
import cn.com.brineza.wcspsdk.impl.base.WCSPCO;
import cn.com.brineza.wcspsdk.impl.km.KMInternalKey;

abstract class SymmCipherImpl extends COObjectImpl
{
    public SecretKey key()
    {
        return secretKey;
    }

    public byte[] iv()
    {
        return  iv;
    }

    public String padding()
    {
        return  padding;
    }

    public String mode()
    {
        return  mode;
    }

    SymmCipherImpl(String padding, String mode, String algorithm, COServiceImpl service)
    {
        super(algorithm, service);
        // Mode and padding are final and are checked only for null or empty here; their actual
        // values are validated later, in init.
        if (null == mode || mode.isEmpty() ||
                null == padding || padding.isEmpty())
        {
            throw new IllegalArgumentException("Argument \"mode\" or \"padding\" is null");
        }
        this.padding = padding;
        this.mode = mode;
    }

    void init(SecretKey secretKey, byte[] iv) throws InvalidParameterException, InvalidKeyException, WCSPException
    {
        if (null == secretKey ||
                null == iv)
        {
            throw new IllegalArgumentException("Argument \"secretKey\" or \"iv\" is null");
        }

        // Only two padding names are accepted, compared case-sensitively: NoPadding maps to 0 and
        // PKCS7Padding to 1, and anything else fails before any key handle is taken.
        switch (padding)
        {
        case "NoPadding":
            paddingType = 0;
            break;
        case "PKCS7Padding":
            paddingType = 1;
            break;
        default:
            throw new InvalidParameterException("Invalid padding: " + padding);
        }

        if (secretKey instanceof SecretKeyImpl)
        {
            // Here the key object's own handle is used; the key object keeps ownership, so close
            // must not close it.
            getAlgorithmId(secretKey, iv);
            hSecretKey = ((SecretKeyImpl) secretKey).handle();
        }
        else if (secretKey instanceof KMInternalKey)
        {
            // KM keys pass a separate check that expects key algorithm SM4 instead of a
            // mode-specific name. A handle is then requested from the key manager by name-type id,
            // name and version, and that handle belongs to this object.
            getAlgorithmId((KMInternalKey) secretKey, iv);
            long[] phSecretKey = new long[] { 0 };
            WCSPCO.WCSP_CO_GetSecretKeyHandleFromKM(service().handle(), ((KMInternalKey) secretKey).nameTypeId(),
                    secretKey.name(), ((KMInternalKey) secretKey).version(), phSecretKey);
            hSecretKey = phSecretKey[0];
        }
        else
        {
            throw new InvalidKeyException("Invalid secretKey object");
        }

        // Key and IV are stored only after validation and handle lookup succeed; the IV array is
        // kept as passed, not copied.
        this.secretKey = secretKey;
        this.iv = iv;
    }

    long hSecretKey()
    {
        return  hSecretKey;
    }

    int paddingType()
    {
        return  paddingType;
    }

    public void close()
    {
        if (0 != hSecretKey)
        {
            try
            {
                // Skips SecretKeyImpl handles, which stay owned by the key object; errors on
                // closing are swallowed and the field is zeroed regardless.
                if (!(secretKey instanceof SecretKeyImpl))
                {
                    WCSPCO.WCSP_CO_CloseKeyHandle(hSecretKey);
                }
            }
            catch (Exception ignored)
            {
            }
            hSecretKey = 0;
        }
        super.close();
    }

    /**
     * Only SM4 is accepted. ECB needs an empty IV and key algorithm SM4_ECB. CBC needs an IV
     * length equal to the key's length, so a key of length 16 needs a 16-element IV, plus key
     * algorithm SM4_CBC. Any other mode or algorithm throws InvalidParameterException.
     */
    private int getAlgorithmId(SecretKey secretKey, byte[] iv) throws InvalidParameterException, InvalidKeyException
    {
        int algorithmId;

        switch (algorithm())
        {
            case "SM4":
                switch (mode)
                {
                    case "ECB":
                        algorithmId = 1025;
                        if (0 < iv.length)
                        {
                            throw new InvalidKeyException("Invalid iv");
                        }
                        switch (secretKey.algorithm())
                        {
                            case "SM4_ECB":
                                break;
                            default:
                                throw new InvalidKeyException("Invalid secretKey algorithm: " + secretKey.algorithm());
                        }
                        break;
                    case "CBC":
                        algorithmId = 1026;
                        if (secretKey.length() != iv.length)
                        {
                            throw new InvalidKeyException("Invalid iv");
                        }
                        switch (secretKey.algorithm())
                        {
                            case "SM4_CBC":
                                break;
                            default:
                                throw new InvalidKeyException("Invalid secretKey algorithm: " + secretKey.algorithm());
                        }
                        break;
                    default:
                        throw new InvalidParameterException("Invalid mode: " + mode);
                }
                break;
            default:
                throw new InvalidParameterException("Invalid algorithm: " + algorithm());
        }

        return  algorithmId;
    }

    /**
     * Same mode and IV rules as the overload above, but the key's own algorithm must be plain SM4,
     * checked after the mode switch.
     */
    private int getAlgorithmId(KMInternalKey secretKey, byte[] iv) throws InvalidParameterException, InvalidKeyException
    {
        int algorithmId;

        switch (algorithm())
        {
            case "SM4":
                switch (mode)
                {
                    case "ECB":
                        algorithmId = 1025;
                        if (0 < iv.length)
                        {
                            throw new InvalidKeyException("Invalid iv");
                        }
                        break;
                    case "CBC":
                        algorithmId = 1026;
                        if (((SecretKey) secretKey).length() != iv.length)
                        {
                            throw new InvalidKeyException("Invalid iv");
                        }
                        break;
                    default:
                        throw new InvalidParameterException("Invalid mode: " + mode);
                }
                switch (secretKey.algorithm())
                {
                    case "SM4":
                        break;
                    default:
                        throw new InvalidKeyException("Invalid secretKey algorithm: " + secretKey.algorithm());
                }
                break;
            default:
                throw new InvalidParameterException("Invalid algorithm: " + algorithm());
        }

        return  algorithmId;
    }

    private long hSecretKey = 0;
    private SecretKey secretKey = null;
    private byte[] iv = null;
    /**
     * Set by init from padding; 0 until then.
     */
    private int paddingType = 0;
    private final String padding;
    private final  String mode;
}
