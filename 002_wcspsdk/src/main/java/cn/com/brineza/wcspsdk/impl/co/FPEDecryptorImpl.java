/*
 * Reverses format-preserving encryption on phone, ID card and bank card numbers, IP and email
 * addresses, generic strings, integers and doubles. Each method makes one WCSPCO call with the key
 * handle from SymmCipherImpl.hSecretKey(), so init must run first. String variants also pass a
 * caller-given style. Every call receives its result through a one-element array that the native
 * layer fills.
 */
package cn.com.brineza.wcspsdk.impl.co;

import cn.com.brineza.wcspsdk.InvalidKeyException;
import cn.com.brineza.wcspsdk.InvalidParameterException;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.co.FPEDecryptor;
import cn.com.brineza.wcspsdk.baseservice.co.SecretKey;
import cn.com.brineza.wcspsdk.impl.base.WCSPCO;

public class FPEDecryptorImpl extends SymmCipherImpl implements FPEDecryptor {
    /**
     * Padding is always NoPadding, not chosen by the caller.
     */
    FPEDecryptorImpl(String mode, String algorithm, COServiceImpl coService) {
        super("NoPadding", mode, algorithm, coService);
    }

    void init(SecretKey secretKey) throws InvalidParameterException, InvalidKeyException, WCSPException {
        // An empty IV is passed because every decrypt call here takes only the key handle, never
        // an IV.
        super.init(secretKey, new byte[0]);
    }

    @Override
    public String decryptPhoneNumber(String encPhoneNumber, int style) throws WCSPException {
        if (null == encPhoneNumber) {
            throw new IllegalArgumentException("Argument \"encPhoneNumber\" is null");
        }
        // If the native call returns without writing the slot, null is returned.
        String[] pDecryptedData = new String[]{null};
        WCSPCO.WCSP_CO_FPE_Phone_Decrypt(hSecretKey(), style, encPhoneNumber, pDecryptedData);
        return pDecryptedData[0];
    }

    @Override
    public String decryptIDCardNumber(String encIDCardNumber, int style) throws WCSPException {
        if (null == encIDCardNumber) {
            throw new IllegalArgumentException("Argument \"encIDCardNumber\" is null");
        }
        String[] pDecryptedData = new String[]{null};
        WCSPCO.WCSP_CO_FPE_IdCard_Decrypt(hSecretKey(), style, encIDCardNumber, pDecryptedData);
        return pDecryptedData[0];
    }

    @Override
    public String decryptBankCardNumber(String encBankCardNumber, int style) throws WCSPException {
        if (null == encBankCardNumber) {
            throw new IllegalArgumentException("Argument \"encBankCardNumber\" is null");
        }
        String[] pDecryptedData = new String[]{null};
        WCSPCO.WCSP_CO_FPE_Bank_Decrypt(hSecretKey(), style, encBankCardNumber, pDecryptedData);
        return pDecryptedData[0];
    }

    @Override
    public String decryptIPAddress(String encIPAddress, int style) throws WCSPException {
        if (null == encIPAddress) {
            throw new IllegalArgumentException("Argument \"encIPAddress\" is null");
        }
        String[] pDecryptedData = new String[]{null};
        WCSPCO.WCSP_CO_FPE_IP_Decrypt(hSecretKey(), style, encIPAddress, pDecryptedData);
        return pDecryptedData[0];
    }

    @Override
    public String decryptEmailAddress(String encEmailAddress, int style) throws WCSPException {
        if (null == encEmailAddress) {
            throw new IllegalArgumentException("Argument \"encEmailAddress\" is null");
        }
        String[] pDecryptedData = new String[]{null};
        WCSPCO.WCSP_CO_FPE_Email_Decrypt(hSecretKey(), style, encEmailAddress, pDecryptedData);
        return pDecryptedData[0];
    }

    @Override
    public String decryptString(String encString, int style) throws WCSPException {
        if (null == encString) {
            throw new IllegalArgumentException("Argument \"encString\" is null");
        }
        String[] pDecryptedData = new String[]{null};
        WCSPCO.WCSP_CO_FPE_String_Decrypt(hSecretKey(), style, encString, pDecryptedData);
        return pDecryptedData[0];
    }

    @Override
    public int decryptInteger(int encInteger) throws WCSPException {
        int[] pDecryptedData = new int[]{0};
        WCSPCO.WCSP_CO_FPE_Int_Decrypt(hSecretKey(), encInteger, pDecryptedData);
        return pDecryptedData[0];
    }

    @Override
    public double decryptDouble(double encDouble) throws WCSPException {
        double[] pDecryptedData = new double[]{0d};
        WCSPCO.WCSP_CO_FPE_Double_Decrypt(hSecretKey(), encDouble, pDecryptedData);
        return pDecryptedData[0];
    }

    @Override
    public void close() {
        super.close();
    }
}
