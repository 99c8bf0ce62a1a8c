/*
 * Wraps a BouncyCastle X500Name parsed from a distinguished-name string, so callers can read
 * attribute values and the certificate-request code can reach the underlying name. Parsing and
 * lookup both go through BCStyle, and toX500Name is package-private for PKCS10CSRequest.Builder.
 */
package cn.com.brineza.wcspsdk.util.cert;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;

/**
 * X.501甄别名(DN).
 */
public final class X501DName {

    /**
     * 甄别名属性类型.
     */
    public enum AttrType {
        /**
         * 通用名(commonName)
         */
        CN(BCStyle.CN);

        /**
         * BouncyCastle OID used to find the RDNs of this type.
         */
        private final ASN1ObjectIdentifier oid;

        AttrType(ASN1ObjectIdentifier oid) {
            this.oid = oid;
        }
    }

    /**
     * 由甄别名字符串创建甄别名对象.
     *
     * @param dName 甄别名字符串,如"CN=alice,O=org,C=CN"
     * @return 甄别名对象
     * @throws IllegalArgumentException 甄别名字符串为空或不合法
     */
    public static X501DName getInstance(String dName) {
        if (null == dName || dName.isEmpty())
            throw new IllegalArgumentException("Argument \"dName\" is null");
        try {
            // Parser errors arrive as RuntimeException and are rethrown as
            // IllegalArgumentException, with the cause kept.
            return new X501DName(new X500Name(BCStyle.INSTANCE, dName));
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("Argument \"dName\" is illegal", e);
        }
    }

    /**
     * 取指定类型属性的值.
     *
     * @param attrType 属性类型
     * @return 第一个该类型属性的值,不存在时返回null
     */
    public String getAttributeValue(AttrType attrType) {
        if (null == attrType)
            throw new IllegalArgumentException("Argument \"attrType\" is null");
        RDN[] rdns = name.getRDNs(attrType.oid);
        if (rdns.length < 1)
            return null;
        // When several RDNs have the type, only the first is used, and in a multi-valued RDN only
        // its first attribute.
        ASN1Encodable value = rdns[0].getFirst().getValue();
        // String-typed values come back as their text; any other ASN.1 type is rendered by
        // IETFUtils.valueToString.
        return value instanceof ASN1String ? ((ASN1String) value).getString() : IETFUtils.valueToString(value);
    }

    X500Name toX500Name() {
        return name;
    }

    private X501DName(X500Name name) {
        this.name = name;
    }

    private final X500Name name;
}
