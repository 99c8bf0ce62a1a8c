/*
 * Declares incremental decryption: data can be fed in pieces through update and finished with
 * doFinal, with or without a last piece, and each call returns bytes.
 */
package cn.com.brineza.wcspsdk.baseservice.co;

import cn.com.brineza.wcspsdk.WCSPException;

public interface FileDecryptor extends COObject {

    /**
     * Passes the whole array as offset 0 and length data.length, so a null array throws
     * NullPointerException here.
     */
    public default byte[]  update(byte[] data) throws WCSPException {
        return update(data, 0, data.length);
    }

    public byte[]  update(byte[] data, int offset, int length) throws WCSPException;

    public byte[]  doFinal() throws WCSPException;

    public default byte[]  doFinal(byte[] data) throws WCSPException {
        return doFinal(data, 0, data.length);
    }

    public byte[]  doFinal(byte[] data, int offset, int length) throws WCSPException;

    public void reset() throws WCSPException;

    public CipherKey cipherKey();
}
