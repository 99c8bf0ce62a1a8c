/*
 * Decrypts a byte stream in pieces through a native stream context. init opens the context from
 * the service handle, update feeds chunks and returns the native output for each, and doFinal
 * finishes the stream and drops the context. hContext holds the native handle, with 0 meaning
 * none, and updated counts the bytes fed since the context was opened, so doFinal() with no prior
 * update is refused. After doFinal the handle is 0, so reset() must open a new context before
 * another stream; close() frees any live context and then closes the base cipher.
 */
package cn.com.brineza.wcspsdk.impl.co1;

import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.co.FileDecryptor;
import cn.com.brineza.wcspsdk.impl.base.WCSPCO1;

import java.util.Arrays;

public class FileDecryptorImpl extends CipherImpl implements FileDecryptor, TriStageOperator {
    @Override
    public byte[] update(byte[] input, int offset, int length)
        throws WCSPException {
        // A negative offset counts back from the end of the array. With 10 bytes, offset -4
        // becomes 6, and length 4 then covers bytes 6 to 9, since 6 + 4 = 10 passes the bound
        // check.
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
            throw new IllegalStateException( "FileDecryptor object has not been initialized" );
        }

        // When needTrunc says so for this array and slice length, the slice is copied into its own
        // array and offset is reset to 0. The native call then receives exactly the requested
        // bytes starting at index 0.
        if (needTrunc( input.length, length )) {
            input = Arrays.copyOfRange( input, offset, offset + length );
            offset = 0;
        }

        byte[][] pOutput = new byte[][]{ null };
        WCSPCO1.WCSP_CO1_Stream_DecryptUpdate( hContext, input, offset, length, pOutput );
        updated += length;
        return pOutput[0];
    }

    @Override
    public byte[] doFinal() throws WCSPException {
        if ( updated < 1 ) {
            throw new IllegalArgumentException("Argument \"input\" is null");
        } else if (0L == hContext) {
            throw new IllegalStateException( "FileDecryptor object has not been initialized" );
        }

        byte[][] pOutput = new byte[][]{ null };
        // The finally block clears the handle and counter even when the native call throws, so a
        // failed finish still leaves the object needing reset().
        try {
            WCSPCO1.WCSP_CO1_Stream_DecryptFinal( hContext, new byte[]{}, 0, 0, pOutput );
        } finally {
            updated = 0L;
            hContext = 0L;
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
            throw new IllegalStateException( "FileDecryptor object has not been initialized" );
        }

        if (needTrunc( input.length, length )) {
            input = Arrays.copyOfRange( input, offset, offset + length );
            offset = 0;
        }

        byte[][] pOutput = new byte[][]{ null };
        try {
            WCSPCO1.WCSP_CO1_Stream_DecryptFinal( hContext, input, offset, length, pOutput );
        } finally {
            updated = 0L;
            hContext = 0L;
        }
        return pOutput[0];
    }

    @Override
    public void reset() throws WCSPException {
        // A live context with nothing fed yet is kept as it is. A used context is freed, with the
        // fields cleared even if freeing throws, and a fresh one is opened from the service handle
        // below.
        if ( 0 != hContext ) {
            if ( updated < 1 ) {
                updated = 0L;
                return;
            } else try {
                WCSPCO1.WCSP_CO1_FreeContext( hContext );
            } finally {
                updated = 0L;
                hContext = 0L;
            }
        }

        long[] phContext = new long[]{ 0L };
        WCSPCO1.WCSP_CO1_Stream_DecryptInit( service().handle(), phContext );
        hContext = phContext[0];
        updated = 0L;
    }

    @Override
    public void close() {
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

    FileDecryptorImpl(COServiceImpl coService) {
        super( null, coService);
    }

    void init() throws WCSPException{
        long[] phContext = new long[]{ 0L };
        WCSPCO1.WCSP_CO1_Stream_DecryptInit( service().handle(), phContext );
        hContext = phContext[0];
        updated = 0L;
    }

    private long hContext = 0;
    private long updated = 0L;
}
