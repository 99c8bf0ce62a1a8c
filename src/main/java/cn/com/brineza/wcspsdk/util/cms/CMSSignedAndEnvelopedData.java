/*
 * Builds and reads a signed-and-enveloped CMS message that uses SM2 keys, SM3 digests and SM4-CBC
 * content encryption. Caller-supplied functions do every private-key and symmetric operation. The
 * nested Generator collects signer, recipient and related certificates, checking each one and
 * extracting its SM2 public key. Its generate methods then call the caller's functions, check what
 * they return and assemble the result into a SignedAndEnvelopedData. For reading, getInstance
 * unwraps a ContentInfo into the same inner structure, and getContent finds the matching recipient
 * and signer, hands the encrypted pieces to a caller function and checks the recovered signature
 * before returning the plaintext.
 */
package cn.com.brineza.wcspsdk.util.cms;

import cn.com.brineza.wcspsdk.util.ConversionUtils;
import cn.com.brineza.wcspsdk.util.SignatureUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Null;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.BEROctetString;
import org.bouncycastle.asn1.BERSequence;
import org.bouncycastle.asn1.BERSet;
import org.bouncycastle.asn1.BERTaggedObject;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import org.bouncycastle.asn1.cms.RecipientIdentifier;
import org.bouncycastle.asn1.cms.RecipientInfo;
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

/**
 * Wraps one parsed or generated SignedAndEnvelopedData; instances come only from getInstance or a
 * Generator because the constructor is private.
 */
public class CMSSignedAndEnvelopedData {

    /**
     * Accumulates certificates across calls and never clears its lists, so each generate call uses
     * every certificate added so far.
     */
    public static class Generator {
        /**
         * Parses the DER certificate and checks it with checkSignerCertificate, then appends the
         * certificate and its extracted SM2 public key to the two parallel signer lists; their
         * order is the signer index later passed to generate's callbacks.
         */
        public Generator addSigner(byte[] signerCertificateData) throws CMSException {
            Certificate signerCertificate = Certificate.getInstance(signerCertificateData);
            checkSignerCertificate(signerCertificate);
            this.signerCertificates.add(signerCertificate);
            this.signerPublicKeyDatas.add(getSignerPublicKeyData(signerCertificate));
            return this;
        }

        /**
         * Base64 form of addSigner(byte[]); the decoded bytes must be a single DER certificate.
         */
        public Generator addSigner(String signerCertificateData) throws CMSException {
            return addSigner(Base64.decode(signerCertificateData));
        }

        /**
         * Same flow as addSigner but with the recipient checks: the certificate must allow key
         * encipherment, and its public key goes into recipientPublicKeyDatas at the matching
         * position.
         */
        public Generator addRecipient(byte[] recipientCertificateData) throws CMSException {
            Certificate recipientCertificate = Certificate.getInstance(recipientCertificateData);
            checkRecipientCertificate(recipientCertificate);
            this.recipientCertificates.add(recipientCertificate);
            this.recipientPublicKeyDatas.add(getRecipientPublicKeyData(recipientCertificate));
            return this;
        }

        public Generator addRecipient(String recipientCertificateData) throws CMSException {
            return addRecipient(Base64.decode(recipientCertificateData));
        }

        /**
         * Related certificates pass no usage or key checks; they are only copied into the output
         * certificates set after the signer certificates.
         */
        public Generator addRelatedCertificate(byte[] certificateData) {
            this.relatedCertificates.add(Certificate.getInstance(certificateData));
            return this;
        }

        public Generator addRelatedCertificate(String certificateData) {
            return addRelatedCertificate(Base64.decode(certificateData));
        }

