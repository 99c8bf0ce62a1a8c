package cn.com.brineza.wcspsdk.impl.co;

import cn.com.brineza.wcspsdk.InvalidKeyException;
import cn.com.brineza.wcspsdk.InvalidParameterException;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.co.Decryptor;
import cn.com.brineza.wcspsdk.baseservice.co.SecretKey;
import cn.com.brineza.wcspsdk.impl.base.WCSPCO;

public class SymmDecryptorImpl extends SymmCipherImpl implements Decryptor
{
    public byte[] update(byte[] input) throws WCSPException
    {
        if (null == input ||
                input.length < 1)
        {
            throw new IllegalArgumentException("Argument \"input\" is null");
        }
        if (0 == hContext)
        {
            throw new IllegalStateException("Decryptor object has been finished");
        }
        byte[][] pData = new byte[][] { null };
        WCSPCO.WCSP_CO_SymmDecryptUpdate(hContext, input, pData);
        updated += input.length;
        return pData[0];
    }

    public byte[] doFinal() throws WCSPException
    {
        if (updated < 1)
        {
            throw new IllegalArgumentException("Argument \"input\" is null");
        }
        if (0 == hContext)
        {
            throw new IllegalStateException("Decryptor object has been finished");
        }
        byte[][] pData = new byte[][] { null };
        try
        {
            WCSPCO.WCSP_CO_SymmDecryptFinal(hContext, pData);
        }
        finally
        {
            updated = 0;
            hContext = 0;
        }
        return pData[0];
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
            throw new IllegalStateException("Decryptor object has been finished");
        }
        byte[][] pData = new byte[][] { null };
        try
        {
            WCSPCO.WCSP_CO_SymmDecryptFinal(hContext, input, pData);
        }
        finally
        {
            updated = 0;
            hContext = 0;
        }
        return pData[0];
    }

    public void reset() throws WCSPException
    {
        if (0 == hSecretKey())
        {
            throw new IllegalStateException("Decryptor object has been finalized");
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
        WCSPCO.WCSP_CO_SymmDecryptInit(hSecretKey(), iv(), paddingType(), phContext);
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

    SymmDecryptorImpl(String padding, String mode, String algorithm, COServiceImpl service)
    {
        super(padding, mode, algorithm, service);
    }

    @Override
    void init(SecretKey secretKey, byte[] iv) throws InvalidParameterException, InvalidKeyException, WCSPException
    {
        super.init(secretKey, iv);
        long[] phContext = new long[] { 0 };
        WCSPCO.WCSP_CO_SymmDecryptInit(hSecretKey(), iv(), paddingType(), (phContext));
        hContext = phContext[0];
        updated = 0;
    }

    private long hContext = 0;
    private long updated = 0;
}
