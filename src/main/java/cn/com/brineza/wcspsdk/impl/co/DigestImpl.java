/*
 * Computes a digest through a native context handle kept in hContext. init runs the base init to
 * get a descriptor and then opens the context. update feeds slices into it, and either doFinal
 * finishes the digest and drops the handle. After doFinal, update and doFinal refuse to run until
 * reset opens a new context. close frees any open context.
 */
package cn.com.brineza.wcspsdk.impl.co;

import cn.com.brineza.wcspsdk.InvalidParameterException;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.co.AlgorithmParameterSpec;
import cn.com.brineza.wcspsdk.baseservice.co.Digest;
import cn.com.brineza.wcspsdk.impl.base.WCSPCO;

import java.util.Arrays;

public class DigestImpl extends DigestBaseImpl implements Digest {

    /**
     * 0 means no open context. This is the state after construction, after either doFinal, after a
     * failed free in reset, and after close.
     */
    private long hContext = 0;
    /**
     * Becomes nonzero once update has fed data into the current context. doFinal() and reset both
     * branch on it.
     */
    private long updated = 0;

    @Override
    public void update(byte[] input, int offset, int length)
            throws WCSPException {
        if (null == input || input.length < 1) {
            throw new IllegalArgumentException("Argument \"input\" is null");
        }
        // A negative offset counts back from the end. With a 10-byte array, offset -3 becomes 7:
        // length 3 passes (7+3=10), and length 4 is rejected (11 > 10).
        if (offset < 0) {
            offset += input.length;
        }
        if (offset < 0 || length < 1 || offset + length > input.length) {
            throw new IllegalArgumentException(
                    "Argument \"offset\" or \"length\" is illegal");
        }
        if (0 == hContext) {
            throw new IllegalStateException(
                    "Digest object has not been initialized");
        }
        // When needTrunc returns true, the slice is copied into its own array and offset is set to
        // 0. The native call then receives exactly the requested bytes starting at index 0.
        if (needTrunc(input.length, length)) {
            input = Arrays.copyOfRange(input, offset, offset + length);
            offset = 0;
        }
        WCSPCO.WCSP_CO_DigestUpdate(hContext, input, offset, length);
        updated += input.length;
    }

    @Override
    public byte[] doFinal() throws WCSPException {
        // Finishing without a prior update is refused. This check runs before the handle check, so
        // an object that was never initialized also fails here with IllegalArgumentException.
        if (updated < 1) {
            throw new IllegalArgumentException("Argument \"input\" is null");
        }
        if (0 == hContext) {
            throw new IllegalStateException(
                    "Digest object has not been initialized");
        }
        byte[][] pDigestData = { null };
        try {
            // An empty array with length 0 finishes the digest over only the data that update
            // already fed.
            WCSPCO.WCSP_CO_DigestFinal(hContext, new byte[0], 0, 0, pDigestData);
        } finally {
            // The finally block clears the handle and the counter even when the native call
            // throws, so reset is needed before the object can be used again.
            updated = 0;
            hContext = 0;
        }
        return pDigestData[0];
    }

    @Override
    public byte[] doFinal(byte[] input, int offset, int length)
            throws WCSPException {
        if (null == input || input.length < 1) {
            throw new IllegalArgumentException("Argument \"input\" is null");
        }
        if (offset < 0) {
            offset += input.length;
        }
        // Same offset and slice rules as update. Here the final slice is hashed together with any
        // earlier updates, and no prior update is required.
        if (offset < 0 || length < 1 || offset + length > input.length) {
            throw new IllegalArgumentException(
                    "Argument \"offset\" or \"length\" is illegal");
        }
        if (0 == hContext) {
            throw new IllegalStateException(
                    "Digest object has not been initialized");
        }
        if (needTrunc(input.length, length)) {
            input = Arrays.copyOfRange(input, offset, offset + length);
            offset = 0;
        }
        byte[][] pDigestData = { null };
        try {
            WCSPCO.WCSP_CO_DigestFinal(hContext, input, offset, length,
                    pDigestData);
        } finally {
            updated = 0;
            hContext = 0;
        }
        return pDigestData[0];
    }

    @Override
    public void reset() throws WCSPException {
        // There are three cases. With no handle (after doFinal or close), a new context is opened.
        // With a handle but nothing fed, the handle is kept and the method returns. With a handle
        // that has data, the handle is freed and then replaced.
        if (0 != hContext) {
            if (updated < 1) {
                updated = 0;
                return;
            }
            try {
                // If freeing fails, the handle and counter are still cleared and the exception
                // propagates, so no new context is opened.
                WCSPCO.WCSP_CO_FreeContext(hContext);
            } finally {
                updated = 0;
                hContext = 0;
            }
        }
        long[] phContext = { 0 };
        WCSPCO.WCSP_CO_DigestInit(service().handle(), algorithmVO(), phContext);
        hContext = phContext[0];
        updated = 0;
    }

    @Override
    public void close() {
        // Errors from freeing the context are swallowed, so close always goes on to super.close().
        if (0 != hContext) {
            try {
                WCSPCO.WCSP_CO_FreeContext(hContext);
            } catch (Exception ignore) {
            }
            updated = 0;
            hContext = 0;
        }
        super.close();
    }

    DigestImpl(String algorithm, COServiceImpl coService) {
        super(algorithm, coService);
    }

    @Override
    void init(AlgorithmParameterSpec parameter) throws InvalidParameterException, WCSPException {
        // The base init must run first, because DigestInit reads the descriptor that it sets.
        super.init(parameter);
        long[] phContext = { 0 };
        WCSPCO.WCSP_CO_DigestInit(service().handle(), algorithmVO(), phContext);
        hContext = phContext[0];
        updated = 0;
    }
}
