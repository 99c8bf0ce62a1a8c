/*
 * Computes a digest through a native CO context. init opens the context, update streams bytes into
 * it and counts them, and either doFinal ends the computation and zeroes the handle. After doFinal
 * the object needs reset() before more input, because update and doFinal reject a zero handle.
 * close() frees any open context and ignores errors.
 */
package cn.com.brineza.wcspsdk.impl.co1;

import cn.com.brineza.wcspsdk.InvalidParameterException;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.co.AlgorithmParameterSpec;
import cn.com.brineza.wcspsdk.baseservice.co.Digest;
import cn.com.brineza.wcspsdk.impl.base.Utils;
import cn.com.brineza.wcspsdk.impl.base.WCSPCO1;
import cn.com.brineza.wcspsdk.impl.jni.COServiceJNI;
import cn.com.brineza.wcspsdk.impl.jni.JNIUtils;

import java.util.Arrays;

/**
 * Definition of class DigestImpl
 */
public class DigestImpl extends DigestBaseImpl implements Digest {

    @Override
    public void update(byte[] input, int offset, int length) throws WCSPException {

        // 参数检查
        if (null == input || input.length < 1)
            throw new IllegalArgumentException("Argument \"input\" is null");
        // Negative offsets count from the end: for 8 bytes of input, offset -3 starts at 5.
        if (offset < 0) offset += input.length;
        if (offset < 0 || length < 1 || offset + length > input.length)
            throw new IllegalArgumentException("Argument \"offset\" or \"length\" is illegal");
        // Fails once doFinal has run or close() has zeroed the handle, until reset() opens a new
        // context.
        if (0L == hContext)
            throw new IllegalStateException("Digest object has not been initialized");

        // 可能需要裁剪
        if (0 != offset || input.length != length) {
            // Copies only the requested slice because the native call takes a whole array; offset
            // is set to 0 to match the copy.
            input = Arrays.copyOfRange(input, offset, offset + length);
            offset = 0;
        }

        // CO服务 - 数字摘要计算（分步）
        Utils.WCSP_LOG_D("wcsp_CO_DigestUpdate IN hContext[{}{}] data[{}]", "0x", hContext, input);
        JNIUtils.WCSP_CHECK("wcsp_CO_DigestUpdate",
                COServiceJNI.wcsp_CO_DigestUpdate(hContext, input));

        // 累计
        updated += input.length;
    }

    /**
     * Requires at least one byte fed by update since the context opened; the native final call
     * gets an empty array as its last chunk.
     */
    @Override
    public byte[] doFinal() throws WCSPException {

        // 参数检查
        if (updated < 1)
            throw new IllegalArgumentException("Argument \"input\" is null");
        if (0L == hContext)
            throw new IllegalStateException("Digest object has not been initialized");

        // 输出缓冲区
        byte[][] pDigestData = new byte[][]{null};

        // CO服务 - 数字摘要计算（结束）
        Utils.WCSP_LOG_D("wcsp_CO_DigestFinal IN hContext[{}{}]", "0x", hContext);
        // The finally block zeroes both the counter and the handle whether or not the native call
        // succeeds, so a failed finish also needs reset().
        try {
            JNIUtils.WCSP_CHECK("wcsp_CO_DigestFinal",
                    COServiceJNI.wcsp_CO_DigestFinal(hContext, new byte[0], pDigestData));
        } finally {
            // 累计清零
            updated = 0L;

            hContext = 0L;
        }
        // Reached only after a successful finish, because a failure propagates out of the try
        // first.
        Utils.WCSP_LOG_D("wcsp_CO_DigestFinal OUT digestData[{}]", (Object)pDigestData[0]);

        // 返回
        return pDigestData[0];
    }

