/*
 * One-shot MACs of at most 1023 bytes each, keyed by the handle and algorithm resolved in
 * MacBaseImpl.init(). No streaming context is opened. Each MAC is a single WCSPCO1.WCSP_CO1_Mac
 * call, so calls share nothing but the key. The batch forms run one call per element.
 */
package cn.com.brineza.wcspsdk.impl.co1;

import cn.com.brineza.wcspsdk.InvalidParameterException;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.co.ShortDataMac;
import cn.com.brineza.wcspsdk.impl.base.Utils;
import cn.com.brineza.wcspsdk.impl.base.WCSPCO1;

import java.util.Arrays;

public class ShortDataMacImpl extends MacBaseImpl implements ShortDataMac {
    @Override
    public byte[] mac(byte[] data, int offset, int length) throws InvalidParameterException, WCSPException {
        if (null == data || data.length < 1)
            throw new IllegalArgumentException("Argument \"data\" is null");
        if (offset < 0) offset = data.length + offset;
        if (offset < 0 || length < 1 || offset + length > data.length)
            throw new IllegalArgumentException("Argument \"offset\" or \"length\" is illegal");
        if (length > 0x3ff)
            throw new InvalidParameterException("Input data is too long");
        if (0 != offset || data.length != length)
            data = Arrays.copyOfRange(data, offset, offset + length);
        byte[][] pMacData = new byte[1][];
        // Uses the IV fixed at init() in algorithmVO.
        WCSPCO1.WCSP_CO1_Mac(hSecretKey(), algorithmVO().iv, Utils.getCO1PaddingType(algorithmVO()), data, pMacData);
        return pMacData[0];
    }

    @Override
    public byte[][] mac(byte[][] datas) throws InvalidParameterException, WCSPException {
        if (null == datas || datas.length < 1)
            throw new IllegalArgumentException("Argument \"datas\" is null");
        byte[][] macDatas = new byte[datas.length][];
        for (int i = 0; i < datas.length; i++) {
            macDatas[i] = mac(datas[i]);
        }
        return macDatas;
    }

    @Override
    public byte[][] mac(byte[][] datas, byte[][] ivs) throws InvalidParameterException, WCSPException {
        if (null == datas || datas.length < 1)
            throw new IllegalArgumentException("Argument \"datas\" is null");
        byte[][] macDatas = new byte[datas.length][];
        for (int i = 0; i < datas.length; i++) {
            if (null == datas[i] || datas[i].length < 1)
                throw new IllegalArgumentException("Argument \"datas\" is null");
            if (datas[i].length > 0x3ff)
                throw new InvalidParameterException("Input data is too long");
            byte[][] pMacData = new byte[1][];
            WCSPCO1.WCSP_CO1_Mac(hSecretKey(), ivs[i], Utils.getCO1PaddingType(algorithmVO()), datas[i], pMacData);
            macDatas[i] = pMacData[0];
        }
        return macDatas;
    }

    ShortDataMacImpl(String algorithm, COServiceImpl coService) {
        super(algorithm, coService);
    }
}
