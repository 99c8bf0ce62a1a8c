/*
 * Encrypts values of several data kinds with format-preserving native routines, using the key
 * handed to CipherImpl through init. Each string method checks its input is non-null and
 * non-empty. It then passes hCipherKey(), the style value and the text to the matching WCSPCO
 * call, which writes the ciphertext into a one-element array. The numeric variants skip validation
 * and return whatever the native call stores.
 */
package cn.com.brineza.wcspsdk.impl.co;

import cn.com.brineza.wcspsdk.InvalidKeyException;
import cn.com.brineza.wcspsdk.InvalidParameterException;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.co.FPEEncryptor;
import cn.com.brineza.wcspsdk.baseservice.co.SecretKey;
import cn.com.brineza.wcspsdk.impl.base.WCSPCO;

public class FPEEncryptorImpl extends CipherImpl implements FPEEncryptor {

    @Override
    public String encryptPhoneNumber(String phoneNumber, int style) throws WCSPException {
        // Null and empty strings are both rejected before any native call, and both use the "is
        // null" message.
        if (null == phoneNumber || phoneNumber.isEmpty()) {
            throw new IllegalArgumentException("Argument \"phoneNumber\" is null");
        }
        // The ciphertext is read from slot 0 after the call. If the native side writes nothing,
        // null is returned.
        String[] pEncPhoneNumber = {null};
        WCSPCO.WCSP_CO_FPE_PhoneEncrypt(hCipherKey(), style, phoneNumber, pEncPhoneNumber);
        return pEncPhoneNumber[0];
    }

    @Override
    public String encryptIDCardNumber(String idCardNumber, int style) throws WCSPException {
        if (null == idCardNumber || idCardNumber.isEmpty()) {
            throw new IllegalArgumentException("Argument \"idCardNumber\" is null");
        }
        String[] pEncIdCardNumber = {null};
        WCSPCO.WCSP_CO_FPE_IdCardEncrypt(hCipherKey(), style, idCardNumber, pEncIdCardNumber);
        return pEncIdCardNumber[0];
    }

    @Override
    public String encryptBankCardNumber(String bankCardNumber, int style) throws WCSPException {
        if (null == bankCardNumber || bankCardNumber.isEmpty()) {
            throw new IllegalArgumentException("Argument \"bankCardNumber\" is null");
        }
        String[] pEncBankCardNumber = {null};
        WCSPCO.WCSP_CO_FPE_BankCardEncrypt(hCipherKey(), style, bankCardNumber, pEncBankCardNumber);
        return pEncBankCardNumber[0];
    }

    @Override
    public String encryptIPAddress(String ipAddress, int style) throws WCSPException {
        if (null == ipAddress || ipAddress.isEmpty()) {
            throw new IllegalArgumentException("Argument \"ipAddress\" is null");
        }
        String[] pEncIPAddress = {null};
        WCSPCO.WCSP_CO_FPE_IPEncrypt(hCipherKey(), style, ipAddress, pEncIPAddress);
        return pEncIPAddress[0];
    }

    @Override
    public String encryptEmailAddress(String emailAddress, int style) throws WCSPException {
        if (null == emailAddress || emailAddress.isEmpty()) {
            throw new IllegalArgumentException("Argument \"emailAddress\" is null");
        }
        String[] pEncEmailAddress = {null};
        WCSPCO.WCSP_CO_FPE_EmailEncrypt(hCipherKey(), style, emailAddress, pEncEmailAddress);
        return pEncEmailAddress[0];
    }

    @Override
    public String encryptString(String string, int style) throws WCSPException {
        if (null == string || string.isEmpty()) {
            throw new IllegalArgumentException("Argument \"string\" is null");
        }
        String[] pEncString = {null};
        WCSPCO.WCSP_CO_FPE_StringEncrypt(hCipherKey(), style, string, pEncString);
        return pEncString[0];
    }

    @Override
    public int encryptInteger(int integer) throws WCSPException {
        // Any int value is accepted without checks. The encrypted value comes back through slot 0,
        // which starts at 0.
        int[] pEncInteger = {0};
        WCSPCO.WCSP_CO_FPE_IntegerEncrypt(hCipherKey(), integer, pEncInteger);
        return pEncInteger[0];
    }

    @Override
    public double encryptDouble(double doubleP) throws WCSPException {
        // The input double is forwarded unchanged. The result is read from slot 0, which starts at
        // 0.0.
        double[] pEncDouble = {0.0};
        WCSPCO.WCSP_CO_FPE_DoubleEncrypt(hCipherKey(), doubleP, pEncDouble);
        return pEncDouble[0];
    }

    FPEEncryptorImpl(COServiceImpl coService) {
        // The algorithm name is null here. The service is stored now, and the key is supplied by
        // init.
        super(null, coService);
    }

    void init(SecretKey secretKey) throws InvalidKeyException, WCSPException {
        try {
            // Because the parameter spec is null, an InvalidParameterException is treated as
            // unexpected and rethrown unchecked, so callers only handle key and service
            // exceptions.
            super.init(secretKey, null);
        } catch (InvalidParameterException e) {
            throw new RuntimeException("Unexpected exception", e);
        }
    }
}
