/*
 * Decrypts format-preserving ciphertexts of several data kinds, using the key handed to CipherImpl
 * through init. Each string method rejects null or empty input. It then calls the matching native
 * decrypt with hCipherKey(), the caller's style value and a single-slot array that receives the
 * plaintext. The integer and double methods do no validation and return the value the native call
 * writes.
 */
package cn.com.brineza.wcspsdk.impl.co;

import cn.com.brineza.wcspsdk.InvalidKeyException;
import cn.com.brineza.wcspsdk.InvalidParameterException;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.co.FPEDecryptor;
import cn.com.brineza.wcspsdk.baseservice.co.SecretKey;
import cn.com.brineza.wcspsdk.impl.base.WCSPCO;

public class FPEDecryptorImpl extends CipherImpl implements FPEDecryptor {

    @Override
    public String decryptPhoneNumber(String encPhoneNumber, int style) throws WCSPException {
        // Empty input fails with the same "is null" message as null, so no native call is made for
        // either case.
        if (null == encPhoneNumber || encPhoneNumber.isEmpty()) {
            throw new IllegalArgumentException("Argument \"encPhoneNumber\" is null");
        }
        // The native call fills slot 0. If it writes nothing, this method returns null.
        String[] pPhoneNumber = {null};
        WCSPCO.WCSP_CO_FPE_PhoneDecrypt(hCipherKey(), style, encPhoneNumber, pPhoneNumber);
        return pPhoneNumber[0];
    }

    @Override
    public String decryptIDCardNumber(String encIdCardNumber, int style) throws WCSPException {
        if (null == encIdCardNumber || encIdCardNumber.isEmpty()) {
            throw new IllegalArgumentException("Argument \"encIdCardNumber\" is null");
        }
        String[] pIdCardNumber = {null};
        WCSPCO.WCSP_CO_FPE_IdCardDecrypt(hCipherKey(), style, encIdCardNumber, pIdCardNumber);
        return pIdCardNumber[0];
    }

    @Override
    public String decryptBankCardNumber(String encBankCardNumber, int style) throws WCSPException {
        if (null == encBankCardNumber || encBankCardNumber.isEmpty()) {
            throw new IllegalArgumentException("Argument \"encBankCardNumber\" is null");
        }
        String[] pBankCardNumber = {null};
        WCSPCO.WCSP_CO_FPE_BankCardDecrypt(hCipherKey(), style, encBankCardNumber, pBankCardNumber);
        return pBankCardNumber[0];
    }

    @Override
    public String decryptIPAddress(String encIPAddress, int style) throws WCSPException {
        if (null == encIPAddress || encIPAddress.isEmpty()) {
            throw new IllegalArgumentException("Argument \"encIPAddress\" is null");
        }
        String[] pIPAddress = {null};
        WCSPCO.WCSP_CO_FPE_IPDecrypt(hCipherKey(), style, encIPAddress, pIPAddress);
        return pIPAddress[0];
    }

    @Override
    public String decryptEmailAddress(String encEmailAddress, int style) throws WCSPException {
        if (null == encEmailAddress || encEmailAddress.isEmpty()) {
            throw new IllegalArgumentException("Argument \"encEmailAddress\" is null");
        }
        String[] pEmailAddress = {null};
        WCSPCO.WCSP_CO_FPE_EmailDecrypt(hCipherKey(), style, encEmailAddress, pEmailAddress);
        return pEmailAddress[0];
    }

    @Override
    public String decryptString(String encString, int style) throws WCSPException {
        if (null == encString || encString.isEmpty()) {
            throw new IllegalArgumentException("Argument \"encString\" is null");
        }
        String[] pString = {null};
        WCSPCO.WCSP_CO_FPE_StringDecrypt(hCipherKey(), style, encString, pString);
        return pString[0];
    }

    @Override
    public int decryptInteger(int encInteger) throws WCSPException {
        // No range check is done: any int, including negative values, goes straight to the native
        // call, and the result is read from slot 0.
        int[] pInteger = {0};
        WCSPCO.WCSP_CO_FPE_IntegerDecrypt(hCipherKey(), encInteger, pInteger);
        return pInteger[0];
    }

    @Override
    public double decryptDouble(double encDouble) throws WCSPException {
        // The double is passed as given, including NaN or infinite values, and the result comes
        // back through slot 0.
        double[] pDouble = {0.0};
        WCSPCO.WCSP_CO_FPE_DoubleDecrypt(hCipherKey(), encDouble, pDouble);
        return pDouble[0];
    }

    FPEDecryptorImpl(COServiceImpl coService) {
        // Built with a null algorithm name. Only the service is bound here, and the key arrives
        // later through init.
        super(null, coService);
    }

    void init(SecretKey secretKey) throws InvalidKeyException, WCSPException {
        try {
            // A null parameter spec is passed, so an InvalidParameterException is not expected. If
            // one occurs it is rethrown as RuntimeException, which limits this method's checked
            // exceptions to key and service failures.
            super.init(secretKey, null);
        } catch (InvalidParameterException e) {
            throw new RuntimeException("Unexpected exception", e);
        }
    }
}
