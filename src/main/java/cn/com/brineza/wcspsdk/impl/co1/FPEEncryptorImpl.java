/*
 * Applies format-preserving encryption to phone numbers, ID card numbers, bank card numbers, IP
 * and email addresses, arbitrary strings, ints and doubles, each through its own WCSPCO1 native
 * routine. Each string method throws IllegalArgumentException on null. It then passes the key
 * handle from hCipherKey(), the style code and the value to the native routine, and returns
 * whatever that routine stored in a one-element output array. The key must be bound through init
 * after construction.
 */
package cn.com.brineza.wcspsdk.impl.co1;

import cn.com.brineza.wcspsdk.InvalidKeyException;
import cn.com.brineza.wcspsdk.InvalidParameterException;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.co.FPEEncryptor;
import cn.com.brineza.wcspsdk.baseservice.co.SecretKey;
import cn.com.brineza.wcspsdk.impl.base.WCSPCO1;

public class FPEEncryptorImpl extends CipherImpl implements FPEEncryptor {
    /**
     * style is forwarded untouched to the native routine, which decides how it shapes the output.
     * pEncData[0] stays null until the routine writes into it.
     */
    @Override
    public String encryptPhoneNumber(String phoneNumber, int style) throws WCSPException {
        if (null == phoneNumber)  {
            throw new IllegalArgumentException("Argument \"phoneNumber\" is null");
        }

        String[] pEncData = new String[]{ null };
        WCSPCO1.WCSP_CO1_FPE_Phone_Encrypt( hCipherKey(), style, phoneNumber, pEncData );
        return pEncData[0];
    }

    @Override
    public String encryptIDCardNumber(String idCardNumber, int style) throws WCSPException {
        if (null == idCardNumber)  {
            throw new IllegalArgumentException("Argument \"idCardNumber\" is null");
        }

        String[] pEncData = new String[]{ null };
        WCSPCO1.WCSP_CO1_FPE_IdCard_Encrypt( hCipherKey(), style, idCardNumber, pEncData );
        return pEncData[0];
    }

    @Override
    public String encryptBankCardNumber(String bankCardNumber, int style) throws WCSPException {
        if (null == bankCardNumber)  {
            throw new IllegalArgumentException("Argument \"bankCardNumber\" is null");
        }

        String[] pEncData = new String[]{ null };
        WCSPCO1.WCSP_CO1_FPE_Bank_Encrypt( hCipherKey(), style, bankCardNumber, pEncData );
        return pEncData[0];
    }

    @Override
    public String encryptIPAddress(String ipAddress, int style) throws WCSPException {
        if (null == ipAddress)  {
            throw new IllegalArgumentException("Argument \"ipAddress\" is null");
        }

        String[] pEncData = new String[]{ null };
        WCSPCO1.WCSP_CO1_FPE_IP_Encrypt( hCipherKey(), style, ipAddress, pEncData );
        return pEncData[0];
    }

    @Override
    public String encryptEmailAddress(String emailAddress, int style) throws WCSPException {
        if (null == emailAddress)  {
            throw new IllegalArgumentException("Argument \"emailAddress\" is null");
        }

        String[] pEncData = new String[]{ null };
        WCSPCO1.WCSP_CO1_FPE_Email_Encrypt( hCipherKey(), style, emailAddress, pEncData );
        return pEncData[0];
    }

    @Override
    public String encryptString(String string, int style) throws WCSPException {
        if (null == string)  {
            throw new IllegalArgumentException("Argument \"string\" is null");
        }

        String[] pEncData = new String[]{ null };
        WCSPCO1.WCSP_CO1_FPE_String_Encrypt( hCipherKey(), style, string, pEncData );
        return pEncData[0];
    }

    /**
     * Integer and double inputs need no null check. Their output slots start at 0, which would be
     * returned unchanged if the native call stored nothing without throwing.
     */
    @Override
    public int encryptInteger(int integer) throws WCSPException {
        int[] pEncData = new int[]{ 0 };
        WCSPCO1.WCSP_CO1_FPE_Int_Encrypt( hCipherKey(), integer, pEncData );
        return pEncData[0];
    }

    @Override
    public double encryptDouble(double doubleP) throws WCSPException {
        double[] pEncData = new double[]{ 0 };
        WCSPCO1.WCSP_CO1_FPE_Double_Encrypt( hCipherKey(), doubleP, pEncData );
        return pEncData[0];
    }

    /**
     * Package-private constructor taking the service the cipher belongs to; the key is supplied
     * afterwards through init.
     */
    FPEEncryptorImpl(COServiceImpl coService) {
        super( null, coService );
    }

    /**
     * Delegates key binding to the base class with null parameters. An InvalidParameterException
     * is turned into a RuntimeException, which keeps the method's checked exceptions to
     * InvalidKeyException and WCSPException.
     */
    void init( SecretKey secretKey ) throws InvalidKeyException, WCSPException {
        try {
            super.init( secretKey, null );
        } catch (InvalidParameterException excp) {
            throw new RuntimeException("Unexpected exception", excp);
        }
    }
}
