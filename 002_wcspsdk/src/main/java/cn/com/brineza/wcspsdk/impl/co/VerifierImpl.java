/*
 * Streams data into a native signature verification context and reports whether a signature
 * matches. init opens the context from the public key handle held by the base class, update feeds
 * chunks and counts the bytes, and either doFinal runs the native final check and then clears
 * hContext. After that, update and doFinal throw IllegalStateException until reset opens a new
 * context. close frees any open context before the base class closes.
 */
package cn.com.brineza.wcspsdk.impl.co;

import cn.com.brineza.wcspsdk.InvalidKeyException;
import cn.com.brineza.wcspsdk.InvalidParameterException;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.co.PublicKey;
import cn.com.brineza.wcspsdk.baseservice.co.Verifier;
import cn.com.brineza.wcspsdk.impl.base.WCSPCO;

public class VerifierImpl extends SignatureImpl implements Verifier {
    /**
     * Native verification context handle. Zero means none is open: before init, or after doFinal,
     * reset's teardown or close.
     */
    private long hContext = 0L;
    /**
     * Bytes fed through update since the context was opened. doFinal(signature) needs at least
     * one, and reset treats zero as an untouched context.
     */
    private long updated = 0L;

    @Override
    public void update(byte[] input) throws WCSPException {
        if (null == input || input.length < 1) {
            throw new IllegalArgumentException("Argument \"input\" is null");
        }
        if (0L == hContext) {
            throw new IllegalStateException("Verify object has been finished");
        }
        WCSPCO.WCSP_CO_VerifyUpdate(hContext, input);
        updated += input.length;
    }

    @Override
    public boolean doFinal(byte[] signature) throws WCSPException {
        // With no trailing input, at least one earlier update is required, so a verification over
        // no data is rejected.
        if (updated < 1L || null == signature || signature.length < 1) {
            throw new IllegalArgumentException("Argument \"input\" or \"signature\" is null");
        }
        if (0L == hContext) {
            throw new IllegalStateException("Verify object has been finished");
        }
        // Single-slot out-parameter the native call writes the verdict into; only the value 1
        // counts as a match.
        int[] pResult = new int[1];
        try {
            WCSPCO.WCSP_CO_VerifyFinal(hContext, new byte[0], signature, pResult);
        } finally {
            updated = 0L;
            hContext = 0L;
        }
        return 1 == pResult[0];
    }

    @Override
    public boolean doFinal(byte[] input, byte[] signature) throws WCSPException {
        if (null == input || input.length < 1 || null == signature || signature.length < 1) {
            throw new IllegalArgumentException("Argument \"input\" or \"signature\" is null");
        }
        if (0L == hContext) {
            throw new IllegalStateException("Verify object has been finished");
        }
        int[] pResult = new int[1];
        try {
            WCSPCO.WCSP_CO_VerifyFinal(hContext, input, signature, pResult);
        } finally {
            updated = 0L;
            hContext = 0L;
        }
        return 1 == pResult[0];
    }

    @Override
    public void reset() throws WCSPException {
        if (0L == hPublicKey()) {
            throw new IllegalStateException("Verify object has been finalized");
        }
        if (0L != hContext) {
            // A context that has taken no data is reused as it is, with nothing to discard.
            if (updated < 1L) {
                return;
            }
            try {
                // A context holding data is ended by a final call with no input and a zero-filled
                // signature of the expected length, and its verdict is dropped.
                WCSPCO.WCSP_CO_VerifyFinal(hContext, new byte[0], new byte[getSignatureLength()], new int[1]);
            } finally {
                updated = 0L;
                hContext = 0L;
            }
        }
        long[] phContext = new long[1];
        WCSPCO.WCSP_CO_VerifyInit(hPublicKey(), phContext);
        hContext = phContext[0];
        updated = 0L;
    }

    @Override
    public void close() {
        if (0L != hContext) {
            // Errors from freeing are swallowed, so close always clears the fields and reaches the
            // base class.
            try {
                WCSPCO.WCSP_CO_FreeContext(hContext);
            } catch (Exception e) {
            }
            updated = 0L;
            hContext = 0L;
        }
        super.close();
    }

    VerifierImpl(String algorithm, COServiceImpl coService) {
        super(algorithm, coService);
    }

    /**
     * 初始化
     */
    @Override
    void init(PublicKey publicKey) throws InvalidParameterException, InvalidKeyException, WCSPException {
        super.init(publicKey);

        long[] phContext = new long[1];
        // Opens the first context right after the base class stores the key, because update and
        // doFinal depend on it.
        WCSPCO.WCSP_CO_VerifyInit(hPublicKey(), phContext);
        hContext = phContext[0];
        updated = 0L;
    }
}
