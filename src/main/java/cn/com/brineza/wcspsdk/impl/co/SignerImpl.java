/*
 * Streams data into a native signing context and returns the signature. init runs the base key
 * setup and then opens a context from the key handle and algorithm value object. update feeds
 * slices, doFinal produces the signature and zeroes the context field, and reset opens a fresh
 * context from the same key. hContext is the state all methods share: 0 means no open context, and
 * updated counts the bytes fed since the context was opened.
 */
package cn.com.brineza.wcspsdk.impl.co;

import cn.com.brineza.wcspsdk.InvalidKeyException;
import cn.com.brineza.wcspsdk.InvalidParameterException;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.co.AlgorithmParameterSpec;
import cn.com.brineza.wcspsdk.baseservice.co.PrivateKey;
import cn.com.brineza.wcspsdk.baseservice.co.Signer;
import cn.com.brineza.wcspsdk.impl.base.WCSPCO;

public class SignerImpl extends SignatureImpl implements Signer
{
    public void update(byte[] input, int offset, int length) throws WCSPException
    {
        if (null == input ||
                input.length < 1)
        {
            throw new IllegalArgumentException("Argument \"input\" is null");
        }
        // A negative offset counts back from the end: with a 10-byte input, offset -4 becomes 6,
        // and length 4 then ends exactly at 10.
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
            throw new IllegalStateException("Sign object has been finished");
        }
        WCSPCO.WCSP_CO_SignUpdate(hContext, input, offset, length);
        updated += length;
    }

    public byte[] doFinal() throws WCSPException
    {
        // Refuses to finish when no bytes were fed through update since the context opened.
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
            // Passes an empty slice, so the final step adds no data beyond what update supplied.
            WCSPCO.WCSP_CO_SignFinal(hContext, new byte[0], 0, 0, pSignature);
        }
        finally
        {
            // The context field and counter are cleared even when the native call throws, so any
            // further update or doFinal fails until reset opens a new context.
            updated = 0;
            hContext = 0;
        }
        return pSignature[0];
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
            throw new IllegalStateException("Sign object has been finished");
        }
        byte[][] pSignature = new byte[][] { null };
        try
        {
            WCSPCO.WCSP_CO_SignFinal(hContext, input, offset, length, pSignature);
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
        if (0 == hAsymmetricKey())
        {
            throw new IllegalStateException("Sign object has been finalized");
        }
        // An open context that has received no data is already fresh, so it is kept and no new one
        // is opened.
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
        // Reopens with the same key handle and algorithm value object that init used, then calls
        // updateKMKeyVersion as init does.
        WCSPCO.WCSP_CO_SignInit(hAsymmetricKey(), algorithmVO(), phContext);
        hContext = phContext[0];
        updated = 0;
        updateKMKeyVersion();
    }

    public void close()
    {
        if (0 != hContext)
        {
            // Exceptions from freeing are swallowed so close goes on to release the key helper in
            // super.close.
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
    void init(PrivateKey privateKey, AlgorithmParameterSpec parameter) throws InvalidParameterException, InvalidKeyException, WCSPException
    {
        super.init(privateKey, parameter);
        long[] phContext = new long[] { 0 };
        WCSPCO.WCSP_CO_SignInit(hAsymmetricKey(), algorithmVO(), (phContext));
        hContext = phContext[0];
        updated = 0;
        updateKMKeyVersion();
    }

    private long hContext = 0;
    private long updated = 0;
}
