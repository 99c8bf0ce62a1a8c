/*
 * Decrypts a data stream in stages through a native context kept in hContext. Each of the three
 * package-level init variants builds an enveloped algorithm descriptor, from no key, a private key
 * or a secret key. It then calls the private init, which opens the context on either the service
 * handle or the cipher key handle. update returns output for each slice, and both doFinal forms
 * finish and drop the handle. reset reopens a context with the stored descriptor, and close frees
 * any open context.
 */
package cn.com.brineza.wcspsdk.impl.co;

import cn.com.brineza.wcspsdk.InvalidKeyException;
import cn.com.brineza.wcspsdk.InvalidParameterException;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.co.FileDecryptor;
import cn.com.brineza.wcspsdk.baseservice.co.PrivateKey;
import cn.com.brineza.wcspsdk.baseservice.co.SecretKey;
import cn.com.brineza.wcspsdk.impl.base.Utils;
import cn.com.brineza.wcspsdk.impl.base.WCSPCO;

import java.util.Arrays;

public class FileDecryptorImpl extends CipherImpl implements FileDecryptor, TriStageOperator {

    /**
     * 0 means no open context. The private init sets it, and both doFinal forms, reset's free path
     * and close clear it.
     */
    private long hContext = 0;
    /**
     * The enveloped descriptor from the last init variant. The private init and reset both reuse
     * it, so it must be set before the private init runs.
     */
    Utils.AlgorithmVO algorithmVO = null;
    /**
     * Sum of the slice lengths fed since the context was opened; for example, updates of 16 and 4
     * bytes leave 20. doFinal() refuses to finish while it is 0.
     */
    private long updated = 0;

    @Override
    public byte[] update(byte[] input, int offset, int length)
            throws WCSPException {
        if (null == input || input.length < 1) {
            throw new IllegalArgumentException("Argument \"input\" is null");
        }
        // A negative offset is taken from the end. With an 8-byte array, offset -8 becomes 0,
        // while -9 becomes -1 and is rejected by the next check.
        if (offset < 0) {
            offset += input.length;
        }
        if (offset < 0 || length < 1 || offset + length > input.length) {
            throw new IllegalArgumentException("Argument \"offset\" or \"length\" is illegal");
        }
        if (0 == hContext) {
            throw new IllegalStateException("FileDecryptor object has not been initialized");
        }
        // When needTrunc returns true, the slice is copied out and offset is reset to 0, so the
        // native call reads the requested bytes from index 0.
        if (needTrunc(input.length, length)) {
            input = Arrays.copyOfRange(input, offset, offset + length);
            offset = 0;
        }
        byte[][] pOutput = {null};
        // Returns whatever the native call put in slot 0 for this slice. That may be null if
        // nothing was written.
        WCSPCO.WCSP_CO_Stream_DecryptUpdate(hContext, input, offset, length, pOutput);
        updated += length;
        return pOutput[0];
    }

    @Override
    public byte[] doFinal() throws WCSPException {
        // This check comes before the handle check, so an uninitialized object reports the input
        // error rather than the state error.
        if (updated < 1) {
            throw new IllegalArgumentException("Argument \"input\" is null");
        }
        if (0 == hContext) {
            throw new IllegalStateException("FileDecryptor object has not been initialized");
        }
        byte[][] pOutput = {null};
        // Zero-length input finishes decryption using only the data already passed to update.
        try {
            WCSPCO.WCSP_CO_Stream_DecryptFinal(hContext, new byte[0], 0, 0, pOutput);
        } finally {
            updated = 0;
            hContext = 0;
        }
        return pOutput[0];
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
        if (0 == hContext) {
            throw new IllegalStateException("FileDecryptor object has not been initialized");
        }
        if (needTrunc(input.length, length)) {
            input = Arrays.copyOfRange(input, offset, offset + length);
            offset = 0;
        }
        byte[][] pOutput = {null};
        try {
            // The last slice is decrypted together with all earlier updates. This form needs no
            // prior update, and in the finally block it always clears the handle.
            WCSPCO.WCSP_CO_Stream_DecryptFinal(hContext, input, offset, length, pOutput);
        } finally {
            updated = 0;
            hContext = 0;
        }
        return pOutput[0];
    }

    @Override
    public void reset() throws WCSPException {
        if (0 != hContext) {
            // A context that is open but has received no data is kept unchanged, and reset returns
            // without reopening it.
            if (updated < 1) {
                updated = 0;
                return;
            }
            try {
                WCSPCO.WCSP_CO_FreeContext(hContext);
            } finally {
                updated = 0;
                hContext = 0;
            }
        }
        // The private init reuses the stored descriptor and the current key handle, so decryption
        // restarts under the same settings.
        init();
    }

    @Override
    public void close() {
        // Freeing errors are ignored, so super.close() is always reached.
        if (0 != hContext) {
            try {
                WCSPCO.WCSP_CO_FreeContext(hContext);
            } catch (Exception ignore) {
            }
            updated = 0;
            hContext = 0;
        }
        super.close();
    }

    FileDecryptorImpl(String algorithm, COServiceImpl coService) {
        super(algorithm, coService);
    }

    void init(String workingAlgorithm) throws InvalidParameterException, WCSPException {
        // Starts from Utils.defaultAlgorithmVO and sets no key here.
        algorithmVO = Utils.newEnvelopedCipherAlgorithmVO(Utils.defaultAlgorithmVO, null, workingAlgorithm);
        init();
    }

    void init(PrivateKey privateKey, String workingAlgorithm) throws InvalidParameterException, InvalidKeyException, WCSPException {
        // The key is loaded through super.init first, so the descriptor read from algorithmVO() on
        // the next line is the one present after that call.
        super.init(privateKey, null);
        algorithmVO = Utils.newEnvelopedCipherAlgorithmVO(algorithmVO(), null, workingAlgorithm);
        init();
    }

    void init(SecretKey secretKey, String workingAlgorithm) throws InvalidParameterException, InvalidKeyException, WCSPException {
        // For a secret key, the wrapper parameter comes from Utils.getSymmWrapperParameter(null)
        // instead of a null spec.
        super.init(secretKey, Utils.getSymmWrapperParameter(null));
        algorithmVO = Utils.newEnvelopedCipherAlgorithmVO(algorithmVO(), null, workingAlgorithm);
        init();
    }

    // Without a cipher key the context is opened on the service handle
    private void init() throws WCSPException {
        long[] phContext = {0};
        // Only the cipher-key branch calls updateKMKeyVersion after opening the context.
        if (0 == hCipherKey()) {
            WCSPCO.WCSP_CO_Stream_DecryptInit(service().handle(), algorithmVO, phContext);
        } else {
            WCSPCO.WCSP_CO_Stream_DecryptInit(hCipherKey(), algorithmVO, phContext);
            updateKMKeyVersion();
        }
        // The handle is stored only after DecryptInit returns. If DecryptInit throws, hContext
        // keeps its previous value.
        hContext = phContext[0];
        updated = 0;
    }
}