        /**
         * Single-signer, single-recipient form in which one callback does all wrapping and
         * encryption. signerFunction gets the signer's public key and must return an SM2 signature
         * over content. cipherFunction gets the recipient public key and the converted signature
         * and must return, in order, the wrapped key, IV, encrypted content and encrypted
         * signature. Here content is used only to verify the signature, so the callback must
         * encrypt the same content by its own means.
         */
        public CMSSignedAndEnvelopedData generate(byte[] content, Function<byte[], byte[]> signerFunction, BiFunction<byte[], byte[], byte[][]> cipherFunction) throws CMSException {
            // Exactly one recipient and one signer are allowed here; zero, or two or more, fails
            // before any callback runs.
            if (this.recipientCertificates.isEmpty()) {
                throw new CMSException("There is no recipient");
            }
            if (this.recipientCertificates.size() > 1) {
                throw new CMSException("There are too many recipients");
            }
            if (this.signerCertificates.isEmpty()) {
                throw new CMSException("There is no signer");
            }
            if (this.signerCertificates.size() > 1) {
                throw new CMSException("There are too many signer");
            }

            byte[] signatureData;
            try {
                // A failure inside the callback is wrapped as an unchecked RuntimeException, while
                // the structural checks below throw CMSException.
                signatureData = signerFunction.apply(this.signerPublicKeyDatas.get(0));
            } catch (Exception exception) {
                throw new RuntimeException("Sign failed", exception);
            }
            // The returned signature is verified against content with the signer's public key
            // before use, so a callback that signs other data or uses a mismatched key fails here.
            if (!SignatureUtils.sm2Verify(this.signerPublicKeyDatas.get(0), content, signatureData)) {
                throw new RuntimeException("Sign failed");
            }
            // The verified signature is converted with SM2SignatureData.toGMT0009 before
            // encryption; getContent reverses this with fromGMT0009 after decryption.
            signatureData = ConversionUtils.SM2SignatureData.toGMT0009(signatureData);

            ASN1EncodableVector recipientInfos = new ASN1EncodableVector();
            byte[][] encryptedDatas;
            try {
                // Indexes 0 to 3 of the returned array are read below without a length check, so
                // fewer than four entries ends in ArrayIndexOutOfBoundsException.
                encryptedDatas = cipherFunction.apply(this.recipientPublicKeyDatas.get(0), signatureData);
            } catch (Exception exception) {
                throw new RuntimeException("Encrypt and wrap failed", exception);
            }
            try {
                // The wrapped key is replaced in place by its SM2CipherData.toGMT0009 form; a
                // conversion failure is reported as CMSException and the cause is dropped.
                encryptedDatas[0] = ConversionUtils.SM2CipherData.toGMT0009(encryptedDatas[0]);
            } catch (Exception exception) {
                throw new CMSException("Invalid encrypted key data");
            }
            // The recipient is named by its certificate's issuer and serial number, which is what
            // getContent compares against, and key transport is fixed to SM2 encryption.
            recipientInfos.add(new RecipientInfo(new KeyTransRecipientInfo(new RecipientIdentifier(new IssuerAndSerialNumber(this.recipientCertificates.get(0))), new AlgorithmIdentifier(GMObjectIdentifiers.sm2encrypt), new DEROctetString(encryptedDatas[0]))));
            ASN1EncodableVector digestAlgorithms = new ASN1EncodableVector();
            // SM3 is the only digest algorithm listed, matching the digest algorithm written into
            // the SignerInfo.
            digestAlgorithms.add(new AlgorithmIdentifier(GMObjectIdentifiers.sm3));
            // Index 1 is the IV and index 2 the ciphertext. Both must be non-empty, and the
            // ciphertext length must be a whole multiple of the IV length: a 16-byte IV accepts 32
            // or 48 bytes but rejects 40. An empty IV is rejected first, so the modulo below never
            // divides by zero.
            if (null == encryptedDatas[1] || encryptedDatas[1].length < 1) {
                throw new CMSException("Invalid encrypted content");
            }
            if (null == encryptedDatas[2] || encryptedDatas[2].length < 1) {
                throw new CMSException("Invalid encrypted content");
            }
            if (0 != encryptedDatas[2].length % encryptedDatas[1].length) {
                throw new CMSException("Invalid encrypted content");
            }
            // The IV is stored as the OCTET STRING parameter of the SM4-CBC algorithm identifier,
            // which is where getContent reads it back. The content type OID is the one getContent
            // requires.
            EncryptedContentInfo encryptedContentInfo = new EncryptedContentInfo(new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.1"), new AlgorithmIdentifier(GMObjectIdentifiers.sms4_cbc, new DEROctetString(encryptedDatas[1])), new BEROctetString(encryptedDatas[2]));
            // The certificates set holds the signer certificates first, then the related ones;
            // recipient certificates are not included.
            ASN1EncodableVector certificates = new ASN1EncodableVector();
            for (Certificate certificate : this.signerCertificates) {
                certificates.add(certificate);
            }
            for (Certificate certificate : this.relatedCertificates) {
                certificates.add(certificate);
            }
            ASN1EncodableVector signerInfos = new ASN1EncodableVector();
            // The encrypted signature gets the same non-empty and multiple-of-IV-length checks as
            // the content; getContent repeats the multiple check when reading.
            if (null == encryptedDatas[3] || encryptedDatas[3].length < 1) {
                throw new CMSException("Invalid encrypted signature");
            }
            if (0 != encryptedDatas[3].length % encryptedDatas[1].length) {
                throw new CMSException("Invalid encrypted signature");
            }
            // Both attribute sets are null, so no signed or unsigned attributes are written;
            // getContent refuses any SignerInfo that carries signed attributes.
            signerInfos.add(new SignerInfo(new SignerIdentifier(new IssuerAndSerialNumber(this.signerCertificates.get(0))), new AlgorithmIdentifier(GMObjectIdentifiers.sm3), (ASN1Set) null, new AlgorithmIdentifier(GMObjectIdentifiers.sm2sign), new DEROctetString(encryptedDatas[3]), (ASN1Set) null));
            // CRLs are passed as null, so the encoding omits the [1] field; the certificates set
            // is a BERSet, which toASN1Primitive wraps in a BER tagged object.
            return new CMSSignedAndEnvelopedData(new SignedAndEnvelopedData(new DERSet(recipientInfos), new DERSet(digestAlgorithms), encryptedContentInfo, new BERSet(certificates), null, new DERSet(signerInfos)));
        }

        /**
         * Multi-party form that uses every added recipient and signer, with a separate callback
         * for each task. wrapperFunction(i, key) wraps the content key for recipient i.
         * cipherFunction supplies the IV and ciphertext. signerFunction(i, key) signs content for
         * signer i, and signatureCipherFunction encrypts each converted signature. The calls run
         * in this order: all wraps, then one content encryption, then a sign and a signature
         * encryption for each signer.
         */
        public CMSSignedAndEnvelopedData generate(byte[] content, BiFunction<Integer, byte[], byte[]> signerFunction, BiFunction<Integer, byte[], byte[]> wrapperFunction, Supplier<byte[][]> cipherFunction, Function<byte[], byte[]> signatureCipherFunction) throws CMSException {
            // There is no upper limit here; the loops below emit one RecipientInfo per recipient
            // and one SignerInfo per signer.
            if (this.recipientCertificates.isEmpty()) {
                throw new CMSException("There is no recipient");
            }
            if (this.signerCertificates.isEmpty()) {
                throw new CMSException("There is no signer");
            }

            ASN1EncodableVector recipientInfos = new ASN1EncodableVector();
            for (int i = 0; i < this.recipientCertificates.size(); ++i) {
                byte[] encryptedKey;
                try {
                    // Index i follows the order of the addRecipient calls, which lets the callback
                    // tell recipients apart.
                    encryptedKey = wrapperFunction.apply(i, this.recipientPublicKeyDatas.get(i));
                } catch (Exception exception) {
                    throw new RuntimeException("Wrap failed", exception);
                }
                try {
                    encryptedKey = ConversionUtils.SM2CipherData.toGMT0009(encryptedKey);
                } catch (Exception exception) {
                    throw new CMSException("Invalid encrypted key data");
                }
                recipientInfos.add(new RecipientInfo(new KeyTransRecipientInfo(new RecipientIdentifier(new IssuerAndSerialNumber(this.recipientCertificates.get(i))), new AlgorithmIdentifier(GMObjectIdentifiers.sm2encrypt), new DEROctetString(encryptedKey))));
            }
            ASN1EncodableVector digestAlgorithms = new ASN1EncodableVector();
            digestAlgorithms.add(new AlgorithmIdentifier(GMObjectIdentifiers.sm3));
            byte[][] encryptedDatas;
            try {
                // The supplier takes no input, so it must already know the content key and the
                // content. In this form index 0 is the IV and index 1 the ciphertext, one position
                // lower than in the single-recipient generate.
                encryptedDatas = cipherFunction.get();
            } catch (Exception exception) {
                throw new RuntimeException("Encrypt failed", exception);
            }
            if (null == encryptedDatas[0] || encryptedDatas[0].length < 1) {
                throw new CMSException("Invalid encrypted content");
            }
            if (null == encryptedDatas[1] || encryptedDatas[1].length < 1) {
                throw new CMSException("Invalid encrypted content");
            }
            // For example, a 16-byte IV with 64 bytes of ciphertext passes, and 65 bytes fails.
            if (0 != encryptedDatas[1].length % encryptedDatas[0].length) {
                throw new CMSException("Invalid encrypted content");
            }
            EncryptedContentInfo encryptedContentInfo = new EncryptedContentInfo(new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.1"), new AlgorithmIdentifier(GMObjectIdentifiers.sms4_cbc, new DEROctetString(encryptedDatas[0])), new BEROctetString(encryptedDatas[1]));
            ASN1EncodableVector certificates = new ASN1EncodableVector();
            for (Certificate certificate : this.signerCertificates) {
                certificates.add(certificate);
            }
            for (Certificate certificate : this.relatedCertificates) {
                certificates.add(certificate);
            }
            ASN1EncodableVector signerInfos = new ASN1EncodableVector();
            for (int i = 0; i < this.signerCertificates.size(); ++i) {
                byte[] signatureData;
                try {
                    // Each signature is verified against content with that signer's key before it
                    // is converted and encrypted, so a wrong index or key fails here with "Sign
                    // failed".
                    signatureData = signerFunction.apply(i, this.signerPublicKeyDatas.get(i));
                } catch (Exception exception) {
                    throw new RuntimeException("Sign failed", exception);
                }
                if (!SignatureUtils.sm2Verify(this.signerPublicKeyDatas.get(i), content, signatureData)) {
                    throw new RuntimeException("Sign failed");
                }
                signatureData = ConversionUtils.SM2SignatureData.toGMT0009(signatureData);
                byte[] encryptedSignatureData;
                try {
                    // This callback gets no signer index, only the converted signature. Its output
                    // is held to the IV length taken from encryptedDatas[0].
                    encryptedSignatureData = signatureCipherFunction.apply(signatureData);
                } catch (Exception exception) {
                    throw new RuntimeException("Encrypt signature failed", exception);
                }
                if (null == encryptedSignatureData || encryptedSignatureData.length < 1) {
                    throw new CMSException("Invalid encrypted signature");
                }
                if (0 != encryptedSignatureData.length % encryptedDatas[0].length) {
                    throw new CMSException("Invalid encrypted signature");
                }
                signerInfos.add(new SignerInfo(new SignerIdentifier(new IssuerAndSerialNumber(this.signerCertificates.get(i))), new AlgorithmIdentifier(GMObjectIdentifiers.sm3), (ASN1Set) null, new AlgorithmIdentifier(GMObjectIdentifiers.sm2sign), new DEROctetString(encryptedSignatureData), (ASN1Set) null));
            }
            // Assembled the same way as the single-signer form: version 1, no CRLs, and DER sets
            // for recipient infos, digest algorithms and signer infos.
            return new CMSSignedAndEnvelopedData(new SignedAndEnvelopedData(new DERSet(recipientInfos), new DERSet(digestAlgorithms), encryptedContentInfo, new BERSet(certificates), null, new DERSet(signerInfos)));
        }

        /**
         * Parallel lists: entry i of signerPublicKeyDatas is the raw public key bit string of
         * entry i of signerCertificates, and the recipient lists pair up the same way.
         */
        private ArrayList<Certificate> signerCertificates = new ArrayList<>();
        private ArrayList<byte[]> signerPublicKeyDatas = new ArrayList<>();
        private ArrayList<Certificate> recipientCertificates = new ArrayList<>();
        private ArrayList<byte[]> recipientPublicKeyDatas = new ArrayList<>();
        private ArrayList<Certificate> relatedCertificates = new ArrayList<>();
    }


    /**
     * Accepts either of two content types, the fixed OID also used by getEncoded or the standard
     * CMS signedAndEnvelopedData. Re-encoding a message that used the standard OID therefore
     * changes its content type.
     */
    public static CMSSignedAndEnvelopedData getInstance(byte[] signedAndEnvelopedDataData) {
        ContentInfo contentInfo = ContentInfo.getInstance(signedAndEnvelopedDataData);
        if (!contentInfo.getContentType().equals(new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.4")) && !contentInfo.getContentType().equals(CMSObjectIdentifiers.signedAndEnvelopedData)) {
            throw new IllegalArgumentException("Argument \"signedAndEnvelopedDataData\" is illegal");
        }
        // The ContentInfo content is parsed as a sequence by SignedAndEnvelopedData.getInstance;
        // malformed structure surfaces as an unchecked exception, not CMSException.
        return new CMSSignedAndEnvelopedData(SignedAndEnvelopedData.getInstance(contentInfo.getContent()));
    }

    public static CMSSignedAndEnvelopedData getInstance(String signedAndEnvelopedDataData) {
        return getInstance(Base64.decode(signedAndEnvelopedDataData));
    }

    /**
     * intValueExact throws ArithmeticException if the stored version does not fit in an int;
     * generated instances always hold 1.
     */
    public int getVersion() {
        return this.signedAndEnvelopedData.version.intValueExact();
    }

    /**
     * Returns each certificate as DER bytes in set order, which for generated data is signers
     * first, then related certificates. An absent [0] field and an empty set both throw
     * CMSException rather than returning an empty array.
     */
    public byte[][] getCertificates() throws CMSException {
        ASN1Set certificates = this.signedAndEnvelopedData.certificates;
        if (null == certificates || certificates.size() < 1) {
            throw new CMSException("There is no certificate");
        }
        byte[][] certificateDatas = new byte[certificates.size()][];
        for (int i = 0; i < certificates.size(); ++i) {
            try {
                // Each element is re-encoded as DER, so a certificate received in another encoding
                // does not come back byte for byte.
                certificateDatas[i] = certificates.getObjectAt(i).toASN1Primitive().getEncoded("DER");
            } catch (IOException exception) {
                throw new RuntimeException("Unexpected exception", exception);
            }
        }
        return certificateDatas;
    }

    /**
     * Matches recipientCertificate to a RecipientInfo and signerCertificate to a SignerInfo, then
     * hands decryption and verification to the callbacks. cipherFunction receives {wrapped key,
     * IV, ciphertext, encrypted signature} and must return {plaintext, decrypted signature}.
     * verifierFunction receives {signer public key, plaintext, signature} and returns whether it
     * verifies. Only the first matching recipient is used; if no signer matches there, the method
     * throws without trying later recipients.
     */
    public byte[] getContent(byte[] signerCertificateData, byte[] recipientCertificateData, Function<byte[][], Boolean> verifierFunction, Function<byte[][], byte[][]> cipherFunction) throws CMSException {
        Certificate recipientCertificate = Certificate.getInstance(recipientCertificateData);
        checkRecipientCertificate(recipientCertificate);
        // Called only for its checks on the recipient key algorithm and key bytes; the key itself
        // is not needed because unwrapping happens inside cipherFunction.
        getRecipientPublicKeyData(recipientCertificate);
        Certificate signerCertificate = Certificate.getInstance(signerCertificateData);
        checkSignerCertificate(signerCertificate);
        byte[] signerPublicKeyData = getSignerPublicKeyData(signerCertificate);
        // A RecipientInfo that is not key transport, is not version 0, or uses a tagged identifier
        // aborts the whole search, even if a later entry would match.
        for (ASN1Encodable recipientInfoElement : this.signedAndEnvelopedData.recipientInfos) {
            ASN1Encodable recipientInfo = RecipientInfo.getInstance(recipientInfoElement).getInfo();
            if (!(recipientInfo instanceof KeyTransRecipientInfo)) {
                throw new CMSException("Invalid recipient info");
            }
            KeyTransRecipientInfo keyTransRecipientInfo = (KeyTransRecipientInfo) recipientInfo;
            if (0 != keyTransRecipientInfo.getVersion().intValueExact()) {
                throw new CMSException("Invalid key trans recipient info");
            }
            // A tagged identifier is the subject key identifier choice; only the issuer-and-serial
            // form can be compared with the certificate.
            if (keyTransRecipientInfo.getRecipientIdentifier().isTagged()) {
                throw new CMSException("Invalid recipient identifier");
            }
            if (!IssuerAndSerialNumber.getInstance(keyTransRecipientInfo.getRecipientIdentifier().getId()).equals(new IssuerAndSerialNumber(recipientCertificate))) {
                continue;
            }
            if (!keyTransRecipientInfo.getKeyEncryptionAlgorithm().getAlgorithm().equals(GMObjectIdentifiers.sm2encrypt)) {
                throw new CMSException("Invalid key encryption algorithm");
            }
            byte[] encryptedKey;
            try {
                // The stored key is converted with fromGMT0009, reversing the conversion that
                // generate applies, before it reaches cipherFunction.
                encryptedKey = ConversionUtils.SM2CipherData.fromGMT0009(keyTransRecipientInfo.getEncryptedKey().getOctets());
            } catch (Exception exception) {
                throw new CMSException("Invalid encrypted key data");
            }
            // These content checks depend only on the message, so they run once a recipient
            // matches and fail the same way for any recipient.
            EncryptedContentInfo encryptedContentInfo = this.signedAndEnvelopedData.encryptedContentInfo;
            if (!encryptedContentInfo.getContentType().equals(new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.1"))) {
                throw new CMSException("Invalid content");
            }
            if (!encryptedContentInfo.getContentEncryptionAlgorithm().getAlgorithm().equals(GMObjectIdentifiers.sms4_cbc)) {
                throw new CMSException("Invalid content encryption algorithm");
            }
            ASN1Encodable parameter = encryptedContentInfo.getContentEncryptionAlgorithm().getParameters();
            // The IV must be an OCTET STRING parameter of the algorithm identifier; a missing
            // parameter or an explicit NULL is rejected.
            if (null == parameter || parameter instanceof ASN1Null || !(parameter instanceof ASN1OctetString)) {
                throw new CMSException("Invalid content encryption algorithm iv");
            }
            byte[] iv = ((ASN1OctetString) parameter).getOctets();
            byte[] encryptedContent = encryptedContentInfo.getEncryptedContent().getOctets();
            if (null == iv || iv.length < 1) {
                throw new CMSException("Invalid encrypted content");
            }
            if (null == encryptedContent || encryptedContent.length < 1) {
                throw new CMSException("Invalid encrypted content");
            }
            // For example, a 16-byte IV with 32 bytes of ciphertext passes, and 33 bytes fails.
            if (0 != encryptedContent.length % iv.length) {
                throw new CMSException("Invalid encrypted content");
            }
            // Signer matching mirrors recipient matching: a version other than 1 or a tagged
            // identifier aborts, and entries with a different issuer and serial are skipped.
            for (ASN1Encodable signerInfoElement : this.signedAndEnvelopedData.signerInfos) {
                SignerInfo signerInfo = SignerInfo.getInstance(signerInfoElement);
                if (1 != signerInfo.getVersion().intValueExact()) {
                    throw new CMSException("Invalid signer info");
                }
                if (signerInfo.getSID().isTagged()) {
                    throw new CMSException("Invalid signer identifier");
                }
                if (!IssuerAndSerialNumber.getInstance(signerInfo.getSID().getId()).equals(new IssuerAndSerialNumber(signerCertificate))) {
                    continue;
                }
                if (!signerInfo.getDigestAlgorithm().getAlgorithm().equals(GMObjectIdentifiers.sm3)) {
                    throw new CMSException("Invalid signer digest algorithm");
                }
                // With signed attributes the CMS signature covers the attributes, not the content.
                // The verifier here is given the plaintext itself, so such messages are refused.
                if (null != signerInfo.getAuthenticatedAttributes()) {
                    throw new CMSException("Signed attributes MUST not be present");
                }
                if (!signerInfo.getDigestEncryptionAlgorithm().getAlgorithm().equals(GMObjectIdentifiers.sm2sign)) {
                    throw new CMSException("Invalid signer signature algorithm");
                }
                byte[] encryptedSignatureData = signerInfo.getEncryptedDigest().getOctets();

                // Only the multiple-of-IV-length rule is applied here; with a 16-byte IV, 48 bytes
                // passes and 50 fails.
                if (0 != encryptedSignatureData.length % iv.length) {
                    throw new CMSException("Invalid signer encrypted signature");
                }
                byte[][] decryptedDatas;
                try {
                    // Decryption runs only after a recipient and a signer have both matched and
                    // every structural check has passed, so cipherFunction is called at most once
                    // per call.
                    decryptedDatas = cipherFunction.apply(new byte[][]{encryptedKey, iv, encryptedContent, encryptedSignatureData});
                } catch (Exception exception) {
                    throw new RuntimeException("Unwrap and decrypt failed", exception);
                }
                byte[] signatureData;
                try {
                    // decryptedDatas[0] is taken as the plaintext, and decryptedDatas[1] is turned
                    // back from the converted form generate encrypted before it is verified.
                    signatureData = ConversionUtils.SM2SignatureData.fromGMT0009(decryptedDatas[1]);
                } catch (Exception exception) {
                    throw new CMSException("Invalid signer signature");
                }
                try {
                    // The verifier callback decides validity; the plaintext is returned only when
                    // it answers true.
                    if (!verifierFunction.apply(new byte[][]{signerPublicKeyData, decryptedDatas[0], signatureData})) {
                        throw new CMSException("Verify signer signature failed");
                    }
                } catch (Exception exception) {
                    throw new RuntimeException("Verify failed", exception);
                }
                return decryptedDatas[0];
            }
            // Reached when the matched recipient has no SignerInfo carrying the given signer's
            // issuer and serial number.
            throw new CMSException("No signer found");
        }
        // Reached when no RecipientInfo names the recipient certificate, including when the
        // recipient set is empty.
        throw new CMSException("No recipient found");
    }

    public byte[] getEncoded() {
        try {
            // Always uses the fixed content type OID, and the DER request re-encodes BER parts
            // such as the certificate set and ciphertext in DER form.
            return new ContentInfo(new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.4"), this.signedAndEnvelopedData).getEncoded("DER");
        } catch (IOException exception) {
            throw new RuntimeException("Unexpected exception", exception);
        }
    }

    /**
     * ASN.1 view of the message in field order: version, recipientInfos, digestAlgorithms,
     * encryptedContentInfo, optional [0] certificates, optional [1] crls, signerInfos.
     */
    private static class SignedAndEnvelopedData extends ASN1Object {
        /**
         * Returns an existing instance unchanged, parses anything else as a sequence, and maps
         * null to null.
         */
        public static SignedAndEnvelopedData getInstance(Object object) {
            if (object instanceof SignedAndEnvelopedData) {
                return (SignedAndEnvelopedData) object;
            }
            if (null != object) {
                return new SignedAndEnvelopedData(ASN1Sequence.getInstance(object));
            }
            return null;
        }

        public SignedAndEnvelopedData(ASN1Set recipientInfos, ASN1Set digestAlgorithms, EncryptedContentInfo encryptedContentInfo, ASN1Set certificates, ASN1Set crls, ASN1Set signerInfos) {
            // Generated structures always carry version 1.
            this.version = new ASN1Integer(1);
            this.recipientInfos = recipientInfos;
            this.digestAlgorithms = digestAlgorithms;
            this.encryptedContentInfo = encryptedContentInfo;
            this.certificates = certificates;
            this.crls = crls;
            this.signerInfos = signerInfos;
        }

        /**
         * Reads fields by position using counter i; each optional tagged field is detected by
         * inspecting the next element and is consumed only when present.
         */
        public SignedAndEnvelopedData(ASN1Sequence seq) {
            int i = 0;
            this.version = ASN1Integer.getInstance(seq.getObjectAt(i++));
            this.recipientInfos = ASN1Set.getInstance(seq.getObjectAt(i++));
            this.digestAlgorithms = ASN1Set.getInstance(seq.getObjectAt(i++));
            this.encryptedContentInfo = EncryptedContentInfo.getInstance(seq.getObjectAt(i++));
            ASN1Encodable element = seq.getObjectAt(i++);
            // A [0] element holds the certificates with implicit tagging, hence the false
            // argument; any other element is left for the next check.
            if (element instanceof ASN1TaggedObject && 0 == ((ASN1TaggedObject) element).getTagNo()) {
                this.certificates = ASN1Set.getInstance((ASN1TaggedObject) element, false);
                element = seq.getObjectAt(i++);
            } else {
                this.certificates = null;
            }
            // Any remaining tagged element is taken as crls; an untagged one falls through and
            // becomes signerInfos.
            if (element instanceof ASN1TaggedObject) {
                this.crls = ASN1Set.getInstance((ASN1TaggedObject) element, false);
                element = seq.getObjectAt(i++);
            } else {
                this.crls = null;
            }
            // With neither optional field present, element is still the fifth item at this point,
            // so it becomes signerInfos.
            this.signerInfos = ASN1Set.getInstance(element);
        }

        @Override
        public ASN1Primitive toASN1Primitive() {
            // The capacity of 7 is the largest number of fields this structure can have.
            ASN1EncodableVector vector = new ASN1EncodableVector(7);
            vector.add(this.version);
            vector.add(this.recipientInfos);
            vector.add(this.digestAlgorithms);
            vector.add(this.encryptedContentInfo);
            if (null != this.certificates) {
                // The tagged wrapper follows the set's encoding: a BERSet gets a BER tagged object
                // and any other set a DER one, both implicit with tag 0.
                if (this.certificates instanceof BERSet) {
                    vector.add(new BERTaggedObject(false, 0, this.certificates));
                } else {
                    vector.add(new DERTaggedObject(false, 0, this.certificates));
                }
            }
            if (null != this.crls) {
                if (this.crls instanceof BERSet) {
                    vector.add(new BERTaggedObject(false, 1, this.crls));
                } else {
                    vector.add(new DERTaggedObject(false, 1, this.crls));
                }
            }
            vector.add(this.signerInfos);
            // The outer sequence is BER; getEncoded's DER request still converts the whole tree
            // when encoding.
            return new BERSequence(vector);
        }

        private final ASN1Integer version;
        private final ASN1Set recipientInfos;
        private final ASN1Set digestAlgorithms;
        private final EncryptedContentInfo encryptedContentInfo;
        private final ASN1Set certificates;
        private final ASN1Set crls;
        private final ASN1Set signerInfos;
    }

    /**
     * The outer signature algorithm must equal the one inside the TBS part. A KeyUsage extension
     * that includes keyEncipherment is required, so a certificate without the extension is
     * rejected.
     */
    private static void checkRecipientCertificate(Certificate recipientCertificate) throws CMSException {
        if (!recipientCertificate.getSignatureAlgorithm().equals(recipientCertificate.getTBSCertificate().getSignature())) {
            throw new CMSException("Invalid recipient certificate");
        }
        KeyUsage keyUsage = KeyUsage.fromExtensions(recipientCertificate.getTBSCertificate().getExtensions());
        if (null == keyUsage || !keyUsage.hasUsages(KeyUsage.keyEncipherment)) {
            throw new CMSException("Invalid public key usage of recipient certificate");
        }
    }

    /**
     * Returns the raw subject public key bits after two checks. The algorithm must be
     * id-ecPublicKey with the SM2 curve, given either as the named-curve OID or as explicit X9
     * parameters equal to that curve. The key bytes must also pass SM2PublicKeyData.check.
     */
    private static byte[] getRecipientPublicKeyData(Certificate recipientCertificate) throws CMSException {
        byte[] publicKeyData = recipientCertificate.getSubjectPublicKeyInfo().getPublicKeyData().getBytes();
        AlgorithmIdentifier algorithmIdentifier = recipientCertificate.getSubjectPublicKeyInfo().getAlgorithm();
        // An OID parameter is compared directly; any other form is compared with X962Parameters
        // built from the SM2 curve, so other curves fail either way.
        if (!algorithmIdentifier.getAlgorithm().equals(X9ObjectIdentifiers.id_ecPublicKey) || (algorithmIdentifier.getParameters() instanceof ASN1ObjectIdentifier ? !algorithmIdentifier.getParameters().equals(GMObjectIdentifiers.sm2p256v1) : !algorithmIdentifier.getParameters().equals(new X962Parameters(GMNamedCurves.getByOID(GMObjectIdentifiers.sm2p256v1))))) {
            throw new CMSException("Invalid public key algorithm of recipient certificate");
        }
        if (!ConversionUtils.SM2PublicKeyData.check(publicKeyData)) {
            throw new CMSException("Invalid public key of recipient certificate");
        }
        return publicKeyData;
    }

    /**
     * Signer counterpart of checkRecipientCertificate, requiring digitalSignature in KeyUsage
     * instead of keyEncipherment.
     */
    private static void checkSignerCertificate(Certificate signerCertificate) throws CMSException {
        if (!signerCertificate.getSignatureAlgorithm().equals(signerCertificate.getTBSCertificate().getSignature())) {
            throw new CMSException("Invalid signer certificate");
        }
        KeyUsage keyUsage = KeyUsage.fromExtensions(signerCertificate.getTBSCertificate().getExtensions());
        if (null == keyUsage || !keyUsage.hasUsages(KeyUsage.digitalSignature)) {
            throw new CMSException("Invalid public key usage of signer certificate");
        }
    }

    /**
     * Same algorithm and key checks as getRecipientPublicKeyData; only the error messages differ.
     */
    private static byte[] getSignerPublicKeyData(Certificate signerCertificate) throws CMSException {
        byte[] publicKeyData = signerCertificate.getSubjectPublicKeyInfo().getPublicKeyData().getBytes();
        AlgorithmIdentifier algorithmIdentifier = signerCertificate.getSubjectPublicKeyInfo().getAlgorithm();
        if (!algorithmIdentifier.getAlgorithm().equals(X9ObjectIdentifiers.id_ecPublicKey) || (algorithmIdentifier.getParameters() instanceof ASN1ObjectIdentifier ? !algorithmIdentifier.getParameters().equals(GMObjectIdentifiers.sm2p256v1) : !algorithmIdentifier.getParameters().equals(new X962Parameters(GMNamedCurves.getByOID(GMObjectIdentifiers.sm2p256v1))))) {
            throw new CMSException("Invalid public key algorithm of signer certificate");
        }
        if (!ConversionUtils.SM2PublicKeyData.check(publicKeyData)) {
            throw new CMSException("Invalid public key of signer certificate");
        }
        return publicKeyData;
    }

    /**
     * Stores the given structure by reference; all reads and getEncoded go through it.
     */
    private CMSSignedAndEnvelopedData(SignedAndEnvelopedData signedAndEnvelopedData) {
        this.signedAndEnvelopedData = signedAndEnvelopedData;
    }

    private final SignedAndEnvelopedData signedAndEnvelopedData;
}
