/*
 * Deprecated subclass that adds the Verify interface to VerifierImpl with no behaviour of its own.
 */
package cn.com.brineza.wcspsdk.impl.co;

import cn.com.brineza.wcspsdk.baseservice.co.Verify;

@Deprecated
public class VerifyImpl extends VerifierImpl implements Verify {

    VerifyImpl(String algorithm, COServiceImpl coService) {
        super(algorithm, coService);
    }

}
