/*
 * Decrypts streamed data through a native symmetric decryption context. init runs the CipherImpl
 * setup, then opens a context from hCipherKey() and algorithmVO(). update passes each slice and
 * returns the output the native call produced, doFinal returns the last output and zeroes the
 * context field, and reset reopens a context on the same key. hContext and updated are the shared
 * state: a 0 context means finished, and updated counts the input bytes since the context was
 * opened.
 */
package cn.com.brineza.wcspsdk.impl.co;

import cn.com.brineza.wcspsdk.InvalidKeyException;
import cn.com.brineza.wcspsdk.InvalidParameterException;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.co.AlgorithmParameterSpec;
import cn.com.brineza.wcspsdk.baseservice.co.Decryptor;
import cn.com.brineza.wcspsdk.baseservice.co.SecretKey;
import cn.com.brineza.wcspsdk.impl.base.WCSPCO;

public class SymmDecryptorImpl extends CipherImpl implements Decryptor
{
    public byte[] update(byte[] input, int offset, int length) throws WCSPException
    {
        if (null == input ||
                input.length < 1)
        {
            throw new IllegalArgumentException("Argument \"input\" is null");
        }
        if (offset < 0)
        {
            offset += input.length;
        }
        if (offset < 0 || length < 1 || offset + length > input.length)
        {
            throw new IllegalArgumentException("Argument \"offset\" or \"length\" is illegal");
        }
        if (0 == hContext)
        {
            throw new IllegalStateException("Decryptor object has been finished");
        }
        byte[][] pData = new byte[][] { null };
        // The native call fills pData[0], which is returned as is; updated grows by the input
        // length, not by the output size.
        WCSPCO.WCSP_CO_SymmDecryptUpdate(hContext, input, offset, length, pData);
        updated += length;
        return pData[0];
    }

    public byte[] doFinal() throws WCSPException
    {
        // The no-argument finish needs at least one update since the context opened; with none it
        // throws even though the context is open.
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
            WCSPCO.WCSP_CO_SymmDecryptFinal(hContext, new byte[0], 0, 0, pData);
        }
        finally
        {
            // Cleared in finally so a failed final step also leaves the object finished; reset is
            // then needed before further use.
            updated = 0;
            hContext = 0;
        }
        return pData[0];
    }

    public byte[] doFinal(byte[] input, int offset, int length) throws WCSPException
    {
        if (null == input ||
                input.length < 1)
        {
            throw new IllegalArgumentException("Argument \"input\" is null");
        }
        if (offset < 0)
        {
            offset += input.length;
        }
        if (offset < 0 || length < 1 || offset + length > input.length)
        {
            throw new IllegalArgumentException("Argument \"offset\" or \"length\" is illegal");
        }
        if (0 == hContext)
        {
            throw new IllegalStateException("Decryptor object has been finished");
        }
        byte[][] pData = new byte[][] { null };
        try
        {
            WCSPCO.WCSP_CO_SymmDecryptFinal(hContext, input, offset, length, pData);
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
        // A zero key handle is treated as a finalized object and rejected.
        if (0 == hCipherKey())
        {
            throw new IllegalStateException("Decryptor object has been finalized");
        }
        if (0 != hContext)
        {
            // An open, unused context is kept as is, so repeated reset calls open nothing new.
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
        WCSPCO.WCSP_CO_SymmDecryptInit(hCipherKey(), algorithmVO(), phContext);
        hContext = phContext[0];
        updated = 0;
        updateKMKeyVersion();
    }

    public void close()
    {
        if (0 != hContext)
        {
            // Freeing errors are ignored so super.close still runs.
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

    SymmDecryptorImpl(String algorithm, COServiceImpl service)
    {
        super(algorithm, service);
    }

    @Override
    void init(SecretKey secretKey, AlgorithmParameterSpec parameter) throws InvalidParameterException, InvalidKeyException, WCSPException
    {
        super.init(secretKey, parameter);
        long[] phContext = new long[] { 0 };
        // The context is opened only after super.init succeeds; if that throws, hContext keeps its
        // previous value.
        WCSPCO.WCSP_CO_SymmDecryptInit(hCipherKey(), algorithmVO(), (phContext));
        hContext = phContext[0];
        updated = 0;
        updateKMKeyVersion();
    }

    private long hContext = 0;
    private long updated = 0;
}
