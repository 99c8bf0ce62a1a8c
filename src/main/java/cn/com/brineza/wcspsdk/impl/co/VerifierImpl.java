/*
 * Verifies a signature over streamed data through a WCSPCO verification context opened from the
 * public key that the base class sets up. init or reset opens the context, update feeds data
 * chunks and counts bytes, and a doFinal call checks the signature and returns true when the
 * result code is 0. Both doFinal forms zero the handle even when the final call throws, so reset
 * is needed before another verification.
 */
package cn.com.brineza.wcspsdk.impl.co;

import cn.com.brineza.wcspsdk.InvalidKeyException;
import cn.com.brineza.wcspsdk.InvalidParameterException;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.co.AlgorithmParameterSpec;
import cn.com.brineza.wcspsdk.baseservice.co.PublicKey;
import cn.com.brineza.wcspsdk.baseservice.co.Verifier;
import cn.com.brineza.wcspsdk.impl.base.WCSPCO;

import java.util.Arrays;

public class VerifierImpl extends SignatureImpl implements Verifier {

	/* (non-Javadoc)
	 * @see cn.com.brineza.wcspsdk.baseservice.co.Verifier#update(byte[])
	 */
	@Override
	public void update(byte[] input, int offset, int length) throws WCSPException {
		if (null == input || input.length < 1)
			throw new IllegalArgumentException("Argument \"input\" is null");
		if (offset < 0)
			offset = input.length + offset;
		if (offset < 0 || length < 1 || offset + length > input.length)
			throw new IllegalArgumentException("Argument \"offset\" or \"length\" is illegal");
		if (0 == hContext)
			throw new IllegalStateException("Verifier object has not been initialized");
		// needTrunc decides whether the slice is copied; after a copy the offset becomes 0,
		// otherwise the original array and offset are passed through.
		if (needTrunc(input.length, length)) {
			input = Arrays.copyOfRange(input, offset, offset + length);
			offset = 0;
		}
		WCSPCO.WCSP_CO_VerifyUpdate(hContext, input, offset, length);
		updated += length;
	}

	/* (non-Javadoc)
	 * @see cn.com.brineza.wcspsdk.baseservice.co.Verifier#doFinal(byte[])
	 */
	@Override
	public boolean doFinal(byte[] signatureData) throws WCSPException {
		// This form requires at least one earlier update and a non-empty signature.
		if (updated < 1 || null == signatureData || signatureData.length < 1)
			throw new IllegalArgumentException("Argument \"input\" or \"signatureData\" is null");
		if (0 == hContext)
			throw new IllegalStateException("Verifier object has not been initialized");
		int[] pResult = new int[1];
		try {
			WCSPCO.WCSP_CO_VerifyFinal(hContext, new byte[0], 0, 0, signatureData, pResult);
		} finally {
			updated = 0;
			hContext = 0;
		}
		// A result code of 0 means the signature matched; any other code gives false.
		return 0 == pResult[0];
	}

	/* (non-Javadoc)
	 * @see cn.com.brineza.wcspsdk.baseservice.co.Verifier#doFinal(byte[], byte[])
	 */
	@Override
	public boolean doFinal(byte[] input, int offset, int length, byte[] signatureData) throws WCSPException {
		if (null == input || input.length < 1 || null == signatureData || signatureData.length < 1)
			throw new IllegalArgumentException("Argument \"input\" or \"signatureData\" is null");
		if (offset < 0)
			offset = input.length + offset;
		if (offset < 0 || length < 1 || offset + length > input.length)
			throw new IllegalArgumentException("Argument \"offset\" or \"length\" is illegal");
		if (0 == hContext)
			throw new IllegalStateException("Verifier object has not been initialized");
		// Uses the same copy rule as update; the final call takes the last data and the signature
		// together, so no earlier update is required.
		if (needTrunc(input.length, length)) {
			input = Arrays.copyOfRange(input, offset, offset + length);
			offset = 0;
		}
		int[] pResult = new int[1];
		try {
			WCSPCO.WCSP_CO_VerifyFinal(hContext, input, offset, length, signatureData, pResult);
		} finally {
			updated = 0;
			hContext = 0;
		}
		return 0 == pResult[0];
	}

	/* (non-Javadoc)
	 * @see cn.com.brineza.wcspsdk.baseservice.co.Verifier#reset()
	 */
	@Override
	public void reset() throws WCSPException {
		if (0 != hContext) {
			// An open context that has seen no data yet is kept, and no new context is opened.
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
		// This line is reached with hContext at zero, after a doFinal or after the old context was
		// freed above.
		long[] phContext = new long[1];
		WCSPCO.WCSP_CO_VerifyInit(hAsymmetricKey(), algorithmVO(), phContext);
		hContext = phContext[0];
		updated = 0;
		updateKMKeyVersion();
	}

	/* (non-Javadoc)
	 * @see cn.com.brineza.wcspsdk.baseservice.co.Verifier#close()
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

	VerifierImpl(String algorithm, COServiceImpl coService) {
		super(algorithm, coService);
	}

	/* (non-Javadoc)
	 * @see cn.com.brineza.wcspsdk.impl.co.SignatureImpl#init(cn.com.brineza.wcspsdk.baseservice.co.PublicKey, cn.com.brineza.wcspsdk.baseservice.co.AlgorithmParameterSpec)
	 */
	@Override
	void init(PublicKey publicKey, AlgorithmParameterSpec parameter) throws InvalidParameterException, InvalidKeyException, WCSPException {
		super.init(publicKey, parameter);
		long[] phContext = new long[1];
		// Opens the verification context from the base class key handle and algorithm descriptor;
		// the call writes the handle into phContext[0].
		WCSPCO.WCSP_CO_VerifyInit(hAsymmetricKey(), algorithmVO(), phContext);
		hContext = phContext[0];
		updated = 0;
		updateKMKeyVersion();
	}

	private long hContext = 0;
	private long updated = 0;
}
