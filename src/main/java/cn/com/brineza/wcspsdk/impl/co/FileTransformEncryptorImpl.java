/*
 * Encrypts data in chunks using the native stream transform operations, with the same life cycle
 * as the other file ciphers. init stores the key through the superclass and opens a transform
 * context, update passes checked slices and returns their output, and a doFinal ends the stream
 * and zeroes hContext so the object counts as finished. The context is opened from the key handle,
 * the service handle and Utils.defaultAlgorithmVO, which is given twice. reset swaps a used
 * context for a new one, and close frees a live one before the superclass cleanup.
 */
package cn.com.brineza.wcspsdk.impl.co;

import cn.com.brineza.wcspsdk.InvalidKeyException;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.co.FileEncryptor;
import cn.com.brineza.wcspsdk.baseservice.co.PublicKey;
import cn.com.brineza.wcspsdk.baseservice.co.SecretKey;
import cn.com.brineza.wcspsdk.impl.base.Utils;
import cn.com.brineza.wcspsdk.impl.base.WCSPCO;

import java.util.Arrays;

/**
 * The class implements {@link FileEncryptor} interface using the stream transform operations.<br/>
 * <p>
 */
public class FileTransformEncryptorImpl extends FileCipherImpl implements FileEncryptor {

    @Override
    public byte[] update(byte[] input) throws WCSPException {
        return update(input, 0, input.length);
    }

    @Override
    public byte[] update(byte[] input, int offset, int length) throws WCSPException {
        if (null == input || input.length < 1) {
            throw new IllegalArgumentException("Argument \"input\" is null");
        }
        // A negative offset is taken from the end of the array: offset -1 on an 8-byte array
        // becomes 7, which allows only length 1.
        if (offset < 0)
            offset += input.length;
        if (offset < 0 || input.length <= offset || length < 1 || offset + length > input.length)
            throw new IllegalArgumentException("Argument \"offset\" or \"length\" is illegal");
        if (0 == hContext) {
            throw new IllegalStateException("FileTransformEncryptor object has been finished");
        }
        // When needTrunc calls for it, only the requested range is copied and offset becomes 0, so
        // offset and length stay valid for the smaller array.
        if (needTrunc(input.length, length)) {
            input = Arrays.copyOfRange(input, offset, offset + length);
            offset = 0;
        }
        byte[][] pOutput = new byte[1][];
        WCSPCO.WCSP_CO_Stream_TransformEncryptUpdate(hContext, input, offset, length, pOutput);
        // Added only after the native call succeeds.
        updated += length;
        return pOutput[0];
    }

    @Override
    public byte[] doFinal() throws WCSPException {
        // The final step without input needs data from at least one earlier update.
        if (updated < 1)
            throw new IllegalArgumentException("Argument \"input\" is null");
        if (0 == hContext) {
            throw new IllegalStateException("FileTransformEncryptor object has been finished");
        }
        byte[][] pOutput = new byte[1][];
        try {
            // Uses the same five-argument final call as the input form, given an empty array with
            // offset 0 and length 0.
            WCSPCO.WCSP_CO_Stream_TransformEncryptFinal(hContext, new byte[0], 0, 0, pOutput);
            return pOutput[0];
        } finally {
            // Cleared in finally so a failing final step still leaves the object finished.
            updated = 0;
            hContext = 0;
        }
    }

    @Override
    public byte[] doFinal(byte[] input) throws WCSPException {
        return doFinal(input, 0, input.length);
    }

    @Override
    public byte[] doFinal(byte[] input, int offset, int length) throws WCSPException {
        if (null == input || input.length < 1) {
            throw new IllegalArgumentException("Argument \"input\" is null");
        }
        if (offset < 0)
            offset += input.length;
        if (offset < 0 || input.length <= offset || length < 1 || offset + length > input.length)
            throw new IllegalArgumentException("Argument \"offset\" or \"length\" is illegal");
        if (0 == hContext) {
            throw new IllegalStateException("FileTransformEncryptor object has been finished");
        }
        if (needTrunc(input.length, length)) {
            input = Arrays.copyOfRange(input, offset, offset + length);
            offset = 0;
        }
        byte[][] pOutput = new byte[1][];
        try {
            WCSPCO.WCSP_CO_Stream_TransformEncryptFinal(hContext, input, offset, length, pOutput);
            return pOutput[0];
        } finally {
            updated = 0;
            hContext = 0;
        }
    }

    @Override
    public void reset() throws WCSPException {
        // An hKey() of 0 means the key is gone, so no new context can be made.
        if (0 == hKey()) {
            throw new IllegalStateException("FileTransformEncryptor object has been finalized");
        }
        if (0 != hContext) {
            // A context that has taken no data is kept as it is.
            if (updated < 1)
                return;
            try {
                WCSPCO.WCSP_CO_FreeContext(hContext);
            } finally {
                updated = 0;
                hContext = 0;
            }
        }
        long[] phContext = new long[1];
        // Same arguments as in init, so the new context matches the one it replaces.
        WCSPCO.WCSP_CO_Stream_TransformEncryptInit(hKey(), Utils.defaultAlgorithmVO, service().handle(), Utils.defaultAlgorithmVO, phContext);
        hContext = phContext[0];
        updated = 0;
    }

    @Override
    public void close() {
        if (0 != hContext) {
            try {
                // Errors are swallowed so the superclass close still runs.
                WCSPCO.WCSP_CO_FreeContext(hContext);
            } catch (Exception e) {
                // ignored
            }
            updated = 0;
            hContext = 0;
        }
        super.close();
    }

    FileTransformEncryptorImpl(String algorithm, COServiceImpl coService) {
        super(algorithm, coService);
    }

    @Override
    void init(SecretKey secretKey) throws InvalidKeyException, WCSPException {
        // The superclass must take the key first, because the context is built from hKey().
        super.init(secretKey);
        long[] phContext = new long[1];
        WCSPCO.WCSP_CO_Stream_TransformEncryptInit(hKey(), Utils.defaultAlgorithmVO, service().handle(), Utils.defaultAlgorithmVO, phContext);
        hContext = phContext[0];
        updated = 0;
    }

    @Override
    void init(PublicKey publicKey) throws InvalidKeyException, WCSPException {
        // Same order as the secret-key form: the superclass takes the key before the context is
        // opened from it.
        super.init(publicKey);
        long[] phContext = new long[1];
        WCSPCO.WCSP_CO_Stream_TransformEncryptInit(hKey(), Utils.defaultAlgorithmVO, service().handle(), Utils.defaultAlgorithmVO, phContext);
        hContext = phContext[0];
        updated = 0;
    }

    /**
     * Native transform context handle; 0 before init and once finished or closed.
     */
    private long hContext = 0;
    /**
     * Bytes given to update on the current context.
     */
    private long updated = 0;
}
