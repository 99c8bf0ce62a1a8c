/*
 * Reverses format-preserving encryption for phone numbers, ID card numbers, bank card numbers, IP
 * and email addresses, free text, ints and doubles, handing each value to a matching WCSPCO1
 * native routine along with the key handle from hCipherKey(). Each method follows the same
 * pattern: reject a null string, allocate a one-element array as an output slot, let the native
 * call fill it, and return slot 0. The object is built with a COServiceImpl and then given its key
 * through init before the decrypt calls use hCipherKey().
 */
package cn.com.brineza.wcspsdk.impl.co1;

import cn.com.brineza.wcspsdk.InvalidKeyException;
import cn.com.brineza.wcspsdk.InvalidParameterException;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.co.FPEDecryptor;
import cn.com.brineza.wcspsdk.baseservice.co.SecretKey;
import cn.com.brineza.wcspsdk.impl.base.WCSPCO1;

public class FPEDecryptorImpl extends CipherImpl implements FPEDecryptor {
    /**
     * The native call hands back the plaintext through pData[0]. The slot starts as null, so if
     * the routine writes nothing and raises no exception, the caller receives null.
     */
    @Override
    public String decryptPhoneNumber(String encPhoneNumber, int style) throws WCSPException {
        if (null == encPhoneNumber)  {
            throw new IllegalArgumentException("Argument \"encPhoneNumber\" is null");
        }

        String[] pData = new String[]{ null };
        WCSPCO1.WCSP_CO1_FPE_Phone_Decrypt( hCipherKey(), style, encPhoneNumber, pData );
        return pData[0];
    }

    @Override
    public String decryptIDCardNumber(String encIDCardNumber, int style) throws WCSPException {
        if (null == encIDCardNumber)  {
            throw new IllegalArgumentException("Argument \"encIDCardNumber\" is null");
        }

        String[] pData = new String[]{ null };
        WCSPCO1.WCSP_CO1_FPE_IdCard_Decrypt( hCipherKey(), style, encIDCardNumber, pData );
        return pData[0];
    }

    @Override
    public String decryptBankCardNumber(String encBankCardNumber, int style) throws WCSPException {
        if (null == encBankCardNumber)  {
            throw new IllegalArgumentException("Argument \"encBankCardNumber\" is null");
        }

        String[] pData = new String[]{ null };
        WCSPCO1.WCSP_CO1_FPE_Bank_Decrypt( hCipherKey(), style, encBankCardNumber, pData );
        return pData[0];
    }

    @Override
    public String decryptIPAddress(String encIPAddress, int style) throws WCSPException {
        if (null == encIPAddress)  {
            throw new IllegalArgumentException("Argument \"encIPAddress\" is null");
        }

        String[] pData = new String[]{ null };
        WCSPCO1.WCSP_CO1_FPE_IP_Decrypt( hCipherKey(), style, encIPAddress, pData );
        return pData[0];
    }

    @Override
    public String decryptEmailAddress(String encEmailAddress, int style) throws WCSPException {
        if (null == encEmailAddress)  {
            throw new IllegalArgumentException("Argument \"encEmailAddress\" is null");
        }

        String[] pData = new String[]{ null };
        WCSPCO1.WCSP_CO1_FPE_Email_Decrypt( hCipherKey(), style, encEmailAddress, pData );
        return pData[0];
    }

    @Override
    public String decryptString(String encString, int style) throws WCSPException {
        if (null == encString)  {
            throw new IllegalArgumentException("Argument \"encString\" is null");
        }

        String[] pData = new String[]{ null };
        WCSPCO1.WCSP_CO1_FPE_String_Decrypt( hCipherKey(), style, encString, pData );
        return pData[0];
    }

    /**
     * Numeric variants skip the null check because primitives cannot be null. Their slot starts at
     * 0, which is what comes back if the native routine leaves it unset.
     */
    @Override
    public int decryptInteger(int encInteger) throws WCSPException {
        int[] pData = new int[]{ 0 };
        WCSPCO1.WCSP_CO1_FPE_Int_Decrypt( hCipherKey(), encInteger, pData );
        return pData[0];
    }

    @Override
    public double decryptDouble(double encDouble) throws WCSPException {
        double[] pData = new double[]{ 0 };
        WCSPCO1.WCSP_CO1_FPE_Double_Decrypt( hCipherKey(), encDouble, pData );
        return pData[0];
    }

    /**
     * Package-private: instances are made with the owning service, and null is passed as the base
     * class's first argument.
     */
    FPEDecryptorImpl(COServiceImpl coService) {
        super( null, coService );
    }

    /**
     * Binds the secret key with null algorithm parameters. An InvalidParameterException from the
     * base init is rethrown as an unchecked RuntimeException, so only InvalidKeyException and
     * WCSPException reach callers as checked errors.
     */
    void init( SecretKey secretKey ) throws InvalidKeyException, WCSPException {
        try {
            super.init( secretKey, null );
        } catch (InvalidParameterException excp) {
            throw new RuntimeException("Unexpected exception", excp);
        }
    }
}
