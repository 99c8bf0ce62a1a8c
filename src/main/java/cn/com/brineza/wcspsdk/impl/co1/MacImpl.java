/*
 * Streaming MAC over a native context. init() opens a context on the key's handle. update() feeds
 * chunks, and doFinal() ends the MAC and clears the context. reset() must be called before the
 * object can compute another MAC. The updated counter tracks how many bytes have gone in since the
 * context was opened, and doFinal() and reset() both depend on it.
 */
package cn.com.brineza.wcspsdk.impl.co1;

import cn.com.brineza.wcspsdk.InvalidKeyException;
import cn.com.brineza.wcspsdk.InvalidParameterException;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.co.AlgorithmParameterSpec;
import cn.com.brineza.wcspsdk.baseservice.co.Mac;
import cn.com.brineza.wcspsdk.baseservice.co.SecretKey;
import cn.com.brineza.wcspsdk.impl.base.Utils;
import cn.com.brineza.wcspsdk.impl.base.WCSPCO1;

import java.util.Arrays;

public class MacImpl extends MacBaseImpl implements Mac {

    @Override
    public void update(byte[] input, int offset, int length) throws WCSPException {
        if (null == input || input.length < 1)
            throw new IllegalArgumentException("Argument \"input\" is null");
        // A negative offset counts from the end of the input
        if (offset < 0) offset = input.length + offset;
        if (offset < 0 || length < 1 || offset + length > input.length)
            throw new IllegalArgumentException("Argument \"offset\" or \"length\" is illegal");
        if (0 == hContext)
            throw new IllegalStateException("Mac object has not been initialized");
        // Only a sub-range is copied; a full-array call passes the caller's array straight to
        // native code.
        if (0 != offset || input.length != length)
            input = Arrays.copyOfRange(input, offset, offset + length);
        WCSPCO1.WCSP_CO1_MacUpdate(hContext, input);
        // Counts bytes fed, which lets doFinal() refuse an empty MAC and lets reset() keep an
        // unused context.
        updated += length;
    }

    @Override
    public byte[] doFinal() throws WCSPException {
        if (updated < 1)
            throw new IllegalArgumentException("Argument \"input\" is null");
        if (0 == hContext)
            throw new IllegalStateException("Mac object has not been initialized");
        byte[][] pMacData = new byte[1][];
        try {
            WCSPCO1.WCSP_CO1_MacFinal(hContext, new byte[0], pMacData);
        } finally {
            updated = 0;
            hContext = 0;
        }
        return pMacData[0];
    }

    @Override
    public byte[] doFinal(byte[] input, int offset, int length) throws WCSPException {
        if (null == input || input.length < 1)
            throw new IllegalArgumentException("Argument \"input\" is null");
        if (offset < 0) offset = input.length + offset;
        if (offset < 0 || length < 1 || offset + length > input.length)
            throw new IllegalArgumentException("Argument \"offset\" or \"length\" is illegal");
        if (0 == hContext)
            throw new IllegalStateException("Mac object has not been initialized");
        if (0 != offset || input.length != length)
            input = Arrays.copyOfRange(input, offset, offset + length);
        byte[][] pMacData = new byte[1][];
        try {
            WCSPCO1.WCSP_CO1_MacFinal(hContext, input, pMacData);
        } finally {
            updated = 0;
            hContext = 0;
        }
        return pMacData[0];
    }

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
                this.updated = 0;
                this.hContext = 0;
            }
        }
        long[] phContext = new long[]{0};
        WCSPCO1.WCSP_CO1_MacInit(hSecretKey(), algorithmVO().iv, Utils.getCO1PaddingType(algorithmVO()), phContext);
        this.hContext = phContext[0];
        this.updated = 0;
    }

    @Override
    public void close() {
        if (0 != hContext) {
            try {
                WCSPCO1.WCSP_CO1_FreeContext(hContext);
            } catch (Exception ignored) {
            }
            this.updated = 0;
            this.hContext = 0;
        }
        super.close();
    }

    MacImpl(String algorithm, COServiceImpl coService) {
        super(algorithm, coService);
    }

    @Override
    void init(SecretKey secretKey, AlgorithmParameterSpec parameter) throws InvalidParameterException, InvalidKeyException, WCSPException {
        super.init(secretKey, parameter);
        long[] phContext = new long[]{0};
        WCSPCO1.WCSP_CO1_MacInit(hSecretKey(), algorithmVO().iv, Utils.getCO1PaddingType(algorithmVO()), phContext);
        this.hContext = phContext[0];
        this.updated = 0;
    }

    /**
     * Zero means there is no open context; the object then needs init() or reset() before any
     * update().
     */
    private long hContext = 0;
    private long updated = 0;
}
