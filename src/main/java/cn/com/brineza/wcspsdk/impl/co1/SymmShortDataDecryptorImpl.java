/*
 * Decrypts short ciphertexts in one native call each, using the key handle, IV and padding type
 * inherited from its parent, with no context kept between calls. The batch method runs each entry
 * through the one-argument decrypt and fails as a whole on the first error.
 */
package cn.com.brineza.wcspsdk.impl.co1;

import cn.com.brineza.wcspsdk.InvalidParameterException;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.impl.base.Utils;
import cn.com.brineza.wcspsdk.impl.base.WCSPCO1;

import java.util.Arrays;

public class SymmShortDataDecryptorImpl extends ShortDataDecryptorImpl {
    @Override
    public byte[] decrypt(byte[] encData, int offset, int length) throws InvalidParameterException, WCSPException {
        // A negative offset counts from the end: with 40 bytes and offset -32, offset becomes 8
        // and length may be 1 to 32.
        if (null == encData || encData.length < 1)
            throw new IllegalArgumentException("Argument \"encData\" is null");
        if (offset < 0) {
            offset += encData.length;
        }
        if (offset < 0 || length < 1 || (offset + length) > encData.length)
            throw new IllegalArgumentException("Argument \"offset\" or \"length\" is illegal");
        // The 1024-byte limit applies to the slice length, so a longer array with a short slice is
        // accepted.
        if (length > 1024)
            throw new InvalidParameterException("Input encData is too long");

        // The slice is copied only when it is not the whole array.
        if (0 != offset || encData.length != length)
            encData = Arrays.copyOfRange(encData, offset, offset + length);
        final byte[][] pData = { null };
        WCSPCO1.WCSP_CO1_SymmDecrypt(hCipherKey(), algorithmVO().iv, Utils.getCO1PaddingType(algorithmVO()), encData, pData);
        return pData[0];
    }

    @Override
    public byte[][] decrypt(byte[][] encDatas) throws InvalidParameterException, WCSPException {
        // Each entry goes through the one-argument decrypt, so an exception on any entry
        // propagates and no partial results are returned.
        if (null == encDatas || encDatas.length < 1)
            throw new IllegalArgumentException("Argument \"encDatas\" is null");

        final byte[][] datas = new byte[encDatas.length][];
        for (int i = 0; i < encDatas.length; i++) {
            datas[i] = decrypt(encDatas[i]);
        }
        return datas;
    }

    SymmShortDataDecryptorImpl(String algorithm, COServiceImpl service) {
        super(algorithm, service);
    }
}
