/*
 * Computes message authentication codes over short inputs with the secret key handle set up by
 * init. The single-input mac checks and slices its range, enforces maxShortDataLength and calls
 * WCSP_CO_Mac. The two batch forms hand whole arrays to WCSP_CO_Batch_CMac, with or without IVs.
 * init first runs the base setup, then lowers the length limit for two algorithm ids.
 */
package cn.com.brineza.wcspsdk.impl.co;

import cn.com.brineza.wcspsdk.InvalidKeyException;
import cn.com.brineza.wcspsdk.InvalidParameterException;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.co.AlgorithmParameterSpec;
import cn.com.brineza.wcspsdk.baseservice.co.SecretKey;
import cn.com.brineza.wcspsdk.baseservice.co.ShortDataMac;
import cn.com.brineza.wcspsdk.impl.base.WCSP;
import cn.com.brineza.wcspsdk.impl.base.WCSPCO;

import java.util.Arrays;

/**
 * 小块数据消息认证码
 *
 */
public class ShortDataMacImpl extends MacBaseImpl implements ShortDataMac {

    @Override
    public byte[] mac(byte[] data, int offset, int length) throws InvalidParameterException, WCSPException {
        if (null == data || data.length < 1)
            throw new IllegalArgumentException("Argument \"data\" is null");
        if (offset < 0)
            offset += data.length;
        // Range rule shared with the other short-data classes: with 8 bytes, offset -3 becomes 5,
        // and length 3 ends exactly at 8, so it is accepted; length 4 would end at 9 and is
        // rejected.
        if (offset < 0 || length < 1 || offset + length > data.length)
            throw new IllegalArgumentException("Argument \"offset\" or \"length\" is illegal");
        // The limit is 4096, or 4095 after init for the two algorithms it checks.
        if (length > maxShortDataLength)
            throw new InvalidParameterException("Input data is too long");
        if (0 != offset || data.length != length)
            data = Arrays.copyOfRange(data, offset, offset + length);
        byte[][] pMacData = new byte[][]{null};
        WCSPCO.WCSP_CO_Mac(hSecretKey(), algorithmVO(), data, pMacData);
        // Called only after the native call succeeds; a thrown error skips it.
        updateKMKeyVersion();
        return pMacData[0];
    }

    /**
     * Results are written into macDatas, sized to datas.length, by the native batch call. Elements
     * go through unsliced, without this class's length check.
     */
    @Override
    public byte[][] mac(byte[][] datas) throws InvalidParameterException, WCSPException {
        if (null == datas || datas.length < 1)
            throw new IllegalArgumentException("Argument \"datas\" is null");
        byte[][] macDatas = new byte[datas.length][];
        WCSPCO.WCSP_CO_Batch_CMac(hSecretKey(), algorithmVO(), datas, macDatas);
        return macDatas;
    }

    /**
     * Same as the batch form above, with ivs passed to the native call as given; ivs is not
     * checked here.
     */
    @Override
    public byte[][] mac(byte[][] datas, byte[][] ivs) throws InvalidParameterException, WCSPException {
        if (null == datas || datas.length < 1)
            throw new IllegalArgumentException("Argument \"datas\" is null");
        byte[][] macDatas = new byte[datas.length][];
        WCSPCO.WCSP_CO_Batch_CMac(hSecretKey(), algorithmVO(), ivs, datas, macDatas);
        return macDatas;
    }

    ShortDataMacImpl(String algorithm, COServiceImpl coService) {
        super(algorithm, coService);
    }

    @Override
    void init(SecretKey secretKey, AlgorithmParameterSpec parameter)
            throws InvalidParameterException, InvalidKeyException, WCSPException {
        super.init(secretKey, parameter);
        // Reads the algorithm id only after super.init has set up algorithmVO().
        switch (algorithmVO().id) {
            case WCSP.WCSP_ALG_MAC_ISO8583:
            case WCSP.WCSP_SGD_SM4_MAC:
                // for these algorithms the limit is one byte less unless padding type is 1
                if (1 != algorithmVO().paddingType)
                    maxShortDataLength = 4095;
                break;
            default:
                break;
        }
    }

    /**
     * Per-instance limit read by the single-input mac; init may lower it.
     */
    private int maxShortDataLength = 4096;
}
