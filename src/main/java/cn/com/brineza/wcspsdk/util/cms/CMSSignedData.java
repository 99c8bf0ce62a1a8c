/*
 * Builds, parses, encodes and verifies CMS SignedData structures that use SM2 signatures over SM3,
 * wrapped in a ContentInfo. The nested Generator collects signer certificates, checking each one
 * and extracting its SM2 public key, and it also collects related certificates. Its generate
 * method then asks a caller-supplied function for each signer's signature, checks that signature
 * with a verifier function and assembles the SignedData. getInstance parses encoded bytes into an
 * instance. The readers work on the single final SignedData field, and getEncoded writes that
 * field back out. Generating and reading share checkSignerCertificate and getSignerPublicKeyData
 * to validate signer certificates.
 */
package cn.com.brineza.wcspsdk.util.cms;

import cn.com.brineza.wcspsdk.impl.base.Utils;
import cn.com.brineza.wcspsdk.util.ConversionUtils;
import cn.com.brineza.wcspsdk.util.DigestUtils;
import cn.com.brineza.wcspsdk.util.SignatureUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Null;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.BEROctetString;
import org.bouncycastle.asn1.BERSet;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x9.X962Parameters;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.util.encoders.Base64;

public class CMSSignedData {
    /**
     * 创建CMS数字签名对象生成器
     */
    public static class Generator {
        /**
         * 向<code>Generator</code>对象中增加签名者
         * @param signerCertificateData 签名者证书编码数据
         * @return
         * @throws CMSException signerCertificateData数据错误
         */
        public Generator addSigner(byte[] signerCertificateData) throws CMSException {
            var signerCertificate = Certificate.getInstance(signerCertificateData);
            // Rejects the certificate with CMSException if its outer signature algorithm differs
            // from the TBS one or if it lacks the digitalSignature key usage, before anything is
            // stored.
            checkSignerCertificate(signerCertificate);
            // A completed call appends to both lists, so index i of signerCertificates and
            // signerPublicKeyDatas names the same signer; generate relies on this pairing.
            this.signerCertificates.add(signerCertificate);
            this.signerPublicKeyDatas.add(getSignerPublicKeyData(signerCertificate));
            return this;
        }

        /**
         * 向<code>Generator</code>对象中增加签名者
         * @param signerCertificateData 签名者证书编码数据字符串
         * @return
         * @throws CMSException signerCertificateData数据错误
         */
        public Generator addSigner(String signerCertificateData) throws CMSException {
            // Base64 text is decoded and then handled exactly like the byte-array form.
            return addSigner(Base64.decode(signerCertificateData));
        }

        /**
         * 向<code>Generator</code>对象中增加相关证书
         * @param certificateData 相关证书编码数据
         * @return
         */
        public Generator addRelatedCertificate(byte[] certificateData) {
            // Related certificates are only parsed, not checked, and they are placed after the
            // signer certificates in the generated certificate set.
            this.relatedCertificates.add(Certificate.getInstance(certificateData));
            return this;
        }

        /**
         * 向<code>Generator</code>对象中增加相关证书
         * @param certificateData 相关证书编码数据字符串
         * @return
         */
        public Generator addRelatedCertificate(String certificateData) {
            return addRelatedCertificate(Base64.decode(certificateData));
        }

        /**
         * 创建CMS数字签名对象
         * @param content 签名内容
         * @param signerFunction 签名函数
         * @param encapsulated 签名内容是否内嵌
         * @return
         * @throws CMSException
         */
        public CMSSignedData generate(byte[] content, BiFunction<Integer, byte[], byte[]> signerFunction, boolean encapsulated) throws CMSException {
            // The default verifier is SM2 verification, and it receives the array {public key,
            // content, signature}, the order generate builds.
            return generate(content, signerFunction, verifyParameters ->
                    SignatureUtils.sm2Verify(verifyParameters[0], verifyParameters[1], verifyParameters[2]), encapsulated);
        }

