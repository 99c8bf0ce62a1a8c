/*
 * Computes a MAC in steps over a native context: init prepares the key through MacBaseImpl and
 * opens a context, update feeds bytes into it, and doFinal returns the MAC and ends the context.
 * After doFinal, update and doFinal throw IllegalStateException until reset opens a new context
 * with the same key, IV and padding. close frees any open context before the key handle is
 * released.
 */
package cn.com.brineza.wcspsdk.impl.co;

import cn.com.brineza.wcspsdk.InvalidKeyException;
import cn.com.brineza.wcspsdk.InvalidParameterException;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.co.Mac;
import cn.com.brineza.wcspsdk.baseservice.co.SecretKey;
import cn.com.brineza.wcspsdk.impl.base.WCSPCO;

public class MacImpl extends MacBaseImpl implements Mac {

	@Override
	public void update(byte[] input)
			throws WCSPException {
		if(null == input || input.length < 1) {
			throw new IllegalArgumentException("Argument \"input\" is null");
		} else if(0L == this.hContext) {
			throw new IllegalStateException("Mac object has been finished");
		}
		WCSPCO.WCSP_CO_MacUpdate(this.hContext, input);
		// Counts the bytes fed in, so doFinal() refuses to finish a MAC over no data.
		this.updated += input.length;
	}

	@Override
	public byte[] doFinal()
			throws WCSPException {
		if(this.updated < 1) {
			throw new IllegalArgumentException("Argument \"input\" is null");
		} else if(0L == this.hContext) {
			throw new IllegalStateException("Mac object has been finished");
		}
		byte[][] pMacData = new byte[][] {null};
		// State is cleared in finally, so even a failed final call leaves the object finished; the
		// handle is zeroed without WCSP_CO_FreeContext.
		try {
			WCSPCO.WCSP_CO_MacFinal(this.hContext, pMacData);
		} finally {
			this.updated = 0L;
			this.hContext = 0L;
		}
		return pMacData[0];
	}

	@Override
	public byte[] doFinal(byte[] input)
			throws WCSPException {
		if(null == input || input.length < 1) {
			throw new IllegalArgumentException("Argument \"input\" is null");
		} else if(0L == this.hContext) {
			throw new IllegalStateException("Mac object has been finished");
		}
		byte[][] pMacData = new byte[][] {null};
		try {
			WCSPCO.WCSP_CO_MacFinal(this.hContext, input, pMacData);
		} finally {
			this.updated = 0L;
			this.hContext = 0L;
		}
		return pMacData[0];
	}

	@Override
	public void reset()
			throws WCSPException {
		if(0L == hSecretKey()) {
			throw new IllegalStateException("Mac object has been finalized");
		} else if(0L != this.hContext) {
			// A live context that has seen no data is already fresh, so it is kept as it is.
			if(this.updated < 1)
				return;
			try {
				WCSPCO.WCSP_CO_FreeContext(this.hContext);
			} finally {
				this.updated = 0L;
				this.hContext = 0L;
			}
		}
		long[] phContext = new long[] {0L};
		WCSPCO.WCSP_CO_MacInit(hSecretKey(), 
			iv(), paddingType(), phContext);
		this.hContext = phContext[0];
		this.updated = 0L;
	}

	@Override
	public void close() {
		if(0L != this.hContext) {
			try {
				WCSPCO.WCSP_CO_FreeContext(this.hContext);
			} catch(Exception e) {
			}
			this.updated = 0L;
			this.hContext = 0L;
		}
		super.close();
	}

	MacImpl(String padding, String algorithm, COServiceImpl coService) {
		super(padding, algorithm, coService);
	}

	@Override
	void init(SecretKey secretKey, byte[] iv)
			throws InvalidParameterException, InvalidKeyException, WCSPException {
		super.init(secretKey, iv);
		long[] phContext = new long[] {0L};
		// Runs after super.init because the context needs the key handle and padding code that
		// super.init sets.
		WCSPCO.WCSP_CO_MacInit(hSecretKey(), 
			iv(), paddingType(), phContext);
		this.hContext = phContext[0];
		this.updated = 0L;
	}

	private long hContext = 0L;
	private long updated = 0L;

}
