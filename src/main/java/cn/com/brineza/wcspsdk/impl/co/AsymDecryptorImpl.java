/*
 * Collects ciphertext across update calls and decrypts it in one native WCSP_CO_Decrypt call when
 * doFinal runs, using the key handle and algorithm data kept by CipherImpl. update only buffers
 * and returns an empty array. Either doFinal clears the buffer whether decryption succeeds or
 * throws, so each message starts fresh; init(PrivateKey) and reset also drop buffered data.
 */
package cn.com.brineza.wcspsdk.impl.co;

import cn.com.brineza.wcspsdk.InvalidKeyException;
import cn.com.brineza.wcspsdk.InvalidParameterException;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.co.Decryptor;
import cn.com.brineza.wcspsdk.baseservice.co.PrivateKey;
import cn.com.brineza.wcspsdk.impl.base.Utils;
import cn.com.brineza.wcspsdk.impl.base.WCSPCO;

import java.util.Arrays;

/**
 * 非对称解密对象实现
 */
public class AsymDecryptorImpl extends CipherImpl implements Decryptor {
    @Override
    public byte[] update(byte[] input, int offset, int length) {
        if (null == input || input.length < 1) {
            throw new IllegalArgumentException("Argument \"input\" is null");
        }
        // A negative offset counts from the end: for a 10-byte input, offset -3 becomes 7, and
        // length may then be at most 3.
        if (offset < 0) {
            offset += input.length;
        }
        if (offset < 0 || length < 1 || offset + length > input.length) {
            throw new IllegalArgumentException("Argument \"offset\" or \"length\" is illegal");
        }
        // A zero key handle is treated as a closed object.
        if (0 == hCipherKey()) {
            throw new IllegalStateException("Decryptor object has been finalized");
        }
        // Copies the slice, so later changes to the caller's array do not alter the buffered data.
        input = Arrays.copyOfRange(input, offset, offset + length);

        // Passes the existing buffer and the new slice to Utils.arrayConcatenate; an empty or
        // missing buffer is simply replaced.
        if (null != cache && cache.length >= 1) {
            cache = Utils.arrayConcatenate(cache, input);
        } else {
            cache = input;
        }

        // Nothing is decrypted yet, so the result is always an empty array.
        return new byte[0];
    }

    @Override
    public byte[] doFinal() throws WCSPException {
        // Calling doFinal with nothing buffered throws, even right after a successful doFinal.
        if (null == cache || cache.length < 1) { // input is null
            throw new IllegalArgumentException("Argument \"input\" is null");
        }
        if (0 == hCipherKey()) {
            throw new IllegalStateException("Decryptor object has been finalized");
        }

        byte[][] pData = {null};
        try {
            WCSPCO.WCSP_CO_Decrypt(hCipherKey(), algorithmVO(), cache, pData);
            // Runs only if decryption did not throw.
            updateKMKeyVersion();
        } finally {
            // The buffer is dropped even on failure, so a retry needs the input again.
            cache = null;
        }
        return pData[0];
    }

    @Override
    public byte[] doFinal(byte[] input, int offset, int length) throws WCSPException {
        if (null == input || input.length < 1) { // input is null
            throw new IllegalArgumentException("Argument \"input\" is null");
        }
        if (offset < 0) {
            offset += input.length;
        }
        if (offset < 0 || length < 1 || offset + length > input.length) {
            throw new IllegalArgumentException("Argument \"offset\" or \"length\" is illegal");
        }
        if (0 == hCipherKey()) {
            throw new IllegalStateException("Decryptor object has been finalized");
        }
        input = Arrays.copyOfRange(input, offset, offset + length);

        // Data buffered by earlier update calls comes first, then this slice.
        if (null != cache && cache.length >= 1) {
            cache = Utils.arrayConcatenate(cache, input);
        } else {
            cache = input;
        }

        byte[][] pData = {null};
        try {
            WCSPCO.WCSP_CO_Decrypt(hCipherKey(), algorithmVO(), cache, pData);
            updateKMKeyVersion();
        } finally {
            cache = null;
        }
        return pData[0];
    }

    @Override
    public void reset() throws WCSPException {
        if (0 == hCipherKey()) {
            throw new IllegalStateException("Decryptor object has been finalized");
        }

        cache = null;
    }

    @Override
    public void close() {
        cache = null;
        super.close();
    }

    /**
     * 构造函数
     *
     * @param algorithm 非对称算法
     * @param coService 密码服务对象实现
     */
    AsymDecryptorImpl(String algorithm, COServiceImpl coService) {
        super(algorithm, coService);
    }

    void init(PrivateKey privateKey) throws InvalidParameterException, InvalidKeyException, WCSPException {
        super.init(privateKey, null);

        cache = null;
    }

    private byte[] cache = null; // 输入数据缓存
}