        /**
         * 创建CMS数字签名对象
         * @param content 签名内容
         * @param signerFunction 签名函数
         * @param verifierFunction 验证函数, 检查签名函数的签名
         * @param encapsulated 签名内容是否内嵌
         * @return
         * @throws CMSException
         */
        public CMSSignedData generate(byte[] content, BiFunction<Integer, byte[], byte[]> signerFunction,
                                      Function<byte[][], Boolean> verifierFunction, boolean encapsulated) throws CMSException {
            // At least one signer must have been added; related certificates alone are not enough.
            if (this.signerCertificates.isEmpty())
                throw new CMSException("There is no signer");

            var digestAlgorithms = new ASN1EncodableVector();
            // SM3 is the only digest algorithm listed, matching the digest algorithm written into
            // every SignerInfo below.
            digestAlgorithms.add(new AlgorithmIdentifier(GMObjectIdentifiers.sm3));

            var certificates = new ASN1EncodableVector();
            for (var certificate: this.signerCertificates)
                certificates.add(certificate);
            for (var certificate: this.relatedCertificates)
                certificates.add(certificate);

            var signerInfos = new ASN1EncodableVector();
            // Signers are processed in insertion order: with two signers the function is called as
            // (0, key0) and then (1, key1), and the resulting SignerInfos keep that order.
            for (var i = 0; i < this.signerCertificates.size(); i++) {
                byte[] signatureData;

                try {
                    // The signer function receives the signer index and that signer's raw public
                    // key bytes, not the content; any exception it throws is wrapped in an
                    // unchecked RuntimeException rather than a CMSException.
                    signatureData = signerFunction.apply(i, this.signerPublicKeyDatas.get(i));
                }
                catch (Exception e) {
                    throw new RuntimeException("Sign failed", e);
                }
                // The returned signature must verify against the content under the same public
                // key; otherwise generation stops and returns nothing.
                if (!verifierFunction.apply(new byte[][] { this.signerPublicKeyDatas.get(i), content, signatureData }))
                    throw new RuntimeException("Sign failed");
                // Conversion happens only after the check, so the verifier sees the signature in
                // the form the signer function returned; getSignature and verify undo the
                // conversion with fromGMT0009.
                signatureData = ConversionUtils.SM2SignatureData.toGMT0009(signatureData);

                // Signed and unsigned attributes are left absent, so the signature covers the
                // content itself; verify handles this case by checking the content directly.
                signerInfos.add(new SignerInfo(
                        new SignerIdentifier(new IssuerAndSerialNumber(this.signerCertificates.get(i))),
                        new AlgorithmIdentifier(GMObjectIdentifiers.sm3),
                        (ASN1Set) null,
                        new AlgorithmIdentifier(GMObjectIdentifiers.sm2sign),
                        new DEROctetString(signatureData),
                        (ASN1Set) null));
			}

            // Certificates go into a BER set with the signers first, and no CRLs are written; the
            // content is embedded as a BER octet string only when encapsulated is true, and
            // otherwise the ContentInfo carries the type alone.
            return new CMSSignedData(
                    new SignedData(
                            new DERSet(digestAlgorithms),
                            new ContentInfo(new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.1"),
                                    encapsulated ? new BEROctetString(content) : null),
                            new BERSet(certificates),
                            null,
                            new DERSet(signerInfos)
                    ));
        }

        /**
         * These lists belong to one Generator instance and are never cleared, so repeated generate
         * calls reuse the same signers.
         */
        private ArrayList<Certificate> signerCertificates = new ArrayList<>();
        private ArrayList<byte[]> signerPublicKeyDatas = new ArrayList<>();
        private ArrayList<Certificate> relatedCertificates = new ArrayList<>();
    }

