/*
 * Computes a MAC in stages over a native context opened from the key handle that MacBaseImpl
 * resolves. init opens the context, update feeds slices with no output, doFinal returns the MAC
 * bytes and drops the context, and reset reuses the context or opens another. These methods share
 * the context handle, where zero means none is open, and the count of bytes fed.
 */
package cn.com.brineza.wcspsdk.impl.co;

import cn.com.brineza.wcspsdk.InvalidKeyException;
import cn.com.brineza.wcspsdk.InvalidParameterException;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.co.AlgorithmParameterSpec;
import cn.com.brineza.wcspsdk.baseservice.co.Mac;
import cn.com.brineza.wcspsdk.baseservice.co.SecretKey;
import cn.com.brineza.wcspsdk.impl.base.WCSPCO;

import java.util.Arrays;

public class MacImpl extends MacBaseImpl implements Mac {
    /**
     * Validates the slice: a null or empty array throws, and a negative offset is taken from the
     * end, so -2 on a 6-byte array becomes 4 with at most 2 bytes allowed. The bytes go to the
     * native update and the length is added to the fed count.
     */
    @Override
    public void update(byte[] input, int offset, int length) throws WCSPException {
        if (null == input || input.length < 1) {
            throw new IllegalArgumentException("Argument \"input\" is null");
        } else {
            if (offset < 0) {
                offset += input.length;
            }
            if (offset < 0 || length < 1 || offset + length > input.length) {
                throw new IllegalArgumentException("Argument \"offset\" or \"length\" is illegal");
            }
        }
        if (0L == hContext) {
            throw new IllegalStateException("Mac object has not been initialized");
        }
        // When needTrunc says so, the slice is copied into its own array and fed from index 0.
        if (needTrunc(input.length, length)) {
            input = Arrays.copyOfRange(input, offset, offset + length);
            offset = 0;
        }
        WCSPCO.WCSP_CO_MacUpdate(hContext, input, offset, length);
        updated += length;
    }

    /**
     * Throws when nothing has been fed, then finishes on empty input. The handle and count are
     * cleared in finally even if the native call fails, so reset() is needed before further use.
     */
    @Override
    public byte[] doFinal() throws WCSPException {
        if (updated < 1) {
            throw new IllegalArgumentException("Argument \"input\" is null");
        }
        if (0L == hContext) {
            throw new IllegalStateException("Mac object has not been initialized");
        }
        byte[][] pMacData = new byte[][] {null};
        try {
            WCSPCO.WCSP_CO_MacFinal(hContext, new byte[0], 0, 0, pMacData);
        } finally {
            updated = 0x00L;
            hContext = 0L;
        }
        return pMacData[0];
    }

    /**
     * Takes the final slice directly, so a MAC over a single buffer needs no update call.
     */
    @Override
    public byte[] doFinal(byte[] input, int offset, int length) throws WCSPException {
        if (null == input || input.length < 1) {
            throw new IllegalArgumentException("Argument \"input\" is null");
        } else {
            if (offset < 0) {
                offset += input.length;
            }
            if (offset < 0 || length < 1 || offset + length > input.length) {
                throw new IllegalArgumentException("Argument \"offset\" or \"length\" is illegal");
            }
        }
        if (0L == hContext) {
            throw new IllegalStateException("Mac object has not been initialized");
        }
        if (needTrunc(input.length, length)) {
            input = Arrays.copyOfRange(input, offset, offset + length);
            offset = 0;
        }
        byte[][] pMacData = new byte[][] {null};
        try {
            WCSPCO.WCSP_CO_MacFinal(hContext, input, offset, length, pMacData);
        } finally {
            updated = 0x00L;
            hContext = 0L;
        }
        return pMacData[0];
    }

    /**
     * An open context that has not been fed is kept, and the method returns early. A fed context
     * is freed, with its fields cleared even if freeing fails, and a new one is opened. After
     * doFinal, the new context is opened directly.
     */
    @Override
    public void reset() throws WCSPException {
        if (0L != hContext) {
            if (updated < 1) {
                updated = 0x00L;
                return;
            }
            try {
                WCSPCO.WCSP_CO_FreeContext(hContext);
            } finally {
                updated = 0x00L;
                hContext = 0L;
            }
        }

        // Uses the same key handle and algorithm value recorded by init, and refreshes the key
        // version if it is still unknown.
        long[] phContext = new long[] {0L};
        WCSPCO.WCSP_CO_MacInit(hSecretKey(), algorithmVO(), phContext);
        hContext = phContext[0];
        updated = 0x00L;
        updateKMKeyVersion();
    }

    /**
     * A failure freeing the context is swallowed, so super.close() still closes the key handle.
     */
    @Override
    public void close() {
        if (0L != hContext) {
            try {
                WCSPCO.WCSP_CO_FreeContext(hContext);
            } catch (Exception ignore) {
            }
            updated = 0x00L;
            hContext = 0L;
        }
        super.close();
    }

    MacImpl(String algorithm, COServiceImpl coService) {
        super(algorithm, coService);
    }

    /**
     * The key must be resolved by super.init before the context can be opened from hSecretKey().
     */
    @Override
    void init(SecretKey secretKey, AlgorithmParameterSpec parameter) throws InvalidParameterException, InvalidKeyException, WCSPException {
        super.init(secretKey, parameter);
        long[] phContext = new long[] {0L};
        WCSPCO.WCSP_CO_MacInit(hSecretKey(), algorithmVO(), phContext);
        hContext = phContext[0];
        updated = 0x00L;
        updateKMKeyVersion();
    }

    private long hContext = 0L;

    /**
     * Bytes fed since the context opened; doFinal() and reset() test whether it is below 1.
     */
    private long updated = 0L;
}
