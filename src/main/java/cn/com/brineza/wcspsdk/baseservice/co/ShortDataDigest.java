/*
 * Declares a one-shot digest over a byte range. The constants name SM3, SHA1, SHA256 and SHA512
 * plus the combined SM2_SM3 and RSA_SM3, and getDigestLength reports the digest size.
 */
package cn.com.brineza.wcspsdk.baseservice.co;

import cn.com.brineza.wcspsdk.InvalidParameterException;
import cn.com.brineza.wcspsdk.WCSPException;

public interface ShortDataDigest extends COObject {

    public static final String ALGORITHM_SM3 = "SM3";

    public static final String ALGORITHM_SHA1 = "SHA1";

    public static final String ALGORITHM_SHA256 = "SHA256";

    public static final String ALGORITHM_SHA512 = "SHA512";

    public static final String ALGORITHM_SM2_SM3 = "SM2_SM3";

    public static final String ALGORITHM_RSA_SM3 = "RSA_SM3";


    /**
     * Covers the whole array, so a null array throws NullPointerException here.
     */
    public default byte[] digest(byte[] data) throws InvalidParameterException, WCSPException {
        return digest(data, 0, data.length);
    }

    public byte[] digest(byte[] data, int offset, int length) throws InvalidParameterException, WCSPException;

    public int getDigestLength();
}
