/*
 * Applies format-preserving encryption to phone, ID card and bank card numbers, IP and email
 * addresses, generic strings, integers and doubles, mirroring FPEDecryptorImpl. Each method makes
 * one WCSPCO call using the key handle from SymmCipherImpl.hSecretKey(), so init must run first.
 * String variants take a style, and every result comes back through a one-element array filled by
 * native code.
 */
package cn.com.brineza.wcspsdk.impl.co;

import cn.com.brineza.wcspsdk.InvalidKeyException;
import cn.com.brineza.wcspsdk.InvalidParameterException;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.co.FPEEncryptor;
import cn.com.brineza.wcspsdk.baseservice.co.SecretKey;
import cn.com.brineza.wcspsdk.impl.base.WCSPCO;

public class FPEEncryptorImpl extends SymmCipherImpl implements FPEEncryptor {
    /**
     * Padding is always NoPadding, not chosen by the caller.
     */
    FPEEncryptorImpl(String mode, String algorithm, COServiceImpl coService) {
        super("NoPadding", mode, algorithm, coService);
    }

    void init(SecretKey secretKey) throws InvalidParameterException, InvalidKeyException, WCSPException {
        // An empty IV is passed because every encrypt call here takes only the key handle, never
        // an IV.
        super.init(secretKey, new byte[0]);
    }

    @Override
    public String encryptPhoneNumber(String phoneNumber, int style) throws WCSPException {
        if (null == phoneNumber) {
            throw new IllegalArgumentException("Argument \"phoneNumber\" is null");
        }
        // If the native call returns without writing the slot, null is returned.
        String[] pEncryptedData = new String[]{null};
        WCSPCO.WCSP_CO_FPE_Phone_Encrypt(hSecretKey(), style, phoneNumber, pEncryptedData);
        return pEncryptedData[0];
    }

    @Override
    public String encryptIDCardNumber(String idCardNumber, int style) throws WCSPException {
        if (null == idCardNumber) {
            throw new IllegalArgumentException("Argument \"idCardNumber\" is null");
        }
        String[] pEncryptedData = new String[]{null};
        WCSPCO.WCSP_CO_FPE_IdCard_Encrypt(hSecretKey(), style, idCardNumber, pEncryptedData);
        return pEncryptedData[0];
    }

    @Override
    public String encryptBankCardNumber(String bankCardNumber, int style) throws WCSPException {
        if (null == bankCardNumber) {
            throw new IllegalArgumentException("Argument \"bankCardNumber\" is null");
        }
        String[] pEncryptedData = new String[]{null};
        WCSPCO.WCSP_CO_FPE_Bank_Encrypt(hSecretKey(), style, bankCardNumber, pEncryptedData);
        return pEncryptedData[0];
    }

    @Override
    public String encryptIPAddress(String ipAddress, int style) throws WCSPException {
        if (null == ipAddress) {
            throw new IllegalArgumentException("Argument \"ipAddress\" is null");
        }
        String[] pEncryptedData = new String[]{null};
        WCSPCO.WCSP_CO_FPE_IP_Encrypt(hSecretKey(), style, ipAddress, pEncryptedData);
        return pEncryptedData[0];
    }

    @Override
    public String encryptEmailAddress(String emailAddress, int style) throws WCSPException {
        if (null == emailAddress) {
            throw new IllegalArgumentException("Argument \"emailAddress\" is null");
        }
        String[] pEncryptedData = new String[]{null};
        WCSPCO.WCSP_CO_FPE_Email_Encrypt(hSecretKey(), style, emailAddress, pEncryptedData);
        return pEncryptedData[0];
    }

    @Override
    public String encryptString(String string, int style) throws WCSPException {
        if (null == string) {
            throw new IllegalArgumentException("Argument \"string\" is null");
        }
        String[] pEncryptedData = new String[]{null};
        WCSPCO.WCSP_CO_FPE_String_Encrypt(hSecretKey(), style, string, pEncryptedData);
        return pEncryptedData[0];
    }

    @Override
    public int encryptInteger(int integer) throws WCSPException {
        int[] pEncryptedData = new int[]{0};
        WCSPCO.WCSP_CO_FPE_Int_Encrypt(hSecretKey(), integer, pEncryptedData);
        return pEncryptedData[0];
    }

    @Override
    public double encryptDouble(double doubleP) throws WCSPException {
        double[] pEncryptedData = new double[]{0d};
        WCSPCO.WCSP_CO_FPE_Double_Encrypt(hSecretKey(), doubleP, pEncryptedData);
        return pEncryptedData[0];
    }

    @Override
    public void close() {
        super.close();
    }
}
