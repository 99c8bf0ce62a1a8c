/*
 * Declares the encrypting side of format-preserving encryption, with one method per value kind.
 * Its signatures match FPEDecryptor one for one, including the country_type code on the string
 * methods. Integer and double inputs come back as the same primitive type.
 */
package cn.com.brineza.wcspsdk.baseservice.co;

import cn.com.brineza.wcspsdk.WCSPException;

public interface FPEEncryptor extends COObject {

    public String encryptPhoneNumber(String phoneNumber, int country_type) throws WCSPException;

    public String encryptIDCardNumber(String idCardNumber, int country_type) throws WCSPException;

    public String encryptBankCardNumber(String idCardNumber, int country_type) throws WCSPException;

    public String encryptIPAddress(String ipAddress, int country_type) throws WCSPException;

    public String encryptEmailAddress(String emailAddress, int country_type) throws WCSPException;

    public String encryptString(String str, int country_type) throws WCSPException;

    public int encryptInteger(int num) throws WCSPException;

    public double encryptDouble(double num) throws WCSPException;

    public CipherKey cipherKey();
}
