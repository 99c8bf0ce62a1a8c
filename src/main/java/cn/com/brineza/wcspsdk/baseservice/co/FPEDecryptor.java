/*
 * Declares format-preserving decryption for phone, ID card and bank card numbers, IP and email
 * addresses and general strings, each taking ciphertext plus a country_type code. The integer and
 * double methods take no code and return their input type. cipherKey exposes the key in use.
 */
package cn.com.brineza.wcspsdk.baseservice.co;

import cn.com.brineza.wcspsdk.WCSPException;

public interface FPEDecryptor extends COObject {

    public String decryptPhoneNumber(String encData, int country_type) throws WCSPException;

    public String decryptIDCardNumber(String encData, int country_type) throws WCSPException;

    public String decryptBankCardNumber(String encData, int country_type) throws WCSPException;

    public String decryptIPAddress(String encData, int country_type) throws WCSPException;

    public String decryptEmailAddress(String encData, int country_type) throws WCSPException;

    public String decryptString(String encData, int country_type) throws WCSPException;

    public int decryptInteger(int encData) throws WCSPException;

    public double decryptDouble(double encData) throws WCSPException;

    public CipherKey cipherKey();
}
