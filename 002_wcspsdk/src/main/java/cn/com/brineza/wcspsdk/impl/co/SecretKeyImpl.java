/*
 * Base for symmetric keys backed by a native handle; length() is fixed at 16, which MacBaseImpl
 * compares with the IV length.
 */
package cn.com.brineza.wcspsdk.impl.co;

import cn.com.brineza.wcspsdk.baseservice.co.SecretKey;

public abstract class SecretKeyImpl extends KeyImpl implements SecretKey {

	@Override
	public String type() {
		return "SecretKey";
	}

	@Override
	public int length() {
		return 16;
	}

	SecretKeyImpl(long handle, String usage, String name, String algorithm, COServiceImpl coService) {
		super(handle, usage, name, algorithm, coService);
	}

}
