/*
 * Verifies a signature in stages over a native verify context held in hContext, with updated
 * counting the bytes fed since that context was created. init or reset creates the context, update
 * feeds slices into it, and either doFinal completes verification. Each doFinal sets hContext to
 * zero even when the native call throws, so update or doFinal needs another reset or init first,
 * or it throws IllegalStateException. close frees any live context and ignores errors from that.
 */
package cn.com.brineza.wcspsdk.impl.co1;

import cn.com.brineza.wcspsdk.InvalidKeyException;
import cn.com.brineza.wcspsdk.InvalidParameterException;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.co.AlgorithmParameterSpec;
import cn.com.brineza.wcspsdk.baseservice.co.PublicKey;
import cn.com.brineza.wcspsdk.baseservice.co.Verifier;
import cn.com.brineza.wcspsdk.impl.base.WCSPCO1;

import java.util.Arrays;

public class VerifierImpl extends SignatureImpl implements Verifier
{
    @Override
    public void update(byte[] input, int offset, int length)
        throws WCSPException
    {
        if(null == input || input.length < 1)
            throw new IllegalArgumentException("Argument \"input\" is null");
        
        // A negative offset counts back from the end: with a 10-byte array, an offset of -3
        // becomes 7.
        if(offset < 0)
            offset += input.length;
        
        if(offset < 0 || length < 1 || offset + length > input.length)
            throw new IllegalArgumentException("Argument \"offset\" or \"length\" is illegal");
        
        // 前置检查
        if(0 == hContext)
            throw new IllegalStateException("Verifier object has not been initialized");
        
        // 调用接口
        if(0 != offset || input.length != length)
            input = Arrays.copyOfRange(input, offset, offset + length);
        
        // Only the selected bytes reach the context, since slices are copied first; updated then
        // grows by length, and doFinal(byte[]) and reset rely on that count.
        WCSPCO1.WCSP_CO1_VerifyUpdate(hContext, input);
        
        // 后置处理
        updated += length;
    }
    
    @Override
    public boolean doFinal(byte[] signatureData)
        throws WCSPException
    {
        // This form adds no data of its own, so it needs at least one earlier update and passes an
        // empty array as the last chunk.
        if(updated < 1 || null == signatureData || signatureData.length < 1)
            throw new IllegalArgumentException("Argument \"input\" or \"signatureData\" is null");
        
        // 前置检查
        if(0 == hContext)
            throw new IllegalStateException("Verifier object has not been initialized");
        
        // 调用接口
        int[] pResult = new int[]{0};
        
        try
        {
            // pResult is set by the native call, and only the value 1 counts as a valid signature.
            WCSPCO1.WCSP_CO1_VerifyFinal(hContext, new byte[0], signatureData, pResult);
        }
        finally
        {
            // 清理现场
            updated = 0;
            // The state is cleared in finally, so a throwing call also leaves the object needing
            // reset or init.
            hContext = 0;
        }
        
        // 后置处理
        return 1 == pResult[0];
    }
    
    @Override
    public boolean doFinal(byte[] input, int offset, int length, byte[] signatureData)
        throws WCSPException
    {
        if(null == input || input.length < 1 || null == signatureData || signatureData.length < 1)
            throw new IllegalArgumentException("Argument \"input\" or \"signatureData\" is null");

        if(offset < 0)
            offset += input.length;
        
        if(offset < 0 || length < 1 || offset + length > input.length)
            throw new IllegalArgumentException("Argument \"offset\" or \"length\" is illegal");
        
        // 前置检查
        if(0 == hContext)
            throw new IllegalStateException("Verifier object has not been initialized");
        
        // 调用接口
        if(0 != offset || input.length != length)
            input = Arrays.copyOfRange(input, offset, offset + length);
        
        int[] pResult = new int[]{0};
        
        try
        {
            WCSPCO1.WCSP_CO1_VerifyFinal(hContext, input, signatureData, pResult);
        }
        finally
        {
            // 清理现场
            updated = 0;
            hContext = 0;
        }
        
        // 后置处理
        return 1 == pResult[0];
    }
    
    @Override
    public void reset()
        throws WCSPException
    {
        if(0 != hContext)
        {
            // A context with nothing fed into it is kept as it is; a used one is freed and
            // replaced with a new one.
            if(updated < 1)
            {
                updated = 0;
                return;
            }
            
            try
            {
                WCSPCO1.WCSP_CO1_FreeContext(hContext);
            }
            finally
            {
                // 清理现场
                updated = 0;
                hContext = 0;
            }
        }

        // 创建验证上下文
        long[] phContext = new long[]{0};
        // Reached when there was no context, for example after doFinal, or after a used context
        // was freed.
        WCSPCO1.WCSP_CO1_VerifyInit(hAsymmetricKey(), phContext);
        
        hContext = phContext[0];
        updated = 0;
    }
    
    @Override
    public void close()
    {
        // close cannot throw, so any failure to free the context is ignored before the state is
        // cleared.
        if(0 != hContext)
        {
            try
            {
                WCSPCO1.WCSP_CO1_FreeContext(hContext);
            }
            catch(Exception e)
            {
                // 忽略不能抛出的异常
            }
            
            updated = 0;
            hContext = 0;
        }
        
        super.close();
    }
    
    // -----------------------------------------------------------------------
    // 内部方法
    //
    VerifierImpl(String algorithm, COServiceImpl coService)
    {
        super(algorithm, coService);

        // nothing to do
    }
    
    void init(PublicKey publicKey, AlgorithmParameterSpec parameter)
        throws InvalidParameterException, InvalidKeyException, WCSPException
    {
        // The key must be set by the superclass first, since the new context is built from
        // hAsymmetricKey().
        super.init(publicKey, parameter);
        
        // 创建验证上下文
        long[] phContext = new long[]{0};
        WCSPCO1.WCSP_CO1_VerifyInit(hAsymmetricKey(), phContext);
        
        hContext = phContext[0];
        updated = 0;
    }
    
    // -----------------------------------------------------------------------
    // 内部变量
    //
    private long hContext = 0;
    /**
     * Bytes fed since the current context was created; it is zero after init, reset or doFinal.
     */
    private long updated = 0;
}
