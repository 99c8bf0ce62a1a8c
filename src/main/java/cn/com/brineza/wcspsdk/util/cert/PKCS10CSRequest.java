/*
 * Builds PKCS#10 certification requests for SM2 keys with BouncyCastle's ASN.1 classes, leaving
 * the signing itself to a function supplied by the caller. The Builder gathers request attributes
 * into one vector. build combines them with the subject name and an SM2 SubjectPublicKeyInfo and
 * DER-encodes that request info. It passes those bytes to the signer, brings the returned
 * signature into one form and checks it against the given public key. Only then does it wrap
 * everything in a CertificationRequest, which getEncoded turns back into DER bytes.
 */
package cn.com.brineza.wcspsdk.util.cert;

import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.util.ConversionUtils;
import cn.com.brineza.wcspsdk.util.SignatureUtils;

import java.io.IOException;
import java.util.function.Function;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;

/**
 * PKCS#10证书请求.
 */
public final class PKCS10CSRequest {

    /**
     * PKCS#10证书请求生成器.
     */
    public static final class Builder {

        /**
         * 添加属性,属性值编码为UTF8String.
         *
         * @param attrName  属性名称(OID字符串或如"emailAddress"的属性名)
         * @param attrValue 属性值
         * @return 当前生成器
         */
        public Builder addAttribute(String attrName, String attrValue) {
            return addAttribute(attrName, new String[]{attrValue});
        }

        /**
         * 添加多值属性,属性值编码为UTF8String.
         *
         * @param attrName   属性名称(OID字符串或如"emailAddress"的属性名)
         * @param attrValues 属性值列表
         * @return 当前生成器
         */
        public Builder addAttribute(String attrName, String[] attrValues) {
            // An empty list is refused before anything is added. A null element found midway also
            // throws before the attribute is stored, so a failed call leaves the builder
            // unchanged.
            if (null == attrValues || attrValues.length < 1)
                throw new IllegalArgumentException("Argument \"attrValues\" is null");
            ASN1EncodableVector values = new ASN1EncodableVector(attrValues.length);
            for (String attrValue : attrValues) {
                if (null == attrValue)
                    throw new IllegalArgumentException("Argument \"attrValue\" is null");
                values.add(new DERUTF8String(attrValue));
            }
            // The values go into a DER SET, which orders them by their encoding, so they may come
            // out in a different order from the array. Adding the same name twice gives two
            // separate attributes.
            attributes.add(new Attribute(toOID(attrName), new DERSet(values)));
            return this;
        }

        /**
         * 添加属性,属性值为DER编码的ASN.1数据.
         *
         * @param attrName  属性名称(OID字符串或如"emailAddress"的属性名)
         * @param attrValue DER编码的属性值
         * @return 当前生成器
         */
        public Builder addAttribute(String attrName, byte[] attrValue) {
            return addAttribute(attrName, new byte[][]{attrValue});
        }

        /**
         * 添加多值属性,属性值为DER编码的ASN.1数据.
         *
         * @param attrName   属性名称(OID字符串或如"emailAddress"的属性名)
         * @param attrValues DER编码的属性值列表
         * @return 当前生成器
         */
        public Builder addAttribute(String attrName, byte[][] attrValues) {
            if (null == attrValues || attrValues.length < 1)
                throw new IllegalArgumentException("Argument \"attrValues\" is null");
            ASN1EncodableVector values = new ASN1EncodableVector(attrValues.length);
            for (byte[] attrValue : attrValues) {
                if (null == attrValue || attrValue.length < 1)
                    throw new IllegalArgumentException("Argument \"attrValue\" is null");
                try {
                    // Each element must hold one complete DER-encoded ASN.1 value. A parse error
                    // becomes IllegalArgumentException, with the IOException kept as its cause.
                    values.add(ASN1Primitive.fromByteArray(attrValue));
                } catch (IOException e) {
                    throw new IllegalArgumentException("Argument \"attrValue\" is illegal", e);
                }
            }
            attributes.add(new Attribute(toOID(attrName), new DERSet(values)));
            return this;
        }

