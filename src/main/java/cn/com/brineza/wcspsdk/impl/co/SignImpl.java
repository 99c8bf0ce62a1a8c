/*
 * Deprecated type that adds only the Sign interface to SignerImpl and passes its constructor
 * arguments through unchanged.
 */
package cn.com.brineza.wcspsdk.impl.co;

import cn.com.brineza.wcspsdk.baseservice.co.Sign;

@Deprecated
public class SignImpl extends SignerImpl implements Sign {

	SignImpl(String algorithm, COServiceImpl coService) {
		super(algorithm, coService);
	}

}
