/*
 * Encrypts short data with a symmetric key through the native CO1 call, using the algorithm's IV
 * and its padding type. Inputs longer than 1023 bytes are refused before the call. The batch
 * method runs each array through the single-argument encrypt and keeps the input order.
 */
package cn.com.brineza.wcspsdk.impl.co1;

import cn.com.brineza.wcspsdk.InvalidParameterException;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.impl.base.Utils;
import cn.com.brineza.wcspsdk.impl.base.WCSPCO1;

import java.util.Arrays;

public class SymmShortDataEncryptorImpl extends ShortDataEncryptorImpl
{
    @Override
    public byte[] encrypt(byte[] data, int offset, int length)
        throws InvalidParameterException, WCSPException
    {
        if(null == data || data.length < 1)
            throw new IllegalArgumentException("Argument \"data\" is null");
        
        // A negative offset counts back from the end: with a 10-byte array, an offset of -3
        // becomes 7, so length may then be at most 3.
        if(offset < 0)
            offset += data.length;
        
        if(offset < 0 || length < 1 || offset + length > data.length)
            throw new IllegalArgumentException("Argument \"offset\" or \"length\" is illegal");
        
        // 前置检查
        if(length > 1023)
            throw new InvalidParameterException("Input data is too long");
        
        // Only a slice is copied; a call covering the whole array passes the caller's array
        // itself.
        if(0 != offset || data.length != length)
            data = Arrays.copyOfRange(data, offset, offset + length);

        // 调用接口
        byte[][] pEncData = new byte[][]{null};

        // The native call writes the ciphertext into the one-element holder array.
        WCSPCO1.WCSP_CO1_SymmEncrypt(this.hCipherKey(), algorithmVO().iv, Utils.getCO1PaddingType(algorithmVO()),
                data, pEncData);

        return pEncData[0];
    }
    
    @Override
    public byte[][] encrypt(byte[][] datas)
        throws InvalidParameterException, WCSPException
    {
        if(null == datas || datas.length < 1)
            throw new IllegalArgumentException("Argument \"datas\" is null");

        byte[][] encDatas = new byte[datas.length][];

        // Any exception stops the loop, so no partial result array is returned.
        for(int i = 0; i < datas.length; ++i)
            encDatas[i] = this.encrypt(datas[i]);
        
        return encDatas;
    }

    SymmShortDataEncryptorImpl(String algorithm, COServiceImpl coService)
    {
        super(algorithm, coService);
    }
}
