/*
 * Encrypts data in chunks through a native symmetric encryption context. Each update returns its
 * ciphertext and doFinal returns the last part. init and reset open the context from the key
 * handle and algorithm value supplied by the base class, then call updateKMKeyVersion. Each
 * doFinal clears hContext in a finally block, after which update and doFinal throw
 * IllegalStateException until reset runs. close frees an open context, ignoring errors, before the
 * base class closes.
 */
package cn.com.brineza.wcspsdk.impl.co;

import cn.com.brineza.wcspsdk.InvalidKeyException;
import cn.com.brineza.wcspsdk.InvalidParameterException;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.co.AlgorithmParameterSpec;
import cn.com.brineza.wcspsdk.baseservice.co.Encryptor;
import cn.com.brineza.wcspsdk.baseservice.co.SecretKey;
import cn.com.brineza.wcspsdk.impl.base.WCSPCO;

public class SymmEncryptorImpl extends CipherImpl implements Encryptor {
    /**
     * Native encryption context handle; zero once finished or closed.
     */
    private long hContext = 0L;
    /**
     * Total bytes passed through update since the context opened. doFinal() with no input requires
     * at least one.
     */
    private long updated = 0L;

    @Override
    public byte[] update(byte[] input, int offset, int length) throws WCSPException {
        if (null == input || input.length < 1) {
            throw new IllegalArgumentException("Argument \"input\" is null");
        }
        // A negative offset counts back from the end: with a 10-byte input, offset -3 becomes 7,
        // and length may then be at most 3.
        if (offset < 0) {
            offset += input.length;
        }
        // Only a non-empty range lying wholly inside input is accepted.
        if (offset < 0 || length < 1 || offset + length > input.length) {
            throw new IllegalArgumentException("Argument \"offset\" or \"length\" is illegal");
        }
        if (0L == this.hContext) {
            throw new IllegalStateException("Encryptor object has been finished");
        }
        // Out-parameter the native call fills with the ciphertext for this chunk, which is
        // returned unchanged.
        byte[][] pEncryptedData = new byte[1][];
        WCSPCO.WCSP_CO_SymmEncryptUpdate(this.hContext, input, offset, length, pEncryptedData);
        this.updated += length;
        return pEncryptedData[0];
    }

    @Override
    public byte[] doFinal() throws WCSPException {
        if (this.updated < 1L) {
            throw new IllegalArgumentException("Argument \"input\" is null");
        }
        if (0L == this.hContext) {
            throw new IllegalStateException("Encryptor object has been finished");
        }
        byte[][] pEncryptedData = new byte[1][];
        try {
            // Finishing with an empty array and zero length lets the native side emit whatever
            // remains from earlier updates.
            WCSPCO.WCSP_CO_SymmEncryptFinal(this.hContext, new byte[0], 0, 0, pEncryptedData);
        } finally {
            this.updated = 0L;
            this.hContext = 0L;
        }
        return pEncryptedData[0];
    }

    @Override
    public byte[] doFinal(byte[] input, int offset, int length) throws WCSPException {
        if (null == input || input.length < 1) {
            throw new IllegalArgumentException("Argument \"input\" is null");
        }
        if (offset < 0) {
            offset += input.length;
        }
        if (offset < 0 || length < 1 || offset + length > input.length) {
            throw new IllegalArgumentException("Argument \"offset\" or \"length\" is illegal");
        }
        if (0L == this.hContext) {
            throw new IllegalStateException("Encryptor object has been finished");
        }
        byte[][] pEncryptedData = new byte[1][];
        try {
            WCSPCO.WCSP_CO_SymmEncryptFinal(this.hContext, input, offset, length, pEncryptedData);
        } finally {
            this.updated = 0L;
            this.hContext = 0L;
        }
        return pEncryptedData[0];
    }

    @Override
    public void reset() throws WCSPException {
        if (0L == hCipherKey()) {
            throw new IllegalStateException("Encryptor object has been finalized");
        }
        if (0L != this.hContext) {
            // An unused context is kept, so reset straight after init or after another reset does
            // no native work.
            if (this.updated < 1L) {
                return;
            }
            try {
                // A context holding data is freed rather than finalized, so its pending output is
                // discarded.
                WCSPCO.WCSP_CO_FreeContext(this.hContext);
            } finally {
                this.updated = 0L;
                this.hContext = 0L;
            }
        }
        long[] phContext = new long[1];
        // Same setup as init: the new context takes the current key handle and algorithm value.
        WCSPCO.WCSP_CO_SymmEncryptInit(hCipherKey(), algorithmVO(), phContext);
        this.hContext = phContext[0];
        this.updated = 0L;
        updateKMKeyVersion();
    }

    @Override
    public void close() {
        if (0L != this.hContext) {
            try {
                // Free errors are ignored, so the fields are always cleared and the base class
                // still closes.
                WCSPCO.WCSP_CO_FreeContext(this.hContext);
            } catch (Exception e) {
            }
            this.updated = 0L;
            this.hContext = 0L;
        }
        super.close();
    }

    SymmEncryptorImpl(String algorithm, COServiceImpl coService) {
        super(algorithm, coService);
    }

    /**
     * 初始化
     */
    @Override
    void init(SecretKey secretKey, AlgorithmParameterSpec parameter) throws InvalidParameterException, InvalidKeyException, WCSPException {
        super.init(secretKey, parameter);

        long[] phContext = new long[1];
        // Opens the context at once so update can be called straight after initialization.
        WCSPCO.WCSP_CO_SymmEncryptInit(hCipherKey(), algorithmVO(), phContext);
        this.hContext = phContext[0];
        this.updated = 0L;
        updateKMKeyVersion();
    }
}
