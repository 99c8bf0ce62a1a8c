/*
 * Declares a streaming MAC: data can be fed in pieces through update, and doFinal returns the tag
 * bytes, optionally after a last piece. reset and getMacLength sit alongside, and secretKey
 * exposes the key in use.
 */
package cn.com.brineza.wcspsdk.baseservice.co;

import cn.com.brineza.wcspsdk.WCSPException;

public interface Mac extends COObject {

    public static final String ALGORITHM_HMAC_SM3 = "HMAC_SM3";

    public static final String ALGORITHM_HMAC_SHA1 = "HMAC_SHA1";

    public static final String ALGORITHM_HMAC_SHA256 = "HMAC_SHA256";

    public static final String ALGORITHM_HMAC_SHA512 = "HMAC_SHA512";

    public static final String ALGORITHM_SM4_MAC = "SM4_MAC";

    public static final String ALGORITHM_MAC_ISO8583 = "MAC_ISO8583";


    /**
     * Passes offset 0 and data.length, so a null array throws NullPointerException before the
     * implementation runs.
     */
    public default void update(byte [] data) throws WCSPException {
        update(data, 0, data.length);
    }

    public void update(byte[] data, int offset, int length) throws WCSPException;

    public byte[]  doFinal() throws WCSPException;

    /**
     * Same full-range forwarding as update; the result is whatever the three-argument doFinal
     * returns.
     */
    public default byte[]  doFinal(byte[] data) throws WCSPException {
        return doFinal(data, 0, data.length);
    }

    public byte[]  doFinal(byte[] data, int offset, int length) throws WCSPException;

    public void reset() throws WCSPException;

    public int getMacLength();

    public SecretKey secretKey();

}