    /**
     * One-shot or closing variant: the slice is sent as the final chunk, so no earlier update is
     * needed.
     */
    @Override
    public byte[] doFinal(byte[] input, int offset, int length) throws WCSPException {

        // 参数检查
        if (null == input || input.length < 1)
            throw new IllegalArgumentException("Argument \"input\" is null");
        if (offset < 0) offset += input.length;
        if (offset < 0 || length < 1 || offset + length > input.length)
            throw new IllegalArgumentException("Argument \"offset\" or \"length\" is illegal");
        if (0L == hContext)
            throw new IllegalStateException("Digest object has not been initialized");

        // 可能需要裁剪
        if (0 != offset || input.length != length) {
            input = Arrays.copyOfRange(input, offset, offset + length);
            offset = 0;
        }

        // 输出缓冲区
        byte[][] pDigestData = new byte[][]{null};

        // CO服务 - 数字摘要计算（结束）
        Utils.WCSP_LOG_D("wcsp_CO_DigestFinal IN hContext[{}{}] data[{}]", "0x", hContext, input);
        try {
            JNIUtils.WCSP_CHECK("wcsp_CO_DigestFinal",
                    COServiceJNI.wcsp_CO_DigestFinal(hContext, input, pDigestData));
        } finally {
            // 累计清零
            updated = 0L;

            hContext = 0L;
        }
        Utils.WCSP_LOG_D("wcsp_CO_DigestFinal OUT digestData[{}]", (Object)pDigestData[0]);

        // 返回
        return pDigestData[0];
    }

    /**
     * Keeps a context that has not been used yet; otherwise it frees the current context and opens
     * a fresh one with the same algorithm id. It also opens a new one when the handle is already
     * zero after doFinal or close().
     */
    @Override
    public void reset() throws WCSPException {

        if (0L != hContext) {

            // No bytes have been fed yet, so the existing context is still fresh and is kept.
            if (updated < 1) {
                // 累计清零
                updated = 0L;
                return;
            }

            // The handle is cleared in finally even if freeing fails, and such a failure skips
            // opening a new context.
            try {
                // CO服务 - 释放上下文
                WCSPCO1.WCSP_CO1_FreeContext(hContext);
            } finally {
                // 累计清零
                updated = 0L;

                hContext = 0L;
            }
        }

        final long[] phContext = new long[]{0L};

        // CO服务 - 数字摘要算法初始化
        Utils.WCSP_LOG_D("wcsp_CO_DigestInit IN hCOService[{}{}] algorithmId[{}{}]",
                "0x", service().handle(), "0x", Utils.getCO1AlgorithmId(algorithmVO()));
        // The algorithm id comes from the descriptor that init recorded.
        JNIUtils.WCSP_CHECK("wcsp_CO_DigestInit",
                COServiceJNI.wcsp_CO_DigestInit(service().handle(), Utils.getCO1AlgorithmId(algorithmVO()), phContext));
        Utils.WCSP_LOG_D("wcsp_CO_DigestInit OUT hContext[{}{}]", "0x", phContext[0]);

        hContext = phContext[0];

        // 累计清零
        updated = 0L;
    }

    /**
     * Unlike reset(), this ignores errors from freeing and still clears the handle and counter.
     */
    @Override
    public void close() {

        if (0L != hContext) {
            try {
                // CO服务 - 释放上下文
                WCSPCO1.WCSP_CO1_FreeContext(hContext);
            } catch (Exception e/*ignore*/) {}

            // 累计清零
            updated = 0L;

            hContext = 0L;
        }

        super.close();
    }

    //----------------------------------------------------------------

    DigestImpl(String algorithm, COServiceImpl coService) {
        super(algorithm, coService);
    }

    /**
     * The parent init runs first because the descriptor must exist before the context is opened;
     * if it throws, no context is created.
     */
    @Override
    void init(AlgorithmParameterSpec parameter) throws InvalidParameterException, WCSPException {

        super.init(parameter);

        final long[] phContext = new long[]{0L};

        // CO服务 - 数字摘要算法初始化
        Utils.WCSP_LOG_D("wcsp_CO_DigestInit IN hCOService[{}{}] algorithmId[{}{}]",
                "0x", service().handle(), "0x", Utils.getCO1AlgorithmId(algorithmVO()));
        JNIUtils.WCSP_CHECK("wcsp_CO_DigestInit",
                COServiceJNI.wcsp_CO_DigestInit(service().handle(), Utils.getCO1AlgorithmId(algorithmVO()), phContext));
        Utils.WCSP_LOG_D("wcsp_CO_DigestInit OUT hContext[{}{}]", "0x", phContext[0]);

        hContext = phContext[0];

        // 累计清零
        updated = 0L;
    }

    //----------------------------------------------------------------

    private long hContext = 0L;

    /**
     * Counts the bytes fed through update since the context opened. doFinal() without input checks
     * it, and reset() uses it to tell whether the context has been used.
     */
    private long updated = 0L;
}
