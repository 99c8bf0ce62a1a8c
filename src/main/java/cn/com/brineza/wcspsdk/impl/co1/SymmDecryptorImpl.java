/*
 * Decrypts data in a streaming way using the key handle and descriptor from CipherImpl. init opens
 * a native decrypt context with the descriptor's IV and padding type, each update returns the
 * plaintext the native side releases for that piece, and doFinal returns the last part and ends
 * the session. A zero hContext marks a finished or uninitialized session, and updated counts the
 * ciphertext bytes fed since the context was opened.
 */
package cn.com.brineza.wcspsdk.impl.co1;

import cn.com.brineza.wcspsdk.InvalidKeyException;
import cn.com.brineza.wcspsdk.InvalidParameterException;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.co.AlgorithmParameterSpec;
import cn.com.brineza.wcspsdk.baseservice.co.Decryptor;
import cn.com.brineza.wcspsdk.baseservice.co.SecretKey;
import cn.com.brineza.wcspsdk.impl.base.Utils;
import cn.com.brineza.wcspsdk.impl.base.WCSPCO1;

import java.util.Arrays;

public class SymmDecryptorImpl extends CipherImpl implements Decryptor {
    @Override
    public byte[] update(byte[] data, int offset, int length) throws WCSPException {
        // A negative offset is taken from the end: with 16 bytes and offset -8, offset becomes 8,
        // so length must be 1 to 8.
        if (null == data || data.length < 1)
            throw new IllegalArgumentException("Argument \"input\" is null");
        if (offset < 0) {
            offset += data.length;
        }
        if (offset < 0 || length < 1 || (offset + length) > data.length)
            throw new IllegalArgumentException("Argument \"offset\" or \"length\" is illegal");
        if (0 == hContext)
            throw new IllegalStateException("Decryptor object has not been initialized");

        // The slice is copied only when it is not the whole array.
        if (0 != offset || data.length != length)
            data = Arrays.copyOfRange(data, offset, offset + length);
        final byte[][] pOutput = { null };
        // The returned chunk is whatever the native side produced for this piece.
        WCSPCO1.WCSP_CO1_SymmDecryptUpdate(hContext, data, pOutput);
        updated += length;
        return pOutput[0];
    }

    @Override
    public byte[] doFinal() throws WCSPException {
        // doFinal() is only allowed after at least one update.
        if (updated < 1) {
            throw new IllegalArgumentException("Argument \"input\" is null");
        }
        if (0 == hContext)
            throw new IllegalStateException("Decryptor object has not been initialized");

        final byte[][] pOutput = { null };
        try {
            // An empty final chunk flushes what remains once all ciphertext has come through
            // update.
            WCSPCO1.WCSP_CO1_SymmDecryptFinal(hContext, new byte[0], pOutput);
            return pOutput[0];
        } finally {
            updated = 0;
            hContext = 0;
        }
    }

    @Override
    public byte[] doFinal(byte[] data, int offset, int length) throws WCSPException {
        if (null == data || data.length < 1)
            throw new IllegalArgumentException("Argument \"input\" is null");
        if (offset < 0) {
            offset += data.length;
        }
        if (offset < 0 || length < 1 || (offset + length) > data.length)
            throw new IllegalArgumentException("Argument \"offset\" or \"length\" is illegal");
        if (0 == hContext)
            throw new IllegalStateException("Decryptor object has not been initialized");

        if (0 != offset || data.length != length)
            data = Arrays.copyOfRange(data, offset, offset + length);
        final byte[][] pOutput = { null };
        try {
            WCSPCO1.WCSP_CO1_SymmDecryptFinal(hContext, data, pOutput);
            return pOutput[0];
        } finally {
            updated = 0;
            hContext = 0;
        }
    }

    /**
     * An unused context is kept as is; a used one is freed and replaced by a new context with the
     * same IV and padding type.
     */
    @Override
    public void reset() throws WCSPException {
        if (0 != hContext) {
            if (updated < 1) {
                updated = 0;
                return;
            }
            try {
                WCSPCO1.WCSP_CO1_FreeContext(hContext);
            } finally {
                updated = 0;
                hContext = 0;
            }
        }
        final long[] phContext = { 0 };
        WCSPCO1.WCSP_CO1_SymmDecryptInit(hCipherKey(), algorithmVO().iv, Utils.getCO1PaddingType(algorithmVO()), phContext);
        hContext = phContext[0];
        updated = 0;
    }

    @Override
    public void close() {
        // The context is freed before super.close releases the key handle, and a failure to free
        // it does not stop the close.
        if (0 != hContext) {
            try {
                WCSPCO1.WCSP_CO1_FreeContext(hContext);
            } catch (Exception e) {
                // nothing todo
            }
            updated = 0;
            hContext = 0;
        }
        super.close();
    }

    SymmDecryptorImpl(String algorithm, COServiceImpl service) {
        super(algorithm, service);
    }

    /**
     * super.init must run first because it sets the key handle and the descriptor that supplies
     * the IV and padding type.
     */
    @Override
    void init(SecretKey cipherKey, AlgorithmParameterSpec parameter)
            throws InvalidParameterException, InvalidKeyException, WCSPException {
        super.init(cipherKey, parameter);

        final long[] phContext = { 0 };
        WCSPCO1.WCSP_CO1_SymmDecryptInit(hCipherKey(), algorithmVO().iv, Utils.getCO1PaddingType(algorithmVO()), phContext);
        hContext = phContext[0];
        updated = 0;
    }

    /**
     * Zero means no open decrypt context.
     */
    private long hContext = 0;
    /**
     * Ciphertext bytes fed through update since the context was opened.
     */
    private long updated = 0;
}
