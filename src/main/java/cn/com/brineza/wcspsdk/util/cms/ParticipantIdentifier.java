/*
 * Holds a certificate issuer's distinguished name and serial number, fixed at construction by code
 * in the same package.
 */
package cn.com.brineza.wcspsdk.util.cms;

import cn.com.brineza.wcspsdk.util.cert.X501DName;

import java.math.BigInteger;

public class ParticipantIdentifier {
    private final X501DName issuerDN;
    private final BigInteger serialNumber;

    public  String Issuer()
    {
        // Returns only the CN attribute of the issuer name.
        return issuerDN.getAttributeValue(X501DName.AttrType.CN);
    }

    public  X501DName issuerDN()
    {
        return issuerDN;
    }

    public BigInteger getSerialNumber()
    {
        return serialNumber;
    }

    ParticipantIdentifier(X501DName issuerDN, BigInteger serialNumber)
    {
        this.issuerDN = issuerDN;
        this.serialNumber = serialNumber;
    }
}
