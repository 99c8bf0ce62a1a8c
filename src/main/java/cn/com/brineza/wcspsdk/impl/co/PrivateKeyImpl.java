/*
 * Private key backed by a native handle; its type is "PrivateKey", and length() is fixed at 68
 * rather than read from the key.
 */
package cn.com.brineza.wcspsdk.impl.co;

import cn.com.brineza.wcspsdk.baseservice.co.PrivateKey;

public class PrivateKeyImpl extends KeyImpl implements PrivateKey {

	@Override
	public String type() {
		return "PrivateKey";
	}

	@Override
	public int length() {
		return 68;
	}

	PrivateKeyImpl(long handle, String usage, String name, String algorithm, COServiceImpl coService) {
		super(handle, name, algorithm, null, coService);
	}

}
