/*
 * Declares one-shot MAC computation over a byte range or a batch of arrays, using the same
 * algorithm names as Mac. Unlike Mac, it has no update, doFinal or reset, so each call takes all
 * of its input at once. A second batch form takes a keys array alongside the data.
 */
package cn.com.brineza.wcspsdk.baseservice.co;

import cn.com.brineza.wcspsdk.InvalidParameterException;
import cn.com.brineza.wcspsdk.WCSPException;

public interface ShortDataMac extends COObject {

    public static final String ALGORITHM_HMAC_SM3 = "HMAC_SM3";

    public static final String ALGORITHM_HMAC_SHA1 = "HMAC_SHA1";

    public static final String ALGORITHM_HMAC_SHA256 = "HMAC_SHA256";

    public static final String ALGORITHM_HMAC_SHA512 = "HMAC_SHA512";

    public static final String ALGORITHM_SM4_MAC = "SM4_MAC";

    public static final String ALGORITHM_MAC_ISO8583 = "MAC_ISO8583";


    /**
     * Uses the full range of the array, so a null data argument throws NullPointerException here.
     */
    public default byte[] mac(byte[] data) throws InvalidParameterException, WCSPException {
        return mac(data, 0, data.length);
    }

    public byte[] mac(byte[] data, int offset, int length) throws InvalidParameterException, WCSPException;

    public byte[][] mac(byte[][] datas) throws InvalidParameterException, WCSPException;

    /**
     * Takes a keys array as well as the data arrays, both as byte[][].
     */
    public byte[][] mac(byte[][] datas, byte[][] keys) throws InvalidParameterException, WCSPException;

    public int getMacLength();

    public SecretKey secretKey();
}