    /**
     * Create a CMSSignedData object corresponding to the passed in byte array.
     * 创建CMS数字签名对象
     *
     * @param signedDataData 数字签名编码数据
     * @return
     */
    public static CMSSignedData getInstance(byte[] signedDataData) {
        var contentInfo = ContentInfo.getInstance(signedDataData);
        // Accepts either the fixed OID that getEncoded writes or the standard CMS signedData OID;
        // anything else raises IllegalArgumentException rather than CMSException.
        if (!contentInfo.getContentType().equals(new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.2"))
                && !contentInfo.getContentType().equals(CMSObjectIdentifiers.signedData))
            throw new IllegalArgumentException("Argument \"signedDataData\" is illegal");

        return new CMSSignedData(SignedData.getInstance(contentInfo.getContent()));
    }

    /**
     * Create a CMSSignedData object corresponding to the passed in string.
     * 创建CMS数字签名对象
     *
     * @param signedDataData 数字签名编码数据字符串
     * @return
     */
    public static CMSSignedData getInstance(String signedDataData) {
        return getInstance(Base64.decode(signedDataData));
    }

    /**
     * 取数字签名结构版本号
     *
     * @return 数字签名结构版本号
     */
    public int getVersion() {
        // intValueExact throws ArithmeticException if the encoded version does not fit in an int.
        return this.signedData.getVersion().intValueExact();
    }

    /**
     * 取签名内容
     *
     * @return 签名内容 如果不内嵌，返回null
     * @throws CMSException 签名内容类型无效
     */
    public byte[] getContent() throws CMSException {
        var contentInfo = this.signedData.getEncapContentInfo();
        // Accepts either the fixed OID written by the Generator or the standard CMS data OID.
        if (!contentInfo.getContentType().equals(new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.1"))
                && !contentInfo.getContentType().equals(CMSObjectIdentifiers.data))
            throw new CMSException("Invalid content");
        // A detached signature may leave the content absent or encode it as NULL; both cases
        // return null, which verify(byte[]) turns into a CMSException.
        if (null == contentInfo.getContent() || contentInfo.getContent() instanceof ASN1Null)
            return null;

        return ((ASN1OctetString) contentInfo.getContent()).getOctets();
    }

    /**
     * 取证书集合
     *
     * @return 证书编码数据集合
     * @throws CMSException
     */
    public byte[][] getCertificates() throws CMSException {
        var certificates = this.signedData.getCertificates();
        // An absent or empty certificate set is treated as an error rather than returned as an
        // empty array.
        if (null == certificates || certificates.size() < 1)
            throw new CMSException("There is no certificate");

        var certificateDatas = new byte[certificates.size()][];
        for (var i = 0; i < certificates.size(); i++) {
            try {
                // Each entry is re-encoded as DER, so a certificate read from a BER set comes back
                // in canonical form.
                certificateDatas[i] = certificates.getObjectAt(i).toASN1Primitive().getEncoded("DER");
            }
            catch (IOException e) {
                throw new RuntimeException("Unexpected exception", e);
            }
        }
        return certificateDatas;
    }

    /**
     * 取签名结果
     *
     * @param signerCertificateData 签名者证书编号数据
     * @return 签名结果数据
     * @throws CMSException
     */
    public byte[] getSignature(byte[] signerCertificateData) throws CMSException {
        var signerCertificate = Certificate.getInstance(signerCertificateData);
        // The certificate must pass the same checks as a signer added to the Generator, even
        // though only its issuer and serial number are used to find the SignerInfo.
        checkSignerCertificate(signerCertificate);

        for (var signerInfo : this.signedData.getSignerInfos()) {
            var  signerInfo2 = SignerInfo.getInstance(signerInfo);
            // The tagged check runs before the issuer match, so any SignerInfo identified by a
            // subject key identifier makes the lookup fail, even one that belongs to another
            // signer.
            if (signerInfo2.getSID().isTagged())
                throw new CMSException("Invalid signer identifier");
            if (!IssuerAndSerialNumber.getInstance(signerInfo2.getSID().getId())
                    .equals(new IssuerAndSerialNumber(signerCertificate)))
                continue;

            var signature = signerInfo2.getEncryptedDigest().getOctets();
            // Only SM2 signatures are converted back; for other algorithms the stored octets are
            // returned unchanged.
            if (signerInfo2.getDigestEncryptionAlgorithm().getAlgorithm().equals(GMObjectIdentifiers.sm2sign)) {
                try {
                    signature = ConversionUtils.SM2SignatureData.fromGMT0009(signature);
                }
                catch (Exception e) {
                    throw new CMSException("Invalid signer signature");
                }
            }

            return signature;
        }

        // Reached when no SignerInfo carries the certificate's issuer and serial number.
        throw new CMSException("No signer found");
    }

    /**
     * 验证数字签名
     *
     * @param signerCertificateData 签名者证书编码数据
     * @return true:签名验证成功 false:签名验证失败
     * @throws CMSException 签名内容没有内嵌，或者验证过程中出现错误
     */
    public boolean verify(byte[] signerCertificateData) throws CMSException {
        // Works only for encapsulated content; for a detached signature, call the overload that
        // takes the content.
        var content = getContent();
        if (null == content)
            throw new CMSException("Content not encapsulated in CMSSignedData");

        // The wrapper turns any exception from SM2 verification into a RuntimeException, and the
        // three-argument verify wraps that again as "Verify failed".
        return verify(content, signerCertificateData, verifyParameters -> {
            try {
                return SignatureUtils.sm2Verify(verifyParameters[0], verifyParameters[1], verifyParameters[2]);
            }
            catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * 验证数字签名
     *
     * @param content 签名内容
     * @param signerCertificateData 签名者证书编号数据
     * @return true:签名验证成功 false:签名验证失败
     * @throws CMSException 验证过程中出现错误
     */
    public boolean verify(byte[] content, byte[] signerCertificateData) throws CMSException {
        return verify(content, signerCertificateData, verifyParameters -> {
            try {
                return SignatureUtils.sm2Verify(verifyParameters[0], verifyParameters[1], verifyParameters[2]);
            }
            catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * 验证数字签名
     *
     * @param content 签名内容
     * @param signerCertificateData 签名者证书编号数据
     * @param verifierFunction 验证函数
     * @return true:验证成功 false:验证失败
     * @throws CMSException 验证过程中出现错误
     */
    public boolean verify(byte[] content, byte[] signerCertificateData, Function<byte[][], Boolean> verifierFunction) throws CMSException {
        // Starts as the raw content and is replaced by the DER encoding of the signed attributes
        // when they exist, because in that case the signature covers the attributes.
        var signedContent = content;

        var signerCertificate = Certificate.getInstance(signerCertificateData);
        checkSignerCertificate(signerCertificate);
        var signerPublicKeyData = getSignerPublicKeyData(signerCertificate);
        for (var signerInfo: this.signedData.getSignerInfos()) {
            var signerInfo2 = SignerInfo.getInstance(signerInfo);
            // The version and identifier checks run on each SignerInfo before the issuer match, so
            // a SignerInfo with a version other than 1 aborts verification even if it belongs to
            // another signer.
            if (1 != signerInfo2.getVersion().intValueExact())
                throw new CMSException("Invalid signer info");
            if (signerInfo2.getSID().isTagged())
                throw new CMSException("Invalid signer identifier");
            if (!IssuerAndSerialNumber.getInstance(signerInfo2.getSID().getId())
                    .equals(new IssuerAndSerialNumber(signerCertificate)))
                continue;

            // The matching signer must use SM3 as its digest algorithm.
            if (!signerInfo2.getDigestAlgorithm().getAlgorithm().equals(GMObjectIdentifiers.sm3))
                throw new CMSException("Invalid signer digest algorithm");

            // When signed attributes are present, a content-type attribute and a message-digest
            // attribute must both appear, each with exactly one value; other attribute types are
            // ignored.
            var signedAttributes = signerInfo2.getAuthenticatedAttributes();
            if (null != signedAttributes) {
                var contentTypeChecked = false;
                var messageDigestChecked = false;
                for (var signedAttribute: signedAttributes) {
                    var attribute = Attribute.getInstance(signedAttribute);
                    var attributeType = attribute.getAttrType();
                    var attributeValues = attribute.getAttrValues();
                    if (attributeType.equals(CMSAttributes.contentType)) {
                        if (1 != attributeValues.size())
                            throw new CMSException("The content-type attribute MUST have a single attribute value");

                        var contentType = ASN1ObjectIdentifier.getInstance(attributeValues.getObjectAt(0));
                        // Only the Generator's fixed content-type OID is accepted here, not the
                        // standard data OID that getContent also allows.
                        if (!contentType.equals(new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.1")))
                            throw new CMSException("Content-type attribute value does not match ContentType");
                        contentTypeChecked = true;
                        continue;
                    }
                    if (attributeType.equals(CMSAttributes.messageDigest)) {
                        if (1 != attributeValues.size())
                            throw new CMSException("The message-digest attribute MUST have a single attribute value");

                        var messageDigest = ASN1OctetString.getInstance(attributeValues.getObjectAt(0));
                        // The stored digest must equal the SM3 digest of the content passed in,
                        // which ties the signed attributes to that content.
                        if (!Utils.arrayEquals(messageDigest.getOctets(), DigestUtils.sm3(content)))
                            throw new CMSException("Message-digest attribute value does not match calculated digest");
                        messageDigestChecked = true;
                    }
                }
                if (!contentTypeChecked)
                    throw new CMSException("The content-type attribute MUST be present whenever signed attributes are present");
                if (!messageDigestChecked)
                    throw new CMSException("The message-digest attribute MUST be present whenever signed attributes are present");

                try {
                    // The DER re-encoding of the attribute set is what gets verified, so an
                    // attribute set encoded as BER in the input is normalised first.
                    signedContent = signedAttributes.getEncoded("DER");
                }
                catch (IOException e) {
                    throw new RuntimeException("Unexpected exception", e);
                }
            }

            if (!signerInfo2.getDigestEncryptionAlgorithm().getAlgorithm().equals(GMObjectIdentifiers.sm2sign))
                throw new CMSException("Invalid signer signature algorithm");
            byte[] signature;
            try {
                // A signature that cannot be converted is reported as a CMSException rather than
                // as a false result.
                signature = ConversionUtils.SM2SignatureData.fromGMT0009(signerInfo2.getEncryptedDigest().getOctets());
            }
            catch (Exception e) {
                throw new CMSException("Invalid signer signature");
            }

            try {
                // Returns the result for the first matching SignerInfo only; later SignerInfos for
                // the same certificate are never examined.
                return verifierFunction.apply(new byte[][] { signerPublicKeyData, signedContent, signature});
            }
            catch (Exception e) {
                throw new RuntimeException("Verify failed", e);
            }
        }

        // Also reached when the SignedData has no SignerInfos at all.
        throw new CMSException("No signer found");
    }

    /**
     * 取数字签名结构编码数据
     *
     * @return 数字签名结构编码数据
     */
    public byte[] getEncoded() {
        try {
            // Always writes the fixed OID, so input parsed under the standard signedData OID is
            // written back with a different content type.
            return new ContentInfo(
                    new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.2"),
                    this.signedData)
                    .getEncoded("DER");
        }
        catch (IOException e) {
            throw new RuntimeException("Unexpected exception", e);
        }
    }

    private static void checkSignerCertificate(Certificate signerCertificate) throws CMSException {
        // The outer signatureAlgorithm must equal the signature field inside the TBS certificate.
        if (!signerCertificate.getSignatureAlgorithm().equals(signerCertificate.getTBSCertificate().getSignature()))
            throw new CMSException("Invalid signer certificate");
        KeyUsage keyUsage = KeyUsage.fromExtensions(signerCertificate.getTBSCertificate().getExtensions());
        // Rejects a certificate with no KeyUsage extension, as well as one whose key usage lacks
        // digitalSignature.
        if (null == keyUsage || !keyUsage.hasUsages(KeyUsage.digitalSignature))
            throw new CMSException("Invalid public key usage of signer certificate");
    }

    private static byte[] getSignerPublicKeyData(Certificate signerCertificate) throws CMSException {
        // Returns the raw bit-string bytes of the subject public key, without the algorithm
        // identifier.
        var publicKeyData = signerCertificate.getSubjectPublicKeyInfo().getPublicKeyData().getBytes();

        var algorithmIdentifier = signerCertificate.getSubjectPublicKeyInfo().getAlgorithm();
        // The key must be an EC public key on the sm2p256v1 curve, given either by its OID or by
        // explicit parameters equal to that curve's definition; any other curve or algorithm
        // fails.
        if (!algorithmIdentifier.getAlgorithm().equals(X9ObjectIdentifiers.id_ecPublicKey)
                || (algorithmIdentifier.getParameters() instanceof ASN1ObjectIdentifier
                ? !algorithmIdentifier.getParameters().equals(GMObjectIdentifiers.sm2p256v1)
                : !algorithmIdentifier.getParameters().equals(new X962Parameters(GMNamedCurves.getByOID(GMObjectIdentifiers.sm2p256v1)))))
            throw new CMSException("Invalid public key algorithm of signer certificate");
        // The bytes must also pass ConversionUtils.SM2PublicKeyData.check before they are handed
        // to the signer or verifier functions.
        if (!ConversionUtils.SM2PublicKeyData.check(publicKeyData))
            throw new CMSException("Invalid public key of signer certificate");

        return publicKeyData;
    }


    /**
     * The constructor is private, so instances come only from getInstance or Generator.generate.
     */
    private CMSSignedData(SignedData signedData) {
        this.signedData = signedData;
    }

    /**
     * This is the class's only state, and no method changes it after construction.
     */
    private final SignedData signedData;
}
