/*
 * Signs data in a streaming way over the key handle that SignatureImpl resolves. init opens a
 * native sign context, update feeds slices of input into it, and either doFinal finishes it and
 * returns the signature. hContext and updated together track the session: a zero context means the
 * signer must be reset before reuse, and updated counts the bytes fed so far.
 */
package cn.com.brineza.wcspsdk.impl.co1;

import cn.com.brineza.wcspsdk.InvalidKeyException;
import cn.com.brineza.wcspsdk.InvalidParameterException;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.co.AlgorithmParameterSpec;
import cn.com.brineza.wcspsdk.baseservice.co.PrivateKey;
import cn.com.brineza.wcspsdk.baseservice.co.Signer;
import cn.com.brineza.wcspsdk.impl.base.WCSPCO1;

import java.util.Arrays;

public class SignerImpl extends SignatureImpl implements Signer {
    @Override
    public void update(byte[] data, int offset, int length) throws WCSPException {
        // A negative offset counts back from the end of the array: with 10 bytes and offset -4,
        // offset becomes 6 and length may be 1 to 4.
        if (null == data || data.length < 1)
            throw new IllegalArgumentException("Argument \"input\" is null");
        if (offset < 0) {
            offset += data.length;
        }
        if (offset < 0 || length < 1 || (offset + length) > data.length)
            throw new IllegalArgumentException("Argument \"offset\" or \"length\" is illegal");
        if (0 == hContext)
            throw new IllegalStateException("Signer object has not been initialized");

        // A copy is made only when the slice is not the whole array, since the native call takes a
        // full array.
        if (0 != offset || data.length != length)
            data = Arrays.copyOfRange(data, offset, offset + length);
        WCSPCO1.WCSP_CO1_SignUpdate(hContext, data);
        // The byte count lets doFinal() refuse to sign when nothing has been fed.
        updated += length;
    }

    @Override
    public byte[] doFinal() throws WCSPException {
        // Without an argument, at least one update must have come first.
        if (updated < 1) {
            throw new IllegalArgumentException("Argument \"input\" is null");
        }
        if (0 == hContext)
            throw new IllegalStateException("Signer object has not been initialized");

        final byte[][] pSignatureData = { null };
        try {
            // An empty array is passed as the final chunk because all input arrived through
            // update.
            WCSPCO1.WCSP_CO1_SignFinal(hContext, new byte[0], pSignatureData);
            return pSignatureData[0];
        } finally {
            updated = 0;
            hContext = 0;
        }
    }

    @Override
    public byte[] doFinal(byte[] data, int offset, int length) throws WCSPException {
        if (null == data || data.length < 1)
            throw new IllegalArgumentException("Argument \"input\" is null");
        if (offset < 0) {
            offset += data.length;
        }
        if (offset < 0 || length < 1 || (offset + length) > data.length)
            throw new IllegalArgumentException("Argument \"offset\" or \"length\" is illegal");
        if (0 == hContext)
            throw new IllegalStateException("Signer object has not been initialized");

        if (0 != offset || data.length != length)
            data = Arrays.copyOfRange(data, offset, offset + length);
        final byte[][] pSignatureData = {null};
        try {
            WCSPCO1.WCSP_CO1_SignFinal(hContext, data, pSignatureData);
            return pSignatureData[0];
        } finally {
            updated = 0;
            hContext = 0;
        }
    }

    /**
     * A context with nothing fed yet is already fresh and is kept; a used one is freed before a
     * new one is opened, and after doFinal, with no context, a new one is simply opened.
     */
    @Override
    public void reset() throws WCSPException {
        if (0 != hContext) {
            if (updated < 1) {
                updated = 0;
                return;
            }
            try {
                WCSPCO1.WCSP_CO1_FreeContext(hContext);
            } finally {
                updated = 0;
                hContext = 0;
            }
        }
        final long[] phContext = { 0 };
        WCSPCO1.WCSP_CO1_SignInit(hAsymmetricKey(), phContext);
        hContext = phContext[0];
        updated = 0;
    }

    @Override
    public void close() {
        // The sign context is freed before super.close releases the key handle it was opened on;
        // errors while freeing are ignored.
        if (0 != hContext) {
            try {
                WCSPCO1.WCSP_CO1_FreeContext(hContext);
            } catch (Exception e) {
                // nothing todo
            }
            updated = 0;
            hContext = 0;
        }
        super.close();
    }

    SignerImpl(String algorithm, COServiceImpl service) {
        super(algorithm, service);
    }

    /**
     * super.init must run first because it supplies the key handle the sign context is opened on.
     */
    void init(PrivateKey privateKey, AlgorithmParameterSpec parameter)
            throws InvalidParameterException, InvalidKeyException, WCSPException {
        super.init(privateKey, parameter);

        final long[] phContext = { 0 };
        WCSPCO1.WCSP_CO1_SignInit(hAsymmetricKey(), phContext);
        hContext = phContext[0];
        updated = 0;
    }

    /**
     * Zero means no open sign context.
     */
    private long hContext = 0;
    /**
     * Bytes fed through update since the context was opened.
     */
    private long updated = 0;
}
