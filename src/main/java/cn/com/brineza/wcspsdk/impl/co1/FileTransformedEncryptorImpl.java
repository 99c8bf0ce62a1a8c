/*
 * Runs a key-based stream transform over bytes through the WCSPCO1 Stream_Transform native
 * routines, in the same init, update, doFinal cycle as the stream encryptor and decryptor. init
 * binds a public or secret key with null parameters and opens a context from hCipherKey(). update
 * passes validated slices to TransformUpdate and returns its output; doFinal calls TransformFinal
 * and always zeroes the handle afterwards. hContext (0 for none) and updated (bytes fed since
 * opening) are the class's only fields, and reset() reopens a context with the same key once a
 * stream has finished.
 */
package cn.com.brineza.wcspsdk.impl.co1;

import cn.com.brineza.wcspsdk.InvalidKeyException;
import cn.com.brineza.wcspsdk.InvalidParameterException;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.co.CipherKey;
import cn.com.brineza.wcspsdk.baseservice.co.FileTransformedEncryptor;
import cn.com.brineza.wcspsdk.baseservice.co.PublicKey;
import cn.com.brineza.wcspsdk.baseservice.co.SecretKey;
import cn.com.brineza.wcspsdk.impl.base.WCSPCO1;

import java.util.Arrays;

public class FileTransformedEncryptorImpl extends CipherImpl implements FileTransformedEncryptor, TriStageOperator {
    @Override
    public byte[] update( byte[] input, int offset, int length )
        throws WCSPException {
        // A null or empty array is rejected and a negative offset is taken from the end. Then
        // offset must be non-negative, length at least 1, and offset + length within the array.
        // For 5 bytes, offset -1 with length 1 passes; length 2 fails, since 4 + 2 > 5.
        if (null == input || input.length < 1) {
            throw new IllegalArgumentException("Argument \"input\" is null");
        } else if (offset < 0) {
            offset += input.length;
        }
        if (offset >= 0 && length >= 1 && offset + length <= input.length) {
            // NOP
        } else {
            throw new IllegalArgumentException("Argument \"offset\" or \"length\" is illegal");
        }
        // This is checked after argument validation, so bad arguments are reported before a
        // missing context.
        if (0 == hContext) {
            throw new IllegalStateException( "FileTransformedEncryptor object has not been initialized" );
        }

        // Copying the slice when needTrunc asks for it means the native routine sees data starting
        // at index 0.
        if (needTrunc( input.length, length )) {
            input = Arrays.copyOfRange( input, offset, offset + length );
            offset = 0;
        }

        byte[][] pOutput = new byte[][]{ null };
        WCSPCO1.WCSP_CO1_Stream_TransformUpdate( hContext, input, offset, length, pOutput );
        updated += length;
        return pOutput[0];
    }

    @Override
    public byte[] doFinal() throws WCSPException {
        // updated is tested before hContext, so calling doFinal() again right after a finish
        // reports an argument error rather than the uninitialised state.
        if ( updated < 1 ) {
            throw new IllegalArgumentException("Argument \"input\" is null");
        } else if (0 == hContext) {
            throw new IllegalStateException( "FileTransformedEncryptor object has not been initialized" );
        }

        byte[][] pOutput = new byte[][]{ null };
        try {
            WCSPCO1.WCSP_CO1_Stream_TransformFinal( hContext, new byte[]{}, 0, 0, pOutput );
        } finally {
            updated = 0L;
            hContext = 0;
        }
        return pOutput[0];
    }

    @Override
    public byte[] doFinal(byte[] input, int offset, int length)
        throws WCSPException {
        if (null == input || input.length < 1) {
            throw new IllegalArgumentException("Argument \"input\" is null");
        } else if (offset < 0) {
            offset += input.length;
        }
        if (offset >= 0 && length >= 1 && offset + length <= input.length) {
            // NOP
        } else {
            throw new IllegalArgumentException("Argument \"offset\" or \"length\" is illegal");
        }
        if (0 == hContext) {
            throw new IllegalStateException( "FileTransformedEncryptor object has not been initialized" );
        }

        if (needTrunc( input.length, length )) {
            input = Arrays.copyOfRange( input, offset, offset + length );
            offset = 0;
        }

        byte[][] pOutput = new byte[][]{ null };
        // Even if the final transform throws, the context handle and byte count are cleared, and a
        // new stream must start with reset().
        try {
            WCSPCO1.WCSP_CO1_Stream_TransformFinal( hContext, input, offset, length, pOutput );
        } finally {
            updated = 0L;
            hContext = 0L;
        }
        return pOutput[0];
    }

    @Override
    public void reset() throws WCSPException {
        // An opened but unused context survives reset; only a context that has received data is
        // freed and replaced.
        if (0 != hContext) {
            if (updated < 1) {
                updated = 0L;
                return;
            } else try {
                WCSPCO1.WCSP_CO1_FreeContext( hContext );
            } finally {
                updated = 0;
                hContext = 0;
            }
        }

        long[] phContext = new long[]{0};
        WCSPCO1.WCSP_CO1_Stream_TransformInit( hCipherKey(), phContext );
        hContext = phContext[0];
        updated = 0L;
    }

    @Override
    public void close() {
        // Errors while freeing are swallowed so that closing continues into the base class's
        // close().
        if (0 != hContext) {
            try {
                WCSPCO1.WCSP_CO1_FreeContext( hContext );
            } catch (Exception e) {
                // Nothing to do here!
            }
            updated = 0L;
            hContext = 0;
        }
        super.close();
    }

    @Override
    public CipherKey decKey() {
        return null;
    }

    FileTransformedEncryptorImpl(COServiceImpl coService) {
        super( null, coService );
    }

    void init(PublicKey publicKey) throws InvalidKeyException, WCSPException {
        try {
            super.init( publicKey, null );
        } catch (InvalidParameterException excp) {
            throw new RuntimeException("Unexpected exception", excp);
        }

        long[] phContext = new long[]{ 0L };
        WCSPCO1.WCSP_CO1_Stream_TransformInit( hCipherKey(), phContext );
        hContext = phContext[0];
        updated = 0L;
    }

    void init(SecretKey secretKey) throws InvalidKeyException, WCSPException {
        try {
            super.init( secretKey, null );
        } catch (InvalidParameterException excp) {
            throw new RuntimeException("Unexpected exception", excp);
        }

        long[] phContext = new long[]{ 0L };
        WCSPCO1.WCSP_CO1_Stream_TransformInit( hCipherKey(), phContext );
        hContext = phContext[0];
        updated = 0;
    }

    private long hContext = 0;
    private long updated = 0L;
}
