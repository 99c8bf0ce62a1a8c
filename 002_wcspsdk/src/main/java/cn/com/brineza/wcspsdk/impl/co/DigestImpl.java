/*
 * Computes a message digest through a native context handle. init creates the context and accepts
 * only SM3. update feeds chunks into it, and either doFinal form returns the digest and drops the
 * handle. hContext and updated are the shared state. A zero handle marks a finished or closed
 * digest, so update and doFinal throw until reset creates a new context.
 */
package cn.com.brineza.wcspsdk.impl.co;

import cn.com.brineza.wcspsdk.InvalidParameterException;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.co.Digest;
import cn.com.brineza.wcspsdk.impl.base.WCSPCO;
import cn.com.brineza.wcspsdk.impl.jni.COServiceJNI;
import cn.com.brineza.wcspsdk.impl.jni.JNIUtils;

public class DigestImpl extends COObjectImpl implements Digest {
    /**
     * Native digest context handle; 0 means none is open, and update and both doFinal forms test
     * for it before calling native code.
     */
    private long hContext = 0L;
    /**
     * Running count of bytes fed through update since the context was made, e.g. chunks of 16 and
     * 48 bytes give 64; only whether it is zero is ever tested.
     */
    private long updated = 0L;
    /**
     * Native algorithm id set by init and reused by reset to create a fresh context.
     */
    private int algorithmId = 1;

    DigestImpl(String algorithm, COServiceImpl coService) {
        super(algorithm, coService);
    }

    void init() throws InvalidParameterException, WCSPException {
        switch (algorithm()) {
        case "SM3":
            algorithmId = 1;
            // One-element out-parameter that the native call fills with the new context handle.
            long[] phContext = new long[] { 0L };
            JNIUtils.WCSP_LOG_D("WCSP_CO_DigestInit IN hCOService[{}{}] algorithmId[{}{}]",
                    "0x", service().handle(), "0x", algorithmId);
            JNIUtils.WCSP_CHECK("WCSP_CO_DigestInit",
                    COServiceJNI.wcsp_CO_DigestInit(service().handle(), algorithmId, phContext));
            JNIUtils.WCSP_LOG_D("WCSP_CO_DigestInit OUT hContext[{}{}]", "0x", phContext[0]);
            // The handle is stored only after WCSP_CHECK passes, so a failed init leaves hContext
            // at 0.
            hContext = phContext[0];
            updated = 0L;
            break;
        default:
            throw new InvalidParameterException("Invalid algorithm: " + algorithm());
        }
    }

    @Override
    public void update(byte[] input) throws WCSPException {
        // An empty array is rejected like null, so native code is never called with zero bytes.
        if (null != input && input.length >= 1) {
            if (0L == hContext) {
                throw new IllegalStateException("Digest object has been finished");
            }
            JNIUtils.WCSP_LOG_D("WCSP_CO_DigestUpdate IN hContext[{}{}] data[{}]", "0x", hContext, input);
            JNIUtils.WCSP_CHECK("WCSP_CO_DigestUpdate",
                    COServiceJNI.wcsp_CO_DigestUpdate(hContext, input));
            updated += input.length;
        } else {
            throw new IllegalArgumentException("Argument \"input\" is null");
        }
    }

    @Override
    public byte[] doFinal() throws WCSPException {
        // This check runs before the handle check, so calling doFinal() again after a finish
        // reports the argument error, because updated was reset to 0.
        if (updated < 1) {
            throw new IllegalArgumentException("Argument \"input\" is null");
        }
        if (0L == hContext) {
            throw new IllegalStateException("Digest object has been finished");
        }
        byte[][] pDigestData = new byte[][] { null };
        JNIUtils.WCSP_LOG_D("WCSP_CO_DigestFinal IN hContext[{}{}]", "0x", hContext);
        // The finally clears both fields even if the native call fails, so after any finish
        // attempt only reset can reuse the object.
        try {
            JNIUtils.WCSP_CHECK("WCSP_CO_DigestFinal",
                COServiceJNI.wcsp_CO_DigestFinal(hContext, new byte[0], pDigestData));
        } finally {
            updated = 0L;
            hContext = 0L;
        }
        JNIUtils.WCSP_LOG_D("WCSP_CO_DigestFinal OUT digestData[{}]", (Object) pDigestData[0]);
        return pDigestData[0];
    }

    @Override
    public byte[] doFinal(byte[] input) throws WCSPException {
        // The last chunk goes straight to the final native call, so no update call is needed for
        // single-shot hashing.
        if (null != input && input.length >= 1) {
            if (0L == hContext) {
                throw new IllegalStateException("Digest object has been finished");
            }
            byte[][] pDigestData = new byte[][] { null };
            JNIUtils.WCSP_LOG_D("WCSP_CO_DigestFinal IN hContext[{}{}] data[{}]", "0x", hContext, input);
            try {
                JNIUtils.WCSP_CHECK("WCSP_CO_DigestFinal",
                    COServiceJNI.wcsp_CO_DigestFinal(hContext, input, pDigestData));
            } finally {
                updated = 0L;
                hContext = 0L;
            }
            JNIUtils.WCSP_LOG_D("WCSP_CO_DigestFinal OUT digestData[{}]", (Object) pDigestData[0]);
            return pDigestData[0];
        } else {
            throw new IllegalArgumentException("Argument \"input\" is null");
        }
    }

    @Override
    public void reset() throws WCSPException {
        // On a live context with nothing fed yet, reset returns and keeps that context. Otherwise
        // it frees the old context and builds a new one with the same algorithmId.
        if (0L != hContext) {
            if (updated < 1) {
                // no data has been updated
                return;
            }
            // The finally zeroes the fields even if freeing fails, so the exception propagates
            // without a stale handle kept.
            try {
                WCSPCO.WCSP_CO_FreeContext(hContext);
            } finally {
                updated = 0L;
                hContext = 0L;
            }
        }
        // This is also reached after doFinal or close, when hContext is 0, so reset revives a
        // finished digest.
        long[] phContext = new long[] { 0L };
        JNIUtils.WCSP_LOG_D("WCSP_CO_DigestInit IN hCOService[{}{}] algorithmId[{}{}]",
                "0x", service().handle(), "0x", algorithmId);
        JNIUtils.WCSP_CHECK("WCSP_CO_DigestInit",
                COServiceJNI.wcsp_CO_DigestInit(service().handle(), algorithmId, phContext));
        JNIUtils.WCSP_LOG_D("WCSP_CO_DigestInit OUT hContext[{}{}]", "0x", phContext[0]);
        hContext = phContext[0];
        updated = 0L;
    }

    @Override
    public int getDigestLength() {
        // Fixed at 32 bytes, the size of an SM3 digest, the only algorithm init accepts.
        return 32;
    }

    @Override
    public void close() {
        // Free errors are swallowed so close never throws. The fields are cleared either way, so a
        // second close does nothing.
        if (0L != hContext) {
            try {
                WCSPCO.WCSP_CO_FreeContext(hContext);
            } catch (Exception ignore) {}
            updated = 0L;
            hContext = 0L;
        }
    }
}
