package cn.com.brineza.wcspsdk.impl.co;

import cn.com.brineza.wcspsdk.InvalidKeyException;
import cn.com.brineza.wcspsdk.InvalidParameterException;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.co.PrivateKey;
import cn.com.brineza.wcspsdk.baseservice.co.Signer;
import cn.com.brineza.wcspsdk.impl.base.WCSPCO;

public class SignerImpl extends SignatureImpl implements Signer
{
    public void update(byte[] input) throws WCSPException
    {
        if (null == input ||
                input.length < 1)
        {
            throw new IllegalArgumentException("Argument \"input\" is null");
        }
        if (0 == hContext)
        {
            throw new IllegalStateException("Sign object has been finished");
        }
        WCSPCO.WCSP_CO_SignUpdate(hContext, input);
        updated += input.length;
    }

    public byte[] doFinal() throws WCSPException
    {
        if (updated < 1)
        {
            throw new IllegalArgumentException("Argument \"input\" is null");
        }
        if (0 == hContext)
        {
            throw new IllegalStateException("Sign object has been finished");
        }
        byte[][] pSignature = new byte[][] { null };
        try
        {
            WCSPCO.WCSP_CO_SignFinal(hContext, new byte[0], pSignature);
        }
        finally
        {
            updated = 0;
            hContext = 0;
        }
        return pSignature[0];
    }

    public byte[] doFinal(byte[] input) throws WCSPException
    {
        if (null == input ||
                input.length < 1)
        {
            throw new IllegalArgumentException("Argument \"input\" is null");
        }
        if (0 == hContext)
        {
            throw new IllegalStateException("Sign object has been finished");
        }
        byte[][] pSignature = new byte[][] { null };
        try
        {
            WCSPCO.WCSP_CO_SignFinal(hContext, input, pSignature);
        }
        finally
        {
            updated = 0;
            hContext = 0;
        }
        return pSignature[0];
    }

    public void reset() throws WCSPException
    {
        if (0 == hPrivateKey())
        {
            throw new IllegalStateException("Sign object has been finalized");
        }
        if (0 != hContext)
        {
            if (updated < 1)
            {
                return;
            }
            try
            {
                WCSPCO.WCSP_CO_FreeContext(hContext);
            }
            finally
            {
                updated = 0;
                hContext = 0;
            }
        }
        long[] phContext = new long[] { 0 };
        WCSPCO.WCSP_CO_SignInit(hPrivateKey(), phContext);
        hContext = phContext[0];
        updated = 0;
    }

    public void close()
    {
        if (0 != hContext)
        {
            try
            {
                WCSPCO.WCSP_CO_FreeContext(hContext);
            }
            catch (Exception ignored)
            {
            }
            updated = 0;
            hContext = 0;
        }
        super.close();
    }

    SignerImpl(String algorithm, COServiceImpl service)
    {
        super(algorithm, service);
    }

    @Override
    void init(PrivateKey privateKey) throws InvalidParameterException, InvalidKeyException, WCSPException
    {
        super.init(privateKey);
        long[] phContext = new long[] { 0 };
        WCSPCO.WCSP_CO_SignInit(hPrivateKey(), (phContext));
        hContext = phContext[0];
        updated = 0;
    }

    private long hContext = 0;
    private long updated = 0;
}
