/*
 * Encrypts short plaintexts with one native call each, using the key handle and algorithm value
 * from the base class. The single-item method validates and slices the range and caps it at 4095
 * bytes, one below the decrypt side's limit. The batch method hands all items to the native batch
 * call. Both then call updateKMKeyVersion.
 */
package cn.com.brineza.wcspsdk.impl.co;

import cn.com.brineza.wcspsdk.InvalidKeyException;
import cn.com.brineza.wcspsdk.InvalidParameterException;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.co.AlgorithmParameterSpec;
import cn.com.brineza.wcspsdk.baseservice.co.SecretKey;
import cn.com.brineza.wcspsdk.impl.base.WCSPCO;

import java.util.Arrays;

public class SymmShortDataEncryptorImpl extends ShortDataEncryptorImpl {

    @Override
    public byte[] encrypt(byte[] data, int offset, int length) throws InvalidParameterException, WCSPException {
        if (null == data || data.length < 1) {
            throw new IllegalArgumentException("Argument \"data\" is null");
        }
        if (offset < 0) {
            // A negative offset is taken from the end: with 8 bytes, offset -2 becomes 6, and
            // length can then be 1 or 2.
            offset += data.length;
        }
        if (offset < 0 || length < 1 || offset + length > data.length) {
            throw new IllegalArgumentException("Argument \"offset\" or \"length\" is illegal");
        } else if (length > 4095) {
            throw new InvalidParameterException("Input data is too long");
        }
        // The native call takes a whole array, so a sub-range is copied out first.
        if (0 != offset || data.length != length) {
            data = Arrays.copyOfRange(data, offset, offset + length);
        }

        byte[][] pEncryptedData = new byte[1][];
        WCSPCO.WCSP_CO_SymmEncrypt(hCipherKey(), algorithmVO(), data, pEncryptedData);
        updateKMKeyVersion();
        return pEncryptedData[0];
    }

    @Override
    public byte[][] encrypt(byte[][] datas) throws InvalidParameterException, WCSPException {
        if (null == datas || datas.length < 1) {
            throw new IllegalArgumentException("Argument \"datas\" is null");
        }

        // Sized to match datas; the native batch call fills in the entries.
        byte[][] encryptedDatas = new byte[datas.length][];
        WCSPCO.WCSP_CO_Batch_SymmEncrypt(hCipherKey(), algorithmVO(), datas, encryptedDatas);
        updateKMKeyVersion();
        return encryptedDatas;
    }

    @Override
    public void close() {
        super.close();
    }

    SymmShortDataEncryptorImpl(String algorithm, COServiceImpl coService) {
        super(algorithm, coService);
    }

    /**
     * 初始化
     */
    @Override
    void init(SecretKey secretKey, AlgorithmParameterSpec parameter) throws InvalidParameterException, InvalidKeyException, WCSPException {
        super.init(secretKey, parameter);
    }
}
