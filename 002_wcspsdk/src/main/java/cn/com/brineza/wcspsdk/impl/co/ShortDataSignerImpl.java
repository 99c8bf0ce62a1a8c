/*
 * Signs one short message in a single native call, using the private key handle held by
 * SignatureImpl.
 */
package cn.com.brineza.wcspsdk.impl.co;

import cn.com.brineza.wcspsdk.InvalidParameterException;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.co.ShortDataSigner;
import cn.com.brineza.wcspsdk.impl.base.WCSPCO;

public class ShortDataSignerImpl extends SignatureImpl implements ShortDataSigner {

	ShortDataSignerImpl(String algorithm, COServiceImpl coService) {
		super(algorithm, coService);
	}

	@Override
	public byte[] sign(byte[] data)
			throws InvalidParameterException, WCSPException {
		// Only 1 to 1023 bytes are accepted, so a 2000-byte message throws
		// InvalidParameterException before it reaches the native layer.
		if(null == data || data.length < 1) {
			throw new IllegalArgumentException("Argument \"data\" is null");
		} else if(data.length > 1023) {
			throw new InvalidParameterException("Input data is too long");
		} else {
			byte[][] pSignatureData = new byte[][] {null};
			WCSPCO.WCSP_CO_Sign(this.hPrivateKey(), data, pSignatureData);
			return pSignatureData[0];
		}
	}

	@Override
	public void close() {
		super.close();
	}

}
