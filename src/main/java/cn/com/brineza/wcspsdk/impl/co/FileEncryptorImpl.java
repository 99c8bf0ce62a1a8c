/*
 * Runs a native streaming encryption context whose algorithm value is rebuilt from a working key
 * parameter and working algorithm name, under a public or secret wrapping key. An init overload
 * sets up the key through the superclass, rebuilds the algorithm value, then opens the context.
 * After that, update feeds chunks, doFinal finishes and returns the last output, and reset opens a
 * fresh context. All of them share the context handle, where zero means none is open, and the
 * count of bytes fed.
 */
package cn.com.brineza.wcspsdk.impl.co;

import cn.com.brineza.wcspsdk.InvalidKeyException;
import cn.com.brineza.wcspsdk.InvalidParameterException;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.co.AlgorithmParameterSpec;
import cn.com.brineza.wcspsdk.baseservice.co.FileEncryptor;
import cn.com.brineza.wcspsdk.baseservice.co.PublicKey;
import cn.com.brineza.wcspsdk.baseservice.co.SecretKey;
import cn.com.brineza.wcspsdk.impl.base.Utils;
import cn.com.brineza.wcspsdk.impl.base.WCSPCO;

import java.util.Arrays;

public class FileEncryptorImpl extends CipherImpl implements FileEncryptor, TriStageOperator {
    /**
     * Checks the slice and passes it to the native update. A negative offset counts from the array
     * end: offset -4 on a 10-byte array becomes 6, and length may then be at most 4. The length is
     * added to the running count that doFinal() and reset() check.
     */
    @Override
    public byte[] update(byte[] input, int offset, int length) throws WCSPException {
        if (null == input || input.length < 1) {
            throw new IllegalArgumentException("Argument \"input\" is null");
        } else {
            if (offset < 0) {
                offset += input.length;
            }
            if (offset < 0 || length < 1 || offset + length > input.length) {
                throw new IllegalArgumentException("Argument \"offset\" or \"length\" is illegal");
            }
        }
        if (0L == hContext) {
            throw new IllegalStateException("FileEncryptor object has not been initialized");
        }
        // When needTrunc says so for these lengths, the slice is copied into its own array, so the
        // native call receives it starting at offset 0.
        if (needTrunc(input.length, length)) {
            input = Arrays.copyOfRange(input, offset, offset + length);
            offset = 0;
        }
        byte[][] pOutput = new byte[][] {null};
        WCSPCO.WCSP_CO_Stream_EncryptUpdate(hContext, input, offset, length, pOutput);
        updated += length;
        return pOutput[0];
    }

    /**
     * Refuses to finish when nothing was fed since the context opened, then finishes with empty
     * input. The finally block clears the handle and count even if the native call fails, so later
     * calls throw IllegalStateException until reset() opens a new context.
     */
    @Override
    public byte[] doFinal() throws WCSPException {
        if (updated < 1) {
            throw new IllegalArgumentException("Argument \"input\" is null");
        }
        if (0L == hContext) {
            throw new IllegalStateException("FileEncryptor object has not been initialized");
        }
        byte[][] pOutput = new byte[][] {null};
        try {
            WCSPCO.WCSP_CO_Stream_EncryptFinal(hContext, new byte[0], 0, 0, pOutput);
        } finally {
            updated = 0x00L;
            hContext = 0L;
        }
        return pOutput[0];
    }

    /**
     * Runs the same checks as update, but sends the slice to the native final call; no earlier
     * update is needed.
     */
    @Override
    public byte[] doFinal(byte[] input, int offset, int length) throws WCSPException {
        if (null == input || input.length < 1) {
            throw new IllegalArgumentException("Argument \"input\" is null");
        } else {
            if (offset < 0) {
                offset += input.length;
            }
            if (offset < 0 || length < 1 || offset + length > input.length) {
                throw new IllegalArgumentException("Argument \"offset\" or \"length\" is illegal");
            }
        }
        if (0L == hContext) {
            throw new IllegalStateException("FileEncryptor object has not been initialized");
        }
        if (needTrunc(input.length, length)) {
            input = Arrays.copyOfRange(input, offset, offset + length);
            offset = 0;
        }
        byte[][] pOutput = new byte[][] {null};
        try {
            WCSPCO.WCSP_CO_Stream_EncryptFinal(hContext, input, offset, length, pOutput);
        } finally {
            updated = 0x00L;
            hContext = 0L;
        }
        return pOutput[0];
    }

    /**
     * An open context with nothing fed is kept as it is. An open context with data fed is freed
     * first, and its fields are cleared even if freeing fails. A context already dropped by
     * doFinal is simply reopened through init().
     */
    @Override
    public void reset() throws WCSPException {
        if (0L != hContext) {
            if (updated < 1) {
                updated = 0x00L;
                return;
            }
            try {
                WCSPCO.WCSP_CO_FreeContext(hContext);
            } finally {
                updated = 0x00L;
                hContext = 0L;
            }
        }
        init();
    }

    /**
     * Failures freeing the context are swallowed, so the fields are still cleared and
     * super.close() still runs.
     */
    @Override
    public void close() {
        if (0L != hContext) {
            try {
                WCSPCO.WCSP_CO_FreeContext(hContext);
            } catch (Exception ignore) {
            }
            updated = 0x00L;
            hContext = 0L;
        }
        super.close();
    }

    FileEncryptorImpl(String algorithm, COServiceImpl coService) {
        super(algorithm, coService);
    }

    /**
     * super.init must run first, because the rebuilt value comes from what algorithmVO() returns
     * after it.
     */
    void init(PublicKey publicKey, AlgorithmParameterSpec workingKeyAlgorithmParameter, String workingAlgorithm) throws InvalidParameterException, InvalidKeyException, WCSPException {
        super.init(publicKey, null);
        this.algorithmVO = Utils.newEnvelopedCipherAlgorithmVO(algorithmVO(), workingKeyAlgorithmParameter, workingAlgorithm);
        init();
    }

    void init(SecretKey secretKey, AlgorithmParameterSpec workingKeyAlgorithmParameter, String workingAlgorithm) throws InvalidParameterException, InvalidKeyException, WCSPException {
        super.init(secretKey, Utils.getSymmWrapperParameter(null));
        this.algorithmVO = Utils.newEnvelopedCipherAlgorithmVO(algorithmVO(), workingKeyAlgorithmParameter, workingAlgorithm);
        init();
    }

    /**
     * Shared by every init overload and by reset; the handle is stored only after the native call
     * succeeds.
     */
    private void init() throws WCSPException {
        long[] phContext = new long[] {0L};
        WCSPCO.WCSP_CO_Stream_EncryptInit(hCipherKey(), algorithmVO, phContext);
        hContext = phContext[0];
        updated = 0x00L;
        updateKMKeyVersion();
    }

    private long hContext = 0L;

    private long updated = 0L;

    /**
     * Read by init() on every reopen, so reset reuses the value built at init.
     */
    Utils.AlgorithmVO algorithmVO = null;
}
