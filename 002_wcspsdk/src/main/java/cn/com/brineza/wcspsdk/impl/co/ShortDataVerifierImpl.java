/*
 * Checks a signature on one short message in a single native call, using the public key handle
 * held by SignatureImpl.
 */
package cn.com.brineza.wcspsdk.impl.co;

import cn.com.brineza.wcspsdk.InvalidParameterException;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.co.ShortDataVerifier;
import cn.com.brineza.wcspsdk.impl.base.WCSPCO;

public class ShortDataVerifierImpl extends SignatureImpl implements ShortDataVerifier {

	ShortDataVerifierImpl(String algorithm, COServiceImpl coService) {
		super(algorithm, coService);
	}

	@Override
	public boolean verify(byte[] data, byte[] signatureData)
			throws InvalidParameterException, WCSPException {
		// Both arrays must be non-empty, but only the message is capped at 1023 bytes; the
		// signature length is left to the native layer.
		if(null == data || data.length < 1
				|| null == signatureData || signatureData.length < 1) {
			throw new IllegalArgumentException("Argument \"data\" or \"signatureData\" is null");
		} else if(data.length > 1023) {
			throw new InvalidParameterException("Input data is too long");
		} else {
			int[] pResult = new int[] {0};
			WCSPCO.WCSP_CO_Verify(this.hPublicKey(),
					data, signatureData, pResult);
			// Only a result of 1 means valid; 0, which the slot starts with, or any other value
			// returns false.
			return ((1 == pResult[0]) ? true : false);
		}
	}

	@Override
	public void close() {
		super.close();
	}

}
