/*
 * Runs a streaming transform-encryption over a WCSPCO context handle: init or reset opens the
 * context from the cipher and decryption keys, update feeds chunks and returns partial output, and
 * a doFinal closes the stream and returns the last output. After either doFinal the handle is
 * zero, so reset must be called before the next update or doFinal, which otherwise throw
 * IllegalStateException. The updated byte count tells doFinal() whether any data was fed and tells
 * reset whether the open context is still unused.
 */
package cn.com.brineza.wcspsdk.impl.co;

import cn.com.brineza.wcspsdk.InvalidKeyException;
import cn.com.brineza.wcspsdk.InvalidParameterException;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.co.AlgorithmParameterSpec;
import cn.com.brineza.wcspsdk.baseservice.co.SecretKey;
import cn.com.brineza.wcspsdk.baseservice.co.TransformedEncryptor;
import cn.com.brineza.wcspsdk.impl.base.WCSPCO;

import java.util.Arrays;

public class SymmTransformedEncryptorImpl extends TransformedCipherImpl implements TransformedEncryptor {
	
	@Override
	public byte[] update(byte[] input, int offset, int length) throws WCSPException {
		if (null == input || input.length < 1)
			throw new IllegalArgumentException("Argument \"input\" is null");
		if (offset < 0)
			offset = input.length + offset;
		if (offset < 0 || length < 1 || offset + length > input.length)
			throw new IllegalArgumentException("Argument \"offset\" or \"length\" is illegal");

		if (0 == hContext)
			throw new IllegalStateException("TransformedEncryptor object has not been initialized");
		// The slice is copied so that the WCSPCO call always receives offset 0 with the given
		// length.
		if (0 != offset || input.length != length)
			input = Arrays.copyOfRange(input, offset, offset + length);
		byte[][] pOutput = new byte[1][];
		WCSPCO.WCSP_CO_Stream_TransformEncryptUpdate(hContext, input, 0, length, pOutput);
		byte[] output = pOutput[0];
		updated += length;
		return output;
	}

	@Override
	public byte[] doFinal() throws WCSPException {
		byte[] output = null;
			// This form needs at least one earlier update, because it finishes the stream with an
			// empty chunk.
			if (updated < 1)
				throw new IllegalArgumentException("Argument \"input\" is null");
			if (0 == hContext)
				throw new IllegalStateException("TransformedEncryptor object has not been initialized");
			byte[][] pOutput = new byte[1][];
			WCSPCO.WCSP_CO_Stream_TransformEncryptFinal(hContext, new byte[0], 0, 0, pOutput);
			output = pOutput[0];
		// State is cleared only after the final call returns; if that call throws, the handle and
		// count stay as they were.
		updated = 0;
		hContext = 0;
		return output;
	}

	@Override
	public byte[] doFinal(byte[] input, int offset, int length) throws WCSPException {
		byte[] output = null;
		if (null == input || input.length < 1)
			throw new IllegalArgumentException("Argument \"input\" is null");
		if (offset < 0)
			offset = input.length + offset;
		if (offset < 0 || length < 1 || offset + length > input.length)
			throw new IllegalArgumentException("Argument \"offset\" or \"length\" is illegal");
			if (0 == hContext)
				throw new IllegalStateException("TransformedEncryptor object has not been initialized");
			byte[][] pOutput = new byte[1][];
			// Unlike doFinal(), this form needs no earlier update, because the final call itself
			// carries the data.
			if (0 != offset || input.length != length)
				input = Arrays.copyOfRange(input, offset, offset + length);
			WCSPCO.WCSP_CO_Stream_TransformEncryptFinal(hContext, input, 0, length, pOutput);
			output = pOutput[0];
		updated = 0;
		hContext = 0;
		return output;
	}

	@Override
	public void reset() throws WCSPException {
		if (0 != hContext) {
			// A live context that has seen no data is kept as it is, and the key-version lookups
			// are skipped.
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
		// This line is reached with hContext at zero, either after a doFinal or after the old
		// context was freed above.
		hContext = emptyContext();
		updated = 0;
		updateKMKeyVersion();
		updateDecKMKeyVersion();
	}

	/* (non-Javadoc)
	 * @see java.lang.AutoCloseable#close()
	 */
	@Override
	public void close() {
		// Errors from freeing the context are swallowed so that the base class close always runs.
		if (0 != hContext) {
			try {
				WCSPCO.WCSP_CO_FreeContext(hContext);
			} catch (Exception ignore) {}
			updated = 0;
			hContext = 0;
		}
		super.close();
	}
	
	SymmTransformedEncryptorImpl(String algorithm, String decAlgorithm, COServiceImpl coService) {
		super(algorithm, decAlgorithm, coService);
	}
	
	/* (non-Javadoc)
	 * @see cn.com.brineza.wcspsdk.impl.co.TransformedCipherImpl#init(cn.com.brineza.wcspsdk.baseservice.co.SecretKey, cn.com.brineza.wcspsdk.baseservice.co.AlgorithmParameterSpec, cn.com.brineza.wcspsdk.baseservice.co.SecretKey, cn.com.brineza.wcspsdk.baseservice.co.AlgorithmParameterSpec)
	 */
	@Override
	void init(SecretKey cipherKey, AlgorithmParameterSpec parameter, SecretKey decKey, AlgorithmParameterSpec decParameter) throws InvalidParameterException, InvalidKeyException, WCSPException {
		super.init(cipherKey, parameter, decKey, decParameter);		
		hContext = emptyContext();
		updated = 0;
		updateKMKeyVersion();
		updateDecKMKeyVersion();
	}

	/**
	 * Opens a fresh context from the current key handles and algorithm descriptors; the call
	 * writes the handle into phContext[0].
	 */
	private long emptyContext() throws WCSPException {
		long[] phContext = new long[1];
		WCSPCO.WCSP_CO_Stream_TransformEncryptInit(hCipherKey(), algorithmVO(), hDecKey(), decAlgorithmVO(), phContext);
		return phContext[0];
	}
	
	private long hContext = 0;
	private long updated = 0;
}
