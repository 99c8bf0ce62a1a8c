/*
 * Public key backed by a native handle, reporting a fixed length of 132; its key data is read from
 * the native layer on each call and not cached.
 */
package cn.com.brineza.wcspsdk.impl.co;

import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.co.PublicKey;
import cn.com.brineza.wcspsdk.impl.base.WCSPCO;

public class PublicKeyImpl extends KeyImpl implements PublicKey {

	@Override
	public String type() {
		return "PublicKey";
	}

	@Override
	public int length() {
		return 132;
	}

	@Override
	public byte[] getKeyData()
			throws WCSPException {
		byte[][] pPublicKeyData = new byte[][] {null};
		WCSPCO.WCSP_CO_GetPublicKeyData(this.handle(),
			pPublicKeyData);
		return pPublicKeyData[0];
	}

	/**
	 * Deprecated alias that makes the same native call as getKeyData and returns the same data.
	 */
	@Deprecated
	public byte[] getEncoded()
			throws WCSPException {
		byte[][] pPublicKeyData = new byte[][] {null};
		WCSPCO.WCSP_CO_GetPublicKeyData(this.handle(),
			pPublicKeyData);
		return pPublicKeyData[0];
	}

	PublicKeyImpl(long handle, String usage, String name, String algorithm, COServiceImpl coService) {
		super(handle, name, algorithm, null, coService);
	}

}