        /**
         * 生成SM3withSM2签名的证书请求.
         *
         * @param subject       主体甄别名
         * @param publicKeyData SM2公钥数据
         * @param signer        签名函数,对传入的待签名数据做SM3withSM2签名(含Z值预处理),返回原始、GMT0009或GMT0016标准下的签名数据
         * @return 证书请求
         * @throws WCSPException 签名失败或签名结果不正确
         */
        public PKCS10CSRequest build(X501DName subject, byte[] publicKeyData, Function<byte[], byte[]> signer) throws WCSPException {
            if (null == subject || null == signer)
                throw new IllegalArgumentException("Argument \"subject\" or \"signer\" is null");
            // The same key bytes are placed in the request and used below to verify the signature,
            // so they are checked as SM2 public key data first.
            if (null == publicKeyData || !ConversionUtils.SM2PublicKeyData.check(publicKeyData))
                throw new IllegalArgumentException("Argument \"publicKeyData\" is illegal");
            // The attribute set holds every attribute added so far. The builder is never cleared,
            // so a second build on it includes them again.
            CertificationRequestInfo info = new CertificationRequestInfo(subject.toX500Name(),
                    new SubjectPublicKeyInfo(new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey,
                            GMObjectIdentifiers.sm2p256v1), publicKeyData),
                    new DERSet(attributes));
            byte[] infoData;
            try {
                infoData = info.getEncoded(ASN1Encoding.DER);
            } catch (IOException e) {
                // Encoding a structure held in memory is not expected to fail, so an IOException
                // here is rethrown as unchecked.
                throw new RuntimeException("Unexpected exception", e);
            }
            byte[] signatureData;
            try {
                // The signer receives the DER bytes of the request info, which are exactly the
                // bytes the signature must cover.
                signatureData = signer.apply(infoData);
                // A signature that check does not accept is tried as GMT0016 first, then as
                // GMT0009. Anything matching neither is left as returned and is rejected by the
                // check below.
                if (!ConversionUtils.SM2SignatureData.check(signatureData)) {
                    if (ConversionUtils.SM2SignatureData.checkGMT0016(signatureData))
                        signatureData = ConversionUtils.SM2SignatureData.fromGMT0016(signatureData);
                    else if (ConversionUtils.SM2SignatureData.checkGMT0009(signatureData))
                        signatureData = ConversionUtils.SM2SignatureData.fromGMT0009(signatureData);
                }
            } catch (Exception e) {
                // Exceptions from the signer or from the conversions are reported as
                // WCSPException, with the cause attached.
                throw new WCSPException("Sign failed", e);
            }
            // Verifying against the request's own public key catches a signer that used another
            // key or signed other bytes, before any request is produced.
            if (!ConversionUtils.SM2SignatureData.check(signatureData)
                    || !SignatureUtils.sm2Verify(publicKeyData, infoData, signatureData))
                throw new WCSPException("Sign failed");
            // The signature is stored in GMT0009 form inside the BIT STRING, whatever form the
            // signer returned.
            return new PKCS10CSRequest(new CertificationRequest(info,
                    new AlgorithmIdentifier(GMObjectIdentifiers.sm2sign_with_sm3),
                    new DERBitString(ConversionUtils.SM2SignatureData.toGMT0009(signatureData))));
        }

        /**
         * A dotted OID string is tried first. Anything else is looked up as an attribute name in
         * BCStyle's table, e.g. "emailAddress".
         */
        private static ASN1ObjectIdentifier toOID(String attrName) {
            if (null == attrName || attrName.isEmpty())
                throw new IllegalArgumentException("Argument \"attrName\" is null");
            ASN1ObjectIdentifier oid = ASN1ObjectIdentifier.tryFromID(attrName);
            return null != oid ? oid : BCStyle.INSTANCE.attrNameToOID(attrName);
        }

        /**
         * Filled by every addAttribute call on this builder and read, never cleared, by build.
         */
        private final ASN1EncodableVector attributes = new ASN1EncodableVector();
    }

    /**
     * 取证书请求的DER编码数据.
     *
     * @return DER编码数据
     */
    public byte[] getEncoded() {
        try {
            // As in build, an IOException from DER encoding is not expected and is rethrown as
            // unchecked.
            return request.getEncoded(ASN1Encoding.DER);
        } catch (IOException e) {
            throw new RuntimeException("Unexpected exception", e);
        }
    }

    private PKCS10CSRequest(CertificationRequest request) {
        this.request = request;
    }

    private final CertificationRequest request;
}
